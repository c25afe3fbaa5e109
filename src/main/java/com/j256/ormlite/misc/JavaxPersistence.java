/*
 * Both methods walk every annotation on the given field or class and fetch each annotation type's
 * name without keeping it. They then return null, so callers receive null for any input, annotated
 * or not.
 */
package com.j256.ormlite.misc;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.DatabaseFieldConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.SQLException;

public class JavaxPersistence {
	public static DatabaseFieldConfig createFieldConfig(DatabaseType databaseType, Field field) throws SQLException {
		Annotation[] annotations = field.getAnnotations();
		for (Annotation annotation : annotations) {
			annotation.annotationType().getName();
		}
		return null;
	}

	public static String getEntityName(Class<?> foreignClass) {
		Annotation[] annotations = foreignClass.getAnnotations();
		for (Annotation annotation : annotations) {
			annotation.annotationType().getName();
		}
		return null;
	}
}

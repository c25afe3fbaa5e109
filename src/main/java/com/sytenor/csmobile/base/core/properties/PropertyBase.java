/*
 * ORMLite-mapped base for search properties stored in the searchProperties table. create builds
 * the subclass that matches a PropertyType, fills the mapped fields and starts the value at that
 * subclass's default. rawValue always holds the value as text, and each subclass reads it through
 * the one typed getter it overrides, while the others throw AppException. toString shows the
 * shared not-set text until the value differs from the default, and otherwise shows the subclass's
 * formatValue.
 */
package com.sytenor.csmobile.base.core.properties;

import com.sytenor.csmobile.base.core.CategoryOption;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import exceptions.AppException;

@DatabaseTable(tableName = "searchProperties")
public class PropertyBase implements Cloneable {
	public static enum PropertyType {
		NUMBER, BOOLEAN, TEXT, MULTI_CHOICE, SINGLE_CHOICE
	}

	/**
	 * Shared by toString and every subclass formatValue that displays an unset value.
	 */
	public static String notSetText = "not set";
	
	@DatabaseField(columnName = "_id", id = true)
	private String id;
	@DatabaseField(columnName = "searchSettingsId")
	protected String searchSettingsId;
	@DatabaseField(columnName = "type")
	protected PropertyType type;
	@DatabaseField(columnName = "groupName")
	protected String groupName;
	@DatabaseField(columnName = "name")
	protected String name;
	@DatabaseField(columnName = "caption")
	protected String caption;
	@DatabaseField(columnName = "pickList")
	protected String pickListRaw;
	@DatabaseField(columnName = "rawValue")
	protected String rawValue;
	
	/**
	 * Not a database column. Only the subclass constructors set it, so an instance built by
	 * PropertyBase's own constructor has no default.
	 */
	protected String defaultValue;

	/**
	 * Every new instance gets a fresh random id. copy() and clone() keep the source's id instead.
	 */
	public PropertyBase() {
		generateId();
	}

	public static PropertyBase fromCategoryOption(String settingsId, CategoryOption category) {
		// The integer type is used as an index into PropertyType.values(). 0 gives NUMBER and 4
		// gives SINGLE_CHOICE, and a value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return create(settingsId, PropertyType.values()[category.getType()], category.getGroupName(), category.getName(), category.getCaption(),
				category.getPickListRaw());
	}

	public static PropertyBase create(String settingsId, PropertyType type, String groupName, String name, String caption, String pickListRaw) {
		PropertyBase result;
		
		switch (type) {
		case NUMBER:
			result = new NumberProperty();
			break;
		case BOOLEAN:
			result = new BooleanProperty();
			break;
		case TEXT:
			result = new TextProperty();
			break;
		case MULTI_CHOICE:
			result = new MultiChoiceProperty();
			break;
		case SINGLE_CHOICE:
			result = new SingleChoiceProperty();
			break;
		default:
			throw new AppException("The prop type is not supported: " + type);
		}
		
		result.searchSettingsId = settingsId;
		result.type = type;
		result.groupName = groupName;
		result.name = name;
		result.caption = caption;
		result.pickListRaw = pickListRaw;
		// The new property starts at its type's default, for example "0" for numbers and "" for
		// text.
		result.rawValue = result.defaultValue;
		return result;
	}

	/**
	 * Rebuilds the typed subclass from the stored type, keeping the id and value. A null rawValue
	 * falls back to that subclass's default, so the copy has a value that isModified and the typed
	 * getters can read.
	 */
	public PropertyBase copy() {
		PropertyBase result = create(searchSettingsId, type, groupName, name, caption, pickListRaw);
		result.id = this.id;
		if (this.rawValue != null) {
			result.rawValue = this.rawValue;
		}
		else {
			result.rawValue = result.defaultValue;
		}
		return result;
	}

	@Override
	public PropertyBase clone() {
		try {
			// Field-by-field copy that keeps the runtime subclass, id and defaultValue. Strings
			// are immutable, so they need no deeper copy.
			return (PropertyBase) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	protected String formatValue() {
		return rawValue;
	}

	// Getters
	
	public synchronized String getCaption() {
		return caption;
	}

	public synchronized String getDefaultValue() {
		return defaultValue;
	}

	public synchronized String getGroupName() {
		return groupName;
	}

	public synchronized String getName() {
		return name;
	}
	
	public synchronized boolean isModified() {
		// Throws NullPointerException if rawValue is null.
		return !rawValue.equals(defaultValue);
	}

	public synchronized void generateId() {
		id = UUID.randomUUID().toString();
	}

	public synchronized void setSearchSettingsId(String searchSettingsId) {
		this.searchSettingsId = searchSettingsId;
	}

	public synchronized void setRawValue(Object value) {
		// Subclasses that override this use String.valueOf instead, which stores "null" for a null
		// argument rather than throwing.
		rawValue = value.toString();
	}

	/**
	 * Each of these typed getters is overridden by one subclass. Calling one on any other type
	 * throws.
	 */
	public boolean getBooleanValue() {
		throw new AppException("Not implemented!");
	}

	public int getChoiceIndex() {
		throw new AppException("Not implemented!");
	}

	public int getIntValue() {
		throw new AppException("Not implemented!");
	}

	public boolean[] getSelectedFlags() {
		throw new AppException("Not implemented!");
	}

	public String getTextValue() {
		throw new AppException("Not implemented!");
	}

	// Public methods	
	public synchronized void resetToDefault() {
		rawValue = defaultValue;
	}

	@Override
	public String toString() {
		if (!isModified()) {
			return notSetText;
		}
		
		return formatValue();
	}

}

/*
 * Free-text search property whose default is the empty string.
 */
package com.sytenor.csmobile.base.core.properties;

public class TextProperty extends PropertyBase {
	public TextProperty() {		
		defaultValue = "";
	}
	
	@Override
	public String getTextValue() {
		return rawValue;
	}
}

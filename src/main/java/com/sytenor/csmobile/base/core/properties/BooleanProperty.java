/*
 * Stores a yes/no search property as the text "true" or "false", with "false" as the default
 * value.
 */
package com.sytenor.csmobile.base.core.properties;

public class BooleanProperty extends PropertyBase {
	public BooleanProperty() {		
		defaultValue = Boolean.FALSE.toString();
	}

	@Override
	protected String formatValue() {
		// Shows "yes" only for a modified true value. Both the default and any other value show
		// the shared not-set text.
		if (isModified()) {
			return getBooleanValue() ? "yes" : notSetText;
		}
		return notSetText;
	}

	@Override
	public synchronized void setRawValue(Object value) {
		rawValue = String.valueOf(value);
	}

	@Override
	public boolean getBooleanValue() {
		// parseBoolean gives true only for "true" in any letter case, and false for anything else,
		// including null.
		return Boolean.parseBoolean(rawValue);
	}
}

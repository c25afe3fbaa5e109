/*
 * Integer search property kept as text, with default "0".
 */
package com.sytenor.csmobile.base.core.properties;

public class NumberProperty extends PropertyBase {
	public NumberProperty() {
		defaultValue = "0";
	}

	@Override
	public synchronized void setRawValue(Object value) {
		rawValue = String.valueOf(value);
	}

	@Override
	public synchronized int getIntValue() {
		// Throws NumberFormatException if rawValue does not hold a plain integer.
		return Integer.parseInt(rawValue);
	}
}

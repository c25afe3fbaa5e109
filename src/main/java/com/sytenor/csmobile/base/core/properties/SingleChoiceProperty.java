/*
 * Single-select pick-list property whose rawValue is the chosen option's index, with default "0".
 */
package com.sytenor.csmobile.base.core.properties;

public class SingleChoiceProperty extends ChoiceProperty {
	
	@Override
	protected String formatValue() {
		int selectedIndex = getChoiceIndex();
		// Returns the option value, not the label. For example, with "a=Alpha;b=Beta" and rawValue
		// "1" it gives "b", while getSelectedOptionLabel gives "Beta".
		return getOptionValues().get(selectedIndex);
	}

	@Override
	public synchronized void setRawValue(Object value) {
		rawValue = String.valueOf(value);
	}

	public SingleChoiceProperty() {		
		defaultValue = "0";
	}

	@Override
	public int getChoiceIndex() {
		// Throws NumberFormatException if rawValue is not an integer.
		return Integer.parseInt(rawValue);
	}

	public synchronized String getSelectedOptionLabel() {
		int selectedIndex = getChoiceIndex();
		return getOptionLabel(selectedIndex);
	}
}

/*
 * Multi-select pick-list property whose rawValue is a semicolon list of chosen option indexes,
 * such as "1;3". Index 0 is the default and means nothing specific is chosen.
 */
package com.sytenor.csmobile.base.core.properties;

import java.util.Arrays;
import java.util.List;

public class MultiChoiceProperty extends ChoiceProperty {
	@Override
	protected String formatValue() {
		// An empty rawValue, which setRawValue writes when no flag is set, shows as not set.
		if (rawValue.isEmpty()) {
			return notSetText;
		}
		
		String result = "";
		// Indexes are mapped to option values, not labels. For example, "1;3" with values [any, x,
		// y, z] gives "x, z".
		for (String selectedIndexStr : Arrays.asList(rawValue.split(";"))) {
			if (!result.isEmpty()) {
				result += ", ";
			}
			int selectedIndex = Integer.parseInt(selectedIndexStr);
			result += getOptionValues().get(selectedIndex);
		}
		
		return result;
	}

	@Override
	public synchronized void setRawValue(Object arg) {
		// Expects a boolean[] indexed like the options. For example, [false, true, false, true]
		// stores "1;3".
		boolean[] selectedFlags = (boolean[]) arg;
		rawValue = "";
		for (int i = 0; i < selectedFlags.length; i++) {
			if (selectedFlags[i]) {
				// If the default index 0 is among the selected flags, every other choice is
				// dropped and the value resets to "0", even if higher indexes were already
				// appended.
				if (defaultValue.equals(String.valueOf(i))) {
					resetToDefault();
					return;
				}
				if (!rawValue.isEmpty()) {
					rawValue += ";";
				}
				rawValue += i;
			}
		}
	}

	public MultiChoiceProperty() {		
		defaultValue = "0";
	}

	@Override
	public boolean[] getSelectedFlags() {
		int optionsLength = getOptionValues().size();
		boolean[] booleanValues = new boolean[optionsLength];
		
		List<String> optionValues = Arrays.asList(rawValue.split(";"));
		// Index 0 is always reported unselected. A rawValue of "0" therefore yields all false, and
		// only indexes from 1 up are checked against the stored list.
		booleanValues[0] = false;
		for (int i = 1; i < optionsLength; i++) {
			booleanValues[i] = optionValues.contains(String.valueOf(i));
		}

		return booleanValues;
	}
}

/*
 * Shared base for pick-list properties: parses the semicolon-separated pickListRaw text once, on
 * first use, into PickListItem options, and serves their values and labels by index.
 */
package com.sytenor.csmobile.base.core.properties;

import java.util.ArrayList;
import java.util.List;

public abstract class ChoiceProperty extends PropertyBase {
	protected List<PickListItem> options = null;

	// Public properties

	public synchronized List<PickListItem> getOptions() {
		// Parsing is lazy and cached in options. pickListRaw must be set before the first call,
		// and later changes to it are not picked up.
		if (options == null) {
			parseOptions();
		}
		return options;
	}

	public synchronized List<String> getOptionValues() {
		List<String> optionsValues = new ArrayList<>();

		for (PickListItem item : getOptions()) {
			optionsValues.add(item.getValue());
		}

		return optionsValues;
	}

	/**
	 * Throws if index is outside the parsed options.
	 */
	public synchronized String getOptionLabel(int index) {
		return getOptions().get(index).getLabel();
	}

	// Private methods

	private synchronized void parseOptions() {
		options = new ArrayList<>();

		// Each entry is value=label. For example, "a=Alpha;b" gives ("a", "Alpha") and ("b",
		// null). An empty string gives one item with an empty value, and any text after a second
		// '=' is ignored.
		String[] optionsStrings = pickListRaw.split(";");
		for (String optionsString : optionsStrings) {
			String[] optionKeyValue = optionsString.split("=");
			if (optionKeyValue.length == 1) {
				options.add(new PickListItem(optionKeyValue[0], null));
			}
			else {
				options.add(new PickListItem(optionKeyValue[0], optionKeyValue[1]));
			}
		}
	}
}

/*
 * Immutable pair of an option value and its display label, where the label may be null.
 */
package com.sytenor.csmobile.base.core.properties;

public class PickListItem {
	public PickListItem(String value, String label) {
		this.value = value;
		this.label = label;
	}
	private String value;
	private String label;
	
	public synchronized String getValue() {
		return value;
	}
	public synchronized String getLabel() {
		return label;
	}
}

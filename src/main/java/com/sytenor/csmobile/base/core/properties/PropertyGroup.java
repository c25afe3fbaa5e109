package com.sytenor.csmobile.base.core.properties;

import java.util.Vector;

/**
 * Named, ordered list of properties that clones element by element and passes a settings id down
 * to every member.
 */
public class PropertyGroup extends Vector<PropertyBase> {
	private String groupName;

	public PropertyGroup(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public synchronized PropertyGroup clone() {
		// The new group holds clones of each property, so changing a cloned property's value
		// leaves this group unchanged.
		PropertyGroup result = new PropertyGroup(groupName);
		for (PropertyBase p : this) {
			result.add(p.clone());
		}

		return result;
	}

	public synchronized String getGroupName() {
		return groupName;
	}

	public synchronized void setSearchSettingsId(String searchSettingsId) {
		for (PropertyBase p : this) {
			p.setSearchSettingsId(searchSettingsId);
		}
	}
}

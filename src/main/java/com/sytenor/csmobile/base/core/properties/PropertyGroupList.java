/*
 * Ordered list of property groups that places each property into the group named by its groupName
 * and looks properties up by name across all groups.
 */
package com.sytenor.csmobile.base.core.properties;

import java.util.Vector;

public class PropertyGroupList extends Vector<PropertyGroup> {
	public synchronized boolean addProperty(PropertyBase value) {
		// Property names are unique across the whole list, not only within one group. A duplicate
		// name is rejected with false and the property is not added.
		if (findProperty(value.getName()) != null) {
			return false;
		}
		else {
			PropertyGroup group = findGroup(value.getGroupName());
			if (group == null) {
				// A group is created on first use and appended at the end, so groups keep the
				// order in which their names first appeared.
				group = new PropertyGroup(value.getGroupName());
				super.add(group);
			}
			group.add(value);
			return true;
		}
	}
	
	@Override
	public synchronized PropertyGroupList clone() {
		// Deep to the property level, since each group clone also clones its properties.
		PropertyGroupList result = new PropertyGroupList();

		for (PropertyGroup g : this) {
			result.add(g.clone());
		}

		return result;
	}
	
	public synchronized PropertyGroup findGroup(String name) {
		for (PropertyGroup g : this) {
			if (g.getGroupName().equals(name)) {
				return g;
			}
		}

		return null;
	}
	
	/**
	 * Linear search through every group in order. It returns the first match or null.
	 */
	public synchronized PropertyBase findProperty(String name) {
		for (PropertyGroup g : this) {
			for (PropertyBase p : g) {
				if (p.getName().equals(name)) {
					return p;
				}
			}
		}

		return null;
	}
	
	public synchronized void setSearchSettingsId(String searchSettingsId) {
		for (PropertyGroup g : this) {
			g.setSearchSettingsId(searchSettingsId);
		}
	}
}

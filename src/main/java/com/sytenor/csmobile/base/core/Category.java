/*
 * Holds one node of a category tree loaded through ORMLite, with its eagerly fetched values and
 * options and a tri-state check mark. The parent and children links are not stored columns, so
 * they must be wired with setParent and getChildren before the tree methods work. Checking a node
 * pushes its state down to every descendant. When asked, each ancestor then recomputes its own
 * state from its children, walking up to the root.
 */
package com.sytenor.csmobile.base.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.data.CheckState;
import app.data.CheckableNode;

@DatabaseTable(tableName = "categories")
public class Category implements CheckableNode {

	@DatabaseField(columnName = "type")
	private int type;

	@DatabaseField(columnName = "_id", id = true)
	private int id = -1;

	@DatabaseField(columnName = "parentId")
	private int parentId = -1;

	@DatabaseField(columnName = "name")
	private String name = "";

	@ForeignCollectionField(eager = true)
	private Collection<CategoryValue> values = new ArrayList<CategoryValue>();

	@ForeignCollectionField(eager = true)
	private Collection<CategoryOption> options = new ArrayList<CategoryOption>();

	private Category parent = null;

	private List<Category> children = new ArrayList<Category>();

	private CheckState checkState = CheckState.UNCHECKED;

	private void updateAncestors() {
		if (parent != null) {
			parent.recomputeState();
			parent.updateAncestors();
		}
	}

	/**
	 * Derives a parent's state from its direct children: all CHECKED gives CHECKED, all UNCHECKED
	 * gives UNCHECKED, and any mix gives SEMI_CHECKED. For example, children CHECKED and
	 * SEMI_CHECKED give SEMI_CHECKED.
	 */
	private void recomputeState() {
		boolean hasOnlyChecked = true;
		boolean hasOnlyUnchecked = true;
		for (Category node : children) {
			if (hasOnlyChecked && !node.getCheckState().equals(CheckState.CHECKED))
				hasOnlyChecked = false;
			if (hasOnlyUnchecked && !node.getCheckState().equals(CheckState.UNCHECKED))
				hasOnlyUnchecked = false;
		}
		if (hasOnlyChecked)
			checkState = CheckState.CHECKED;
		else if (hasOnlyUnchecked)
			checkState = CheckState.UNCHECKED;
		else
			checkState = CheckState.SEMI_CHECKED;
	}

	@Override
	public CheckState getCheckState() {
		return checkState;
	}

	@Override
	public List<Category> getChildren() {
		return children;
	}

	/**
	 * Returns a fresh list with the root's options first, then each level down. With root [a] and
	 * this node [b], the result is [a, b].
	 */
	public Collection<CategoryOption> getAllOptions() {
		// Look for options in ancestor chain
		if (parent == null)
			return new ArrayList<CategoryOption>(options);

		Collection<CategoryOption> ancestorOptions = parent.getAllOptions();
		ancestorOptions.addAll(options);
		return ancestorOptions;
	}

	/**
	 * Returns the first child that is checked or semi-checked, or null when all are unchecked or
	 * there are none.
	 */
	public Category findCheckedChild() {
		for (Category child : children) {
			if (!child.getCheckState().equals(CheckState.UNCHECKED))
				return child;
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public Category getParent() {
		return parent;
	}

	public int getParentId() {
		return parentId;
	}

	@Override
	public String getName() {
		return name;
	}

	public Collection<CategoryValue> getValuesForPlace(Place place) {
		// Values that name this place or one of its ancestors
		Collection<CategoryValue> overrideValues = new ArrayList<CategoryValue>();
		for (CategoryValue value : values) {
			for (int placeId : value.getPlaceIds()) {
				// A value that names two matching ids, such as this place and its parent, is added
				// once per match.
				if (place.getId() == placeId || place.isAncestorId(placeId)) {
					overrideValues.add(value);
				}
			}
		}

		// Otherwise, values that name no place
		if (overrideValues.isEmpty()) {
			for (CategoryValue value : values) {
				if (value.getPlaceIds().isEmpty())
					overrideValues.add(value);
			}
		}

		return overrideValues;
	}

	public boolean isSelectType() {
		return type == 3;
	}

	public boolean hasOptionNamed(String optionName) {
		for (CategoryOption option : getAllOptions()) {
			if (option.getName().equals(optionName))
				return true;
		}
		return false;
	}

	public boolean isTopLevel() {
		// The default parentId is -1, so a category never given a parent counts as top level.
		return parentId <= 0;
	}

	/**
	 * Children are set with updateAncestors false, so the ancestor walk runs once, from this node,
	 * after the whole subtree is updated.
	 */
	public void setCheckedState(CheckState checkState, boolean updateAncestors) {
		this.checkState = checkState;
		for (Category c : children) {
			c.setCheckedState(checkState, false);
		}
		if (updateAncestors)
			updateAncestors();
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	/**
	 * A semi-checked node toggles to unchecked, not to checked.
	 */
	public void toggleChecked() {
		if (checkState.equals(CheckState.CHECKED) || checkState.equals(CheckState.SEMI_CHECKED))
			setCheckedState(CheckState.UNCHECKED, true);
		else
			setCheckedState(CheckState.CHECKED, true);
	}

	@Override
	public String toString() {
		return name;
	}
}

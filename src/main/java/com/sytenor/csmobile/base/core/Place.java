/*
 * Holds one node of the place tree loaded through ORMLite, with the same tri-state check logic as
 * Category. Setting a state pushes it to every descendant, and then, when asked, each ancestor
 * recomputes its state from its children. The parent and child links are not columns, so they must
 * be wired with setParent and getChildren. Equality and hash code use only the id, so two
 * separately loaded instances of the same place compare equal.
 */
package com.sytenor.csmobile.base.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import app.data.CheckState;
import app.data.CheckableNode;

@DatabaseTable(tableName = "places")
public class Place implements CheckableNode {

	@DatabaseField(columnName = "_id", id = true)
	private int id = -1;

	@DatabaseField(columnName = "parentId")
	private int parentId = -1;

	@DatabaseField(columnName = "name")
	private String name = "";

	@DatabaseField(columnName = "zipCode")
	private String zipCode = "";

	@DatabaseField(columnName = "latitude")
	private double latitude = 0.0;

	@DatabaseField(columnName = "longitude")
	private double longitude = 0.0;

	@DatabaseField(columnName = "type")
	private int type = -1;

	@DatabaseField(columnName = "url")
	private String url = "";

	private Place parent;

	private List<Place> children = new ArrayList<Place>();

	private CheckState checkState = CheckState.UNCHECKED;

	private void updateAncestors() {
		if (parent != null) {
			parent.recomputeState();
			parent.updateAncestors();
		}
	}

	private void recomputeState() {
		boolean hasOnlyChecked = true;
		boolean hasOnlyUnchecked = true;
		for (Place node : children) {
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
	public List<Place> getChildren() {
		return children;
	}

	/**
	 * Collects leaves depth-first. For A with children B and C, where C has children D and E, the
	 * result is [B, D, E]; a leaf returns a list holding only itself.
	 */
	public List<Place> getAllLeaves() {
		List<Place> leaves = new ArrayList<Place>();
		for (Place child : children) {
			leaves.addAll(child.getAllLeaves());
		}
		if (leaves.isEmpty())
			leaves.add(this);
		return leaves;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public Place findCheckedChild() {
		for (Place child : children) {
			if (!child.getCheckState().equals(CheckState.UNCHECKED))
				return child;
		}
		return null;
	}

	/**
	 * Walks up through the parent links, so a place whose parentId is above 0 needs its parent
	 * set. A city under a region gives "Region - City".
	 */
	public String getFullName() {
		if (!hasParent())
			return name;
		return parent.getFullName() + " - " + name;
	}

	@Override
	public boolean equals(Object o) {
		return this.id == ((Place) o).getId();
	}

	public int getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public double getLongitude() {
		return longitude;
	}

	public Place getParent() {
		return parent;
	}

	public int getParentId() {
		return parentId;
	}

	/**
	 * Uses parentId rather than the parent link, in the same way as Category.isTopLevel: -1 or 0
	 * means no parent.
	 */
	public boolean hasParent() {
		return parentId > 0;
	}

	/**
	 * Checks strict ancestors only, so the place's own id gives false.
	 */
	public boolean isAncestorId(int id) {
		Place p = getParent();
		while (p != null) {
			if (p.getId() == id)
				return true;
			p = p.getParent();
		}
		return false;
	}

	public boolean hasHttpUrl() {
		return url.contains("http://");
	}

	public void setCheckedState(CheckState checkState, boolean updateAncestors) {
		this.checkState = checkState;
		for (Place c : children) {
			c.setCheckedState(checkState, false);
		}
		if (updateAncestors)
			updateAncestors();
	}

	public void setParent(Place parent) {
		this.parent = parent;
	}

	public void toggleChecked() {
		// Semi-checked toggles to unchecked, as in Category.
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

/*
 * Maps a row of the categoryOptions table: one named option of a category, linked by the
 * categoryId foreign key that Category collects eagerly as its options. The pick list stays as raw
 * column text, and read-only getters expose the fields.
 */
package com.sytenor.csmobile.base.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "categoryOptions")
public class CategoryOption {

	@DatabaseField(columnName = "caption")
	private String caption;

	@DatabaseField(canBeNull = false, columnName = "categoryId", foreign = true)
	private Category category;

	@DatabaseField(columnName = "groupName")
	private String groupName;

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "pickList")
	private String pickListRaw;

	@DatabaseField(columnName = "type")
	private int type;

	public String getCaption() {
		return caption;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getName() {
		return name;
	}

	public String getPickListRaw() {
		return pickListRaw;
	}

	public int getType() {
		return type;
	}
}

/*
 * Maps a row of the categoryValues table: a value of a category that can be limited to certain
 * places through a semicolon-separated list of place ids.
 */
package com.sytenor.csmobile.base.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "categoryValues")
public class CategoryValue {

	@DatabaseField(canBeNull = false, columnName = "categoryId", foreign = true)
	private Category category;

	@DatabaseField(columnName = "_id", id = true)
	private int id;

	@DatabaseField(columnName = "params")
	private String params;

	@DatabaseField(columnName = "placeIds")
	private String placeIds;

	@DatabaseField(columnName = "value")
	private String value;

	private List<Integer> placeIdList = null;

	public String getParams() {
		return params;
	}

	/**
	 * Parses placeIds once and caches the result. "12;40" gives [12, 40], an empty string gives an
	 * empty list, and a non-numeric token throws NumberFormatException.
	 */
	public List<Integer> getPlaceIds() {
		if (placeIdList == null) {
			placeIdList = new ArrayList<Integer>();
			if (!placeIds.isEmpty())
				for (String strId : placeIds.split(";"))
					placeIdList.add(Integer.valueOf(strId));
		}
		return placeIdList;
	}

	public String getValue() {
		return value;
	}
}

/*
 * Holds the raw picture bytes of a listing, mapped onto the same listings table and _id key as
 * Listing, so Listing.getImageBitmap can fetch them by the listing's id.
 */
package com.sytenor.csmobile.base.core;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "listings")
public class ListingImage {

	@DatabaseField(columnName = "_id", id = true)
	private String id;

	@DatabaseField(columnName = "imageRaw", dataType = DataType.BYTE_ARRAY)
	private byte[] imageRaw;

	public ListingImage() {
		id = null;
		imageRaw = null;
	}

	public ListingImage(String id, byte[] imageRaw) {
		this.id = id;
		this.imageRaw = imageRaw;
	}

	public synchronized byte[] getImageRaw() {
		return imageRaw;
	}
}

/*
 * Pairs a database row id with its column values; the given ContentValues object is stored as is,
 * not copied.
 */
package app.booking;

import android.content.ContentValues;

public class IdValuePair {

	private long id;
	private ContentValues values;
	
	public IdValuePair(long id, ContentValues vals) {
		this.id = id;
		this.values = vals;
	}
	
	public long getId() {
		return id;
	}
	
	public ContentValues getValues() {
		return values;
	}
}

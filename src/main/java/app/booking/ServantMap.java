/*
 * A HashMap that also carries a selected id and name, which stay -1 and null until their setters
 * are called.
 */
package app.booking;

import java.util.HashMap;

public class ServantMap<K,V> extends HashMap<K, V> {

	long selectedId = -1;
	String selectedName = null;
	
	public void setSelectedName(String selectedName) {
		this.selectedName = selectedName;
	}
	
	public void setSelectedId(long selectedId) {
		this.selectedId = selectedId;
	}
}

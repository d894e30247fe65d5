package app.booking;

import android.content.ContentValues;
import android.content.Context;

import java.util.LinkedHashMap;

/**
 * The resource rows in memory. Creating one reloads them from the database (callers create one
 * just to refresh it).
 */
public class ResourceCache {

    private static final LinkedHashMap<Long, ContentValues> resources = new LinkedHashMap<>();

    public ResourceCache(Context context, DatabaseHelper dbHelper) {
        synchronized (resources) {
            resources.clear();
            for (IdValuePair r : ResourceDao.getResources(context, dbHelper))
                resources.put(r.getId(), r.getValues());
        }
    }

    /** The resource's row, null when it is unknown. */
    public ContentValues getResource(Long id) {
        synchronized (resources) {
            return resources.get(id);
        }
    }

    /** Every row, in list order. */
    public ContentValues[] getAll() {
        synchronized (resources) {
            return resources.values().toArray(new ContentValues[0]);
        }
    }
}

/*
 * Keeps the full name array and shows a filtered copy. The Filter finds matches on a worker
 * thread; publishResults then replaces the adapter's items with the hits on the UI thread.
 */
package app.booking;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Auto-complete list of customer names: a name matches when it contains the typed text anywhere
 * (case ignored), so a first name finds "surname name" entries too.
 */
public class CustomerNameAdapter extends ArrayAdapter<String> {

    private final String[] names;

    public CustomerNameAdapter(Context context, int layoutRes, String[] names, ServantMap<Long, String> idToName) {
        // The names are copied into an ArrayList because clear and addAll in publishResults would
        // throw on the fixed-size list that Arrays.asList returns.
        super(context, layoutRes, new ArrayList<>(Arrays.asList(names)));
        this.names = names;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence typed) {
            // Null or blank input becomes "", which every name contains, so the full list comes
            // back.
            String text = typed == null ? "" : typed.toString().trim().toLowerCase();
            ArrayList<String> hits = new ArrayList<>();
            for (String name : names)
                if (name.toLowerCase().contains(text)) hits.add(name);
            FilterResults results = new FilterResults();
            results.values = hits;
            results.count = hits.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence typed, FilterResults results) {
            // Notification is held off so that clear and addAll cause a single refresh, through
            // the notifyDataSetChanged after them.
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}

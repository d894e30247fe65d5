package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Access to a folder the user picks (storage access framework). The grant is persisted, so it
 * holds across restarts; the newest persisted folder grant is the app's folder.
 */
public class StoragePermissionHelper {

    static final int FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    public boolean hasPermission(Context ctx) {
        return getStoredUri(ctx) != null;
    }

    /** Folder picker; the result comes back to onActivityResult with request 17032. */
    public void requestFolder(Activity activity) {
        activity.startActivityForResult(folderPicker(), 17032);
    }
    public void requestPermission(Activity activity) { requestFolder(activity); }

    /** Folder picker for the backup; the result comes back with request 17033. */
    public void requestAccess(Activity activity) {
        activity.startActivityForResult(folderPicker(), 17033);
    }

    /** File picker (for a restore), opened at initialUri when given; request 17034. */
    public void openFolder(Activity activity, Uri initialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (initialUri != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        activity.startActivityForResult(intent, 17034);
    }

    /** Keeps the folder granted by the picker's result. */
    public void handleIntent(Activity activity, Intent data) {
        Uri tree = extractUri(activity, data);
        if (tree != null)
            activity.getContentResolver().takePersistableUriPermission(tree, FLAGS);
    }
    public void handleResult(Activity activity, Intent data) { handleIntent(activity, data); }

    /** The newest persisted folder grant, null without one. */
    public Uri getStoredUri(Context ctx) {
        Uri newest = null;
        long time = Long.MIN_VALUE;
        for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions()) {
            if (p.isWritePermission() && DocumentsContract.isTreeUri(p.getUri()) && p.getPersistedTime() >= time) {
                time = p.getPersistedTime();
                newest = p.getUri();
            }
        }
        return newest;
    }

    public Uri extractUri(Activity activity, Intent data) {
        return data == null ? null : data.getData();
    }

    /** Keeps read access to a picked file. */
    public void persistUri(Context ctx, Uri uri) {
        try {
            ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) { }
    }

    private Intent folderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(FLAGS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }
}

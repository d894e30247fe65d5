package common;

import android.content.Context;
import android.os.Environment;

/** Whether shared (external) storage is mounted for reading and writing. */
public class StorageChecker {

    public boolean canUseExternalStorage(Context ctx) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

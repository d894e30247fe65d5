/*
 * Sets up a photo file and its thumbnail in the photo folder under the configured backup path,
 * then records the photo for customer 7 through PhotoDao. The photo viewer is opened on that
 * record and its delete button is pressed. The test expects the row and both files to be gone and
 * an OK result. The thumbnail's name is the photo's name with "t" in front.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.PhotoDao;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActTest {

    @Test
    public void deleteRemovesThePhotoItsThumbnailAndItsRow() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        // The folder is the configured path plus the photo folder name, the same path later handed
        // to the viewer under "pfd". mkdirs creates it if it is absent.
        File dir = new File(DatabaseInitializer.readConfigValue(host, host.getString(R.string.app_cfg_param_bcp_path)),
                host.getString(R.string.photo_dir));
        dir.mkdirs();
        File photo = new File(dir, "p1.jpg"), thumb = new File(dir, "tp1.jpg");
        photo.createNewFile();
        thumb.createNewFile();
        ContentValues cv = new ContentValues();
        cv.put(host.getString(R.string.tc_cuphoto_cuId), 7L);
        cv.put(host.getString(R.string.tc_cuphoto_fname), "p1.jpg");
        PhotoDao.insertPhoto(cv, host, db);
        // Customer 7 has only this photo, so the first entry's id is the new row's id.
        long id = PhotoDao.findPhotos(7L, host, db).get(0).getId();

        // The viewer gets the photo id under "id", the folder under "pfd" and a name under "cn".
        Activity act = Robolectric.buildActivity(PhotoViewAct.class, new Intent(RuntimeEnvironment.getApplication(), PhotoViewAct.class)
                .putExtra("id", id).putExtra("pfd", dir.getPath()).putExtra("cn", "Ann")).setup().get();
        act.findViewById(R.id.delete_btn).performClick();

        assertNull(PhotoDao.findPhoto(id, host, db));
        // The test fails if either file still exists.
        assertFalse(photo.exists() || thumb.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The helper is closed once the checks pass.
        db.close();
    }
}

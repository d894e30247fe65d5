/*
 * Robolectric test of the text editor for a photo's title and description. The intent names the
 * table ("tn"), the row ("rid") and the two columns ("dcn1" for the title, "dcn2" for the
 * description), so the editor reads and writes that row. The title is changed and kept across a
 * pause-and-resume cycle, and a button then fills the description. After saving, the stored title
 * is checked to be trimmed.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import app.booking.DatabaseHelper;
import app.booking.PhotoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A photo's title and description are edited, stored trimmed, and the save reports RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class EditDescrTextActTest {

    @Test
    public void editAPhotoDescription() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DatabaseHelper db = new DatabaseHelper(host);
        ContentValues photo = new ContentValues();
        photo.put(host.getString(R.string.tc_cuphoto_cuId), 1);
        photo.put(host.getString(R.string.tc_cuphoto_fname), "a.jpg");
        photo.put(host.getString(R.string.tc_cuphoto_title), "Before");
        PhotoDao.insertPhoto(photo, host, db);
        // The photo row is found through customer 1, the id given to it above.
        long id = PhotoDao.findPhotos(1, host, db).get(0).getId();

        Intent in = new Intent().putExtra("tl", "Ann").putExtra("rid", id)
                .putExtra("tn", host.getString(R.string.db_tbl_cuphoto))
                .putExtra("dcn1", host.getString(R.string.tc_cuphoto_title))
                .putExtra("dcn2", host.getString(R.string.tc_cuphoto_descr));
        ActivityController<EditDescrTextAct> c = Robolectric.buildActivity(EditDescrTextAct.class, in).setup();
        Activity a = c.get();
        EditText title = a.findViewById(R.id.title_etv);
        assertEquals("Before", title.getText().toString());
        // The surrounding spaces check that the title is stored trimmed.
        title.setText(" After ");
        // a call takes the screen for a while; the typed text stays
        c.pause().stop().restart().start().resume();
        // Tapping this button fills the description with "------", which is what the last
        // assertion expects to be saved.
        a.findViewById(R.id.ico_hrsep).performClick();
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ContentValues saved = PhotoDao.findPhoto(id, a, db);
        assertEquals("After", saved.getAsString(a.getString(R.string.tc_cuphoto_title)));
        assertEquals("------", saved.getAsString(a.getString(R.string.tc_cuphoto_descr)));
    }
}

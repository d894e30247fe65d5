/*
 * Robolectric tests of the customer list and the customer form, where each intent a screen starts
 * is handed to the next screen by hand and results are fed back with receiveResult. The "ppm"
 * extra puts the list in pick mode, where tapping a row returns that customer. Without it, a tap
 * opens the form to edit that customer. A "user_db_id" of -1 makes the form create a customer.
 * Stored rows are checked through UserRepository and PhotoDao, each with a fresh DatabaseHelper.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.booking.DatabaseHelper;
import app.booking.PhotoDao;
import app.booking.ServantDao;
import app.booking.UserRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** Customers: add one from the list in pick mode and pick it; edit one from the plain list. */
@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {

    @Test
    public void addACustomerAndPickIt() {
        Activity list = Robolectric.buildActivity(CustomersActivity.class, new Intent().putExtra("ppm", true)).setup().get();
        list.findViewById(R.id.new_btn).performClick();
        ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(-1, create.intent.getLongExtra("user_db_id", 0));

        Activity form = Robolectric.buildActivity(CreateUserActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.cu_surname_et)).setText("Smith");
        ((EditText) form.findViewById(R.id.cu_name_et)).setText("Ann ");
        ((EditText) form.findViewById(R.id.cu_tel_et)).setText("555 123");
        form.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
        DatabaseHelper db = new DatabaseHelper(form);
        ContentValues saved = UserRepository.getUser(id, form, db);
        assertEquals("Ann", saved.getAsString(form.getString(R.string.tc_user_name)));
        assertEquals("555 123", saved.getAsString(form.getString(R.string.tc_user_tel_no)));
        assertEquals(ServantDao.getDefaultServantId(form), (long) saved.getAsLong(form.getString(R.string.tc_user_group_id)));

        shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        LinearLayout rows = list.findViewById(R.id.customer_rows_ll);
        assertEquals(1, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("Smith Ann"));
        rows.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        assertEquals(id, shadowOf(list).getResultIntent().getLongExtra("pid", -1));
    }

    @Test
    public void aRowOutsidePickModeOpensTheCustomerForEditing() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // An extra keyed by the name column pre-fills the form, which is saved here to create the
        // only customer.
        Intent in = new Intent().putExtra("user_db_id", -1L).putExtra(host.getString(R.string.tc_user_name), "Bob");
        Activity form = Robolectric.buildActivity(CreateUserActivity.class, in).setup().get();
        assertEquals("Bob", ((EditText) form.findViewById(R.id.cu_name_et)).getText().toString());
        form.findViewById(R.id.ok_btn).performClick();
        long id = shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);

        // Without "ppm" a tap on the row opens the form for that id. Saving the e-mail keeps the
        // same id, and the list still holds one user, so the edit updated the row instead of
        // inserting a new one.
        Activity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        ((LinearLayout) list.findViewById(R.id.customer_rows_ll)).getChildAt(0).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(id, edit.getLongExtra("user_db_id", -1));
        Activity editor = Robolectric.buildActivity(CreateUserActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.cu_email_et)).setText("bob@example.org");
        editor.findViewById(R.id.ok_btn).performClick();
        assertEquals(id, shadowOf(editor).getResultIntent().getLongExtra("user_db_id", -1));
        assertEquals("bob@example.org", UserRepository.getUser(id, editor, new DatabaseHelper(editor)).getAsString(editor.getString(R.string.tc_user_email)));
        assertEquals(1, UserRepository.listUsers(editor, new DatabaseHelper(editor)).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs: real image decoding
    public void addAPhotoToACustomerAndOpenItAndItsDescription() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues u = new ContentValues();
        u.put(host.getString(R.string.tc_user_surname), "Smith");
        // The customer is inserted directly, and the form is opened on its id.
        long id = new DatabaseHelper(host).getWritableDatabase().insert(host.getString(R.string.db_tbl_user), null, u);
        Activity form = Robolectric.buildActivity(CreateUserActivity.class, new Intent().putExtra("user_db_id", id)).setup().get();
        form.findViewById(R.id.cu_add_photo_btn).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://test/photo.jpg");
        // An 8x8 PNG is generated and registered under the content URI, so the form can read real
        // image bytes back through its content resolver after the picker result.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(form.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        // Lets the posted work that stores the photo and adds its thumbnail finish.
        shadowOf(Looper.getMainLooper()).idle();

        long photo = PhotoDao.findPhotos(id, form, new DatabaseHelper(form)).get(0).getId();
        LinearLayout photos = form.findViewById(R.id.photo_list);
        assertEquals(1, photos.getChildCount());
        // A long press opens the description editor on this photo's row, naming the description
        // column as "dcn2".
        photos.getChildAt(0).performLongClick();
        Intent descr = shadowOf(form).getNextStartedActivity();
        assertEquals(EditDescrTextAct.class.getName(), descr.getComponent().getClassName());
        assertEquals(photo, descr.getLongExtra("rid", -1));
        assertEquals(form.getString(R.string.tc_cuphoto_descr), descr.getStringExtra("dcn2"));
        // a tap on the thumbnail opens the photo
        photos.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(PhotoViewAct.class.getName(), view.getComponent().getClassName());
        assertEquals(photo, view.getLongExtra("id", -1));
    }
}

/*
 * Loads one photo row, shows the customer name and a PhotoThumbView that fills the list area, and
 * has PhotoManager load the image file into it while a spinner is shown. The file path joins the
 * folder extra to the row's file-name column. The DatabaseHelper opened in onCreate serves both
 * the lookup and the delete callback, and onDestroy closes it.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import app.booking.DatabaseHelper;
import app.booking.PhotoDao;
import app.booking.PhotoManager;
import app.booking.ThemeUtils;
import app.reservation.view.PhotoThumbView;

/**
 * Shows one customer photo: extras "id" (photo row), "pfd" (photo folder), "cn" (customer name).
 * Delete goes through PhotoManager's delete path (both files, the row, the photo's view) and
 * returns RESULT_OK with "id".
 */
public class PhotoViewAct extends Activity {

    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_act);
        dbHelper = new DatabaseHelper(getApplicationContext());

        // -1 when the extra is absent; if findPhoto then returns null, the screen closes before
        // any view is filled in.
        final long id = getIntent().getLongExtra("id", -1);
        ContentValues photo = PhotoDao.findPhoto(id, this, dbHelper);
        if (photo == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.photo_cn_tv)).setText(getIntent().getStringExtra("cn"));
        PhotoThumbView photoView = new PhotoThumbView(this, id);
        ((LinearLayout) findViewById(R.id.photo_list)).addView(photoView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Example: folder "/x/photos" and file name "a.jpg" give "/x/photos/a.jpg".
        PhotoManager.loadImageWithSpinner(this, getIntent().getStringExtra("pfd") + File.separator
                + photo.getAsString(getString(R.string.tc_cuphoto_fname)), photoView, findViewById(R.id.photo_spinner));

        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds the message the delete callback reads: arg1 is the delete button id and
                // obj is the photo id, boxed as a Long.
                Message msg = new Message();
                msg.arg1 = R.id.delete_btn;
                msg.obj = id;
                // Runs synchronously on the UI thread, so the result is set only after the
                // callback has returned.
                new PhotoManager(PhotoViewAct.this, dbHelper).deleteCallback.handleMessage(msg);
                // Returns the deleted photo's id so the caller can tell which photo was removed.
                setResult(RESULT_OK, new Intent().putExtra("id", id));
                finish();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves the default RESULT_CANCELED.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }
}

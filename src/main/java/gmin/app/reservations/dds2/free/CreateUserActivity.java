/*
 * onCreate loads the row for the incoming id. It fills the form from that row, or switches to
 * new-customer mode when no row exists. setGroup, save and showPhotos share the userId and groupId
 * fields. Group choices come back from ServantSelectDialog through a Handler callback. save checks
 * that a name is present, then inserts or updates. Thumbnails get their long-tap editor through a
 * hierarchy listener on photo_list, so every view PhotoManager adds is wired up, reloads included.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.booking.DatabaseHelper;
import app.booking.GroupColorRepository;
import app.booking.PhotoManager;
import app.booking.ServantDao;
import app.booking.ServantSelectDialog;
import app.booking.ThemeUtils;
import app.booking.UserRepository;
import app.reservation.view.PhotoThumbView;

/**
 * Creates or edits one customer (user table row): surname, name, phone, e-mail and group.
 * Opened with "user_db_id" (-1 = new; a new customer takes the text under the tc_user_name key
 * as its name and the default group). OK returns RESULT_OK with the row's "user_db_id".
 * A stored customer also shows its photos (PhotoManager, in the backup folder): the photo button
 * adds a picked image, a tap opens PhotoViewAct and a long tap edits the photo's title and
 * description in EditDescrTextAct.
 */
public class CreateUserActivity extends Activity {

	/**
	 * Request code for the image picker, kept apart from 21091, which onActivityResult also
	 * handles.
	 */
	private static final int PICK_PHOTO = 21093;
	private DatabaseHelper dbHelper;
	/**
	 * -1 while the customer is unsaved. save replaces it with the row id that insert returns.
	 */
	private long userId;
	/**
	 * Changed only through setGroup, and only for a group that exists, so it keeps the last group
	 * that was found.
	 */
	private long groupId;

	private EditText field(int id) {
		return (EditText) findViewById(id);
	}

	/**
	 * An unknown group id leaves both groupId and the button as they were.
	 */
	private void setGroup(long id) {
		ContentValues group = GroupColorRepository.getGroupValues(id, this, dbHelper);
		if (group == null) return;
		groupId = id;
		Button btn = (Button) findViewById(R.id.cu_group_btn);
		btn.setText(group.getAsString(getString(R.string.tc_servant_surname)) + group.getAsString(getString(R.string.tc_servant_name)));
		// The button colour is chosen from the group's const_id value.
		btn.setBackgroundResource(GroupColorRepository.getColorResource(this, group.getAsInteger(getString(R.string.tc_servant_const_id))));
	}

	private void showPhotos() {
		// The caption is the customer's "surname name" form (style 2).
		new PhotoManager(this, dbHelper).showPhotos(new Handler(), null, (LinearLayout) findViewById(R.id.photo_list),
				userId, UserRepository.getContactName(this, dbHelper, userId, 2));
	}

	private void save() {
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_user_surname), field(R.id.cu_surname_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_name), field(R.id.cu_name_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_tel_no), field(R.id.cu_tel_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_email), field(R.id.cu_email_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_group_id), groupId);
		// At least one of surname or name is required. Phone and e-mail may be empty. Trimming
		// makes a name of spaces count as empty.
		if (cv.getAsString(getString(R.string.tc_user_surname)).isEmpty() && cv.getAsString(getString(R.string.tc_user_name)).isEmpty()) {
			ThemeUtils.showToast(this, getString(R.string.text_enter_name_prompt));
			return;
		}
		String table = getString(R.string.db_tbl_user);
		if (userId == -1) {
			// A new customer is inserted. Its returned row id goes into userId and from there into
			// the result.
			userId = dbHelper.getWritableDatabase().insert(table, null, cv);
		} else {
			dbHelper.getWritableDatabase().update(table, cv, "_id = ?", new String[]{"" + userId});
		}
		// Callers read the saved row's id from "user_db_id".
		setResult(RESULT_OK, new Intent().putExtra("user_db_id", userId));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_user_act);
		dbHelper = new DatabaseHelper(getApplicationContext());
		// A missing extra gives -1, which getUser finds no row for.
		userId = getIntent().getLongExtra("user_db_id", -1);
		ContentValues user = UserRepository.getUser(userId, this, dbHelper);
		// An id with no row is treated as new. userId is reset to -1 so that save inserts instead
		// of updating a row that is not there.
		if (user == null) {
			userId = -1;
			// The prefilled name comes from an extra whose key is the text of the tc_user_name
			// resource.
			String typed = getIntent().getStringExtra(getString(R.string.tc_user_name));
			field(R.id.cu_name_et).setText(typed == null ? "" : typed);
			setGroup(ServantDao.getDefaultServantId(this));
		} else {
			field(R.id.cu_surname_et).setText(user.getAsString(getString(R.string.tc_user_surname)));
			field(R.id.cu_name_et).setText(user.getAsString(getString(R.string.tc_user_name)));
			field(R.id.cu_tel_et).setText(user.getAsString(getString(R.string.tc_user_tel_no)));
			field(R.id.cu_email_et).setText(user.getAsString(getString(R.string.tc_user_email)));
			// The stored group is applied through setGroup, which also colours and labels the
			// button.
			groupId = user.getAsLong(getString(R.string.tc_user_group_id));
			setGroup(groupId);
		}
		// Photos are tied to the customer's row id, so the section stays hidden until the customer
		// has been saved.
		findViewById(R.id.photo_ll).setVisibility(userId == -1 ? View.GONE : View.VISIBLE);
		((ViewGroup) findViewById(R.id.photo_list)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Every child added to photo_list is taken to be a PhotoThumbView, whose photoId
				// says which row to edit.
				final long photoId = ((PhotoThumbView) child).photoId;
				child.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// EditDescrTextAct gets the photo table, its title and description
						// columns, the row id and the customer's name as caption.
						Intent in = new Intent(CreateUserActivity.this, EditDescrTextAct.class);
						in.putExtra("tl", UserRepository.getContactName(CreateUserActivity.this, dbHelper, userId, 2));
						in.putExtra("rid", photoId);
						in.putExtra("tn", getString(R.string.db_tbl_cuphoto));
						in.putExtra("dcn1", getString(R.string.tc_cuphoto_title));
						in.putExtra("dcn2", getString(R.string.tc_cuphoto_descr));
						// It is started without a result, so returning from it does not reach
						// onActivityResult.
						startActivity(in);
						return true;
					}
				});
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		findViewById(R.id.cu_add_photo_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any app that offers image content may answer. The result comes back with
				// PICK_PHOTO.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
			}
		});
		// A new customer has no photos yet, so thumbnails are loaded only for a stored row.
		if (userId != -1) showPhotos();
		findViewById(R.id.cu_group_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServantSelectDialog.showServantSelectDialog(CreateUserActivity.this, v, dbHelper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// A null obj means no group was chosen, and the current group is kept.
						if (msg.obj != null) setGroup((Long) msg.obj);
						return true;
					}
				});
			}
		});
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sets no result, so the caller gets RESULT_CANCELED and nothing is
				// written.
				finish();
			}
		});
	}

	/**
	 * A picked image is copied into a file of its own, which PhotoManager moves into the photo
	 * folder and records for this customer. A photo deleted in PhotoViewAct (21091) reloads the
	 * thumbnails.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK is ignored, for both request codes.
		if (resultCode != RESULT_OK) return;
		if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
			// The name joins the user id and the current millisecond time, for example
			// "cu12_<millis>.jpg", so picks do not overwrite each other.
			File copy = new File(getCacheDir(), "cu" + userId + "_" + System.currentTimeMillis() + ".jpg");
			// Try-with-resources closes both streams whether the copy ends normally or fails.
			try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(copy)) {
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at end of stream. Each pass writes
				// only the n bytes actually read.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} catch (Exception e) {
				// Any failure removes the partial file and stops before PhotoManager is called.
				copy.delete();
				ThemeUtils.showToast(this, getString(R.string.text_failed));
				return;
			}
			new PhotoManager(this, dbHelper).savePhoto(this, userId, copy.getPath());
		}
		// After a pick or after a deletion in PhotoViewAct, the thumbnail list is rebuilt.
		if (requestCode == PICK_PHOTO || requestCode == 21091) showPhotos();
	}

	@Override
	protected void onDestroy() {
		// Closed here because listeners and results may use the helper for as long as the activity
		// lives.
		dbHelper.close();
		super.onDestroy();
	}
}

package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.booking.DatabaseHelper;
import app.booking.GroupColorRepository;
import app.booking.ServantDao;
import app.booking.ServantSelectDialog;
import app.booking.ThemeUtils;
import app.booking.UserRepository;

/**
 * Creates or edits one customer (user table row): surname, name, phone, e-mail and group.
 * Opened with "user_db_id" (-1 = new; a new customer takes the text under the tc_user_name key
 * as its name and the default group). OK returns RESULT_OK with the row's "user_db_id".
 */
public class CreateUserActivity extends Activity {

	private DatabaseHelper dbHelper;
	private long userId;
	private long groupId;

	private EditText field(int id) {
		return (EditText) findViewById(id);
	}

	private void setGroup(long id) {
		ContentValues group = GroupColorRepository.getGroupValues(id, this, dbHelper);
		if (group == null) return;
		groupId = id;
		Button btn = (Button) findViewById(R.id.cu_group_btn);
		btn.setText(group.getAsString(getString(R.string.tc_servant_surname)) + group.getAsString(getString(R.string.tc_servant_name)));
		btn.setBackgroundResource(GroupColorRepository.getColorResource(this, group.getAsInteger(getString(R.string.tc_servant_const_id))));
	}

	private void save() {
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_user_surname), field(R.id.cu_surname_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_name), field(R.id.cu_name_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_tel_no), field(R.id.cu_tel_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_email), field(R.id.cu_email_et).getText().toString().trim());
		cv.put(getString(R.string.tc_user_group_id), groupId);
		if (cv.getAsString(getString(R.string.tc_user_surname)).isEmpty() && cv.getAsString(getString(R.string.tc_user_name)).isEmpty()) {
			ThemeUtils.showToast(this, getString(R.string.text_enter_name_prompt));
			return;
		}
		String table = getString(R.string.db_tbl_user);
		if (userId == -1) {
			userId = dbHelper.getWritableDatabase().insert(table, null, cv);
		} else {
			dbHelper.getWritableDatabase().update(table, cv, "_id = ?", new String[]{"" + userId});
		}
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
		userId = getIntent().getLongExtra("user_db_id", -1);
		ContentValues user = UserRepository.getUser(userId, this, dbHelper);
		if (user == null) {
			userId = -1;
			String typed = getIntent().getStringExtra(getString(R.string.tc_user_name));
			field(R.id.cu_name_et).setText(typed == null ? "" : typed);
			setGroup(ServantDao.getDefaultServantId(this));
		} else {
			field(R.id.cu_surname_et).setText(user.getAsString(getString(R.string.tc_user_surname)));
			field(R.id.cu_name_et).setText(user.getAsString(getString(R.string.tc_user_name)));
			field(R.id.cu_tel_et).setText(user.getAsString(getString(R.string.tc_user_tel_no)));
			field(R.id.cu_email_et).setText(user.getAsString(getString(R.string.tc_user_email)));
			groupId = user.getAsLong(getString(R.string.tc_user_group_id));
			setGroup(groupId);
		}
		findViewById(R.id.cu_group_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServantSelectDialog.showServantSelectDialog(CreateUserActivity.this, v, dbHelper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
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

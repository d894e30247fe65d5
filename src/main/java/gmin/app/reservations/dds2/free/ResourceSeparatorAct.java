/*
 * Edit screen for one group-separator entry in the resource list. onCreate reads the entry id from
 * the launching intent, where -1 means a new entry, opens a DatabaseHelper, wires the OK, delete
 * and cancel buttons, and fills the form through loadResource. OK runs saveResource, which gathers
 * name, note and list position into ContentValues and either updates the existing row or inserts a
 * new one. Delete goes through a confirmation dialog whose callback, saveHandler, performs the
 * deletion.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import app.booking.AdLoader;
import app.booking.ConfirmDialog;
import app.booking.DatabaseHelper;
import app.booking.ResourceDao;
import app.booking.ThemeUtils;

public class ResourceSeparatorAct extends Activity {
	
	/**
	 * -1 marks a new, unsaved separator. It is set once in onCreate and checked by saveResource,
	 * loadResource and saveHandler.
	 */
	private long resourceId = -1;
	private AdLoader adHelper;
	DatabaseHelper dbHelper;
	Activity activity = this;
	
	/**
	 * ConfirmDialog calls this callback with the pressed button's id in msg.arg1, and it returns
	 * false in every case.
	 */
	Handler.Callback saveHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A new entry (id -1) has no row to delete, so confirming does nothing for it.
			if(msg.arg1 == R.id.ok_btn && resourceId != -1) {
				ResourceDao.deleteResource(resourceId, activity, dbHelper);
				
				setResult(RESULT_OK);				
				finish();				
			}
			
			return false;
		}
	};
	
	/**
	 * Returns false, which keeps the screen open, only when the name field is empty; otherwise it
	 * writes the row and returns true.
	 */
	private boolean saveResource() {
		
		ContentValues values = new ContentValues();
		
		String val = ((EditText)findViewById(R.id.res_group_name)).getText().toString();
		if(val == null || val.isEmpty() ) {
			ThemeUtils.showMessage(activity, getString(R.string.text_enter_name_prompt));
			return false;
		} else {
			values.put(getApplicationContext().getResources().getString(R.string.tc_res_shortName), val.trim());
		}
		
		// get description
		val = ((EditText)findViewById(R.id.res_group_desc)).getText().toString();
		if(val == null ) val = "";
		values.put(getApplicationContext().getResources().getString(R.string.tc_res_note), val.trim());		
		
		// get list position
		val = ((EditText)findViewById(R.id.listposition_value_et)).getText().toString();
		
		if(val == null ) val = "1";
		
		// Text that is not an integer, such as "" or "abc", makes parseInt throw, so the position
		// column is simply left out of values.
		try {
			values.put(this.getString(R.string.tc_res_list_position), Integer.parseInt(val));
		} catch(Exception e) {
			// fail silently - and indeed the position is not updated.
		}		
				
		if(resourceId != -1) {
			ResourceDao.updateResource(resourceId, values, activity, dbHelper);
		} else {
			// Only inserts set the separator and availability flags to 1; updates leave both
			// columns out of values.
			values.put(getApplicationContext().getResources().getString(R.string.tc_res_isGroupSeparator), 1);
			values.put(getApplicationContext().getResources().getString(R.string.tc_res_available), 1);
			ResourceDao.insertResource(values, activity, dbHelper);
		}
		return true;
	}
	
	/**
	 * Nothing is loaded for a new entry, nor when getResource returns null or no values. The
	 * stored list position is shown through getAsString.
	 */
	private void loadResource() {
		if(resourceId == -1) return;
		
		ContentValues values =  ResourceDao.getResource(resourceId, activity, dbHelper);
		
		if(values != null && values.size() != 0 ) {
			
			((EditText)findViewById(R.id.res_group_name)).setText(values.getAsString(this.getString(R.string.tc_res_shortName)));	
			((EditText)findViewById(R.id.res_group_desc)).setText(values.getAsString(this.getString(R.string.tc_res_note)));
			
			((EditText)findViewById(R.id.listposition_value_et)).setText(values.getAsString(this.getString(R.string.tc_res_list_position)));
		}	
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		ThemeUtils.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resource_separator_act);		

		// With no such extra the id falls back to -1, so the screen opens as a new entry.
		resourceId = this.getIntent().getLongExtra("", -1);
		dbHelper = new DatabaseHelper(this.getApplicationContext());

		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays open when validation fails, so the prompt shown by saveResource is
				// visible.
				if (!saveResource()) return;
				
				dbHelper.close();
				Intent in = new Intent();
				setResult(RESULT_OK, in);
				finish();
			}			
		});
		
		findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ConfirmDialog.show(v, "?", "", saveHandler, false);
			}
		});		

		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(); 
				setResult(RESULT_CANCELED, in);
				finish();
			}
		});
				
		adHelper = new AdLoader();
		adHelper.load(activity);
		// Runs last because it needs both the content view and dbHelper from the steps above.
		loadResource();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also runs after the OK path has already closed the helper.
		dbHelper.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}

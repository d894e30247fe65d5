/*
 * Edits the title and description of one database row, whose id, table name and two column names
 * arrive as the intent extras "rid", "tn", "dcn1" and "dcn2", with the header text in "tl".
 * onStart fills the two fields once through PhotoDao.load when the table matches db_tbl_cuphoto,
 * and the ok button writes them back through PhotoDao.update and finishes with a result. Three
 * icon buttons append a separator line or the current date and time to the fields. The
 * DatabaseHelper opened in onCreate is shared by the load and save paths and closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Date;

import app.booking.AdLoader;
import app.booking.DatabaseHelper;
import app.booking.PhotoDao;
import app.booking.ThemeUtils;

public class EditDescrTextAct extends Activity {
	/**
	 * Holds this activity so the anonymous listeners below can reach it, since inside them "this"
	 * means the listener.
	 */
	Activity activity = this;
	/**
	 * Stays -1 when the "rid" extra is missing, and both load and save then treat the screen as
	 * having no row.
	 */
	private long rowId;
	/**
	 * Set on the first load in onStart so later onStart calls do not overwrite what the user
	 * typed.
	 */
	private boolean loaded;
	private DatabaseHelper dbHelper;
	
	/**
	 * Compared with db_tbl_cuphoto before each load or save, so it must be present whenever rowId
	 * is set.
	 */
	private String tableName;
	/**
	 * The two column names are used as keys into the ContentValues that PhotoDao loads and
	 * updates.
	 */
	private String titleColumn;
	private String descrColumn;
	
	private AdLoader bannerHelper;
	
	/**
	 * Both fields are trimmed before storing. Only the table named by db_tbl_cuphoto is written;
	 * any other table name closes the screen without writing. Saving returns RESULT_OK, the no-row
	 * path RESULT_CANCELED.
	 */
	private void onSaveClick(View view)    {
		Intent result = new Intent();	
		if (rowId > -1 )   {
			ContentValues values = new ContentValues();
			
			String title = ((EditText)findViewById(R.id.title_etv)).getText().toString().trim();
			values.put(titleColumn, title);
			
			String descr = ((EditText)findViewById(R.id.descr_etv)).getText().toString().trim();
			values.put(descrColumn, descr);
			
			// Both values are trimmed first, so leading or trailing blanks typed by the user are
			// never stored.
			if ( tableName.equals(getResources().getString(R.string.db_tbl_cuphoto)) )  {
				PhotoDao.update(rowId, values, activity, dbHelper);
			}
			// The same empty Intent goes back on both paths, so the caller learns only the result
			// code.
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED, result);
			finish();
			return;
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_desc_act);
		// A missing "tl" extra gives null, which leaves the header label empty.
		String header = getIntent().getStringExtra("tl");
		TextView hdrLabel = (TextView)findViewById(R.id.hdr_label); 
		hdrLabel.setText(header);
		
		dbHelper = new DatabaseHelper(this.getApplicationContext());
		
		rowId = getIntent().getLongExtra("rid",-1);
		
		tableName = getIntent().getStringExtra("tn");
		
		titleColumn = getIntent().getStringExtra("dcn1");
		
		descrColumn = getIntent().getStringExtra("dcn2");
		
		// The separator is always appended at the end of the description, not at the cursor.
		this.findViewById(R.id.ico_hrsep).setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View view)   {
				((EditText)findViewById(R.id.descr_etv)).append("\n------\n");
			}
			
		});
		
		this.findViewById(R.id.ico_dt_title).setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View view)   {
				// Both formats follow the device locale and 12/24-hour setting, and the appended
				// text has the shape " * <date>  <time> *  ".
				final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				final java.text.DateFormat tmFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText)findViewById(R.id.title_etv)).append(" * " + dateFormat.format(new Date()) + "  " + tmFormat.format(new Date())  + " *  ");
			}
		});
		
		// Same stamp as the title button, appended to the description field instead.
		this.findViewById(R.id.ico_dt).setOnClickListener(new View.OnClickListener()   {
			@Override
			public void onClick(View view)   {
				final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				final java.text.DateFormat tmFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText)findViewById(R.id.descr_etv)).append(" * " + dateFormat.format(new Date()) + "  " + tmFormat.format(new Date())  + " *  ");
			}
		});
		
		((ImageButton)findViewById(R.id.ok_btn))
			.setOnClickListener(new View.OnClickListener()   {
				@Override
				public void onClick(View v) {
					onSaveClick(v);
				}
		});

		((ImageButton)findViewById(R.id.cancel_btn))
			.setOnClickListener(new View.OnClickListener()   {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		
		bannerHelper = new AdLoader();
		bannerHelper.init(activity);
	}

	@Override
	protected void onDestroy() {
		// The null check covers an onCreate that ended before the helper was created.
		if ( dbHelper != null) dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// These defaults are only used when a stored row is found, since the fields are set inside
		// the values check.
		String title="";
		String descr="";
		// Runs in onStart but loads the stored values only once, so returning to this screen
		// keeps unsaved edits.
		if ( rowId > -1 && !loaded )   {
			loaded = true;
			ContentValues values = null;;
			if ( tableName.equals(getResources().getString(R.string.db_tbl_cuphoto)) ) {
				values = PhotoDao.load(rowId, activity, dbHelper);
			}
			// values stays null when the table does not match or no row is returned, and the
			// fields then keep their layout text.
			if ( values != null ) {
				if ( values != null ) title = values.getAsString(titleColumn);
				if ( descr != null ) descr=values.getAsString(descrColumn);
				
				((EditText)findViewById(R.id.title_etv)).setText(title);
				((EditText)findViewById(R.id.descr_etv)).setText(descr);
			}
		}
	}

}

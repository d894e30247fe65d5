/*
 * Edits or creates one absence record of an employee: its start date, end date and description.
 * onCreate reads the employee id ei, the absence id ai and an optional y, m, d start date, then
 * wires the buttons; onStart loads the record or sets defaults once. The from and to buttons open
 * DatePickerAct with their own id as svi, and onActivityResult writes the picked day into the
 * matching calendar. OK stores the range through AbsenceRepository as an update or an insert, and
 * delete asks for confirmation first.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import app.booking.AbsenceRepository;
import app.booking.AdFreeCheck;
import app.booking.AdLoader;
import app.booking.ConfirmDialog;
import app.booking.ConsentChecker;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.ThemeUtils;

public class EditAbsenceAct_dds2 extends Activity {

	Activity activity = EditAbsenceAct_dds2.this;
	
	DatabaseHelper dbHelper;
	DatabaseInitializer dataSource;
	
	Handler handler = new Handler();
	/**
	 * Static, so these two calendars are shared by all instances of this class; onCreate resets
	 * them. They carry the edited range from loadAbsence and the picker results to the OK button.
	 */
	private static Calendar fromCalendar;
	private static Calendar toCalendar;
	EmployeeAbsencesAct_dds2.EmployeeEntry selectedEmployee = null;
	private long employeeId = -1;
	/**
	 * -1 means a new absence; any other value makes the screen edit that record and allow deleting
	 * it.
	 */
	private long absenceId = -1;
	private int initialYear = -1;
	private int initialMonth = -1;
	private int initialDay = -1;
	private boolean absenceLoaded = false;
	private AdLoader adHelper;
	private AdView adView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeDefaults(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_absence_act);
		
		// The ad view is loaded and shown only when the app is not ad-free; otherwise adView stays
		// null, which the lifecycle methods check.
		if (!AdFreeCheck.isAdFree(activity)) {
			ConsentChecker consentChecker = new ConsentChecker();
        	adView = findViewById(R.id.adView);
	        adView.loadAd(consentChecker.createAdRequest(activity));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.adView).setVisibility(View.GONE);
        }
		
	    dataSource = new DatabaseInitializer(activity);
	    dbHelper = new DatabaseHelper(activity);
	    
		fromCalendar  = Calendar.getInstance();
		toCalendar  = Calendar.getInstance();
		
		employeeId = getIntent().getLongExtra("ei", -1);
		absenceId = getIntent().getLongExtra("ai", -1);
		initialYear = getIntent().getIntExtra("y", -1);
		initialMonth = getIntent().getIntExtra("m", -1);
		initialDay = getIntent().getIntExtra("d", -1);
		
        findViewById(R.id.from_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
						Intent intent = new Intent(activity, DatePickerAct.class);
						// svi carries this button's id through the picker and back so
						// onActivityResult knows which calendar to set; both buttons share request
						// code 13926.
						intent.putExtra("svi", R.id.from_btn);
						intent.putExtra("y", fromCalendar.get(Calendar.YEAR));
						intent.putExtra("m", fromCalendar.get(Calendar.MONTH));
						intent.putExtra("d", fromCalendar.get(Calendar.DATE));
						startActivityForResult(intent, 13926);
                    }
                });
		
        findViewById(R.id.to_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
						Intent intent = new Intent(activity, DatePickerAct.class);
						intent.putExtra("svi", R.id.to_btn);
						intent.putExtra("y", toCalendar.get(Calendar.YEAR));
						intent.putExtra("m", toCalendar.get(Calendar.MONTH));
						intent.putExtra("d", toCalendar.get(Calendar.DATE));
						startActivityForResult(intent, 13926);
                    }
                });
		
		
		// Delete is shown only when an existing record is being edited.
		if (absenceId != -1) {
			activity.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
	            
				@Override
				public void onClick(View view) {
					// The dialog result goes to deleteCallback.
					ConfirmDialog.show(view, "", "", deleteCallback, false);
				}
	        });
		} else {
			activity.findViewById(R.id.delete_btn).setVisibility(View.GONE);
		}
		
        findViewById(R.id.cancel_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	activity.setResult(RESULT_CANCELED);
                    	finish();
                    }
                });
        
        findViewById(R.id.ok_btn).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	
                    	// A range that ends before it starts is not saved, and the screen stays
                    	// open with no message.
                    	if (toCalendar.getTimeInMillis() < fromCalendar.getTimeInMillis()) {
                    		return;
                    	}
                    	
                    	// The saved range runs from 00:01:00 on the first day to 23:59:00 on the
                    	// last, so a one-day absence covers that whole day; the check above
                    	// compares the times as they were before this.
                    	fromCalendar.set(Calendar.SECOND, 0);
                    	fromCalendar.set(Calendar.MINUTE, 1);
                    	fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    	toCalendar.set(Calendar.SECOND, 0);
                    	toCalendar.set(Calendar.MINUTE, 59);
                    	toCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    	
						// Save  changes

						ContentValues values = new ContentValues();
						// Column names come from string resources.
						values.put(activity.getString(R.string.tc_absence_from_ts), fromCalendar.getTimeInMillis());
						values.put(activity.getString(R.string.tc_absence_from_ts), fromCalendar.getTimeInMillis());
						values.put(activity.getString(R.string.tc_absence_to_ts), toCalendar.getTimeInMillis());

						if (((EditText) activity.findViewById(R.id.descr)).getText().toString() != null) {
							values.put(activity.getString(R.string.tc_absence_descr), ((EditText) activity.findViewById(R.id.descr)).getText().toString().trim());
						}

						// An update keeps the stored employee id; only a new row is given
						// employeeId.
						if (absenceId != -1) {

							AbsenceRepository.update(absenceId, values, activity, dbHelper);

						} else {

							values.put(activity.getString(R.string.tc_absence_employee_id), employeeId);
							
							AbsenceRepository.insert(values, activity, dbHelper);
						}
						
						setResult(RESULT_OK);
                    	finish();
                    }
                });
        
        adHelper = new AdLoader();
        adHelper.start(activity);        
        
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adView != null) {
	        adView.resume();
	    }
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (adView != null) {
	        adView.pause();
	    }
	}
	
	
    @Override
    protected void onDestroy() {

		// The ad view is destroyed and the database helper closed before super.onDestroy.
		if (adView != null) {
	        adView.destroy();
	    }
		
		if (dbHelper != null) {
			dbHelper.close();
		}
		
        super.onDestroy();
    }
    
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on the first start only, so picked dates and typed text survive a return.
		if (!absenceLoaded) {
			absenceLoaded = true;
			loadAbsence();
		}
	}
	
	
	/**
	 * Fills the form once. An existing absence takes its dates, text and employee id from the
	 * stored row. A new absence for an employee starts both dates at the given y, m, d or at
	 * today, with from at 00:01 and to at 23:00. With neither id, the screen is cancelled. The
	 * method then loads the employee row, shows the name and writes both date buttons.
	 */
	private void loadAbsence() {
		
		// This local hides the field, so the name lookup uses the id taken from a stored row.
		long employeeId = -1;
		
		if (absenceId != -1) {
			
			ContentValues row = AbsenceRepository.load(absenceId, activity, dbHelper);
			
			// A missing row leaves the name and the button labels as the layout set them.
			if (row == null) return;
			
			employeeId = row.getAsLong(activity.getString(R.string.tc_absence_employee_id));
			
			fromCalendar.setTimeInMillis(row.getAsLong(activity.getString(R.string.tc_absence_from_ts)));
			toCalendar.setTimeInMillis(row.getAsLong(activity.getString(R.string.tc_absence_to_ts)));
			
			((EditText)activity.findViewById(R.id.descr)).setText(row.getAsString(activity.getString(R.string.tc_absence_descr)));
			
		} else if (this.employeeId != -1) {
			
			employeeId = this.employeeId;
			
			fromCalendar.set(Calendar.SECOND, 0);
	    	fromCalendar.set(Calendar.MINUTE, 1);
	    	fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
	    	toCalendar.set(Calendar.SECOND, 0);
	    	toCalendar.set(Calendar.MINUTE, 0);
	    	toCalendar.set(Calendar.HOUR_OF_DAY, 23);
	    	
	    	if (initialYear != -1 && initialMonth != -1 && initialDay != -1) {
		    	fromCalendar.set(Calendar.YEAR, initialYear);
		    	fromCalendar.set(Calendar.MONTH, initialMonth);
		    	fromCalendar.set(Calendar.DATE, initialDay);
		    	
		    	toCalendar.set(Calendar.YEAR, initialYear);
		    	toCalendar.set(Calendar.MONTH, initialMonth);
		    	toCalendar.set(Calendar.DATE, initialDay);
	    	}
		} else {
			activity.setResult(RESULT_CANCELED);
			finish();
		}
		
		ContentValues employeeRow = EmployeeDb.loadRow(employeeId, activity, dbHelper);
		
		if (employeeRow == null || employeeRow.size() == 0) return;
		
		initialYear = getIntent().getIntExtra("y", -1);
		initialMonth = getIntent().getIntExtra("m", -1);
		initialDay = getIntent().getIntExtra("d", -1);
		
		String name = "";
		// The label column wins; when it is empty, the name is the surname, a space and the given
		// name, with no leading space if the surname is empty.
		String col1txt1 = employeeRow.getAsString(activity.getString(R.string.tc_emp_label));
		
		if (col1txt1.isEmpty()) {
			col1txt1 = employeeRow.getAsString(activity.getString(R.string.tc_emp_surname));
			if (!col1txt1.isEmpty()) col1txt1 += " ";
			col1txt1 += employeeRow.getAsString(activity.getString(R.string.tc_emp_name));
		}
		
		name = col1txt1;
		
		((TextView) findViewById(R.id.name)).setText(name);
		
		setDateButtonText(R.id.from_btn, fromCalendar);
		setDateButtonText(R.id.to_btn, toCalendar);
	}
	
	
    /**
     * Deletes only when the dialog reports the OK button and a record is being edited, then
     * finishes with RESULT_OK; it returns false for every message.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
        	if (msg.arg1 == R.id.ok_btn) {
        		if (absenceId != -1) {
        			
        			AbsenceRepository.delete(absenceId, activity, dbHelper);
        			
            		setResult(RESULT_OK);
            		finish();
        		}
        	}
        	
            return false;
        }
    };
	
	
	/**
	 * Builds the label: a two-letter weekday with a capital first letter, a comma and two spaces,
	 * then the day of month, short month name and four-digit year, all in the default locale. A
	 * one-letter weekday abbreviation is kept as it is. The text is set only if the view is a
	 * Button.
	 */
	private void setDateButtonText(int viewId, Calendar cal) {
		String s1 = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0, 1).toUpperCase();
		if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
			s1 += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2).toLowerCase();
		}
		s1 += ",  ";
		s1 += String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
		if (activity.findViewById(viewId) instanceof Button) {
			((Button) activity.findViewById(viewId)).setText(s1);
		}
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only RESULT_OK is handled; a cancelled picker leaves both dates unchanged.
        switch(resultCode) {
        
	        case RESULT_OK:
	        	if (data == null) return;
	        	// All three date extras must be present; both result paths of DatePickerAct put
	        	// them.
	        	if (requestCode == 13926 
	        		&& data.hasExtra("y") 
	        		&& data.hasExtra("m")
	        		&& data.hasExtra("d")
	        	) {
					// Only year, month and day change, so the time of day set earlier stays until
					// OK rewrites it.
					if (data.getIntExtra("svi", -1) == R.id.from_btn) {
						fromCalendar.set(Calendar.YEAR, data.getExtras().getInt("y"));
						fromCalendar.set(Calendar.MONTH, data.getExtras().getInt("m"));
						fromCalendar.set(Calendar.DATE, data.getExtras().getInt("d"));
						setDateButtonText(R.id.from_btn, fromCalendar);
					} else if (data.getIntExtra("svi", -1) == R.id.to_btn) {
						toCalendar.set(Calendar.YEAR, data.getExtras().getInt("y"));
						toCalendar.set(Calendar.MONTH, data.getExtras().getInt("m"));
						toCalendar.set(Calendar.DATE, data.getExtras().getInt("d"));
						setDateButtonText(R.id.to_btn, toCalendar);
					}
	        	}
	        	break;
	        	
        }
    }
    
    
}

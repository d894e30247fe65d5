/*
 * Creates or edits one employee record, where the intent extra "e" gives its id and -1 means a new
 * employee. onCreate wires the buttons and then loadEmployee fills six text fields from
 * EmployeeDb; the ok button gathers the trimmed fields and either updates or inserts, and delete
 * goes through a confirmation dialog whose callback removes the employee's absences and then the
 * row. Focusing the empty phone field opens a dialog to pick a number from an external call-log
 * activity, returned in onActivityResult under request code 21092, or to type it. A popup menu
 * offers call, SMS, e-mail and WhatsApp actions that fill a configured message template. The
 * DatabaseHelper opened in onCreate serves all these paths and is closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.util.List;

import app.booking.AbsenceRepository;
import app.booking.AdLoader;
import app.booking.ConfirmDialog;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.PhoneActions;
import app.booking.PhoneNumberDialog;
import app.booking.ThemeUtils;
import app.booking.WhatsAppSender;
import popup.PopupBuilder;
import app.common.DialogUtil;

public class EditEmployeeAct_dds2 extends Activity {
	/**
	 * Lets the anonymous listeners and callbacks reach the activity, where "this" would mean the
	 * inner object.
	 */
	Activity activity = this;
	/**
	 * -1 marks a new employee: the delete button is hidden, saving inserts, and the delete
	 * callback and e-mail shortcut do nothing.
	 */
	long employeeId;
	DatabaseHelper dbHelper;
	private ContentValues settings=null;

	/**
	 * While true, gaining focus on the empty phone field opens the number dialog. The "enter
	 * number" path sets it to false so its own requestFocus does not reopen the dialog, and that
	 * focus event, like any focus loss, sets it back to true.
	 */
	private boolean ignoreFocusChange= true;
	
	/**
	 * Builds an explicit intent for a service class in another package and returns true when
	 * PackageManager resolves at least one matching service.
	 */
	public static boolean isCallLogInstalled(Context ctx) {
		Intent callLogSrvc = new Intent();
		callLogSrvc.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogSrvcExt");
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> apps = pm.queryIntentServices(callLogSrvc, 0);
		return apps.size() > 0;
	}
	
	// Handles the buttons of the phone number dialog
	android.os.Handler.Callback menuCallback = new android.os.Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			// arg1 carries the id of the pressed dialog button, and every branch returns false.
			int itemId = msg.arg1;
			if ( itemId == R.id.from_calllog_btn )   {
				if (!isCallLogInstalled(activity)) {
					showCallLogRequiredDialog(activity);
					return false;
				}
				
				// The current theme id goes along as "thi", and the picked number comes back in
				// onActivityResult under the same request code 21092.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName("gmin.app.libcalllog", "gmin.app.libcalllog.CallLogAct");
				intent.putExtra("thi", ThemeUtils.getThemeId(activity));
				startActivityForResult(intent, 21092);
				return false;
			}
			if ( itemId == R.id.enter_number_btn )   {
				// Runs after a 30 ms delay. It first clears ignoreFocusChange so the programmatic
				// focus does not open the dialog again, then shows the keyboard; any exception is
				// swallowed, in which case the keyboard may simply not appear.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							ignoreFocusChange= false;
							findViewById(R.id.tel_no).requestFocus();

							InputMethodManager imm = (InputMethodManager)
									getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);							
						} catch (Exception exc) {
						}
					}
				}, 30);

				return false;
			}
			return false;
		}
	};

	/**
	 * Confirmation callback for delete: it acts only on the ok button and an existing employee,
	 * removes the absences first and the employee row second, then finishes with RESULT_OK.
	 */
	Handler.Callback saveCallback = new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			int itemId = msg.arg1;
			if ( itemId != R.id.ok_btn ) return false;
			if ( employeeId == -1) return false;
			
			AbsenceRepository.deleteForEmployee(employeeId, activity, dbHelper);
			EmployeeDb.deleteById(employeeId, activity, dbHelper);
				
			setResult(RESULT_OK );
			finish();
			return false;
		}
	}; 
	
	/**
	 * A null or blank first name returns without saving, and the screen stays open. The other five
	 * fields are stored trimmed, even when empty. The first-name field goes into the
	 * tc_emp_surname column, and loadEmployee reads it back from the same column.
	 */
	private void saveEmployee() {
		ContentValues values = new ContentValues();
		
		if ( ((EditText)findViewById(R.id.first_name)).getText() == null ) return;
		if ( ((EditText)findViewById(R.id.first_name)).getText().toString().trim().isEmpty() ) return;
		String fname = ((EditText)findViewById(R.id.first_name)).getText().toString().trim();
		values.put(getString(R.string.tc_emp_surname), fname);
		
		if ( ((EditText)findViewById(R.id.name)).getText() != null ) {
			String name = ((EditText)findViewById(R.id.name)).getText().toString().trim();
			values.put(getString(R.string.tc_emp_name), name);
		};
				
		if ( ((EditText)findViewById(R.id.employee_label)).getText() != null ) {
			String empLbl = ((EditText)findViewById(R.id.employee_label)).getText().toString().trim();
			values.put(getString(R.string.tc_emp_label), empLbl);
		};
		
		if ( ((EditText)findViewById(R.id.tel_no)).getText() != null ) {
			String telNo = ((EditText)findViewById(R.id.tel_no)).getText().toString().trim();
			values.put(getString(R.string.tc_emp_tel_no), telNo);
		};
		
		if ( ((EditText)findViewById(R.id.email)).getText() != null ) {
			String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
			values.put(getString(R.string.tc_emp_email), email);
		};
		
		if ( ((EditText)findViewById(R.id.note)).getText() != null ) {
			String note = ((EditText)findViewById(R.id.note)).getText().toString().trim();
			values.put(getString(R.string.tc_emp_note), note);
		};
		
		// Both branches finish with RESULT_OK, so the caller cannot tell an insert from an update
		// by the result.
		if ( employeeId != -1 ) EmployeeDb.update2( employeeId, values, activity, dbHelper);
		else EmployeeDb.insert( values, activity, dbHelper);
	
		setResult(RESULT_OK );
		finish();
	}

	/**
	 * Called once from onCreate, so returning to the screen keeps unsaved edits. A number picked
	 * from the call log is set in onActivityResult, which runs later, so this load does not
	 * overwrite it.
	 */
	private void loadEmployee() {
		if ( employeeId != -1) {
			ContentValues values = EmployeeDb.loadRow(employeeId, activity, dbHelper);
						
			((EditText)findViewById(R.id.first_name)).setText(values.getAsString(getString(R.string.tc_emp_surname)));
			((EditText)findViewById(R.id.name)).setText(values.getAsString(getString(R.string.tc_emp_name)));
			((EditText)findViewById(R.id.employee_label)).setText(values.getAsString(getString(R.string.tc_emp_label)));
			((EditText)findViewById(R.id.tel_no)).setText(values.getAsString(getString(R.string.tc_emp_tel_no)));
			((EditText)findViewById(R.id.email)).setText(values.getAsString(getString(R.string.tc_emp_email)));
			((EditText)findViewById(R.id.note)).setText(values.getAsString(getString(R.string.tc_emp_note)));
						
		}
	}

	/**
	 * Shows a link dialog titled "!" with the text_CallLogLibRequired message, and is reached when
	 * the call-log service does not resolve.
	 */
	public static void showCallLogRequiredDialog(Activity activity) {
		String msg = activity.getString(R.string.text_CallLogLibRequired);
		String appUrl = "http://www.calllog-lib.example/apps/CallLogLib";
		DialogUtil.showLinkDialog(activity, "!", msg, appUrl);
	}
	
	/**
	 * The popup is dismissed before any action. Each branch loads the stored row, not the text in
	 * the fields, and an empty or missing row does nothing. The template's first-name placeholder
	 * is replaced with formatName mode 0, the name placeholder with mode 1, and the signature
	 * placeholder with the configured signature. Always returns true.
	 */
	public boolean onPopupItemClick(View view, final PopupWindow popupWindow) {
		ContentValues values;
		popupWindow.dismiss();
		DatabaseInitializer initDb = new DatabaseInitializer(activity);

		switch(view.getId())  {
		case R.id.call_btn:
		case R.id.email_btn:
		case R.id.sms_btn: {
			values = EmployeeDb.loadRow(employeeId, activity,  dbHelper);
			if (values == null || values.size() == 0) break;
			// The phone number is read and trimmed even for the e-mail action, so the row needs a
			// phone value there as well.
			String telNo = values.getAsString(getApplicationContext().getResources().getString(R.string.tc_emp_tel_no)).trim();
			String msgTxt = initDb.getConfigValue(getString(R.string.appCfg_msgSimpleTemplate));
			String empFName = EmployeeDb.formatName(activity, dbHelper, employeeId, 0);
			msgTxt=msgTxt.replace(getString(R.string.smsPattern_fname), empFName);
			String empName = EmployeeDb.formatName(activity, dbHelper, employeeId, 1);
			msgTxt = msgTxt.replace(getString(R.string.smsPattern_name), empName);
			String sign = initDb.getConfigValue(getString(R.string.app_cfg_param_sms_sign));
			msgTxt = msgTxt.replace(getString(R.string.smsPattern_signature), sign);
			
			if ( view.getId() == R.id.email_btn ) {
				String email = values.getAsString(getString(R.string.tc_emp_email)).trim();
				// Addresses and numbers shorter than 4 characters are skipped silently; for
				// example, a stored number "123" has length 3, so the SMS or call does nothing.
				if (email.length() < 4 )  {
					break;
				}
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent .putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				emailIntent .putExtra(Intent.EXTRA_SUBJECT, " ... ?");
				emailIntent .putExtra(Intent.EXTRA_TEXT, msgTxt);
				emailIntent .setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent , getResources().getString(R.string.text_email)));
				break;
			}
			
			if ( view.getId() == R.id.sms_btn ) {
				if ( telNo.length() < 4 ) {
					break;
				}
				PhoneActions.sendSms(this, telNo, msgTxt );
				break;
			}
			// Only call_btn reaches this point, because the e-mail and SMS branches break earlier.
			if (telNo.length() < 4 ) break;
			PhoneActions.dial(this, telNo);
			break;
		}
		// Both the WhatsApp button and its row id lead here, and only the stored number and
		// display name are passed on.
		case R.id.whatsapp_btn:
		case R.id.whatsapp_ll: {
			values = EmployeeDb.loadRow(employeeId, activity,  dbHelper);
			if (values == null || values.size() == 0)
				break;
			String telNo = values.getAsString(getApplicationContext().getResources().getString(R.string.tc_emp_tel_no)).trim();
			String empName = EmployeeDb.displayName(employeeId, activity, dbHelper);
			WhatsAppSender.send(activity, telNo,  empName);
			break;
		}
		}	
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Ignored when the picker returns no intent or no "cn" extra, leaving the phone field as
		// it was.
		if ( requestCode == 21092 ) {
			if ( intent == null) return;
			if ( !intent.hasExtra("cn")) return;

			EditText telNoText = (EditText)findViewById(R.id.tel_no);
			final String phoneNo = intent.getStringExtra("cn");
			telNoText.setText(phoneNo);
		}
	}
	
	AdLoader bannerHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_employee_act);

		employeeId = -1;
		
		// A missing "e" extra also yields -1, so the screen opens in new-employee mode.
		if ( getIntent() != null) employeeId=getIntent().getLongExtra("e", -1);
	
		dbHelper = new DatabaseHelper(activity);
		settings = DatabaseInitializer.loadConfig( getApplicationContext());
		
		findViewById(R.id.callsms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				showCustomerItemMenuPopup(v);
            }
        });
		
		// Uses the address currently typed in the field, which needs at least 2 characters, while
		// the names in the message come from the stored row. The popup's e-mail action instead
		// reads the stored address and needs at least 4 characters.
		findViewById(R.id.email_now).setOnClickListener(new View.OnClickListener() {			
			 @Override
	            public void onClick(View v) {
				if ( employeeId == -1 ) return;
	        	
	        	if ( ((EditText)findViewById(R.id.email)).getText().toString().trim().length() < 2) return;
	        	
	        	String to = ((EditText)findViewById(R.id.email)).getText().toString().trim(); 
	             
	        	DatabaseInitializer initDb = new DatabaseInitializer(activity);
	        	String msgTxt = initDb.getConfigValue(getString(R.string.appCfg_msgSimpleTemplate));
	        	String empFName = EmployeeDb.formatName(activity,  dbHelper, employeeId, 0);
				msgTxt=msgTxt.replace(getString(R.string.smsPattern_fname), empFName);
				String empName = EmployeeDb.formatName(activity,  dbHelper, employeeId, 1);
				msgTxt = msgTxt.replace(getString(R.string.smsPattern_name), empName);
				String sign = initDb.getConfigValue(getString(R.string.app_cfg_param_sms_sign));
				msgTxt = msgTxt.replace(getString(R.string.smsPattern_signature), sign);
	        	
	 			Intent emailIntent = new Intent(Intent.ACTION_SEND);
	 			emailIntent .putExtra(Intent.EXTRA_EMAIL, new String[] { to });
	 			emailIntent .putExtra(Intent.EXTRA_SUBJECT, "... ?");
	 			emailIntent .putExtra(Intent.EXTRA_TEXT, msgTxt);
	 			emailIntent .setType("message/rfc822");
	 			startActivity(Intent.createChooser(emailIntent , getResources().getString(R.string.text_email)));
			 }
		});
		
		((ImageButton)findViewById(R.id.ok_btn))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveEmployee();
				}
		});
			
		// Delete is offered only for an existing employee and is confirmed through saveCallback.
		if ( employeeId != -1 ) {
			findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog.show(v, "?", "", saveCallback, false);
				}
			});
		} else findViewById(R.id.delete_btn).setVisibility(View.GONE);
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED );
				finish();
			}
		});
		

		((EditText)findViewById(R.id.tel_no)).
			setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
			    public void onFocusChange(View view, boolean hasFocus) {
					if ( hasFocus && ignoreFocusChange) {
						EditText telNoText = (EditText)findViewById(R.id.tel_no);
						// The dialog opens only when the field is empty, so focusing a field that
						// already holds a number just edits it.
						if ( telNoText.getText().toString() == null || telNoText.getText().toString().isEmpty() ) {
				        	ThemeUtils.hideKeyboard(activity, view);
				        	PhoneNumberDialog.show( activity, menuCallback, R.layout.phone_number_dlg,
				        			new int[] {R.id.from_calllog_btn,	R.id.enter_number_btn},
				        					activity.getString(R.string.text_tel_no), view);
						}
					} else ignoreFocusChange=true;
				}
		});
		
		bannerHelper = new AdLoader();
		bannerHelper.init(activity);
		// Loads after all listeners are set, and because it runs only from onCreate, a later
		// return to the screen keeps unsaved edits.
		loadEmployee();
	}

	@Override
	protected void onDestroy() {
		if ( dbHelper != null ) dbHelper.close();
		super.onDestroy();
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
	
	/**
	 * Builds the contact popup for the stored employee and hides the timeline, search and edit
	 * rows. Call and SMS are shown only when the useGsm config is "Y", the device supports the
	 * action and the contact flags report a phone number. E-mail needs flag bit 1, and WhatsApp
	 * needs the app and bit 0.
	 */
	public void showCustomerItemMenuPopup(final View mainBtn)  {
		PopupBuilder popupBuilder = new PopupBuilder();
		popupBuilder.init(activity, R.layout.cu_list_item_dialog);
		final View dialog = popupBuilder.getView();
		final PopupWindow popupWindow = popupBuilder.getPopupWindow();
		popupBuilder.setData(EmployeeDb.displayName(employeeId, activity, dbHelper));
		dialog.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);

		dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPopupItemClick(view, popupWindow);
			}
		});
		dialog.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
		dialog.findViewById(R.id.email_btn_ll).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
		
		boolean isMobileTelephonySwitchedOn = 
				DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

		if ( !isMobileTelephonySwitchedOn || !PhoneActions.isCallAvailable(activity)){
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
    	}
    	if ( !isMobileTelephonySwitchedOn || !PhoneActions.isSmsAvailable(activity)){
    		dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}
    	
		// bit 1: e-mail present, bit 0: phone number present
		int flags = EmployeeDb.contactFlags(employeeId, activity, dbHelper);
		// With flags 2 (an e-mail but no phone), the e-mail row stays visible while SMS, call and
		// WhatsApp are hidden below.
		if ( (flags & 2) != 0 ) dialog.findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		             onPopupItemClick(view, popupWindow);
		        }
		});
		else dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		
		// Call and SMS get listeners only in the else branch, so a hidden row is never wired.
		if ( !DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
				|| ((flags & 1) == 0) ) {
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
    	}
    	else {
			dialog.findViewById(R.id.sms_btn).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		             onPopupItemClick(view, popupWindow);
		        }
			});
			dialog.findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	onPopupItemClick(view, popupWindow);
		        }
			});
    	}
		
		if (  !WhatsAppSender.isAvailable(activity)
				|| ((flags & 1) == 0) ) {
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
    	}
    	else {
    		dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		             onPopupItemClick(view, popupWindow);
		        }
			});
    	}

		// The popup is shown only when the SMS, call or WhatsApp row is visible, so in the flags 2
		// case it is never shown, even though the e-mail row is visible.
		if (!(dialog.findViewById(R.id.sms_btn_ll).getVisibility() == View.VISIBLE ||
				dialog.findViewById(R.id.call_btn_ll).getVisibility() == View.VISIBLE || 
				dialog.findViewById(R.id.whatsapp_ll).getVisibility() == View.VISIBLE )) return;

		popupBuilder.show(activity, mainBtn, ThemeUtils.getThemeId(activity));
	}
}

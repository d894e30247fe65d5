/*
 * Runs the configuration screen: onCreate wires every button to a picker, dialog or sub-screen,
 * onStart reloads the stored config into the widgets on each start, and choices come back through
 * Handler callbacks or onActivityResult into fields such as showFromHour, numOfViewDays,
 * selectedGroupId, deleteAfterMode and labelMode. Reminder minutes, alert period, volume,
 * password, grid lines and the cloud flag are written as soon as they are picked; the other fields
 * are held in memory and reach the config table only when onOkClick runs. Backup and restore run
 * in BackupRestoreTask off the UI thread. A successful restore or a sync result finishes this
 * activity and starts a new one with extra "rst" = 1, which onStart uses to check battery
 * optimisation.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import gmin.app.reservations.dds2.free.sync.BTmainActivity;
import gmin.app.reservations.dds2.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import popup.PopupBuilder;
import app.util.BatteryOptimiser;
import tools.ConnectivityChecker;
import tools.LinkedRecordDao;

import storage.StoragePermissionHelper;

import notify.TaskNotifier;

import app.reminder.SmsReminder;

import app.booking.AdFreeCheck;
import app.booking.AlarmScheduler;
import app.booking.AlertPeriodDialog;
import app.booking.DatabaseInitializer;
import app.booking.ChoicePopup;
import app.booking.DatabaseHelper;
import app.booking.DialogUtils;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.PermissionHelper;
import app.booking.PhoneActions;
import app.booking.ProgressOverlay;
import app.booking.ReminderCalculator;
import app.booking.ReservationQueries;
import app.booking.ServantSelectDialog;
import app.booking.StringCodec;
import app.booking.TextCodec;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.VolumeDialog;

/**
 * Lifecycle order matters here: onCreate resets the cached fields to -1 and wires listeners,
 * onStart fills any field still at -1 (or empty) from the config, and onOkClick persists them, so
 * a value picked but not saved survives a trip to a sub-screen and back.
 */
public class AppConfigActivity extends Activity {
	
	/**
	 * settingsHelper writes single config values through setConfigValue; settings is a snapshot of
	 * the config rows from loadConfig, taken again in onStart and setRmdVolume so reads after a
	 * write see the new value.
	 */
	DatabaseInitializer settingsHelper = null;
	DatabaseHelper dbHelper = null;
	ContentValues settings = null;
	
	private LinearLayout rootLayout = null;
	/**
	 * Folder that backups go to; a blank config value falls back to the external storage root, and
	 * it is re-read after a folder grant or set from a file-manager result.
	 */
	private String backupPath = null;
	
	private final Activity activity = this;
	/**
	 * Mode values 1 and 2 select the branch that BackupRestoreTask takes in doInBackground and
	 * onPostExecute.
	 */
	static private int backupMode = 1;
	static private int restoreMode = 2;
	/**
	 * Static, so shared by every instance of this screen; onCreate sets both to -1, which tells
	 * onStart to load them from the config, and the time picker result overwrites them.
	 */
	static int showFromHour;
	static int showToHour;
	
	/**
	 * Written by the background backup; null or empty tells showFileBackupResultDlg that the
	 * backup failed.
	 */
	String backupResultPath = null;
	/**
	 * Must be set before a restore task starts, since doInBackground reads it as the source to
	 * import.
	 */
	Uri restoreUri = null;
	
	Handler handler = null;
	/**
	 * Hours as first loaded, kept once set (loadShowHours only fills them while null); onOkClick
	 * compares them with the current hours to decide whether to reschedule alarms.
	 */
	private Integer savedFromHour = null;
	private Integer savedToHour = null;

	/**
	 * Same code is matched as the literal 119 in onActivityResult, where a result restarts the
	 * screen.
	 */
	final int syncRequestCode = 119;

	/**
	 * Null until loaded from the config in onStart or picked in the ringtone picker; onOkClick
	 * writes both back to the config table.
	 */
	String ringtoneTitle = null;
	String ringtoneUri = null;
	
	private AdView adView;

	/**
	 * Only delegates to the superclass; no widget state is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	 }
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before the layout is inflated, and requestWindowFeature must
        // come before setContentView, or Android throws.
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config_panel_layout);
		
		AdFreeCheck.initAds(activity);
		
		settingsHelper = new DatabaseInitializer(getApplicationContext());
		settings = DatabaseInitializer.loadConfig(getApplicationContext());
		dbHelper = new DatabaseHelper(getApplicationContext());
		
		handler = new Handler();
		
		// Resetting these to -1 makes onStart load the selected group and the visible hours from
		// storage instead of keeping values from an earlier instance.
		selectedGroupId = -1;
		showToHour = -1; showFromHour = -1;

		ThemeUtils.bindThemeButton(activity,
				(Button) findViewById(R.id.uiThemeSel_btn));
		findViewById(R.id.uiThemeSel_btn).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ThemeUtils.openThemePicker(activity);
			}
		});

		// Backup folder from the config; a blank value falls back to the external storage root.
		backupPath = settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));
		if ( backupPath.trim().equals("")) {
			backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// Tapping the path routes through onBackupButtonClick, which for this view id asks the
		// user to pick a folder.
		findViewById(R.id.backup_path).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackupButtonClick(v, "");
			}	
		});
		
		findViewById(R.id.ok_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				onOkClick(v);
			}
		});

		// Opens the web calendar screen with request code 31045.
		findViewById(R.id.webcalendar_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent( getApplicationContext(), ActWebCal.class);				
				startActivityForResult(intent, 31045);				
			}
		});
		
		// Shows the group chooser; groupSelectCallback receives the chosen group's id in msg.obj.
		findViewById(R.id.group_select_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				ServantSelectDialog.showServantSelectDialog(
						activity,
						v,
						dbHelper,
						groupSelectCallback);
			}
		});
		
		// Opens the group ordering screen starting from the first group; with no groups nothing
		// happens. Its result (83930) is handled whatever the result code is.
		findViewById(R.id.sort_groups_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				ContentValues servant = GroupColorRepository.getFirstGroup(activity, dbHelper);

				if (servant == null)
					 return;
					
				Intent intent = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
				intent.putExtra("id", servant.getAsLong("_id"));						
				startActivityForResult(intent, 83930);
			}
		});
		
		findViewById(R.id.enable_groups_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ActGroupMenuItems.class);
				startActivityForResult(intent, 83941);
			}
		});

		// The request code comes from an integer resource rather than a literal.
		findViewById(R.id.resources_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ResourcesListAct.class);
				startActivityForResult( intent, getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID));
			}
		});
		
		// The password field acts as a button: it opens a text input prefilled with the current
		// text, and passwordCallback stores and shows the entered value.
		findViewById(R.id.bcp_password_et).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				
				String password = ((TextView) findViewById(R.id.bcp_password_et)).getText().toString();
				
				if (password == null)
					password = "";
					
				DialogUtils.showTextInput(activity, v, getString(R.string.text_PasswordC),password,passwordCallback);
			}
		});
		
		// Backup and restore buttons both go through onBackupButtonClick, which decides what to do
		// from the view id.
		findViewById(R.id.bcp_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				onBackupButtonClick(v, "");
			}
		});
				
		findViewById(R.id.rst_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				onBackupButtonClick(v, "");			
			}
		});

		// Opens the sync screen as a pick action; when it returns OK the screen is restarted
		// (request code 119).
		findViewById(R.id.sync_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, BTmainActivity.class);
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(intent, syncRequestCode);
			}
		});

		((Button)findViewById(R.id.numOfViewDays_btn)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				// The popup reports the chosen button id in msg.arg1, which numDaysCallback maps
				// to 7, 14, 21 or 28 days.
				ChoicePopup.show(activity, v, activity.getString(R.string.text_numDaysOnMainView), ChoicePopup.DAY_OPTIONS,numDaysCallback);
			}
		});

		((Button)findViewById(R.id.deleteAfter_btn)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				ChoicePopup.show(activity, v, activity.getString(R.string.text_keep_days), ChoicePopup.KEEP_OPTIONS, deleteAfterCallback);
			}
		});

		((Button)findViewById(R.id.rsvBtnLabelMode_btn)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				ChoicePopup.show(activity, v, activity.getString(R.string.text_use_as_btn_label),
						ChoicePopup.LABEL_OPTIONS,labelModeCallback);
			}
		});

		((Button)findViewById(R.id.from_hr)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
				intent.putExtra("h", showFromHour);
				intent.putExtra("m", 0);
				intent.putExtra("mg", 60);
				intent.putExtra("svi", R.id.from_hr);
				intent.putExtra("tt", "");				
				startActivityForResult(intent, 12763);
			}
		});

		((Button)findViewById(R.id.to_hr)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
				intent.putExtra("h", showToHour);
				intent.putExtra("m", 0);
				intent.putExtra("mg", 60);
				intent.putExtra("svi", R.id.to_hr);
				intent.putExtra("tt", "");
				startActivityForResult(intent, 12763);
			}
		});
		
		// On a device with neither SMS nor call support, the SMS/call section and the SMS
		// signature row are hidden; onStart and onOkClick skip those settings under the same test.
		if (  !PhoneActions.hasSmsSupport(activity) && !PhoneActions.hasCallSupport(activity) ) {
			findViewById(R.id.useSmsCall_rl).setVisibility(View.GONE);
			findViewById(R.id.smsSignText_ll).setVisibility(View.GONE);			
		}	
		
		((Button)findViewById(R.id.rmdAlert_btn)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				 // Opens the system picker limited to notification sounds, with no sound
				 // preselected; the pick returns with request code 121.
				 final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.text_rmdAudioName)); 		        
    		        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
    		        startActivityForResult(intent, 121);
			}
		});
		
		((Button)findViewById(R.id.rmdVol_btn)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog starts from the volume stored in the config and the current tone URI;
				// rmdVolumeCallback receives the new level in msg.arg1.
				VolumeDialog.show(activity, v, dbHelper,
						Integer.parseInt(settings.getAsString(activity.getString(R.string.appCfg_rmdVolume))),ringtoneUri,rmdVolumeCallback);
			}
		});
		
		((Button)findViewById(R.id.alertPeriod_btn)).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				// Offers three repeat periods; alertPeriodCallback turns the chosen id into
				// milliseconds and stores it at once.
				AlertPeriodDialog.show(activity,alertPeriodCallback,R.layout.sel_alert_period_dlg,
						new int[]{R.id.per_15sec, R.id.per_1min, R.id.per_5mins},
						activity.getString(R.string.text_AlarmRepeatingC),
						v);

			}
		});

		// Each auto-SMS checkbox is ticked only when its config value is exactly "1". These calls
		// happen before the listeners are attached below, so the initial state does not trigger
		// the SMS library check.
		if (DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCreated)).equals("1")) 
		  ((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(true);
		 else			 
		  ((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
			
		if (DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_autoSmsOnRsvCancelled)).equals("1")) 
		  ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(true);
		 else			 
		  ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
		
		if (DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction)).equals("1"))
			((CheckBox)findViewById(R.id.empl_autosms_cb)).setChecked(true);
		else
			((CheckBox)findViewById(R.id.empl_autosms_cb)).setChecked(false);  

	  // Shared by the three auto-SMS checkboxes: ticking any of them while the SMS library is
	  // missing unticks all three after 120 ms and shows the notice; unticking does nothing here,
	  // so the resulting calls with false end at once.
	  final CheckBox.OnCheckedChangeListener chkList = new CheckBox.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
				if (isChecked == true) {
						SmsReminder smsReminder = new SmsReminder();
						if (smsReminder.isSmsLibInstalled(activity) == false) {
							handler.postDelayed( new Runnable() {									
								public void run() {
									 ((CheckBox)findViewById(R.id.sms_oncreated_cb)).setChecked(false);
									 ((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setChecked(false);
									 ((CheckBox)findViewById(R.id.empl_autosms_cb)).setChecked(false);

									 SmsReminder.showSmsLibRequired(activity); 
								} }, 120);								
						}
					} 
				}
			};
		
			((CheckBox)findViewById(R.id.setGridLines_cb)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
					editor.putBoolean(getString(R.string.shPref_showGridLines), isChecked);
					editor.commit();
				}
			});
		
			((CheckBox)findViewById(R.id.sms_oncreated_cb)).setOnCheckedChangeListener (chkList);
			((CheckBox)findViewById(R.id.sms_oncancelled_cb)).setOnCheckedChangeListener (chkList);
			((CheckBox)findViewById(R.id.empl_autosms_cb)).setOnCheckedChangeListener (chkList);
		    		    
		    // The six template buttons open the same editor with "md" 0 to 5 selecting the
		    // template; all use request code 31044, on whose return every template button is
		    // refreshed.
		    findViewById(R.id.msg_simple_pattern_btn).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
					intent.putExtra("md", new Integer(0));
					startActivityForResult(intent,31044);
		
				}
			});		
			
		    findViewById(R.id.msg_ext_pattern_btn).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
					intent.putExtra("md", new Integer(1));
					startActivityForResult(intent,31044);
				}
			});		

		    findViewById(R.id.sms_rmd_pattern_btn).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) {
					Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
					intent.putExtra("md", new Integer(2));
					startActivityForResult(intent,31044);
				}
			});		
		    
		    findViewById(R.id.sms_oncreated_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
					intent.putExtra("md", new Integer(3));
					startActivityForResult(intent,31044);
				}
			});		
			
			findViewById(R.id.sms_oncancelled_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
					intent.putExtra("md", new Integer(4));
					startActivityForResult(intent,31044);
				}
			});		
			
			findViewById(R.id.emp_sms_pattern_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
					intent.putExtra("md", new Integer(5));
					startActivityForResult(intent,31044);
				}
			});		

		// Opens the purchase screen; no result is expected.
		findViewById(R.id.paid_info_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, PurchaseProdAct.class);
				startActivity(intent);				
			}
		});
				
		// Binds the version label and the store button; any exception is swallowed, leaving both
		// as the layout defines them.
		try {
			final LinkedRecordDao linkedRecords = new LinkedRecordDao(); 

			linkedRecords.bindVersion (getApplicationContext(), ((TextView)findViewById(R.id.appVersion_tv)) );
	        
	        findViewById(R.id.appStore_btn).setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			linkedRecords.openStore(activity, "", false);
	    		}
	    	});		
			
		}
		catch  (Exception ex) { };
		
		// The backup password shown in the field comes from shared preferences, not the config
		// table; it defaults to empty.
		SharedPreferences pref1 = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		((TextView) findViewById(R.id.bcp_password_et)).setText(
				pref1.getString(getString(R.string.appBackupPass_shPrefName),"")
				);		
		
		findViewById(R.id.defaultRsvRmd_btn).setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Eleven choices, from none through hours to next-day times; rsvRmdCallback gets
				// the minutes in msg.arg1 and the label in msg.obj.
				ReminderCalculator.showReminderPicker(
						activity,
						v,
						activity.getString(R.string.text_Remind),
						R.layout.sel_rmd_dlg,
						new int[]{
								R.id.btn_normd,
								R.id.rmd_5m,
								R.id.rmd_15m,
								R.id.rmd_30m,
								R.id.rmd_1h,
								R.id.rmd_2h, 
								R.id.rmd_4h, 
								R.id.rmd_1d8,
								R.id.rmd_1d11,
								R.id.rmd_1d16,
								R.id.rmd_1d19
								},
								rsvRmdCallback
						);
			}
		});		

		findViewById(R.id.defaultRsvSmsRmd_btn).setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// On a device without SMS support the button does nothing.
				if ( !PhoneActions.hasSmsSupport(activity) ) 
					return;
				
				SmsReminder smsReminder = new SmsReminder();
				// When the SMS library is missing, only the notice is posted and no picker opens.
				if (smsReminder.isSmsLibInstalled(activity) == false) {
					new Handler().post (new Runnable() {
						@Override
						public void run() {
							SmsReminder.showSmsLibRequired(activity); 
						}						
					});
					return;
				}
				
				// Same picker as the default reminder but with ten choices (no 5-minute option);
				// its result goes to smsRmdCallback.
				ReminderCalculator.showReminderPicker(
						activity,
						v,
						activity.getString(R.string.text_SmsRemind),
						R.layout.sel_sms_rmd_dlg,
						new int[]{
								R.id.btn_normd,
								R.id.rmd_15m,
								R.id.rmd_30m,
								R.id.rmd_1h,
								R.id.rmd_2h,
								R.id.rmd_4h,
								R.id.rmd_1d8,
								R.id.rmd_1d11,
								R.id.rmd_1d16,
								R.id.rmd_1d19
								},
							smsRmdCallback
						);
			}
		});		

	}

	@Override
	protected void onDestroy() {
		
		// The database helper opened in onCreate is closed here, after which no callback of this
		// screen may use it.
		super.onDestroy();
		
		if (adView!=null)
			adView.destroy();		

		if (dbHelper!=null)
			dbHelper.close();
	}
	
	@Override
	protected void onPause() {
		if (adView!=null)
			adView.pause();		
		super.onPause();
	}

	/**
	 * Code 3894 opens the notification settings on API 33 and above. Code 3892 resumes the restore
	 * once PermissionHelper reports 0.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 3894) {
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				Intent intent = new Intent();
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
				startActivityForResult(intent, 9999);
			}
		} else if (requestCode == 3892
				&& PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults) == 0) {
			// The restore button is passed as the view so onBackupButtonClick takes the restore
			// branch again, now with the permission granted.
			onBackupButtonClick(findViewById(R.id.rst_btn), "");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adView!=null)
			adView.resume();
	}

	
	/**
	 * Both start at -2; onStart sets them to -1 before parsing, so -1 is what remains when the
	 * stored value is missing or not a number.
	 */
	int rsvRmdMins = -2;
	int smsRmdMins = -2;

	@Override
	protected void onStart() {
		super.onStart();
		
		int isReboot = 0;
		
		try {
			// The "rst" extra is removed after reading so that a later onStart on the same intent,
			// such as after returning from a sub-screen, does not repeat the check.
			isReboot = getIntent().getIntExtra("rst",  0);
			getIntent().removeExtra("rst");
		} catch (Exception e) {
		}

		// After a restart with "rst" = 1, if any reminder is still upcoming and the app is not
		// exempt from battery optimisation, an alert is shown whose callback requests the
		// exemption.
		if ( isReboot == 1 ) {
			if ( ReservationQueries.hasUpcomingReminder(activity, dbHelper) ) {
				final BatteryOptimiser batteryOptimiser = new BatteryOptimiser();
				if (!batteryOptimiser.isIgnoringOptimisations(activity)) {
					ThemeUtils.showAlert(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired),
							null,new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							batteryOptimiser.requestExemption(activity);
							return false;
						}
					});
				}
			}
		}
		
		// Reloaded on every start so values written by sub-screens or a restore appear in the
		// widgets.
		settings = DatabaseInitializer.loadConfig(getApplicationContext());
		String val = null;
		
		if ( backupPath.trim().equals("")) {
			backupPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		val = backupPath.replace("/mnt", "");
		if (val.length() > 12)
			val.substring(0, 7);
		
		// Called on every start, so the cloud checkbox reflects the stored flag again each time
		// the screen comes back.
		setupCloudBackupCheckbox();
		
		rsvRmdMins = -1;
		try {
			// A missing or non-numeric value leaves -1, which formatMinutes and reminderIcon
			// receive as they are.
			rsvRmdMins = Integer.parseInt(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd)));
		} catch (Exception e) { }
		((TextView)findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderCalculator.formatMinutes(activity, rsvRmdMins));
		updateRmdMinsIcon();
		
		smsRmdMins = -1;
		try {
			smsRmdMins = Integer.parseInt(DatabaseInitializer.readConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd)));
		} catch (Exception e) { }
		((TextView)findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderCalculator.formatMinutes(activity, smsRmdMins));
		updateSmsRmdMinsIcon();		
		
		int d = getResources().getDisplayMetrics().widthPixels / 2;
		d = getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height); 
		
		final Calendar toDate = Calendar.getInstance();
		
		// Loaded only while still -1, so hours picked but not saved survive a return from another
		// screen.
		if ( showFromHour == -1 )  
	      loadShowHours();	    		
		
		// A value that cannot be parsed falls back to 14 days.
		if (numOfViewDays == -1) {
			try {
			 numOfViewDays = Integer.parseInt(
	    		settings.getAsString(activity.getResources().getString(R.string.app_cfg_param_numDaysOnMainView))
	    		);
			}catch (Exception ex) { numOfViewDays = 14; }
		}
		
		updateNumDaysButton();

		// With no group selected yet, the first group is taken; its label is surname followed
		// directly by name. When there is no group the null result throws inside the try, which is
		// ignored and leaves the button as it was.
		if (selectedGroupId == -1) {
			try {
				ContentValues servantGroup = GroupColorRepository.getFirstGroup(activity, dbHelper);
				selectedGroupId = servantGroup.getAsLong("_id");

				updateGroupButton(selectedGroupId,
						servantGroup.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),
						servantGroup.getAsString(getResources().getString(R.string.tc_servant_surname)) +
                                servantGroup.getAsString(getResources().getString(R.string.tc_servant_name)));
			} catch (Exception e) { }
		}

		// Loaded only while empty, so a keep-days pick not yet saved is not overwritten.
		if ( deleteAfterMode == null || deleteAfterMode.isEmpty() ) {
				deleteAfterMode = settings.getAsString(activity.getResources().getString(R.string.app_cfg_param_keep_days));
		}
		
		updateDeleteAfterButton();
		
		// Loaded only while -1, for the same reason as the fields above.
		if (labelMode == -1) {
    		labelMode = settings.getAsInteger(getResources().getString(R.string.app_cfg_param_use_as_label));
		}
		
		updateLabelModeButton();
		
		SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// Grid lines default to shown when the preference has never been written.
		if ( sharedPref.getBoolean(getString(R.string.shPref_showGridLines), true) == true )
			((CheckBox) findViewById(R.id.setGridLines_cb)).setChecked(true);
		else
			((CheckBox) findViewById(R.id.setGridLines_cb)).setChecked(false);
		
		if ( PhoneActions.hasSmsSupport(activity) || PhoneActions.hasCallSupport(activity) ) {
			// The checkbox is ticked only when the stored value trims to exactly "Y"; onOkClick
			// writes "Y" or "N" back.
			val = settings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm));
			if ( val.trim().equals("Y")) 				
				((CheckBox)findViewById(R.id.useSmsCall_cb)).setChecked(true);
			else
				((CheckBox)findViewById(R.id.useSmsCall_cb)).setChecked(false);

			updateSmsTemplateButtons();
		}
		
		// The backup folder is created when missing; a failure is ignored.
		File dir = new File(backupPath);
		if (dir.isDirectory() == false) 
			try { dir.mkdirs(); } catch (Exception ex) {}
		 
		
		// Values from the config are used only if nothing was picked in this instance, so a fresh
		// pick is kept.
		if (ringtoneTitle == null)
		  ringtoneTitle = settings.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneName));
		
		if (ringtoneUri == null)
			  ringtoneUri = settings.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdToneUriStr));
			
		 // A missing or empty title shows as "?", and onOkClick then stores "?" as the title.
		 if (ringtoneTitle == null)
			 ringtoneTitle = "?";
		 
		 if ( ringtoneTitle.isEmpty())
			 ringtoneTitle = "?";
		
		((Button)findViewById(R.id.rmdAlert_btn)).setText(ringtoneTitle);	
		
		// The label is the stored level as a percent of the music stream maximum, in integer
		// arithmetic: level 7 with a maximum of 15 gives 7 * 100 / 15 = 46, shown as "46 %".
		final int alarmVolume = Integer.parseInt(settings.getAsString(getApplicationContext().getResources().getString(R.string.appCfg_rmdVolume)));
		final AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		final int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		((Button)findViewById(R.id.rmdVol_btn)).setText( alarmVolume * 100 / maxAlarmVolume + " %");
		
		// Defaults to 10000 ms, shown as the 10-second label, when the stored value is missing or
		// not a number.
		int alertPeriod = 10000;
		
		try {
			alertPeriod = Integer.parseInt(
					DatabaseInitializer.readConfigValue(activity,
							activity.getString(R.string.appCfg_alertPeriodMs)));
		} catch (Exception ex) { }
		
		((Button)findViewById(R.id.alertPeriod_btn)).setText(activity.getString(alertPeriodLabelRes(alertPeriod)));

		// The stored units are put in the field only when it is empty, so text typed earlier in
		// this instance is kept.
		if ( ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString() == null
				|| ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty() )
		  ((EditText) findViewById(R.id.paymentUnits_et)).setText(settings.getAsString(
				  						activity.getString(R.string.appCfg_paymentUnits)) );

	    highlightPaymentUnits();		
	    
	    // The last sync time is stored as epoch milliseconds; values of three characters or fewer
	    // are treated as never synced. It is shown as day, abbreviated month, four-digit year and
	    // 24-hour hour:minute.
	    val = settings.getAsString(
	    		getApplicationContext().getResources().getString(R.string.app_cfg_param_lastSyncTs));
	    
	    if ( val != null && val.trim().length() > 3 ) {
	    	long l = Long.parseLong(val);
	    	Calendar c = Calendar.getInstance();
	    	c.setTimeInMillis(l);
	    	((TextView)findViewById(R.id.sync_date)).setText( 
	    				String.format(Locale.getDefault(), "%te-%tb-%tY %tR", c, c, c, c));
	    }

	}
 
	/**
	 * Shows where the last backup went, or that it failed. After a backup that succeeded it
	 * returns without a dialog when no folder URI has been stored or the lookup yields null.
	 */
	public void showFileBackupResultDlg(View v) {
		
		final Uri fileUri;
		Uri uriTree ;
		String pathStr = "";
		// Keeps only the file name after the last separator; "a/b/c.ext" gives "c.ext".
		if (backupResultPath != null && backupResultPath.contains(File.separator)  ) 
			pathStr = backupResultPath.substring(backupResultPath.lastIndexOf(File.separator) + 1);
		
		StoragePermissionHelper acc = new StoragePermissionHelper();		
		uriTree = acc.getStoredUri(activity);
		// Without a stored folder URI a successful backup has no place to look the file up, so no
		// dialog is shown.
		final boolean failed = backupResultPath == null || backupResultPath.isEmpty();
		if (uriTree == null && !failed)
			return;
		
		DocumentFile docF = null;

		// The file is looked up by name in the stored folder tree; a null match after success also
		// ends without a dialog.
		if (!failed)
			docF = DocumentFile.fromTreeUri(activity, uriTree).findFile(pathStr);
		if (docF == null && !failed)
			return;
		else
			fileUri = failed ? null : docF.getUri();
		String deviceString = ""; 
		
		// A document URI path has a volume part before the first colon and a relative path after
		// the last one, so "/tree/X:dir/f" gives pathStr "/dir/f". When the volume part contains
		// the dirUriStrPattern_primary string the device storage label is used, otherwise the SD
		// card label; without a colon the device label is used.
		if (fileUri != null && fileUri.getPath().contains(":")) {
			pathStr = File.separator + fileUri.getPath().substring(fileUri.getPath().lastIndexOf(":") + 1);
			
			int k = fileUri.getPath().indexOf(":");
			
			if (fileUri.getPath().
				substring(0,k).contains(getString(R.string.dirUriStrPattern_primary))) {
			  deviceString = getString(R.string.text_DeviceStorageC);
			}
			else {
			  deviceString = getString(R.string.text_SDcardStorageC);
			}
		   } 
		else
	     {
		  deviceString = getString(R.string.text_DeviceStorageC);
	     }
			
		final PopupBuilder db = new PopupBuilder();
		db.inflateLayout(activity, R.layout.bcp_result_dlg);
		View reservPopup = db.getView();	
		final PopupWindow popup = db.createPopup();	
		
		// Success shows where the file is; failure shows the failed text in red, a cancel icon on
		// the OK button and hides the share button.
		if (backupResultPath!=null && ( backupResultPath.isEmpty() == false ) ) {							
			db.setTitle(deviceString);
			((TextView) reservPopup.findViewById(R.id.alert_text1)).setMaxLines(6);				      
			((TextView) reservPopup.findViewById(R.id.alert_text1)).setText(pathStr);
		} 
		else {
			db.setTitle(" !");
			((TextView) reservPopup.findViewById(R.id.alert_text1)).setTextColor(ThemeUtils.resolveColor(activity,R.attr.textRedColor));
			((TextView) reservPopup.findViewById(R.id.alert_text1)).setText(getString(R.string.text_failed));
			((ImageButton) reservPopup.findViewById(R.id.ok_btn)).setImageResource(R.drawable.ic_cancel);
			reservPopup.findViewById(R.id.share_btn).setVisibility(View.GONE);
		}	
		
		reservPopup.findViewById(R.id.share_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
			 
				popup.dismiss();			
				
				// Shares the backup file as binary data with a read grant, with a subject made of
				// the app name, the backup label and the current date and time.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setDataAndType(fileUri, "application/x-binary");
				intent.putExtra(Intent.EXTRA_STREAM, fileUri );
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + 
						getString(R.string.text_BackupC) + "  " + 
						TimeFormat.formatDateTime(getApplicationContext(),Calendar.getInstance()));
			      startActivity(Intent.createChooser(intent, 
			    		  getResources().getText(R.string.text_Send))
			      );
				  }
			});			
		
		reservPopup.findViewById(R.id.ok_btn).setOnClickListener (new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		
		db.showAt(activity, v, ThemeUtils.dialogGravity(activity));
	}

	/**
	 * Runs a backup or a restore off the UI thread: onPreExecute shows the overlay with the
	 * message, doInBackground writes backupResultPath or succeeded on the outer screen, and
	 * onPostExecute on the UI thread shows the result. mode must be backupMode or restoreMode; any
	 * other value does nothing in the background.
	 */
	class BackupRestoreTask  extends AsyncTask<Void,Void,Integer> {
		
		String message = "";
		int mode = -1; 
		/**
		 * Set only by a restore; a backup reports through backupResultPath instead.
		 */
		boolean succeeded = false;
		
		public BackupRestoreTask(int mode,String text) {
			message = text;
			this.mode =  mode;
		}

		@Override
		protected Integer doInBackground(Void... v) {
			
			if ( mode == backupMode) { 
				
				// Exports to backupPath and keeps the returned location; null or empty means the
				// export failed.
				backupResultPath = TextCodec.exportBackup(backupPath, activity,
						dbHelper, true);
	
				SharedPreferences pr = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				// While the "ntbcp" flag is off, TaskNotifier.scheduleTask is called after the
				// export; any exception from it is ignored so the backup result still shows.
				if (pr.getBoolean("ntbcp", false) == false) {
					try {
						TaskNotifier.scheduleTask(activity, dbHelper, -1L, false);
					}
					catch (Exception e) {
					}
				}				
			}
			else if ( mode == restoreMode) { 					
				int enc;		
				// The restore reads restoreUri with the codec's current encoding; the result
				// decides whether onPostExecute restarts the screen.
				enc =  StringCodec.encoding;
				Uri readUri = restoreUri;
				succeeded = TextCodec.importBackup(
						false,
						enc,
						readUri,activity,dbHelper) ;
			}
			
			// The returned value is the same for every mode; onPostExecute relies on mode and the
			// fields instead.
			return Integer.valueOf(1);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if (activity == null)
				return;
			
			// The progress overlay is hidden before either result is shown.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
			
			if ( mode == restoreMode ) {
				if ( succeeded == true ) {
					String s = getResources().getString(R.string.text_ok);
					((TextView) findViewById(R.id.progress_spinner_tv)).setText(s);
					// Restart this screen so the restored data is reloaded.
					new Handler().postDelayed( new Runnable() {
		            		
							// Finishing and starting a new instance with "rst" = 1 makes onCreate
							// and onStart reload everything from the restored data; the 400 ms
							// delay keeps the OK text visible first.
							public void run() {
								activity.setResult(RESULT_OK);
								activity.finish();
								final Intent intent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("rst", 1);
								activity.startActivity(intent);
								activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							} }, 400);								

				}
				else
					ThemeUtils.showToast(activity,
							activity.getString(R.string.text_failed));
			}
			else if ( mode == backupMode) { 
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);				
				// The result dialog is anchored to the backup button.
				showFileBackupResultDlg(findViewById(R.id.bcp_btn));
			}
					
		}

        @Override
        protected void onPreExecute(){
        	// Runs on the UI thread before doInBackground, so the overlay and message are visible
        	// while the work runs.
        	ProgressOverlay.show(activity);
        	((TextView) findViewById(R.id.progress_spinner_tv)).setText(message);
        	findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

	}
	
		/**
		 * Reads both hours from the config and labels the buttons with the hour at minute zero.
		 * The saved copies are set only on the first successful read. If the start hour does not
		 * parse, both stay -1, and onOkClick then forces 8 and 18.
		 */
		private void loadShowHours() {
			try {
				
				showFromHour = Integer.parseInt(
						DatabaseInitializer.readConfigValue(activity,
							getString(R.string.appParam_showFromHour))
							);
				
				showToHour = Integer.parseInt(
						DatabaseInitializer.readConfigValue(activity,
								getString(R.string.appParam_showToHour))
								);

				if (savedFromHour == null)
					savedFromHour = new Integer(showFromHour);

				if (savedToHour == null)
					savedToHour = new Integer(showToHour);
				
				Calendar c = Calendar.getInstance();
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.HOUR_OF_DAY, showFromHour);
				((Button)findViewById(R.id.from_hr)).setText(TimeFormat.formatTime(activity, c));
				c.set(Calendar.HOUR_OF_DAY, showToHour);
				((Button)findViewById(R.id.to_hr)).setText(TimeFormat.formatTime(activity, c));
			}
			catch (Exception ex) { }
		}

			/**
			 * Each -1 (or empty string) means not loaded yet; onStart fills them and the pickers
			 * change them. selectedGroupSlot is the colour slot of the chosen group, used to find
			 * it again after the groups are reordered.
			 */
			private int numOfViewDays = -1;
			private long selectedGroupId = -1;
			private int selectedGroupSlot = -1;
			private String deleteAfterMode = "";
			private int labelMode = -1;
	
	/**
	 * Writes the level straight to the config table with an update, which changes only an existing
	 * row, then reloads settings so the volume button's next click starts from the new value, and
	 * relabels that button as a percent of the music stream maximum.
	 */
	public void setRmdVolume(int rmdVolume) {
	  String tbl = activity.getString(R.string.db_tbl_config);
	  ContentValues values = new ContentValues();
	  values.clear();
	  values.put(activity.getString(R.string.tc_cfg_param_value), rmdVolume + "");
	  String whereClause = activity.getString(R.string.tc_cfg_param_name) + " = ?";
	  String[] keyArgs = {activity.getString(R.string.appCfg_rmdVolume)};
	  dbHelper.getWritableDatabase().update(tbl, values, whereClause, keyArgs);
	  
	    settings = DatabaseInitializer.loadConfig(getApplicationContext());
	    final AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		final int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		((Button)findViewById(R.id.rmdVol_btn)).setText( rmdVolume * 100 / maxAlarmVolume + " %");
			
	}

	
	/**
	 * Results 31047 and 83930 are handled whatever the result code; every other request is ignored
	 * unless it returned RESULT_OK, and several branches read data, which is present for those OK
	 * results.
	 */
	@Override
	protected void onActivityResult(int actionCode, int resultCode, Intent data)
	{
		
		super.onActivityResult(actionCode, resultCode, data);
		
		// A cancelled or failed sign-in unticks the cloud checkbox and shows a toast; only an OK
		// result with data is passed on.
		if (actionCode == 31047) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				handleDriveSignIn(data);
			} else {
				((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
				ThemeUtils.showToast(activity,
						getString(R.string.text_SignInFailedX));
			}
			return;
		}

		// The order screen moves groups to other _ids, whether left by OK or Back: the selection
		// follows its group, known by its colour slot.
		if (actionCode == 83930) {
			// Only the group whose colour slot matches the remembered one updates the button; if
			// none matches the selection stays, and if several match the last one wins.
			for (IdValuePair g : GroupColorRepository.listGroups(activity, dbHelper))
				if (g.getValues().getAsInteger(getString(R.string.tc_servant_const_id)) == selectedGroupSlot)
					updateGroupButton(g.getId(), selectedGroupSlot, g.getValues().getAsString(getString(R.string.tc_servant_surname))
							+ g.getValues().getAsString(getString(R.string.tc_servant_name)));
			return;
		}

		if ( resultCode != RESULT_OK ) 
		   return;	
		
		// After a folder grant the backup folder is moved through relocateBackupDir and backupPath
		// is re-read from the config.
		if ( actionCode == 17032 ) {
			final StoragePermissionHelper accessHelper = new StoragePermissionHelper();
			accessHelper.handleIntent(activity, data);
			if ( accessHelper.hasPermission(activity) ) {
		      DatabaseInitializer.relocateBackupDir(activity);
		      backupPath = DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
			}
			return;
		}
		
		// Same as above, followed by a backup once the grant is confirmed; without the permission
		// nothing runs.
		if ( actionCode == 17033 ) {
			final StoragePermissionHelper accessHelper = new StoragePermissionHelper();
			accessHelper.handleIntent(activity, data);
			if ( accessHelper.hasPermission(activity) == false )
				 return;		
		
			DatabaseInitializer.relocateBackupDir(activity);
			backupPath = DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
			
			new BackupRestoreTask(backupMode, getResources().getString(R.string.text_backup_waitMsg)).execute();
		}
		else {
			// A picked restore file: its URI is persisted and the restore task started with it.
			if ( actionCode == 17034 ) {
				final StoragePermissionHelper accessHelper = new StoragePermissionHelper();
				restoreUri = accessHelper.extractUri(activity, data);
				
				accessHelper.persistUri((Context)activity.getApplicationContext(), restoreUri);
				try {
					new BackupRestoreTask(restoreMode, getResources().getString(R.string.text_restore_waitMsg)).execute();
				} catch (Exception ex) {
				}			
				return;
			}

			// A path returned by the file manager becomes the new backup folder and is written to
			// the config table.
			if ( actionCode != 31043 && actionCode == getResources().getInteger(R.integer.MY_FILE_MANAGER_ACTIVITY_ID) ) {
				backupPath = data.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));
				String val = backupPath.replace("/mnt", "");
				if (val.length() > 12)
					val.substring(0, 7);

				String tbl = getApplicationContext().getResources().getString(R.string.db_tbl_config);
				ContentValues values = new ContentValues();
				values.put(getResources().getString(R.string.tc_cfg_param_value), backupPath);
				dbHelper.getWritableDatabase().update(tbl, values,
						getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
						new String[]{getResources().getString(R.string.app_cfg_param_bcp_path)});
			}
		}

		// Restore from a file path given as an extra; without that extra nothing happens.
		if ( actionCode == 83928 ) {
			if ( !data.hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path)) )
				return;
			restoreUri = Uri.fromFile(new File(data.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path))));
			new BackupRestoreTask(restoreMode, getResources().getString(R.string.text_restore_waitMsg)).execute();
		}
		
		if ( actionCode == 31044 ) {
		  updateSmsTemplateButtons();
		}
		
		// After sync the screen restarts with "rst" = 1 so the synced data is reloaded.
		if ( actionCode == 119 ) {
			new Handler().postDelayed( new Runnable() {					
				@Override
				public void run() {
					
					activity.setResult(RESULT_OK);
					activity.finish();
					final Intent intent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rst", 1);
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} }, 400);								
		}
		
		// Takes the title of the picked tone from RingtoneManager and keeps its URI as a string;
		// both are written to the config only on OK.
		if (actionCode == 121) {
       	 final Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
       	 ringtoneTitle = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
       	 ringtoneTitle = RingtoneManager.getRingtone(getApplicationContext(), picked).getTitle(getApplicationContext());  		        
       	 ringtoneUri = picked != null ? picked.toString() : null;
       	 ((Button)findViewById(R.id.rmdAlert_btn)).setText((ringtoneTitle!=null) ? ringtoneTitle : "-");
        }
				
		// A result without "svi", or with hour or minute -1, is ignored; "svi" holds the id of the
		// button that opened the picker, so the hour goes to the start or end field accordingly.
		if (actionCode == 12763) {
           if ( !data.hasExtra("svi") )
        	  return;
				
           if  ( data.getIntExtra("h", -1) == -1 || 
                 data.getIntExtra("m", -1) == -1) 			
           return;
              
           if ( data.getIntExtra("svi", -1) ==  R.id.from_hr ) {	
        	  Calendar c = Calendar.getInstance();	        	  
        	  showFromHour =  data.getIntExtra("h", 0);
        	  c.set(Calendar.SECOND, 0);
        	  c.set(Calendar.HOUR_OF_DAY, showFromHour);
        	  c.set(Calendar.MINUTE, 0);
        	  ((Button)findViewById(R.id.from_hr)).setText(TimeFormat.formatTime(getApplicationContext(), c));
           }
      	   else
      	   if (  data.getIntExtra("svi", -1) ==  R.id.to_hr )  {					
        	  Calendar c = Calendar.getInstance();	        	  
        	  showToHour =  data.getIntExtra("h", 0);
        	  c.set(Calendar.SECOND, 0);
        	  c.set(Calendar.HOUR_OF_DAY, showToHour);
        	  c.set(Calendar.MINUTE, 0);
        	  ((Button)findViewById(R.id.to_hr)).setText(TimeFormat.formatTime(getApplicationContext(), c));
				
				}  
        }
		
	}

	private static void onDriveSignInError(Exception e) {
    }


	/**
	 * Dispatches on the view id: the path view asks for a folder and returns false; the backup
	 * button backs up when storage permission is held and otherwise requests access; the restore
	 * button opens the folder picker. Other ids fall through and return true.
	 */
	public boolean onBackupButtonClick(View v, String path) {
		
	    if ( v.getId() == R.id.backup_path ) {
			final StoragePermissionHelper accessHelper = new StoragePermissionHelper();
			accessHelper.requestFolder(activity);
			return false;
	    }
	       
		if ( v.getId() ==  R.id.bcp_btn ) {
			
			StoragePermissionHelper accessHelper = new StoragePermissionHelper();
			
			if ( accessHelper.hasPermission(activity) == true ) {
			  new BackupRestoreTask(backupMode, getResources().getString(R.string.text_backup_waitMsg)).execute();
			}
			else
				accessHelper.requestAccess(activity);
		}
		
		else if  ( v.getId() ==  R.id.rst_btn ) { 
			
			// True means a runtime permission request was just issued. The restore then continues
			// from onRequestPermissionsResult with request code 3892 (type 1 is requested under it).
			if ( PermissionHelper.requestPermissions(this,new Handler(), 1) == true )			
		      return true;
			
			SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			
			StoragePermissionHelper accessHelper = new StoragePermissionHelper();
			// The restore picker opens at the stored folder URI only when storage permission is
			// held, otherwise at null.
			Uri uri = null;
			if ( accessHelper.hasPermission(activity) == false )
				uri = null;
			else
				uri = accessHelper.getStoredUri(activity); 
			
			// The chosen file comes back through onActivityResult, where a picked restore file is
			// imported.
			accessHelper.openFolder(activity, uri);
		}
		
		return true;
				
	}

	/**
	 * Persists every value held in the fields, sets the result and finishes. Only ok_btn writes
	 * anything; cancel_btn sets RESULT_CANCELED; the screen finishes and false is returned for
	 * every view.
	 */
	public boolean onOkClick(View v) {
		
		AutoCompleteTextView customerV = findViewById (R.id.customer_edit);
		
		if ( v.getId() ==  R.id.ok_btn ) {

			dbHelper.getWritableDatabase().setVersion(1);
			dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
			dbHelper.getWritableDatabase().setLockingEnabled(true);
			String val = null;
						
			ContentValues values = null;

			String tbl = getApplicationContext().getResources().getString(R.string.db_tbl_config);
			values = new ContentValues();
			String whereClause = null;
			String[] keyArgs = null;			     
     
			// Each config row is addressed by its name in a "name = ?" clause; the update changes
			// only rows that already exist.
			whereClause = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			keyArgs = new String[]{
    	    	 (String) getApplicationContext().getResources().getString(R.string.appParam_showFromHour)
    	 	};
     
			val =  ((Button)findViewById(R.id.from_hr)).getText().toString().trim();    		
			val =  ((Button)findViewById(R.id.to_hr)).getText().toString().trim();    		

	    	// Hours are forced into range. A start outside 0..23 becomes 8. An end outside 0..24,
	    	// or not after the start, becomes start + 10 capped at 24, so 9 to 7 becomes 9 to 19.
	    	if ( showFromHour <0 ||  showFromHour > 23)   showFromHour = 8;
			if ( showToHour <0  || showToHour  > 24 || showToHour <= showFromHour )  
				  showToHour = Math.min(showFromHour + 10, 24); 
			// One ContentValues is reused, so it is cleared before each row to keep an earlier
			// column from being written to the next row.
			values.clear();
			values.put(activity.getString(R.string.tc_cfg_param_value), showFromHour + "" );
			dbHelper.getWritableDatabase().update(tbl, values, whereClause, keyArgs);
		 
			keyArgs = new String[] {
	    	 (String) getApplicationContext().getResources().getString(R.string.appParam_showToHour)
			};
		 
			
		
			values.clear();
			values.put(activity.getString(R.string.tc_cfg_param_value), showToHour + "" );
			dbHelper.getWritableDatabase().update(tbl, values, whereClause,keyArgs);
			 		
			values.clear();
    	 
			 // A count never loaded is saved as 14 days.
			 if ( numOfViewDays == -1 ) {
				 numOfViewDays = 14;
			 }
			 values.clear();
			 values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),new Integer(numOfViewDays));
			 
			 whereClause =  getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			 keyArgs = new String[]{
    	   		 (String) getApplicationContext().getResources().getString(R.string.app_cfg_param_numDaysOnMainView)
			 };
    	 
			 dbHelper.getWritableDatabase().update(tbl, values, whereClause, keyArgs);			
			 val = null;		
			 
			 // The group selection is stored by the repository, not through the config table.
			 GroupColorRepository.saveSelectedGroup(activity, dbHelper, selectedGroupId);
			 
			 values.clear();
			 values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),deleteAfterMode);
			 
			 whereClause =  getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			 // The same keyArgs array is reused for the next rows with only index 0 replaced.
			 keyArgs[0] = (String) getApplicationContext().getResources().getString(R.string.app_cfg_param_keep_days);
			 
			 dbHelper.getWritableDatabase().update(tbl, values, whereClause, keyArgs);			
			 val = null;				
			 
			 
			 values.clear();
			 values.put(getApplicationContext().getResources().getString(R.string.tc_cfg_param_value),new Integer(labelMode));
			 
			 whereClause =  getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
			 keyArgs[0] = getApplicationContext().getResources().getString(R.string.app_cfg_param_use_as_label);
			 
			 dbHelper.getWritableDatabase().update(tbl, values, whereClause,keyArgs);			
			 val = null;				
			 
				// SMS/call settings are saved only on devices that show that section, matching the
				// test in onCreate.
				if ( PhoneActions.hasSmsSupport(activity) || PhoneActions.hasCallSupport(activity) ) {
					values.clear();
					if (((CheckBox)findViewById(R.id.useSmsCall_cb)).isChecked() == true) 
						values.put(getResources().getString(R.string.tc_cfg_param_value), "Y" );
					else		
						values.put(getResources().getString(R.string.tc_cfg_param_value), "N" );
					dbHelper.getWritableDatabase().update(tbl, values, 
							getResources().getString(R.string.tc_cfg_param_name) + " = ?",
							new String[]{getResources().getString(R.string.app_cfg_param_useGsm)});		
	       		    
	       		    values.clear();
	       		    values.put(getResources().getString(R.string.tc_cfg_param_value), 
	       		    		((EditText)findViewById(R.id.sms_sign)).getText().toString().trim() );
          		    dbHelper.getWritableDatabase().update(tbl, values, 
							getResources().getString(R.string.tc_cfg_param_name) + " = ?",
							new String[]{getResources().getString(R.string.app_cfg_param_sms_sign)});	
				}
			
				// Each auto-SMS flag is saved as "1" when ticked and "0" otherwise; onCreate reads
				// them back by comparing with "1".
				if (((CheckBox)findViewById(R.id.sms_oncreated_cb)).isChecked() == true ) 
					settingsHelper.setConfigValue(activity.getString(R.string.appCfg_autoSmsOnRsvCreated), "1" );
				else		
					settingsHelper.setConfigValue(activity.getString(R.string.appCfg_autoSmsOnRsvCreated), "0" );
					
				if (((CheckBox)findViewById(R.id.sms_oncancelled_cb)).isChecked() == true ) 
					settingsHelper.setConfigValue(activity.getString(R.string.appCfg_autoSmsOnRsvCancelled), "1" );
				else		
					settingsHelper.setConfigValue(activity.getString(R.string.appCfg_autoSmsOnRsvCancelled), "0" );
				
				if (((CheckBox)findViewById(R.id.empl_autosms_cb)).isChecked() == true ) 
					settingsHelper.setConfigValue(activity.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction), "1" );
				else		
					settingsHelper.setConfigValue(activity.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction), "0" );
			    
			    // The tone title and URI are written even when unchanged; a title shown as "?" is
			    // stored as "?".
			    values.clear();
			    values.put(getResources().getString(R.string.tc_cfg_param_value), ringtoneTitle);
			    dbHelper.getWritableDatabase().update(tbl, values, 
			    		getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                		new String[]{getResources().getString(R.string.appCfg_rmdToneName)});						       		
			    
			    values.clear();
			    values.put(getResources().getString(R.string.tc_cfg_param_value), ringtoneUri);
			    dbHelper.getWritableDatabase().update(tbl, values, 
			    		getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                		new String[]{getResources().getString(R.string.appCfg_rmdToneUriStr)});						       		


			    // Payment units are saved, trimmed, only when the field is not empty, so clearing
			    // it keeps the old value.
			    if ( ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString() != null
    					&& ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().isEmpty() == false)
			      	{    
			    	values.clear();
			    	values.put(getResources().getString(R.string.tc_cfg_param_value), 
			    			   ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().trim() );
			    	dbHelper.getWritableDatabase().update(tbl, values, 
			    			getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
			    			new String[]{getResources().getString(R.string.appCfg_paymentUnits)});						       		
			      	}
			    }

		if ( v.getId() ==  R.id.ok_btn ) { 
			// Reschedule alarms when the displayed hours changed.
			if ( savedFromHour != null && savedFromHour != showFromHour 
				|| ( savedToHour != null && savedToHour != showToHour ) )
				(new AlarmScheduler()).scheduleAlarm(activity,System.currentTimeMillis(),1);
					
			setResult(RESULT_OK);
			     
		} else if ( v.getId() ==  R.id.cancel_btn ) 
			      setResult(RESULT_CANCELED);					
			    
			    // The screen always closes here, whichever branch ran above.
			    finish();
			    return false;
			}

	/**
	 * Fills the SMS signature and all six template buttons from the config; the last three
	 * templates have line breaks turned into spaces so each fits on one line of its button.
	 */
	private void updateSmsTemplateButtons() {
		TextView text = (EditText) findViewById(R.id.sms_sign);
		Context context = this.activity;
		text.setText(DatabaseInitializer.readConfigValue(context, context.getString(R.string.app_cfg_param_sms_sign)));

		TextView btn = (Button) findViewById(R.id.msg_simple_pattern_btn);
		Context context2 = this.activity;
		btn.setText(DatabaseInitializer.readConfigValue(context2, context2.getString(R.string.appCfg_msgSimpleTemplate)));

		TextView btn2 = (Button) findViewById(R.id.msg_ext_pattern_btn);
		Context context3 = this.activity;
		btn2.setText(DatabaseInitializer.readConfigValue(context3, context3.getString(R.string.appCfg_msgExtTemplate)));
		
		TextView btn3 = (Button) findViewById(R.id.sms_rmd_pattern_btn);
		Context context4 = this.activity;
		btn3.setText(DatabaseInitializer.readConfigValue(context4, context4.getString(R.string.appCfg_msgRmdTemplate)));

		TextView btn4 = (Button) findViewById(R.id.sms_oncreated_pattern_btn);
		Context context5 = this.activity;
		btn4.setText(
				DatabaseInitializer.readConfigValue(context5, context5.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate))
				.replace("\n", " ")
				);

		TextView btn5 = (Button) findViewById(R.id.sms_oncancelled_pattern_btn);
		Context context6 = this.activity;
		btn5.setText(
				DatabaseInitializer.readConfigValue(context6, context6.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate))
				.replace("\n", " ")
				);

		TextView btn6 = (Button) findViewById(R.id.emp_sms_pattern_btn);
		Context context7 = this.activity;
		btn6.setText(
				DatabaseInitializer.readConfigValue(context7, context7.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate))
				.replace("\n", " ")
				);
	}

	/**
	 * Shows the stored "ntbcp" flag and wires the cloud checkbox. Unticking clears the flag at
	 * once. Ticking passes checks in order: not ad-free reverts it with an alert; on API 33 and
	 * above a permission request issued under type 6 stops here; disabled notifications open the
	 * app's notification settings; no network reverts it with a toast; only then does sign-in
	 * start. The flag becomes true only in onDriveAccountReady.
	 */
	private void setupCloudBackupCheckbox() {
			SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			((CheckBox) findViewById(R.id.cloud_cb)).setChecked(pref.getBoolean("ntbcp", false));

			((CheckBox) findViewById(R.id.cloud_cb)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked == false) {
						SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
						editor.putBoolean("ntbcp", false);
						editor.commit();
						return;
					}

					if (AdFreeCheck.isAdFree(activity) == false) {
						buttonView.setChecked(false);
						ThemeUtils.showAlert(activity,
								activity.getString(R.string.text_PurchaseRenewalRquiredEx),
								null, new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										return false;
									}
								});
						return;
					}

					if (android.os.Build.VERSION.SDK_INT >= 33
							&& true == PermissionHelper.requestPermissions(activity,
							handler, 6)) {
						return;
					}

					if (androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled() == false) {
						Intent intent = new Intent();
						intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
						intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
						startActivityForResult(intent,9999);
						return;
					}

					if (ConnectivityChecker.getStatus(activity) == 0) {
						ThemeUtils.showToast(activity,
								getString(R.string.text_NoNetworkConn));
						buttonView.setChecked(false);
						return;
					}

					startDriveSignIn();
				}
			});

			// The cloud icon shows a hint with a normal and a red part; the callback does nothing.
			findViewById(R.id.cloud_ico).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					ThemeUtils.showAlert(activity,
							getString(R.string.text_NtBcpHint_2),
							getString(R.string.text_NtBcpHint_2_red),
							new Handler.Callback() {
					                      @Override public boolean handleMessage(Message msg) {
					                          return false;
					                      }
					                  });
				}
			});

	}

	/**
	 * Asks for the e-mail and the drive.file scope; the result returns with request code 31047.
	 */
	private void startDriveSignIn() {
		GoogleSignInOptions gso = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
				.build();
		startActivityForResult(
				GoogleSignIn.getClient(activity, gso).getSignInIntent(),
				31047
		);
	}

	/**
	 * Success goes on to onDriveAccountReady; failure unticks the cloud checkbox and shows the
	 * sign-in toast.
	 */
	private void handleDriveSignIn(Intent data) {
		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(account -> onDriveAccountReady(account))
				.addOnFailureListener(e -> {
					onDriveSignInError(e);
					((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
					ThemeUtils.showToast(activity,
							getString(R.string.text_SignInFailedX));
				});
	}

	/**
	 * Builds an OAuth credential for the drive.file scope bound to the signed-in account, builds a
	 * Drive client from it, and then sets the "ntbcp" flag that the cloud checkbox and the backup
	 * task read.
	 */
	private void onDriveAccountReady(GoogleSignInAccount account) {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
				this,
				Collections.singleton("https://www.googleapis.com/auth/drive.file")
		);
		credential.setSelectedAccount(account.getAccount());
		new Drive
				.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName(getString(R.string.app_name))
				.build();
		SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
		editor.putBoolean("ntbcp", true);
		editor.commit();
	}

	/**
	 * Non-string messages are ignored. The value is stored in shared preferences and shown in the
	 * field; a value longer than 32 characters is cut to its first 31, so 32 characters are kept
	 * whole while 33 become 31.
	 */
	Handler.Callback passwordCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj instanceof String == false )
				return false;
			
			String passw = (String) msg.obj;
			
			if (passw == null)
				passw = "";
			
			String value = passw.isEmpty() == false && passw.length() > 32 ? passw.substring(0,31) : passw;
			
			SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
			editor.putString(getString(R.string.appBackupPass_shPrefName), value);
			editor.commit();

			((TextView) findViewById(R.id.bcp_password_et)).setText(value);

			return true;
		}
	};
	
	/**
	 * The dialog puts the chosen level in msg.arg1; it is saved at once through setRmdVolume.
	 */
	Handler.Callback rmdVolumeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			final int rmdVolume = msg.arg1;
		
		    setRmdVolume(rmdVolume);
		    
			return true;
		}
	};

	/**
	 * msg.obj must be the group id as a Long; an id with no group returns false and leaves the
	 * selection unchanged.
	 */
	Handler.Callback groupSelectCallback = new  Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			long id = (Long) msg.obj;
			
			 ContentValues servantGroupCv = GroupColorRepository.findGroup(id,activity,dbHelper);
							
			if (servantGroupCv == null) return false;
				
				String s = servantGroupCv.getAsString(getResources().getString(R.string.tc_servant_surname));
				s += servantGroupCv.getAsString(getResources().getString(R.string.tc_servant_name));
				
					   updateGroupButton(id,servantGroupCv.getAsInteger(getResources().getString(R.string.tc_servant_const_id)),s);
				
				return true;
			}

	};
	
	/**
	 * Maps the chosen week button to 7, 14, 21 or 28 days and relabels the button; other ids are
	 * ignored. The count is saved only in onOkClick.
	 */
	Handler.Callback numDaysCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {

			switch (msg.arg1) {
	    	 
			case R.id.btn_numOfWeeks_1w: if (numOfViewDays != 7)  {numOfViewDays = 7;
	    	} 
			break;
			
			case R.id.btn_numOfWeeks_2w: numOfViewDays = 14;  
			break;

			case R.id.btn_numOfWeeks_3w: numOfViewDays = 21;  
			break;
	    	  	  	
			case R.id.btn_numOfWeeks_4w: numOfViewDays = 28;
			break;

			default:
				return true;
		}
		updateNumDaysButton();
		return true;
	}};

	/**
	 * A null label means no choice was made; otherwise the minutes from msg.arg1 are shown with
	 * the label from msg.obj, the icon is updated and the value is saved at once.
	 */
	Handler.Callback rsvRmdCallback = new  Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.obj == null)
				return true;
			
			rsvRmdMins = msg.arg1;
		    ((TextView)findViewById (R.id.rsv_rmdmins_btn)).setText((String)msg.obj);
				
		    updateRmdMinsIcon();
			DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd), rsvRmdMins + "");
			return true;
		}

	};
	
	/**
	 * Same as the default reminder callback, for the SMS reminder row and its config key.
	 */
	Handler.Callback smsRmdCallback = new  Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.obj == null)
				return true;
			
			smsRmdMins = msg.arg1;
		    ((TextView)findViewById (R.id.rsv_sms_rmdmins_btn)).setText((String)msg.obj);
				
		    updateSmsRmdMinsIcon();
			DatabaseInitializer.updateConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd), smsRmdMins + "");
			return true;
		}

	};

	/**
	 * Maps each keep-days button to a stored keyword, the "never" button to "ALWAYS"; other ids
	 * are ignored. The keyword is saved only in onOkClick.
	 */
	Handler.Callback deleteAfterCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {

			switch (msg.arg1) {

			case R.id.btn_deleteAfter_never: 
				deleteAfterMode = "ALWAYS";
				break;

			case R.id.btn_deleteAfter_1d: 
				deleteAfterMode = "DAY";
			break;

			case R.id.btn_deleteAfter_1w: 
				deleteAfterMode = "WEEK";
			break;
			
			case R.id.btn_deleteAfter_1m: 
				deleteAfterMode = "MONTH";
			break;

			case R.id.btn_deleteAfter_1y: 
				deleteAfterMode = "YEAR";
			break;

			default:
				return true;
			}
			
			updateDeleteAfterButton();
			return true;
		}
	};
	
	
	/**
	 * The label mode takes the integer resource for group, name or title; other ids are ignored.
	 * It is saved only in onOkClick.
	 */
	Handler.Callback labelModeCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {

			switch (msg.arg1) {

			case R.id.btn_rsvBtnText_grp: 
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP); 
				break;

			case R.id.btn_rsvBtnText_name: 
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_NAME); 
			break;

			case R.id.btn_rsvBtnText_title: 
				labelMode = getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE); 
			break;

			default:
				return true;
			}
			
			updateLabelModeButton();
			return true;
		}};
		
	/**
	 * Only 7, 14, 21 and 28 have labels; any other count, including -1, leaves the button text as
	 * it is.
	 */
	private void updateNumDaysButton() {
	
		if ( numOfViewDays == -1)
			return;
		
		int s_id = -1;
		
		if ( numOfViewDays == 7)  
			s_id = R.string.text_1week;
		else
		if ( numOfViewDays == 14) 	
			s_id = R.string.text_2weeks;
		else
		if ( numOfViewDays == 21) 
			s_id = R.string.text_3weeks;
		else 
		if ( numOfViewDays == 28) 
			s_id = R.string.text_4weeks;		
		else
			return;
		
		if (s_id == -1)
			return;
		
		final Button b = (Button)findViewById(R.id.numOfViewDays_btn);

		b.setText(activity.getString(s_id));
	}		
		
		/**
		 * Maps the chosen button to 15000, 60000 or 300000 ms, relabels the button and saves the
		 * period at once.
		 */
		Handler.Callback alertPeriodCallback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {

				int alertPeriod = 0;
				switch (msg.arg1) {

				case R.id.per_15sec: 
					alertPeriod = 1000*15;
					break;

				case R.id.per_1min: 
					alertPeriod = 1000*60;
				break;

				case R.id.per_5mins: 
					alertPeriod = 1000*60*5;
				break;

				}
				
				((Button)findViewById (R.id.alertPeriod_btn)).setText((String)activity.getString(alertPeriodLabelRes(alertPeriod)));
					
				DatabaseInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_alertPeriodMs), alertPeriod + "");
				
				return true;
			}
			
		};
		
		/**
		 * Only the five known keywords relabel the button; an empty or unknown value leaves its
		 * text as it is.
		 */
		private void updateDeleteAfterButton() {

			if (deleteAfterMode == null || deleteAfterMode.isEmpty())
				return;
			
			int s_id = -1;
			
			if ( deleteAfterMode.equals("ALWAYS"))  
				s_id = R.string.text_keep_always;
			else
			if ( deleteAfterMode.equals("DAY")) 	
				s_id = R.string.text_keep_1d;
			else
			if ( deleteAfterMode.equals("WEEK")) 
				s_id = R.string.text_keep_1w;
			else 
			if ( deleteAfterMode.equals("MONTH")) 
				s_id = R.string.text_keep_1m;
			else 
			if ( deleteAfterMode.equals("YEAR")) 
				s_id = R.string.text_keep_1y;
			else
				return;
			
			if ( s_id == -1)
				return;
			
			final Button b = (Button)findViewById(R.id.deleteAfter_btn);

			b.setText(activity.getString(s_id));
	}

	/**
	 * The icon depends on the current default reminder minutes, -1 included.
	 */
	private void updateRmdMinsIcon() {
		((ImageView)findViewById(R.id.rsv_rmdmins_btn_ico))
	    .setImageResource(ReminderCalculator.reminderIcon(activity,rsvRmdMins));
	}

	/**
	 * Compares with the three label-mode resource integers; any other value, such as -1, leaves
	 * the button text unchanged.
	 */
	private void updateLabelModeButton() {
		
		int s_id = -1;
		
		if (labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE) ) {  
			s_id = R.string.text_use_title;
		}
		else if ( labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) ) {	
			s_id = R.string.text_use_name;
		}
		else if ( labelMode == getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP) ) {
			s_id = R.string.text_group_name;
		}
		else 
			return;
		
		if ( s_id == -1)
			return;
		
		final Button b = (Button)findViewById(R.id.rsvBtnLabelMode_btn);

		b.setText(activity.getString(s_id));
	}

	private void updateSmsRmdMinsIcon() {
		((ImageView)findViewById(R.id.rsv_sms_rmdmins_btn_ico))
	    .setImageResource(ReminderCalculator.reminderIcon(activity,smsRmdMins));
	}

	/**
	 * Colours the group button by the group's colour slot with white text, and records both id and
	 * slot; the slot lets the reorder result find the same group again under a new id.
	 */
	private void updateGroupButton(long id, int colorId, String name) {
		findViewById(R.id.group_select_btn).setBackgroundResource(
				GroupColorRepository.groupBackground(activity,colorId)
		);
		((Button)findViewById(R.id.group_select_btn)).setTextColor(0xffffffff);
		((Button)findViewById(R.id.group_select_btn)).setText(name);
		selectedGroupId = id;
		selectedGroupSlot = colorId;
	}

	/**
	 * Maps the seven supported periods, from 3 seconds to 5 minutes, to their label strings; any
	 * other period gives -1.
	 */
	private int alertPeriodLabelRes(int alertPeriod) {
		int s_id = -1;
		
		switch (alertPeriod) {
		case 1000*3: s_id = R.string.text_3secs; break;
		case 1000*5: s_id = R.string.text_5secs; break;
		case 1000*10: s_id = R.string.text_10secs; break;
		case 1000*15: s_id = R.string.text_15secs; break;
		case 1000*30: s_id = R.string.text_30secs; break;
		case 1000*60: s_id = R.string.text_1min; break;
		case 1000*60*5: s_id = R.string.text_5min; break;
		}
		
		return s_id;
	}

	/**
	 * Colours the first unit green. The text splits on commas and spaces, so "EUR, USD" gives
	 * "EUR", "" and "USD" and characters 0 to 3 are coloured; a text that is empty or starts with
	 * a separator has an empty first part and is left plain.
	 */
	private void highlightPaymentUnits() {
		String s = ((EditText)findViewById(R.id.paymentUnits_et)).getText().toString().trim();
		String[] paymUnits = s.split("[, ]");
		
		if ( false == (paymUnits[0] == null || paymUnits[0].isEmpty()) ) {
			Spannable text = new SpannableString(s);
			int color = ThemeUtils.resolveColor(activity, R.attr.textGreenColor);
			    text.setSpan(new ForegroundColorSpan(color), 0, paymUnits[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    ((EditText)findViewById(R.id.paymentUnits_et)).setText(text);
		}		
	}
	
}

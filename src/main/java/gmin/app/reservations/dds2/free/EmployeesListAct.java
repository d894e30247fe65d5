/*
 * Shows the employee records returned by EmployeeDb.listSorted as tappable rows and, on tap, a
 * popup of actions for that employee: edit, search reservations, e-mail, SMS, call and WhatsApp.
 * loadEmployees rebuilds the row list. A row click stores the record id in selectedId and opens
 * showActionPopup, which hides the actions that the configuration, the device or the stored
 * contact data do not allow and routes most of the remaining buttons to onPopupAction. selectedId
 * is the state these three steps share, so it has to be set before the popup is built. The list is
 * rebuilt in onStart and after a child activity returns RESULT_OK, and dbHelper lives from
 * onCreate to onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;

import app.booking.AdLoader;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.IdValuePair;
import app.booking.PhoneActions;
import app.booking.ThemeUtils;
import app.booking.WhatsAppSender;
import popup.PopupBuilder;

public class EmployeesListAct extends Activity
{

	Activity		        activity			= this;
	/**
	 * Request code shared by the edit and new-employee launches; onActivityResult never looks at
	 * it and reacts only to the result code.
	 */
	private final int		editRequestCode		= 23091;
	/**
	 * Created in onCreate from the application context and closed in onDestroy; every EmployeeDb
	 * call in this class passes it.
	 */
	DatabaseHelper	        dbHelper;

    private long            selectedId          = 0; // id of the employee whose row was clicked last
    private   AdLoader		dataHelper;


	/**
	 * Clears the row container before adding one row per record, so calling it again replaces the
	 * list instead of appending to it. The text comes from the label column. When that is empty it
	 * falls back to surname, a space and name, and a non-empty trimmed phone number is appended
	 * after "  /  ". Example: label "", surname "Lee", name "Sam" and phone " 600 " give "Lee Sam
	 * /  600".
	 */
	private void loadEmployees() {

		new DatabaseInitializer(activity);
		LinearLayout rows_ll = (LinearLayout) activity.findViewById(R.id.employeeRows_layout);
		rows_ll.removeAllViews();
		LinearLayout.LayoutParams rowParams    = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams dataParams  = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// list of employee records
		List<IdValuePair> empL = EmployeeDb.listSorted(0, activity, dbHelper);

		for (final IdValuePair record : empL) {
			String label = record.getValues().getAsString(getString(R.string.tc_emp_label));
			if (label.isEmpty()) {
				label = record.getValues().getAsString(getString(R.string.tc_emp_surname));
				// The space is added only after a non-empty surname, so a record with just a name
				// gets no leading space.
				if (false == label.isEmpty()) {
					label += " ";
				}
				label += record.getValues().getAsString(getString(R.string.tc_emp_name));
			}
			final String postfix = record.getValues().getAsString(getString(R.string.tc_emp_tel_no)).trim();
			if (false == postfix.isEmpty()) {
				label += "  /  " + postfix;
			}//if
			LinearLayout rowLL = new LinearLayout(activity);
			rowLL.setBackgroundResource(R.drawable.td_row_selector);
			// Final copy so the click listener can pass the row as the popup anchor.
			final LinearLayout row = rowLL;
			rowLL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The id is stored before the popup opens because the popup title, the contact
					// flags and the later button handlers all read selectedId rather than the
					// record.
					selectedId = record.getId();
					showActionPopup(row, view);
				}
			});
			TextView labelTV = new TextView(activity);
            ThemeUtils.applyStyle(activity, labelTV, R.style.dataForm_labelStyle);
            labelTV.setTextColor(ThemeUtils.getColor(activity, R.attr.textWhiteColor));
			labelTV.setSingleLine();
			labelTV.setEllipsize(TextUtils.TruncateAt.END);
			// Horizontal padding uses dialog_btn_paddingLeftRight and vertical padding uses
			// dialog_layout_padding.
			labelTV.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding));
            // Theme indexes below 4 get ic_employee and the others get ic_employee_thl; the gap
            // between icon and text equals the text size in pixels.
            labelTV.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getThemeIndex(activity) < 4 ? R.drawable.ic_employee : R.drawable.ic_employee_thl, 0, 0, 0);
			labelTV.setCompoundDrawablePadding((int) labelTV.getTextSize());
			labelTV.setText(label);
			rowLL.addView(labelTV, dataParams);
			rows_ll.addView(row, rowParams);
		}//for

		rows_ll.invalidate();
	}//loadEmployees


    /**
     * Dismisses the popup first, then acts on the clicked view's id for the current selectedId;
     * every branch returns true. Edit starts the editor for a result with the id in extra "e". The
     * contact actions reload the row and stop silently when it is null or empty.
     */
    public boolean onPopupAction(View v, PopupWindow popupWindow) {
        popupWindow.dismiss();
        DatabaseInitializer databaseInitializer = new DatabaseInitializer(activity);

        switch (v.getId()) {
            case R.id.edit_btn:
                Intent editIntent = new Intent(activity, EditEmployeeAct_dds2.class);
                // Same activity and request code as the new button, which passes -1 in "e" where
                // this passes the selected id.
                editIntent.putExtra("e", selectedId);
                startActivityForResult(editIntent, editRequestCode);
                return true;
            case R.id.search_btn:
                Intent searchIntent = new Intent(getApplicationContext(), SearchRsv_v2.class);
                searchIntent.putExtra("cid", selectedId);
                startActivity(searchIntent);
                return true;
            case R.id.sms_btn:
            case R.id.call_btn:
            case R.id.email_btn: {
                ContentValues cnt = EmployeeDb.loadRow(selectedId, activity, dbHelper);
                if (null == cnt || cnt.size() == 0) {
                    return true;
                }
                final String telNo = cnt.getAsString(getApplicationContext().getResources().getString(R.string.tc_emp_tel_no)).trim();
                // One message text is built for both e-mail and SMS. It takes the configured
                // simple template and fills the smsPattern_fname placeholder with formatName mode
                // 0, smsPattern_name with mode 1 and smsPattern_signature with the configured SMS
                // signature.
                final String msg = databaseInitializer.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate))
                        .replace(activity.getString(R.string.smsPattern_fname), EmployeeDb.formatName(activity, dbHelper, selectedId, 0))
                        .replace(activity.getString(R.string.smsPattern_name), EmployeeDb.formatName(activity, dbHelper, selectedId, 1))
                        .replace(activity.getString(R.string.smsPattern_signature), databaseInitializer.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));


                if (v.getId() == R.id.email_btn) {
                    String toEmail = cnt.getAsString(activity.getString(R.string.tc_emp_email)).trim();
                    // Addresses shorter than 4 characters count as unset, and no chooser is shown.
                    if (toEmail.length() < 4) {return true;} //if

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
                    return true;
                } else if (v.getId() == R.id.sms_btn) {
                    // Numbers shorter than 4 characters skip sending; the call branch below
                    // applies the same limit.
                    if (telNo.length() < 4) {return true;} // if
                    PhoneActions.sendSms(this, telNo, msg);
                } else {
                    if (telNo.length() < 4) {return true;} // if
                    PhoneActions.call(this, telNo);
                } //if

            }//case

            return true;

            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll: { // sending message via WhatsApp
                    ContentValues cnt = EmployeeDb.loadRow(selectedId, activity, dbHelper);
                    if (null == cnt || cnt.size() == 0) {
                        return true;
                    }
                    final String telNo = cnt.getAsString(getApplicationContext().getResources().getString(R.string.tc_emp_tel_no)).trim();
                    // WhatsApp gets the phone number and the display name, not the template
                    // message built for the other channels.
                    final String displayName = EmployeeDb.displayName(selectedId, activity, dbHelper);

                    WhatsAppSender.send(activity, telNo, displayName);
            }

            return true;

        } //switch

        return true;

    }//onPopupAction


    /**
     * Builds the action popup for selectedId, titled with its display name. Call and SMS need
     * config useGsm equal to "Y", device support and contact flag bit 1. E-mail needs flag bit 2,
     * and WhatsApp needs the app installed plus bit 1. A button left visible without a listener
     * set here does nothing.
     */
    public void showActionPopup(View parentRowView, View stickyView) {
        PopupBuilder dialog = new PopupBuilder();
        dialog.init(activity, R.layout.cu_list_item_dialog);
        final View popupView = dialog.getView();
        final PopupWindow popupWindow = dialog.getPopupWindow();

        dialog.setTitle(EmployeeDb.displayName(selectedId, activity, dbHelper));

        // remove not used features
        popupView.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);

        // add on click listeners
        popupView.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupAction(v, popupWindow);
            }
        });
        // Does not go through onPopupAction; it opens SearchResourceReservationAct with "m" set to
        // 2 and the employee id in "cid".
        popupView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent in = new Intent(activity, SearchResourceReservationAct.class);
                in.putExtra("m", 2);
                in.putExtra("cid", selectedId);
                activity.startActivity(in);
            }
        });

        popupView.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);


        // not use gsm services?
        final boolean useSmsAndCall = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

        // call device feature available ?
        if (false==useSmsAndCall || false==PhoneActions.isCallAvailable(activity)) {
            popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }//if
        // sms device feature available ?
        if (false==useSmsAndCall || false==PhoneActions.isSmsAvailable(activity)) {
            popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }//if
        // send e-mail device feature
        final int contactFlags = EmployeeDb.contactFlags(selectedId, activity, dbHelper);
        if ((contactFlags & 2) != 0) { // e-mail set
            Button emailBtn = ((Button) popupView.findViewById(R.id.email_btn));
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });
        } else {
            popupView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        }
        // send sms feature set ? (bit 1: phone number set)
        if ((false == DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) || ((contactFlags & 1) == 0)) {
            popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        } else {
            popupView.findViewById(R.id.sms_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });
            popupView.findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });
        }//if

        // whatsapp installed ?
        if ( false==WhatsAppSender.isInstalled(activity) || ((contactFlags & 1) == 0)) {
            popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        } else {
            popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            popupView.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupAction(v, popupWindow);
                }
            });

        }//if




        // Anchors the popup to the tapped row and passes the theme index for styling.
        dialog.show(activity, parentRowView, ThemeUtils.getThemeIndex(activity));
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case Activity.RESULT_OK:
				loadEmployees();
		}//switch
	}//onActivityResult


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Theme and window feature are set before setContentView; Android rejects
        // requestWindowFeature after content is set.
        ThemeUtils.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.employees_list_act);
		dbHelper = new DatabaseHelper(getApplicationContext());
		findViewById(R.id.absences_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent in = new Intent(activity, EmployeeAbsencesAct_dds2.class);
				// The absences screen's request code comes from an integer resource rather than
				// editRequestCode.
				startActivityForResult(in, getResources().getInteger(R.integer.EMPLOYEES_ABSENCE_ACT_ID));
			}
		});
		findViewById(R.id.new_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent in = new Intent(activity, EditEmployeeAct_dds2.class);
				// The -1 is passed in extra "e" as a Long, the same extra type the edit action
				// sends.
				in.putExtra("e", new Long(-1));
				startActivityForResult(in, editRequestCode);
			}
		});


		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The back button and the hardware back key both finish with RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
		});

        // ads: configure
        dataHelper = new AdLoader();
        // The ad loader is created and loaded once per activity creation.
        dataHelper.load(activity);
	}//onCreate

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;
		switch (keyCode) {
			// Same behaviour as the back button: finish with RESULT_OK and consume the key.
			case KeyEvent.KEYCODE_BACK:
				setResult(RESULT_OK);
				finish();
				result = true;
				break;

			default:
				result = super.onKeyDown(keyCode, event);
		}//switch
		return result;
	}//onKeyDown

	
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
		// Rebuilding on every start shows edits even when the child activity did not return
		// RESULT_OK.
		loadEmployees();
	}//onStart
}//EmployeesListAct

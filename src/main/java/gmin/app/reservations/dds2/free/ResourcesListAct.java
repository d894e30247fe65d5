/*
 * Shows every resource as a table row holding an availability checkbox, a colored ServiceButton
 * with the short name, and a label with the note. populateRows rebuilds the whole table from
 * ResourceDao.getAllResources. It runs in onStart, after a child editor returns RESULT_OK, and on
 * configuration change. Ticking a checkbox writes the available column and calls AlarmScheduler.
 * Tapping a row opens ResourceEditAct_dds for ordinary resources or ResourceSeparatorAct for
 * separators. The add button shows a popup whose choice, handled in menuHandler, starts one of
 * those editors for a new entry. All handlers share the one dbHelper created in onCreate.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.reservation.view.ServiceButton;

import app.booking.AdLoader;
import app.booking.AlarmScheduler;
import app.booking.DatabaseHelper;
import app.booking.IdValuePair;
import app.booking.ResourceCache;
import app.booking.ResourceDao;
import app.booking.ThemeUtils;

import display.DisplayUtils;

import todolist.PopupDialogs;

public class ResourcesListAct extends Activity  {
	
	Activity activity = this;
	DatabaseHelper dbHelper;
	TableLayout rowsLayout;
	private AdLoader adHelper;
	
	/**
	 * msg.arg1 holds the id of the popup button that was pressed. Every button except
	 * dlg_cancel_btn closes dbHelper first. Both editors use the same request code, which
	 * onActivityResult does not check.
	 */
	final Handler.Callback menuHandler = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.arg1 != R.id.dlg_cancel_btn) 
				dbHelper.close();
			
			switch(msg.arg1 ) {
				case R.id.group_separator_btn: 
					Intent in = new Intent(activity, ResourceSeparatorAct.class);
					// -1 is the id ResourceSeparatorAct treats as a new entry.
					in.putExtra("", -1l);
					in.putExtra("", true);
					startActivityForResult(in, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
					break;
				case R.id.resource_btn:
					in = new Intent(activity, ResourceEditAct_dds.class);
					in.putExtra("", -1l);
					in.putExtra("", false);					
					startActivityForResult(in, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
					break;					
			}
			return true;
		}
	};	
	
	/**
	 * Re-registers the add and OK listeners, clears the table and rebuilds one row per resource,
	 * so calling it again never duplicates rows.
	 */
	private void populateRows() {
		Context context  = getApplicationContext();
		final Resources resources  = context.getResources();

		findViewById(R.id.add_new_btn).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {		
				PopupDialogs.showDialog(activity, 
					       menuHandler, 
					       R.layout.dlg_resource_type, 
					       new int[]{}, 
					       getString(R.string.text_Create), 
					       Gravity.CENTER, 
					       findViewById(R.id.ft_menu));
			}
		});
		
		
		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dbHelper.close();
				Intent in = new Intent();
				setResult(RESULT_OK, in);
				finish();
			}			
		});
		
		rowsLayout.removeAllViews();
				
		// These layout params objects are shared by every row, and the button and the label both
		// use tableRowBtnParams.
		ViewGroup.MarginLayoutParams tableRowParams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		tableRowParams.setMargins(0, 0, 0, 0);
		TableRow.LayoutParams tableRowBtnParams = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
		
		// Left margin is twice dialog_btn_padding, top and bottom are appointment_btn_margin;
		// multiplying by 1f and casting back to int leaves the pixel value unchanged.
		tableRowBtnParams.setMargins(
				2 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
				(int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin) * 1f)
				, 0, 
				(int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin) * 1f)
				);
		tableRowBtnParams.gravity = Gravity.CENTER_VERTICAL;
		
		TableRow.LayoutParams tableRowCbParams = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				(int)(resources.getDimensionPixelSize(R.dimen.edit_text_height) * 1f));
		
		tableRowCbParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 
				(int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin) * 1f),
				0,
				(int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin) * 1f));
		tableRowCbParams.gravity = Gravity.CENTER_VERTICAL;
		
		new ResourceCache(context, dbHelper);
		
		int resourceRowCount = 0;
		// Screen width minus the dialog margin on both sides, for example 1080 - 2*16 = 1048 px.
		// It is used as the row minimum only when it exceeds 100.
		int screenWidth = DisplayUtils.getScreenWidth(activity) - 2 * getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
		
		int cbStyleId = ThemeUtils.getAttrResourceId(this.activity, R.attr.cb_custom);
		
		// Checkbox, label and button ids start at 1000, 3000 and 4000 and increase by one per row,
		// so the three ranges stay apart while there are fewer than 1000 rows.
		int vId = 1000;
		int tvId = 3000;
		int btnId = 4000;
		
		for(final IdValuePair item : ResourceDao.getAllResources(activity, dbHelper) ) {			

			TableRow clRow = new TableRow(getApplicationContext());
			clRow.setPadding(0, 0, 0, 0);						

			// A value above 0 means available, and that decides the checkbox state and the row
			// styling.
			int isFree = item.getValues().getAsInteger(resources.getString(R.string.tc_res_available)).intValue();
			String dispName = item.getValues().getAsString(resources.getString(R.string.tc_res_shortName));
			String dispDesc = item.getValues().getAsString(resources.getString(R.string.tc_res_note));
			
			final ServiceButton serviceButton = new ServiceButton(context, item.getId());											
			final TextView label = new TextView(context);
			
			CheckBox cb = new CheckBox(context);		
			cb.setButtonDrawable(cbStyleId);		
			cb.setId(vId++);
			cb.setGravity(Gravity.CENTER);
			
			// The checked state is set before the listener is attached, so building the row does
			// not trigger a database write.
			if(isFree > 0) { 
				cb.setChecked(true);
				applyRowStyle(true, serviceButton, label);				
			} else {
				cb.setChecked(false);
				applyRowStyle(false, serviceButton, label);
			}			
			
			final long rowId = item.getId();			
			// Each toggle restyles the row, writes only the available column (1 or 0) for this row
			// id, and then calls AlarmScheduler.schedule with the current time.
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ContentValues vals = new ContentValues();					
					int isFree = isChecked ? 1 : 0;		
					applyRowStyle(isChecked, serviceButton, label);
					vals.put(getApplicationContext().getResources().getString(R.string.tc_res_available), isFree);
					ResourceDao.updateResource(rowId, vals, activity, dbHelper);
					
					AlarmScheduler ms = new AlarmScheduler();
					ms.schedule(activity, System.currentTimeMillis(), 2);
				}
			});			
		
			// ServiceButton settings....				
			ThemeUtils.applyButtonStyle(context, serviceButton, R.style.dataForm_labelStyle);
		
			// A separator flag of 0 means an ordinary resource. A stored color of white gets the
			// selector drawable with white text; any other color is used directly with the stored
			// text color. Separators get the theme text color and a fixed background instead.
			if(item.getValues().getAsInteger(this.getString(R.string.tc_res_isGroupSeparator)) == 0) {
				if( Color.WHITE == item.getValues().getAsInteger(this.getString(R.string.tc_res_color)) ) {
					serviceButton.setBackgroundResource(R.drawable.resource_slctr_ds);
					serviceButton.setTextColor(Color.WHITE);
				} else {
					serviceButton.setBackgroundColor(item.getValues().getAsInteger(this.getString(R.string.tc_res_color)));					
					serviceButton.setTextColor(item.getValues().getAsInteger(this.getString(R.string.tc_res_textcolor)).intValue());					
				}
			} else {	
				serviceButton.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
				serviceButton.setBackgroundColor(0x112233);
			}
			
			serviceButton.setText(dispName);
			serviceButton.setMaxLines(1);				
			serviceButton.setPadding(
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			
			serviceButton.setId(btnId++);
			serviceButton.setGravity(Gravity.CENTER);
				
			// The pre-increment makes the descriptions res_1, res_2, and so on, in list order.
			serviceButton.setContentDescription("res_" + ++resourceRowCount);			

			// description TextView settings....						
			ThemeUtils.applyTextStyle(context, label, R.style.dataForm_labelStyle);
			label.setText(dispDesc);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setId(tvId++);
			label.setSingleLine(true);
			label.setEllipsize(TextUtils.TruncateAt.END);
			label.setPadding(
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

			// Applied again after the label's text style, so the availability alpha and color are
			// the last values set.
			applyRowStyle(isFree > 0, serviceButton, label);
			
			clRow.addView(cb, tableRowCbParams);
			clRow.addView(serviceButton, tableRowBtnParams);								
			clRow.addView(label, tableRowBtnParams);				
			
			if(screenWidth > 100 ) 
				clRow.setMinimumWidth(screenWidth);
				
			rowsLayout.addView(clRow, tableRowParams);
			clRow.setBackgroundResource(ThemeUtils.getAttrResourceId(this.activity, R.attr.todoRowBackground));	
			clRow.setClickable(true);
			
			// The button and label do not take clicks, so taps reach the row's own listener.
			serviceButton.setClickable(false);
			label.setClickable(false);
	
			clRow.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent in;
					// The editor is chosen by the separator flag as it was read when the row was
					// built, and the row id is passed to it.
					if(item.getValues().getAsInteger(ResourcesListAct.this.getString(R.string.tc_res_isGroupSeparator)) == 0) {
						in = new Intent(ResourcesListAct.this, ResourceEditAct_dds.class);
					} else {
						in = new Intent(ResourcesListAct.this, ResourceSeparatorAct.class);
					}							
					
					in.putExtra("", item.getId());
					startActivityForResult(in, getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));						
				}				
			});
		}
		rowsLayout.refreshDrawableState();
	
	}
	
	/**
	 * Available rows are fully opaque with white label text. Unavailable rows dim the button to
	 * 0.6 and the label to 0.7 and use gray text.
	 */
	private void applyRowStyle(boolean isEnabled, ServiceButton btn, TextView label ) {		
		if(isEnabled) {
			btn.setAlpha(1.0f);
			label.setAlpha(1.0f);
			label.setTextColor(ThemeUtils.getAttrColor(this.activity, R.attr.textWhiteColor));
		} else {
			btn.setAlpha(0.6f);
			label.setAlpha(0.7f);
			label.setTextColor(ThemeUtils.getAttrColor(this.activity, R.attr.textGrayColor));
		}	
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		// A canceled editor, for example through ResourceSeparatorAct's cancel button, leaves the
		// list as it is; only RESULT_OK triggers a rebuild.
		if(_resultCode != RESULT_OK) return;
		
		populateRows();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds so the minimum row width follows the new screen width.
		populateRows();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyTheme(activity);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resources_list_act);

		rowsLayout = (TableLayout) this.findViewById(R.id.srvcRows_layout);
			
		dbHelper = new DatabaseHelper(this.getApplicationContext());
		
		adHelper = new AdLoader();
		adHelper.load(activity);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {				
		switch ( keyCode ) {        
		// Back reports RESULT_OK to the caller instead of the default canceled result.
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);						
			finish();						
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Building the rows here also refreshes the list each time the screen becomes visible
		// again.
		populateRows();
	}
	
}

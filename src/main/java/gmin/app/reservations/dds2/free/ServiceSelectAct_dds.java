/*
 * Lets the user pick extra services for a reservation and hands the choice back as a list of
 * id:count:amount entries. onCreate reads the duration in milliseconds, the adult and child counts
 * and any earlier selection from the intent into static fields. onStart, and every RESULT_OK
 * return from the service edit screen, rebuilds one row per stored service through rebuildRows.
 * Checkbox, quantity and price edits all update the shared selectedServices list, and each change
 * ends in refreshTotal. refreshTotal serializes the checked rows and asks PriceCalculator for the
 * total. The OK button serializes the checked rows and finishes with that string as the result.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.booking.AdLoader;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.IdValuePair;
import app.booking.PriceCalculator;
import app.booking.PriceLine;
import app.booking.ReservationQueries;
import app.booking.ServiceTable;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.reservation.view.ServiceTotals;

public class ServiceSelectAct_dds extends Activity {

	private DatabaseHelper dbHelper;
	private DatabaseInitializer configHelper;
	private int rowHeight = 48 ;
	Activity activity=this;
	/**
	 * Set in onCreate to a space plus the first token of the payment-units setting, split on
	 * commas or spaces; for example, a setting of "EUR, USD" gives " EUR". It is shown after every
	 * price.
	 */
	String unitSuffix = " "; 
	private AdLoader paymentHelper;
	
	/**
	 * Static, so every instance of this activity shares it, and each onCreate replaces it. Each
	 * entry holds a service id, a count and an amount, where an amount of -1 means no price is
	 * known. Checking a box adds an entry, but unchecking never removes one, so every reader must
	 * also test the checkbox state.
	 */
	private static ArrayList<ServiceTotals> selectedServices;
	/**
	 * Reservation length in milliseconds, taken from the dr extra. It is 0 when the extra is
	 * absent, which leaves every automatic quantity at 0 in rebuildRows and turns off the count
	 * override in serializeSelection.
	 */
	private static long reservationDate=-1;
	private static int adultCount=0;
	private static int childCount=0;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_select_ds_act);
		
		dbHelper = new DatabaseHelper(getApplicationContext());
		configHelper = new DatabaseInitializer(getApplicationContext());
		
		// get the attributes
		reservationDate = getIntent().getLongExtra("dr", 0) ;
		// The header is the services label, then the formatted duration, then the adult and child
		// counts, each count added only when it is positive.
		String periodsCaption = activity.getString(R.string.text_ServicesC).replace(":", "") + " / " ;
		periodsCaption += TimeFormat.formatDuration(activity, reservationDate) ;
		
		adultCount = getIntent().getIntExtra("adc", 0) ;
		childCount = getIntent().getIntExtra("chc", 0) ;
		if(adultCount > 0){
			periodsCaption += " / " + adultCount + " " + getString(R.string.text_AdultsC).replace(":", "").toLowerCase() ;
		}	
		if(childCount > 0){
			periodsCaption += " / " + childCount + " " + getString(R.string.text_ChildrenC).replace(":", "").toLowerCase() ;
		}

		((TextView)findViewById(R.id.hdr_label)).setText(periodsCaption);
		((TextView)findViewById(R.id.hdr_label)).setSingleLine();
		
		// A missing or empty svi extra starts with no selection. Otherwise the entries are parsed
		// from the id:count:amount list.
		if( !getIntent().hasExtra("svi") || getIntent().getStringExtra("svi").isEmpty() ){
			// nothing is selected
			selectedServices = new ArrayList<ServiceTotals>();
		}else{
			// parse services from intent extra
			selectedServices = ReservationQueries.parseServiceEntries(getIntent().getStringExtra("svi")) ;
			// fill in the stored price where no amount was given
			for(int i=0;i<selectedServices.size() ;i++){
				// An amount of -1 marks an entry with no price, so it takes the service's stored
				// price. If the lookup throws, the -1 stays, and rebuildRows later falls back to
				// the stored price for display.
				if(selectedServices.get(i).getAmount()==-1){
					try {
						selectedServices.get(i).setAmount(ServiceTable.getServiceValues(selectedServices.get(i).getServiceId(), activity, dbHelper)
								.getAsDouble(getString(R.string.tc_srvc_price)));
					} catch (Exception e) {
						//
					}
				}
			}
		}

		
		// get units
		unitSuffix = " " + DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
		
		// Request code 20392 is shared with the row click, and an id of -1 opens the edit screen
		// for a new service. Only a RESULT_OK answer makes onActivityResult rebuild the rows.
		findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(activity, ServiceEditAct_dds.class);
				in.putExtra("id", new Long(-1));
				startActivityForResult(in, 20392);
			}
		});
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				returnSelection();
			}
		});
		
		paymentHelper = new AdLoader();
		paymentHelper.load(activity);
	}

	@Override
	protected void onDestroy() {
		// Closes the database helper opened in onCreate, which every query in this activity goes
		// through.
		if (dbHelper != null)	dbHelper.close();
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
	
	/**
	 * Builds the selection string "id:count:amount,..." from the checked services,
	 * taking count and price from the <code>selectedServices</code> member variable.
	 */
	private String serializeSelection(){
		// This local string shadows the selectedServices field, so the inner loop reaches the
		// field through this.selectedServices.
		String selectedServices = ""; 
		double amount = 0;
		// Each child of text_rows_ll is a row wrapper holding the service checkbox and the
		// ServiceRowLayout. Only checked ServiceCheckBox children add an entry.
		for(int i=0; i < ((LinearLayout)findViewById(R.id.text_rows_ll)).getChildCount(); i++ ){
			if(((LinearLayout)findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout){
				LinearLayout row=(LinearLayout)((LinearLayout)findViewById(R.id.text_rows_ll)).getChildAt(i);
				for(int j=0; j < row.getChildCount(); j++) {
					if(row.getChildAt(j) instanceof ServiceCheckBox
					  && ((ServiceCheckBox)row.getChildAt(j)).isChecked() ){
						ServiceCheckBox checkbox = (ServiceCheckBox)row.getChildAt(j) ;
						long serviceId = checkbox.getServiceId();

						if(!selectedServices.isEmpty()){
							selectedServices += "," ;
						}

						int count=0;

						for(ServiceTotals a:this.selectedServices){
							if(a.getServiceId() == serviceId){
								amount = a.getAmount();
								count = a.getCount();
								break;
							}
						}


						// A service missing from the table gives -1 and is left out. When a
						// duration is known, every charge type except N-times writes its
						// charge-type code in the count field. For example, per-hour service 5
						// priced 20 gives "5:-9998:20.0", while N-times service 7 keeps its typed
						// count, as in "7:3:4.5".
						int chargeType = getChargeType(serviceId);
						if (chargeType != -1) {
							if (reservationDate > 0 && chargeType != -9996)
								count = chargeType;
							selectedServices += serviceId + ":" + count + ":" + amount;
						}
					}
				}
			}
		}
		return selectedServices;
	}
	
	/**
	 * Maps a charge-type code to its label: -9997 per day, -9998 per hour, -9999 once, -9996 N
	 * times, and "?" for any other code. The per-person suffix is added when perPerson is set.
	 */
	private String chargeLabel(int chargeType, boolean perPerson){
		String label ;
		switch (chargeType){
		case -9997:
			label = activity.getString(R.string.text_chargePerDay) ;
			break;
		case -9998:
			label = activity.getString(R.string.text_chargePerHour) ;
			break;
		case -9999:
			label = activity.getString(R.string.text_chargeOnce) ;
			break;
		case -9996:
			label = activity.getString(R.string.text_chargeNtimes) ;
			break;
		default:
			label = "?" ;
		}
		return perPerson ? (label + " / " + activity.getString(R.string.text_PerPerson).toLowerCase()) : label ;
	}
	
	/**By service id.
	 */
	private int getChargeType(long serviceId){
		// Reads the full service list from ServiceTable on each call and returns the charge-type
		// column of the matching id, or -1 when no service has that id.
		int r = -1;
		for(IdValuePair a:ServiceTable.getServices(activity,dbHelper)){
			if(a.getId()==serviceId){
				r = a.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
				break;
			}
		}
		
		return r;
		
	}
	
	/**Adjusts other components and calculates total sum and puts it onto text view.*/
	private void onServiceToggled(long serviceId, boolean selected){
		String count= "";
		
		ContentValues serviceAttributes;
		if(selected){
			serviceAttributes = ServiceTable.getServiceValues(serviceId, activity, dbHelper);
			// add to array if not found
			boolean found=false;
			for(ServiceTotals a: selectedServices){
				if(a.getServiceId() == serviceId){
					found=true;
					break;
				}
			}
			// The first check of a service creates an entry with count 0 and amount -1, then tries
			// to replace the -1 with the stored price. If that lookup throws, the -1 stays.
			if(!found){
				ServiceTotals st = new ServiceTotals(serviceId, 0, -1);
				try {
					st.setAmount(ServiceTable.getServiceValues(serviceId, activity, dbHelper).getAsDouble(getString(R.string.tc_srvc_price)));
				} catch (Exception e) {
					//
				}
				
				selectedServices.add(st);
			}

			final boolean perPerson = (-9994  == serviceAttributes.getAsInteger(activity.getString(R.string.tc_srvc_charge_per)));
			
			// The quantity depends on the charge type. N-times shows the stored count, once shows
			// 1, per-hour rounds the duration up to whole hours, and per-day rounds it down to
			// whole days.
			switch(getChargeType(serviceId)){
			case -9996:
				for(ServiceTotals a:selectedServices){
					if(a.getServiceId() == serviceId){
						count=a.getCount()+"";
						break;
					}
				}
				break;
			case -9999:
				count = "1";
				break;					
			case -9998:
				// For example, 5,400,000 ms is 1.5 hours: the fraction is dropped and 1 added,
				// giving 2. An exact 7,200,000 ms stays 2.
				double dcount = ((double)reservationDate/3.6E06);
				dcount = dcount%1>0 ? dcount - (dcount%1) + 1 : dcount;
				count = String.format("%.0f", dcount );
				break;
			case -9997:
				// The int cast truncates, so 129,600,000 ms (1.5 days) gives 1, and anything under
				// a day gives 0.
				count = String.format("%.0f", (double)(int)((double)reservationDate/8.64E07));
				break;
			}
		}
		
		// On uncheck, count stays empty, so the quantity field of that row is cleared while the
		// entry in selectedServices is kept. Setting a QuantityEditText's text fires its
		// TextWatcher, which writes a parsed count back and ignores empty text.
		for(int i=0; i < ((LinearLayout)findViewById(R.id.text_rows_ll)).getChildCount(); i++ ){
			// The ServiceRowLayout sits one level down, after the checkbox in each row wrapper.
			if(((LinearLayout)((LinearLayout)findViewById(R.id.text_rows_ll)).getChildAt(i)).getChildAt(1) instanceof ServiceRowLayout){
				
				// if row ll contains service with given id, set values on controls contained
				ServiceRowLayout row=(ServiceRowLayout)((LinearLayout)((LinearLayout)findViewById(R.id.text_rows_ll)).getChildAt(i)).getChildAt(1);
				if( row.getServiceId() == serviceId){
					// set the quantity text; empty when the service is not checked
					for(int j=0; j < row.getChildCount(); j++) {
						if(row.getChildAt(j) instanceof QuantityTextView){
							((QuantityTextView)row.getChildAt(j)).setText(count);
						}else if (row.getChildAt(j) instanceof QuantityEditText){
							((QuantityEditText)row.getChildAt(j)).setText(count);
						}
					}
				}
			}
		}

		// Recalculated even on uncheck, so the unchecked service drops out of the total.
		refreshTotal();
	}
	
	/**
	 * Sends the serialized checked rows back in the svi extra with RESULT_OK and closes the
	 * activity.
	 */
	private void returnSelection(){
		ContentValues cv = new ContentValues();
		cv.put(activity.getString(R.string.tc_rsv_srvcs), serializeSelection() );
		Intent iii = new Intent();
		iii.putExtra("svi", serializeSelection());

		setResult(RESULT_OK, iii);
		this.finish();
	}

	/**Creates one row per service: checkbox, quantity, name, price, payment unit and charge type.
	 * */
	private void rebuildRows(){
		// llp fills the width, llpm spaces the inner views of a row, llpmCb pads the checkbox, and
		// llpm0 gives the spacer checkbox a width of one pixel.
		LinearLayout.LayoutParams llp  = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 0, 0, 0);
		llp.gravity=Gravity.CENTER_VERTICAL;		

		
		LinearLayout.LayoutParams llpm  = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llpm.setMargins(
				this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				2*this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				2*this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) );
		llpm.gravity=Gravity.CENTER_VERTICAL;	
		
		LinearLayout.LayoutParams llpmCb  = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llpmCb.gravity=Gravity.CENTER_VERTICAL;
		llpmCb.setMargins((int)(1.3f * this.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)),
				0,
				(int)(1.3f * this.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)),
				0);

		LinearLayout.LayoutParams llpm0  = new LinearLayout.LayoutParams(1, LayoutParams.WRAP_CONTENT);
		llpm0.setMargins(0,0,0,0);
		llpm0.gravity=Gravity.CENTER_VERTICAL;		
		
		final LinearLayout text_rows_ll = ((LinearLayout)findViewById(R.id.text_rows_ll));
		// services the user has unchecked on the current rows stay unchecked after the rebuild
		final ArrayList<Long> uncheckedIds = new ArrayList<Long>();
		// Reads the unchecked state from the rows about to be removed. Without this, a service the
		// user unchecked would be checked again just because it still has an entry in
		// selectedServices. On the first build there are no rows, so the list stays empty.
		for(int i=0; i < text_rows_ll.getChildCount(); i++){
			View c = ((LinearLayout)text_rows_ll.getChildAt(i)).getChildAt(0);
			if(c instanceof ServiceCheckBox && !((ServiceCheckBox)c).isChecked()){
				uncheckedIds.add(((ServiceCheckBox)c).getServiceId());
			}
		}
		((LinearLayout)findViewById(R.id.qty_rows_ll)).removeAllViews();
		text_rows_ll.removeAllViews();
		
		final int cbResID = ThemeUtils.resolveResourceId(activity, R.attr.cb_custom);
		
		for(final IdValuePair apair:ServiceTable.getServices(activity,dbHelper)){

			// get serviceID and services values
			final int chargeType = apair.getValues().getAsInteger(activity.getString(R.string.tc_srvc_charge_type));
			final boolean perPerson = (-9994  == apair.getValues().getAsInteger(getString(R.string.tc_srvc_charge_per)));
			
			
			// isEnabled checkbox
			final ServiceCheckBox cbox = new ServiceCheckBox(activity, apair.getId()) ;
			cbox.setButtonDrawable(cbResID);

			cbox.setPadding(0,0,0,0);
			// A box starts checked only if its service has an entry and was not among the
			// unchecked ids. This runs before the listener is attached, so building the rows never
			// calls onServiceToggled.
			for(ServiceTotals sa:selectedServices){
				if(sa.getServiceId() == apair.getId()){
					cbox.setChecked(!uncheckedIds.contains(apair.getId()));
					break;
				}
			}
			
			// Disabled services are forced unchecked and cannot be toggled, even when the incoming
			// selection lists them.
			if (apair.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) {
				cbox.setChecked(false);
				cbox.setEnabled(false);
			}
			
			cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onServiceToggled(cbox.getServiceId(), isChecked);
				}
			});
			
			
			// narrow spacer checkbox
			
			CheckBox cbox0 = new CheckBox(activity);
			cbox0.setButtonDrawable(cbResID);
			cbox0.setMaxWidth(1);
			
			cbox0.setPadding(0,0,0,0);
			// compute quantity
			double dqty=0;
			
			// Without a positive duration every quantity stays 0, including the N-times count
			// shown in the edit field.
			if(reservationDate>0){				
				switch(chargeType){
				case -9999:
					dqty=1;
					break;
				case -9997:
					// full days only
					dqty=(int)((double)reservationDate/8.64E07);
					break;
				case -9998:
					dqty = ((double)reservationDate/3.6E06);
					dqty = dqty%1>0 ? dqty - (dqty%1) + 1 : 	dqty;
					break;
				case -9996:
					int t=0;
					for(ServiceTotals a:selectedServices){
						if(a.getServiceId() == apair.getId()){
							t=a.getCount();
							break;
						}
					}
					dqty = t ;
					break;
				}
			}
			
			// Uses one decimal only for a fractional quantity; otherwise a whole number, so 2.0
			// shows as "2".
			final String qty="" + String.format(dqty%1>0 ? "%.1f" : "%.0f", dqty);
			
			QuantityTextView qtyT = new QuantityTextView(activity, apair.getId());
			ThemeUtils.applyTextStyle(activity, qtyT, R.style.textInput_style);
			qtyT.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
			qtyT.setBackgroundResource(R.drawable.daily_periods_row_selector);
			qtyT.setSingleLine();
			qtyT.setEms(3);
			qtyT.setGravity(Gravity.CENTER);
			qtyT.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
					activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV));

			// The read-only quantity shows only for a checked service that is not N-times. The
			// editable field below serves N-times services, and only one of the two is added to
			// the row.
			if(cbox.isChecked() && chargeType != -9996){
				qtyT.setText("" + qty);
			}else{
				qtyT.setText("" );
			}

			final QuantityEditText qtyE = new QuantityEditText(activity, apair.getId());
			qtyE.setSingleLine();
			qtyE.setEms(3); 
			qtyE.setInputType(InputType.TYPE_CLASS_NUMBER);
			qtyE.setGravity(Gravity.CENTER);
			if(cbox.isChecked() && chargeType == -9996){
				qtyE.setText("" + qty);
			}else{
				qtyE.setText("");
			}
			
			qtyE.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Empty text leaves the count unchanged, while text that fails to parse sets
					// the count to 0. Only an existing entry is updated; without one, only the
					// total is refreshed.
					if(s.toString() == null || s.toString().isEmpty()){
						return;
					}
					int x=0;
					try{
						x=Integer.parseInt(s.toString());
					}catch(Exception e){
						//
					}

					for(int i=0;i<selectedServices.size();i++){
						if (selectedServices.get(i).getServiceId() == qtyE.getServiceId()){
							selectedServices.get(i).setCount(x);
							break;
						}
					}

					refreshTotal();
				}
			});

			// hidden EditText, not added to the row
			EditText qtyT0 = new EditText(activity);
			ThemeUtils.applyTextStyle(activity, qtyT0, R.style.textInput_style);
			qtyT0.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
			qtyT0.setSingleLine();
			qtyT0.setBackgroundResource(R.drawable.edit_text_selector);
			qtyT0.setText("");
			qtyT0.setVisibility(EditText.INVISIBLE);
			
			// service name
			TextView tview=new TextView(activity);
			ThemeUtils.applyTextStyle(activity, tview, R.style.textInput_style);
			tview.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
			
			if(apair.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0 ){
				tview.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textGrayColor));
			}
			
			tview.setSingleLine();
			tview.setText(apair.getValues().getAsString(activity.getString(R.string.tc_srvc_name)) + "  ");

			// get price from selectedServices, if not found use default price
			double current_price = -1;

			// A price typed earlier or received in the svi extra takes precedence over the stored
			// price.
			for(ServiceTotals a: selectedServices){
				if(a.getServiceId()==apair.getId()){
					current_price = a.getAmount();
					break;
				}
			}
			// An entry whose amount is still -1 also falls back to the stored price.
			if (current_price == -1) {
				current_price = apair.getValues().getAsDouble(this.activity.getString(R.string.tc_srvc_price));
			}

			// Uses two decimals only for a fractional price, so 12.5 shows as "12.50" and 12 as
			// "12". String.format follows the default locale, which may use a comma.
			String ndf = current_price%1 != 0 ? "%.2f" : "%.0f";

			final EditText qtyT2 = new EditText(activity);
			qtyT2.setBackgroundResource(ThemeUtils.resolveResourceId(activity,  R.attr.textInputBackground));
			ThemeUtils.applyTextStyle(activity, qtyT2, R.style.textInput_style);
			qtyT2.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r3));
			qtyT2.setSingleLine();
			
			// format number
			qtyT2.setText( "  " + String.format(ndf, current_price));
			// custom color if ne standard
			try {
				// The text turns blue when the shown price differs from the stored one.
				qtyT2.setTextColor( ! (current_price == apair.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))) ? 
						ThemeUtils.resolveColor(activity, R.attr.textBlueColor) : 
						ThemeUtils.resolveColor(activity, R.attr.textColor_r3) );
			} catch (Exception e) {
				//
			}
			qtyT2.setMinEms(3);
			qtyT2.setGravity(Gravity.CENTER);
			qtyT2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			qtyT2.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try{
						// set color to blue if not identical to DB value
						qtyT2.setTextColor( ! (Double.parseDouble(s.toString().replace(",", ".")) == apair.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))) ? 
								ThemeUtils.resolveColor(activity, R.attr.textBlueColor) : 
								ThemeUtils.resolveColor(activity, R.attr.textColor_r3) );
					}catch(Exception xx){
						// invalid number, try again
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					double x=0;
					try{
						// Commas become dots before parsing, and Double.parseDouble ignores the
						// leading spaces added above. The amount goes to the entry found through
						// qtyE's id, which equals this row's service id. Unparsable text leaves
						// the amount unchanged.
						x=Double.parseDouble(s.toString().replace(",", "."));

						// set
						for(int i=0;i<selectedServices.size();i++){
							if (selectedServices.get(i).getServiceId() == qtyE.getServiceId()){
								selectedServices.get(i).setAmount(x);
								break;
							}
						}

						refreshTotal();
					}catch(Exception xx){
						// invalid number, try again
					}
				}
			});
			
			qtyT2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus loss, dots become commas in the shown text. This fires the watcher
					// again, which turns them back into dots for parsing, so the amount is
					// unchanged.
					if( ! hasFocus){
						qtyT2.setText(qtyT2.getText().toString().replace(".", ","));
					}
					
				}
			});

			TextView tview2=new TextView(activity);
			ThemeUtils.applyTextStyle(activity, tview2, R.style.textInput_style);
			tview2.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r3));
			tview2.setSingleLine();
			// Unit label after the price, using the suffix read in onCreate.
			tview2.setText( "" + unitSuffix);

			// charge type description
			TextView tviewCharge = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, tviewCharge, R.style.textInput_style);
			tviewCharge.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textColor_r2));
			tviewCharge.setSingleLine();
			// Charge-type label, with the per-person suffix when the service's charge_per column
			// holds -9994.
			tviewCharge.setText("  "+ chargeLabel(chargeType, perPerson));

			// rows
			
			ServiceRowLayout rowCb = new ServiceRowLayout(activity, apair.getId());
			rowCb.setOrientation(LinearLayout.HORIZONTAL);
			rowCb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			rowCb.setPadding(0, 0, 0, 0);

			
			
			// Holds quantity, name, price, unit, charge label and spacer in that order.
			// onServiceToggled expects it to be the second child of its wrapper.
			ServiceRowLayout row = new ServiceRowLayout(activity, apair.getId());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			row.setPadding(this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					0,
					this.activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					0);
			row.setBackgroundResource(R.drawable.td_row_selector);
			
			////// add objects to row //////
			
			if(chargeType == -9996){
				// N-times services get the editable count; all other types get the computed
				// read-only quantity.
				row.addView(qtyE, llpm);
			}else{
				row.addView(qtyT, llpm);
			}
			row.addView(tview, llpm);
			row.addView(qtyT2, llpm);
			row.addView(tview2, llpm);
			row.addView(tviewCharge,llpm);
			row.addView(cbox0, llpm0);
			
			// Wrapper with the checkbox at index 0 and the service row at index 1. rebuildRows and
			// onServiceToggled read these positions directly.
			LinearLayout trow = new LinearLayout(activity);
			trow.setOrientation(LinearLayout.HORIZONTAL);
			trow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			trow.addView(cbox, llpmCb);
			trow.addView(row, llp);

			text_rows_ll.addView(trow, llp);

			////// open new activity upon click //////
			
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// open Service activity in edit mode
					Intent in = new Intent(activity, ServiceEditAct_dds.class);
					// Clicking a row opens the edit screen for that service; a RESULT_OK return
					// rebuilds all rows.
					in.putExtra("id", apair.getId());
					startActivityForResult(in, 20392);
				}
			});

		}

		// Shows the total for the rows just built, since the listeners were attached after the
		// initial check states.
		refreshTotal();
	}
	
	/**
	 * Builds the same id:count:amount list as serializeSelection, but always with the stored
	 * count. It passes the list with the duration and guest counts to
	 * PriceCalculator.buildPriceLines and shows the description of the line named "S00R00U00N" as
	 * the total. With nothing checked, the total is empty.
	 */
	private void refreshTotal(){
		PriceCalculator pc=new PriceCalculator();
		String total = "";
		String servicesString = "";

		for(int i=0; i < ((LinearLayout)findViewById(R.id.text_rows_ll)).getChildCount(); i++ ){
			if(((LinearLayout)findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout){
				LinearLayout row=(LinearLayout)((LinearLayout)findViewById(R.id.text_rows_ll)).getChildAt(i);
				for(int j=0; j < row.getChildCount(); j++) {
					if(row.getChildAt(j) instanceof ServiceCheckBox){
						ServiceCheckBox checkbox = (ServiceCheckBox)row.getChildAt(j) ;
						if(checkbox.isChecked()){
							long serviceId = checkbox.getServiceId();
							
							// get count and amount 
							int count=0;
							double amount=0;
							for(ServiceTotals a:selectedServices){
								if(a.getServiceId() == serviceId){
									count=a.getCount();
									amount = a.getAmount();
									break;
								}
							}
							
							if( !servicesString.isEmpty() ){
								servicesString += ",";
							}
							servicesString += serviceId + ":" + count + ":" + amount;
						}
					}
				}
			}
		}

		if( !servicesString.isEmpty() ){
			for(PriceLine pricelines2:pc.buildPriceLines(activity, dbHelper, servicesString, reservationDate, adultCount, childCount)){
				if(pricelines2.getName().equals("S00R00U00N")){
					total = pricelines2.getDescription();
				}
			}
		}
		((TextView)findViewById(R.id.sum_time_tv)).setText(activity.getString(R.string.text_PriceC));
		((TextView)findViewById(R.id.sum_price_tv)).setText(total.trim());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including the return from the edit screen, so the rows always
		// reflect the current service table.
		rebuildRows();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);		
		// A cancelled or failed edit keeps the current rows and their unsaved quantity and price
		// edits.
		if(RESULT_OK != resultCode){
			return;
		}
		rebuildRows();
	}	
	
	

/**
 * Checkbox carrying its row's service id, which is read back when serializing, totalling and
 * keeping unchecked states across rebuilds.
 */
class ServiceCheckBox extends CheckBox{
	private long serviceId;
	
	public ServiceCheckBox(Context context, long sid) {
		super(context);
		serviceId=sid;
	}

	public long getServiceId(){
		return serviceId;		
	}
}

/**
 * Found by its class in onServiceToggled; it stores its service id but has no getter.
 */
class QuantityTextView extends TextView{
	private long serviceId;
	
	public QuantityTextView(Context context, long sid) {
		super(context);
		serviceId=sid;
	}
}

/**
 * Editable quantity for N-times services. Its id lets both TextWatchers find the matching
 * selectedServices entry.
 */
class QuantityEditText extends EditText{
	private long serviceId;
	
	public QuantityEditText(Context context, long sid) {
		super(context);
		serviceId=sid;
		
		this.setTextAppearance(R.style.textInput_style);
		this.setTextColor(ThemeUtils.resolveColor(context, R.attr.textWhiteColor));
		this.setBackgroundResource(ThemeUtils.resolveResourceId(context, R.attr.textInputBackground));
	}

	public long getServiceId(){
		return serviceId;		
	}
}

/**
 * Row container tagged with its service id, which onServiceToggled compares to find the row whose
 * quantity it sets.
 */
private class ServiceRowLayout extends LinearLayout {
	private long serviceId;
	
	public ServiceRowLayout(Context context, long sid) {
		super(context);
		serviceId = sid;
	}
	
	public long getServiceId(){
		return serviceId;		
	}	
}

};

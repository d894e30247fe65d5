/*
 * Runs the main reservation calendar screen: a day or week grid of reservation rows per resource,
 * a strip of cached reservations in cache_layout, and popup menus that add, edit, move, copy,
 * delete or contact reservations. The lifecycle order matters. onCreate sets up the database
 * helpers, the date and the employee filter. onStart loads config and builds the resource buttons
 * into the shared rowDataMap, and onResume rebuilds the cache queue and redraws the calendar for
 * the selected date and employee. Popups record the tapped view in selectedAppointmentView or
 * currCacheAnchorView; handleAppointmentMenuClick, the confirm callbacks and
 * handleFreePlaceMenuClick read it back, write through ReservationQueries or
 * ReservationStatusUpdater, then redraw through ReservationCalendar.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import todolist.PopupDialogs;
import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;
import gmin.app.reservations.dds2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.dds2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;
import app.booking.AdBannerHelper;
import app.booking.AdFreeCheck;
import history.AdLoadTask;
import app.booking.AdLoader;
import app.booking.AlarmScheduler;
import app.booking.ConfirmDialog;
import app.booking.ContactPickerDialog;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.DbTriggers;
import app.booking.EmployeeButtonAnimator;
import app.booking.EmployeeDb;
import app.booking.EmployeePicker;
import history.OptionsMenuPopup;
import app.booking.PermissionHelper;
import app.booking.PhoneActions;
import app.booking.ReservationQueries;
import history.ReservationStatusUpdater;
import app.booking.ReservationTimer;
import app.booking.ResourceCache;
import app.booking.ResourceDao;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import app.booking.WhatsAppSender;
import popup.PopupBuilder;
import rating.RatingPrompt;
import app.reminder.ClientSmsNotifier;
import app.reminder.ReminderScheduler;
import views.CacheButton;
import app.reservation.view.GradientPathButton;

import java.util.Calendar;
import java.util.HashMap;

public class CsAppMl22Activity extends Activity{

	private boolean reloadPending = false;
	/**
	 * Theme id recorded in onCreate. It is static, so every instance of this activity shares it.
	 * onStart and onActivityResult compare it with the current theme id and restart the activity
	 * when the two differ.
	 */
	private static int savedThemeId;
	private final Activity activity = this;
	/**
	 * Created in onCreate or onResume only when ads are shown, otherwise null, so every use is
	 * guarded. onKeyDown reads its pendingCount to decide whether Back finishes the activity.
	 */
	AdLoadTask adLoadTask;
	private AdView adView;
	private Integer spareInteger1 = null, spareInteger2 = null;
	/**
	 * Created in onCreate and passed only to buildResourceButtons; refreshCalendar and
	 * buildCacheQueue get uiHandler instead.
	 */
	private Handler handler = null;
	/**
	 * Static map returned by ReservationCalendar.buildResourceButtons and handed back to every
	 * refreshCalendar call. It is rebuilt whenever resources, configuration or the scale divider
	 * change: in onStart, in onActivityResult for config and resource replies, and by the
	 * month-view option.
	 */
	private static HashMap<Long,Integer> rowDataMap = new HashMap<Long,Integer>();

	// Variables
    String text = "";

    /**
     * Configuration snapshot loaded in onCreate and reloaded in onStart, where numDaysToShow is
     * read from it.
     */
    ContentValues appSettings = null;
    /**
     * Selected date in Calendar terms: MONTH is zero-based and DATE is the day of the month. The
     * year stays -1 until onCreate fills the date from the launch intent or from today.
     */
    int selectedYear=-1;
    int selectedMonth=-1;
    int selectedDay=-1;
    
    /**
     * Employee filter, where -1 means all employees. It is static and so outlives an instance, but
     * onCreate resets it to -1, and selectEmployee falls back to -1 whenever the employee row
     * cannot be loaded.
     */
    private static long selectedEmployeeId = -1;
    private EmployeeButtonAnimator employeeFilter;

    
    final private Activity thisActivity = this;
    Intent launchIntent = null;
    DatabaseHelper dbHelper;
    DatabaseInitializer settings;
    /**
     * Timer registered through setActiveListener; may be null. It is stopped on pause, on destroy,
     * on a date shift, by Back and by the footer button.
     */
    ReservationTimer activeListener;
    Handler uiHandler = new Handler();
    
    Button dateButton;
    /**
     * numDaysToShow is read from config in onStart. daysPerView is fixed there at 7 and is the
     * step that shiftDate uses in week mode.
     */
    int numDaysToShow;
    int daysPerView;
    int gridDayMode;
    /**
     * Set by showAppointmentSimpleMenuPopup. handleAppointmentMenuClick and
     * deleteAppointmentCallback read its rowId for hour-item actions, so that popup must have been
     * shown first.
     */
    GradientPathButton selectedAppointmentView;
    /**
     * Set by showCachedReservationMenuPopup through setCurrCachePopupMenuAnchorView. Cache-item
     * actions and deleteCacheCallback read its rowId.
     */
    CacheButton currCacheAnchorView;


    
    
    //*********************************
    //** HANDLERS
    //*********************************
    final Callback employeePickCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Expects msg.obj to hold a Long employee id. A null obj does nothing. A non-Long obj
			// makes the cast throw, the empty catch swallows the exception, and the filter is left
			// unchanged.
			if (null != msg.obj){
				try{
					selectEmployee((Long)msg.obj,true);
				}catch(Exception e){}
			}
			return true;
		}
	}; 
    final Callback ignoreCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int selectedId = msg.arg1;
			return true;
		}
	}; 
	final Callback searchMenuCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Maps the button id chosen in the search dialog to a child activity. Replies come
			// back through onActivityResult, which reads only a new date from them.
			switch(msg.arg1){
				case (R.id.searchbyname_btn):
					startActivityForResult(new Intent(CsAppMl22Activity.this, SearchRsv_v2.class), 
							getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;
				case (R.id.searchbytext_btn):
					Intent it = new Intent(CsAppMl22Activity.this, SearchRsv_v2.class);
					it.putExtra("",SearchRsv_v2.SEARCH_MODE_TEXT);
					startActivityForResult(it, 
							getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;
				case (R.id.searchbysrvc_btn):
				case R.id.searchbygroup_btn:
				case R.id.searchbyemployee_btn:
					// The three resource searches share one activity and differ only in an int
					// extra: service 0, group 1, employee 2.
					Intent it2 = new Intent(CsAppMl22Activity.this, SearchResourceReservationAct.class);
					if(R.id.searchbyemployee_btn==msg.arg1){
						it2.putExtra("",2);
					}else if(R.id.searchbysrvc_btn==msg.arg1){
						it2.putExtra("",0);
					}else if(R.id.searchbygroup_btn==msg.arg1){
						it2.putExtra("",1);
					}
					startActivityForResult(it2, 
							getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID));
					break;
			}
			return true;
		}
	}; 
	final Callback optionsMenuCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Dispatches the id chosen in the options popup, which is opened by gap_view1 or
			// onCreateOptionsMenu.
			switch(msg.arg1){
				case(R.id.app_opt_settings):
					startActivityForResult(new Intent(CsAppMl22Activity.this,AppConfigActivity.class), 
							getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID));
					break;
				case R.id.app_opt_search:
					// Search opens a second popup, anchored at the date button, whose choice is
					// routed to searchMenuCallback.
					PopupDialogs.show(thisActivity,searchMenuCallback,R.layout.app_opt_search_sel_dlg,new int[]{},
							thisActivity.getString(R.string.text_search),Gravity.CENTER,findViewById(R.id.date_buttonH));
					break;
				case(R.id.app_opt_customers):
					startActivityForResult(new Intent(CsAppMl22Activity.this,CustomersActivity.class), 
							getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
					break;
				case(R.id.app_opt_employee):
					startActivityForResult(new Intent(CsAppMl22Activity.this,EmployeesListAct.class), 
							getResources().getInteger(R.integer.EMPLOYEES_LIST_ACTIVITY_ID));
					break;
				case R.id.app_opt_save2file: {
					// Hands the current date and employee filter to the report item picker.
					Intent it = new Intent(thisActivity, SelRsvItems4rptDlg.class);
					it.setAction(Intent.ACTION_PICK);
					it.putExtra("",selectedYear);
					it.putExtra("",selectedMonth);
					it.putExtra("",selectedDay);
					it.putExtra("",selectedEmployeeId);
					startActivityForResult(it, 17482);
					}break;
				case R.id.app_opt_monthView: {
					SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Cycles the stored scale divider 1 -> 1.5 -> 2 -> 1; a stored value outside
					// these three is written back unchanged. For example, 1.5 becomes 2 and is
					// committed before the grid is rebuilt.
					float divider = prefs.getFloat(getString(R.string.shPref_scaleDivider), 1f);
					if(1f==divider){
						divider = 1.5f;
					}else if(1.5f==divider){
						divider = 2f;
					}else if(2f==divider){
						divider = 1f;
					}
					editor.putFloat(getString(R.string.shPref_scaleDivider), divider);
					editor.commit();
					// The resource buttons are rebuilt before refreshCalendar so that the redraw
					// uses the new scale and the fresh rowDataMap.
					rowDataMap = ReservationCalendar.buildResourceButtons(
							thisActivity, dbHelper, settings, handler, selectedEmployeeId);
					ReservationCalendar.refreshCalendar(
							thisActivity, dbHelper, settings, uiHandler, selectedYear, selectedMonth, selectedDay
							, rowDataMap, selectedEmployeeId);
					}break;
				case R.id.app_opt_grpmsg:{
					Intent it = new Intent(thisActivity, MassMessageActivity2.class);
					it.setAction(Intent.ACTION_PICK);
					startActivity(it);
					// Returns directly, with the same true the switch gives after a break.
					return true;
					}
				case R.id.app_opt_tasks:
					startActivityForResult(new Intent(CsAppMl22Activity.this,ToDoTasksActivity.class), 
							getResources().getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID));
					break;
			}
			return true;
		}
	}; 
	Callback deleteAppointmentCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Acts only on the confirm dialog's OK button; any other button returns without
			// touching data.
			if(msg.arg1!=R.id.ok_btn){
				return false;
			}
			// The steps run in this order: notify clients, mark the row completed, reprocess
			// reminders, reschedule alarms from the current time, then rebuild the cache strip and
			// redraw the calendar.
			ClientSmsNotifier.notifyClients(
					selectedAppointmentView.rowId, 2, thisActivity, dbHelper);
			
			ReservationStatusUpdater updater = new ReservationStatusUpdater(getApplicationContext(), dbHelper);
			updater.markCompleted(selectedAppointmentView.rowId);
			ReminderScheduler rs = new ReminderScheduler();
			rs.processReminders(getApplicationContext(), dbHelper);
			AlarmScheduler as2 = new AlarmScheduler();
			as2.schedule(activity, System.currentTimeMillis(), 2);
			
			// Refresh the calendar
			ReservationCalendar.buildCacheQueue(
					thisActivity, dbHelper, settings, uiHandler);
			ReservationCalendar.refreshCalendar(
					thisActivity, dbHelper, settings, uiHandler, selectedYear, selectedMonth, selectedDay
					, rowDataMap, selectedEmployeeId);
			
			return false;
		}
	};
	
	Callback deleteCacheCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.arg1!=R.id.ok_btn){
				return false;
			}
			// A cached item is only marked completed. Unlike the appointment delete, no client
			// notice is sent and reminders and alarms are not recomputed before the redraw.
			ReservationStatusUpdater updater = new ReservationStatusUpdater(getApplicationContext(), dbHelper);
			updater.markCompleted(currCacheAnchorView.rowId);
			
			ReservationCalendar.buildCacheQueue(
					thisActivity, dbHelper, settings, uiHandler);
			ReservationCalendar.refreshCalendar(
					thisActivity, dbHelper, settings, uiHandler, selectedYear, selectedMonth, selectedDay
					, rowDataMap, selectedEmployeeId);
			
			return false;
		}
	};

    
    
    
    //***********************************************
    //*** PRIVATE
    //***********************************************
	private int getKeepDays(){
		// Maps the keep-days config value to the retention period used by the purge in onDestroy:
		// DAY gives 1, the week constant 7, MONTH 31, YEAR 365 and ALWAYS -1. Any other value
		// leaves 0.
		final String KEEP_DAY   = "DAY";
		final String KEEP_WEEK  = "";
		final String KEEP_MONTH = "MONTH";
		final String KEEP_YEAR  = "YEAR";
		final String KEEP_ALWAYS= "ALWAYS";
		
		String keepSetting = DatabaseInitializer.readConfigValue(activity, getString(R.string.app_cfg_param_keep_days));
		int keepDays = 0;
		if(keepSetting.equals(KEEP_DAY)){
			keepDays = 1;			
		}else if(keepSetting.equals(KEEP_WEEK)){
			keepDays = 7;			
		}else if(keepSetting.equals(KEEP_MONTH)){
			keepDays = 31;			
		}else if(keepSetting.equals(KEEP_YEAR)){
			keepDays = 365;			
		}else if(keepSetting.equals(KEEP_ALWAYS)){
			keepDays = -1;			
		}
		
		return keepDays;
	}
	
    /**
     * Reopens the menu for selectedAppointmentView only if its reservation row still loads. It
     * returns false and shows nothing when the row is gone.
     */
    private boolean showSelectedAppointmentMenu(){
		ContentValues values = ReservationQueries.getReservationValues(
				selectedAppointmentView.rowId, thisActivity, dbHelper);
		if(null == values || values.size()==0){
			return false;
		}
		showAppointmentSimpleMenuPopup(selectedAppointmentView);
		return true;
    }
	//**************************
	// APPOINTMENT BUTTON MENU
	//**************************
	public boolean handleAppointmentMenuClick(View view){
		// Hour-item menu ids act on selectedAppointmentView and every other id acts on
		// currCacheAnchorView, so the matching popup must already have set that field.
		long rowId;
		if(view.getId()==    R.id.hour_item_menu_edit
				|| view.getId()==R.id.hour_item_menu_move2cache
				|| view.getId()==R.id.hour_item_menu_copy2cache
				|| view.getId()==R.id.hour_item_menu_call
				|| view.getId()==R.id.hour_item_menu_send_sms
				|| view.getId()==R.id.hour_item_menu_send_email
				|| view.getId()==R.id.hour_item_menu_delete){
			rowId = selectedAppointmentView.rowId;
		}else{
			rowId = currCacheAnchorView.rowId;
		}
		ContentValues values = ReservationQueries.getReservationValues(
				rowId, thisActivity, dbHelper);
		Calendar calWrk = Calendar.getInstance();
		if(null!=values && values.size()>0){
			calWrk.setTimeInMillis(values.getAsLong(
					thisActivity.getString(R.string.tc_reservFromTs)));
		}
		// Before any action the reservation's user is synced through UserRepository; a row that
		// fails to load skips the sync.
		if(null!=values && values.size()>0){
			Long userId = values.getAsLong(thisActivity.getString(R.string.tc_reservation_user_id));
			UserRepository.syncUser( userId
					, thisActivity, dbHelper);
		}
		switch(view.getId()){
		//**** HOUR ITEM ******
			case(R.id.hour_item_menu_move2cache):{
				// Move back to cache
				ClientSmsNotifier.notifyClients(
						rowId, 2, thisActivity, dbHelper);
				
				// Moving to the cache keeps the same row and only changes its state to
				// APPOINTMENT_STATE_IN_CACHE. Clients are notified first, then reminders and
				// alarms are recomputed as in the delete path.
				ReservationStatusUpdater updater = new ReservationStatusUpdater(getApplicationContext(), dbHelper);
				updater.setStatus(rowId, getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
				
				ReminderScheduler rs = new ReminderScheduler();
				rs.processReminders(getApplicationContext(), dbHelper);
				AlarmScheduler as2 = new AlarmScheduler();
				as2.schedule(activity, System.currentTimeMillis(), 2);
				
				ReservationCalendar.buildCacheQueue(
						thisActivity, dbHelper, settings, uiHandler);
				ReservationCalendar.refreshCalendar(
						thisActivity, dbHelper, settings, uiHandler, selectedYear, selectedMonth, selectedDay
						, rowDataMap, selectedEmployeeId );
				} return true;
			// Edit serves both hour and cache items: the row id goes to AddReservationActivity
			// under appointment_db_id, and the reply returns to onActivityResult.
			case R.id.hour_item_menu_edit:
			case R.id.cache_item_menu_edit:
				Intent it0 = new Intent(CsAppMl22Activity.this, AddReservationActivity.class);
				it0.putExtra("appointment_db_id", rowId);
				startActivityForResult(it0,getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				return true;
			case R.id.hour_item_menu_copy2cache:{
				// Copy current appointment to cache
				values.remove("");
				// A copy becomes a new row. The loaded values get state IN_CACHE and price id -1,
				// then insertReservation writes them, and the original appointment stays on the
				// calendar.
				values.remove(getApplicationContext().getResources().getString(R.string.tc_reservation_state));
				values.put(getApplicationContext().getResources().getString(R.string.tc_reservation_state), 
						getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
				values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_res_price_id), 
						-1L);
				ReservationQueries.insertReservation(values, thisActivity, dbHelper);
				ReservationCalendar.buildCacheQueue(
						thisActivity, dbHelper, settings, uiHandler);
				ReservationCalendar.refreshCalendar(
						thisActivity, dbHelper, settings, uiHandler, selectedYear, selectedMonth, selectedDay
						, rowDataMap, selectedEmployeeId );
				} return true;
			// These ids reopen the appointment menu instead of performing an action.
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:
				showSelectedAppointmentMenu();
				break;
			case R.id.hour_item_menu_delete:
				// Deletion waits for a confirm dialog anchored at the date button;
				// deleteAppointmentCallback does the work when OK is pressed.
				ConfirmDialog.show((Button)findViewById(R.id.date_buttonH)
					, "?","",deleteAppointmentCallback, false);
				break;
	
	//*** CACHE ITEM ********
			case R.id.cache_item_menu_delete:
				// Cache deletion uses the same confirm dialog, but with deleteCacheCallback.
				ConfirmDialog.show((Button)findViewById(R.id.date_buttonH)
					, "?","",deleteCacheCallback, false);
				break;
			default: {
			}
		}

		// Returns true for every id, including unknown ones.
		return true;
	}
	//**************************
	// FREE PLACE MENU
	//**************************
	public boolean handleFreePlaceMenuClick(View view
											, int year
											, int month
											, int day
											, int hourOfDay
											, int min
												, long serviceId
												, String serviceName){
		// Read on every call, so a mode change in settings takes effect at once. Integer.parseInt
		// throws NumberFormatException if the stored text is not a number.
		int dayOrWeekModeNBool = Integer.parseInt(
				settings.getConfigValue(thisActivity.getString(R.string.appParam_dayOrWeeksMode))); // 0 - day mode, 1 - week mode
		switch(view.getId()){
			// Add passes the tapped slot's date, time and service to AddReservationActivity.
			case R.id.free_place_menu_add:	
				Intent it9 = new Intent(CsAppMl22Activity.this, AddReservationActivity.class);
				it9.putExtra("year",year);
				it9.putExtra("month",month);
				it9.putExtra("day",day);
				it9.putExtra("hour",hourOfDay);
				it9.putExtra("mins",min);
				it9.putExtra("",serviceId);
				it9.putExtra("",serviceName);
				startActivityForResult(it9,getApplicationContext().getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				break;
            case R.id.free_place_menu_put_from_cache: case R.id.free_place_menu_copy_from_cache: {
            	Resources res = getResources();
				LinearLayout cacheLl = (LinearLayout)findViewById(R.id.cache_layout);
				// There is nothing to put or copy when the cache strip is empty.
				if(0==cacheLl.getChildCount()){
					break;
				}
				// Get the selected cache appointment ID or the first cached one
				long rowId = -1;
				// The selected cache button is used if there is one; otherwise the first child is
				// used. Each child of cache_layout is cast to CacheButton.
				for(int i=0;i<cacheLl.getChildCount();i++){
					if(((CacheButton)cacheLl.getChildAt(i)).selected){
						rowId = ((CacheButton)cacheLl.getChildAt(i)).rowId;
						break;
					}
				}
				if(rowId<0 && cacheLl.getChildCount()>0){
					rowId = ((CacheButton)cacheLl.getChildAt(0)).rowId;
				}		
				ContentValues values = ReservationQueries.getReservationValues(
						rowId, thisActivity, dbHelper);
				if(null==values || values.size()==0){
					break;
				}
				Calendar calFrom = Calendar.getInstance();
				Calendar calTo = Calendar.getInstance();
				// The target start is the tapped slot's date and time, with the seconds set to 1.
				calFrom.set(Calendar.YEAR, year);
				calFrom.set(Calendar.MONTH, month);
				calFrom.set(Calendar.DATE, day);
				calFrom.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calFrom.set(Calendar.MINUTE, min);
				calFrom.set(Calendar.SECOND, 1);
				
				// In week mode keep the cached appointment's time of day
				if(1==dayOrWeekModeNBool){
					// Example: tapping day 5 at 08:00 with a cached 10:30 reservation of 45
					// minutes gives a start of 10:30:01 on day 5 and an end of 11:15:01. In day
					// mode the start would be 08:00:01 and the end 08:45:01.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_reservFromTs)));
					calFrom.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
					calFrom.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
				}
				calTo.setTimeInMillis(calFrom.getTimeInMillis());
	
				// The duration comes from the cached row, and the end is the start plus that
				// duration.
				long durationInMillis = values.getAsLong(thisActivity.getString(R.string.tc_reservDurMs));
				calTo.setTimeInMillis(calFrom.getTimeInMillis() + durationInMillis);
				// Pre-check for conflict
				int conflict = ReservationQueries.checkReservationConflict(
						thisActivity, dbHelper, rowId, calFrom.getTimeInMillis(), calTo.getTimeInMillis(), serviceId, selectedEmployeeId);
				// Any result other than CONFLICT_NONE drops the action silently, with no data
				// change and no redraw.
				if(ReservationQueries.CONFLICT_NONE!=conflict){	
					break;
				}
				// Start, duration, service and state OK overwrite the loaded values. For put, the
				// same row is updated, so the cache entry itself becomes the calendar appointment.
				values.put(res.getString(R.string.tc_reservFromTs), calFrom.getTimeInMillis());
				values.put(res.getString(R.string.tc_reservDurMs), durationInMillis);
				values.put(res.getString(R.string.tc_reservation_srvc_id), serviceId);
				values.put(res.getString(R.string.tc_reservation_state), res.getInteger(R.integer.APPOINTMENT_STATE_OK));
				// Put or copy the appointment to the calendar
				if(view.getId()==R.id.free_place_menu_put_from_cache){
					ReservationQueries.updateReservation(rowId, values, thisActivity, dbHelper);
					
					ClientSmsNotifier.notifyClients(
							rowId, 1, thisActivity, dbHelper);

				}else{
					values.remove("");
					rowId = ReservationQueries.insertReservation(values, thisActivity, dbHelper);
					AlarmScheduler as = new AlarmScheduler();
					as.schedule(activity, System.currentTimeMillis(), 2);
					
					ClientSmsNotifier.notifyClients(
							rowId, 1, thisActivity, dbHelper);
				}
				// After either branch, reminders are reprocessed, alarms are rescheduled from now,
				// and both the cache strip and the calendar are rebuilt.
				ReminderScheduler rs = new ReminderScheduler();
				rs.processReminders(getApplicationContext(), dbHelper);
				AlarmScheduler as = new AlarmScheduler();
				as.schedule(activity, System.currentTimeMillis(), 2);
				ReservationCalendar.buildCacheQueue(
						thisActivity, dbHelper, settings, uiHandler);
				ReservationCalendar.refreshCalendar(
						thisActivity, dbHelper, settings, uiHandler, selectedYear, selectedMonth, selectedDay
						, rowDataMap, selectedEmployeeId );
				} break;
		}
		// Returns false for every id.
		return false;
	}
	
    protected ReservationTimer getActiveListener() {
		return activeListener;
	}

	/**
	 * Only stores the date; the caller has to trigger a redraw.
	 */
	void setSelectedDate(int year, int month, int day) {
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
			// Hides the progress overlay that onKeyDown shows; the empty catch covers a missing
			// view.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}catch(Exception e){}
		
		// The config reply is handled before the RESULT_OK check, so ad hiding and the theme
		// restart happen even when settings are left without an OK result.
		if(requestCode==getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)){
			// Hide ads when ad-free
			if(AdFreeCheck.isAdFree(activity)){
				findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
			}
			// Theme changed, restart the activity, unless onStart already did
			if(savedThemeId != ThemeUtils.getThemeId(activity) && !activity.isFinishing()){
				activity.finish();
				activity.startActivity(new Intent(activity,activity.getClass()));
				activity.overridePendingTransition (
						android.R.anim.fade_in
						, android.R.anim.fade_out);
			}
		}
		// Every branch below needs RESULT_OK. Other replies change nothing more, including the
		// resource buttons.
		if(RESULT_OK != resultCode){
			return;
		}
		if(requestCode==getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID)
				|| requestCode==this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)) {
			// The date is taken only when every checked int extra is above -1. In either case the
			// reservation rows scroll back to the left edge.
			if(null!=data
					&& data.getIntExtra("",-1)> -1
					&& data.getIntExtra("",-1)> -1
					&& data.getIntExtra("",-1)> -1){
				selectedYear = data.getIntExtra("",-1);
				selectedMonth = data.getIntExtra("",-1);
				selectedDay = data.getIntExtra("",-1);
			}
			HorizontalScrollView hView = (HorizontalScrollView)findViewById(R.id.reservation_rows_hscroll);
			hView.scrollTo(0,0);
		}
	    // After the employee list, a selected employee whose summary no longer loads is reset to
	    // all (-1). selectEmployee then relabels the button and redraws.
	    if (requestCode == this.getResources().getInteger(R.integer.EMPLOYEES_LIST_ACTIVITY_ID)){
			if(selectedEmployeeId!=-1){
				ContentValues values = EmployeeDb.loadSummary
						(selectedEmployeeId, activity, dbHelper);
				if(null==values || values.size()==0){
					selectedEmployeeId=-1;
				}
			}
			selectEmployee(selectedEmployeeId,true);
	    }
	    // A reply from the add screen moves the view to the returned date and resets the scroll,
	    // but only when all the checked extras are present.
	    if(requestCode == this.getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)){
			if(null!=data
					&& data.getIntExtra("",-1)> -1
					&& data.getIntExtra("",-1)> -1
					&& data.getIntExtra("",-1)> -1){
				selectedYear = data.getIntExtra("",-1);
				selectedMonth = data.getIntExtra("",-1);
				selectedDay = data.getIntExtra("",-1);
				HorizontalScrollView hView = (HorizontalScrollView)findViewById(R.id.reservation_rows_hscroll);
				hView.scrollTo(0,0);
			}
	    }
		// Config and resource-list replies rebuild the resource buttons. The redraw follows in
		// onResume, which Android calls after onActivityResult.
		if(requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)
				|| requestCode == getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID)){
			rowDataMap = ReservationCalendar.buildResourceButtons(
					thisActivity,dbHelper, settings
					, handler, selectedEmployeeId);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	//**************************
	// ACTIVITY's overriden methods
	//**************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it, and its id is
        // kept for the restart checks.
        ThemeUtils.applyTheme(activity);
        savedThemeId = ThemeUtils.getThemeId(getApplicationContext());
	    // Window features must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main2);
        // Ads are loaded and the banner shown only when not ad-free; otherwise the ad frame is
        // removed.
        if(!AdFreeCheck.isAdFree(activity)){
	        adLoadTask = new AdLoadTask(thisActivity, uiHandler);
	        adLoadTask.execute();
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			AdBannerHelper ah = new AdBannerHelper();
			adView = ah.showBannerPersonalized(
					activity, (LinearLayout)findViewById(R.id.adViewContainer));
		}else{
			findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
		}
        launchIntent = getIntent();
		handler = new Handler();
		dbHelper = new DatabaseHelper(getApplicationContext());
        settings = new DatabaseInitializer(this.getApplicationContext());

        // Resets the static filter to all employees without a redraw. The first redraw happens in
        // onResume, after onStart has built rowDataMap.
        selectEmployee(selectedEmployeeId=-1,false);
        
	    //**************************
	    // show current date immediately
	    //**************************
    	Calendar c = Calendar.getInstance();
    	// Launch extras can preset the date. If the year is still -1 afterwards, today's date is
    	// used.
    	if(null!=getIntent() && getIntent().hasExtra("")){
    		selectedYear = getIntent().getIntExtra("",-1);
    		selectedMonth = getIntent().getIntExtra("",-1);
    		selectedDay = getIntent().getIntExtra("",-1);
    	}    		
    	if(selectedYear==-1){
           selectedYear = c.get(Calendar.YEAR);
           selectedMonth = c.get(Calendar.MONTH);
           selectedDay   = c.get(Calendar.DATE);
    	}

        appSettings =DatabaseInitializer.loadConfig(thisActivity.getApplicationContext()); 
        
        //**************************
        // SHIFT-LEFT BUTTON
        //**************************
		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener(){
		 	public void onClick(View v){
		 		shiftDate(v);
		 }});

        //**************************
        // SHIFT-RIGHT BUTTON
        //**************************
		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener(){
		 	public void onClick(View v){
		 		shiftDate(v);
		 }});
		 
        //**************************
        // DATE-BUTTON SELECT DATE BY DATE PICKER
        //**************************
		findViewById(R.id.date_buttonH).setOnClickListener(new OnClickListener(){
		 	public void onClick(View v){
				// The date picker reply uses the search request code, so onActivityResult reads
				// its date through the search branch.
				Intent it = new Intent(thisActivity, DatePickerAct.class);
				it.putExtra("", selectedYear);
				it.putExtra("", selectedMonth);
				it.putExtra("", selectedDay);
				startActivityForResult(it, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
		}});
		
		findViewById(R.id.gap_view1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show application-wise options menu
				(new OptionsMenuPopup()).show(activity,optionsMenuCallback);
			}
		});

		findViewById(R.id.cp_employee_name_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen employee comes back through employeePickCallback, which calls
				// selectEmployee with a redraw.
				EmployeePicker.show(activity,dbHelper,
						v,thisActivity.getString(R.string.text_Employees),
						true,employeePickCallback);				
			}
		});
		
		employeeFilter = new EmployeeButtonAnimator();
		employeeFilter.bindEmployeeButton(activity);
		
	    thisActivity.findViewById(R.id.fotter_btn).setOnClickListener(new OnClickListener(){
		 	public void onClick(View v){
		 		// The footer button closes the overlay, restores the add and employee controls and
		 		// stops the timer, the same steps as shiftDate and Back.
		 		new AdLoader().closeOverlay(activity);
				findViewById(R.id.main_add_round_btn).setVisibility(Button.VISIBLE);
				findViewById(R.id.cp_employee_ll).setVisibility(Button.VISIBLE);
				if(activeListener!=null){
					activeListener.stopTimer();
				}
		 }});  
	    
		
		 findViewById(R.id.main_add_round_btn).setOnClickListener(new OnClickListener(){
		 	public void onClick(View v){
		 		startActivityForResult(
		 				new Intent(activity, AddReservationActivity.class)
		 				, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
		}});
		 
            // Alarm and notification channels are set up on every create. The alen flag is cleared
            // and committed before AlarmAudioService starts.
            AlarmChannels.setup(thisActivity);
            NotificationChannels.setup(thisActivity);
            SharedPreferences prefs2 = 
            		getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);	
            SharedPreferences.Editor editor2 = prefs2.edit();
            editor2.putBoolean("alen",false);
            editor2.commit();
            
            AlarmAudioService.start(activity);

	}
	
	/**
	 * Clears any overlay, then moves the selected date: day mode steps one day and week mode steps
	 * daysPerView days, backwards for the left arrow. For example, in week mode the right arrow
	 * from 28 January gives 4 February, because Calendar.add carries into the next month.
	 */
	private boolean shiftDate(View v2){
		new AdLoader().closeOverlay(activity);
		findViewById(R.id.main_add_round_btn).setVisibility(Button.VISIBLE);
		findViewById(R.id.cp_employee_ll).setVisibility(Button.VISIBLE);
		if(activeListener!=null){
			activeListener.stopTimer();
		}
		setTitle(getApplicationContext().getResources().getString(R.string.app_name));
        final Calendar cal = Calendar.getInstance();
		// cal keeps the current time of day; only its date fields are replaced.
		cal.set(Calendar.YEAR, selectedYear);             
		cal.set(Calendar.MONTH, selectedMonth);             
		cal.set(Calendar.DATE, selectedDay);
		int dir = 1;
		if(v2.getId()==R.id.date_arr_left){
			dir = -1;
		}		
		int dayOrWeekModeNBool = Integer.parseInt(
				settings.getConfigValue(thisActivity.getString(R.string.appParam_dayOrWeeksMode))); // 0 - day mode, 1 - week mode
		if(0==dayOrWeekModeNBool){
			cal.add(Calendar.DATE, 1*dir);	
		}else if(1==dayOrWeekModeNBool){
			cal.add(Calendar.DATE, daysPerView*dir);
		}
		
		// A result outside the years 1971 to 2100 is ignored and nothing is redrawn. An unknown
		// mode keeps the date but still redraws.
		if(cal.get(Calendar.YEAR)>=1971 && cal.get(Calendar.YEAR)<=2100){
			selectedYear = cal.get(Calendar.YEAR);             
			selectedMonth = cal.get(Calendar.MONTH);             
			selectedDay = cal.get(Calendar.DATE);
	        
		    ReservationCalendar.refreshCalendar(
		    		thisActivity, dbHelper, settings, uiHandler
		    		, selectedYear, selectedMonth, selectedDay
		    		, rowDataMap, selectedEmployeeId );
	    }	    
        // Returns false in every case.
        return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		(new OptionsMenuPopup()).show(activity, optionsMenuCallback);
         return false;
     }

    /**
     * With -1, or with a row that fails to load, all employees are selected under the text_All
     * label. Otherwise the label is used, or, when the label is empty, the surname, a space and
     * the name. A non-empty phone adds two spaces, a slash, two spaces and the number. Example:
     * empty label, surname S, name N and phone P give S N  /  P.
     */
    private void selectEmployee(long emplId, boolean refresh){
    	String text;
    	ContentValues values;
    	if(emplId!=-1){
    		values =	
    			EmployeeDb.loadRow(emplId, thisActivity, dbHelper);		
    	}else{
    		values = null;
    	}
    	
    	if(emplId==-1 || null==values || values.size()==0){
    		selectedEmployeeId=-1;
    		text = thisActivity.getString(R.string.text_All);
    	}else{
    		text = values.getAsString(thisActivity.getString(R.string.tc_emp_label));
    		if(text.isEmpty()){
    			text = values.getAsString(thisActivity.getString(R.string.tc_emp_surname));
    			if(!text.isEmpty())		text += " ";		
    			text += values.getAsString(thisActivity.getString(R.string.tc_emp_name));
    		}
    		if(!values.getAsString(thisActivity.getString(R.string.tc_emp_tel_no)).isEmpty()){
    			text += "  "+"/"+"  "
    					+values.getAsString(thisActivity.getString(R.string.tc_emp_tel_no));
    		}
        	selectedEmployeeId=emplId;
    	}
    	
    	// employeeFilter can still be null when onCreate calls this before binding it, so it is
    	// created on demand.
    	if(null==employeeFilter){
    		employeeFilter = new EmployeeButtonAnimator();
    	}
    	// The filter id is updated before any redraw so the redraw uses it.
    	employeeFilter.setEmployeeId(selectedEmployeeId);
    	TextView b = (TextView)thisActivity.findViewById(R.id.cp_employee_name_btn);
    	b.setText(text);
    	
		// Redraws only on request; onCreate passes false because rowDataMap is not built yet.
		if(refresh)
			ReservationCalendar.refreshCalendar(
					thisActivity, dbHelper, settings, uiHandler
					, selectedYear, selectedMonth, selectedDay
					, rowDataMap, selectedEmployeeId);
    }
    
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		if(activeListener!=null)
			activeListener.stopTimer();
		if (adView != null)		adView.destroy();
		if (null != dbHelper){
			// Old reservations are purged using getKeepDays before the helper is closed, because
			// the purge needs the open database.
			ReservationQueries.deleteOldReservations(thisActivity, dbHelper, getKeepDays());
			dbHelper.close();
		}
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		boolean hide = false;
		
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// While the overlay footer is visible, Back only closes the overlay, restores the
				// controls and stops the timer.
				if(findViewById(R.id.listview_footerA).getVisibility()==View.VISIBLE){
		    		new AdLoader().closeOverlay(activity);
					findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
					if(activeListener!=null){
						activeListener.stopTimer();
					}
					return false;
				}
				int plustDayModeId = -1;
				// When the launch intent lacks any of the checked int extras, Back shows the
				// progress overlay and may offer the rating prompt. It then returns without
				// finishing when ads are shown and adLoadTask has no pending work; otherwise it
				// finishes after the default handling.
				plustDayModeId = getIntent().getIntExtra("", -1);
				if(-1==plustDayModeId
						|| -1==getIntent().getIntExtra("", -1)
						|| -1==getIntent().getIntExtra("", -1)){ 
					
					findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

					SharedPreferences prefs = 
	        			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
					if(DbTriggers.hasPendingUpload(activity,dbHelper)
							&& true==prefs.getBoolean("", false)){
						RatingPrompt prompt = new RatingPrompt();
						prompt.show(activity);
					}
					
					if(!AdFreeCheck.isAdFree(activity)
							&& null!=adLoadTask && adLoadTask.pendingCount()==0){
						return false;
					}
					hide = true;
					
				}else{
					// When launched with those extras, Back returns RESULT_CANCELED to the caller
					// and finishes at once.
					setResult(Activity.RESULT_CANCELED);  
					finish();
					return true;
				}
		}
		// Other keys and the hide path go through the default handler first; finish follows only
		// when hide was set.
		super.onKeyDown(keyCode, event);
		if(hide){
			finish();
		}
		return false;
	}	

	//**************************
	// Override the Activity's pause-resume ops
	//**************************
	@Override
	protected void onPause() {
		// Pausing stops the banner, the ad task and the timer before the superclass call.
		if(adView!=null)
			adView.pause();
		if(adLoadTask!=null){
			adLoadTask.pause();
		}
		if(activeListener!=null){
			activeListener.stopTimer();
		}
	    super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// PermissionHelper interprets the grant. Request 3893 with result 0 reopens the
		// appointment menu; any other request with result 1 finishes the activity after 4 seconds.
		int result = PermissionHelper.onPermissionsResult(activity, uiHandler, requestCode, permissions, grantResults);
		if(requestCode==3893 && result==0){
			showSelectedAppointmentMenu();
		}else if(requestCode!=3893 && result==1){
			try{
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 4000L);
			}catch(Exception e){}
		}
	}

	@Override
	protected void onResume()  {
	    super.onResume();
        // Redraws on every resume so that changes made in child activities appear: the cache strip
        // first, then the calendar with the rowDataMap built in onStart.
        ReservationCalendar.buildCacheQueue(
        		thisActivity, dbHelper, settings, uiHandler);
	    ReservationCalendar.refreshCalendar(
	    		thisActivity, dbHelper, settings, uiHandler
	    		, selectedYear, selectedMonth, selectedDay
	    		, rowDataMap, selectedEmployeeId);
		if(null!=adView) adView.resume();
		// An ad task is created here only if none exists and the cached ad-free check says ads are
		// shown.
		if(!AdFreeCheck.isAdFreeCached(getApplicationContext())
				&& null==adLoadTask){
			adLoadTask = new AdLoadTask(activity,uiHandler,null);
		}
		if(null!=adLoadTask)	adLoadTask.resume();
	}
	@Override
	protected void onStart() {
		super.onStart();
		new AlarmScheduler();
		// Alarms are refreshed on every start.
		AlarmScheduler.refreshAlarms(getApplicationContext());
		
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	   	// A theme changed elsewhere restarts the activity with a fade. savedThemeId was recorded
	   	// in onCreate.
	   	if(savedThemeId != ThemeUtils.getThemeId(getApplicationContext()) && !activity.isFinishing()){
			activity.finish();
			startActivity(new Intent(activity,activity.getClass()));
			activity.overridePendingTransition (
					android.R.anim.fade_in
					, android.R.anim.fade_out);		
	   	}

		UserRepository.refreshUsers(thisActivity, dbHelper);

        launchIntent.getStringExtra("start_lang");

			// Config is reloaded on each start, so numDaysToShow follows the current settings.
			appSettings = DatabaseInitializer.loadConfig(thisActivity.getApplicationContext());
			numDaysToShow = appSettings.getAsInteger(getApplicationContext().getResources()
					.getString(R.string.app_cfg_param_numDaysOnMainView));
	        daysPerView = 7;
			gridDayMode = getResources().getInteger(R.integer.M_VIEW_GRID_DAY);


		int resIdIcon;
		// Theme ids below 4 get the white menu icon; the others get the dark one.
		if(ThemeUtils.getThemeId(thisActivity)<4){
			resIdIcon = R.drawable.ic_menu2_white;
			((ImageView)thisActivity.findViewById(R.id.gap_view1)).setImageResource(resIdIcon);
		}else{
			resIdIcon = R.drawable.ic_menu2_dark;
			((ImageView)thisActivity.findViewById(R.id.gap_view1)).setImageResource(resIdIcon);
		}
		
		this.dateButton = 
				(Button) findViewById(R.id.date_buttonH);
		
		// Built last, after config is loaded, so the refresh in onResume has a current rowDataMap.
		rowDataMap = ReservationCalendar.buildResourceButtons(
				thisActivity,dbHelper, settings
				, handler, selectedEmployeeId);
		}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Registers the timer that the overlay-closing paths and the lifecycle callbacks stop.
	 */
	protected void setActiveListener(ReservationTimer listener){
		this.activeListener = listener;		
	}

	//***********************************************************************
	//*** Reservation state menu
	//***********************************************************************
	public void showFreePlaceMenuPopup(View v
			, final int year
			, final int month
			, final int day
			, final int hourOfDay
			, final int min
			, final long serviceId
			, final String serviceName){

		// Each button in this popup forwards the tapped slot's date, time and service to
		// handleFreePlaceMenuClick and then dismisses the popup.
		PopupBuilder builder = new PopupBuilder();
		builder.setLayout(activity, R.layout.resourcerow_freeplaceclick_dlg);
		View view = builder.getContentView();
		final PopupWindow popup = builder.createWindow();
		
		// cal28 holds the tapped slot for the title. It is later set to the cached time for the
		// put and copy labels.
		Calendar cal28 = Calendar.getInstance();
		cal28.set(Calendar.YEAR, year);
		cal28.set(Calendar.MONTH,month);
		cal28.set(Calendar.DATE,day);
		cal28.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal28.set(Calendar.MINUTE, min);
		cal28.set(Calendar.SECOND, 1);
		int dayOrWeekModeNBool = Integer.parseInt(
				settings.getConfigValue(thisActivity.getString(R.string.appParam_dayOrWeeksMode))); // 0 - day mode, 1 - week mode
		Resources r = getResources();

		//***** PUT/COPY APPOINTMENT FROM CACHE BUTTON - if a slot is cached
		long rowId;
		int hour = -1, min2 = -1;
		LinearLayout cacheLl = (LinearLayout)findViewById(R.id.cache_layout);
		ContentValues values = null;
		// hour and min2 stay -1 unless a cached reservation loads. The same selected-or-first rule
		// as in handleFreePlaceMenuClick picks it, and the handler repeats that choice at click
		// time.
		if(0!=cacheLl.getChildCount()){
			// Get cache slot ID and time
			rowId = -1;
			for(int i=0;i<cacheLl.getChildCount();i++){
				if(((CacheButton)cacheLl.getChildAt(i)).selected){
					rowId = ((CacheButton)cacheLl.getChildAt(i)).rowId;
					break;
				}
			}
			if(rowId<0 && cacheLl.getChildCount()>0){
				rowId = ((CacheButton)cacheLl.getChildAt(0)).rowId;
			}		
			values = ReservationQueries.getReservationValues(
					rowId, thisActivity, dbHelper);
			if(null!=values && values.size()>0){
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(values.getAsLong(getString(R.string.tc_reservFromTs)));
				hour = cal.get(Calendar.HOUR_OF_DAY);
				min2 = cal.get(Calendar.MINUTE);
			}
		}
		view.findViewById(R.id.free_place_menu_add).setOnClickListener(
				new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFreePlaceMenuClick(v, year, month, day, hourOfDay, min, serviceId, serviceName);
				popup.dismiss();
			}
		});
		// Without a cached item, the title shows the slot's date and time and the put and copy
		// rows are hidden. Otherwise the title shows only the date.
		if(hour==-1 || min2==-1){		// If no appointment in caches then no copy/put option
			builder.setTitle(serviceName
					+" / "+TimeFormat.formatDateTime(getApplicationContext()
							, cal28));
			view.findViewById(R.id.free_place_menu_put_from_cache_ll).setVisibility(View.GONE);
			view.findViewById(R.id.free_place_menu_copy_from_cache_ll).setVisibility(View.GONE);
		}else{
			builder.setTitle(serviceName
					+" / "+TimeFormat.formatDate(getApplicationContext(), cal28));
			Button addB = ((Button)view.findViewById(R.id.free_place_menu_add));
			// In week mode each button is prefixed with a time: add with the tapped slot's time,
			// put and copy with the cached reservation's time.
			if(1==dayOrWeekModeNBool)			addB.setText(TimeFormat.formatTime(getApplicationContext(), cal28)+" - "+addB.getText());		
			cal28.set(Calendar.HOUR_OF_DAY, hour);
			cal28.set(Calendar.MINUTE, min2);
			Button putB = ((Button)view.findViewById(R.id.free_place_menu_put_from_cache));
			putB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleFreePlaceMenuClick(v, year, month, day, hourOfDay, min, serviceId, serviceName);
					popup.dismiss();
				}
			});	
			if(1==dayOrWeekModeNBool)			putB.setText(TimeFormat.formatTime(getApplicationContext(), cal28)+" - "+putB.getText());		
			Button copyB = 
					((Button)view.findViewById(R.id.free_place_menu_copy_from_cache));
			copyB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleFreePlaceMenuClick(v, year, month, day, hourOfDay, min, serviceId, serviceName);
					popup.dismiss();
				}
			});             
			if(1==dayOrWeekModeNBool)		copyB.setText(TimeFormat.formatTime(getApplicationContext(), cal28)+" - "+copyB.getText());
			
		}   
		// Day mode always ends with the tapped slot's date and time in the title. Only week mode
		// with a cached item keeps the date-only title.
		if(0==dayOrWeekModeNBool){
			cal28.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal28.set(Calendar.MINUTE, min);
			builder.setTitle(serviceName
					+" / "+TimeFormat.formatDateTime(getApplicationContext(), cal28));
		}
		
	
    	builder.showAt(activity, v, ThemeUtils.getThemeId(activity));
	}	
	//***********************************************************************
	//*** Current cache slot option menu
	//***********************************************************************
	public void setCurrCachePopupMenuAnchorView(View v) {
		// The view must be a CacheButton, or the cast throws.
		currCacheAnchorView = (CacheButton) v;
	}	
	//***********************************************************************
	//*** Reservation slot option menu
	//***********************************************************************
	public void showAppointmentSimpleMenuPopup(View v){
		// The tapped button is recorded first because the menu actions and
		// deleteAppointmentCallback read its rowId later.
		selectedAppointmentView = (GradientPathButton)v;		
		final long rowId = selectedAppointmentView.rowId;
		ContentValues values = ReservationQueries.getReservationValues(
				rowId, thisActivity, dbHelper);
		String descr = "";
		ResourceCache cache = new ResourceCache(getApplicationContext(), dbHelper);
		ContentValues srvcValues = cache.getResource(values.getAsLong(getApplicationContext().getResources()
		        			.getString(R.string.tc_reservation_srvc_id)));
		
		Calendar tsCal = Calendar.getInstance();
		tsCal.setTimeInMillis(values.getAsLong(thisActivity.getString(R.string.tc_reservFromTs)));
			
		// The title is the service's short name and the reservation's start date and time,
		// separated by a slash.
		descr = srvcValues.getAsString(getApplicationContext().getResources()
		    	.getString(R.string.tc_res_shortName))+" / "	    		
				+TimeFormat.formatDateTime(thisActivity,tsCal);

		PopupBuilder builder = new PopupBuilder();
		builder.setLayout(activity, R.layout.hour_item_click_simple_dialog);
		View view = builder.getContentView();
		final PopupWindow popup = builder.createWindow();
		builder.setTitle(descr);

		view.findViewById(R.id.hour_item_menu_edit).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					handleAppointmentMenuClick(view);
					popup.dismiss();
		}});  	
		view.findViewById(R.id.hour_item_menu_move2cache).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					handleAppointmentMenuClick(view);
					popup.dismiss();
		}});  	
		view.findViewById(R.id.hour_item_menu_copy2cache).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					handleAppointmentMenuClick(view);
					popup.dismiss();
		}});  	
		// Contact mask: 0x0001 enables phone actions, 0x0002 enables e-mail
		int contactMask = ReservationQueries.getContactMask(
				values.getAsString(getString(R.string.tc_rsv_persons_list)) 
					, getApplicationContext(), dbHelper);
		// The e-mail row gets a listener only when the mask allows it; otherwise the row is
		// hidden.
		if((contactMask&0x0002)!=0){
			view.findViewById(R.id.hour_item_menu_send_email).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 2, 3
							, rowId, null, view.getId()
							, selectedAppointmentView);
					popup.dismiss();
			}});  	
		}else{
			view.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
		}
		// gsmEmpty is true when the useGsm config value is blank after trimming. The call and SMS
		// rows stay visible only when it is blank, PhoneActions allows the action and the contact
		// mask has bit 0x0001.
		boolean gsmEmpty = DatabaseInitializer.readConfigValue(activity,activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("");
		if (!gsmEmpty || !PhoneActions.canCall(activity)){
			view.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}
		if (!gsmEmpty || !PhoneActions.canSms(activity)){
			view.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
		}
		// Listeners are attached only in that case; otherwise both rows are hidden here as well.
		if (gsmEmpty && (contactMask&0x0001)!=0){
			view.findViewById(R.id.hour_item_menu_send_sms).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 2, 4
							, rowId, null, view.getId()
							, selectedAppointmentView);
					popup.dismiss();
			}});  	
			
			view.findViewById(R.id.hour_item_menu_call).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 1, 4
							, rowId, null, view.getId()
							, selectedAppointmentView);
					popup.dismiss();
			}});
		}else{
			view.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
			view.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}
		// That row is shown only when WhatsAppSender.isInstalled returns true and the contact mask
		// has bit 0x0001.
		if(WhatsAppSender.isInstalled(activity)
				&& (contactMask&0x0001)!=0){
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			view.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 1, 4
							, rowId, null, view.getId()
							, selectedAppointmentView);
					popup.dismiss();
			}});  	
		}else{
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		
		// The timeline row appears only when the persons list is neither null nor empty.
		if(values.getAsString(getString(R.string.tc_rsv_persons_list))==null
				|| values.getAsString(getString(R.string.tc_rsv_persons_list)).isEmpty()){
			view.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
		}else{
			view.findViewById(R.id.timeline_btn_ll).setVisibility(View.VISIBLE);
			view.findViewById(R.id.timeline_btn).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 1, 5
							, rowId, null, view.getId()
							, selectedAppointmentView);
					popup.dismiss();
			}});  
		}

		// Delete goes through handleAppointmentMenuClick, which asks for confirmation first.
		view.findViewById(R.id.hour_item_menu_delete).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					handleAppointmentMenuClick(view);
					popup.dismiss();
		}});  	

		builder.showAt(activity, v, ThemeUtils.getThemeId(activity));
	}

	/**
	 * Builds the same kind of menu for a cache button, which becomes currCacheAnchorView. The
	 * title is wrapped in ** and includes the service short name only when the service row loads.
	 */
	public void showCachedReservationMenuPopup(View v){
		@SuppressWarnings("unused")
		Resources r = getApplicationContext().getResources();
		CacheButton cachedView = (CacheButton)v;
		final long rowId = cachedView.rowId;
		setCurrCachePopupMenuAnchorView(cachedView);
		ContentValues values = ReservationQueries.getReservationValues(
				rowId, thisActivity, dbHelper);
		Calendar tsCal = Calendar.getInstance();
		tsCal.setTimeInMillis(values.getAsLong(thisActivity.getString(R.string.tc_reservFromTs)));
		// Upper line info
		ContentValues values2 = ResourceDao.getServiceRow(values.getAsLong(getString(R.string.tc_reservation_srvc_id)),
		        			getApplicationContext(), dbHelper);				
		String descr = "** ";
		if(null!=values2 && values2.size()>0){
			descr += values2.getAsString(getString(R.string.tc_res_shortName))+" / " ;
		}
	    descr += TimeFormat.formatDateTime(getApplicationContext(), tsCal);
	    descr += " **";

	  //**** CACHE ITEM MENU ******
		PopupBuilder builder = new PopupBuilder();
		builder.setLayout(activity, R.layout.cache_item_dialog_ds);
		View view = builder.getContentView();
		final PopupWindow popup = builder.createWindow();
		builder.setTitle(descr);

		// Edit routes to handleAppointmentMenuClick, which uses currCacheAnchorView for cache ids.
		view.findViewById(R.id.cache_item_menu_edit).setOnClickListener(new OnClickListener(){
	 		@Override
	 		public void onClick(View view) {
				handleAppointmentMenuClick(view);
				popup.dismiss();
		}});  	
		// Contact mask: 0x0001 enables phone actions, 0x0002 enables e-mail
		int contactMask = ReservationQueries.getContactMask(
				values.getAsString(getString(R.string.tc_rsv_persons_list))
					, getApplicationContext(), dbHelper);
		if((contactMask&0x0002)!=0){
			view.findViewById(R.id.cache_item_menu_send_email).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 2, 3
							, rowId, null, view.getId()
							, cachedView);
					popup.dismiss();
			}});  	
		}else{
			view.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
		}
		// The call and SMS visibility rules match the appointment menu: blank useGsm value,
		// PhoneActions permitting and mask bit 0x0001.
		boolean gsmEmpty = DatabaseInitializer.readConfigValue(activity,activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("");
		if (!gsmEmpty || !PhoneActions.canCall(activity)){
			view.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}
		if (!gsmEmpty || !PhoneActions.canSms(activity)){
			view.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		}
		if (gsmEmpty && (contactMask&0x0001)!=0){
			view.findViewById(R.id.cache_item_menu_send_sms).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 2, 4
							, rowId, null, view.getId()
							, cachedView);
					popup.dismiss();
			}});  	
			
			view.findViewById(R.id.cache_item_menu_call).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 1, 4
							, rowId, null, view.getId()
							, cachedView);
					popup.dismiss();
			}});
		}else{
			view.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			view.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}
		// Captured views in these listeners refer to the cache button that opened the menu.
		if(WhatsAppSender.isInstalled(activity)
				&& (contactMask&0x0001)!=0){
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			view.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					ContactPickerDialog.showPersonsDialog(
							thisActivity, dbHelper, settings
							, 1, 4
							, rowId, null, view.getId()
							, cachedView);
					popup.dismiss();
			}});  	
		}else{
			view.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		}
		// Delete goes through the confirm dialog, and deleteCacheCallback acts on OK.
		view.findViewById(R.id.cache_item_menu_delete).setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View view) {
					handleAppointmentMenuClick(view);
					popup.dismiss();
		}});  	

		// The popup is anchored at the tapped cache button and styled with the current theme id.
		builder.showAt(activity, v, ThemeUtils.getThemeId(activity));
	}

}

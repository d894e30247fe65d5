package gmin.app.reservations.dds2.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ListIterator;

import storage.StoragePermissionHelper;

import notify.TaskNotifier;

import app.booking.AdLoader;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.IdValuePair;
import app.booking.ReservationQueries;
import app.booking.TaskRepository;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;

import todolist.OptionsMenuBuilder;
import todolist.PopupDialogs;
import todolist.TaskLink;
import todolist.TaskRow;
import todolist.TodoListAdapter;
import todolist.WhatToShowPopup;

public class ToDoTasksActivity extends Activity {

    // theme colors
    static int textColorD1, textColorD2, textColorD4, textColorR7, textOrangeColor, textLightPurpleColor, textWhiteColor,
            textOrangeColor2, textColorR1, textColorR2, textColorR3, textColorR4, textColorR5, textColorR6, textColorTrd;

    private RecyclerView rowsView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter = null;

    private final boolean disabled = false;

    int selectedIndex = -1;
    private Activity activity = this;
    DatabaseInitializer settingsStore = null;
    DatabaseHelper dbHelper = null;
    /**
     * Created in onCreate on the main thread, so runnables posted from the background load run
     * where views may be touched.
     */
    Handler uiHandler = null;

    /**
     * updateHeaderIcons reads 1 as calendar only, 2 as tasks only and 3 as both; any other value
     * hides both header icons.
     */
    int itemKind = 3; //show only tasks / only calendar items / all
    /**
     * Codes used in loadTasks, computeRangeEnd, the header icon and buildFilterSummary: 1 today, 2
     * one day either side, 3 seven days, 4 a month or 31 days, 5 no limit.
     */
    int rangeLimit = 5; //show items due in next days
    /**
     * With 0, loadTasks drops rows whose done column is non-zero; any other value keeps them.
     */
    int showDone = 1; //show only not-done / done too
    /**
     * Set by computeRangeEnd and passed to TaskNotifier; loadTasks works with its own local bounds
     * instead.
     */
    long rangeEndMs;

    private AdLoader adLoader;

    /**
     * Static, so it is shared across instances; onStart reads it once and then clears it.
     */
    static boolean skipRefresh = false;

    public ToDoTasksActivity() {
    }

    // loads the task rows from the db, filters them and sets up the list adapter
    synchronized private void loadTasks() {
    // Runs on the LoadTasksTask background thread and is synchronized with
    // syncTasksWithReservations, so two overlapping reloads cannot interleave their database work.
    ArrayList<TaskRow> allTasks = new ArrayList<TaskRow>();
    Calendar cal = Calendar.getInstance();
    IdValuePair item;
        int daysDiff;
    // Builds a one-day window ending tonight, keeping the current milliseconds: at Tue 14:30 the
    // start is Mon 23:59:59 and the end is Tue 23:59:59.
    cal.add(Calendar.DATE, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
    long rangeStartMs = cal.getTimeInMillis();
    cal.add(Calendar.DATE, 1);
    long rangeEndMs = cal.getTimeInMillis();
        boolean add;
        long dueTs;
        boolean isEnding=false;
    //find out what to show
        SharedPreferences settingsP = getSharedPreferences( getString(R.string.shPref_tdl) , 0);
        // Each preference defaults to true, so with nothing stored every kind of row is shown.
        boolean show_tasks       = settingsP.getBoolean(getString(R.string.shPref_tdl_show_tasks), true);
        boolean show_rsv_start   = settingsP.getBoolean(getString(R.string.shPref_tdl_show_rsvStart), true);
        boolean show_rsv_end     = settingsP.getBoolean(getString(R.string.shPref_tdl_show_rsvEnd), true);
        // A rsv_id of -1 marks a standalone task; any other value links the row to a reservation.
        ArrayList<IdValuePair> taskSlots = TaskRepository.loadTaskRows( activity, dbHelper );
        for (Iterator<IdValuePair> resIter = taskSlots.iterator(); resIter.hasNext();) {
            item = resIter.next();
            // Hides standalone tasks when the tasks preference is off.
            if( false==show_tasks && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) == -1 ) continue;
            // Reservation rows are dropped at once when both the start and the end preference are
            // off.
            if( item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 && !show_rsv_start && !show_rsv_end ) continue;
            // isEnding is declared outside the loop, but it is only read for reservation rows, and
            // for those it is recomputed here first.
            if( (show_rsv_start || show_rsv_end) && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 ){
                //is start or is end?
                isEnding = ReservationQueries.isReservationEndingAt(
                        item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
                        item.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)),
                        activity, dbHelper );
                // Drops start entries when starts are hidden and end entries when ends are hidden.
                if( (  false==isEnding && !show_rsv_start ) ||
                        (  true==isEnding && !show_rsv_end ) ) continue;
            }
            // The done filter applies to every kind of row.
            if (item.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done)) != 0 &&
                    showDone == 0) continue;
            // A reservation row with no sub-item takes its time from the reservation itself
            // (start, or start plus duration), so it reflects the reservation's current time
            // rather than the stored due_ts.
            if( (show_rsv_start || show_rsv_end)
                    && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1
                    && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1 ){
                // A missing reservation yields -1, a moment around 1970. The backward stepping
                // below passes -5370 days long before reaching the window, so the row is skipped.
                dueTs = getReservationTimeMs( isEnding,
                        item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),
                        activity, dbHelper );
            }
            else {
                dueTs = item.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts));
            }
                cal.setTimeInMillis(dueTs);
                // daysDiff counts whole calendar days from today. A row due tomorrow at 10:00
                // steps back once to today 10:00, giving 1. A row due yesterday at 15:00 steps
                // forward once, giving -1.
                daysDiff = 0;
                add = true;
                if (cal.getTimeInMillis() > rangeEndMs) {
                    while (cal.getTimeInMillis() > rangeEndMs) {
                        cal.add(Calendar.DATE, -1);
                        daysDiff++;
                        // Rows more than 5370 days away in either direction are never listed,
                        // which also caps the day-by-day loop.
                        if (daysDiff > 5370 /*14 years ahead*/) {
                            add = false;
                            break;
                        }
                    }
                    if (!add) continue;
                } else if (cal.getTimeInMillis() < rangeStartMs) {
                    while (cal.getTimeInMillis() < rangeStartMs) {
                        cal.add(Calendar.DATE, 1);
                        daysDiff--;
                        if (daysDiff < -5370 /*14 years ago*/) {
                            add = false;
                            break;
                        }
                    }
                    if (!add) continue;
                }
                //test we have to show this or next days
                if (rangeLimit == 1) {
                    // Limit 1 keeps only rows that fall today.
                    if (daysDiff != 0) {
                        add = false;
                        continue;
                    }
                } else if (rangeLimit == 2) {
                    // Limit 2 keeps yesterday through tomorrow, so recent past rows stay visible
                    // too.
                    if (daysDiff < -1 || daysDiff > 1) {
                        add = false;
                        continue;
                    }
                } else if (rangeLimit == 3) {
                    // Limit 3 keeps rows up to seven days before or after today.
                    if (daysDiff < -7 || daysDiff > 7) {
                        add = false;
                        continue;
                    }
                } else if (rangeLimit == 4) {
                    // Limit 4 keeps rows up to 31 days either side; limit 5 and any other value
                    // apply no day filter.
                    if (daysDiff < -31 || daysDiff > 31) {
                        add = false;
                        continue;
                    }
                }
            // Only the row id, sub-item id and reservation id are kept; the adapter gets dbHelper
            // and the filter values with them.
            allTasks.add(new TaskRow( item.getId(),
                    item.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)),
                    item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) ));

        }
        //setup this list of items to the list adapter
        adapter = new TodoListAdapter( this, dbHelper, allTasks,
                itemKind, rangeLimit, showDone );
    // The adapter is built off the main thread, so it is attached to the view through the handler.
    uiHandler.post( new Runnable() { @Override public void run() {
        rowsView.setAdapter(adapter);
    } } );
    // Hides the spinner that reloadTasks showed, after the adapter has been posted.
    uiHandler.post(new Runnable(){@Override public void run(){
            activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    }});
    }

    /**
     * Builds a short label for the active filters. With tasks shown, starts shown and limit 3 it
     * yields the tasks text, " + ", the calendar text, " | ", then the to-date text and the date
     * seven days ahead. Limit 5 adds no date part.
     */
    public static String buildFilterSummary(
            int rangeLimit,
            Activity activity ) {
        String summary = "";
        //find out what to show
        SharedPreferences settingsP = activity.getSharedPreferences( activity.getString(R.string.shPref_tdl) , 0);
        boolean show_tasks       = settingsP.getBoolean(activity.getString(R.string.shPref_tdl_show_tasks), true);
        boolean show_rsv_start   = settingsP.getBoolean(activity.getString(R.string.shPref_tdl_show_rsvStart), true);
        boolean show_rsv_end     = settingsP.getBoolean(activity.getString(R.string.shPref_tdl_show_rsvEnd), true);

        //******** filter: options what to show
        if( true==show_tasks ) {
            summary += activity.getString(R.string.text_TasksOnly);
        }
        // Reservation rows count as calendar items when either starts or ends are shown.
        if( true==show_rsv_start ||
                true==show_rsv_end ) {
            if( !summary.isEmpty() ) summary += " + ";
            summary += activity.getString(R.string.text_CalendarItems);
        }
        //******** filter: range limit
        if( rangeLimit != 5 ){
            // A bar separates the date part from the kinds; with no kinds selected the summary
            // starts with a single space.
            if( !summary.isEmpty() ) summary += " |";
            summary += " ";
        // The date shown is counted from today: none added for limit 1, then +2, +7 or +31 days.
        Calendar cal = Calendar.getInstance();
            if( rangeLimit == 1 ) {
                summary += TimeFormat.formatDate(activity,cal);
            }
            else if( rangeLimit == 2 ) {
                cal.add(Calendar.DAY_OF_YEAR, +2);
                summary += activity.getString( R.string.text_ToDateC ) + "  " + TimeFormat.formatDate(activity,cal);

            }
            else if( rangeLimit == 3 ) {
                cal.add(Calendar.DAY_OF_YEAR, +7);
                summary += activity.getString( R.string.text_ToDateC ) + "  " + TimeFormat.formatDate(activity,cal);

            }
            else if( rangeLimit == 4 ) {
                cal.add(Calendar.DAY_OF_YEAR, +31);
                summary += activity.getString( R.string.text_ToDateC ) + "  " + TimeFormat.formatDate(activity,cal);
            }
        }

        return summary;
    }

    //returns -1 on error
    public static long getReservationTimeMs( boolean isEnding,
            long rsvId, Activity activity, DatabaseHelper dbHelper ){
    long rsvTime;
    Calendar cal = Calendar.getInstance();
        ContentValues rsvToClone;
        // A start uses the stored from timestamp, and an end adds the duration to it: from 10:00
        // with 90 minutes gives 11:30.
        rsvToClone = ReservationQueries.getReservationValues(rsvId, activity, dbHelper);
        if( rsvToClone == null || rsvToClone.size() == 0 ) return -1;
        if( !isEnding ) {
            cal.setTimeInMillis( rsvToClone.getAsLong(activity.getString(R.string.tc_reservFromTs) ) );
         }
        else {
            cal.setTimeInMillis( rsvToClone.getAsLong(activity.getString(R.string.tc_reservFromTs) ) +
                    rsvToClone.getAsLong(activity.getString(R.string.tc_reservDurMs)) );
         }
    rsvTime = cal.getTimeInMillis();
        return rsvTime;
}


    /**
     * Background worker for reloadTasks. It has no pre or post step, since loadTasks posts its own
     * UI updates.
     */
    class LoadTasksTask extends AsyncTask<Void, Void, Integer> {
    public LoadTasksTask() {
        }

    protected void onPreExecute() {
        }

        @Override
    protected Integer doInBackground(Void... arg0) {
            // The reservation sync runs first, so rows it inserts are included in the same load.
            syncTasksWithReservations();
            loadTasks();
            return 1;
        }

    protected void onPostExecute(Integer result) {
        }
    }
/**
 * Entry point for every refresh, and it must run on the UI thread because it touches views
 * directly.
 */
private void reloadTasks(){
    // Refreshes rangeEndMs for TaskNotifier; then updateHeaderIcons also saves the current
    // filters.
    computeRangeEnd();
    updateHeaderIcons();
    uiHandler.post(new Runnable(){@Override public void run(){
            activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
    }});

    // A new task is created on each call, since an AsyncTask instance can only be executed once.
    LoadTasksTask pullTasksTask = new LoadTasksTask();
    pullTasksTask.execute();
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result suppresses the next onStart reload, except for request 23037, which goes
        // to the else branch.
        if( resultCode != Activity.RESULT_OK &&
               requestCode != 23037  )  skipRefresh = true;
        else {
            // After a storage result it stores the folder choice, and if permission now holds it
            // moves the backup folder and runs the same export as the menu.
            if( requestCode == 17032) {
                StoragePermissionHelper s2d = new StoragePermissionHelper();
                s2d.handleResult(activity, data);
                if (s2d.hasPermission(getApplicationContext())) {
                    DatabaseInitializer.relocateBackupDir(getApplicationContext());
                    TaskNotifier.notifyTasks( ((TodoListAdapter) adapter).getRows(),
                            itemKind, rangeLimit, showDone, rangeEndMs, activity, dbHelper  );
                }
                return;
            }
            // Request 23037 comes from the history screen opened by the menu; returning from it
            // skips the onStart reload.
            if( requestCode == 23037 )  skipRefresh = true;
            // Request 23042 comes from the create button; an OK result reloads at once and clears
            // the skip flag.
            if( requestCode == 23042 ||
                    requestCode == 23047 ) {
                skipRefresh = false;
                reloadTasks();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before the colors are read and before the layout is inflated, so
        // both use the chosen theme.
        ThemeUtils.applyTheme(activity);
        textColorD1 = ThemeUtils.getThemeColor( activity, R.attr.textColor_d1 );
        textColorD2 = ThemeUtils.getThemeColor( activity, R.attr.textColor_d2 );
        textColorD4 = ThemeUtils.getThemeColor( activity, R.attr.textColor_d4 );
        textColorR7 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r7 );
        textOrangeColor = ThemeUtils.getThemeColor( activity, R.attr.textOrangeColor );
        textLightPurpleColor = ThemeUtils.getThemeColor( activity, R.attr.textLightPurpleColor );
        textWhiteColor = ThemeUtils.getThemeColor( activity, R.attr.textWhiteColor );
        textOrangeColor2 = ThemeUtils.getThemeColor( activity, R.attr.textOrangeColor );
        textColorR1 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r1 );
        textColorR2 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r2 );
        textColorR3 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r3 );
        textColorR4 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r4 );
        textColorR5 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r5 );
        textColorR6 = ThemeUtils.getThemeColor( activity, R.attr.textColor_r6 );
        textColorTrd = ThemeUtils.getThemeColor( activity, R.attr.textColor_trd );

        // Must come before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.todo_tasks_act);
        settingsStore = new DatabaseInitializer(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        uiHandler = new Handler();
// If reading the preferences fails, the field defaults 3, 5 and 1 stay in effect.
try{
        SharedPreferences settingsP = getSharedPreferences( prefsName, 0);
        itemKind = settingsP.getInt(keyItemKind, 3 );
        rangeLimit = settingsP.getInt(keyRangeLimit, 5 );
        showDone = settingsP.getInt(keyShowDone, 1 );
} catch( Exception e) {
        }
        // Manual refresh runs the full sync-and-load path.
        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadTasks();
            }
        });
        // Returns RESULT_OK, the same as the hardware back key in onKeyDown.
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        // The result of this request is handled in onActivityResult, which reloads on RESULT_OK.
        findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startNewActivityOpen = new Intent(activity, CreateTaskActivity.class);
                startActivityForResult(startNewActivityOpen, 23042);
            }
        });
        // Opens the same custom menu popup as onCreateOptionsMenu, with menuCallback receiving the
        // choice.
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OptionsMenuBuilder popupDialog = new OptionsMenuBuilder();
                popupDialog.show( activity, menuCallback );
            }
        });

        // Only the layout manager is set here; the adapter arrives later from the background load.
        layoutManager = new LinearLayoutManager(activity);
        rowsView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        rowsView.setLayoutManager(layoutManager);

        // Ads load once per creation and do not depend on the list.
        adLoader = new AdLoader();
        adLoader.load(activity);
    }

    /**
     * Besides setting the icons, it saves the three filter values, so the next onCreate restores
     * them.
     */
    private void updateHeaderIcons(){
try{
        SharedPreferences settingsP = getSharedPreferences( prefsName, 0);
        SharedPreferences.Editor editorP = settingsP.edit();
        editorP.putInt(keyItemKind, itemKind );
        editorP.putInt(keyRangeLimit, rangeLimit);
        editorP.putInt(keyShowDone, showDone );
        // commit writes synchronously, so the values are stored before the load starts.
        editorP.commit();
} catch (Exception e) {
        }

        //update the status icons
        if( showDone == 0 )
            ((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(
                    R.drawable.ic_tdl_notdoneonly );
        else
            ((ImageView) findViewById(R.id.hdr_ico_viewdone)).setImageResource(
                    R.drawable.ic_tdl_withdone );

        // Chooses which kind icons are visible from itemKind; values outside 1 to 3 hide both
        // icons.
        if( itemKind == 2 ){
            findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
            findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
        }
        else if( itemKind == 1 ){
            findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
            findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
        }
        else if( itemKind == 3 ){
            findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
            findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
            findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
        }

        // A rangeLimit outside 1 to 5 leaves the previous limit icon in place.
        if( rangeLimit == 1 ){
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(
                    R.drawable.ic_listlen_0d);
        }
        else if( rangeLimit == 2 ){
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(
                    ThemeUtils.getThemeDrawable( activity, R.attr.ic_listlen_2d_drawable ));
        }
        else if( rangeLimit == 3 ){
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(
                    ThemeUtils.getThemeDrawable( activity, R.attr.ic_listlen_7d_drawable ));
        }
        else if( rangeLimit == 4 ){
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(
                    ThemeUtils.getThemeDrawable( activity, R.attr.ic_listlen_30d_drawable ));
        }
        else if( rangeLimit == 5 ){
            ((ImageView) findViewById(R.id.hdr_ico_limit)).setImageResource(
                    ThemeUtils.getThemeDrawable( activity, R.attr.ic_listlen_all_drawable ));
        }
    }


    /**
     * Receives the id of the tapped view in msg.arg1, both from the options popup and from the
     * dialogs it opens, because those dialogs are given this same callback.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
    int what = msg.arg1;
            Intent startNewActivityOpen;

            // The result comes back as request 23037, so closing the history screen does not
            // trigger a reload.
            if ( what == R.id.act_opt_history ) {
                startNewActivityOpen = new Intent(activity, ActTimeLineRsv.class);
                startNewActivityOpen.putExtra( "", itemKind );
                startActivityForResult(startNewActivityOpen, 23037);
            }

            else if ( what == R.id.act_opt_listLength ) {
                // The limit dialog's option ids are handled in the final branch below.
                PopupDialogs.showDialog(activity, menuCallback, R.layout.todo_limit_dlg,
                        new int[]{},
                        activity.getString(R.string.text_Limit), Gravity.CENTER,
                        findViewById(R.id.menu_btn)
                        );
            }
            else if ( what == R.id.act_opt_what2show ) {
                WhatToShowPopup.show( activity, menuCallback, "?", findViewById(R.id.menu_btn));
            }
            else if ( what == R.id.act_opt_showDone ) {
                PopupDialogs.showDialog(activity, menuCallback, R.layout.todo_show_done_dlg,
                        new int[]{},
                        activity.getString(R.string.text_Data), Gravity.CENTER,
                        findViewById(R.id.menu_btn) );
            }
            else if ( what == R.id.act_opt_save2file ) {
                // With no rows loaded, the save option does nothing.
                if( ((TodoListAdapter)adapter).getRows()==null ||
                        ((TodoListAdapter)adapter).getRows().size()==0 )return true;
                StoragePermissionHelper s2d = new StoragePermissionHelper();
                // Without storage permission it only asks for it; the export then happens from
                // onActivityResult under request 17032.
                if( !s2d.hasPermission(activity) ) {
                    s2d.requestPermission(activity);
                }
                else TaskNotifier.notifyTasks( ((TodoListAdapter) adapter).getRows(),
                        itemKind, rangeLimit, showDone, rangeEndMs, activity, dbHelper  );
            }
            else if ( what == R.id.dlg_ok_btn ) {
                // The dialog OK button reloads with whatever values the option taps set.
                reloadTasks();
            }
            else {
    // Option taps apply their value and reload at once; ids that match nothing leave the state
    // unchanged and skip the reload.
    boolean doRefresh = true;
                if( what == R.id.limit_all )rangeLimit = 5;
                else if( what == R.id.limit_today )rangeLimit = 1;
                else if( what == R.id.limit_in2days )rangeLimit = 2;
                else if( what == R.id.limit_in7days )rangeLimit = 3;
                else if( what == R.id.limit_inMonth )rangeLimit = 4;

                else if( what == R.id.what_cal_only )itemKind = 1;
                else if( what == R.id.what_tasks_only )itemKind = 2;
                else if( what == R.id.what_booth )itemKind = 3;

                else if( what == R.id.what_plus_completted )showDone = 1;
                else if( what == R.id.what_open_only )showDone = 0;

                else doRefresh = false;
                // Every recognised option triggers a full reload, including the save of the
                // preferences.
                if( doRefresh )reloadTasks();
            }
            return true;
        }
    };
    /**
     * Opens the custom popup instead, and returning false keeps the system menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        OptionsMenuBuilder popupDialog = new OptionsMenuBuilder();
        popupDialog.show( activity, menuCallback );
        return false;
    }
    /**
     * The helper is opened in onCreate and closed once here.
     */
    @Override protected void onDestroy(){
        if( dbHelper != null ) {
            dbHelper.close();
        }
        super.onDestroy();
    }
    /**
     * Only the back key is handled here; it ends the activity with RESULT_OK, the same as the back
     * button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(Activity.RESULT_OK);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override protected void onPause() {
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * The end is set at 23:58:00 on the last day of the range: today for limit 1, +1 day, +7 days
     * or +1 month for limits 2 to 4, and +10 years for limit 5. Any other value leaves the
     * previous end in place.
     */
    private void computeRangeEnd(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 58);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        if( rangeLimit == 5 ) cal.add(Calendar.YEAR, 10);
        else if( rangeLimit == 1 ) { }
        else if( rangeLimit == 2 ) cal.add(Calendar.DATE, 1);
        else if( rangeLimit == 3 ) cal.add(Calendar.DATE, 7);
        else if( rangeLimit == 4 ) cal.add(Calendar.MONTH, +1);
        else return;

        rangeEndMs = cal.getTimeInMillis();
    }

    @Override protected void onStart(){
        super.onStart();
        // The flag skips at most one start, because it is reset right after.
        if( false== skipRefresh )reloadTasks();
        skipRefresh = false;
    }


    // creates or updates the task list entries linked to reservations
    private synchronized void syncTasksWithReservations(){
            // A single ContentValues is reused for each reservation and cleared before it is
            // filled.
            ContentValues tdlValues = new ContentValues();

            Calendar cal = Calendar.getInstance();

            // Only reservations with time slots between 33 days before and 33 days after now are
            // synced.
            ArrayList<IdValuePair> allRsv = ReservationQueries.queryReservationTimeSlots( activity, dbHelper,
                    System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 33),
                    DateUtils.DAY_IN_MILLIS * 33 + System.currentTimeMillis() );
            // A null query result leaves every task row as it was, without the clear and cleanup
            // steps.
            if( allRsv == null ) return;

            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.SECOND, 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);
                TaskRepository.clearTaskLinks(activity, dbHelper);
            // load the existing links
            ArrayList<TaskLink> allExistingLinks = TaskRepository.loadTaskLinks(activity, dbHelper);
            // Each reservation is matched against the existing links by reservation id and due
            // timestamp.
            for (ListIterator<IdValuePair> resIter = allRsv.listIterator(); resIter.hasNext(); ) {

                IdValuePair reservation = resIter.next();

                tdlValues.clear();

                long rsvFromTs = reservation.getValues().getAsLong( activity.getString(R.string.tc_reservFromTs) );
        long dueTs = reservation.getValues().getAsLong( activity.getString( R.string.tc_todotask_due_ts ));

                cal.setTimeInMillis(rsvFromTs);
//linear search
                TaskLink ref = null;
                // A linear search, so the cost grows with reservations times links.
                for (ListIterator<TaskLink> refIter = allExistingLinks.listIterator(); refIter.hasNext(); ) {
                    ref = refIter.next();
                    if (ref.reservationId == reservation.getId() && ref.dueTs == dueTs) {
                        break;
                    }

                    // Resetting ref on every miss means it is non-null after the loop only when a
                    // match caused the break.
                    ref = null;
                }
                // A placeholder link id of -1 lets the two checks below treat "not found" as
                // "insert".
                if( ref == null ) ref = new TaskLink(-1,-1,-1);
                // A matched link only has its type and due timestamp rewritten.
                if (ref.linkId != -1) {
                    tdlValues.put(activity.getString(R.string.tc_rdb_id), 9);
                    tdlValues.put(activity.getString(R.string.tc_todotask_due_ts), dueTs);
                    TaskRepository.updateTask(ref.linkId, tdlValues, activity, dbHelper);
                }
                // A new linked row starts with a done_ts of -1 and the reservation id.
                if ( ref.linkId == -1) {
                int typeId = 9;
                    tdlValues.clear();
                        tdlValues.put(activity.getString(R.string.tc_todotask_due_ts), dueTs);
                        tdlValues.put(activity.getString(R.string.tc_todotask_done_ts), -1);
                        tdlValues.put(activity.getString(R.string.tc_todotask_rsv_id), reservation.getId());
                    tdlValues.put(activity.getString(R.string.tc_rdb_id), typeId);
                        TaskRepository.insertTask( tdlValues, activity, dbHelper );
                }
            }

        // Runs once, after every reservation has been matched or inserted.
        TaskRepository.cleanupTaskLinks(activity, dbHelper);
}

/**
 * These name the preference file and the keys for the three filter ints, which onCreate reads and
 * updateHeaderIcons writes.
 */
String prefsName = "", keyItemKind="", keyRangeLimit="", keyShowDone="";
}

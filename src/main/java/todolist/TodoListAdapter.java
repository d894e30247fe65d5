/*
 * Feeds a RecyclerView with to-do rows. Each bind reads the task from the database, plus its
 * linked reservation and resource when there is one, and works out how many calendar days the due
 * time lies from today. It hides the row when a lookup fails or the offset falls outside the
 * day-tolerance window, then fills and styles the row. Ticking a row's checkbox marks the task
 * done and writes a history record, with service and participant child rows for reservations. It
 * then opens the closing-comment dialog and asks whether to delete the item. Tapping a header
 * toggles that row's expanded flag in the shared rows list and rebinds all rows; expandedPosition
 * makes only the toggled row animate.
 */
package todolist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.booking.ConfirmDialog;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.DbTriggers;
import app.booking.EmployeeDb;
import app.booking.GroupColorRepository;
import app.booking.HistoryDao;
import app.booking.HistoryParticipantRepo;
import app.booking.HistoryServiceRepo;
import app.booking.PriceCalculator;
import app.booking.PriceLine;
import app.booking.ReservationQueries;
import app.booking.ResourceDao;
import app.booking.TaskRepository;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;
import app.reservation.ui.ReservationItemBinder;

import gmin.app.reservations.dds2.free.AddReservationActivity;
import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.dds2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Rows come from the caller's TaskRow list, which the adapter reads and mutates in place; every
 * bind re-queries the database instead of caching row content.
 */
public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.TodoRowHolder>
{
    private ToDoTasksActivity todoActivity;
    private DatabaseHelper dbHelper;
    private ArrayList<TaskRow> rows;
    /**
     * Package-visible flag that onBindViewHolder resets to false on every bind.
     */
    boolean suppressCheckEvents=false;
    private boolean pendingReload=false;
    /**
     * Static day-window selector applied in buildRowData: 1 keeps only today, 2 keeps ±1 day, 3
     * keeps ±7 days, 4 keeps ±31 days, and any other value applies no day filter. Being static,
     * the last constructed adapter sets it for every instance.
     */
    private static int dayTolerance;

    /**
     * Maps a group database id to the value that unchecked rows pass to setBackgroundResource for
     * the group stripe. It is loaded once in the constructor and read with get without a null
     * check, so it must be set before any bind.
     */
    private HashMap<Long,Integer> colorByGroup=null;
    /**
     * Group id to group name, loaded once in the constructor and passed to buildParticipantLabel
     * as the fallback row label.
     */
    private HashMap<Long,String> groupNameById=null;

    /**
     * Static, like filterMode below: each constructor call overwrites the value for all instances
     * of the adapter.
     */
    private static int listMode;

    private static int filterMode;
    /**
     * Day-offset text colours, resolved from the activity theme once in the constructor. They
     * cover past days, today, one day ahead, and two or more days ahead.
     */
    int pastDayColor, todayColor, nearDayColor, futureDayColor;
    /**
     * Shared by all rows: fade-in runs when a row is expanded, fade-out when the same row is
     * collapsed.
     */
    Animation fadeInAnimation, fadeOutAnimation;

    /**
     * Keeps only the inflated root layout; every child view is looked up by id on each bind,
     * because holders are recycled between positions.
     */
    public static class TodoRowHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout rowView;
        public TodoRowHolder(LinearLayout v){
            super(v);
            rowView=v;
        }
    }
    /**
     * Both activity and dbh are used directly, so neither may be null. The two group maps and four
     * theme colours are fetched here once, so changes to groups or theme made later are only seen
     * by a newly built adapter.
     */
    public TodoListAdapter(ToDoTasksActivity activity, DatabaseHelper dbh,ArrayList<TaskRow>rows,int listModeFlags,int dayTol, int filterModeFlags)
    {
        todoActivity=activity;
        dbHelper=dbh;
        this.rows=rows;
        listMode=listModeFlags;
        dayTolerance=dayTol;
        filterMode=filterModeFlags;

        // Lookups run once at construction; buildRowData and applyRowStyle dereference both maps
        // without checking for null.
        colorByGroup= GroupColorRepository.loadColorByGroup(activity,dbh);
        groupNameById=GroupColorRepository.loadGroupNames(todoActivity,dbHelper);

        // Colour per day offset: textColor_d1 for past days, d2 for today, d4 for one day ahead,
        // r7 for two or more days ahead (see applyRowStyle).
        pastDayColor= ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_d1);
        todayColor= ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_d2);
        nearDayColor= ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_d4);
        futureDayColor= ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_r7);

        // A 350 ms fade from transparent to opaque, started by setDetailsVisible(…, true) for the
        // row that was just expanded.
        fadeInAnimation=new AlphaAnimation(0.0f,1.0f);
        fadeInAnimation.setDuration(350);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation){}
            @Override
            public void onAnimationEnd(Animation animation){}
            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        // A 120 ms fade from opaque to transparent; setDetailsVisible attaches its listener each
        // time, because the listener must capture the specific details view it hides.
        fadeOutAnimation=new AlphaAnimation(1.0f,0.0f);
        fadeOutAnimation.setDuration(120);
    }
    //-------  CREATE HISTORY ENTRY ------------------------------------------------------------------------------
    private void createHistoryEntry(long reservationId, long todoId)
    {
        // For a reservation (id > 0), a snapshot of the reservation is copied into a history
        // record, followed by one child row per price line and one per named participant.
        // Otherwise only the task's fields are copied. Both paths finish by opening the
        // closing-comment dialog for the new record. An early return on a missing lookup skips the
        // dialog as well.
        long historyId;
        ContentValues hVals=new ContentValues();
        // Callers pass -1 for plain tasks, so this branch is taken only for reservation-linked
        // rows; an id of 0 would also fall to the task branch.
        if(reservationId>0)
        {
            ContentValues tValues= TaskRepository.getTask(todoId,todoActivity,dbHelper);
            // Any missing task or reservation record aborts before anything is inserted, so no
            // partial history record is left behind.
            if(tValues==null)return;
            ContentValues rValues= ReservationQueries.getReservationValues(reservationId,todoActivity,dbHelper);
            if(rValues==null)return;
            if(rValues.size()==0)return;

            String participantDisplayNames="";
            if(participantDisplayNames.length()==0)
            {
                // Joins the non-empty contact names of the reservation's people with ", "; for
                // example, names A, (empty) and B give "A, B".
                for (long ttctId:ReservationQueries.parseIdList(rValues
                        .getAsString(todoActivity.getString(R.string.tc_rsv_persons_list)))) {
                    String displayName = UserRepository.getContactName(todoActivity, dbHelper,ttctId,2);
                    if(displayName!=null&&!displayName.isEmpty()) {
                        if(!participantDisplayNames.isEmpty())participantDisplayNames+=", ";
                        participantDisplayNames+=displayName;
                    }
                }
            }

            // The completion time is the moment the box is ticked, not the task's due time.
            hVals.put(todoActivity.getString(R.string.tc_hist_complete_ts),System.currentTimeMillis());

            hVals.put(todoActivity.getString(R.string.tc_hist_title),
                    rValues.getAsString(todoActivity.getString(R.string.tc_reservation_title)));
            Calendar cc=Calendar.getInstance();
            cc.setTimeInMillis(rValues.getAsLong(todoActivity.getString(R.string.tc_reservFromTs)));

            // The history record keeps the reservation's start time, as stored.
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_from_ts),cc.getTimeInMillis());
            // the task is due at the reservation start, so it is not the reservation's end task
            boolean startsWithTask=
                    rValues.getAsLong(todoActivity.getString(R.string.tc_reservFromTs)).longValue()
                            ==tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_due_ts)).longValue();
            // The end time is start plus duration in milliseconds; for example, a 10:00 start with
            // a duration of 5400000 ms gives 11:30 on the same day.
            cc.setTimeInMillis(rValues.getAsLong(todoActivity.getString(R.string.tc_reservFromTs))+rValues.getAsLong(todoActivity.getString(R.string.tc_reservDurMs)));

            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_to_ts),cc.getTimeInMillis());

            // Exact millisecond equality decides the flag: a due time that differs from the start
            // by even one minute is recorded as 1.
            if(startsWithTask)
                hVals.put(todoActivity.getString(R.string.tc_hist_rsv_end_task) ,0);
            else
                hVals.put(todoActivity.getString(R.string.tc_hist_rsv_end_task) ,1);

            // Duration is stored as formatted text, while the raw milliseconds are used again
            // below for pricing.
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_dur),
                    TimeFormat.formatDuration(
                            todoActivity,rValues.getAsLong(todoActivity.getString(R.string.tc_reservDurMs))));
            hVals.put(todoActivity.getString(R.string.tc_hist_desc) ,
                    rValues.getAsString(todoActivity.getString(R.string.tc_reservation_note)));
            hVals.put(todoActivity.getString(R.string.tc_hist_progress) ,
                    rValues.getAsString(todoActivity.getString(R.string.tc_rsv_progress_note)));
            // Participants are stored as one text field here, and also as separate child rows at
            // the end of this branch.
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_participants_text) ,
                    UserRepository.getPersonNames(
                            todoActivity,dbHelper,rValues.getAsString(todoActivity.getString(R.string.tc_rsv_persons_list))));

            // Service names are resolved from the reservation's services string into a single text
            // value.
            String sNames=ReservationQueries.getServiceNames(reservationId,
                    rValues.getAsString(todoActivity.getString(R.string.tc_rsv_srvcs)),
                    todoActivity,dbHelper);
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_services_text) ,sNames);

            // The four payment amounts and the unit are copied as they stand, so the history keeps
            // its values even if the reservation is later deleted.
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_paymentTotal),
                    rValues.getAsDouble(todoActivity.getString(R.string.tc_rsv_paymentTotal)));
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_paymentDiscount),
                    rValues.getAsDouble(todoActivity.getString(R.string.tc_rsv_paymentDiscount)));
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_paymentAdvance),
                    rValues.getAsDouble(todoActivity.getString(R.string.tc_rsv_paymentAdvance)));
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_paymentDeposit),
                    rValues.getAsDouble(todoActivity.getString(R.string.tc_rsv_paymentDeposit)));
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_paymentUnit),
                    rValues.getAsString(todoActivity.getString(R.string.tc_rsv_paymentUnit)));

            // The employee is stored as a display name, not an id, so the history stays readable
            // after the employee record changes.
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_employee_text),
                    EmployeeDb.displayName(
                            rValues.getAsLong(todoActivity.getString(R.string.tc_rsv_emp_id)),todoActivity,dbHelper));

            // The resource short name is written only when the lookup returns a non-empty record;
            // otherwise that column is left out of the insert.
            ContentValues sValues=ResourceDao.getResource(rValues.getAsLong(todoActivity.getString(R.string.tc_reservation_srvc_id)),
                    todoActivity,dbHelper);
            if(sValues!=null)
            {
                if(sValues.size()>0)
                    hVals.put(todoActivity.getString(R.string.tc_hist_rsv_resource_text),
                        sValues.getAsString(todoActivity.getString(R.string.tc_res_shortName)));
            }

            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_adults_cnt),
                    rValues.getAsInteger(todoActivity.getString(R.string.tc_rsv_adults_cnt)));
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_children_cnt),
                    rValues.getAsInteger(todoActivity.getString(R.string.tc_rsv_children_cnt)));

            // The reservation id is stored so the history record can be traced back to its source
            // reservation.
            hVals.put(todoActivity.getString(R.string.tc_hist_rsv_id) ,reservationId);

            // The returned id becomes the parent key for every service and participant row
            // inserted below.
            historyId=HistoryDao.insertRecord( hVals, todoActivity,dbHelper);
            // One ContentValues object is reused for all price lines; the same four keys are
            // overwritten on each pass, and the history id key stays set throughout.
            ContentValues hserv_vals=new ContentValues();
            hserv_vals.put(todoActivity.getString(R.string.tc_hrs_hist_id),historyId);
            // Price lines are rebuilt from the services string, duration, and adult and child
            // counts, rather than read from stored amounts.
            PriceCalculator pc = new PriceCalculator();

            for (PriceLine line : pc.buildPriceLines(todoActivity, dbHelper,
                    rValues.getAsString(todoActivity.getString(R.string.tc_rsv_srvcs)),
                    rValues.getAsLong(todoActivity.getString(R.string.tc_reservDurMs)),
                    rValues.getAsInteger(todoActivity.getString(R.string.tc_rsv_adults_cnt)),
                    rValues.getAsInteger(todoActivity.getString(R.string.tc_rsv_children_cnt))))
            {
                // A line whose name equals this fixed marker string is skipped and gets no history
                // service row.
                if(line.getName().equals("S00R00U00N"))
                {
                    continue;
                }

                hserv_vals.put(todoActivity.getString(R.string.tc_hrs_srvc_id),line.getUnitId());
                hserv_vals.put(todoActivity.getString(R.string.tc_hrs_srvc_name),line.getName());
                hserv_vals.put(todoActivity.getString(R.string.tc_hrs_rsv_srvc_amount),line.getQuantity());
                hserv_vals.put(todoActivity.getString(R.string.tc_hrs_rsv_srvc_cost),line.getAmount());
                HistoryServiceRepo.insertService(hserv_vals,todoActivity,dbHelper);
            }

            // Clearing drops the service columns and the old history-id key, so the participant
            // inserts carry only participant fields under their own key names.
            hserv_vals.clear();
            hserv_vals.put(todoActivity.getString(R.string.tc_hcur_hist_id),historyId);
            // Each person with a non-empty contact name becomes one participant row under the same
            // history id; people with a null or empty name are skipped.
            for (long ttctId:ReservationQueries.parseIdList(rValues
                                .getAsString(todoActivity.getString(R.string.tc_rsv_persons_list)))) {
                String displayName = UserRepository.getContactName(todoActivity, dbHelper,ttctId,2);
                if(displayName!= null&&!displayName.isEmpty()) {
                    hserv_vals.put(todoActivity.getString(R.string.tc_hcur_cu_id),ttctId);
                    hserv_vals.put(todoActivity.getString(R.string.tc_hcur_cu_name), displayName);
                    HistoryParticipantRepo.insertParticipant(hserv_vals,todoActivity,dbHelper);
                }
            }
        }
        else
        {
            // Plain-task branch; a missing or empty task record returns without inserting and
            // without opening the dialog.
            ContentValues tValues= TaskRepository.getTask(todoId,todoActivity,dbHelper);
            if(tValues==null)return;
            if(tValues.size()==0)return;
            hVals.put(todoActivity.getString(R.string.tc_hist_complete_ts),System.currentTimeMillis());
            // Plain tasks store their own due time instead of a reservation start and end.
            hVals.put(todoActivity.getString(R.string.tc_hist_td_due_ts),
                    tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_due_ts)));
            hVals.put(todoActivity.getString(R.string.tc_hist_title) ,
                    tValues.getAsString(todoActivity.getString(R.string.tc_todotask_title)));
            hVals.put(todoActivity.getString(R.string.tc_hist_desc) ,
                    tValues.getAsString(todoActivity.getString(R.string.tc_todotask_desc)));
            hVals.put(todoActivity.getString(R.string.tc_hist_progress) ,
                    tValues.getAsString(todoActivity.getString(R.string.tc_todotask_progress)));
            // On this path the history id comes from a record with no child rows.
            historyId=HistoryDao.insertRecord(hVals,todoActivity,dbHelper);
        }
        // finaly open the close record dialog
        Intent intent=new Intent(todoActivity, DlgAddHistClosingComment.class);
        // The dialog receives the new history id under "id" and the value 1 under "md".
        intent.putExtra("id",historyId);
        intent.putExtra("md",1);
        todoActivity.startActivity(intent);
    }
    /**
     * Returns the reservation's start time, or start plus duration when endTs is true; for
     * example, start 14:00 with duration 3600000 ms and endTs true gives 15:00. Returns -1 when
     * the reservation lookup yields null.
     */
    private long reservationStartMillis(boolean endTs, long subItemId, Activity act, DatabaseHelper dbHelper)
    {
        ContentValues rValues=ReservationQueries.getReservationValues(subItemId,act,dbHelper);
        if(rValues==null)return -1;
        Calendar c=Calendar.getInstance();

        if(!endTs)
            c.setTimeInMillis(rValues.getAsLong(act.getString(R.string.tc_reservFromTs)));
        else
            c.setTimeInMillis(rValues.getAsLong(act.getString(R.string.tc_reservFromTs))+
                             rValues.getAsLong(act.getString(R.string.tc_reservDurMs)));
        return c.getTimeInMillis();
    }

    // row label chosen by the configured label option
    public static String buildParticipantLabel(Activity activity, DatabaseHelper dbh,
                                               String groupName, String resTitle, String personList)
    {
        // Reads the label option from app config; Integer.parseInt throws NumberFormatException if
        // the stored value is not a whole number.
        String rsv_label = DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_use_as_label));
        int rsv_label_i = Integer.parseInt(rsv_label);

        // Result format is "( Surname Name, Surname2 Name2 )"; it stays empty when there are no
        // people or none of them are found.
        String pnames = "";

        if (personList != null && !personList.isEmpty())
        {
            // build participant string, limit at 100
            for (long personId : ReservationQueries.parseIdList(personList))
            {
                ContentValues pu = UserRepository.getUser(personId, activity, dbh);
                if (pu == null) continue;

                String n = pu.getAsString(activity.getString(R.string.tc_user_surname));
                // A space is inserted only when a surname exists, so a person without a surname
                // shows just the first name.
                if (!n.isEmpty()) n += " ";
                n += pu.getAsString(activity.getString(R.string.tc_user_name));

                if (!pnames.isEmpty())
                    pnames += ", ";
                else
                    pnames += "( ";
                pnames += n;
                // For example, if appending the third name makes the text 112 characters long, it
                // keeps the first 100 characters plus "...", stops adding names, and then " )" is
                // still appended below.
                if (pnames.length() > 100) {
                    pnames = pnames.substring(0, 100) + "...";
                    break;
                }
            }
            if (!pnames.isEmpty()) pnames += " )";
        }

        // The title option returns the reservation title unless it is empty, in which case it
        // falls through to the participant list. The name option returns the participant list. Any
        // other value returns the group name, which is null when the group id is absent from the
        // map.
        if (rsv_label_i == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE))
        {
            if (resTitle.length()!=0) return resTitle;
        }
        else if (rsv_label_i != activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))
            return groupName;

        return pnames;
    }

    /**
     * Builds one row's display values, or returns null so onBindViewHolder hides the row. Null is
     * returned when the task, reservation or resource is missing, when the due day is more than
     * 5370 days away, or when the offset falls outside the dayTolerance window.
     */
    private TodoRowData buildRowData(final int position)
    {
        if(position>0&&position >=rows.size()) return null;
        if(todoActivity==null)return null;
        if(dbHelper==null)return null;

        // Content is re-read from the database on every bind, so edits made elsewhere show up as
        // soon as rows are rebound.
        ContentValues tValues= TaskRepository.getTask(rows.get(position).todoId,todoActivity,dbHelper);
        if(tValues==null)return null;
        if(tValues.size()==0)return null;

        String dow="";
        String time="";
        String resource="";
        String employeeText="";
        String title="";
        String descr="";
        String progress="";
        ContentValues rValues=null;
        ContentValues sValues=null;
        long groupId=-1;
        int color=-1;
        boolean rsvDetailMode=false;
        boolean hasReminder=false;
        boolean checked=false;

        // A reservation-linked row needs both its reservation and its resource; if either is
        // missing the whole row is hidden, not just its resource text.
        if(rows.get(position).reservationId !=-1)
        {
            rValues= ReservationQueries.getReservationValues(rows.get(position).reservationId,todoActivity,dbHelper);
            if(rValues==null)return null;
            if(rValues.size()==0)return null;
            // This flag chooses whether the shown time is the reservation's end rather than its
            // start. It also chooses the detail mode handed to ReservationItemBinder when the row
            // is expanded.
            rsvDetailMode = ReservationQueries.isReservationEndingAt(rows.get(position).reservationId,
                                                    tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_due_ts)),
                                                    todoActivity,dbHelper);
            sValues=ResourceDao.getResource(rValues.getAsLong(todoActivity.getString(R.string.tc_reservation_srvc_id)),
                                            todoActivity,dbHelper);
            if(sValues==null)return null;
            if(sValues.size()==0)return null;
            resource=sValues.getAsString(todoActivity.getString(R.string.tc_res_shortName));
            employeeText=EmployeeDb.displayName(rValues.getAsLong(todoActivity.getString(R.string.tc_rsv_emp_id)),todoActivity,dbHelper);
        }
        // calculate time descr. and colors
        long todoId=rows.get(position).todoId;
        long subItemId=rows.get(position).subItemId;
        long reservId=rows.get(position).reservationId;

        // prev is yesterday at 23:59:59 and next is today at 23:59:59; milliseconds keep their
        // current value. Any time in (prev, next] counts as today.
        Calendar cntCalendar=Calendar.getInstance();
        cntCalendar.add(Calendar.DATE,-1);
        cntCalendar.set(Calendar.HOUR_OF_DAY,23);
        cntCalendar.set(Calendar.MINUTE,59);
        cntCalendar.set(Calendar.SECOND,59);
        long prev=cntCalendar.getTimeInMillis();

        cntCalendar.add(Calendar.DATE,1);
        long next=cntCalendar.getTimeInMillis();

        Calendar buiCalendar=Calendar.getInstance();

        long resTs;
        // A reservation task with no sub-item takes its time from the reservation (start, or end
        // in detail mode); every other task uses its own due time.
        if( tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_rsv_id)) !=-1&&
            tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_subitem_id)) ==-1)
        {
            resTs=reservationStartMillis(
                    rsvDetailMode,
                    tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_rsv_id)),
                    todoActivity,dbHelper);
        }
        else
            resTs=tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_due_ts));

        buiCalendar.setTimeInMillis(resTs);

        // Only hour and minute are shown; the day is expressed separately through dayDiff.
        time=TimeFormat.formatClock(
                    todoActivity,
                    buiCalendar.get(Calendar.HOUR_OF_DAY),
                    buiCalendar.get(Calendar.MINUTE));

        long startFrom=buiCalendar.getTimeInMillis();

        int dayDiff=0;
        // Future times step back one day at a time until they are at or before next, counting
        // days. For example, a time the day after tomorrow at 09:00 goes to tomorrow at 09:00,
        // then to today at 09:00, so dayDiff is 2.
        if(startFrom>next)
        {
            dayDiff=0;
            while (buiCalendar.getTimeInMillis()>next)
            {
                buiCalendar.add(Calendar.DATE,-1);
                dayDiff++;
                // The 5370-step cap bounds the loop for far-off dates; hitting it hides the row
                // instead of showing a huge offset.
                if(dayDiff>5370)break;
            }
            if(dayDiff>5370)return null;
        }
        else {
            // Past times step forward the same way; for example, yesterday at 18:00 becomes today
            // at 18:00 after one step, so dayDiff is -1.
            if (startFrom < prev) {
                dayDiff = 0;
                while (buiCalendar.getTimeInMillis() < prev) {
                    buiCalendar.add(Calendar.DATE, 1);
                    dayDiff--;
                    if (dayDiff < -5370) break;
                }
                if (dayDiff < -5370) return null;
            }
        }

        // The tolerance is applied to the whole-day offset, not to hours; with dayTolerance 3 a
        // task 7 days out is still shown and one 8 days out is hidden.
        if(dayTolerance==1) { if(0!=dayDiff)return null;}
        else
        if(dayTolerance==2) { if(dayDiff<-1||dayDiff>1)return null;}
        else
        if(dayTolerance==3) {if(dayDiff<-7||dayDiff>7)return null;}
        else
        if(dayTolerance==4) { if(dayDiff<-31||dayDiff>31)return null;}

        if(dayDiff>0) dow+="+";

        // Group colour falls back to -1 when the group has no colour entry, and the label comes
        // from buildParticipantLabel using the configured option.
        if(rValues!=null) {
            groupId=rValues.getAsLong(todoActivity.getString(R.string.tc_rsv_group_dbId));
            Integer groupColor=colorByGroup.get(groupId);
            color=(groupColor!=null)?groupColor:-1;
            title = buildParticipantLabel(todoActivity,dbHelper
                    ,groupNameById.get(groupId)
                    ,rValues.getAsString(todoActivity.getString(R.string.tc_reservation_title))
                    ,rValues.getAsString(todoActivity.getString(R.string.tc_rsv_persons_list)));

            descr = rValues.getAsString(todoActivity.getString(R.string.tc_reservation_note));
            progress = rValues.getAsString(todoActivity.getString(R.string.tc_rsv_progress_note));
        }
        else {
            title=tValues.getAsString(todoActivity.getString(R.string.tc_todotask_title));
            descr=tValues.getAsString(todoActivity.getString(R.string.tc_todotask_desc));
            progress=tValues.getAsString(todoActivity.getString(R.string.tc_todotask_progress));
        }

        // A title whose trimmed length exceeds 40 is cut to its first 40 characters plus " ...";
        // for example, a 55-character title shows 40 characters then " ...".
        final int TG_ROW_TITLE_MAX_CHARS =40;
        if(title.trim().length()>TG_ROW_TITLE_MAX_CHARS)
            title=title.substring(0,TG_ROW_TITLE_MAX_CHARS) +" ...";

        // The bell shows only for plain tasks (no reservation id) that have a reminder mode set
        // and no done timestamp.
        hasReminder =
                (tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_rsv_id)) ==-1&&
                tValues.getAsInteger(todoActivity.getString(R.string.tc_todotask_reminder_mode)) !=-1  &&
                tValues.getAsLong(todoActivity.getString(R.string.tc_todotask_done_ts)) ==-1)  ;

        // Only a stored done value of exactly 1 counts as checked.
        checked=(tValues.getAsInteger(todoActivity.getString(R.string.tc_todotask_done)) ==1);
        return
                new TodoRowData (
                        time,
                        resource,
                        employeeText,
                        title,
                        descr,
                        progress,
                        todoId,
                        subItemId,
                        reservId,
                        groupId,
                        color,
                        dayDiff,
                        (rValues != null),
                        hasReminder,
                        checked,rsvDetailMode);
    }

    /**
     * Checked rows get grey text at 0.75 alpha, a faded bell and a theme-coloured stripe.
     * Unchecked rows colour the day text by offset: 0 is today, negative is past, 1 is near, 2 or
     * more is future. Unchecked rows also get per-field theme colours and the group-colour stripe.
     */
    private void applyRowStyle(TodoRowHolder holder, TodoRowData rd)
    {
        if(rd.isChecked)
        {
            for(int id:new int[]{R.id.dys_tv,R.id.time_tv,R.id.resource_tv,
                                                 R.id.title_tv,R.id.row2_descr_tv,R.id.row2_progress_tv})
            {
                ((TextView)holder.rowView.findViewById(id)).setTextColor(
                        ThemeUtils.getThemeColor(todoActivity, R.attr.textGrayColor));
                holder.rowView.findViewById(id).setAlpha(0.75f);
            }
            holder.rowView.findViewById(R.id.bell_ico_iv).setAlpha(0.35f);

            // The stripe is given the theme button background whenever the row is checked, and is
            // then shown only for reservation rows that have a group.
            holder.rowView.findViewById(R.id.grpColor_iv).setBackgroundResource(
                    ThemeUtils.getThemeResource(todoActivity,R.attr.formButtonBackground));
            if(!rd.hasReservation||rd.groupId ==-1)
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            else {
                holder.rowView.findViewById(R.id.grpColor_iv).setBackgroundResource(
                        ThemeUtils.getThemeResource(todoActivity,R.attr.formButtonBackground));
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Alpha is reset to full because a recycled holder may still carry the faded values
            // from a checked row.
            for(int id:new int[]{R.id.dys_tv,R.id.time_tv,R.id.resource_tv,
                                                 R.id.title_tv,R.id.row2_descr_tv,R.id.row2_progress_tv,
                                                 R.id.bell_ico_iv})
                holder.rowView.findViewById(id).setAlpha(1.0f);

            int color=0;
            // For example, daysLeft -2 uses pastDayColor, 1 uses nearDayColor and 5 uses
            // futureDayColor.
            if(rd.daysLeft ==0) {
                color = todayColor;
                holder.rowView.findViewById(R.id.dys_tv).setContentDescription("td0");
            }
            else {
                if (rd.daysLeft < 0) color = pastDayColor;
                else {
                    if (rd.daysLeft < 2) color = nearDayColor;
                    else color = futureDayColor;
                }
            }
            ((TextView)holder.rowView.findViewById(R.id.dys_tv)).setTextColor(color);

            // Clears any animation still attached to the row's root view before its background is
            // set.
            holder.rowView.setAnimation(null);
            // Today's rows get a distinct background attribute; all others use the normal row
            // background.
            holder.rowView.setBackgroundResource(
                    ThemeUtils.getThemeResource(todoActivity,
                           (rd.daysLeft==0)? R.attr.todoRowBackgroundToday : R.attr.todoRowBackground));
            ((TextView)holder.rowView.findViewById(R.id.time_tv)).setTextColor(
                    ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_r2));
            ((TextView)holder.rowView.findViewById(R.id.resource_tv)).setTextColor(
                    ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_r5));
            ((TextView)holder.rowView.findViewById(R.id.title_tv)).setTextColor(
                    ThemeUtils.getThemeColor(todoActivity, R.attr.textWhiteColor));
            ((TextView)holder.rowView.findViewById(R.id.row2_descr_tv)).setTextColor(
                    ThemeUtils.getThemeColor(todoActivity, R.attr.textGray2Color));

            ((TextView)holder.rowView.findViewById(R.id.row2_progress_tv)).setTextColor(
                    ThemeUtils.getThemeColor(todoActivity, R.attr.textColor_r1));
            holder.rowView.findViewById(R.id.row2_progress_tv).setAlpha(0.8f);

            // The stripe is shown only when the row has a reservation, a group id and a colour
            // entry for that group; the stored value is used as a background resource.
            if(!rd.hasReservation||rd.groupId ==-1||colorByGroup.get(rd.groupId)==null)
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            else {
                holder.rowView.findViewById(R.id.grpColor_iv).setBackgroundResource(
                        colorByGroup.get(rd.groupId));
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            }
        }
        // Visibility is decided from the text already set on the view, so this must run after
        // onBindViewHolder sets the title and resource texts.
        if(((TextView)holder.rowView.findViewById(R.id.title_tv)).getText().toString().isEmpty())
            holder.rowView.findViewById(R.id.title_tv).setVisibility(View.GONE);
        else
            holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);

        boolean rEmpty = ((TextView)holder.rowView.findViewById(R.id.resource_tv)).getText().toString().isEmpty();
        TextView rtv=(TextView)holder.rowView.findViewById(R.id.resource_tv);
        if(rEmpty)
            rtv.setVisibility(View.GONE);
        else
            rtv.setVisibility(View.VISIBLE);
    }

    /**
     * Position of the last header tapped; only that row gets the fade animation on the next
     * rebind, while all other rows simply show or hide their details.
     */
    private int expandedPosition=-1;
    /**
     * Plain value holder for one bound row. The checkbox listener flips isChecked in place so that
     * applyRowStyle restyles the row without a database read.
     */
    private class TodoRowData
    {
        public TodoRowData( String timeText
                    , String resourceText
                    , String employeeText
                    , String titleText
                    , String descriptionText
                    , String progressText
                    , long todoId
                    , long subItemId
                    , long reservationId
                    , long groupId
                    , int groupColor
                    , int daysLeft
                    , boolean hasReservation
                    , boolean hasReminder
                    , boolean isChecked
                    , boolean rsvDetailMode)
        {
            this.timeText=timeText;
            this.resourceText=resourceText;
            this.employeeText=employeeText;
            this.titleText=titleText;
            this.descriptionText=descriptionText;
            this.progressText=progressText;
            this.todoId=todoId;
            this.subItemId=subItemId;
            this.reservationId=reservationId;
            this.groupId=groupId;
            this.groupColor=groupColor;
            this.daysLeft=daysLeft;
            this.hasReservation=hasReservation;
            this.hasReminder=hasReminder;
            this.isChecked=isChecked;
            this.detailMode=rsvDetailMode;
        }
        String timeText, resourceText, employeeText, titleText, descriptionText, progressText;
        long todoId, subItemId, reservationId, groupId;
        boolean hasReservation, hasReminder,isChecked,detailMode;
        /**
         * The colour is stored as long here although buildRowData produces an int.
         */
        long groupColor;
        int daysLeft;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes by the caller affect what the
     * adapter shows.
     */
    public ArrayList<TaskRow> getRows()
    {
        return rows;
    }

    @Override
    public void onBindViewHolder(TodoRowHolder holder, final int position)
    {
        final TodoRowData rd=buildRowData(position);
        // Rows that fail to build or are filtered out stay in the list but are hidden, so
        // getItemCount still counts them.
        if(rd==null){ holder.rowView.setVisibility(View.GONE); return; }
        holder.rowView.setVisibility(View.VISIBLE);

        // Visibility is reset to VISIBLE because holders are recycled, and a previous row may have
        // hidden any of these views.
        holder.rowView.findViewById(R.id.dys_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.bell_ico_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.resource_tv).setVisibility(View.VISIBLE);

        if(!rd.hasReminder)
            holder.rowView.findViewById(R.id.bell_ico_iv).setVisibility(View.GONE);

        // The old listener is removed before setChecked; otherwise setting the recycled checkbox's
        // state would fire the previous row's listener and write to the database.
        suppressCheckEvents=false;
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setChecked(rd.isChecked);
        ((CheckBox) holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The in-memory flag is toggled rather than copied from isChecked; it stays in
                // step because programmatic setChecked calls happen only while no listener is
                // attached.
                rd.isChecked=!rd.isChecked;

                applyRowStyle(holder,rd);
                ContentValues vs=new ContentValues();
                // Unticking writes done 0 with done_ts -1, which is the value the reminder check
                // in buildRowData treats as not done.
                if(buttonView.isChecked()) {
                    vs.put(todoActivity.getString(R.string.tc_todotask_done), 1);
                    vs.put(todoActivity.getString(R.string.tc_todotask_done_ts),System.currentTimeMillis());
                }
                else {
                    vs.put(todoActivity.getString(R.string.tc_todotask_done), 0);
                    vs.put(todoActivity.getString(R.string.tc_todotask_done_ts),-1L);
                }
                // The update uses the position captured at bind time, so it relies on the rows
                // list not having been reordered since that bind.
                TaskRepository.updateTask(rows.get(position).todoId,vs,todoActivity,dbHelper);
                DbTriggers.touchNtbcpTimestamp(todoActivity, dbHelper);
                // The history record is written and its dialog opened before the user answers the
                // delete prompt; declining the delete leaves both the history and the done state
                // in place.
                if(buttonView.isChecked())
                {
                    String alert_txt;
                    if(rows.get(position).reservationId !=-1) {
                        createHistoryEntry(rows.get(position).reservationId, rows.get(position).todoId);
                        alert_txt = todoActivity.getString(R.string.text_DeleteRsvQ);
                    }
                    else {
                        createHistoryEntry(-1, rows.get(position).todoId);
                        alert_txt = todoActivity.getString(R.string.text_DeleteTaskQ);
                    }
                    // The confirmation is anchored on this row's checkbox with "?" as its title;
                    // the question text depends on whether the row has a reservation.
                    ConfirmDialog.show((CheckBox)holder.rowView.findViewById(R.id.row_cb)
                            , "?", alert_txt, new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    boolean res=false;
                                    // Only the OK button leads to deletion; the callback returns
                                    // false in every case.
                                    if(msg.arg1!=R.id.ok_btn) return res;

                                    // The reservation, if any, is deleted first, then the task.
                                    // The row is then dropped from the shared list, and a click on
                                    // the activity's refresh button reloads the screen, so that
                                    // view must exist in the activity.
                                    if (rows.get(position).reservationId !=-1)
                                        ReservationQueries.deleteReservation(rows.get(position).reservationId,todoActivity,dbHelper);

                                    TaskRepository.deleteTask(rows.get(position).todoId,todoActivity,dbHelper);
                                    rows.remove(position);
                                    View refreshBtn=todoActivity.findViewById(R.id.refresh_btn);
                                    refreshBtn.performClick();
                                    return res;
                                }
                            },false);
                }
            }
        });

        // A header tap flips that row's expanded flag, records it as the animated row, and rebinds
        // every row through notifyDataSetChanged.
        holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rows.get(position).setExpanded(!rows.get(position).isExpanded());
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        // The offset is shown signed: for example "+2", "0" or "-3".
        String dow=((rd.daysLeft >0)?"+":"")+rd.daysLeft;
        ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setText(dow);
        if(!rd.hasReservation)
            holder.rowView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
        ((TextView) holder.rowView.findViewById(R.id.time_tv)).setText(rd.timeText );

        ((TextView) holder.rowView.findViewById(R.id.resource_tv)).setText(rd.resourceText);
        ((TextView) holder.rowView.findViewById(R.id.employee_tv)).setText(rd.employeeText);

        ((TextView) holder.rowView.findViewById(R.id.title_tv)).setText(rd.titleText);

        // Expanded reservation rows are filled by ReservationItemBinder, in mode 2 for detail mode
        // and mode 1 otherwise. Expanded plain tasks show their description and progress, each
        // hidden when empty.
        if(rows.get(position).isExpanded())
        {
            if(rows.get(position).reservationId !=-1)
            {
                // bind single reservation item
                int detailMode=rd.detailMode?2:1;
                new ReservationItemBinder().bindItemView(todoActivity, dbHelper
                        , (LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll)
                        , rows.get(position).reservationId, ""
                        , detailMode);
                holder.rowView.findViewById(R.id.fragment_td_details).setVisibility(View.GONE);
                holder.rowView.findViewById(R.id.fragment_rsv_details).setVisibility(View.VISIBLE);
            }
            else
            {
                holder.rowView.findViewById(R.id.fragment_td_details).setVisibility(View.VISIBLE);
                holder.rowView.findViewById(R.id.fragment_rsv_details).setVisibility(View.GONE);

                if(rd.descriptionText!=null&&!rd.descriptionText.isEmpty())
                {
                    ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText(rd.descriptionText);
                    holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.VISIBLE);
                }
                else
                    holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.GONE);

                if(rd.progressText!=null&&!rd.progressText.isEmpty())
                {
                    ((TextView)holder.rowView.findViewById(R.id.row2_progress_tv)).setText(rd.progressText);
                    holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.VISIBLE);
                }
                else
                    holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.GONE);
            }
            holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

            // The edit icon opens the reservation editor or the task editor, passing ids as
            // extras; results return to the activity's onActivityResult under these two request
            // codes.
            holder.rowView.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    if(rd.hasReservation)
                    {
                        intent = new Intent(todoActivity, AddReservationActivity.class);
                        intent.putExtra("appointment_db_id", rows.get(position).reservationId);
                        todoActivity.startActivityForResult(intent, 23047);
                    }
                    else {
                        intent = new Intent(todoActivity, CreateTaskActivity.class);

                        intent.putExtra("td",rows.get(position).todoId);
                        intent.putExtra("rd", rows.get(position).reservationId);
                        intent.putExtra("sd",rows.get(position).subItemId);
                        todoActivity.startActivityForResult(intent,23042);
                    }
                }
            });

            // Only the row that was just toggled fades in; other expanded rows are simply shown.
            if(expandedPosition==position) {
                setDetailsVisible((LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll), true);
            }
        }
        else
        {
            ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText("");
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setText("");
            holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            // The container is made visible first so that the just-collapsed row can play its
            // fade-out; the animation's end listener then hides it. Other collapsed rows are
            // hidden at once.
            holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);
            if(expandedPosition==position) {
                setDetailsVisible((LinearLayout) holder.rowView.findViewById(R.id.item_details_container_ll), false);
            }
            else
                holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);
        }
        // Styling runs last because applyRowStyle reads the title and resource text set above to
        // decide their visibility.
        applyRowStyle(holder,rd);
    }

    @Override
    public TodoRowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The layout is inflated with attachToRoot false, since RecyclerView attaches the holder
        // view itself; the cast requires the row layout's root to be a LinearLayout.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.todolist_row, parent, false);
        return new TodoRowHolder(v);
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the RecyclerView shows nothing instead of failing.
        if(rows==null) return 0;
        return rows.size();
    }

    /**
     * Setting a new end listener on the shared fade-out animation each time means it hides only
     * the view from the most recent call. If that animation were null, a collapse would leave the
     * view visible.
     */
    public void setDetailsVisible(final LinearLayout detailsView, boolean visible)
    {
        if (visible && fadeInAnimation!=null)
        {
            detailsView.startAnimation(fadeInAnimation);
        } else
        {
            if(fadeOutAnimation==null)return;
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation){}
                @Override
                public void onAnimationEnd(Animation animation){
                    detailsView.setVisibility(View.GONE);}
                @Override
                public void onAnimationRepeat(Animation animation){}
            });
            detailsView.startAnimation(fadeOutAnimation);
        }
    }

}

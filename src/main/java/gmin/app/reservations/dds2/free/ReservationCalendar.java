/*
 * Builds the reservation grid from several layers. A left column of resource buttons gives each
 * row its vertical offset, and a header holds hour or day buttons. On top come grid lines,
 * resource labels, absence strips and one shaped button per reservation, placed by time.
 * buildResourceButtons returns the row map and stores rowStep, and the other drawing methods read
 * both; refreshCalendar draws the header and then starts a load task. Most views are built by the
 * caller and attached through handler posts, so attaching keeps post order. Static fields carry
 * touch position, selected resource and the running task between listeners.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.booking.AbsenceRepository;
import app.booking.AdLoader;
import app.booking.DatabaseHelper;
import app.booking.DatabaseInitializer;
import app.booking.EmployeeDb;
import app.booking.GroupColorRepository;
import app.booking.IdValuePair;
import app.booking.PaymentSummaryView;
import app.booking.ReservationQueries;
import app.booking.ReservationTimer;
import app.booking.ResourceCache;
import app.booking.ResourceDao;
import app.booking.ResourcePriceDao;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;
import app.booking.UserRepository;

import views.CacheButton;
import app.reservation.view.CutShape;
import views.DateButton;
import app.reservation.view.GradientPathButton;
import app.reservation.view.ServiceButton;

public class ReservationCalendar
{
    /**
     * Position of the last ACTION_DOWN inside the reservation rows, in that view's pixels. The
     * long-click listener reads touchX to find the column, because a long click carries no
     * coordinates.
     */
    static int touchX , touchY;
    /**
     * Resource id of the row last touched, set by highlightDateButton. It keeps its old value when
     * a touch lands between rows, and the long-click popup uses it.
     */
    static long selectedResourceId;
    /**
     * Vertical distance between two consecutive resource rows, measured in buildResourceButtons.
     * It stays -1 until an available resource has been laid out.
     */
    static int rowStep;
    /**
     * Newest task started by startLoadTask. It is shared across calls so that a later refresh can
     * cancel one still running.
     */
    private static ReservationLoadTask loadTask;

    /** draw line between reservation rows */
    private static void drawGridLines(final Activity activity, final DatabaseInitializer appConfig, final Handler handler,
                                      int rowsCount, float scaleDivider)
    {
        // Sizes the rows layout, optionally adds line views, and grows the left bar by one border
        // width. The first post clears the rows layout, so callers must post their own rowsView
        // views after calling this.
        Resources res = activity.getResources();
        int showFromHour  = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_showFromHour)) );
        int showToHour  = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_showToHour)) );
        int dayOrWeeksMode = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode)) );
        // Column count follows the mode. In hour mode (0) it is showToHour minus showFromHour, so
        // 8 to 18 gives 10; otherwise it is numDaysOnMainView.
        int hoursDiff;
        if ( 0 == dayOrWeeksMode) {
            if ( 0 == dayOrWeeksMode ) // day
                hoursDiff = showToHour - showFromHour;
            else
                hoursDiff = 0;
        } else {
            hoursDiff = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_numDaysOnMainView)) );
        }
        // Sizes are divided by scaleDivider to zoom out; the stored default of 1 leaves them
        // unchanged. One column's pitch is the button width plus its right margin, the same pitch
        // the header buttons use.
        final int dateButtonWidth   =  (int)(res.getDimensionPixelSize (R.dimen.main_view_date_btn_width) / scaleDivider);
        final int dateInterButtonH  =  (int)(res.getDimensionPixelSize (R.dimen.main_view_date_btn_rightMargin) / scaleDivider);
        int srvcBtnTopMargin = (int)(res.getDimensionPixelSize (R.dimen.main_view_srvc_btn_topMargin) / scaleDivider);
        int reservBtnTopMargin = (int)(res.getDimensionPixelSize (R.dimen.reserv_btn_topMargin) / scaleDivider);

        final int columns = hoursDiff, rows = rowsCount;
        final RelativeLayout rowsLayout  = (RelativeLayout)activity.findViewById(R.id.reservation_rows_rl);
        // Example: 10 columns with a 100 px button and a 10 px gap give 1100 px. The height is
        // rows × rowStep, read when the post runs, so buildResourceButtons must have set rowStep.
        handler.post(new Runnable() {

            public void run() {
                rowsLayout.removeAllViews();
                rowsLayout.getLayoutParams().width = columns * (dateButtonWidth + dateInterButtonH);
                rowsLayout.getLayoutParams().height = rows * rowStep;
                rowsLayout.invalidate();
            }
        });

        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Grid lines are drawn unless the shared preference turns them off.
        boolean showGridLines = preferences.getBoolean(activity.getString(R.string.shPref_showGridLines), true);

        if ( showGridLines )
        {
            for (int row=0;row<=rows;row++)
            {
                int top = reservBtnTopMargin / 2 + rowStep * row;
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1*res.getDimensionPixelSize(R.dimen.thinFrame_border_width_1));

                params.topMargin = top;
                params.leftMargin = 0;
                // The line views are plain Buttons with a background color; each is one border
                // width thick.
                final Button b = new Button(activity);

                b.setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.gridLineColorLight));
                handler.post(new Runnable() {
                    public void run() {
                        rowsLayout.addView(b, params);
                    }
                });
            }
            // hoursDiff+1 vertical lines, one per column boundary. Each is rows × rowStep tall and
            // starts below the service-button top margin.
            for (int colm=0;colm<=hoursDiff;colm++)
            {
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1*res.getDimensionPixelSize(R.dimen.thinFrame_border_width_1), rowStep*rows);
                params.topMargin = srvcBtnTopMargin;

                int padding = (dateButtonWidth+dateInterButtonH) * colm;
                params.leftMargin = padding;
                // Every line after the first moves left by half a gap to sit in the middle of the
                // space between two columns. With pitch 110 and gap 10, column 1 lands at 110 - 5
                // = 105 px; column 0 stays at 0.
                if ( padding > dateInterButtonH ) // inside date table, not first column
                    params.leftMargin = padding - dateInterButtonH / 2;
                final Button b = new Button(activity);
                b.setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.gridLineColorLight));

                handler.post(new Runnable() {
                    public void run() {
                        rowsLayout.addView(b, params);
                    }
                });
            }
        }
        handler.post(new Runnable() {

            public void run() {

                rowsLayout.invalidate();
                int dy= activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1);
                View leftBar = activity.findViewById(R.id.srvcs_left_bar_rl);
                // The left bar's original height is cached in a view tag on first use. Each redraw
                // then sets it to original + one border width instead of stacking another border.
                // Negative layout constants such as MATCH_PARENT or WRAP_CONTENT are left alone.
                Object baseHeight = leftBar.getTag(R.id.srvcs_left_bar_rl);
                if (baseHeight == null) {
                    baseHeight = leftBar.getLayoutParams().height;
                    leftBar.setTag(R.id.srvcs_left_bar_rl, baseHeight);
                }
                if ((Integer) baseHeight >= 0)
                    leftBar.getLayoutParams().height = (Integer) baseHeight + dy;

                activity.findViewById(R.id.srvcs_left_bar_rl).invalidate();
            }
        });
    }

	/** put resource name labels over the reservation rows */
	private static void addResourceLabels(final Activity activity, final DatabaseHelper dbResources,
                                          final Handler handler, HashMap<Long,Integer> resources,
                                          final RelativeLayout rowsLayout, int rowHeight
                                          )
	{
		// Adds one name label per resource that has a row in resources, placing it at that row's
		// start. Resources from getResourceLabels without a row are skipped, so label order
		// follows that list, not the map.
		StringBuilder sb = new StringBuilder ();
		for ( Pair<Long,String> serv : ResourceDao.getResourceLabels(activity, dbResources) )
		{
			// -1 means no row was found. Row starts built by buildResourceButtons begin at 0 and
			// only grow, so -1 cannot clash with a real offset.
			int top  = -1;
			// The builder is reused across resources, so it is emptied before each one.
			if ( sb.length() > 0 )
				sb.delete(0, sb.length());
			
			// Linear scan over the keys. equals compares the Long values; == on boxed Longs would
			// compare references.
			for (Long serviceID : resources.keySet()) 
			{
				if ( serviceID.equals(serv.first) ) {
					top  =  resources.get(serviceID);
					sb.append(serv.second);
					break;
				}
			}
			if ( top == -1 ) continue;

		    final Resources res = activity.getResources();

			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			// The label is inset 1.8 reservation margins from the row top and made that much
			// shorter than the row. With rowHeight 60 and margin 10 it is 42 px tall and starts 18
			// px below the row start.
			params.height = rowHeight - (int)(1.8*res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin));
			
			params.topMargin = top +  (int)(1.8*(res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin)));
			params.bottomMargin = 0;
				
			final TextView b = new TextView(activity);
			// The style sets the base text appearance; the color calls after it override its
			// colors.
			ThemeUtils.applyTextStyle(activity, b, R.style.dataForm_labelStyle);

            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			b.setSingleLine();
            b.setMaxLines(1);

            b.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            b.setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.calActBgColor));

            b.setText(sb.toString());

            // Attaching is posted, so it runs after the clearing that drawGridLines posted
            // earlier.
            handler.post(new Runnable() {
				public void run() {
					rowsLayout.addView(b, params);
				 }
			});
		}
	}

	/** buld date scroller buttons */
	static void buildDateButtons(final Activity activity, final DatabaseHelper dbAppoint,
			 				  final DatabaseInitializer appConfig, final Handler handler,
			 				  final HashMap<Long,Integer> resource, final int y, final int m, final int d,
                                 final long ownerRowId
                                 )
	{
		// Fills the header with one button per column: hours from showFromHour in hour mode (0),
		// or numDaysOnMainView days in day mode (1). It also sets the wide header label to the
		// first day. Each button gets a DayModeClickListener holding its own date, so tapping it
		// switches mode and reloads for that day.
		SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// scaleDivider falls back to 1 when it was never stored; every size below is divided by
		// it.
		float scaleDivider = preferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1);

		final LinearLayout lr = (LinearLayout)activity.findViewById(R.id.date_buttons_ll);
		Resources res = activity.getResources();
		int dateButtonWidth   =  (int)(res.getDimensionPixelSize (R.dimen.main_view_date_btn_width) / scaleDivider);
		int dateInterButtonH  =  (int)(res.getDimensionPixelSize (R.dimen.main_view_date_btn_rightMargin)/ scaleDivider);
		int showFrom, showTo, dayOffset, dur;

		showFrom  = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_showFromHour)) );
		showTo  = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_showToHour)) );
		dayOffset  = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_numDaysOnMainView)) );
        int dayOrWeeksMode = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode)) );

		// The clear is posted before the new buttons, so the posts remove the old buttons first
		// and then add the new ones.
		handler.post(new Runnable() {
            public void run() {
            	lr.removeAllViews();
             }
         });

		// dur is the column count. It must match what drawGridLines and drawReservations compute
		// from the same settings, or header and grid drift apart.
		if ( 0 == dayOrWeeksMode) {
			if ( 0 == dayOrWeeksMode ) // day
				dur  = showTo - showFrom;
			else
				dur  = dayOffset;
		} else {
			dur  = dayOffset;
		}
        String strDateH = "";
        Calendar c = Calendar.getInstance();
        Calendar dateNow = Calendar.getInstance();

        c.set(Calendar.YEAR, y);
        c.set(Calendar.MONTH, m);
        c.set(Calendar.DAY_OF_MONTH, d);
        // The cursor starts at showFromHour on the chosen date. With MINUTE 0 and SECOND 1, each
        // hour step lands one second past the full hour.
        c.set(Calendar.HOUR_OF_DAY, showFrom);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);

        // The weekday abbreviation is cut to two letters with the first capitalised, so "mon"
        // gives "Mo"; a one-letter abbreviation stays one letter. Then come " - ", the day of
        // month, the month abbreviation and the year.
        strDateH = String.format(Locale.getDefault(), "%ta", c, c).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", c, c).length() > 1)
            strDateH += String.format(Locale.getDefault(), "%ta", c, c).substring(1, 2).toLowerCase();
        strDateH += " - ";
        strDateH += String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);

        final String sH = strDateH;
        handler.post(new Runnable() {
            public void run() {
                Button date_buttonH = (Button)activity.findViewById(R.id.date_buttonH);
                date_buttonH.setText(sH);
            }
        });

        String label = "";
        // One pass per column; c moves one day or one hour at the end of each pass. The label, the
        // today test and the listener date therefore all use that column's own time.
        for (int i = 0; i < dur ; i++)
		{
            String strDate = String.format(Locale.getDefault(), "%ta", c, c).substring(0, 1).toUpperCase();
            if (String.format(Locale.getDefault(), "%ta", c, c).length() > 1)
                strDate += String.format(Locale.getDefault(), "%ta", c, c).substring(1, 2).toLowerCase();

        	boolean isToday = false;
            // Only the date is compared, so in hour mode every column of today counts as today.
            if ( c.get(Calendar.YEAR) == dateNow.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == dateNow.get(Calendar.MONTH)
                    && c.get(Calendar.DAY_OF_MONTH) == dateNow.get(Calendar.DAY_OF_MONTH)) {
                isToday = true;
            }

        	// Day-mode label: day and month on the first line, two-letter weekday on the second.
        	// Hour-mode label: the formatted time of c.
        	if ( 1 == dayOrWeeksMode )	{
                label = String.format(Locale.getDefault(), "%te %tb", c, c) + "\n" + strDate;
            } else if ( 0 == dayOrWeeksMode )
                label = "" + TimeFormat.formatTime(activity, c);

			final DateButton b = new DateButton(activity, isToday);
			// Indexed content descriptions such as dateBtn0 and dateBtn1 identify the header
			// buttons.
			b.setContentDescription("dateBtn"+i);
			b.setTextAppearance(activity, R.style.dataForm_labelStyle);
			b.setText(label);
            if ( 0 == dayOrWeeksMode )
			    b.setSingleLine();
            else
                b.setMaxLines(2);

			b.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			b.setPadding(0,  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0,  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

            // At scale 1 the size is only truncated to whole pixels. Otherwise it is divided by
            // 0.75 × scaleDivider: 30 px at scale 2 becomes 20 px, larger than the 15 px a plain
            // division would give.
            if (scaleDivider == 1 )
			    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(b.getTextSize() / scaleDivider));
            else
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(b.getTextSize() / (0.75 * scaleDivider)));
			b.setTextColor(ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));

            // Sunday columns get their own background. A today column overrides the text color
            // right after.
            if ( c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                b.setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.calDaysBarDay7Btn));
            else
                b.setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.calDaysBarDayBtn));

            if ( isToday ) {// its today date
				b.setTextColor(ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
			}

			// The date is copied into finals because c keeps moving after this pass.
			final int year  = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			b.setOnClickListener(new DayModeClickListener(dayOrWeeksMode, appConfig, activity, year, month, dayOfMonth, handler, dbAppoint, ownerRowId, resource));

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Fixing the width to the scaled button width and the right margin to the gap gives
			// the same column pitch that the grid and reservations use.
			params.setMargins(0, 0, dateInterButtonH, 0);
			params.width = dateButtonWidth;

			handler.post(new Runnable() {
                public void run() {
                	lr.addView(b, params);
                	lr.invalidate();
                 }
            });

			// Advances by one calendar day or one hour. Calendar.add rolls over boundaries, so
			// hour 23 plus one becomes hour 0 of the next day.
			if ( 1 == dayOrWeeksMode) {
				c.add(Calendar.DATE, 1);
			} else if ( 0 == dayOrWeeksMode) {
				c.add(Calendar.HOUR_OF_DAY, 1);
			}
		}
        handler.post(new Runnable() {
            public void run() {
                lr.invalidate();
            }
        });
    }

    static void startLoadTask(Activity activity,
                                           DatabaseHelper dbResources, DatabaseInitializer appConfig, Handler handler,
                                           HashMap<Long, Integer> rowStarts, int y, int m, int d, long ownerRowId )
    {
        // Only a task still RUNNING is cancelled, with interruption; a pending or finished one is
        // simply replaced. Afterwards loadTask points to the newest task.
        if (null != loadTask && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            loadTask.cancel(true);
        }

        loadTask = new ReservationLoadTask(
                3, activity,
                dbResources, appConfig, handler,
                rowStarts,
                y, m, d,
                ownerRowId
        );
        // An AsyncTask instance can execute only once, so every call builds a fresh instance.
        loadTask.execute();
    }

    /** set buttons that show reservations */
    public static void drawReservations( final Activity activity,
    		final DatabaseHelper dbAppoint, DatabaseInitializer appConfig, final Handler handler,
			HashMap<Long,Integer> rowStarts,
            final int y, final int m, final int d,
            final long selectedWorkerId
	)
	{
        // Draws the reservation layer for the visible window. The layers are grid lines, labels,
        // touch and long-click handling, absence strips, then one GradientPathButton per OK-state
        // reservation that has a row, with reminder icons and a text label. A missing activity,
        // database or config makes it return without drawing.
        if ( activity == null || dbAppoint == null || appConfig == null)
            return;

        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scaleDivider = preferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1);

        int showFrom, showTo, dayOffset, dur;

        showFrom = Integer.parseInt( appConfig.getConfigValue( activity.getResources().getString(R.string.appParam_showFromHour)) );
        showTo = Integer.parseInt( appConfig.getConfigValue( activity.getResources().getString(R.string.appParam_showToHour)) );
        dayOffset  = Integer.parseInt( appConfig.getConfigValue(activity.getResources().getString(R.string.app_cfg_param_numDaysOnMainView)) );
        int dayOrWeeksMode = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.appParam_dayOrWeeksMode)) );

        if ( 0 == dayOrWeeksMode)
        {
            if ( 0 == dayOrWeeksMode ) // day
                dur  = showTo - showFrom;
            else
                dur  = dayOffset;
        } else {
            dur  = dayOffset;
        }

        // Milliseconds per column: 86,400,000 for day columns and 3,600,000 for hour columns; any
        // other mode leaves -1. Times become pixels as (ms / dayTSStep) × column pitch.
        long dayTSStep = -1;
        if (1 == dayOrWeeksMode)
            dayTSStep = 24 * 60 * 60 * 1000;
        else if (0 == dayOrWeeksMode)
            dayTSStep = 60 * 60 * 1000;

        Resources res = activity.getResources();
        LinearLayout.LayoutParams params;
        final int slotBase = (int)(res.getDimensionPixelSize(R.dimen.main_view_date_btn_width) / scaleDivider);
        final int srvcRightMargin = (int)(res.getDimensionPixelSize(R.dimen.main_view_date_btn_rightMargin) / scaleDivider);
        int srvcLeftMargin = (int)(res.getDimensionPixelSize(R.dimen.main_view_srvc_btn_width) / scaleDivider);
        int srvcTopMargin = (int)(res.getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) / scaleDivider);
        // Row height matches buildResourceButtons. Above scale 1 it is divided by 0.7 ×
        // scaleDivider, so 60 px at scale 2 becomes 42 px.
        int height  =  activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);

        if ( scaleDivider > 1)
            height = (int)(activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / (scaleDivider * 0.7));

        final RelativeLayout l  = (RelativeLayout)activity.findViewById(R.id.srvcs_left_bar_rl);
        final RelativeLayout rowsView = (RelativeLayout)activity.findViewById(R.id.reservation_rows_rl);

        // Must come before any other post that touches rowsView, because its first post clears
        // that view.
        drawGridLines(activity, appConfig, handler, rowStarts.size(), scaleDivider);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = srvcTopMargin;
        params.height = height;
        params.width =  ViewGroup.LayoutParams.MATCH_PARENT;

        // With no cached resources, a blank spacer as wide as a resource button and one row high
        // is added to the left bar.
        ContentValues[] arr = new ResourceCache(activity, dbAppoint).getAll();
        if ( arr == null) arr = new ContentValues[0];
        if ( arr.length == 0)
        {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = srvcTopMargin;
            params.height = height;
            params.width =  srvcLeftMargin;
            final View b_v = new View(activity);
            final LinearLayout.LayoutParams params_f = params;
            handler.post(new Runnable()
            {
                public void run()
                {
                    l.addView(b_v, params_f);
                }
            } );
        }
        // ACTION_DOWN stores the position for the long-click listener and marks the row and column
        // under the finger. ACTION_UP restores the header colors. Returning false leaves the event
        // to the view, so the long click still fires.
        rowsView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    touchX = (int) event.getX();
                    touchY = (int) event.getY();
                    highlightDateButton(activity, (int)event.getX(), (int)event.getY());
                }
                else if ( event.getAction() == MotionEvent.ACTION_UP )
                {
                    resetDateButtonColors(activity);
                }
                return false;
            }});

        // Any scroll of the horizontal scroller also restores the header colors.
        activity.findViewById(R.id.reservation_rows_hscroll).setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                resetDateButtonColors(activity);
            }
        });

        final int mode = dayOrWeeksMode;
        final int startH = showFrom;
        rowsView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Column index comes from the stored touch x: with pitch 110, touchX 350 gives 3.
                // Day mode adds 3 days and uses showFromHour; hour mode uses showFromHour + 3
                // hours on the shown date.
                int hour_diff_index = touchX / (slotBase+srvcRightMargin);
                final Calendar clickedTime = Calendar.getInstance();
                clickedTime.set(Calendar.YEAR, y);
                clickedTime.set(Calendar.MONTH, m);
                clickedTime.set(Calendar.DAY_OF_MONTH, d);
                clickedTime.set(Calendar.MINUTE, 0);
                clickedTime.set(Calendar.SECOND, 1);

                if ( mode == 1 ) {
                    clickedTime.add(Calendar.DATE, hour_diff_index);
                    clickedTime.set(Calendar.HOUR_OF_DAY, startH);
                } else {
                    clickedTime.set(Calendar.HOUR_OF_DAY, startH);
                    clickedTime.add(Calendar.HOUR_OF_DAY, hour_diff_index);
                }
                // **** check if is it group parent **************
                final ContentValues rscCV = ResourceDao.getResource(selectedResourceId, activity, dbAppoint);
                // No popup when the touched resource is unknown or is a group separator.
                // selectedResourceId was set by highlightDateButton on the ACTION_DOWN of the same
                // touch.
                if (rscCV == null ) return false;
                if ( 1 == rscCV.getAsInteger(activity.getString (R.string.tc_res_isGroupSeparator) ) )
                    return false;

                // The popup receives the computed time, the resource id and its short name. Every
                // path returns false, so the long click is not consumed.
                handler.post(new Runnable() {
                    public void run()
                    {
                        ((CsAppMl22Activity)activity).showFreePlaceMenuPopup( v,
                                clickedTime.get(Calendar.YEAR),
                                clickedTime.get(Calendar.MONTH),
                                clickedTime.get(Calendar.DAY_OF_MONTH),
                                clickedTime.get(Calendar.HOUR_OF_DAY),
                                clickedTime.get(Calendar.MINUTE),
                                selectedResourceId,
                                rscCV.getAsString(activity.getString (R.string.tc_res_shortName))
                        );
                    }
                });

                return false;
            }
        });

        // Labels use rowStarts and the row height and are posted after the grid-line posts.
        addResourceLabels(activity, dbAppoint, handler, rowStarts ,  rowsView, height);

        // The query window runs from showFromHour, second 1, on the shown date to 23:55:01 of that
        // day. Day mode starts at hour 0 instead and moves the end dur days later, so dur 7 spans
        // eight calendar days.
        Calendar st = Calendar.getInstance(), ed = Calendar.getInstance();
        st.set(y, m, d, showFrom, 0, 1);
        ed.set(y, m, d, 23, 55, 1);
        if ( 1 == dayOrWeeksMode )	{
            ed.add(Calendar.DATE, dur);
            st.set(Calendar.HOUR_OF_DAY, 0);
        }

        final long vstartTS = st.getTimeInMillis(), vendTS = ed.getTimeInMillis();

        ArrayList<IdValuePair> reservations = ReservationQueries.queryReservationsInRange(
                activity,
                dbAppoint,
                activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                vstartTS, vendTS
        );

        // A null result is treated as no reservations.
        if ( reservations == null ) reservations = new ArrayList<>();
        Calendar scrollStart = Calendar.getInstance();
        Calendar scrollEnd = Calendar.getInstance();

        // draw absences
        if ( selectedWorkerId != -1) {
            // Absences are drawn only when a worker is selected. st is reused, and setting only
            // year, month and day keeps its time of day, so the offset from vstartTS is a whole
            // number of days. Two days later gives 172,800,000 / 86,400,000 = 2, a strip starting
            // 2 × pitch from the left.
            for (ContentValues absence : AbsenceRepository.getAbsences(selectedWorkerId, vstartTS, vendTS, activity, dbAppoint)) {
                st.set(absence.getAsInteger("y") , absence.getAsInteger("m"), absence.getAsInteger("d"));

                int startDayStep = ((int)((float)(st.getTimeInMillis() - vstartTS)/dayTSStep));

                final View w_div =  new View(activity);
                w_div.setBackgroundColor(ThemeUtils.resolveColor(activity, R.attr.calDay_oosArea_color));
                w_div.setPadding(1,1,1,1);
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Day mode paints the single column of the absence day, as tall as the measured
                // left bar. Hour mode paints across all dur columns.
                if (mode == 1) {
                    lp.width = slotBase;
                    lp.height = l.getMeasuredHeight();
                    lp.leftMargin = startDayStep * (slotBase + srvcRightMargin);
                } else if (mode == 0) {//for day
                    lp.width = dur * (slotBase + srvcRightMargin);
                    lp.height = activity.findViewById(R.id.srvcs_left_bar_rl).getMeasuredHeight();
                    lp.leftMargin = 1;
                }

                handler.post(new Runnable() {
                    public void run() {
                        rowsView.addView(w_div, lp);
                    }
                });
                // in day mode one absence covers the whole view
                if (mode == 0)
                    break;
            }
        }

        // uas chooses what the reservation labels show; it is compared below against
        // OPT_LABEL_USE_TITLE and OPT_LABEL_USE_NAME.
        int uas = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)) );

        // tr is the reminder icon size divided by scaleDivider; the label shifts by it when an
        // icon is shown.
        final float tr = (int)( res.getDimensionPixelSize(R.dimen.rmdIcon_size) * 1.0f) / scaleDivider;

        // Two maps keyed by group id: one gives the group constant, the other the group label.
        // Each reservation's group id is looked up in both.
        HashMap<Long, Integer> color = GroupColorRepository.getGroupConstIds(activity, dbAppoint);
        HashMap<Long, String> group_label = GroupColorRepository.getGroupLabels(activity, dbAppoint);
        // These color values live outside the loop. A reservation whose group constant matches
        // none of the 15 cases reuses the previous reservation's colors, or -1 for the first one.
        int color_ = -1, color1=-1, color2=-1, colorDrawable = -1;
        int btnNum=0;

        for ( IdValuePair r : reservations)	{
            // With a worker selected, only that worker's reservations are drawn.
            if ( selectedWorkerId != -1
                    && selectedWorkerId != r.getValues().getAsLong(activity.getString (R.string.tc_rsv_emp_id)))
                continue;

            long evtTimeFrom = r.getValues().getAsLong(activity.getString (R.string.tc_reservFromTs));
            long eventDuration = r.getValues().getAsLong(activity.getString (R.string.tc_reservDurMs));

            // Each reservation is trimmed by 3 minutes. A 10:00 to 11:00 booking starts at 10:03
            // with a 57 min duration, so it is drawn ending at 11:00, while evtTimeTo, used for
            // the window tests, is 10:57.
            long evtTimeTo = evtTimeFrom + eventDuration - 3 * 60 * 1000;
            evtTimeFrom += 3 * 60 * 1000;
            eventDuration -= 3 * 60 * 1000;

            // In hour mode, a reservation whose drawn end falls exactly at midnight loses 4 more
            // minutes. 23:00 to 24:00 becomes 23:03 with 53 min, and evtTimeTo becomes 23:56.
            if (dayOrWeeksMode == 0 ) {//hour mode
                scrollEnd.setTimeInMillis(evtTimeFrom + eventDuration);
                if ( (scrollEnd.get(Calendar.HOUR_OF_DAY) == 0) && (scrollEnd.get(Calendar.MINUTE) == 0) ) {
                    eventDuration -= 4 * 60 * 1000;
                    evtTimeTo = evtTimeFrom + eventDuration;
                }
            }
            // Reservations lying wholly outside the window are skipped.
            if (evtTimeTo < vstartTS || evtTimeFrom > vendTS)
                continue;

            // Builds "Surname Name" for each listed person, comma separated. The space is added
            // only when both parts exist, and unknown ids are skipped.
            String workers = "";
            for (Long servantID : ReservationQueries.parseIdList(
                    r.getValues().getAsString(res.getString (R.string.tc_rsv_persons_list))
            ) ) {
                ContentValues srv = UserRepository.getUser(servantID, activity, dbAppoint);
                if ( srv == null) continue;
                if (workers.length() > 0)
                    workers += ", ";
                if (srv.getAsString(res.getString (R.string.tc_user_surname) ).length() > 0) {
                    workers += srv.getAsString(res.getString (R.string.tc_user_surname));
                    if (!srv.getAsString(res.getString (R.string.tc_user_name)).isEmpty() ){
                        workers += " ";
                    }
                }
                if (!srv.getAsString(res.getString (R.string.tc_user_name)).isEmpty() ){
                    workers += srv.getAsString(res.getString (R.string.tc_user_name));
                }
            }
            int groupCode = color.get(r.getValues().getAsLong(res.getString (R.string.tc_rsv_group_dbId) ) );
            String groupRowLabel = group_label.get(r.getValues().getAsLong(res.getString (R.string.tc_rsv_group_dbId) ) );

            long serviceId = r.getValues().getAsLong(res.getString (R.string.tc_reservation_srvc_id) );
            // Reservations on a resource with no row (unavailable or absent) are skipped, as are
            // row offsets outside 0 to 999000.
            if (!(rowStarts.containsKey(serviceId)))
                continue;
            int yMargin  =  rowStarts.get(serviceId);
            if ( yMargin < 0 || yMargin > 999000) continue;

            scrollStart.setTimeInMillis(evtTimeFrom);
            scrollEnd.setTimeInMillis(evtTimeFrom + eventDuration);

            CutShape cutShape =  CutShape.SLASH;
            final RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            btnParams.height = height;
            btnParams.topMargin = 0;
            btnParams.bottomMargin = 0;

            // Example in hour mode with pitch w = 110, window from 08:00:01, reservation trimmed
            // to 10:03 for 57 min. left = 2.05 h × 110 ≈ 225 px, and width = 0.95 × 110 ≈ 104 px.
            int w = slotBase + srvcRightMargin;
            int w_param = (int) (eventDuration / (float)dayTSStep * w );
            int left_param = (int) ((evtTimeFrom - vstartTS) / (float)dayTSStep * w ) + 0;

            // Clipping to the window has four cases. Spanning both ends fills all dur columns from
            // 0 with both sides cut. Starting inside but ending after takes the rest of the width
            // plus half a column, with a right cut. Starting before drops the part before vstartTS
            // and starts at 0, with a left cut. Otherwise the button is a plain square.
            if ( evtTimeFrom < vstartTS && evtTimeTo > vendTS) {
                w_param = (dur * w) ;
                left_param = 0;
                cutShape =  CutShape.SQUARE_LR_CUT;
            } else
            if ( evtTimeFrom >= vstartTS) {
                if (evtTimeTo > vendTS) {
                    w_param = w * dur - left_param + w/2 ;
                    cutShape =  CutShape.SQUARE_RIGHT_CUT;
                } else
                    cutShape =  CutShape.SQUARE;
            } else {
                w_param -= (int) (((float)vstartTS - evtTimeFrom) / (float)dayTSStep * w );
                cutShape =  CutShape.SQUARE_LEFT_CUT;
                left_param = 0;
            }
            // The left edge moves left by two button paddings and is clamped at 0, so early
            // reservations never get a negative margin.
            btnParams.leftMargin = left_param - res.getDimensionPixelSize(R.dimen.dialog_btn_padding);
            btnParams.width = w_param;
            btnParams.leftMargin -= res.getDimensionPixelSize(R.dimen.dialog_btn_padding);
            if (btnParams.leftMargin < 0)
                btnParams.leftMargin = 0;

            // colors of the group the reservation belongs to
            if (groupCode == res.getInteger(R.integer.SERVANT1_CONST_ID)) {
                // Each group constant selects a high color, a low color, a border color and a
                // selector drawable, which go together into GradientPathButton.
                color_ = ContextCompat.getColor(activity, R.color.cu_group1_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group1_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group1_borderColor);
                colorDrawable = R.drawable.service1_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT2_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group2_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group2_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group2_borderColor);
                colorDrawable = R.drawable.service2_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT3_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group3_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group3_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group3_borderColor);
                colorDrawable = R.drawable.service3_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT4_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group4_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group4_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group4_borderColor);
                colorDrawable = R.drawable.service4_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT5_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group5_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group5_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group5_borderColor);
                colorDrawable = R.drawable.service5_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT6_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group6_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group6_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group6_borderColor);
                colorDrawable = R.drawable.service6_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT7_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group7_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group7_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group7_borderColor);
                colorDrawable = R.drawable.service7_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT8_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group8_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group8_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group8_borderColor);
                colorDrawable = R.drawable.service8_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT9_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group9_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group9_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group9_borderColor);
                colorDrawable = R.drawable.service9_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT10_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group10_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group10_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group10_borderColor);
                colorDrawable = R.drawable.service10_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT11_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group11_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group11_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group11_borderColor);
                colorDrawable = R.drawable.service11_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT12_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group12_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group12_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group12_borderColor);
                colorDrawable = R.drawable.service12_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT13_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group13_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group13_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group13_borderColor);
                colorDrawable = R.drawable.service13_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT14_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group14_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group14_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group14_borderColor);
                colorDrawable = R.drawable.service14_selector;
            } else if (groupCode == res.getInteger(R.integer.SERVANT15_CONST_ID)) {
                color_ = ContextCompat.getColor(activity, R.color.cu_group15_hColor);
                color1 = ContextCompat.getColor(activity, R.color.cu_group15_lColor);
                color2 = ContextCompat.getColor(activity, R.color.cu_group15_borderColor);
                colorDrawable = R.drawable.service15_selector;
            }

            // The button's size is fixed from btnParams here. The row offset goes into the same
            // params just after, before the post attaches the button.
            final GradientPathButton b = new GradientPathButton(activity, r.getId(), cutShape,
                    btnParams.width, btnParams.height, scaleDivider, color_, color1, color2, colorDrawable);
            // Content descriptions viewApptBtn0, viewApptBtn1, … number the reservation buttons in
            // draw order.
            b.setContentDescription("viewApptBtn" + btnNum);
            btnNum++;
            btnParams.topMargin = yMargin;
            handler.post(new Runnable() {
                public void run() {
                    rowsView.addView(b, btnParams);
                }
            });
            // A tap shows the details in the footer with plain colors (clicked false). A long
            // press opens the appointment menu and returns false.
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showReservationDetails(activity, dbAppoint, v, false);
                }
            });
            b.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((CsAppMl22Activity)activity).showAppointmentSimpleMenuPopup(v);
                    return false;
                }
            });

            // reminder icon
            if (r.getValues().getAsInteger(res.getString(R.string.tc_reminder_mode)) > -1) {
                // A reminder mode above -1 adds a bell icon. Above scale 1 the icon is sized icon
                // / (0.7 × scale), so 40 px at scale 2 becomes 28 px. It sits 1.8 margins below
                // and 2.6 margins right of the button's corner.
                final RelativeLayout.LayoutParams rmdParams = new RelativeLayout.LayoutParams(
                        res.getDimensionPixelSize(R.dimen.rmdIcon_size),
                        res.getDimensionPixelSize(R.dimen.rmdIcon_size));
                if (scaleDivider > 1) {
                    rmdParams.width = (int)(res.getDimensionPixelSize(R.dimen.rmdIcon_size) / (scaleDivider * 0.7f));
                    rmdParams.height = (int)(res.getDimensionPixelSize(R.dimen.rmdIcon_size) / (scaleDivider * 0.7f));
                }
                rmdParams.topMargin = btnParams.topMargin + (int)(res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 1.8);
                rmdParams.leftMargin = btnParams.leftMargin + (int)(res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 2.6);
                // In day mode, reservations shorter than 7 hours get the icon cut to 70 % of its
                // width.
                if (mode == 1 && eventDuration < 7 * 60 * 60 * 1000L)
                    rmdParams.width = (int)(rmdParams.width * 0.7);
                final ImageView rmdIcon = new ImageView(activity);
                rmdIcon.setImageResource(R.drawable.bell);
                rmdIcon.setBackgroundColor(0x16000000);
                handler.post(new Runnable() {
                    public void run() {
                        rowsView.addView(rmdIcon, rmdParams);
                    }
                });
            }
            // sms reminder icon
            if (r.getValues().getAsInteger(res.getString(R.string.tc_sms_reminder_mode)) > -1) {
                // The SMS icon is 70 % of the reminder size. Above scale 1 the 0.7 factors cancel
                // to size / scale, so 40 px gives 20 px at scale 2 and 28 px at scale 1.
                final RelativeLayout.LayoutParams smsParams = new RelativeLayout.LayoutParams(
                        (int)(res.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7f),
                        (int)(res.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7f));
                if (scaleDivider > 1) {
                    smsParams.width = (int)(res.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7f / (scaleDivider * 0.7f));
                    smsParams.height = (int)(res.getDimensionPixelSize(R.dimen.rmdIcon_size) * 0.7f / (scaleDivider * 0.7f));
                }
                // Placed below the button top by the SMS offset plus a scaled reservation margin,
                // and 1.5 paddings in from the left.
                smsParams.topMargin = btnParams.topMargin
                        + (int)(res.getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset)
                        + res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin) * 1.0 / scaleDivider);
                smsParams.leftMargin = btnParams.leftMargin + (int)(res.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1.5);
                if (mode == 1 && eventDuration < 7 * 60 * 60 * 1000L)
                    smsParams.width = (int)(smsParams.width * 0.7);
                final ImageView smsIcon = new ImageView(activity);
                smsIcon.setImageResource(R.drawable.auto_sms_gray);
                handler.post(new Runnable() {
                    public void run() {
                        rowsView.addView(smsIcon, smsParams);
                    }
                });
            }

            // reservation label
            final TextView label = new TextView(activity);
            // The style's text size is then scaled the same way as the header buttons.
            label.setTextAppearance(activity, R.style.appointment_item_ok_style);
            label.setTextColor(Color.WHITE);
            label.setSingleLine();
            if (scaleDivider == 1 )
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(label.getTextSize() / scaleDivider));
            else
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(label.getTextSize() / (0.75f * scaleDivider)));
            final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The vertical offset is the margin plus the label offset, divided by 0.7 × scale when
            // scaled.
            if (scaleDivider == 1)
                params2.topMargin = btnParams.topMargin + (int)((res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin)
                        + res.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset)) / scaleDivider);
            else
                params2.topMargin = btnParams.topMargin + (int)((res.getDimensionPixelSize(R.dimen.reserv_btn_topMargin)
                        + res.getDimensionPixelSize(R.dimen.rsvBtnLabel_topMarginOffset)) / (0.7f * scaleDivider));
            params2.leftMargin = btnParams.leftMargin + res.getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2;
            params2.alignWithParent = false;
            // When either icon is shown, the label moves right and narrows. At scale 1 the amount
            // is tr; otherwise it is 0.8 × scale × tr, which equals 0.8 × icon size since tr
            // already divides by scale, so 32 px for a 40 px icon.
            boolean withIcon = r.getValues().getAsInteger(res.getString(R.string.tc_reminder_mode)) > -1
                    || r.getValues().getAsInteger(res.getString(R.string.tc_sms_reminder_mode)) > -1;
            if (withIcon)
                params2.leftMargin = (int)(scaleDivider == 1 ? params2.leftMargin + tr : params2.leftMargin + 0.8f * scaleDivider * tr);
            params2.width = btnParams.width;
            if (withIcon)
                params2.width = (int)(scaleDivider == 1 ? params2.width - tr : params2.width - 0.8f * scaleDivider * tr);
            // Room is kept for the shaped end: half the button height for the other shapes, two
            // fifths for a left or right cut (30 or 24 px at 60 px height). Widths under 10 px
            // collapse to 0.
            if (cutShape != CutShape.SQUARE_LEFT_CUT && cutShape != CutShape.SQUARE_RIGHT_CUT)
                params2.width -= btnParams.height * 10 / 20;
            else
                params2.width -= btnParams.height * 10 / 25;
            if (params2.width < 10)
                params2.width = 0;

            // Title option: the title, else the person names, else the group label. Name option:
            // the person names, or the group label when there are none. Any other option: the
            // group label.
            String labelText;
            if (uas == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                labelText = r.getValues().getAsString(res.getString(R.string.tc_reservation_title));
                if (labelText.length() == 0)
                    labelText = workers.length() == 0 ? groupRowLabel : workers;
            } else if (uas != activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) || workers.length() == 0) {
                labelText = groupRowLabel;
            } else {
                labelText = workers;
            }
            final String labelF = labelText;
            // The text is set in the same post that attaches the label.
            handler.post(new Runnable() {
                public void run() {
                    label.setText(labelF);
                    rowsView.addView(label, params2);
                }
            });
        }


        // The rows view is widened to dur × pitch. The params object changes at once and is
        // reapplied in a post so the new layout is requested there.
        final ViewGroup.LayoutParams layout_params = rowsView.getLayoutParams();
        layout_params.width = dur * (slotBase+srvcRightMargin) ;
        handler.post(new Runnable() {
            public void run()
            {

                rowsView.setLayoutParams(layout_params);
            }

        });
	}

    //***********************************************************************************************
    public static HashMap<Long, Integer> buildResourceButtons( final Activity activity, final DatabaseHelper dbResources, DatabaseInitializer appConfig, Handler handler, long forFilter)
    {
        // Rebuilds the left resource column and returns a map from resource id to top offset for
        // each available resource; drawReservations and addResourceLabels use these as row
        // positions. Unlike the other builders it removes and adds views directly, so it must run
        // on the views' thread; DayModeReloadRunnable calls it through the handler. It also stores
        // rowStep and resizes the gap view.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        float scaleDivider = preferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1);

        final HashMap<Long, Integer > rowStarts = new HashMap<Long, Integer >();

        final RelativeLayout rv  = (RelativeLayout) activity.findViewById(R.id.srvcs_left_bar_rl);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        if ( scaleDivider > 1)
            height = (int)(activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / (scaleDivider * 0.7));

        rv.removeAllViews();
        ArrayList<IdValuePair> resources = ResourceDao.getResources(activity, dbResources);
        // A null list returns the empty map after clearing the column; rowStep then keeps its
        // earlier value.
        if ( resources == null ) return rowStarts;

        Button b;
        int topTOld=0, genServantBtnNum = 0, maxWidth = 0, topTmem=0;
        // rowStep is reset so it is measured again from this layout.
        rowStep = -1;

        for (final IdValuePair rsc : resources)
        {
            // Unavailable resources get no row and no map entry, so their reservations are skipped
            // when drawing.
            if ( rsc.getValues().getAsInteger(activity.getString (R.string.tc_res_available)) == 0 ) continue;

            // Row starts: with height 60 and margin 10 the pitch is 65, so rows start at 0, 65,
            // 130 and so on.
            rowStarts.put(rsc.getId(), new Integer(topTmem));

            // rowStep is set once, from the distance between the first two rows, which is the row
            // pitch.
            if ( (genServantBtnNum >  0) && rowStep == -1 ) rowStep = topTmem - topTOld;
            // Each button is half a margin shorter than the row height, for example 55 of 60 px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height - (int)(0.5f*activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin)) );
            params.topMargin = topTmem;
            final int topTF = topTmem + (int)(activity.getResources().getDimensionPixelSize(R.dimen.reserv_btn_topMargin) /2) + height;
            topTOld = topTmem;
            topTmem = topTF;

            if (rsc.getValues().getAsInteger(activity.getString(R.string.tc_res_available)) == 0)
                continue;

            b = new ServiceButton(activity, rsc.getId());
            b.setTextAppearance(activity, R.style.appointment_item_ok_style);
            b.setMinEms(3);
            // Normal resources show their short name. Color -1 selects the default drawable with
            // white text; any other value uses the stored background and text colors. Group
            // separators get no text and a fixed background value.
            if (rsc.getValues().getAsInteger(activity.getString(R.string.tc_res_isGroupSeparator)) == 0 ) {
                if ( -1 == rsc.getValues().getAsInteger(activity.getString(R.string.tc_res_color)) ) {
                    b.setBackgroundResource(R.drawable.resource_slctr_ds);
                    b.setTextColor(Color.WHITE);
                }
                else {
                    b.setBackgroundColor(rsc.getValues().getAsInteger(activity.getString(R.string.tc_res_color)));
                    b.setTextColor(rsc.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor)));
                }
                b.setText(""+rsc.getValues().getAsString(activity.getResources().getString (R.string.tc_res_shortName)) );
            } else
            {
                b.setBackgroundColor(0x112233);
            }

            // srvcBtn numbering counts only available resources.
            b.setContentDescription("srvcBtn"+genServantBtnNum);
            genServantBtnNum++;

            b.setSingleLine();
            b.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
            b.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0,
                        activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0
            );
            float fv=b.getTextSize();
            // Text size is scaled as for the header buttons: truncated at scale 1, otherwise
            // divided by 0.75 × scale.
            if (scaleDivider == 1 )
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(fv / scaleDivider));
            else
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(fv / (0.75f * scaleDivider)));

            // A tap shows the resource in the footer: name, note, price summary, and the child
            // discount as "label  N %" when above 0, all in the resource colors. Reservation-only
            // fields are hidden, the active timer is detached and stopped, and the footer bar is
            // shown.
            b.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        ServiceButton btn   = (ServiceButton)v;
                        ContentValues service     = ResourceDao.getResource(btn.serviceId, activity, dbResources);

                        // Group separators stop here. The test reads rsc captured from the loop,
                        // not the freshly loaded row.
                        if (1 == rsc.getValues().getAsInteger(activity.getString (R.string.tc_res_isGroupSeparator) ) )
                            return;
                        String rname   = service.getAsString(activity.getResources().getString(R.string.tc_res_shortName));
                        String cname   = service.getAsString(activity.getResources().getString(R.string.tc_res_note));
                        String price= ResourcePriceDao.getPriceSummary(btn.serviceId, activity, dbResources);
                        String discount=service.getAsInteger(activity.getString (R.string.tc_res_child_discount) ) > 0 ?
                            activity.getString(R.string.text_ChildDiscountC)+"  "+service.getAsInteger(activity.getString (R.string.tc_res_child_discount) ) + " %"
                                : "";
                        ((TextView)activity.findViewById(R.id.fotter_hour_tv)).setText(rname);
                        ((TextView)activity.findViewById(R.id.fotter_dur_tv)).setText("");
                        activity.findViewById(R.id.fotter_dur_tv).setVisibility(View.GONE);
                        int color   = service.getAsInteger(activity.getString(R.string.tc_res_color) );
                        int txtColor= service.getAsInteger(activity.getString(R.string.tc_res_textcolor) );

                        if ( color == -1 ) {
                            activity.findViewById(R.id.fotter_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                            txtColor = Color.WHITE;
                        }
                        else
                            activity.findViewById(R.id.fotter_btn).setBackgroundColor(color);
                        ((TextView)activity.findViewById(R.id.fotter_hour_tv)).setTextColor(txtColor);

                        ((TextView)activity.findViewById(R.id.fotter_cu_name)).setText(cname);
                        activity.findViewById(R.id.fotter_employee_name).setVisibility(View.GONE);
                        ((TextView)activity.findViewById(R.id.fotter_text)).setText(price);
                        ((TextView)activity.findViewById(R.id.fotter_text2)).setText(discount);

                        activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
                        activity.findViewById(R.id.fotter_srvcs_tv).setVisibility(View.GONE);

                        ((TextView)activity.findViewById(R.id.fotter_rsc_name)).setText("");
                        activity.findViewById(R.id.fotter_rsc_name).setVisibility(View.GONE);

                        // Any exception here, including a failed cast when the activity is another
                        // class, is ignored, and the footer still opens.
                        try {
                            if ( ((CsAppMl22Activity)activity).activeListener != null) {
                                ((CsAppMl22Activity) activity).activeListener.setReservationId(-1L);
                                ((CsAppMl22Activity) activity).activeListener.stopTimer();
                            }
                        }
                        catch (Exception ex)
                        {

                        }

                        ((TextView)activity.findViewById(R.id.rsv_rtc_duration_btn)).setText("");
                        ((TextView)activity.findViewById(R.id.rsv_rtc_duration_btn)).clearAnimation();
                        activity.findViewById(R.id.rsv_rtc_duration_btn).setVisibility(View.GONE);

                        showFooterBar(activity);
                    }

            });

            // Each button is measured unbounded right after being added, to track the widest one.
            // After the loop every button gets that width as its minimum, so the column is even.
            rv.addView(b, params);
            ViewGroup.LayoutParams layout_params = b.getLayoutParams();
            b.measure(View.MeasureSpec.makeMeasureSpec( layout_params.width, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec( layout_params.height, View.MeasureSpec.UNSPECIFIED));

            if ( maxWidth < b.getMeasuredWidth()) maxWidth = b.getMeasuredWidth();

        } //next rsc
        // With exactly one available row the loop never found a pitch, so it is taken from the
        // last step. With no rows rowStep stays -1.
        if ( genServantBtnNum > 0 && rowStep == -1 ) rowStep = topTmem - topTOld;

        {
            // The measured height of the left column becomes the minimum height of the reservation
            // rows.
            ViewGroup.LayoutParams lparamsRL = rv.getLayoutParams();
            rv.measure(View.MeasureSpec.makeMeasureSpec(lparamsRL.width, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(lparamsRL.height, View.MeasureSpec.UNSPECIFIED));
            ((RelativeLayout) activity.findViewById(R.id.reservation_rows_rl)).setMinimumHeight(rv.getMeasuredHeight());
        }

        for ( int v = 0; v < rv.getChildCount(); v++ )
        {
            if ( rv.getChildAt(v) instanceof  Button) ((Button)rv.getChildAt(v)).setMinWidth(maxWidth );
        }

        final RelativeLayout rowsRL = rv;
        // The mode is read straight from the stored config, not through appConfig.
        final int dayOrWeeksMode = Integer.parseInt(DatabaseInitializer.readConfigValue(activity, activity.getString(R.string.appParam_dayOrWeeksMode)));

        int v1 = activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding);
        if ( scaleDivider > 1)
            v1 = (int)(activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding) / (scaleDivider * 0.7f));
        // Gap padding is the dialog padding in hour mode. Otherwise it is the cal_menu padding,
        // divided by 0.7 × scale above scale 1.
        int v = v1;
        if ( dayOrWeeksMode == 0) v = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

        final int gapPad = v;
        final int resourceCount = rowStarts.size();

        handler.post(new Runnable() {
            public void run()
            {
                View v = activity.findViewById(R.id.gap_view1);
                v.setPadding(gapPad, gapPad, gapPad, gapPad);

                // With no resources, the gap view and left column get a fixed width based on two
                // file-icon widths. Otherwise the gap view follows the left column's measured
                // width minus one padding.
                if ( resourceCount == 0) {
                    activity.findViewById(R.id.gap_view1).getLayoutParams().width = 2 * activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth) - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                    rowsRL.getLayoutParams().width = 2 * activity.getResources().getDimensionPixelSize(R.dimen.fc_fileIcon_minWidth);
                }
                else
                    activity.findViewById(R.id.gap_view1).getLayoutParams().width = rowsRL.getMeasuredWidth() - activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
                activity.findViewById(R.id.gap_view1).invalidate();
            }

        });
        return rowStarts;
    }
    //***********************************************************************************************
    public static void buildCacheQueue(final Activity activity,
                             final DatabaseHelper dbAppoint, DatabaseInitializer appConfig, Handler handler
        )
    {
        // Fills the cache strip with one CacheButton per reservation in the in-cache state,
        // labelled like the grid reservations and colored by group. Tapping one marks it as the
        // only selected button and shows its details with clicked set. A long press opens the
        // cached-reservation menu.
        Resources res = activity.getResources();
        final LinearLayout cacheLayout  = (LinearLayout)activity.findViewById(R.id.cache_layout);
        handler.post(new Runnable() {
            public void run() {

                cacheLayout.removeAllViews();
            }

        });

        ArrayList<IdValuePair> datas = ReservationQueries.queryReservations(
                -9999,// no filter by srvcID
                -9999,// no filter by srvcID
                activity, dbAppoint, -1, -1, res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        );
        // A null result leaves the strip empty once the posted clear runs.
        if ( datas == null ) return;

        // Buttons are 60 % of the minimum reservation width with 5 px side margins, and all share
        // one params object.
        int b_width = (int) (res.getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth)* 0.6f);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(b_width, res.getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
        params.leftMargin = 5;
        params.rightMargin = 5;

        int uas = Integer.parseInt( appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)) );
        HashMap<Long, Integer> color = GroupColorRepository.getGroupBackgrounds(activity, dbAppoint);
        String workers = "";
        ContentValues cc;
        String labelStr = "";
        int btnNum =0;
        for ( IdValuePair s : datas)
        {
            final CacheButton cacheButton = new CacheButton(activity, s.getId());

            workers = "";
            for (Long servantID : ReservationQueries.parseIdList(
                    s.getValues().getAsString(res.getString (R.string.tc_rsv_persons_list))
            ) ) {
                ContentValues crv = UserRepository.getUser(servantID, activity, dbAppoint);
                if ( crv == null ) continue;

                if (workers.length() > 0)
                    workers += ", ";
                if (crv.getAsString(res.getString (R.string.tc_user_surname) ).length() > 0 ) {
                    workers += crv.getAsString(res.getString (R.string.tc_user_surname));
                    if (!crv.getAsString(res.getString (R.string.tc_user_name)).isEmpty())
                        workers += " ";
                }
                if (!crv.getAsString(res.getString (R.string.tc_user_name)).isEmpty())
                    workers += crv.getAsString(res.getString (R.string.tc_user_name));
            }

            // labelStr is declared outside the loop, so when a group lookup returns null the
            // previous reservation's group name is kept.
            cc = GroupColorRepository.getGroup(s.getValues().getAsLong(res.getString(R.string.tc_rsv_group_dbId)), activity, dbAppoint);
            if (cc != null)
                labelStr = cc.getAsString(activity.getString(R.string.tc_servant_surname)) + cc.getAsString(activity.getString(R.string.tc_servant_name));

            // Same choice as the grid labels. Title option: title, then names, then group name.
            // Name option: names or group name. Any other option: group name.
            if (uas == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                String title = s.getValues().getAsString(res.getString(R.string.tc_reservation_title));
                if (title.length() != 0)
                    workers = title;
                else if (workers.length() == 0)
                    workers = labelStr;
            } else if (uas != activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) || workers.length() == 0) {
                workers = labelStr;
            }

            cacheButton.setTextAppearance(activity, R.style.cache_queue_item_style);
            // The background resource comes from the group map, keyed by the reservation's group
            // id.
            cacheButton.setBackgroundResource(color.get(s.getValues().getAsLong(res.getString(R.string.tc_rsv_group_dbId))));

            cacheButton.setContentDescription("cacheApptBtn"+btnNum);
            cacheButton.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft),1,
                    activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft),1);
            cacheButton.setMaxLines(1);
            cacheButton.setSingleLine();
            cacheButton.setEllipsize(TextUtils.TruncateAt.END);
            final String workerF = workers;
            handler.post(new Runnable() {
                public void run()
                {
                    cacheButton.setText(workerF);
                    cacheLayout.addView(cacheButton, params);
                }
            });
            cacheButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v)
                {
                    // Only CacheButtons are added to this layout, so each child can be cast, reset
                    // to the unselected color and flag, and then the tapped one marked.
                    for ( int cousor = 0; cousor< cacheLayout.getChildCount(); cousor++)
                    {
                        ( (CacheButton)cacheLayout.getChildAt(cousor) ).setTextColor(0xFFECECEC);
                        ( (CacheButton)cacheLayout.getChildAt(cousor) ).selected = false;
                    }
                    ( (CacheButton)v ).setTextColor(0xFFFFFF00);
                    ( (CacheButton)v ).selected = true;
                    showReservationDetails(activity, dbAppoint, v, true);
                }

            });

            cacheButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((CsAppMl22Activity)activity).showCachedReservationMenuPopup(v);
                    return false;
                }

            });
            btnNum++;
        }
    }


    static void resetDateButtonColors(Activity activity)
    {
        RelativeLayout rowsLayout    = (RelativeLayout)activity.findViewById(R.id.srvcs_left_bar_rl);
        for (int row=0; row < rowsLayout.getChildCount(); row++) {
            if ( rowsLayout.getChildAt(row) == null ) continue;

            if ( !(rowsLayout.getChildAt(row) instanceof ServiceButton) ) continue;

        }

        // Restores every header button to today's or the normal text color, undoing what
        // highlightDateButton set.
        LinearLayout headerLayout = (LinearLayout)activity.findViewById(R.id.date_buttons_ll);
        for (int row=0; row < headerLayout.getChildCount(); row++) {
            if ( !(headerLayout.getChildAt(row) instanceof DateButton) ) continue;

            if (((DateButton) headerLayout.getChildAt(row)).today) {
                ((DateButton) headerLayout.getChildAt(row)).setTextColor(
                        ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor)
                );
            }
            else {
                ((DateButton) headerLayout.getChildAt(row)).setTextColor(
                        ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnTextColor)
                );
            }
        }
    }

    /** remember the touched resource row and highlight the touched date column */
    static void highlightDateButton(Activity activity, int x, int y)
    {
        // Refreshes the ad loader, then selects the resource whose ServiceButton spans y and
        // highlights the header column whose bounds contain x. The bounds are exclusive, so a
        // touch exactly on an edge or in a gap matches nothing, and selectedResourceId keeps its
        // previous value.
        new AdLoader().refresh(activity);
        RelativeLayout rowsLayout    = (RelativeLayout)activity.findViewById(R.id.srvcs_left_bar_rl);
        for (int row=0; row < rowsLayout.getChildCount(); row++) {
            if ( rowsLayout.getChildAt(row) == null ) continue;

            if ( !(rowsLayout.getChildAt(row) instanceof ServiceButton) ) continue;

            if ( y > ((ServiceButton) rowsLayout.getChildAt(row)).getTop()
                    &&
                    y < ((ServiceButton) rowsLayout.getChildAt(row)).getBottom()
                    ) {
                selectedResourceId =((ServiceButton) rowsLayout.getChildAt(row)).serviceId;
            }

        }

        LinearLayout headerLayout = (LinearLayout)activity.findViewById(R.id.date_buttons_ll);

        for (int row=0; row < headerLayout.getChildCount(); row++) {
            if ( !(headerLayout.getChildAt(row) instanceof DateButton) ) continue;
                        // The touch x from rowsView is compared with the header buttons' left and
                        // right, which use the same column pitch. Columns that do not match go
                        // back to today's or the normal color.
                        if ( x > ((DateButton)headerLayout.getChildAt(row)).getLeft()
                            &&
                            x < ((DateButton)headerLayout.getChildAt(row)).getRight()
                            ) {
                ((DateButton) headerLayout.getChildAt(row)).setTextColor(
                        ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnSelectedTextColor)
                );
            }
            else {
                if (((DateButton) headerLayout.getChildAt(row)).today) {
                    ((DateButton) headerLayout.getChildAt(row)).setTextColor(
                            ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor)
                    );
                } else {
                    ((DateButton) headerLayout.getChildAt(row)).setTextColor(
                            ThemeUtils.resolveColor(activity, R.attr.mainCalDaysBarDayBtnTextColor)
                    );
                }
            }
        }
    }

    /** on screen update */
    public static void refreshCalendar(final Activity activity,
                                       DatabaseHelper dbAppoint, final DatabaseInitializer appConfig, final Handler handler,
                                       int y, int m, int d, HashMap<Long, Integer > rowStarts, long reservationId )
    {
        // Returns without change if any argument is null. rowStarts is expected to come from
        // buildResourceButtons.
        if ( activity == null || dbAppoint == null || appConfig == null || rowStarts == null)
            return;
        new AdLoader().refresh(activity);
        activity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);

        // Exceptions, including a failed cast, are ignored, so the redraw continues.
        try {
            if ( ((CsAppMl22Activity)activity).activeListener != null) {
                ((CsAppMl22Activity) activity).activeListener.stopTimer();
            }
        }
        catch (Exception ex)
        {

        }
        // The header is rebuilt in this call. The reservation layer follows from the load task
        // started next.
        buildDateButtons(activity, dbAppoint, appConfig, handler, rowStarts, y, m, d, reservationId);
        startLoadTask(activity, dbAppoint, appConfig, handler, rowStarts,  y, m, d, reservationId);
    }


    /** open bottom panel with reservation details corresponding to clicked button */
    public static void showReservationDetails(Activity activity,
			DatabaseHelper dbAppoint, View v, boolean clicked)
	{
        // Only GradientPathButton and CacheButton carry a reservation id; any other view gives -1.
        // A missing or empty row makes the method return without touching the footer.
        long reservationId = v instanceof GradientPathButton ? ((GradientPathButton) v).rowId
                : v instanceof CacheButton ? ((CacheButton) v).rowId : -1L;
        ContentValues r = ReservationQueries.getReservationValues(reservationId, activity, dbAppoint);
        if ( r == null || r.size() == 0 )
            return;

        // Employee text is the label, or "Surname Name" when the label is empty, then " / phone"
        // when a phone is stored. It is hidden when empty.
        ContentValues employeeR = EmployeeDb.loadRow(r.getAsLong(activity.getString (R.string.tc_rsv_emp_id)), activity, dbAppoint);
        String employeeE = employeeR.size() == 0 ? "" : employeeR.getAsString(activity.getString (R.string.tc_emp_label));

        if (employeeR.size() > 0 && (employeeE == null || employeeE.isEmpty())) {
            String surname = employeeR.getAsString(activity.getString (R.string.tc_emp_surname));
            employeeE = (surname != null && !surname.isEmpty() ? surname + " " : "")
                    + employeeR.getAsString(activity.getString (R.string.tc_emp_name));
        }
        if ( !employeeE.isEmpty() ) {
            if ( !employeeR.getAsString(activity.getString (R.string.tc_emp_tel_no)).isEmpty() ) {
                employeeE += " / " + employeeR.getAsString(activity.getString (R.string.tc_emp_tel_no));
            }
        }
        if (employeeE != null && !employeeE.isEmpty())
        {
            ((TextView)activity.findViewById(R.id.fotter_employee_name)).setText(employeeE);
            activity.findViewById(R.id.fotter_employee_name).setVisibility(View.VISIBLE);
        } else {
            ((TextView)activity.findViewById(R.id.fotter_employee_name)).setText("");
            activity.findViewById(R.id.fotter_employee_name).setVisibility(View.GONE);
        }

        String cuList = "";
        // Example: 2 adults and 1 child give "Adults 2  /  Children 1" plus a newline, using the
        // localized prefixes. Zero counts are left out.
        int pCount = r.getAsInteger(activity.getString (R.string.tc_rsv_adults_cnt));
        int cCount = r.getAsInteger(activity.getString (R.string.tc_rsv_children_cnt));
        String counts="";

        if ( pCount > 0 )  // adults exist
            counts = activity.getString(R.string.text_AdultsC)+ " " + pCount;
        if ( cCount > 0 )  // children exist
        {
            if ( !counts.isEmpty() )
                counts += "  /  ";
            counts += activity.getString(R.string.text_ChildrenC)+ " " + cCount;
        }
        if (   !counts.isEmpty() )
            counts += "\n";
        cuList = counts;

        // Each known person adds a line "Surname Name / phone"; the surname and its space are
        // omitted when the surname is empty.
        for ( Long personId : ReservationQueries.parseIdList(
                r.getAsString(activity.getString (R.string.tc_rsv_persons_list))
        ) ) {
            ContentValues volunteerCV = UserRepository.getUserDetails(personId, activity, dbAppoint);
            if (null ==  volunteerCV ) continue;

            if (cuList.length() > 0 )  cuList +="\n";
            if ( volunteerCV.getAsString(activity.getString (R.string.tc_user_surname)).length() > 0 )
                cuList +=
                        volunteerCV.getAsString(activity.getString (R.string.tc_user_surname)) + " ";

            cuList += volunteerCV.getAsString(activity.getString (R.string.tc_user_name)) + " / " +
                    volunteerCV.getAsString(activity.getString (R.string.tc_user_tel_no)) ;

        }
        ((TextView)activity.findViewById(R.id.fotter_cu_name)).setText(cuList);
        // Payments appear only if the total, advance or deposit is non-zero. Otherwise the four
        // payment fields are cleared and the table is hidden.
        if ( r.getAsDouble(activity.getString (R.string.tc_rsv_paymentTotal)) != 0 ||
                r.getAsDouble(activity.getString (R.string.tc_rsv_paymentAdvance)) != 0 ||
                r.getAsDouble(activity.getString (R.string.tc_rsv_paymentDeposit)) != 0 )
        {
            PaymentSummaryView c_view = new PaymentSummaryView();
            c_view.updateTotals((TableLayout)activity.findViewById(R.id.payments_fragment), r.getAsString(activity.getString (R.string.tc_rsv_paymentUnit)),
                    r.getAsDouble(activity.getString (R.string.tc_rsv_paymentTotal)),
                    r.getAsDouble(activity.getString (R.string.tc_rsv_paymentDiscount)),
                    r.getAsDouble(activity.getString (R.string.tc_rsv_paymentAdvance)),
                    r.getAsDouble(activity.getString (R.string.tc_rsv_paymentDeposit)));
            activity.findViewById(R.id.payments_fragment).setVisibility(View.VISIBLE);
        }
        else
        {
            final int[] textFields = {
                    R.id.total_price_tv,
                    R.id.pay_advance_tv,
                    R.id.pay_rest_tv,
                    R.id.pay_deposit_tv
                };
            for (int field : textFields) {
                ((TextView) activity.findViewById(field)).setText("");
            }
            activity.findViewById(R.id.payments_fragment).setVisibility(View.GONE);
        }

        String mpList = ReservationQueries.getServiceNames(
                reservationId,
                r.getAsString(activity.getString (R.string.tc_rsv_srvcs)),
                activity, dbAppoint);
		// The services line is hidden when the reservation lists none or their names resolve to an
		// empty string.
		if ( r.getAsString(activity.getString (R.string.tc_rsv_srvcs)).isEmpty() || mpList.isEmpty())	{
            activity.findViewById(R.id.fotter_srvcs_tv).setVisibility(View.GONE);
        }
        else {
            activity.findViewById(R.id.fotter_srvcs_tv).setVisibility(View.VISIBLE);
            ((TextView)activity.findViewById(R.id.fotter_srvcs_tv)).setText(mpList);
        }

        ((TextView)activity.findViewById(R.id.fotter_text)).setText(r.getAsString(activity.getString (R.string.tc_reservation_note)));
        ((TextView)activity.findViewById(R.id.fotter_text2)).setText(r.getAsString(activity.getString (R.string.tc_rsv_progress_note)));

        // The footer background follows the reservation's group, looked up by group row id.
        ContentValues crv = GroupColorRepository.getGroup(r.getAsLong(activity.getString(R.string.tc_rsv_group_dbId)), activity, dbAppoint); // by group dbId
        if (null !=  crv ) {
            int color=GroupColorRepository.getBackgroundResource(activity, crv.getAsInteger(activity.getResources().getString (R.string.tc_servant_const_id)));
			activity.findViewById(R.id.fotter_btn).setBackgroundResource(color);
        }

        long from, dur;
		from = r.getAsLong(activity.getString (R.string.tc_reservFromTs));
		dur = r.getAsLong(activity.getString (R.string.tc_reservDurMs));

		Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        // The date block has three lines: the two-letter weekday, then day and month, then the
        // formatted start time.
        String strWeekDay = String.format(Locale.getDefault(), "%ta", c, c).substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", c, c).length() > 1)
            strWeekDay += String.format(Locale.getDefault(), "%ta", c, c).substring(1, 2).toLowerCase();

        String date = strWeekDay + "\n" + String.format(Locale.getDefault(), "%te %tb", c, c);
        date += "\n" +  TimeFormat.formatTime(activity, c);

        String durText = TimeFormat.formatDuration(activity, dur);

        // The resource line reads "short name  /  note", with the note cut to 150 characters plus
        // " ..." when longer.
        crv = ResourceDao.getResource(r.getAsLong(activity.getString (R.string.tc_reservation_srvc_id)), activity,dbAppoint);
        if (crv != null && crv.size() > 0) {
            String scope = crv.getAsString(activity.getString(R.string.tc_res_note));
            if ( !scope.isEmpty() && scope.length() > 150) scope = scope.substring(0, 150) +" ...";
            ((TextView)activity.findViewById(R.id.fotter_rsc_name)).setText(
                    crv.getAsString(activity.getString(R.string.tc_res_shortName))
                    +"  /  "+ scope
            );
            activity.findViewById(R.id.fotter_rsc_name).setVisibility(View.VISIBLE);
        }
        TextView rscName;
        rscName = (TextView)activity.findViewById(R.id.fotter_rsc_name);

        // clicked is true for cache-strip taps, which color the resource line and time with
        // highlight colors; grid taps use white.
        if ( clicked)  {
            rscName.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textYellowColor));
            ((TextView)activity.findViewById(R.id.fotter_hour_tv)).setText(date);

            ((TextView)activity.findViewById(R.id.fotter_hour_tv)).setTextColor(0xFFF0FF00);
        }
        else {
            rscName.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText(date);

            ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setTextColor(Color.WHITE);
        }
        ((TextView)activity.findViewById(R.id.fotter_dur_tv)).setText(durText);
        
        ((TextView)activity.findViewById(R.id.fotter_dur_tv)).setTypeface(null, Typeface.BOLD);
        activity.findViewById(R.id.fotter_dur_tv).setVisibility(View.VISIBLE);

        // An existing ReservationTimer is restarted for this reservation; otherwise a new one is
        // created and stored. new Handler() binds to the calling thread's looper, so this must run
        // on a looper thread such as the UI thread.
        if (activity instanceof CsAppMl22Activity) {
            Handler handler = new Handler();
            if ( ( (CsAppMl22Activity)activity).getActiveListener() != null) {
                ( (CsAppMl22Activity)activity).getActiveListener().startTimer(activity, dbAppoint, handler, null,
                        (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn),
                        reservationId,
                        false
                );
            }
            else {
                ( (CsAppMl22Activity)activity). setActiveListener( new ReservationTimer(
                        activity, dbAppoint, handler, null,
                        (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn),
                        reservationId,
                        false
                ) );
            }
        }
        showFooterBar(activity);
    }

    public static void showFooterBar( Activity activity )
    {

        // Sets the footer to its fixed height, makes it visible and plays the info-bar animation
        // on the inner footer. The resource and reservation taps above end with this call.
        ViewGroup.LayoutParams layout_params2 = ((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams();
        int w = activity.getResources()
                .getDisplayMetrics().widthPixels;
        int h=  activity.getResources().getDisplayMetrics().heightPixels;
        layout_params2.height = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(layout_params2);

        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(layout_params2);
        activity.findViewById(R.id.listview_footerA).invalidate();
        activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
        Animation anim1 = AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar);
        ((LinearLayout) activity.findViewById(R.id.listview_footerB)).startAnimation(anim1);
    }
}

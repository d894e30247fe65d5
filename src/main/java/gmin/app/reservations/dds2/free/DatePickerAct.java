/*
 * Shows a month calendar as a grid of day buttons and returns the picked day to the activity that
 * started it. The caller passes the starting date as y, m and d extras, and the field calendar
 * holds the month on display. The arrow buttons move that month and rebuild the grid, and onStart
 * builds it too. buildMonthGrid asks countWeeks for the row count so that addSpacerRow can pad
 * short months to an even height. Tapping a day or the today button sets a result and finishes;
 * the result holds the chosen date, the starting date as fy, fm and fd, and the caller's svi tag.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.booking.TaggedButton;
import app.booking.ThemeUtils;
import app.booking.TimeFormat;

public class DatePickerAct extends Activity {
	
	/**
	 * This instance, used as the context for theme lookups and for finish.
	 */
	Activity activity = DatePickerAct.this;
	/**
	 * The month on display; onCreate sets it from the extras and shiftMonth moves it, while
	 * buildMonthGrid and countWeeks read only its year and month.
	 */
	Calendar calendar = Calendar.getInstance();
	
	/**
	 * Comma list of workday numbers with Monday as 1 and Sunday as 7, read by isWorkday; with all
	 * seven listed, every day gets the workday look.
	 */
	String workdays = "1,2,3,4,5,6,7";
	int selectedYear;
	int selectedMonth;
	/**
	 * The selected fields hold the date passed in and stay -1 when no extra is given, so no grid
	 * cell matches them and no day is marked.
	 */
	int selectedDay = -1;

	/**
	 * Defaults that onCreate replaces with theme colours; being static, they are shared by all
	 * instances.
	 */
	static int whiteColor = Color.WHITE;
	static int redColor = Color.parseColor("#ff5555");
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        // The theme is applied first so these attribute lookups resolve against it.
        whiteColor = ThemeUtils.resolveColor(activity, R.attr.textWhiteColor);
        redColor = ThemeUtils.resolveColor(activity, R.attr.textRedColor);
        
        // requestWindowFeature has to run before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_act);
        
        Intent intent = getIntent();
        
        selectedYear = intent.getIntExtra("y", -1);
        selectedMonth = intent.getIntExtra("m", -1);
        selectedDay = intent.getIntExtra("d", -1);
        
        // The display month moves to the passed date only when all three extras are present;
        // otherwise it stays on the current month. The month is zero-based, as in Calendar.
        if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
            calendar.set(Calendar.SECOND, 0);
	    	calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
        	calendar.set(Calendar.YEAR, selectedYear);
        	calendar.set(Calendar.MONTH, selectedMonth);
        	calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        }
        
        ((TextView) findViewById(R.id.top_center_tv)).setText(TimeFormat.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));
        
        // Both arrows share shiftMonth, which tells them apart by view id.
        findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(v);
			}
        });
        findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(v);
			}
        });
        findViewById(R.id.go_today_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The today button returns the current date rather than the shown month, and
				// copies back the caller's svi tag so the caller knows which field asked.
				Calendar cal = Calendar.getInstance();
                Intent intent = new Intent();
        		intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
        		intent.putExtra("y", cal.get(Calendar.YEAR));
        		intent.putExtra("m", cal.get(Calendar.MONTH));
        		intent.putExtra("d", cal.get(Calendar.DATE));
        		intent.putExtra("fy", selectedYear);
        		intent.putExtra("fm", selectedMonth);
        		intent.putExtra("fd", selectedDay);
        		setResult(RESULT_OK, intent);
        		closeActivity();
			}
        });
    }
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// The grid is rebuilt on every start; buildMonthGrid clears the table first, so rows are
    	// not doubled.
    	buildMonthGrid();
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();

    }

    
    @Override
    protected void onPause() {
    	super.onPause();

    }    

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }    

    
    private void closeActivity() {
    	activity.finish();
    }
    
    
    /**
     * Maps a Calendar weekday (Sunday 1 to Saturday 7) onto the Monday-first numbering of workdays
     * by subtracting one, with Sunday first turned into 8. For example, Monday 2 checks for "1"
     * and Sunday checks 8 - 1 = 7. An empty list returns false.
     */
    private boolean isWorkday(int dayOfWeek) {
    	
        if (workdays.length() == 0) {
        	return false;
        }
        String[] workdaysStr = workdays.split(",");
        boolean itisWorkday = false;
        for (String day : workdaysStr) {
        	if(dayOfWeek == Calendar.SUNDAY) {
        		dayOfWeek = 8; // Sunday is listed as 7 in workdays (Monday is 1)
        	}
        	if (Integer.parseInt(day) == (dayOfWeek - 1)) {
        		itisWorkday = true;
        		break;
        	}
        }
        return itisWorkday;
    }
    
    
    /**
     * Counts the grid rows the shown month needs, walking day by day the same way as the day loop
     * in buildMonthGrid. It starts at the Monday on or before the 1st, adds a week every 7 steps
     * and stops at the step that leaves the month. Example: a 30-day month starting on a Wednesday
     * starts two days early, so the 1st is at i = 2 and the 30th at i = 31; weeks rises at i = 7,
     * 14, 21 and 28 and ends at 5.
     */
    private int countWeeks() {
    	
    	Calendar digCalendar = Calendar.getInstance();
    	digCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    	digCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    	digCalendar.set(Calendar.DAY_OF_MONTH, 1);
    	digCalendar.set(Calendar.HOUR_OF_DAY, 1);
    	
    	// The first cell with this weekday is the 1st itself, since the walk starts at most six
    	// days before it.
    	int p_dow = digCalendar.get(Calendar.DAY_OF_WEEK);
    	
    	while (digCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
    		digCalendar.add(Calendar.DATE, -1);
    	}
    	
    	int weeks = 1;
    	boolean beforeFirstDay = true;
    	// 52 is only an upper bound: six leading days plus 31 days is 37 steps, so the
    	// month-change break always ends the loop first.
    	for (int i = 0; i < 52; i++) {
    		if (digCalendar.get(Calendar.DAY_OF_WEEK) == p_dow) {
    			beforeFirstDay = false;
    		}
    		
    		if ((i % 7 == 0) && (i > 0)) {
    			weeks++;
    		}
    		
    		int prevMonth = digCalendar.get(Calendar.MONTH);
    		
    		digCalendar.add(Calendar.DATE, 1);

    	    // The month check is skipped for the leading days, which lie in the previous month.
    	    if (beforeFirstDay == false) {
	    	    if (digCalendar.get(Calendar.MONTH) != prevMonth) {
		        	break;
	    	    } 
	    	}
    	}
    	
    	return weeks;
    }
    
    
    /**
     * Pads months that need fewer than six rows. buildMonthGrid calls it before and after the day
     * rows, so a 4-week month gets two full-height spacers and a 5-week month gets two half-height
     * ones; both end up about six rows tall, and a 6-week month gets none.
     */
    private void addSpacerRow(int weeks, TableLayout monthTable, TableLayout.LayoutParams tableRowParams, 
    		TableRow.LayoutParams layoutParams, TableRow.LayoutParams layoutParamsShort, int defaultMargin) {
    	
    	if (weeks < 6) {
			TableRow rowVert = new TableRow(getApplicationContext());
			
			rowVert.setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
			
			// The spacer is a blank button so it takes the same width and margins as a day cell;
			// its date tag has no listener to read it.
			TaggedButton button = new TaggedButton(getApplicationContext(), 1, 1, 1);
			ThemeUtils.applyLabelStyle(activity, button, R.style.dataForm_labelStyle);			
			
			button.setBackgroundColor(1122867);

			button.setPadding(0, 0, 0, 0);
			if (weeks == 4) {
				rowVert.addView(button, layoutParams);
			} else {
				rowVert.addView(button, layoutParamsShort);
			}
			
			monthTable.addView(rowVert, tableRowParams);
		}
    	
    }
    
    
    /**
     * Fills the month table from scratch: a Monday-first header row, an optional top spacer, one
     * row per week of day buttons and an optional bottom spacer. Cells before the 1st are blank
     * and not clickable. The walk stops after the last day, so the last row may hold fewer than
     * seven cells.
     */
    private void buildMonthGrid() {
    	
    	int buttonHorMargin = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
    	int defaultMargin = buttonHorMargin;
    	// The compound assignment truncates back to int, so 10 px becomes 16.
    	buttonHorMargin *= 1.6f;
    	
    	TableLayout.LayoutParams tableRowParams = 
    		new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    	
    	tableRowParams.setMargins(0, 0, 0, 0);
    	
    	TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    	layoutParams.setMargins(buttonHorMargin, 0, buttonHorMargin, 0);
    	layoutParams.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
    	layoutParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
    	
    	// Half the button height, used only for the spacer rows of 5-week months.
    	TableRow.LayoutParams layoutParamsShort = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    	layoutParamsShort.setMargins(buttonHorMargin, 0, buttonHorMargin, 0);
    	layoutParamsShort.height = (int)(getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height) * 0.5f);
    	layoutParamsShort.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
    	
		TableLayout monthTable = (TableLayout) findViewById(R.id.month_days_table);
		
		monthTable.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		
		// Clearing first lets this run again on each start and each month shift.
		monthTable.removeAllViews();
		
        // Today's date is read once here and compared with every cell to mark today.
        Calendar rightNow = Calendar.getInstance();
        
        int currentYear = rightNow.get(Calendar.YEAR);
        int currentMonth = rightNow.get(Calendar.MONTH);
        int currentDay = rightNow.get(Calendar.DATE);   	
    	
    	Calendar digCalendar = Calendar.getInstance();
    	digCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    	digCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    	digCalendar.set(Calendar.DAY_OF_MONTH, 1);
    	digCalendar.set(Calendar.HOUR_OF_DAY, 1);
    	
    	int p_dow = digCalendar.get(Calendar.DAY_OF_WEEK);
		
		// row first holds the header; the day loop replaces it with a new row at i = 0.
		TableRow row = new TableRow(getApplicationContext());
		
		// Moves to the Monday of the 1st's week, so the seven labels run Monday to Sunday in the
		// order of the grid columns.
		digCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		for (int i = 0; i < 7; i++) {
			TextView view = new TextView(getApplicationContext());
			ThemeUtils.applyLabelStyle(activity, view, R.style.dataForm_labelStyle);
			view.setContentDescription("dy" + i);
			view.setPadding(0, 0, 0, 0);
			int color = whiteColor;
			if (digCalendar.get(Calendar.DAY_OF_WEEK) == 1) {
				color = redColor; // Change the title color to red when Sunday
			}
			view.setTextColor(color);
			view.setGravity(Gravity.CENTER);
			switch (digCalendar.get(Calendar.DAY_OF_WEEK)) {
				case 1:
					view.setText(activity.getString(R.string.text_weekday_Sun));
					break;
				case 2:
					view.setText(activity.getString(R.string.text_weekday_Mon));
					break;
				case 3:
					view.setText(activity.getString(R.string.text_weekday_Tue));
					break;
				case 4:
					view.setText(activity.getString(R.string.text_weekday_Wed));
					break;
				case 5:
					view.setText(activity.getString(R.string.text_weekday_Thu));
					break;
				case 6:
					view.setText(activity.getString(R.string.text_weekday_Fri));
					break;
				case 7:
					view.setText(activity.getString(R.string.text_weekday_Sat));
					break;
			}
			digCalendar.add(Calendar.DATE, 1);
			
			row.addView(view, layoutParams);
		}

		monthTable.addView(row, tableRowParams);
		
		// weeks has to be known before the day rows, because the top spacer goes first.
		int weeks = countWeeks();
			
		addSpacerRow(weeks, monthTable, tableRowParams, layoutParams, layoutParamsShort, defaultMargin);

		
		// The header loop moved digCalendar, so it is reset to the 1st and walked back to Monday
		// again, matching countWeeks.
		digCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
    	digCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
    	digCalendar.set(Calendar.DAY_OF_MONTH, 1);
    	digCalendar.set(Calendar.HOUR_OF_DAY, 1);
    	
    	while (digCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
    		digCalendar.add(Calendar.DATE, -1);
    	}
    	
    	boolean beforeFirstDay = true;
    	for (int i = 0; i < 52; i++) {
    		if (digCalendar.get(Calendar.DAY_OF_WEEK) == p_dow) {
    			beforeFirstDay = false;
    		}
    		
    		// Every 7 cells the filled row is added and a new one is started; the row still open
    		// when the loop breaks is added after the loop.
    		if (i % 7 == 0) {
    			if (i > 0) {
    				monthTable.addView(row, tableRowParams);
    			}
	    		row = new TableRow(getApplicationContext());
	    		row.setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
    		}
    		
    		// The button carries its own year, month and day; the click handler reads them back
    		// from code, rank and slot.
    		TaggedButton dayButton = new TaggedButton(getApplicationContext(), 
    				digCalendar.get(Calendar.YEAR), digCalendar.get(Calendar.MONTH), digCalendar.get(Calendar.DATE)
    				);
    		
    		ThemeUtils.applyButtonStyle(activity, dayButton, R.style.dataForm_labelStyle);
    		
    		dayButton.setPadding(0, 0, 0, 0);

    		// Styling order: a workday or day-off background first; today then uses its own
    		// drawable and bold text; the selected day then gets red bold text, plus its marker
    		// background only when it is not also today.
    		if (!beforeFirstDay) {
    			dayButton.setTextColor(Color.WHITE);
    	        boolean tday = false;
    	        if (digCalendar.get(Calendar.YEAR) == currentYear && digCalendar.get(Calendar.MONTH) == currentMonth && digCalendar.get(Calendar.DATE) == currentDay) {
    				tday = true;
    	    	}
    	        boolean sday = false;
    	        if (digCalendar.get(Calendar.YEAR) == selectedYear && digCalendar.get(Calendar.MONTH) == selectedMonth && digCalendar.get(Calendar.DATE) == selectedDay) {
    	        	sday = true;
    	    	}
    	        
    	        if (isWorkday(digCalendar.get(Calendar.DAY_OF_WEEK))) {
    				// Workday
    				if (tday) {
    					dayButton.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.datePickerToday_drawable));
    					dayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.datePickerTDtextColor));
    					dayButton.setTypeface(null, Typeface.BOLD);
    				} else {
    					dayButton.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.datePickerDay_drawable));			
    					dayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
    				}
    			} else {
    				// Day off
    				if (tday) {
    					dayButton.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.datePickerDisabledToday_drawable));
    					dayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.datePickerTDtextColor));
    					dayButton.setTypeface(null, Typeface.BOLD);
    				} else {
    					dayButton.setBackgroundResource(ThemeUtils.resolveDrawable(activity, R.attr.datePickerDisabledDay_drawable));			
    					dayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textWhiteColor));
    				}
    			}
    	        
    	        if (sday) {
    				dayButton.setTextColor(ThemeUtils.resolveColor(activity, R.attr.textRedColor2));
    				dayButton.setTypeface(null, Typeface.BOLD);
    				if (!tday) {
    					int b;
    					if (isWorkday(digCalendar.get(Calendar.DAY_OF_WEEK))) {
    						b = ThemeUtils.resolveDrawable(activity, R.attr.datePickerMarker1_drawable);
    					} else {
    						b = ThemeUtils.resolveDrawable(activity, R.attr.datePickerDisabledMarker1_drawable);
    					}	        	
    					
    					dayButton.setBackgroundResource(b);
    				}
    			}
    	        
        		dayButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// The result carries the tapped date and also the starting date as fy, fm
						// and fd, so the caller can compare them.
						intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
						TaggedButton cv = (TaggedButton)v;
						intent.putExtra("y", cv.code);
						intent.putExtra("m", cv.rank);
						intent.putExtra("d", cv.slot);
						intent.putExtra("fy", selectedYear);
						intent.putExtra("fm", selectedMonth);
						intent.putExtra("fd", selectedDay);
						setResult(RESULT_OK, intent);
						closeActivity();
					}
	        	});
        	} else {
        		// Leading cells get the same fixed background colour as the spacer rows and no
        		// text.
        		dayButton.setBackgroundColor(1122867);
        	}
    		
    		dayButton.setGravity(Gravity.CENTER);
    		if (!beforeFirstDay) {
    			dayButton.setText(digCalendar.get(Calendar.DATE) + "");
    		}
			
			row.addView(dayButton, layoutParams);
			
			// The month before the step is compared with the month after it, so the loop breaks
			// right after the last day of the month has been added.
			int prevMonth = digCalendar.get(Calendar.MONTH);
			digCalendar.add(Calendar.DATE, 1);
			   
			if (beforeFirstDay == false) {
	    	    if (digCalendar.get(Calendar.MONTH) != prevMonth) {
		        	break;
	    	    } 
	    	}
    	}
		
		monthTable.addView(row, tableRowParams);
		
		addSpacerRow(weeks, monthTable, tableRowParams, layoutParams, layoutParamsShort, defaultMargin);
		
		monthTable.refreshDrawableState();
    	
    }
    

    /**
     * Moves the shown month by one, back for the left arrow and forward otherwise. The step is
     * tried on a copy first and applied only when the resulting year lies between 1970 and 2100,
     * so at either end a tap does nothing. Calendar.add clamps the day, so the 31st moved into a
     * 30-day month becomes the 30th; the grid uses only year and month. Returns false in every
     * case.
     */
    private boolean shiftMonth(View view) {
    	int shift = 1;
    	if (view.getId() == R.id.date_arr_left) {
    		shift = -1;
    	}

    	Calendar nCalendar = Calendar.getInstance();
    	nCalendar.setTimeInMillis(calendar.getTimeInMillis());
    	nCalendar.add(Calendar.MONTH, shift);
		if (nCalendar.get(Calendar.YEAR) >= 1970 
			&& nCalendar.get(Calendar.YEAR) <= 2100
		) {
	    	calendar.add(Calendar.MONTH, shift);
	    	
	    	((TextView) findViewById(R.id.top_center_tv)).setText(TimeFormat.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));

	    	buildMonthGrid();
		}
    	
        return false;
    }
    
    
}

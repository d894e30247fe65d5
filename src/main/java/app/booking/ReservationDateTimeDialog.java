/*
 * Shows a popup for picking a reservation's date, start time, duration, end date and time, or a
 * single hour, and hands the chosen value back through a Handler.Callback. showReservationDialog
 * stores every argument in static fields, rounds the working calendars to 15 minutes, inflates one
 * shared layout and, by mode, reveals the matching rows and wires their step buttons. Each step
 * handler first reloads the calendars from the millisecond fields through clampDates, applies its
 * step, writes the millis back and refreshes the labels. Each label refresh re-runs the conflict
 * check that enables or dims OK. OK dismisses the popup and calls sendResult, and because all
 * state is static it belongs to the most recent showReservationDialog call.
 */
package app.booking;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import popup.PopupBuilder;

import java.util.Calendar;
import java.util.Locale;

public class ReservationDateTimeDialog {

	/**
	 * Context for strings, the 12/24-hour setting and the conflict query; replaced on each
	 * showReservationDialog call.
	 */
	static Activity activity;
	
	// 1 = date, 2 = time, 3 = duration, 4 = date & time, 5 = hour only
	static int mode;
	
	/**
	 * Working calendar for the reservation start; stepped in modes 1, 2 and 5, and only displayed
	 * as text in modes 3 and 4.
	 */
	static Calendar beginCal;
	/**
	 * Millisecond copies of the calendars, with -1 meaning not set. clampYears reloads the
	 * calendars from these, so every step must write its result back here or the next click starts
	 * from the old value.
	 */
	static long beginMillis = -1;
	static long endMillis = -1;
	/**
	 * Holds the end moment in mode 4; in the other modes only its hour and minute are read, as the
	 * hours and minutes of a duration.
	 */
	static Calendar endCal;
	/**
	 * endCal's time while it holds a duration; its date part is ignored and only HOUR_OF_DAY and
	 * MINUTE are read back from it.
	 */
	static long durationMillis = -1;

	/**
	 * Day, hour and minute parts of the end argument as split by TimeFormat.splitMillis, kept so
	 * sendResult can tell whether the duration changed.
	 */
	static int[] timeParts;
	/**
	 * Whole days of the duration, kept between 0 and 3660 by the day buttons.
	 */
	static int dayOffset;
	/**
	 * Bounds passed to the conflict check; -1 in either one turns the check off.
	 */
	static long limitMin;
	static long limitMax;
	/**
	 * Passed to the conflict query, and in mode 5 compared with the from/to view ids and returned
	 * in arg1.
	 */
	static long targetId;
	/**
	 * When false, the conflict check never changes the OK button's enabled state.
	 */
	static boolean editable = true;
	
	/**
	 * Database access handed to ReservationQueries.checkReservationConflict.
	 */
	static DatabaseHelper listener;
	
	/**
	 * Called by every step handler before it steps; reloads beginCal and endCal from their
	 * millisecond fields and keeps their years within 1981 to 2098.
	 */
	static void clampDates() {
		clampYears();
	}
	
	/**
	 * Recomputes the end moment and asks ReservationQueries whether begin to end conflicts within
	 * limitMin..limitMax, then enables OK at full opacity or disables it at 0.7. In mode 4 the end
	 * is endMillis; otherwise it is begin plus dayOffset days plus the hour and minute of
	 * durationMillis, e.g. begin 10:00 on the 5th, dayOffset 1, duration 2:30 gives 12:30 on the
	 * 6th.
	 */
	private static void updateOkButton(final View dialogView) {
		if(!editable) return;
		// check if its before or after limits
		if(limitMax == -1) return;
		if(limitMin == -1) return;
		Calendar ec = Calendar.getInstance();
		Calendar dur = Calendar.getInstance();
		if(mode == 4) {
			ec.setTimeInMillis(endMillis);
		} else {
			ec.setTimeInMillis(beginMillis);
			// Only the hour and minute of durationMillis are added, so its date part never shifts
			// the end.
			dur.setTimeInMillis(durationMillis);
			ec.add(Calendar.DATE, (int) dayOffset);
			ec.add(Calendar.HOUR_OF_DAY, dur.get(Calendar.HOUR_OF_DAY));
			ec.add(Calendar.MINUTE, dur.get(Calendar.MINUTE));
		}
		int conflictType = ReservationQueries.checkReservationConflict(activity, 
				listener, targetId, beginMillis, ec.getTimeInMillis(), limitMin, limitMax);
		if(conflictType != ReservationQueries.CONFLICT_NONE) {
			dialogView.findViewById(R.id.dlg_ok_btn).setEnabled(false);
			dialogView.findViewById(R.id.dlg_ok_btn).setAlpha(0.7f);
		} else {
			dialogView.findViewById(R.id.dlg_ok_btn).setEnabled(true);
			dialogView.findViewById(R.id.dlg_ok_btn).setAlpha(1.0f);
		}	
	}
	
	/**
	 * Rebuilds beginCal from beginMillis, and endCal from endMillis in mode 4 or durationMillis
	 * otherwise. A year below 1981 becomes 1981 and one above 2098 becomes 2098, then the results
	 * are stored. endCal's value goes into both durationMillis and endMillis, so the two are equal
	 * after each call. A null calendar is skipped.
	 */
	private static void clampYears() {
		if(beginCal != null) {
			beginCal.setTimeInMillis(beginMillis);
			if(beginCal.get(Calendar.YEAR) < 1981)
				beginCal.set(Calendar.YEAR, 1981);
			if(beginCal.get(Calendar.YEAR) > 2098)
				beginCal.set(Calendar.YEAR, 2098);
			beginMillis = beginCal.getTimeInMillis();
		}
		if(endCal != null) {
			endCal.setTimeInMillis((mode == 4) ? endMillis : durationMillis);
			if(endCal.get(Calendar.YEAR) < 1981)
				endCal.set(Calendar.YEAR, 1981);
			if(endCal.get(Calendar.YEAR) > 2098)
				endCal.set(Calendar.YEAR, 2098);
			durationMillis = endCal.getTimeInMillis();
			endMillis = endCal.getTimeInMillis();
		}
	}
	
	

	/**
	 * Mode 1: shows only the date row and wires the year, month and day buttons to step beginCal.
	 * Calendar.add carries over, so 31 January plus one day is 1 February, and 31 January plus one
	 * month is the last day of February.
	 */
	private static void showDateView(final View dialogView) {
		dialogView.findViewById(R.id.info_tv).setVisibility(View.GONE);
		dialogView.findViewById(R.id.info_tv2).setVisibility(View.GONE);
		dialogView.findViewById(R.id.date_ll).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.time_ll).setVisibility(View.GONE);
		dialogView.findViewById(R.id.dur_ll).setVisibility(View.GONE);
		
		// set the date
		updateDateText(dialogView);
		
		dialogView.findViewById(R.id.yearUp).setOnClickListener(
			new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					clampDates();
					beginCal.add(Calendar.YEAR, 1);
					// Store the step; the next clampDates reloads beginCal from this value.
					beginMillis = beginCal.getTimeInMillis();
					updateDateText(dialogView);
				}
			});
		dialogView.findViewById(R.id.yearDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.YEAR, -1);
						beginMillis = beginCal.getTimeInMillis();
						updateDateText(dialogView);
					}
				});
		dialogView.findViewById(R.id.monthUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.MONTH, 1);
						beginMillis = beginCal.getTimeInMillis();
						updateDateText(dialogView);
					}
				});
		dialogView.findViewById(R.id.monthDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.MONTH, -1);
						beginMillis = beginCal.getTimeInMillis();
						updateDateText(dialogView);
					}
				});
		dialogView.findViewById(R.id.dayUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.DATE, 1);
						beginMillis = beginCal.getTimeInMillis();
						updateDateText(dialogView);
					}
				});
			dialogView.findViewById(R.id.dayDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.DATE, -1);
						beginMillis = beginCal.getTimeInMillis();
						updateDateText(dialogView);
					}
				});
	}

	/**
	 * Mode 4: shows the begin moment as fixed text and edits endCal's date and time, hours in
	 * steps of one and minutes in steps of 15. Every button refreshes both the date and the time
	 * rows because a time step can cross midnight, e.g. 23:45 plus 15 minutes becomes 00:00 on the
	 * next day.
	 */
	private static void showDateTimeView(final View dialogView) {
		dialogView.findViewById(R.id.info_tv).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.info_tv2).setVisibility(View.GONE);
		dialogView.findViewById(R.id.date_ll).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.time_ll).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.dur_ll).setVisibility(View.GONE);
		// set the info text to the begin date
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(beginMillis);
		((TextView) dialogView.findViewById(R.id.info_tv)).setText(TimeFormat.formatDateTime(activity, cal));
		// set the date
		updateDateText(dialogView);
		// set the time
		updateTimeText(dialogView);
		
		dialogView.findViewById(R.id.yearUp).setOnClickListener(
			new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					clampDates();
					endCal.add(Calendar.YEAR, 1);
					endMillis = endCal.getTimeInMillis();
					updateDateText(dialogView);
					updateTimeText(dialogView);
				}
			});
		dialogView.findViewById(R.id.yearDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						endCal.add(Calendar.YEAR, -1);
						endMillis = endCal.getTimeInMillis();
						updateDateText(dialogView);
						updateTimeText(dialogView);
					}
				});
		dialogView.findViewById(R.id.monthUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						endCal.add(Calendar.MONTH, 1);
						endMillis = endCal.getTimeInMillis();
						updateDateText(dialogView);
						updateTimeText(dialogView);
					}
				});
		dialogView.findViewById(R.id.monthDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						endCal.add(Calendar.MONTH, -1);
						endMillis = endCal.getTimeInMillis();
						updateDateText(dialogView);
						updateTimeText(dialogView);
					}
				});
		dialogView.findViewById(R.id.dayUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						endCal.add(Calendar.DATE, 1);
						endMillis = endCal.getTimeInMillis();
						updateDateText(dialogView);
						updateTimeText(dialogView);
					}
				});
			dialogView.findViewById(R.id.dayDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						endCal.add(Calendar.DATE, -1);
						endMillis = endCal.getTimeInMillis();
						updateDateText(dialogView);
						updateTimeText(dialogView);
					}
				});
			
			// The am/pm label appears only when the device uses a 12-hour clock; its text is set
			// in updateTimeText.
			if(!TimeFormat.is24HourFormat(activity)) {
				dialogView.findViewById(R.id.ampm).setVisibility(View.VISIBLE);
			}
			// add hours / minutes up/down
			dialogView.findViewById(R.id.hrUp).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.HOUR_OF_DAY, 1);
							endMillis = endCal.getTimeInMillis();
							updateDateText(dialogView);
							updateTimeText(dialogView);
						}
					});
			dialogView.findViewById(R.id.hrDown).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.HOUR_OF_DAY, -1);
							endMillis = endCal.getTimeInMillis();
							updateDateText(dialogView);
							updateTimeText(dialogView);
						}
					});
			dialogView.findViewById(R.id.minUp).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.MINUTE, 15);
							endMillis = endCal.getTimeInMillis();
							updateDateText(dialogView);
							updateTimeText(dialogView);
						}
					});
			dialogView.findViewById(R.id.minDown).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.MINUTE, -15);
							endMillis = endCal.getTimeInMillis();
							updateDateText(dialogView);
							updateTimeText(dialogView);
						}
					});
	}

	/**
	 * Mode 3: edits a duration made of dayOffset whole days plus the hour and minute of endCal,
	 * showing the begin in info_tv and the resulting end in info_tv2.
	 */
	private static void showDurationView(final View dialogView) {
		dialogView.findViewById(R.id.info_tv).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.info_tv2).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.date_ll).setVisibility(View.GONE);
		dialogView.findViewById(R.id.time_ll).setVisibility(View.GONE);
		dialogView.findViewById(R.id.dur_ll).setVisibility(View.VISIBLE);

		((TextView) dialogView.findViewById(R.id.info_tv)).setText(TimeFormat.formatDateTime(activity, beginCal));
		updateDurationText(dialogView);
		
		dialogView.findViewById(R.id.ddayUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						// The day count stays within 0 to 3660; clicks past either bound leave it
						// unchanged.
						if(dayOffset < 3660) dayOffset += 1;
						updateDurationText(dialogView);
					}
				});
			
			dialogView.findViewById(R.id.ddayDown).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							if(dayOffset > 0) dayOffset -= 1;
							updateDurationText(dialogView);
						}
					});
			
			// add hours / minutes up/down
			dialogView.findViewById(R.id.dhrUp).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							// Hour and minute steps wrap inside endCal's day without touching
							// dayOffset: 23 hours plus one shows 0 hours, and 0:00 minus 15
							// minutes shows 23 hours 45 minutes.
							endCal.add(Calendar.HOUR_OF_DAY, 1);
							durationMillis = endCal.getTimeInMillis();
							updateDurationText(dialogView);
						}
					});
			dialogView.findViewById(R.id.dhrDown).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.HOUR_OF_DAY, -1);
							durationMillis = endCal.getTimeInMillis();
							updateDurationText(dialogView);
						}
					});
			dialogView.findViewById(R.id.dminUp).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.MINUTE, 15);
							durationMillis = endCal.getTimeInMillis();
							updateDurationText(dialogView);
						}
					});
			dialogView.findViewById(R.id.dminDown).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							endCal.add(Calendar.MINUTE, -15);
							durationMillis = endCal.getTimeInMillis();
							updateDurationText(dialogView);
						}
					});
			
	}

	/**
	 * Mode 5: shows only the time row, greys the minutes label and wires just the hour buttons, so
	 * only beginCal's hour can change; am/pm is not made visible here.
	 */
	private static void showHourMinuteView(final View dialogView) {
		dialogView.findViewById(R.id.info_tv).setVisibility(View.GONE);
		dialogView.findViewById(R.id.info_tv2).setVisibility(View.GONE);
		dialogView.findViewById(R.id.date_ll).setVisibility(View.GONE);
		dialogView.findViewById(R.id.time_ll).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.dur_ll).setVisibility(View.GONE);
		
		((TextView) dialogView.findViewById(R.id.min)).setTextColor(0xFFAAAAAA);  // make minutes light colored
		updateTimeText(dialogView);
		
		dialogView.findViewById(R.id.hrUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.HOUR_OF_DAY, 1);
						beginMillis = beginCal.getTimeInMillis();
						updateTimeText(dialogView);
					}
				});
			dialogView.findViewById(R.id.hrDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.HOUR_OF_DAY, -1);
						beginMillis = beginCal.getTimeInMillis();
						updateTimeText(dialogView);
					}
				});
	}
	
	/**
	 * Mode 2: shows the begin date as fixed text and steps beginCal by one hour or by 15 minutes.
	 */
	private static void showTimeView(final View dialogView) {
		dialogView.findViewById(R.id.info_tv).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.info_tv2).setVisibility(View.GONE);
		dialogView.findViewById(R.id.date_ll).setVisibility(View.GONE);
		dialogView.findViewById(R.id.time_ll).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.dur_ll).setVisibility(View.GONE);
		// set the ampm
		if(!TimeFormat.is24HourFormat(activity)) {
			dialogView.findViewById(R.id.ampm).setVisibility(View.VISIBLE);
		}
		
		((TextView) dialogView.findViewById(R.id.info_tv)).setText(TimeFormat.formatDate(activity, beginCal));
		updateTimeText(dialogView);
		
		dialogView.findViewById(R.id.hrUp).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.HOUR_OF_DAY, 1);
						beginMillis = beginCal.getTimeInMillis();
						updateTimeText(dialogView);
					}
				});
			dialogView.findViewById(R.id.hrDown).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						clampDates();
						beginCal.add(Calendar.HOUR_OF_DAY, -1);
						beginMillis = beginCal.getTimeInMillis();
						updateTimeText(dialogView);
					}
				});
			dialogView.findViewById(R.id.minUp).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							beginCal.add(Calendar.MINUTE, 15);
							beginMillis = beginCal.getTimeInMillis();
							updateTimeText(dialogView);
						}
					});
			dialogView.findViewById(R.id.minDown).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							clampDates();
							beginCal.add(Calendar.MINUTE, -15);
							beginMillis = beginCal.getTimeInMillis();
							updateTimeText(dialogView);
						}
					});
	}

	/**
	 * Rounds both calendars' minutes with TimeFormat.roundMinutes to the given interval and copies
	 * them into the millisecond fields, so the first clampDates reload starts from the rounded
	 * values.
	 */
	private static void resetCalendars(int interval) {
		TimeFormat.roundMinutes(beginCal, interval);
		beginMillis = beginCal.getTimeInMillis();
		TimeFormat.roundMinutes(endCal, interval);
		durationMillis = endCal.getTimeInMillis();
		endMillis = endCal.getTimeInMillis();
	}
	
	
	/**
	 * Stores every argument in the shared fields, builds both calendars, inflates the layout and
	 * shows the popup at anchorView. start and end use -1 for none, and the calendar then keeps
	 * the current time. Outside mode 4, end is a day-hour-minute offset: its day part goes to
	 * dayOffset while its hour and minute go onto today's endCal. An unknown mode, or mode 5 with
	 * a target id other than the from or to view, returns without showing anything.
	 */
	public static void showReservationDialog(Activity act, View anchorView, DatabaseHelper _listener, boolean _editable,  
			int dialogMode, long _targetId, long _limitMin, long _limitMax, long start, long end, final Handler.Callback callback) {
		
		mode = dialogMode;
		activity = act;
		listener=_listener;
		editable = _editable;
		targetId = _targetId;
		limitMin = _limitMin;
		limitMax = _limitMax;
		
		beginCal = Calendar.getInstance();
		if(start != -1) {
			beginCal.setTimeInMillis(start);
		}
		
		endCal = Calendar.getInstance();
		if(end != -1 && mode != 4) {
			timeParts = TimeFormat.splitMillis(end);
			dayOffset = timeParts[TimeFormat.dayIdx];
			endCal.set(Calendar.HOUR_OF_DAY, timeParts[TimeFormat.hourIdx]);
			endCal.set(Calendar.MINUTE,	timeParts[TimeFormat.minuteIdx]);
		} else if(mode == 4 && end != -1) {
			// In mode 4 end is an absolute moment, not an offset.
			endCal.setTimeInMillis(end);
			endMillis = endCal.getTimeInMillis();
		}
		
		// Rounding runs after both calendars are set, so neither view reads an unrounded value.
		resetCalendars(15);
		
		PopupBuilder builder = new PopupBuilder();
		builder.inflate(activity, R.layout.reserv_begin_dlg);
		
		final View dialogView = builder.getContentView();
		
		final PopupWindow popup = builder.getPopupWindow();

		switch(mode) {
			case 1: 
				builder.setTitle(activity.getString(R.string.text_reserv_date));
				showDateView(dialogView);
				break;
			case 2: 
				builder.setTitle(activity.getString(R.string.text_reserv_time));
				showTimeView(dialogView);
				break;
			case 3: 
				builder.setTitle(activity.getString(R.string.text_reserv_duration));
				showDurationView(dialogView);
				break;
			case 4:
				builder.setTitle(activity.getString(R.string.text_reserv_date) + " & " + activity.getString(R.string.text_reserv_time));
				showDateTimeView(dialogView);
				break;
			case 5:
				if(_targetId == R.id.reserv_from_view) {
					builder.setTitle(activity.getString(R.string.text_from_hour));
				} else if(_targetId == R.id.reserv_to_view) {
					builder.setTitle(activity.getString(R.string.text_to_hour));
				} else return;
				showHourMinuteView(dialogView);
				break;
			default: return;
		}
		
		// The result is posted only from this button, after the popup is dismissed.
		dialogView.findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				popup.dismiss();
				sendResult(callback);
			}
		});

		// The popup is shown only after every listener above is wired.
		builder.show(activity, anchorView, ThemeUtils.getTheme(activity));
	}
	
	/**
	 * Posts one Message to a Handler built on the calling thread's Looper, so the callback runs
	 * later rather than inside this call. obj holds beginMillis for modes 1, 2 and 5, with mode 5
	 * also putting targetId in arg1, and endMillis for mode 4. For mode 3 it holds the offset
	 * TimeFormat.toMillisOffset builds from dayOffset and endCal's hour and minute. Returns true
	 * in every case, including unknown modes where nothing is sent.
	 */
	static boolean sendResult(final Handler.Callback list) {
		
		Handler handler = new Handler(list);
		Message m = new Message();
		// Loads the duration so mode 3 can read its hour and minute; the other modes do not read
		// endCal.
		endCal.setTimeInMillis(durationMillis);
		
		switch(mode) {
		case 1: 
		case 2:
			m.obj = new Long(beginMillis);
			break;
		case 5:
			m.obj = new Long(beginMillis);
			m.arg1 = (int) targetId;
			break;
		// If dayOffset, hour and minute all still equal timeParts, arg1 is 0; e.g. 1 day 2:00
		// raised to 2:15 gives 1, and 1 is also sent while timeParts was never filled.
		case 3: 
			m.obj = new Long(TimeFormat.toMillisOffset(dayOffset, 
				endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE)));
			// arg1 tells whether the duration was changed
			if(timeParts == null || dayOffset != timeParts[TimeFormat.dayIdx] 
				  || endCal.get(Calendar.HOUR_OF_DAY)  != timeParts[TimeFormat.hourIdx] 
				  || endCal.get(Calendar.MINUTE) != timeParts[TimeFormat.minuteIdx])
				m.arg1 = 1;
			else m.arg1 = 0;
			break;
		case 4: 
			m.obj = new Long(endMillis);
			break;
		default: return true;
		}
		handler.sendMessage(m);
		return true;
	}
	
// update methods
	private static void updateDateText(View dialogView) {
		// The date row shows endCal in mode 4 and beginCal otherwise; %te gives the day without a
		// leading zero, %tb the short month name in the default locale and %tY the four-digit
		// year.
		Calendar cal = beginCal;
		if(mode == 4) cal = endCal;
		((TextView) dialogView.findViewById(R.id.day)).setText(String.format(Locale.getDefault(),"%te", cal));
		((TextView) dialogView.findViewById(R.id.month)).setText(String.format(Locale.getDefault(),"%tb", cal));
		((TextView) dialogView.findViewById(R.id.year)).setText(String.format(Locale.getDefault(),"%tY", cal));
		// Every label refresh also re-runs the conflict check, so each button click updates OK's
		// state.
		updateOkButton(dialogView);
	}

		
		/**
		 * Writes the day, hour and minute parts of the duration with their unit words, singular
		 * only for exactly one day, then shows the end moment computed the same way as in
		 * updateOkButton.
		 */
		private static void updateDurationText(View dialogView) {
			
			if(dayOffset == 1)
				((TextView) dialogView.findViewById(R.id.dday)).setText(dayOffset + " " + activity.getString(R.string.text_unit_day));
			else ((TextView) dialogView.findViewById(R.id.dday)).setText(dayOffset + " " + activity.getString(R.string.text_unit_days));

			((TextView) dialogView.findViewById(R.id.dhr)).setText(endCal.get(Calendar.HOUR_OF_DAY) + " " + activity.getString(R.string.text_unit_hours));
			((TextView) dialogView.findViewById(R.id.dmin)).setText(endCal.get(Calendar.MINUTE) + " " + activity.getString(R.string.text_unit_minutes));
			
			// show the date end time
			Calendar startCal = Calendar.getInstance();
			startCal.setTimeInMillis(beginMillis);
			Calendar durCal = Calendar.getInstance();
			durCal.setTimeInMillis(durationMillis);
			// End shown is begin plus dayOffset days plus the duration's hours and minutes; e.g.
			// begin 9:30, 0 days, 1:45 shows 11:15 the same day.
			startCal.add(Calendar.DATE, dayOffset);
			startCal.add(Calendar.HOUR_OF_DAY, durCal.get(Calendar.HOUR_OF_DAY));
			startCal.add(Calendar.MINUTE, durCal.get(Calendar.MINUTE));
			((TextView) dialogView.findViewById(R.id.info_tv2)).setText(TimeFormat.formatDateTime(activity, startCal));
			
			updateOkButton(dialogView);
		}

		/**
		 * %tk prints the hour 0-23 and %tl the hour 1-12, both without padding, and in 12-hour
		 * mode the am/pm label follows Calendar.AM_PM. Minutes print as a plain number, so 0 shows
		 * as 0, not 00.
		 */
		private static void updateTimeText(View dialogView) {
			Calendar cal = beginCal;
			if(mode == 4) cal = endCal;
			if(TimeFormat.is24HourFormat(activity)) 
				((TextView) dialogView.findViewById(R.id.hr)).setText(String.format(Locale.getDefault(),"%tk", cal));
			else {
				((TextView) dialogView.findViewById(R.id.hr)).setText(String.format(Locale.getDefault(),"%tl", cal));
				if(cal.get(Calendar.AM_PM) == Calendar.AM)
					((TextView) dialogView.findViewById(R.id.ampm)).setText("am");
				else ((TextView) dialogView.findViewById(R.id.ampm)).setText("pm");	
			}
			((TextView) dialogView.findViewById(R.id.min)).setText(cal.get(Calendar.MINUTE) + "");
			

			updateOkButton(dialogView);
		}
		
}

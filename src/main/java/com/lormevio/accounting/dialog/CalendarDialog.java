package com.lormevio.accounting.dialog;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CalendarView;

import java.util.Date;

/**
 * Bottom sheet with a calendar for a record's date: a tapped day goes to the listener and closes
 * the sheet.
 */
public class CalendarDialog extends BottomSheetDialogBase implements CalendarView.DateSelectListener {

	private final CalendarView calendarView;

	private final CalendarView.DateSelectListener listener;

	public CalendarDialog(Context context, CalendarView.DateSelectListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.view_calendar_dialog);

		if (getBehavior() != null) {
			// 5: hidden state
			getBehavior().setState(5);
		}

		calendarView = (CalendarView) findViewById(R.id.calendar_view);
		// The sheet lets its nested scrolling child take vertical drags, so the months scroll.
		calendarView.setNestedScrollingEnabled(true);
		calendarView.setModePickDate(this);
	}

	@Override
	public void show() {
		super.show();
		// Posted so scrolling happens after the calendar is laid out.
		calendarView.post(new Runnable() {
			@Override
			public void run() {
				calendarView.scrollToSelected(true);
			}
		});
	}

	public void setDate(Date date) {
		calendarView.setPickedDate(date, true, false);
	}

	@Override
	public void onDateSelected(Date date) {
		listener.onDateSelected(date);
		dismiss();
	}
}

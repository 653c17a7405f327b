/*
 * Bottom sheet around a CalendarView in date-pick mode; the view reports each selection through
 * onDateSelected, which stores it for getPickedDate. On show it scrolls the calendar to the
 * selected date after layout.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CalendarView;

import java.util.Date;

public class DatePickerDialog extends BottomSheetDialogBase implements CalendarView.DateSelectListener {

	private final CalendarView calendarView;

	private Date pickedDate;

	public DatePickerDialog(Context context) {
		super(context);
		setContentView(R.layout.view_date_picker);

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
		// Posted so the scroll happens once the calendar has been laid out in the shown sheet.
		calendarView.post(new Runnable() {
			@Override
			public void run() {
				calendarView.scrollToSelected(true);
			}
		});
	}

	public void setDate(Date date) {
		calendarView.setPickedDate(date,true,false);
	}

	public Date getPickedDate() {
		// pickedDate changes only through onDateSelected; until then the current time is returned.
		return pickedDate == null ? new Date() : pickedDate;
	}

	@Override
	public void onDateSelected(Date date) {
		pickedDate = date;
	}

}

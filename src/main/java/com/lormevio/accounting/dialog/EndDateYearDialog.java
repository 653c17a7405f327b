/*
 * Bottom sheet with month and day wheels for a yearly date. The day wheel is rebuilt from the
 * current year's calendar whenever the month wheel changes, with February ending in a month-end
 * entry. OK reports the one-based month and day, plus whether that month-end entry was chosen.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class EndDateYearDialog extends BottomSheetDialogBase implements View.OnClickListener {
    private OnYearPickListener listener;

    private WheelView monthWheel;
    private WheelView dayWheel;

    public EndDateYearDialog(Context context, OnYearPickListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_end_date_year_picker);

        if (getBehavior() != null) {
            // 5: hidden state
            getBehavior().setState(5);
        }

        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dayWheel = (WheelView) findViewById(R.id.wheel_day);

        ArrayList<String> months = new ArrayList<>(12);
        for (int month = 0; month < 12; month++) {
            months.add(String.valueOf(month + 1));
        }
        monthWheel.setData(months);

        updateDayItems();

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        // Keeps the day list in step with the selected month.
        monthWheel.setOnDateSelectListener(new WheelView.OnDateSelectListener() {
            @Override
            public void onDateSelect() {
                updateDayItems();
            }
        });
    }

    /**
     * Both arguments are zero-based wheel positions, not a month number and day.
     */
    public void setCurrentDate(int month, int day) {
        monthWheel.setCurrentPos(month);
        dayWheel.setCurrentPos(day);
    }

    private void updateDayItems() {
        Calendar calendar = Calendar.getInstance();

        // Wheel position and Calendar month are both zero-based, so position 1 is February. The
        // current year decides February's length.
        calendar.set(calendar.get(Calendar.YEAR), monthWheel.getCurrentPos(), 1);
        int currentMonth = monthWheel.getCurrentPos() + 1;

        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // February loses its last numbered day, which is replaced by "月末". In a 28-day year this
        // lists 1日 to 27日 plus 月末, 28 items; in a leap year it lists 1日 to 28日 plus 月末.
        if (currentMonth == 2) {
            maxDays--;
        }

        ArrayList<String> dayItems = new ArrayList<>();
        for (int i = 1; i <= maxDays; i++) {
            dayItems.add(i + "日");
        }

        if (currentMonth == 2) {
            dayItems.add("月末");
        }

        dayWheel.setData(dayItems);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;

            case R.id.ok:
                int month = monthWheel.getCurrentPos() + 1;
                int day = dayWheel.getCurrentPos() + 1;
                boolean isFebruary = false;

                if (month == 2) {
                    int size = dayWheel.getWhellData().size();
                    // True only for the last February item, which is 月末; day is then 28 or 29,
                    // depending on the year.
                    isFebruary = day == size;
                }

                if (listener != null) {
                    listener.onDatePicked(month, day, isFebruary);
                }

                dismiss();
                break;
        }
    }

    public interface OnYearPickListener {
        void onDatePicked(int month, int day, boolean isFebruary);
    }
}

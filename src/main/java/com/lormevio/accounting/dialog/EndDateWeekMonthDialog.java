/*
 * Bottom sheet with one wheel for an end day. In monthly mode (type 1) the items are days 1 to 28
 * plus a last-day-of-month entry; otherwise they are the week names from resources. OK turns the
 * wheel position into a one-based day or weekday and reports it to the listener.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Arrays;

public class EndDateWeekMonthDialog extends BottomSheetDialogBase implements View.OnClickListener {

    private OnWeekMonthPickListener listener;

    private WheelView wheel;
    private int type;
    private ArrayList<String> dayItems;
    private String[] weekNames;

    public EndDateWeekMonthDialog(Context context, OnWeekMonthPickListener listener, int type) {
        super(context);
        this.listener = listener;
        this.type = type;
        setContentView(R.layout.view_end_date_week_month_picker);

        wheel = (WheelView) findViewById(R.id.wheel_day);

        // type 1: monthly, otherwise weekly
        if (type == 1) {
            // 29 items: positions 0 to 27 are days 1 to 28, and position 28 is the last-day entry.
            dayItems = new ArrayList<>(29);

            for (int day = 1; day <= 28; day++) {
                dayItems.add(day + "日");
            }
            dayItems.add("每月最后一天");
            wheel.setData(dayItems);
        } else {
            weekNames = context.getResources().getStringArray(R.array.week);
            wheel.setData(Arrays.asList(weekNames));
        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    /**
     * A position past the end selects the last item, so 30 in monthly mode selects the last-day
     * entry. Smaller values are passed through unchanged.
     */
    public void setDefaultPosition(int pos) {
        int size = wheel.getWhellData().size();
        if (pos >= size) {
            wheel.setCurrentPos(size - 1);
        } else {
            wheel.setCurrentPos(pos);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;

            case R.id.ok:
                if (listener != null) {
                    if (type == 1) {
                        int day = wheel.getCurrentPos() + 1;
                        // 是否是每月最后一天
                        boolean isLast = day == wheel.getWhellData().size();
                        listener.onDayPicked(day, isLast);
                    } else {
                        // The weekday number is the position plus 1, in the order of the week
                        // array.
                        listener.onWeekPicked(wheel.getCurrentPos() + 1);
                    }
                }

                dismiss();
                break;
        }
    }

    public interface OnWeekMonthPickListener {
        void onDayPicked(int day, boolean isLast);

        void onWeekPicked(int week);
    }
}

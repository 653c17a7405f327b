/*
 * Bottom sheet that lets the user pick an hour and a minute on two wheels, and hands the pair to
 * an OnTimeSetListener when OK is tapped. The sheet starts hidden and the base class expands it on
 * show; close only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;

/**
 * description ：记账闹钟
 */
public class AlarmClockDialog extends BottomSheetDialogBase implements View.OnClickListener {

    private OnTimeSetListener listener;

    private WheelView hourWheel;
    private WheelView minuteWheel;

    public AlarmClockDialog(Context context, OnTimeSetListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_alarm_clock);

        if (getBehavior() != null) {
            // 5: hidden state
            getBehavior().setState(5);
        }

        hourWheel = (WheelView) findViewById(R.id.dayHour);
        minuteWheel = (WheelView) findViewById(R.id.dayMinute);

        // Labels are zero-padded ("7" becomes "07") and start at 0, so a wheel position equals the
        // value it shows. This lets setCurrentTime and onClick use positions directly as hours and
        // minutes.
        ArrayList<String> hours = new ArrayList<>(24);
        for (int hour = 0; hour < 24; hour++) {
            hours.add(hour < 10 ? "0" + hour : ("" + hour));
        }
        hourWheel.setData(hours);

        ArrayList<String> minutes = new ArrayList<>(60);
        for (int min = 0; min < 60; min++) {
            minutes.add(min < 10 ? "0" + min : ("" + min));
        }
        minuteWheel.setData(minutes);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);

        // Defaults the wheels to 08:00 without animation; callers can call setCurrentTime after
        // construction to change it.
        setCurrentTime(8, 0, false);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }

    public void setCurrentTime(int hour, int min, boolean smooth) {
        hourWheel.setCurrentPos(hour, smooth);
        minuteWheel.setCurrentPos(min, smooth);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;

            case R.id.ok:
                int hour = hourWheel.getCurrentPos();
                int min = minuteWheel.getCurrentPos();
                // With a null listener, OK still dismisses, so it then only closes the sheet.
                if (listener != null) {
                    listener.onTimeSet(hour, min);
                }
                dismiss();
                break;
        }
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int min);
    }
}

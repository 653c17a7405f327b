/*
 * Bottom sheet with a single wheel whose position is passed to OnCycleSelectedListener on confirm;
 * cancel dismisses without a callback. It opens hidden and is expanded by the base class when
 * shown.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

/**
 * description ：自动记账周期设置弹出框（公用）
 */
public class AutoAccountCycleDialog extends BottomSheetDialogBase implements View.OnClickListener {
	private final WheelView cycleWheel;
	private final OnCycleSelectedListener listener;

	public AutoAccountCycleDialog(Context context, OnCycleSelectedListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.view_auto_account_cycle1);

		if (getBehavior() != null) {
			// 5: hidden state
			getBehavior().setState(5);
		}

		cycleWheel = (WheelView) findViewById(R.id.wv_cycle);

		findViewById(R.id.cycle_cancel).setOnClickListener(this);
		findViewById(R.id.cycle_ok).setOnClickListener(this);

		// Starts at the first wheel position, without animation.
		setCurrentCycle(0, false);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(R.id.cycle_title);
		titleView.setText(title);
	}

	public void setCurrentCycle(int pos, boolean smooth) {
		cycleWheel.setCurrentPos(pos, smooth);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cycle_cancel:
				dismiss();
				break;

			case R.id.cycle_ok:
				// The value reported is the wheel index, not its label text, so callers map
				// positions to cycles themselves.
				listener.onCycleSelected(cycleWheel.getCurrentPos());
				dismiss();
				break;
		}
	}

	public interface OnCycleSelectedListener {
		void onCycleSelected(int cycle);
	}
}

/*
 * Bottom sheet with week, month and year rows, each showing a check mark when chosen. The chosen
 * cycle is kept in cycleType and reported to OnBudgetCycleListener on OK, and showCycle presets
 * the mark and value before showing.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class BudgetCycleDialog extends BottomSheetDialogBase implements View.OnClickListener {

	private OnBudgetCycleListener listener;
	private ImageView weekCheck;
	private ImageView monthCheck;
	private ImageView yearCheck;

	/**
	 * OK reports this default if no row was tapped and showCycle was not called.
	 */
	private int cycleType = 1;      // 0周，1月，2年

	public BudgetCycleDialog(Context context, OnBudgetCycleListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.view_budget_cycle_dialog);
		// Tapping outside closes the dialog without reporting a cycle.
		setCanceledOnTouchOutside(true);

		findViewById(R.id.ll_week).setOnClickListener(this);
		findViewById(R.id.ll_month).setOnClickListener(this);
		findViewById(R.id.ll_year).setOnClickListener(this);
		findViewById(R.id.budget_cycle_cancel).setOnClickListener(this);
		findViewById(R.id.budget_cycle_ok).setOnClickListener(this);

		weekCheck = (ImageView) findViewById(R.id.week_ok);
		monthCheck = (ImageView) findViewById(R.id.month_ok);
		yearCheck = (ImageView) findViewById(R.id.year_ok);
	}

	@Override
	public void onClick(View v) {
		// Every click hides all three marks first, so a row tap leaves only its own mark while
		// cancel and OK leave none. cycleType is kept, so a reused dialog still reports the last
		// choice.
		weekCheck.setVisibility(View.GONE);
		monthCheck.setVisibility(View.GONE);
		yearCheck.setVisibility(View.GONE);

		switch (v.getId()) {
			case R.id.budget_cycle_cancel:
				dismiss();
				break;

			case R.id.budget_cycle_ok:
				// Reports 0 for week, 1 for month and 2 for year. A row tap on its own neither
				// reports nor dismisses.
				listener.onBudgetCycleSelected(cycleType);
				dismiss();
				break;

			case R.id.ll_week:
				weekCheck.setVisibility(View.VISIBLE);
				cycleType = 0;
				break;

			case R.id.ll_month:
				monthCheck.setVisibility(View.VISIBLE);
				cycleType = 1;
				break;

			case R.id.ll_year:
				yearCheck.setVisibility(View.VISIBLE);
				cycleType = 2;
				break;
		}
	}

	/**
	 * Moves the check mark and sets cycleType to the shown cycle, so OK reports it until another
	 * row is tapped. Any value other than 0 or 1 marks year.
	 */
	public void showCycle(int cycle) {
		if (cycle == 0) {
			cycleType = 0;
			weekCheck.setVisibility(View.VISIBLE);
			monthCheck.setVisibility(View.GONE);
			yearCheck.setVisibility(View.GONE);
		} else if (cycle == 1) {
			cycleType = 1;
			weekCheck.setVisibility(View.GONE);
			monthCheck.setVisibility(View.VISIBLE);
			yearCheck.setVisibility(View.GONE);
		} else {
			cycleType = 2;
			weekCheck.setVisibility(View.GONE);
			monthCheck.setVisibility(View.GONE);
			yearCheck.setVisibility(View.VISIBLE);
		}
	}

	public interface OnBudgetCycleListener {
		void onBudgetCycleSelected(int cycle);
	}
}

/*
 * Centered dialog that tells the user how much of a budget is left or how much it is over.
 * showRemind builds the sentence from the budget's cycle, amount and bill types and colors the
 * amount red. For budgets limited to bill types it first looks up their names through the user
 * bill service and sets the text in the callback. Both close views only dismiss.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import rx.functions.Action1;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class BudgetRemindDialog extends Dialog {

	private Context context;

	public BudgetRemindDialog(Context context) {
		super(context, R.style.dialog);
		this.context = context;
		setContentView(R.layout.view_budget_remind_dialog);
		setCanceledOnTouchOutside(true);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};

		findViewById(R.id.remind_close).setOnClickListener(listener);
		findViewById(R.id.remind_close2).setOnClickListener(listener);
	}

	public void showRemind(final BudgetOutData data) {
		final TextView remindText = (TextView) findViewById(R.id.remind_text);

		final int redColor = ContextCompat.getColor(getContext(), R.color.c_budget_over_color);

		final DecimalFormat fnum = new DecimalFormat("0.00");

		final int cycle = data.budget.getType();
		// Positive means money left and negative means overspent: a budget of 1000 with 1200 spent
		// gives -200, shown as "200.00" in the overspent sentence.
		final double amount = data.budget.getBudgetMoney() - data.spendMoney;

		final String cycleStr;
		// Type 0 is week, 1 is month and anything else is year.
		if (cycle == 0) {
			cycleStr = "周";
		} else if (cycle == 1) {
			cycleStr = "月";
		} else {
			cycleStr = "年";
		}

		final String numStr = fnum.format(Math.abs(amount));

		// "all" marks a budget over every bill type; otherwise the field holds comma-separated
		// bill ids.
		if (data.budget.getBillType().equals("all")) {
			String tmp;
			if (amount >= 0) {
				tmp = "呐,别说我没提醒您哦，\n您本%s预算只剩下%s元嘞！";
			} else {
				tmp = "呐,别说我没提醒您哦，\n您本%s预算已超支%s元嘞！";
			}
			String format = String.format(tmp, cycleStr, numStr);

			SpannableString ss = new SpannableString(format);
			// Both templates end with the three characters "元嘞！" right after the number, so the
			// number runs from length - 3 - numStr.length to length - 3. For "200.00" that is the
			// six characters before the last three.
			ss.setSpan(new ForegroundColorSpan(redColor), ss.length() - 3 - numStr.length(), ss.length() - 3,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			remindText.setText(ss);
		} else {
			List<String> ids = Arrays.asList(data.budget.getBillType().split(","));

			// The text stays unset until this lookup delivers the names.
			ServiceFactory.getInstance().getUserBillService().getUserBillsByIds(context, ids)
					.compose(JZApp.<List<UserBill>>workerThreadChange())
					.subscribe(new Action1<List<UserBill>>() {
						@Override
						public void call(List<UserBill> bills) {

							String billNames;

							// At most two names are shown, followed by "等". An empty list leaves
							// the name blank.
							if (bills.size() > 1) {
								StringBuilder sb = new StringBuilder();

								sb.append(bills.get(0).getName())
										.append(",")
										.append(bills.get(1).getName())
										.append("等");

								billNames = sb.toString();
							} else if (!bills.isEmpty()) {
								billNames = bills.get(0).getName();
							} else {
								billNames = "";
							}

							String tmp;
							if (amount >= 0) {
								tmp = "呐,别说我没提醒您哦，\n您的%s分类预算--%s只剩下%s元嘞！";
							} else {
								tmp = "呐,别说我没提醒您哦，\n您的%s分类预算--%s已超支%s元嘞！";
							}

							String format = String.format(tmp, cycleStr, billNames, numStr);

							SpannableString ss = new SpannableString(format);
							ss.setSpan(new ForegroundColorSpan(redColor), ss.length() - 3 - numStr.length(),
									ss.length() - 3,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							remindText.setText(ss);
						}
					});
		}
	}
}

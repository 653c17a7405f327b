/*
 * Builds the rows of a per-category statistics list from CategoryItem data, reusing convertView
 * and finding child views through ViewHolderUtil. Type 0 rows show the item's icon tinted with its
 * color, and other rows show a small rounded swatch of that color. Each row shows a progress ring
 * for the share, which can be hidden, and the amount to two decimals.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.RoundProgressView;
import com.lormevio.accounting.util.AppUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class StatisticsAdapter extends BaseListAdapter<CategoryItem> {

	/**
	 * Two fixed decimals, so 12.5 shows as "12.50".
	 */
	private NumberFormat amountFormat = new DecimalFormat("0.00");
	private NumberFormat percentFormat = new DecimalFormat("0.0");
	private boolean showPercent = true;
	private boolean compact = false;
	private Date date = new Date();

	public StatisticsAdapter(Context context) {
		super(context);
	}

	/**
	 * Does not call notifyDataSetChanged, so rows already shown keep their state until they are
	 * rebuilt.
	 */
	public void setShowPercent(boolean showPercent) {
		this.showPercent = showPercent;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.list_fund_statistics_item, parent, false);
		}

		JZImageView icon = (JZImageView) ViewHolderUtil.findView(convertView, R.id.type_icon);
		TextView name = (TextView) ViewHolderUtil.findView(convertView, R.id.type_name);
		RoundProgressView percent = (RoundProgressView) ViewHolderUtil.findView(convertView, R.id.type_percent);
		TextView money = (TextView) ViewHolderUtil.findView(convertView, R.id.type_money);
		CategoryItem item = getItems().get(position);
		// Type 0 uses the item's icon; other types get a plain color block instead.
		if (item.getType() == 0) {
			icon.setImageDrawable(item.getIcon());
			icon.setImageColor(item.getColor());
		}
		else {
			// Swatch filled with the item color with 2 dp corners; the tint is cleared so it does
			// not recolor the swatch.
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(item.getColor());
			drawable.setCornerRadius(AppUtils.dipToPx(getContext(), 2));
			icon.clearImageColor();
			icon.setImageDrawable(drawable);
		}
		name.setText(item.getIconPath());

		percent.setVisibility(showPercent ? View.VISIBLE : View.GONE);
		// The share is scaled by 100 and rounded, so 0.256 becomes a progress of 26.
		percent.setProgress(Math.round(item.getPercent() * 100));
		percent.setProColor(item.getColor());
		money.setText(amountFormat.format(item.getAmount()));
		return convertView;
	}
}

/*
 * Income category that implements CategoryItem with the same amount, percent and ratio fields as
 * ExpenseCategory. It keeps no icon name: its icon is a ColorSquareDrawable built from iconPath
 * and the parsed color. getIconUrl, getIconPath and getIconSource all return iconPath. getType
 * returns 1, which separates it from spending items where both kinds are handled together.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.ui.ColorSquareDrawable;
import com.lormevio.accounting.util.AppUtils;

public class IncomeCategory implements CategoryItem {
    private String name;
    private double amount;
    private float percent;
    /**
     * The constructor does not set ratio, so it stays 0f until setRatio is called.
     */
    private float ratio;
    private String iconPath;
    private String colorValue;

    public IncomeCategory() {
    }

    public IncomeCategory(String name, double amount, float percent, String iconPath, String colorValue) {
        this.name = name;
        this.amount = amount;
        this.percent = percent;
        this.iconPath = iconPath;
        this.colorValue = colorValue;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof IncomeCategory) {
            // Largest amount sorts first; the difference is truncated toward zero, so amounts
            // under 1 apart compare equal. Objects of any other type give 0.
            return (int) (((IncomeCategory) another).amount - this.amount);
        }
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    @Override
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public Drawable getIcon() {
        // Builds a new drawable on each call from iconPath and the color parsed from colorValue.
        return new ColorSquareDrawable(iconPath, getColor());
    }

    @Override
    public int getColor() {
        return AppUtils.parseColor(colorValue);
    }

    @Override
    public String getIconUrl() {
        return iconPath;
    }

    @Override
    public int getType() {
        // Type code 1 marks income; ExpenseCategory returns 0.
        return 1;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * Another accessor for iconPath, alongside getIconPath and getIconUrl.
     */
    public String getIconSource() {
        return iconPath;
    }

    public void setColorValue(String colorValue) {
        this.colorValue = colorValue;
    }

    public String getColorValue() {
        return colorValue;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}

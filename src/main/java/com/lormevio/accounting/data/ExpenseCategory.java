/*
 * Spending category that feeds CategoryItem consumers: it carries a name, amount, percent, ratio
 * and the strings from which its icon and color are built. Both the icon and the color are
 * computed again on every call. getColor parses colorValue through AppUtils, and getIcon draws an
 * icon by name from the app context using that color. getType returns 0 to mark spending, where
 * IncomeCategory returns 1.
 */
package com.lormevio.accounting.data;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;

public class ExpenseCategory implements CategoryItem {
    private String name;
    private double amount;
    private float percent;
    /**
     * The constructor does not set ratio, so it stays 0f until setRatio is called.
     */
    private float ratio;
    private String iconPath;
    private String iconName;
    /**
     * Raw color text; it is turned into an int only when getColor runs.
     */
    private String colorValue;

    public ExpenseCategory() {
    }

    public ExpenseCategory(String name, double amount, float percent, String iconPath, String iconName, String colorValue) {
        this.name = name;
        this.amount = amount;
        this.percent = percent;
        this.iconPath = iconPath;
        this.iconName = iconName;
        this.colorValue = colorValue;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof ExpenseCategory) {
            // Orders by amount, largest first, since it subtracts this amount from the other's.
            // The difference is cut to int toward zero, so 5.7 and 5.2 give 0 and compare as
            // equal. Any object that is not an ExpenseCategory also gives 0.
            return (int) (((ExpenseCategory) another).amount - this.amount);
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
    public String getIconPath() {
        return iconPath;
    }

    @Override
    public Drawable getIcon() {
        // Passes iconName, the flag true and the parsed color to AppUtils.getIconDrawable; the
        // drawable depends on the application context from JZApp.
        return AppUtils.getIconDrawable(JZApp.getAppContext(), iconName, true, getColor());
    }

    @Override
    public int getColor() {
        return AppUtils.parseColor(colorValue);
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    @Override
    public String getIconUrl() {
        // Returns iconPath, the same value as getIconPath.
        return iconPath;
    }

    @Override
    public int getType() {
        // Type code 0 marks spending; IncomeCategory uses 1.
        return 0;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getColorValue() {
        return colorValue;
    }

    public void setColorValue(String colorValue) {
        this.colorValue = colorValue;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}

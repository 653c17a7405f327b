package com.lormevio.accounting.data;

/**
 * One month ("yyyy-MM-01") of a category's or member's charges: income and expense totals, the
 * number of charges and the number of days with charges.
 */
public class BillGroup {
    private String month;
    private double income;
    private double expense;
    private int chargeCount;
    private int dayCount;

    public BillGroup(String month, double income, double expense, int chargeCount, int dayCount) {
        this.month = month;
        this.income = income;
        this.expense = expense;
        this.chargeCount = chargeCount;
        this.dayCount = dayCount;
    }

    public String getMonth() {
        return month;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }
}

package com.lormevio.accounting.data;

/**
 * Income and expense totals of one period (day, week or month) starting at date.
 */
public class PeriodStat {
    private double totalIn;
    private double totalOut;
    private String date;

    public PeriodStat(double totalIn, double totalOut, String date) {
        this.totalIn = totalIn;
        this.totalOut = totalOut;
        this.date = date;
    }
}

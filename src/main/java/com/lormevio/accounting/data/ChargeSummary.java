/*
 * Plain holder for a named total: an amount and a count, with setters and a full constructor.
 */
package com.lormevio.accounting.data;

public class ChargeSummary {
    private String name;
    private double amount;
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int count;

    public ChargeSummary() {
    }

    public ChargeSummary(String name, double amount, int count) {
        this.name = name;
        this.amount = amount;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

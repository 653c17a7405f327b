package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * A budget with the amount spent in its period.
 */
public class BudgetOutData {
    public Budget budget;
    public double spendMoney;

    public BudgetOutData(Budget budget, Double spendMoney) {
        this.budget = budget;
        this.spendMoney = spendMoney;
    }
}

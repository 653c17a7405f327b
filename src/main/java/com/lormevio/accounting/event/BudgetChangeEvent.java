package com.lormevio.accounting.event;

/**
 * A budget was added, changed or deleted. Type 1 names the budget to show next.
 */
public class BudgetChangeEvent {
    public final int type;
    public final String budgetId;

    public BudgetChangeEvent(int type, String budgetId) {
        this.type = type;
        this.budgetId = budgetId;
    }
}

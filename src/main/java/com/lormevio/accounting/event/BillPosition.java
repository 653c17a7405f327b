/*
 * Immutable pair of a UserBill and an int position, both public final fields set once.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBill;

public class BillPosition {
    public final UserBill bill;
    public final int position;

    public BillPosition(UserBill bill, int position) {
        this.bill = bill;
        this.position = position;
    }
}

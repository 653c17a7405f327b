/*
 * Immutable holder that carries one UserBill in a public final field.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBill;

public class BillHolder {
    public final UserBill bill;

    public BillHolder(UserBill bill) {
        this.bill = bill;
    }
}

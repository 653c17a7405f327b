/*
 * Pairs a possibly null UserBill with an array of positions. The array reference is stored as
 * given, so changes to its elements still show through this object.
 */
package com.lormevio.accounting.event;

import android.support.annotation.Nullable;

import com.lormevio.accounting.db.UserBill;

public class BillSelection {
    public final UserBill bill;

    public final int[] positions;

    public BillSelection(@Nullable UserBill bill, int[] positions) {
        this.bill = bill;
        this.positions = positions;
    }
}

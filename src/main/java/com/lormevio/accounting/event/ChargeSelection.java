/*
 * Immutable pairing of a possibly null UserCharge with an int index, both set once in the
 * constructor.
 */
package com.lormevio.accounting.event;

import android.support.annotation.Nullable;

import com.lormevio.accounting.db.UserCharge;

public class ChargeSelection {
    @Nullable
    public final UserCharge charge;

    public final int index;

    public ChargeSelection(@Nullable UserCharge charge,int index) {
        this.charge = charge;
        this.index = index;
    }
}

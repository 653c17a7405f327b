/*
 * Immutable pairing of a Remind with an int index, both set once in the constructor.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Remind;

public class RemindPosition {
    public final Remind remind;

    public final int index;

    public RemindPosition(Remind remind, int index) {
        this.remind = remind;
        this.index = index;
    }
}

package com.lormevio.accounting.data;

/**
 * Asks the records tab to open a charge of the list for editing.
 */
public class ChargeEditEvent {
    public final ChargeItemData item;

    public ChargeEditEvent(ChargeItemData item) {
        this.item = item;
    }
}

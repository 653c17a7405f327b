/*
 * Immutable wrapper carrying one boolean, set once in the constructor.
 */
package com.lormevio.accounting.event;

public class ToggleHolder {
    public final boolean flag;

    public ToggleHolder(boolean flag) {
        this.flag = flag;
    }
}

/*
 * Immutable wrapper that carries a single boolean flag.
 */
package com.lormevio.accounting.event;

public class FlagHolder {
    public final boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }
}

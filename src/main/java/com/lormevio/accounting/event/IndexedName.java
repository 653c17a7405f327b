/*
 * Immutable pair of an int index and a String name.
 */
package com.lormevio.accounting.event;

public class IndexedName {
    public final int index;

    public final String name;

    public IndexedName(int index, String name) {
        this.index = index;
        this.name= name;
    }
}

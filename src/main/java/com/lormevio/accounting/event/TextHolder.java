/*
 * Immutable wrapper carrying one String, set once in the constructor.
 */
package com.lormevio.accounting.event;

public class TextHolder {
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}

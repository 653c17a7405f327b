package com.lormevio.accounting.event;

/**
 * Refresh what the screen shows.
 */
public class RefreshEvent {
}

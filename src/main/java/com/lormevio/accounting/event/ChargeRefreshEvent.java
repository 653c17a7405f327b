package com.lormevio.accounting.event;

/**
 * The records were replaced (e.g. after the first download); reload them.
 */
public class ChargeRefreshEvent {
}

package com.lormevio.accounting.event;

/**
 * Open the account books drawer.
 */
public class AccountSortEvent {
}

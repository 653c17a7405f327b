package com.lormevio.accounting.event;

/**
 * The account tree images were downloaded.
 */
public class TreeDownloadedEvent {
}

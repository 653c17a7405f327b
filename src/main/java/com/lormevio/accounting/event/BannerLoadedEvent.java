package com.lormevio.accounting.event;

/**
 * A banner was loaded; MainActivity holds it.
 */
public class BannerLoadedEvent {
}

package com.lormevio.accounting.event;

/**
 * The category grid entered or left its manage mode.
 */
public class ChargeCategoryEvent {
}

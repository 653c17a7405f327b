package com.lormevio.accounting.data;

import java.util.Date;

/**
 * One entry of the suggestion (feedback) conversation, placed by its date.
 */
public interface SuggestData {

    Date getDate();
}

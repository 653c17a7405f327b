/*
 * A SuggestData entry that pairs a Date with a separately supplied display string. The two are set
 * independently and nothing keeps them in agreement, so a caller who changes one must also update
 * the other.
 */
package com.lormevio.accounting.data;

import java.util.Date;

@JsonObject
public class SuggestCalendarData implements SuggestData {
    private Date date;
    private String strDate;

    public SuggestCalendarData(Date date, String strDate) {
        this.date = date;
        this.strDate = strDate;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStrDate() {
        return strDate;
    }

    public void setStrDate(String strDate) {
        this.strDate = strDate;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "SuggestCalendarData{" +
                "date=" + date +
                ", strDate='" + strDate + '\'' +
                '}';
    }
}

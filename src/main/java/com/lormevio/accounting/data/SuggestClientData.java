/*
 * A SuggestData entry holding a Date and a content string, with the same shape as
 * SuggestServerData; getDate returns the stored Date unchanged, and toString prints both fields.
 */
package com.lormevio.accounting.data;

import java.util.Date;

@JsonObject
public class SuggestClientData implements SuggestData {
    private Date date;

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private String content;

    /**
     * Either argument may be null; nothing is checked.
     */
    public SuggestClientData(Date date, String content) {

        this.date = date;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "SuggestClientData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}

/*
 * A SuggestData entry pairing a Date with a content string. It matches SuggestClientData field for
 * field, so code handling both can treat them alike apart from their concrete types.
 */
package com.lormevio.accounting.data;

import java.util.Date;

@JsonObject
public class SuggestServerData implements SuggestData {
    private Date date;
    private String content;

    /**
     * Stores both values exactly as given, null included.
     */
    public SuggestServerData(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "SuggestServerData{" +
                "date=" + date +
                ", content='" + content + '\'' +
                '}';
    }
}

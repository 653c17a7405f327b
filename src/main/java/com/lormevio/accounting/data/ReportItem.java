/*
 * Plain holder for one report row: a label, sort index, icon URL, summary and note, each with a
 * getter and setter.
 */
package com.lormevio.accounting.data;

public class ReportItem {
    private String label;
    /**
     * A primitive int, so it reads 0 until it is set; nothing here sorts by it.
     */
    private int sortIndex;
    private String iconUrl;
    private String summary;
    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLabel() {
        return label;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSummary() {
        return summary;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}

/*
 * Holds one charge's values for the list adapters, set once through a constructor and read through
 * getters; nothing changes them afterwards. The shorter constructor passes null for detailDate, so
 * the two give the same object otherwise.
 */
package com.lormevio.accounting.data;

import java.util.Date;

/**
 * One charge as the lists show it: the charge joined with its category (name, icon, colour, type 0
 * income / 1 expense).
 */
public class ChargeItemData {
    private String chargeId;
    /**
     * MonthListAdapter formats it as "yyyy-MM-dd" to put the charge under its day row.
     */
    private Date date;
    /**
     * The sign is applied on display: with type 0 it is shown as is, otherwise negated, so 20.0 of
     * an expense shows as -20.
     */
    private double money;
    private String typeName;
    private String typeIcon;
    private String imageUrl;
    private String memo;
    private int type;
    /**
     * Turned into a colour by AppUtils.parseColor for the category icon.
     */
    private String color;
    private boolean performDate;
    private String writeDate;
    private String booksId;
    private int chargeType;
    private String cid;
    private String detailDate;
    private String billId;

    public ChargeItemData(String chargeId, Date date, double money, String typeName, String typeIcon,
                          String imageUrl, String memo, int type, String color, boolean performDate,
                          String writeDate, String booksId, int chargeType, String cid, String billId) {
        // detailDate is passed as null; every other argument keeps its place.
        this(chargeId, date, money, typeName, typeIcon, imageUrl, memo, type, color, performDate,
                writeDate, booksId, chargeType, cid, null, billId);
    }

    public ChargeItemData(String chargeId, Date date, double money, String typeName, String typeIcon,
                          String imageUrl, String memo, int type, String color, boolean performDate,
                          String writeDate, String booksId, int chargeType, String cid,
                          String detailDate, String billId) {
        this.chargeId = chargeId;
        this.date = date;
        this.money = money;
        this.typeName = typeName;
        this.typeIcon = typeIcon;
        this.imageUrl = imageUrl;
        this.memo = memo;
        this.type = type;
        this.color = color;
        this.performDate = performDate;
        this.writeDate = writeDate;
        this.booksId = booksId;
        this.chargeType = chargeType;
        this.cid = cid;
        this.detailDate = detailDate;
        this.billId = billId;
    }

    /**
     * Passed to ChargeDetailActivity.createIntent when a charge row is tapped.
     */
    public String getChargeId() {
        return chargeId;
    }

    public Date getDate() {
        return date;
    }

    public double getMoney() {
        return money;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    /**
     * The thumbnail of the charge's photo, or null.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * 0 income, 1 expense.
     */
    public int getType() {
        return type;
    }

    public String getColor() {
        return color;
    }
}

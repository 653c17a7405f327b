/*
 * One class serves as both an ORMLite table row and a Gson model: DatabaseField columns persist
 * it, while SerializedName gives the JSON keys, using the same constants. The four foreign objects
 * are transient, so Gson skips them; updateForeignId copies their ids into plain string fields
 * before writing JSON, and restoreForeignId rebuilds id-only foreign objects from those strings
 * after reading it. updateUserCharge and setUserCharge copy the shared charge fields between a
 * config and its generated charge in either direction.
 */
package com.lormevio.accounting.db;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ImageUtils;

import java.util.Date;

/**
 * Periodic ("cycle") bookkeeping config of bk_charge_period_config: AutoChargeGenerator turns it into
 * one charge (ichargetype 1, cid = iconfigid) on each day that its cycle type matches, from date to
 * endDate (open when null). Cycle types: 0 daily, 1 weekdays, 2 weekend, 3 weekly, 4 monthly, 5 last
 * day of month, 6 yearly. State 0 closes it.
 */
@DatabaseTable(tableName = "bk_charge_period_config")
public class AutoConfig implements IForeign {

    /**
     * Each constant is both a column name and a JSON key, so renaming one changes the table and
     * the wire format together.
     */
    public static final String C_CONFIG_ID = "iconfigid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_BILL_ID = "ibillid";
    public static final String C_MEMBER_ID = "cmemberid";
    public static final String C_MONEY = "imoney";
    public static final String C_MEMO = "cmemo";
    public static final String C_IMG_URL = "cimgurl";
    public static final String C_TYPE = "itype";
    public static final String C_STATE = "istate";
    public static final String C_DATE = "cbilldate";
    public static final String C_END_DATE = "cbillenddate";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * Primary key of the table; ORMLite updates and deletes find the row by it.
     */
    @SerializedName(C_CONFIG_ID)
    @DatabaseField(columnName = C_CONFIG_ID, id = true)
    private String configId;

    /**
     * canBeNull false makes a row without a user fail on insert; with no foreignAutoRefresh only
     * its id is loaded from the database.
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false, foreign = true)
    private transient User user;

    /**
     * foreignAutoRefresh makes ORMLite load the whole BooksType row when a config is read, not
     * just its id.
     */
    @DatabaseField(columnName = C_BOOKS_ID, defaultValue = "0", foreign = true, foreignAutoRefresh = true)
    private transient BooksType booksType;

    @DatabaseField(columnName = C_BILL_ID, foreign = true, foreignAutoRefresh = true)
    private transient UserBill userBill;

    @DatabaseField(columnName = C_MEMBER_ID, foreign = true, foreignAutoRefresh = true)
    private transient Member member;

    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    private double money;

    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    @SerializedName(C_IMG_URL)
    @DatabaseField(columnName = C_IMG_URL)
    private String imageUrl;

    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * Open (1) unless closed (0).
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = 1;

    /**
     * Stored as "yyyy-MM-dd" text, so any time of day is dropped on save.
     */
    @SerializedName(C_DATE)
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;

    @SerializedName(C_END_DATE)
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    /**
     * Stored as text with milliseconds, such as "2024-05-03 08:15:00.000".
     */
    @SerializedName(C_ADD_DATE)
    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;

    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * JSON copies of the foreign ids, filled by updateForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;
    @SerializedName(C_BOOKS_ID)
    private String booksId;
    @SerializedName(C_BILL_ID)
    private String billId;
    @SerializedName(C_MEMBER_ID)
    private String memberId;

    /**
     * ORMLite and Gson both need the no-argument constructor to create instances.
     */
    public AutoConfig() {
    }

    /**
     * An id-only instance, enough to stand for the row in a foreign field or a lookup.
     */
    public AutoConfig(String configId) {
        this.configId = configId;
    }

    /**
     * Fills a charge generated from this config: owner, books, category, member, amount, memo
     * and image.
     */
    public void updateUserCharge(UserCharge charge) {
        charge.setUser(user);
        charge.setBooksType(booksType);
        charge.setUserBill(userBill);
        charge.setMember(member);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setImgUrl(imageUrl);
        // The thumbnail name is derived from the image name; a null or empty image gives a null
        // thumbnail instead of the thumbnail of an empty name.
        charge.setImgThumbUrl(TextUtils.isEmpty(imageUrl) ? null : ImageUtils.getThumbName(imageUrl));
    }

    /**
     * The reverse of updateUserCharge: an edited generated charge carries its changes back into
     * the config.
     */
    public void setUserCharge(UserCharge charge) {
        // The thumbnail is not read back, since updateUserCharge derives it from imageUrl again.
        user = charge.getUser();
        booksType = charge.getBooksType();
        userBill = charge.getUserBill();
        member = charge.getMember();
        money = charge.getMoney();
        memo = charge.getMemo();
        imageUrl = charge.getImgUrl();
    }

    @Override
    public void updateForeignId() {
        // Must run before Gson writes the object, or the id fields keep stale values; a missing
        // foreign object gives a null id, which Gson by default leaves out.
        userId = user == null ? null : user.getUserId();
        booksId = booksType == null ? null : booksType.getBooksId();
        billId = userBill == null ? null : userBill.getBillId();
        memberId = member == null ? null : member.getMemberId();
    }

    @Override
    public void restoreForeignId() {
        // The rebuilt objects carry only their ids, which is what ORMLite stores in the foreign
        // columns; their other fields stay empty until loaded.
        user = userId == null ? null : new User(userId);
        booksType = booksId == null ? null : new BooksType(booksId);
        userBill = billId == null ? null : new UserBill(billId);
        member = memberId == null ? null : new Member(memberId);
    }

    public String getConfigId() {
        return configId;
    }

    public User getUser() {
        return user;
    }

    public Member getMember() {
        return member;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}

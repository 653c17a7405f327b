/*
 * Stores one budget row in the bk_user_budget table through ORMLite and also carries it through
 * Gson and Android Parcel. Its linked User and BooksType are transient, so Gson skips them.
 * updateForeignId copies their ids and the start and end dates into plain string fields for JSON
 * output, and restoreForeignId rebuilds id-only objects and Date values from those strings after
 * JSON input. Parcel writing and reading follow one fixed field order that both sides must keep.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "bk_user_budget")
public class Budget implements Parcelable, IForeign {

    public static final int REMIND_YES = 1;
    public static final int REMIND_NO = 0;
    public static final int REMIND_ALREADY = 1;
    public static final int REMIND_NONE = 0;
    public static final int STATE_YES = 1;
    public static final int STATE_NO = 0;
    public static final int TYPE_WEEK = 0;
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_YEAR = 2;
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_SYNC_DATE = "cadddate";
    public static final String C_ADD_TIME = "ccadddate";
    public static final String C_REMIND_MONEY = "iremindmoney";
    public static final String C_HAS_REMIND = "ihasremind";
    public static final String C_BUDGET_MONEY = "imoney";
    public static final String C_TYPE = "itype";
    public static final String C_LAST_DAY = "islastday";
    public static final String C_STATE = "istate";
    public static final String C_REMIND = "iremind";
    public static final String C_START_DATE = "csdate";
    public static final String C_END_DATE = "cedate";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BUDGET_ID = "ibid";
    public static final String C_VERSION = "iversion";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final Creator<Budget> CREATOR = new Creator<Budget>() {
        @Override
        public Budget createFromParcel(Parcel in) {
            return new Budget(in);
        }

        @Override
        public Budget[] newArray(int size) {
            return new Budget[size];
        }
    };

    @SerializedName("cuserid")
    private String userId;

    @SerializedName("csdate")
    private String startDateForSync;

    @SerializedName("cedate")
    private String endDateForSync;

    @SerializedName("cbooksid")
    private String booksId;

    /**
     * Mapped to cbooksid with default 0. foreignAutoRefresh makes ORMLite load the full BooksType
     * when a budget is read, while in JSON booksId carries its id instead.
     */
    @DatabaseField(columnName = C_BOOKS_ID, defaultValue = "0", foreign = true, foreignAutoRefresh = true, index = true)
    private transient BooksType booksType;

    @SerializedName("imoney")
    @DatabaseField(columnName = C_BUDGET_MONEY)
    private double budgetMoney;

    @SerializedName("iremindmoney")
    @DatabaseField(columnName = C_REMIND_MONEY)
    private double remindMoney;

    @SerializedName("ibid")
    @DatabaseField(columnName = C_BUDGET_ID, id = true)
    private String budgetId;

    /**
     * Holds one of the TYPE_ constants: week 0, month 1 or year 2. The Java initializer and the
     * column default both give TYPE_MONTH.
     */
    @SerializedName("itype")
    @TYPE
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    private int type = TYPE_MONTH;

    @SerializedName("iremind")
    @REMIND
    @DatabaseField(columnName = C_REMIND, defaultValue = "1")
    private int isRemind;

    @SerializedName("istate")
    @STATE
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int isState;

    @SerializedName("ihasremind")
    @HAS_REMIND
    @DatabaseField(columnName = C_HAS_REMIND, defaultValue = "0")
    private int hasRemind;

    /**
     * Stored as yyyy-MM-dd text and indexed, so any time of day is lost on storage;
     * updateForeignId fills the csdate JSON key from it.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    private Date startDate;

    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    private Date endDate;

    @SerializedName("ccadddate")
    @DatabaseField(columnName = C_ADD_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addTime;

    @SerializedName("cwritedate")
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * Uses ORMLite's default Date mapping instead of a formatted string, and its key cadddate
     * differs from addTime's ccadddate.
     */
    @SerializedName("cadddate")
    @DatabaseField(columnName = C_SYNC_DATE)
    private Date syncDate;

    @SerializedName("iversion")
    @DatabaseField(columnName = C_VERSION)
    private long version;

    /**
     * A required foreign key whose user id goes in cuserid. Without foreignAutoRefresh, a loaded
     * budget holds a User whose only populated field is its id.
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = false, foreign = true)
    private transient User user;

    @SerializedName("operatortype")
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Persisted and parceled, but the foreign-id methods never touch it.
     */
    @SerializedName("cbilltype")
    @DatabaseField(columnName = "cbilltype")
    private String billType;

    @SerializedName("islastday")
    @DatabaseField(columnName = C_LAST_DAY, defaultValue = "0")
    private int isLastDay;

    public Budget() {
        //no-op
    }

    public Budget(String budgetId) {
        this.budgetId = budgetId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or moving a
     * field on one side alone shifts every later read. A stored 0 becomes a null Date, which means
     * a Date at epoch zero also comes back null.
     */
    public Budget(Parcel in) {
        budgetId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        budgetMoney = in.readDouble();
        type = in.readInt();
        remindMoney = in.readDouble();
        // The remind, state and has-remind flags travel as one three-element array, so the target
        // must be sized 3 to match the written length.
        int[] ints = new int[3];
        in.readIntArray(ints);
        isRemind = ints[0];
        isState = ints[1];
        hasRemind = ints[2];
        long time = in.readLong();
        startDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        endDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        addTime = time == 0 ? null : new Date(time);
        time = in.readLong();
        updateTime = time == 0 ? null : new Date(time);
        time = in.readLong();
        syncDate = time == 0 ? null : new Date(time);
        version = in.readLong();
        operationType = in.readInt();
        billType = in.readString();
        booksType = in.readParcelable(BooksType.class.getClassLoader());
        isLastDay = in.readInt();
    }

    /**
     * Fills the JSON-only fields from the live objects. userId and booksId come from the linked
     * User and BooksType, and the start and end dates are formatted as yyyy-MM-dd; a start date at
     * any time of day keeps only its year, month and day. Null objects or dates give null strings.
     * A new formatter is built on each call, so no instance is shared between threads.
     */
    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        startDateForSync = startDate == null ? null : sdf.format(startDate);
        endDateForSync = endDate == null ? null : sdf.format(endDate);
        booksId = booksType != null ? booksType.getBooksId() : null;
    }

    /**
     * Reverses updateForeignId after JSON input. Non-null ids become new User and BooksType
     * objects that carry only those ids, and null or empty date strings give null dates. If the
     * start string fails to parse, the end is never attempted and both dates keep their prior
     * values; if only the end fails, the start has already been updated.
     */
    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        booksType = booksId == null ? null : new BooksType(booksId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            startDate = TextUtils.isEmpty(startDateForSync) ? null : sdf.parse(startDateForSync);
            endDate = TextUtils.isEmpty(endDateForSync) ? null : sdf.parse(endDateForSync);
        } catch (Exception ignore) {
            //no-op
        }
    }

    /**
     * No file descriptors are written, so the flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Dates are written as epoch milliseconds, with 0 standing for null; the order here is the
     * contract the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(budgetId);
        dest.writeParcelable(user, flags);
        dest.writeDouble(budgetMoney);
        dest.writeInt(type);
        dest.writeDouble(remindMoney);
        dest.writeIntArray(new int[]{isRemind, isState, hasRemind});
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());
        dest.writeLong(addTime == null ? 0 : addTime.getTime());
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeLong(syncDate == null ? 0 : syncDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeString(billType);
        dest.writeParcelable(booksType, flags);
        dest.writeInt(isLastDay);
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getType() {
        return type;
    }

    public void setType(@TYPE int type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartdate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getRemindMoney() {
        return remindMoney;
    }

    public void setRemindMoney(double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public int getState() {
        return isState;
    }

    public void setState(@STATE int state) {
        this.isState = state;
    }

    public int getRemind() {
        return isRemind;
    }

    public void setRemind(@REMIND int remind) {
        this.isRemind = remind;
    }

    public int getHasRemind() {
        return hasRemind;
    }

    public void setHasRemind(@HAS_REMIND int hasRemind) {
        this.hasRemind = hasRemind;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public int getIsLastDay() {
        return isLastDay;
    }

    public void setIsLastDay(int isLastDay) {
        this.isLastDay = isLastDay;
    }

    /**
     * A source-retention marker on isRemind and setRemind. It is discarded at compile time, so
     * nothing at runtime checks the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface REMIND {
    }

    /**
     * A marker like REMIND, placed on hasRemind and its setter.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HAS_REMIND {
    }

    /**
     * A marker like REMIND, placed on isState and setState.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    /**
     * A marker like REMIND, placed on type and setType.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }
}

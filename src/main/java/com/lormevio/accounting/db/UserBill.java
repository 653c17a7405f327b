/*
 * Maps one row of the bk_user_bill table through ORMLite, is read from and written to JSON by Gson
 * through its SerializedName keys, and moves between Android components as a Parcelable. The user
 * and books-type links are foreign objects in the database but plain id strings in JSON.
 * updateForeignId copies the ids out and clears the objects, and restoreForeignId rebuilds id-only
 * objects from them, so callers run the two as a pair around a Gson step. Between the two calls
 * getUser and getBooksType return null.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@DatabaseTable(tableName = "bk_user_bill")
public class UserBill implements Parcelable,IForeign {
    /**
     * Values held in the itype column; nothing in this class checks that type is one of them.
     */
    public static final int TYPE_IN = 0;
    public static final int TYPE_OUT = 1;

    /**
     * Marker annotation kept only in source; it has no members and enforces nothing at compile
     * time or at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    //db columns
    public static final String C_BILL_ID = "cbillid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_NAME = "cname";
    public static final String C_ICON = "ccoin";
    public static final String C_COLOR = "ccolor";
    public static final String C_TYPE = "itype";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_ORDER = "iorder";
    public static final String C_VERSION = "iversion";

    @DatabaseField(columnName = C_BILL_ID, id = true)
    @SerializedName("cbillid")
    private String billId;

    /**
     * Stored as the user's id in the cuserid column. Transient keeps Gson from writing the whole
     * object, so userId carries the link in JSON instead.
     */
    @DatabaseField(canBeNull = false, columnName = C_USER_ID, foreign = true)
    private transient User user;

    @DatabaseField(columnName = C_ORDER)
    @SerializedName("iorder")
    private int order;

    @DatabaseField(canBeNull = false, columnName = C_NAME)
    @SerializedName("cname")
    private String name;

    @DatabaseField(columnName = C_ICON)
    @SerializedName("ccoin")
    private String icon;

    @DatabaseField(columnName = C_COLOR)
    @SerializedName("ccolor")
    private String color;

    /**
     * Starts as TYPE_OUT, so a bill made by either constructor counts as outgoing until setType is
     * called.
     */
    @DatabaseField(columnName = C_TYPE)
    @SerializedName("itype")
    private int type = TYPE_OUT;

    /**
     * Only the books id is stored in cbooksid; without foreignAutoRefresh, ORMLite fills just the
     * id of this BooksType when a row is queried.
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true)
    private BooksType booksType;

    /**
     * Kept as text to the millisecond rather than as a numeric timestamp.
     */
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName("cwritedate")
    private Date updateTime;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName("operatortype")
    private int operationType;

    /**
     * Not a database column, so it is null on rows loaded from the database; only updateForeignId
     * fills it and only restoreForeignId reads it.
     */
    @SerializedName("cuserid")
    private String userId;

    @SerializedName("cbooksid")
    private String booksId;

    @DatabaseField(columnName = C_VERSION)
    @SerializedName("iversion")
    private long version;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public UserBill(){
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change on one side must be
     * mirrored on the other, or every later field receives the wrong value.
     */
    protected UserBill(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        booksType = in.readParcelable(BooksType.class.getClassLoader());
        billId = in.readString();
        name = in.readString();
        icon = in.readString();
        color = in.readString();
        type = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
        order = in.readInt();
        // A value of -1 marks a missing date, so only non-negative values become a Date. A null
        // updateTime written as -1 comes back null, and a time before the epoch would also come
        // back null.
        long timeMIllis = in.readLong();
        if (timeMIllis >= 0) {
            updateTime = new Date(timeMIllis);
        }
    }

    public static final Creator<UserBill> CREATOR = new Creator<UserBill>() {
        @Override
        public UserBill createFromParcel(Parcel in) {
            return new UserBill(in);
        }

        @Override
        public UserBill[] newArray(int size) {
            return new UserBill[size];
        }
    };

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeParcelable(booksType, flags);
        dest.writeString(billId);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeInt(type);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(order);
        // A long cannot hold null, so -1 stands for no date and is decoded by the Parcel
        // constructor.
        long writeMillis = -1;
        if (updateTime != null) {
            writeMillis = updateTime.getTime();
        }
        dest.writeLong(writeMillis);
    }


    @Override
    public void updateForeignId() {
        // The ids must be captured before the objects are cleared below; clearing first would
        // record null ids.
        userId = user == null ? null : user.getUserId();
        booksId = booksType == null ? null: booksType.getBooksId();
        user = null;
        booksType = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilds objects that hold only the id and none of the other fields, and a null id gives
        // a null link.
        user = userId == null ? null : new User(userId);
        booksType = booksId == null ? null : new BooksType(booksId);
    }

    /**
     * Sets only the id; UserCharge.restoreForeignId uses it to rebuild an id-only bill reference.
     */
    public UserBill(String billId) {
        this.billId = billId;
    }

}

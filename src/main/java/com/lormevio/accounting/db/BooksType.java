/*
 * Maps one account book to the bk_books_type table through ORMLite and serialises it through Gson,
 * where each column-name constant doubles as the JSON key, and passes it between components as a
 * Parcelable. The owner is kept in two fields that are never filled together for sync: the ORM
 * foreign user and the JSON-only userId. Before the object is written to JSON, updateForeignId
 * moves the user's id into userId and drops user. After parsing, restoreForeignId rebuilds an
 * id-only User. The parcel carries user but not userId, so the two paths must not be mixed.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Account book row of bk_books_type. parentType (0..4) names the default book it was made from and
 * selects its default bills in userbill_defaults.
 */
@DatabaseTable(tableName = "bk_books_type")
public class BooksType implements Parcelable, IForeign {

    /**
     * Each constant names both the database column and the JSON key, so renaming one changes the
     * table schema and the sync payload at the same time.
     */
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_NAME = "cbooksname";
    public static final String C_COLOR = "cbookscolor";
    public static final String C_PARENT_TYPE = "iparenttype";
    public static final String C_USER_ID = "cuserid";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_ORDER = "iorder";

    /**
     * Primary key that ORMLite does not generate, so callers must set it before a row is created
     * or updated.
     */
    @SerializedName(C_BOOKS_ID)
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    private String booksId;

    @SerializedName(C_NAME)
    @DatabaseField(columnName = C_NAME)
    private String name;

    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    @SerializedName(C_PARENT_TYPE)
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    private int parentType;

    /**
     * Gson skips it; userId carries the owner in sync payloads.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * Stored as text with milliseconds, so two writes within the same second still compare in
     * order.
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

    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER)
    private int order;

    /**
     * ORMLite and Gson build instances through this no-argument constructor, and then fill the
     * fields themselves.
     */
    public BooksType() {
    }

    /**
     * Carries only the key; name, color and the other fields stay null or zero.
     */
    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    public BooksType(String booksId, String name, String color, int parentType) {
        this.booksId = booksId;
        this.name = name;
        this.color = color;
        this.parentType = parentType;
    }

    /**
     * Leaves userId unset; it only gets a value when updateForeignId reads it from user.
     */
    public BooksType(String booksId, String name, String color, int parentType, User user, Date addDate,
                     Date updateTime, long version, int operationType, int order) {
        this(booksId, name, color, parentType);
        this.user = user;
        this.addDate = addDate;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
        this.order = order;
    }

    /**
     * Reads in exactly the order writeToParcel writes; -1 stands for a null date.
     */
    protected BooksType(Parcel in) {
        booksId = in.readString();
        name = in.readString();
        color = in.readString();
        parentType = in.readInt();
        // user may be null here, because writeToParcel writes whatever reference it holds; userId
        // is not in the parcel and stays null.
        user = in.readParcelable(User.class.getClassLoader());
        long tmpAddDate = in.readLong();
        addDate = tmpAddDate == -1 ? null : new Date(tmpAddDate);
        long tmpUpdateTime = in.readLong();
        updateTime = tmpUpdateTime == -1 ? null : new Date(tmpUpdateTime);
        version = in.readLong();
        operationType = in.readInt();
        order = in.readInt();
    }

    /**
     * Android finds this static CREATOR field to rebuild parcelled BooksType objects and arrays of
     * them.
     */
    public static final Creator<BooksType> CREATOR = new Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel in) {
            return new BooksType(in);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field, so a new field has to
        // be added at the same position in both.
        dest.writeString(booksId);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(parentType);
        dest.writeParcelable(user, flags);
        dest.writeLong(addDate == null ? -1 : addDate.getTime());
        dest.writeLong(updateTime == null ? -1 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(order);
    }

    @Override
    public void updateForeignId() {
        // A user whose id is "u1" gives userId "u1" and a null user, so getUser returns null until
        // restoreForeignId runs.
        userId = user == null ? null : user.getUserId();
        user = null;
    }

    @Override
    public void restoreForeignId() {
        // The rebuilt User carries only its id; no other user data is loaded. A null userId leaves
        // user null.
        user = userId == null ? null : new User(userId);
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getParentType() {
        return parentType;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

    public long getVersion() {
        return version;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}

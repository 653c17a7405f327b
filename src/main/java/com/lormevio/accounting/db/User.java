/*
 * Maps the bk_user row for OrmLite storage, Gson JSON and Android Parcel transfer, and is the
 * owner that Member and Remind reference by id. Most fields are plain columns. userExtra is a
 * foreign row that OrmLite refreshes on load and that Gson and the parcel skip. getUserExtra and
 * setBooksType create it on demand when it is absent, while getBooksType and getRawUserExtra do
 * not. The parcel carries only the string fields, version and operationType, and Member and Remind
 * rebuild a User from nothing but its id through User(String).
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@DatabaseTable(tableName = "bk_user")
public class User implements Parcelable {

    /**
     * The values userSource is expected to hold, grouped in USER_SOURCE. setUserSource accepts any
     * string.
     */
    public static final String MOBILE = "mobile";
    public static final String QQ = "qq";
    public static final String ZHIFUBAO = "zhifubao";

    @StringDef({MOBILE, QQ, ZHIFUBAO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface USER_SOURCE {
    }

    /**
     * Column names double as JSON keys, except C_USER_EXTRA, which names only the foreign column
     * of userExtra.
     */
    public static final String C_USER_ID = "cuserid";
    public static final String C_MOBILE_NO = "cmobileno";
    public static final String C_USER_NAME = "cnickname";
    public static final String C_SOURCE = "isource";
    public static final String C_IMEI = "cimei";
    public static final String C_REAL_NAME = "crealname";
    public static final String C_ID_CARD = "cidcard";
    public static final String C_ICON = "cicon";
    public static final String C_STATE = "istate";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_ACTIVE_DATE = "cactivedate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_USER_SIGNATURE = "usersignature";
    public static final String C_USER_SOURCE = "usersource";
    public static final String C_USER_EXTRA = "userExtra";



    @SerializedName(C_USER_ID)
    @DatabaseField(id = true, columnName = C_USER_ID)
    private String userId;

    @SerializedName(C_USER_NAME)
    @DatabaseField(columnName = C_USER_NAME)
    private String nickName;

    @SerializedName(C_MOBILE_NO)
    @DatabaseField(columnName = C_MOBILE_NO)
    private String mobileNo;

    /**
     * A nullable Integer under isource, separate from the string userSource under usersource.
     */
    @SerializedName(C_SOURCE)
    @DatabaseField( columnName = C_SOURCE)
    private Integer source;

    @SerializedName(C_IMEI)
    @DatabaseField( columnName = C_IMEI)
    private String IMEI;

    @SerializedName(C_REAL_NAME)
    @DatabaseField(columnName = C_REAL_NAME)
    private String realName;

    @SerializedName(C_ID_CARD)
    @DatabaseField(columnName = C_ID_CARD)
    private String IDCard;

    @SerializedName(C_ICON)
    @DatabaseField( columnName = C_ICON)
    private String icon;

    /**
     * Boxed, so it can be null in memory; the column itself declares a default of 0.
     */
    @SerializedName(C_STATE)
    @DatabaseField( defaultValue = "0", columnName = C_STATE)
    private Integer state;

    @SerializedName(C_ADD_DATE)
    @DatabaseField(dataType = DataType.DATE_STRING, columnName = C_ADD_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;

    @SerializedName(C_ACTIVE_DATE)
    @DatabaseField(dataType = DataType.DATE_STRING, columnName = C_ACTIVE_DATE, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date activeDate;

    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(dataType = DataType.DATE_STRING, columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName(C_VERSION)
    @DatabaseField( columnName = C_VERSION)
    private long version;
    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField( columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * The getter can return null, and a value passed to setUserSource is not checked against
     * USER_SOURCE.
     */
    @SerializedName(C_USER_SOURCE)
    @Nullable
    @DatabaseField( columnName = C_USER_SOURCE)
    private String userSource;

    @SerializedName(C_USER_SIGNATURE)
    @DatabaseField( columnName = C_USER_SIGNATURE)
    private String signature;

    /**
     * foreignAutoRefresh makes OrmLite load the referenced UserExtra when a User is queried,
     * following nested foreign fields at most three levels deep. transient keeps it out of JSON,
     * and the Parcel methods skip it too.
     */
    @DatabaseField(columnName = C_USER_EXTRA,
            foreign = true,
            foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private transient UserExtra userExtra;

    /**
     * True when either the mobile number or the nickname is non-empty. TextUtils.isEmpty treats
     * null and "" alike, so mobileNo null with nickName "" gives false, while nickName "a" alone
     * gives true.
     */
    public boolean isUserRegistered(){
        return !TextUtils.isEmpty(mobileNo) || !TextUtils.isEmpty(nickName);
    }

    public User() {
    }

    /**
     * Builds userExtra at once from the same id. A User made this way, as Member and Remind do in
     * restoreForeignId, therefore has a non-null userExtra, unlike one from the no-argument
     * constructor.
     */
    public User(String userId) {
        this.userId = userId;
        userExtra = new UserExtra(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes. source, state, the three dates and userExtra are
     * not in the parcel and stay null, so getUserExtra on a parcelled User builds a fresh
     * UserExtra.
     */
    protected User(Parcel in) {
        userId = in.readString();
        nickName = in.readString();
        mobileNo = in.readString();
        IMEI = in.readString();
        realName = in.readString();
        IDCard = in.readString();
        icon = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        userSource = in.readString();
        signature = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(mobileNo);
        dest.writeString(IMEI);
        dest.writeString(realName);
        dest.writeString(IDCard);
        dest.writeString(icon);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeString(userSource);
        dest.writeString(signature);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIDCard() {
        return IDCard;
    }

    public void setIDCard(String IDCard) {
        this.IDCard = IDCard;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(Date activeDate) {
        this.activeDate = activeDate;
    }

    /**
     * Lint hint that the result is one of USER_SOURCE; the field can still be null or any string.
     */
    @USER_SOURCE
    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    public String getUserSignature() {
        return signature;
    }

    public void setUserSignature(String signature) {
        this.signature = signature;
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

    /**
     * Returns null when userExtra is absent rather than creating it, unlike setBooksType and
     * getUserExtra.
     */
    public BooksType getBooksType() {
        return userExtra == null ? null : userExtra.getCurBooksType();
    }

    /**
     * Creates a UserExtra bound to this user when none exists, so the books type always has an
     * object to be stored on.
     */
    public void setBooksType(BooksType booksType) {
        if (userExtra == null) {
            userExtra = new UserExtra(this);
        }
        userExtra.setCurBooksType(booksType);
    }

    /**
     * Never returns null: an absent userExtra is created from this user and kept for later calls.
     */
    public UserExtra getUserExtra() {
        if (userExtra == null) {
            userExtra = new UserExtra(this);
        }
        return userExtra;
    }

    /**
     * Returns the field as it is, possibly null, so a caller can tell whether a UserExtra exists
     * without creating one.
     */
    public UserExtra getRawUserExtra() {
        return userExtra;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
    }


    /**
     * Lists the stored fields except userSource, signature and userExtra. Text fields are quoted;
     * userId is not.
     */
    @Override
    public String toString() {
        return "User{" +
                "userId=" + userId +
                ", nickName='" + nickName + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", source=" + source +
                ", IMEI='" + IMEI + '\'' +
                ", realName='" + realName + '\'' +
                ", IDCard='" + IDCard + '\'' +
                ", icon='" + icon + '\'' +
                ", state=" + state +
                ", addDate=" + addDate +
                ", activeDate=" + activeDate +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                '}';
    }
}

/*
 * Maps one row of bk_user_charge through ORMLite. Each row points by id to a required UserBill and
 * user, and to an optional BooksType and Member, and carries an amount, memo, image urls and
 * several timestamps. Gson serializes the same class, but there the links and the bill day appear
 * as id strings and a yyyy-MM-dd string instead of objects. updateForeignId converts the objects
 * to those strings and clears the objects, and restoreForeignId converts them back, so callers
 * wrap a Gson step in that pair. The Parcelable support copies only the object form between
 * Android components.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 用户记账
 */

@DatabaseTable(tableName = "bk_user_charge")
public class UserCharge implements Parcelable, IForeign {
    /**
     * Values for the ichargetype column. A charge made by either constructor has type 0, which is
     * none of these, until setType is called.
     */
    public static final int TYPE_CONFIG = 1;
    public static final int TYPE_LOAN = 2;
    public static final int TYPE_REPAYMENT = 3;
    public static final int TYPE_TRANSFER = 4;
    public static final int TYPE_CYCLE_TRANSFER = 5;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {

    }

    //db columns
    public static final String C_CHARGE_ID = "ichargeid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_BILL_ID = "ibillid";
    public static final String C_MONEY = "imoney";
    public static final String C_DATE = "cbilldate";
    public static final String C_MEMO = "cmemo";
    public static final String C_IMG_URL = "cimgurl";
    public static final String C_THUMBURL = "thumburl";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_VERSION = "iversion";
    public static final String C_C_ADD_DATE = "clientadddate";
    public static final String C_TYPE = "ichargetype";
    public static final String C_TYPE_ID = "cid";
    public static final String C_DETAIL_DATE = "cdetaildate";
    public static final String C_MEMBER_ID = "cmemberid";


    /**
     * Returns the column name, not the id of any charge.
     */
    public static String getcChargeId() {
        return C_CHARGE_ID;
    }

    @DatabaseField(columnName = C_CHARGE_ID, id = true)
    @SerializedName("ichargeid")
    private String chargeId;


    /**
     * Stored as the user's id. Transient keeps Gson from writing the object, so userId carries the
     * link in JSON instead.
     */
    @DatabaseField(canBeNull = false, columnName = C_USER_ID, foreign = true)
    private transient User user;

    /**
     * The column default of 0 matches the double's own starting value.
     */
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    @SerializedName("imoney")

    private double money;

    /**
     * Every charge must reference a bill. foreignAutoRefresh makes ORMLite load the full UserBill
     * when a charge is queried, and the index serves lookups by bill.
     */
    @DatabaseField(canBeNull = false, columnName = C_BILL_ID, foreign = true, foreignAutoRefresh = true, index = true)
    private transient UserBill userBill;

    /**
     * Stored in the cbilldate column as day-only text, so any time of day is dropped when saved
     * and a loaded date falls at midnight. Transient keeps it out of JSON, where dateForSync
     * carries the same day.
     */
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    private transient Date date;//app behavior

    /**
     * Not a column. It uses the same key as the cbilldate column but serves only JSON, and only
     * the foreign-id methods fill and read it.
     */
    @SerializedName("cbilldate")
    private String dateForSync;//communication format

    @DatabaseField(columnName = C_MEMO)
    @SerializedName("cmemo")
    private String memo;

    @DatabaseField(columnName = C_IMG_URL)
    @SerializedName("cimgurl")
    private String imgUrl;

    @DatabaseField(columnName = C_THUMBURL)
    @SerializedName("thumburl")
    private String imgThumbUrl; //缩略图

    /**
     * Nullable link, unlike user and userBill; foreignAutoRefresh loads the full BooksType when a
     * charge is queried.
     */
    @DatabaseField(columnName = C_BOOKS_ID, defaultValue = "0", foreign = true, foreignAutoRefresh = true, index = true)
    private BooksType booksType;

    /**
     * Stored as text to the millisecond, like updateTime.
     */
    @DatabaseField(columnName = C_C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName("clientadddate")
    private Date clientAddDate;


    @DatabaseField(columnName = C_TYPE)
    @SerializedName("ichargetype")
    private int type;

    @DatabaseField(columnName = C_TYPE_ID)
    @SerializedName("cid")
    private String typeId;

    @DatabaseField(columnName = C_DETAIL_DATE)
    @SerializedName("cdetaildate")
    private String detailTime;

    /**
     * Nullable link that is loaded in full when a charge is queried; memberId carries it in JSON.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = C_MEMBER_ID)
    private Member member;


    /**
     * None of these four id fields is a column. They hold the links only between updateForeignId
     * and restoreForeignId, for Gson to read or write.
     */
    @SerializedName("cuserid")
    private String userId;
    @SerializedName("cbooksid")
    private String booksId;
    @SerializedName("ibillid")
    private String billId;
    @SerializedName("cmemberid")
    private String memberId;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName("cwritedate")
    private Date updateTime;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName("operatortype")
    private int operationType;

    @DatabaseField(columnName = C_VERSION)
    @SerializedName("iversion")
    private long version;

    public UserCharge() {
    }


    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Reads in the same order writeToParcel writes. Because the writer never encodes a null for
     * date, updateTime or clientAddDate, all three come back non-null.
     */
    protected UserCharge(Parcel in) {
        chargeId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        userBill = in.readParcelable(UserBill.class.getClassLoader());
        money = in.readDouble();
        date = new Date(in.readLong());
        memo = in.readString();
        imgUrl = in.readString();
        imgThumbUrl = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
        booksType = in.readParcelable(BooksType.class.getClassLoader());
        clientAddDate = new Date(in.readLong());
        type = in.readInt();
        typeId = in.readString();
        detailTime = in.readString();
        member = in.readParcelable(Member.class.getClassLoader());
    }

    /**
     * Only the object form of the links goes into the parcel; the id strings and dateForSync are
     * not written. A charge should therefore be parcelled while its objects are set, not between
     * updateForeignId and restoreForeignId.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(userBill, flags);
        dest.writeDouble(money);
        // A null date is written as the current time, so a charge without a date comes back dated
        // at the moment it was parcelled. updateTime and clientAddDate are treated the same way
        // below.
        dest.writeLong(date == null ? System.currentTimeMillis() : date.getTime());
        dest.writeString(memo);
        dest.writeString(imgUrl);
        dest.writeString(imgThumbUrl);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? System.currentTimeMillis() : updateTime.getTime());
        dest.writeParcelable(booksType, flags);
        dest.writeLong(clientAddDate == null ? System.currentTimeMillis() : clientAddDate.getTime());
        dest.writeInt(type);
        dest.writeString(typeId);
        dest.writeString(detailTime);
        dest.writeParcelable(member, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel in) {
            return new UserCharge(in);
        }

        @Override
        public UserCharge[] newArray(int size) {
            return new UserCharge[size];
        }
    };


    @Override
    public void updateForeignId() {
        // Each link's id is recorded, or null for a missing link, before the objects are cleared
        // further down.
        userId = user == null ? null : user.getUserId();
        billId = userBill == null ? null : userBill.getBillId();
        booksId = booksType == null ? null : booksType.getBooksId();
        memberId = member == null ? null : member.getMemberId();
        // The shared formatter is created on first use by either foreign-id method.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }

        // A missing date becomes an empty string instead of null; a set date becomes yyyy-MM-dd
        // text.
        dateForSync = date == null ? "" : dateFormat.format(date);

        // After this clearing, only the id strings and dateForSync describe the links, so the
        // getters for user, bill, date, books type and member return null until restoreForeignId
        // runs.
        user = null;
        userBill = null;
        date = null;
        booksType = null;
        member = null;
    }

    /**
     * Static, so one formatter is shared by every instance.
     */
    private static SimpleDateFormat dateFormat;

    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        // Unlike the other links, the bill is rebuilt even when billId is null, which gives a
        // UserBill with no id rather than null.
        userBill = new UserBill(billId);
        booksType = booksId == null ? null : new BooksType(booksId);
        member = memberId == null ? null : new Member(memberId);

        // Text that does not parse, such as the empty string written for a missing date, throws
        // ParseException. The exception is swallowed, so date keeps its current value.
        try {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            }
            date = dateFormat.parse(dateForSync);
        } catch (ParseException e) {
            //ignore
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public double getMoney() {
        return money;
    }

    /**
     * Takes a boxed Double and unboxes it into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setMoney(Double money) {
        this.money = money;
    }

    public UserBill getUserBill() {
        return userBill;
    }

    public void setUserBill(UserBill userBill) {
        this.userBill = userBill;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public Date getClientAddDate() {
        return clientAddDate;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    @Override
    public String toString() {
        // Prints both date and dateForSync along with the linked objects, which shows whether the
        // charge is currently in object form or in id-string form.
        return "UserCharge{" +
                "chargeId='" + chargeId + '\'' +
                ", user=" + user +
                ", money=" + money +
                ", userBill=" + userBill +
                ", date=" + date +
                ", dateForSync='" + dateForSync + '\'' +
                ", memo='" + memo + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", imgThumbUrl='" + imgThumbUrl + '\'' +
                ", booksType=" + booksType +
                ", clientAddDate=" + clientAddDate +
                ", type=" + type +
                ", typeId='" + typeId + '\'' +
                ", member=" + member +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                ", detailTime='" + detailTime + '\'' +
                '}';
    }
}

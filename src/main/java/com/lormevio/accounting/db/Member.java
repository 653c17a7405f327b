/*
 * Maps a member row of bk_member for three uses at once: OrmLite storage through the
 * @DatabaseField columns, Gson JSON through the @SerializedName keys, and Android Parcel transfer
 * through writeToParcel and the Parcel constructor. The owning User is an OrmLite foreign field
 * but transient, so JSON carries only userId: updateForeignId copies the id out of user before
 * serialising, and restoreForeignId rebuilds a bare User from it after parsing. Equality, hashing
 * and ordering all rest on memberId alone, so it must be set before a member goes into a set, a
 * map or a sort.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@DatabaseTable(tableName = "bk_member")
public class Member implements Parcelable, IForeign, Comparable<Member> {

    public static final String C_ID = "cmemberid";
    public static final String C_NAME = "cname";
    public static final String C_STATE = "istate";
    public static final String C_USER_ID = "cuserid";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_COLOR = "ccolor";
    public static final String C_ORDER = "iorder";


    /**
     * The two values of state, grouped in MemberState.
     */
    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSE = 0;

    /**
     * New members start open. The initialiser covers objects built in code, and defaultValue
     * covers rows inserted without this column.
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = 1;

    @SerializedName(C_ID)
    @DatabaseField(id = true, columnName = C_ID)
    private String memberId;

    /**
     * transient keeps Gson from writing the whole User, and the id travels in userId instead.
     * canBeNull = false declares the column non-null, so user is expected to be set before OrmLite
     * inserts the row.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = C_USER_ID)
    private transient User user;

    @SerializedName(C_NAME)
    @DatabaseField(canBeNull = false, columnName = C_NAME)
    private String name;

    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    /**
     * Stored as text in this pattern, so the value keeps millisecond precision through a save and
     * reload.
     */
    @SerializedName(C_ADD_DATE)
    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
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


    public Member() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so moving a line in one method
     * without the other shifts every later read. -1 marks an absent date: a null addDate goes out
     * as -1 and comes back as null.
     */
    protected Member(Parcel in) {
        memberId = in.readString();
        name = in.readString();
        version = in.readLong();
        color = in.readString();
        state = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());
        operationType = in.readInt();
        long tmpAddDate = in.readLong();
        addDate = tmpAddDate == -1 ? null : new Date(tmpAddDate);
        long tmpUpDate = in.readLong();
        updateTime = tmpUpDate != -1 ? new Date(tmpUpDate) : null;
        order=in.readInt();
    }

    public Member(String id) {
        this.memberId = id;
    }

    /**
     * Leaves state at 1 (open), addDate null and order 0.
     */
    public Member(String id, String name, User user, String color, Date updateTime, long version, int operationType) {
        this.memberId = id;
        this.name = name;
        this.user = user;
        this.color = color;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(name);
        dest.writeLong(version);
        dest.writeString(color);
        dest.writeInt(state);
        dest.writeParcelable(user, flags);
        dest.writeInt(operationType);
        dest.writeLong(addDate == null ? -1 : addDate.getTime());
        dest.writeLong(updateTime != null ? updateTime.getTime() : -1);
        dest.writeInt(order);
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getAddDate() {
        return addDate;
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

    @IntDef({STATE_CLOSE,STATE_OPEN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MemberState{}

    /**
     * Precondition: user is non-null. Call this before Gson serialises the member, since user
     * itself is left out of JSON.
     */
    @Override
    public void updateForeignId() {
        userId = user.getUserId();
    }

    /**
     * Call after Gson has filled userId. A null userId gives a null user; any other value gives a
     * User built from the id alone.
     */
    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
    }

    /**
     * Not a column: this is only the JSON carrier for the user reference, set and read by the two
     * methods above.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Members are equal when their memberId strings match, whatever their other fields hold. The
     * receiver's memberId must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Member) {
            return memberId.equals(((Member) o).getMemberId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return memberId.hashCode();
    }

    /**
     * Orders by String.compareTo on memberId, character by character, so "m10" sorts before "m9"
     * because '1' < '9'. A zero result agrees with equals.
     */
    @Override
    public int compareTo(@NonNull Member member) {
        return memberId.compareTo(member.memberId);
    }
}

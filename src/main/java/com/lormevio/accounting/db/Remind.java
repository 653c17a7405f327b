/*
 * Maps a reminder row of bk_user_remind for OrmLite storage, Gson JSON and Android Parcel
 * transfer. The user reference and the start date each pair a transient field used by the database
 * with a plain field that carries the value in JSON. updateForeignId fills userId and a formatted
 * startDateForUpload before serialising, and restoreForeignId turns them back into a User and a
 * Date after parsing. lastRemindDate is a column and a parcel field but never JSON. The parcel
 * form writes every column field, in one fixed order that writeToParcel and the Parcel constructor
 * share.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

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

@DatabaseTable(tableName = "bk_user_remind")
public class Remind implements Parcelable, IForeign {
    /**
     * The values of type, grouped in REMIND_TYPE. A new Remind starts as TYPE_OTHER.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_ACCOUNT = 1;
    public static final int TYPE_CREDIT = 2;
    public static final int TYPE_LOAN = 3;
    public static final int TYPE_OWED = 4;

    @IntDef({TYPE_OTHER, TYPE_ACCOUNT, TYPE_CREDIT, TYPE_LOAN, TYPE_OWED})
    @Retention(RetentionPolicy.SOURCE)
    @interface REMIND_TYPE {
    }

    /**
     * Most names serve as both column name and JSON key. C_START_DATE is the column of startDate
     * but the JSON key of startDateForUpload, and C_LAST_REMIND is a column only.
     */
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_REMIND_NAME = "cremindname";
    public static final String C_MEMO = "cmemo";
    public static final String C_CYCLE = "icycle";
    public static final String C_START_DATE = "cstartdate";
    public static final String C_LAST_REMIND = "clastremind";
    public static final String C_STATE = "istate";
    public static final String C_TYPE = "itype";
    public static final String C_USE_END = "iisend";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    @SerializedName(C_REMIND_ID)
    @DatabaseField(columnName = C_REMIND_ID, id = true)
    private String remindId;

    /**
     * transient keeps the User out of JSON, where userId stands in for it. canBeNull = false
     * declares the column non-null, so user is expected before an insert.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = C_USER_ID)
    private transient User user;

    @SerializedName(C_REMIND_NAME)
    @DatabaseField(columnName = C_REMIND_NAME)
    private String name;

    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    @SerializedName(C_CYCLE)
    @DatabaseField(columnName = C_CYCLE)
    private int cycle = 0;

    /**
     * Text form of startDate in yyyy-MM-dd HH:mm:ss, for JSON only. It has no column and is
     * written and read only by updateForeignId and restoreForeignId.
     */
    @SerializedName(C_START_DATE)
    private String startDateForUpload;
    /**
     * The column keeps whole seconds, so any milliseconds in a date set in code are dropped after
     * a save and reload.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    private transient Date startDate;

    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE)
    private int state;

    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type = TYPE_OTHER;

    /**
     * defaultValue applies to rows inserted without this column; objects built in code start at 0
     * anyway.
     */
    @SerializedName(C_USE_END)
    @DatabaseField(columnName = C_USE_END, defaultValue = "0")
    private int useEnd;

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

    @DatabaseField(columnName = C_LAST_REMIND, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private transient Date lastRemindDate;


    /**
     * Reads in the order writeToParcel writes. Every date treats 0 as absent, so a null written as
     * 0 comes back as null.
     */
    protected Remind(Parcel in) {
        remindId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        name = in.readString();
        memo = in.readString();
        cycle = in.readInt();
        // startDate is assigned only when the value is non-zero. Otherwise it keeps its default
        // null, the same result the other dates reach with a ternary.
        long startDateTime = in.readLong();
        if (startDateTime != 0)
            startDate = new Date(startDateTime);
        state = in.readInt();
        type = in.readInt();
        useEnd = in.readInt();

        long lastRemindTime = in.readLong();
        lastRemindDate = lastRemindTime == 0 ? null : new Date(lastRemindTime);

        long addTime = in.readLong();
        addDate = addTime == 0 ? null : new Date(addTime);
        version = in.readLong();
        long updateTimeMillis = in.readLong();
        updateTime = updateTimeMillis == 0 ? null : new Date(updateTimeMillis);
        operationType = in.readInt();
    }

    public Remind() {
    }

    public Remind(String remindId) {
        this.remindId = remindId;
    }

    /**
     * Precondition: user is non-null. A null startDate becomes an empty string, and a set one
     * becomes its text at whole seconds. Call this before Gson serialises the reminder.
     */
    @Override
    public void updateForeignId() {
        userId = user.getUserId();
        // The pattern and Locale.CHINA match the parse in restoreForeignId, so text written here
        // reads back to the same second.
        startDateForUpload = startDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(startDate);
    }

    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        try {
            // A null string gives a null startDate. Text that does not parse, including the empty
            // string written for a null start date, throws ParseException, which is caught, so
            // startDate keeps the value it had before the call.
            startDate = startDateForUpload == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(startDateForUpload);
        } catch (ParseException e) {
        }
    }

    /**
     * Not a column: this is only the JSON carrier for the user id, set and read by the two methods
     * above.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads, and a missing date goes out as 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remindId);
        // The nested User goes through its own writeToParcel, so only the fields that method
        // writes come back.
        dest.writeParcelable(user, flags);
        dest.writeString(name);
        dest.writeString(memo);
        dest.writeInt(cycle);
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeInt(state);
        dest.writeInt(type);
        dest.writeInt(useEnd);

        dest.writeLong(lastRemindDate == null ? 0 : lastRemindDate.getTime());

        dest.writeLong(addDate == null ? 0 : addDate.getTime());
        dest.writeLong(version);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeInt(operationType);
    }

    public static final Creator<Remind> CREATOR = new Creator<Remind>() {
        @Override
        public Remind createFromParcel(Parcel in) {
            return new Remind(in);
        }

        @Override
        public Remind[] newArray(int size) {
            return new Remind[size];
        }
    };

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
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

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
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

    public int getUseEnd() {
        return useEnd;
    }

    public void setUseEnd(int useEnd) {
        this.useEnd = useEnd;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getLastRemindDate() {
        return lastRemindDate;
    }

    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
    }
}

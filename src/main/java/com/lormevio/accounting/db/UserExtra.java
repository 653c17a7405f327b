/*
 * Holds one per-user settings row in bk_user_extra, keyed by user id. The row covers password and
 * fingerprint lock state, the currently chosen BooksType, an offline sync version, a latest-reply
 * timestamp and several tree fields. It is stored through ORMLite and passed between Android
 * components as a Parcelable. treeTime packs a second value into its text: a trailing "+" marks a
 * flag that getTreeTime strips, getTodayHasWater reads and setTodayHasWater toggles.
 * getCurBooksType supplies a default BooksType when none is set.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "bk_user_extra")
public class UserExtra implements Parcelable {

    public static final String C_USER_ID = "cuserid";

    public static final String C_LOCK_FINGER_STATE = "cfingerstate";
    public static final String C_LOCK_PWD = "cpwd";
    public static final String C_LOCK_PWD_STATE = "cpwdstate";
    public static final String C_LOCK_PWD_SHOW_PATH = "cpwdshowpath";
    public static final String C_BOOKS_TYPE = "cbookstype";
    public static final String C_LAST_EMAIL = "clastemail";
    public static final String C_OFFLINE_SYNC_VER = "cofflinever";
    public static final String C_TREE_DAYS = "treedays";
    public static final String C_TREE_TIME = "treetime";
    public static final String C_TREE_GIF_URL = "treegifurl";
    public static final String C_TREE_URL = "treeurl";
    public static final String C_SUGGEST_LATEST_REPLY_DATE = "lastReplyDate";

    /**
     * Primary key, giving one row per user.
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;

    @DatabaseField(columnName = C_LOCK_PWD)
    private String lockPwd;

    /**
     * The Java initializers match the column defaults, so new objects and rows inserted without
     * these columns start with the same values.
     */
    @DatabaseField(columnName = C_LOCK_PWD_STATE, defaultValue = "0")
    private int lockPwdState = 0;

    @DatabaseField(columnName = C_LOCK_FINGER_STATE, defaultValue = "0")
    private int lockFingerState = 0;

    @DatabaseField(columnName = C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
    private int lockPwdShowPath = 1;

    /**
     * Stored as the books id and loaded in full on query. It stays null until set, and
     * getCurBooksType covers that case with a default.
     */
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true, foreignAutoRefresh = true)
    private BooksType curBooksType;

    @DatabaseField(columnName = C_LAST_EMAIL)
    private String lastEmail;

    @DatabaseField(columnName = C_OFFLINE_SYNC_VER)
    private long offLineSyncVer;

    @DatabaseField(columnName = C_TREE_DAYS, defaultValue = "0")
    private int treeDays;

    @DatabaseField(columnName = C_TREE_TIME)
    private String treeTime;

    @DatabaseField(columnName = C_TREE_GIF_URL)
    private String treeGifUrl;

    @DatabaseField(columnName = C_TREE_URL)
    private String treeUrl;

    @DatabaseField(columnName = C_SUGGEST_LATEST_REPLY_DATE, defaultValue = "0")
    private long latestReplyDate;//意见反馈最新回复时间

    /**
     * No-argument constructor kept private, so other code must supply a user id through the public
     * constructors.
     */
    private UserExtra() {

    }

    /**
     * Reads in writeToParcel's order. The tree fields are read in a different order from their
     * declarations, so both methods must change together.
     */
    protected UserExtra(Parcel in) {
        userId = in.readString();
        lockPwd = in.readString();
        lockPwdState = in.readInt();
        lockFingerState = in.readInt();
        lockPwdShowPath = in.readInt();
        curBooksType = in.readParcelable(BooksType.class.getClassLoader());
        lastEmail = in.readString();
        offLineSyncVer = in.readLong();
        treeGifUrl = in.readString();
        treeUrl = in.readString();
        treeTime = in.readString();
        treeDays = in.readInt();
    }

    public static final Creator<UserExtra> CREATOR = new Creator<UserExtra>() {
        @Override
        public UserExtra createFromParcel(Parcel in) {
            return new UserExtra(in);
        }

        @Override
        public UserExtra[] newArray(int size) {
            return new UserExtra[size];
        }
    };

    /**
     * Copies only the user's id, and user must not be null.
     */
    public UserExtra(User user) {
        this.userId = user.getUserId();
    }

    public UserExtra(String uid) {
        this.userId = uid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(lockPwd);
        dest.writeInt(lockPwdState);
        dest.writeInt(lockFingerState);
        dest.writeInt(lockPwdShowPath);
        dest.writeParcelable(curBooksType, flags);
        dest.writeString(lastEmail);
        dest.writeLong(offLineSyncVer);
        dest.writeString(treeGifUrl);
        dest.writeString(treeUrl);
        dest.writeString(treeTime);
        dest.writeInt(treeDays);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getLockFingerState() {
        return lockFingerState;
    }

    public void setLockFingerState(int lockFingerState) {
        this.lockFingerState = lockFingerState;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLockPwd() {
        return lockPwd;
    }

    public void setLockPwd(String lockPwd) {
        this.lockPwd = lockPwd;
    }

    public int getLockPwdState() {
        return lockPwdState;
    }

    public void setLockPwdState(int lockPwdState) {
        this.lockPwdState = lockPwdState;
    }

    /**
     * On the first call with no books type set, creates a default and keeps it in the field, so
     * later calls return the same object. Its id is userId plus "_0", so a user id u1 gives u1_0.
     * The null check is repeated inside the lock so that two threads entering together create only
     * one default.
     */
    public BooksType getCurBooksType() {
        if (curBooksType == null) {
            synchronized (this) {
                if (curBooksType == null) {
                    curBooksType = new BooksType(userId + "_0", "日常账本", "#7cce8a", 0);
                }
            }
        }
        return curBooksType;
    }

    public void setCurBooksType(BooksType curBooksType) {
        this.curBooksType = curBooksType;
    }

    public String getLastEmail() {
        return lastEmail;
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public long getOffLineSyncVer() {
        return offLineSyncVer;
    }

    public void setOffLineSyncVer(long offLineSyncVer) {
        this.offLineSyncVer = offLineSyncVer;
    }

    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public void setLockPwdShowPath(int lockPwdShowPath) {
        this.lockPwdShowPath = lockPwdShowPath;
    }

    public int getTreeDays() {
        return treeDays;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

    /**
     * Returns treeTime without the flag marker, so "x+" and "x" both give "x"; a null treeTime
     * stays null.
     */
    public String getTreeTime() {
        if(treeTime==null){
            return null;
        }else if (treeTime.endsWith("+")){
            return treeTime.substring(0,treeTime.length()-1);
        }else{
            return treeTime;
        }
    }

    /**
     * True only when treeTime is set and ends with "+".
     */
    public boolean getTodayHasWater(){
        return treeTime != null && treeTime.endsWith("+");
    }

    /**
     * Adds or removes the trailing "+" only when the requested flag differs from the current one.
     * With treeTime null nothing changes, so the flag stays false. For example, "x" with true
     * gives "x+", and "x+" with false gives "x".
     */
    public void setTodayHasWater(boolean liked){
        if(treeTime!=null){
            boolean hasLike=treeTime.endsWith("+");
            if(liked!=hasLike){//状态改变了
                if(liked){//需要点赞
                    treeTime+="+";
                }else if(hasLike) {//需要取消
                    treeTime=treeTime.substring(0,treeTime.length()-1);
                }
            }
        }
    }

    /**
     * Stores the text as given, so a value ending in "+" also sets the flag.
     */
    public void setTreeTime(String treeTime) {
        this.treeTime = treeTime;
    }

    public String getTreeGifUrl() {
        return treeGifUrl;
    }

    public void setTreeGifUrl(String treeGifUrl) {
        this.treeGifUrl = treeGifUrl;
    }

    public String getTreeUrl() {
        return treeUrl;
    }

    public void setTreeUrl(String treeUrl) {
        this.treeUrl = treeUrl;
    }

    public long getLatestReplyDate() {
        return latestReplyDate;
    }

    public void setLatestReplyDate(long latestReplyDate) {
        this.latestReplyDate = latestReplyDate;
    }
}

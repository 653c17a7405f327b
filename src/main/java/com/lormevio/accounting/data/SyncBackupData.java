/*
 * Bundles one sync or backup payload: a user; lists of bills, charges, budgets, book types and
 * members; and a sync version, desc and code, each under a fixed Gson key. The bk_user_budget key
 * matches the table that Budget is stored in. updateAllForeignIds calls updateForeignId on every
 * row of every list. For Budget, this copies the linked user, book type and dates into the string
 * fields that carry them in JSON.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncBackupData {

    @SerializedName("desc")
    private String desc;

    /**
     * Stored as a long under syncversion; this class neither increments nor compares it.
     */
    @SerializedName("syncversion")
    private long syncVersion;

    @SerializedName("bk_user")
    private User user;

    @SerializedName("bk_user_bill")
    private List<UserBill> userBills;

    @SerializedName("bk_user_charge")
    private List<UserCharge> userCharges;

    @SerializedName("bk_user_budget")
    private List<Budget> budgets;

    @SerializedName("bk_books_type")
    private List<BooksType> booksTypes;

    @SerializedName("bk_member")
    private List<Member> members;

    /**
     * The initializer runs whenever the no-argument constructor does, and Gson uses that
     * constructor when one exists, so a payload with no code key keeps 1.
     */
    @SerializedName("code")
    private int code = 1;

    /**
     * Walks the five lists in a fixed order and lets each row refresh its own key fields. Null or
     * empty lists are skipped, but every element is dereferenced, so no list may hold a null
     * element. The single user field is not touched. Returns this so the call can be chained.
     */
    public SyncBackupData updateAllForeignIds() {
        if (userBills != null && userBills.size() > 0) {
            for (UserBill bill : userBills) {
                bill.updateForeignId();
            }
        }
        if (userCharges != null && userCharges.size() > 0) {
            for (UserCharge charge : userCharges) {
                charge.updateForeignId();
            }
        }
        if (budgets != null && budgets.size() > 0) {
            for (Budget budget : budgets) {
                budget.updateForeignId();
            }
        }
        if (booksTypes != null && booksTypes.size() > 0) {
            for (BooksType type : booksTypes) {
                type.updateForeignId();
            }
        }
        if (members != null && members.size() > 0) {
            for (Member member : members) {
                member.updateForeignId();
            }
        }
        return this;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public User getUser() {
        return user;
    }

    public List<UserBill> getUserBills() {
        return userBills;
    }

    public void setUserBills(List<UserBill> userBills) {
        this.userBills = userBills;
    }

    public List<UserCharge> getUserCharges() {
        return userCharges;
    }

    public void setUserCharges(List<UserCharge> userCharges) {
        this.userCharges = userCharges;
    }

    public List<Budget> getBudgets() {
        return budgets;
    }

    public void setBudgets(List<Budget> budgets) {
        this.budgets = budgets;
    }

    public long getSyncVersion() {
        return syncVersion;
    }

    public void setSyncVersion(long syncVersion) {
        this.syncVersion = syncVersion;
    }

    public List<BooksType> getBooksTypes() {
        return booksTypes;
    }

    public void setBooksTypes(List<BooksType> booksTypes) {
        this.booksTypes = booksTypes;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }
}

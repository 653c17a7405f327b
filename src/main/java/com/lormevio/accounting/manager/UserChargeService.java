package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.aa;
import android.support.annotation.z;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import d.g_2;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface UserChargeService {

    /**
     * 保存一条记账
     */
    g_2<Integer> addOrModifyCharge(Context context, @z UserCharge charge, boolean withAutoFlags);

    /**
     * 获取指定账单类型的最后一次记账时间
     */
    g_2<String> getLastBillDate(Context context, String billId);

    g_2<Integer> deleteCharge(Context context, @z UserCharge charge);

    /**
     * The overload below puts billId first and moves type last. All its arguments are strings, so
     * a wrong order still compiles.
     */
    g_2<Date> getEarliestBillDate(Context context, String type, @aa String category);

    g_2<Date> getEarliestBillDate(Context context, String billId, @aa String category,@aa String type);

    g_2<List<Date>> getBillDateRange(Context context, String billId, @aa String category,@aa String type);

    g_2<UserCharge> getCharge(Context context, @z String chargeId);

    g_2<List<UserCharge>> getChargesSince(Context context, User user, long version);

    /**
     * Runs synchronously and returns a boolean, taking both a user version and a sync version.
     */
    boolean mergeUserCharges(Context context, List<UserCharge> charges, long userVersion, long syncVersion);

    /**
     * Synchronous; database failures propagate as SQLException.
     */
    int deleteUserCharges(Context context, User user) throws SQLException;

    g_2<Integer> touchCharge(Context context, @z UserCharge charge);

    g_2<Integer> insertMemberCharges(Context context, final User user);

    g_2<Integer> deleteChargeById(Context context, @z String chargeId);

}

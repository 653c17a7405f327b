/*
 * Contract for a user's charge records: saving or changing one, deleting by object or by id,
 * looking up dates and single charges, syncing by version, and creating member charges for a user.
 * All methods return Observables except mergeUserCharges and deleteUserCharges, which run
 * synchronously.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import rx.Observable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface UserChargeService {

    /**
     * 保存一条记账
     */
    Observable<Integer> addOrModifyCharge(Context context, @NonNull UserCharge charge, boolean withAutoFlags);

    /**
     * 获取指定账单类型的最后一次记账时间
     */
    Observable<String> getLastBillDate(Context context, String billId);

    Observable<Integer> deleteCharge(Context context, @NonNull UserCharge charge);

    /**
     * Overloads of getEarliestBillDate differ only in argument count and take their strings in
     * different orders, so swapped String arguments still compile.
     */
    Observable<Date> getEarliestBillDate(Context context, String type, @Nullable String category);

    Observable<Date> getEarliestBillDate(Context context, String billId, @Nullable String category,@Nullable String type);

    /**
     * Takes the same filters as the three-filter getEarliestBillDate overload but returns a list
     * of dates.
     */
    Observable<List<Date>> getBillDateRange(Context context, String billId, @Nullable String category,@Nullable String type);

    Observable<UserCharge> getCharge(Context context, @NonNull String chargeId);

    Observable<List<UserCharge>> getChargesSince(Context context, User user, long version);

    /**
     * Synchronous boolean merge with a user version and a sync version, matching the other
     * services.
     */
    boolean mergeUserCharges(Context context, List<UserCharge> charges, long userVersion, long syncVersion);

    /**
     * Synchronous; database failures surface as SQLException.
     */
    int deleteUserCharges(Context context, User user) throws SQLException;

    Observable<Integer> touchCharge(Context context, @NonNull UserCharge charge);

    Observable<Integer> insertMemberCharges(Context context, final User user);

    Observable<Integer> deleteChargeById(Context context, @NonNull String chargeId);

}

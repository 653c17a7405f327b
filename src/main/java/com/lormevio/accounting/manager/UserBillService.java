/*
 * Contract for a user's bill categories: listing by type, by ids or since a version, mapping ids
 * to names, adding custom ones, saving their order, removing and merging. Queries return
 * Observables, while mergeUserBillList and deleteUserBills run synchronously.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;

import rx.Observable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface UserBillService {

    /**
     * 获取指定类型的账单列表
     */
    Observable<List<UserBill>> getUserBills(Context context, User user, int billType, BooksType bookType);

    /**
     * 获取指定ID的账单列表
     */
    Observable<List<UserBill>> getUserBillsByIds(Context context, List<String> billIds);

    /**
     * 获取指定版本后的账单
     */
    Observable<List<UserBill>> getUserBillsFromVersion(Context context, User user, long version);

    /**
     * 获取同步到服务器的账单数据
     */
    Observable<List<UserBill>> getSyncUserBill(Context context, User user, long version);

    /**
     * 获取账单编号和账单名称的映射
     */
    Observable<List<String[]>> getBillIdsAndNames(Context context, User user);

    /**
     * 删除指定的用户账单分类
     */
    Observable<Void> removeUserBill(Context context, UserBill t);

    /**
     * 添加用户自定义账单分类
     */
    Observable<Integer> addCustomUserBill(Context context, UserBill userBill, boolean splitCategory);

    /**
     * 保存用户账单分类排序
     */
    Observable<Integer> saveUserBills(Context context, List<UserBill> billList);

    /**
     * Synchronous boolean merge with a user version and a sync version, like the other services'
     * merges.
     */
    boolean mergeUserBillList(Context context, List<UserBill> billList, long userVersion, long syncVersion);

    Observable<Integer> getMaxOrder(Context context, User user);

    /**
     * Returns categories grouped by String key, the same Map shape that BillTypeAdapter2.setGroups
     * accepts.
     */
    Observable<Map<String, List<UserBill>>> loadUserBillPool(Context context, User user, int billType);

    /**
     * Synchronous; database failures surface as SQLException.
     */
    int deleteUserBills(Context context, User user) throws SQLException;
}

/*
 * Contract for storing and syncing auto-bookkeeping configurations per user. Saves, lists, updates
 * and single deletes return Observables, while mergeAutoConfigs and deleteAllAutoConfigs run
 * synchronously on the calling thread.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public interface AutoConfigService {

    /**
     * 保存自动记账配置
     */
    Observable<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * 获取所有待记账的
     */
    Observable<List<AutoConfig>> listAutoConfigs(Context context, User user);

    /**
     * Same query as listAutoConfigs narrowed by a version number, the same long that the other
     * services' sync queries take.
     */
    Observable<List<AutoConfig>> listAutoConfigsSince(Context context, User user, long version);

    /**
     * 获取所有走到结束日期且未全部记账的配置
     */
    Observable<List<AutoConfig>> listUnrecordedAutoConfigs(Context context, User user, Date endLimit);

    /**
     * 更新自动记账配置
     */
    Observable<Integer> updateAutoConfigs(Context context, List<AutoConfig> autoConfigs);

    /**
     * Synchronous, with a boolean result; unlike the other services' merges it takes a start and
     * end time instead of a user version and a sync version.
     */
    boolean mergeAutoConfigs(Context context, List<AutoConfig> configs, long startTime, long endTime);

    /**
     * Synchronous; database failures surface as SQLException rather than through an Observable result.
     */
    int deleteAllAutoConfigs(Context context, User user) throws SQLException;

    /**
     * Single-config counterparts of the list update above, each returning an Integer through an
     * Observable.
     */
    Observable<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    Observable<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * 去除重复的自动记账
     */
    Observable<Integer> removeDuplicateCharges(Context context, User user);
}

/*
 * Stores household members in the local database and keeps them in step with a server through
 * version numbers. Every local edit first asks the version service for the user's last version and
 * stamps the row with that value plus one, so getSyncMembers can later collect rows whose iversion
 * lies above a given sync point. Incoming server rows go through mergeMembers, which renumbers
 * pending local edits and resolves conflicts by operation type and update time inside one
 * transaction. Reads and edits are returned as RxJava observables that do their database work only
 * when subscribed; merging and bulk deletion run at once on the calling thread.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.MemberService;
import com.lormevio.accounting.manager.SyncService2;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements MemberService over the member DAO from the DBHelper singleton, with version numbers
 * supplied by the injected SyncService2.
 */
public class MemberRepo implements MemberService {

    /**
     * Source of the last sync version per user; each edit method maps its emitted value to the new
     * row version.
     */
    private SyncService2 versionService;

    private Logger logger = new Logger();

    public MemberRepo(SyncService2 service) {
        versionService = service;
    }

    /**
     * Emits the user's rows whose iversion is strictly greater than version, which are the rows
     * still to be uploaded: for version 5, rows at 5 are left out and rows at 6 are included. The
     * query runs again on each subscription; a SQLException is logged and passed to onError.
     */
    @Override
    public Observable<List<Member>> getSyncMembers(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Member, String> queryBuilder = dbHelper.getMemberDao().queryBuilder();
                    // and(2) joins the two clauses before it, so a row must match both the version
                    // bound and the user.
                    queryBuilder.where().gt("iversion", version)
                            .eq("cuserid", user.getUserId()).and(2);
                    List<Member> members = queryBuilder.query();
                    subscriber.onNext(members);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncMember failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns true at once for a null or empty list, false if the transaction fails, otherwise
     * true. The lock on Member.class is held for the whole transaction, so two merges cannot
     * interleave.
     */
    @Override
    public boolean mergeMembers(Context context, final List<Member> members, final long startVersion,
                                final long v) {

        if (members == null || members.size() == 0) {
            return true;
        }
        Context appContext = context.getApplicationContext();

        boolean mergeSuccess = true;
        synchronized (Member.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                // All writes below share one transaction; if any of them throws, none of them stay
                // and the catch reports false.
                mergeSuccess = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), (new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Member, String> memberDao = dbHelper.getMemberDao();
                        final UpdateBuilder<Member, String> updateBuilder = memberDao.updateBuilder();

                        // rows changed locally after startVersion move to the new version
                        updateBuilder.updateColumnValue("iversion", v + 1L);
                        // The filter is on version alone. With startVersion 10 and v 12, rows at
                        // 11 and at 15 both become 13.
                        updateBuilder.where().gt("iversion", startVersion);
                        updateBuilder.update();

                        for (Member member : members) {
                            member.restoreForeignId();
                            // Looked up by id: an unknown id is inserted as it came, while a known
                            // one goes through the conflict rules below.
                            Member temp = memberDao.queryForId(member.getMemberId());
                            if (temp == null) {
                                memberDao.create(member);
                            } else {
                                // Conflict rules, checked in order: a local delete (operation type
                                // 2) stays whatever the server sends; a remote delete overwrites
                                // the local row; otherwise the later updateTime wins. A local row
                                // at 1000 ms against a remote one at 2000 ms takes the remote row,
                                // and equal times keep the local one.
                                if (temp.getOperationType() == 2) {
                                    // locally deleted rows are left as they are
                                } else if (member.getOperationType() == 2) {
                                    memberDao.update(member);
                                } else if (temp.getUpdateTime().getTime() < member.getUpdateTime().getTime()) {
                                    memberDao.update(member);
                                }
                            }
                        }
                        logger.debug("mergeMember check OperationType of add success");

                        return true;
                    }
                })).booleanValue();
            } catch (SQLException e) {
                mergeSuccess = false;
                logger.error("mergeMember failed", e);
            }
        }
        return mergeSuccess;
    }

    /**
     * Hard-deletes every member row of the user and returns the number removed. Unlike the
     * observable methods, a SQLException is thrown straight to the caller.
     */
    @Override
    public int deleteMembersByUser(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<Member, String> deleteBuilder = dbHelper.getMemberDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits all of the user's members, removed ones included, sorted by iorder and then by
     * cadddate ascending, so members with equal order fall back to their add date.
     */
    @Override
    public Observable<List<Member>> getMembersByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<Member, String> queryBuilder = dbHelper.getMemberDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user);
                    queryBuilder.orderBy("iorder", true).orderBy("cadddate", true);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same as getMembersByUser but limited to rows with istate 1, the state that removeMember
     * clears to 0 and addMember sets back to 1 when it revives a row.
     */
    @Override
    public Observable<List<Member>> getActiveMembers(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<Member, String> queryBuilder = dbHelper.getMemberDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user).eq("istate", 1).and(2);
                    queryBuilder.orderBy("iorder", true).orderBy("cadddate", true);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * A null or empty id emits null without a query. An unknown id also emits null, since
     * queryForId returns null when no row matches; onCompleted follows in both cases.
     */
    @Override
    public Observable<Member> getMemberById(Context context, final String memberId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Member>() {

            @Override
            public void call(Subscriber<? super Member> subscriber) {
                try {
                    if (TextUtils.isEmpty(memberId)) {
                        subscriber.onNext(null);
                    } else {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        Member type = dbHelper.getMemberDao().queryForId(memberId);
                        subscriber.onNext(type);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Soft removal: the row stays with state 0 and operation type 1, so it still syncs as an edit
     * and can later be revived by addMember under the same name. The null check has to come first
     * because the id comparison dereferences member. Emits the DAO update count; a SQLException is
     * wrapped in a RuntimeException, which map delivers as onError.
     */
    @Override
    public Observable<Integer> removeMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();

        // Each user's default member has the id userId + "_0". It cannot be removed, and the
        // observable just emits 0. A null member is treated the same way.
        if (member == null || member.getMemberId().equals(member.getUser().getUserId() + "_0")) {
            logger.error("移除默认成员");
            return Observable.just(0);
        } else {
            return versionService.getLastVersion(appContext, member.getUser().getUserId()).map(new Func1<Long, Integer>() {
                @Override
                public Integer call(Long version) {
                    // With a last version of 7 the row gets 8, one above the sync point, so
                    // getSyncMembers(..., 7) picks it up.
                    long v = version.longValue() + 1;
                    member.setState(0);
                    member.setUpdateTime(new Date());
                    member.setOperationType(1);
                    member.setVersion(v);

                    try {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        return dbHelper.getMemberDao().update(member);
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    /**
     * The name decides the path. No row for this user and name creates one, an active row with
     * that name is an error, and an inactive one is revived in place instead of a duplicate being
     * inserted. Emits the DAO create or update count; a thrown RuntimeException reaches
     * subscribers through onError.
     */
    @Override
    public Observable<Integer> addMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        return versionService.getLastVersion(appContext, member.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                long v = version.longValue() + 1;

                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<Member, String> memberDao = dbHelper.getMemberDao();
                    QueryBuilder<Member, String> memberQueryBuilder = memberDao.queryBuilder();
                    Member temp = memberQueryBuilder.where().eq("cuserid", member.getUser().getUserId())
                            .eq("cname", member.getName())
                            .and(2).queryForFirst();
                    if (temp == null) {
                        // The maximum is taken over the whole bk_member table rather than per
                        // user; with a largest iorder of 4 the new member gets 5 and sorts last.
                        int order = (int) memberDao.queryRawValue("select max(iorder) from bk_member");
                        member.setAddDate(new Date());
                        member.setVersion(v);
                        member.setUpdateTime(new Date());
                        // Operation type 0 marks a fresh insert, while the edits in this class
                        // write 1.
                        member.setOperationType(0);
                        member.setOrder(order + 1);
                        return memberDao.create(member);
                    } else if (temp.getState() == 1) {
                        throw new RuntimeException("不能添加同名成员");
                    } else {
                        // The passed member's other fields are not written; only the stored row is
                        // reactivated, with the new version.
                        temp.setState(1);
                        temp.setVersion(v);
                        temp.setUpdateTime(new Date());
                        temp.setOperationType(1);
                        // The caller goes on with the member it passed: it takes the revived row's id.
                        member.setMemberId(temp.getMemberId());
                        return memberDao.update(temp);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Rejects the call when another row of the same user has the same name but a different id,
     * whether active or not. Otherwise it writes the passed member back with a new version and
     * operation type 1, with its state as the caller set it.
     */
    @Override
    public Observable<Integer> restoreMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        return versionService.getLastVersion(appContext, member.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                long v = version.longValue() + 1;
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<Member, String> memberDao = dbHelper.getMemberDao();

                    QueryBuilder<Member, String> memberQueryBuilder = memberDao.queryBuilder();
                    Member temp = memberQueryBuilder.where().eq("cuserid", member.getUser().getUserId())
                            .eq("cname", member.getName())
                            .ne("cmemberid", member.getMemberId())
                            .and(3).queryForFirst();
                    // Both branches throw, so a clash writes nothing; map delivers the exception
                    // to subscribers as onError.
                    if (temp != null) {
                        if (temp.getState() == 1) {
                            throw new RuntimeException("已存在同名成员");
                        } else {
                            throw new RuntimeException("已添加过同名成员，恢复请添加成员");
                        }
                    } else {
                        member.setUpdateTime(new Date());
                        member.setOperationType(1);
                        member.setVersion(v);
                        return memberDao.update(member);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Rewrites iorder for each listed member in one transaction, all with the same timestamp and
     * version. The version is read for the first member's user, and every member in the list is
     * stamped with that user's next version. A null or empty list emits 0 without touching the
     * database.
     */
    @Override
    public Observable<Integer> updateMemberOrder(Context context, final List<Member> members) {
        final Context appContext = context.getApplicationContext();
        if (members == null || members.size() == 0) {
            return Observable.just(0);
        } else {
            return versionService.getLastVersion(appContext, members.get(0).getUser().getUserId())
                    .map(new Func1<Long, Integer>() {
                        @Override
                        public Integer call(final Long version) {
                            final DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                        new Callable<Integer>() {
                                            @Override
                                            public Integer call() throws Exception {
                                                Date date = new Date();
                                                Dao<Member, String> memberDao = dbHelper.getMemberDao();
                                                for (Member m : members) {
                                                    // The stored row is reloaded and only its order is
                                                    // copied from the list entry, so the other fields of
                                                    // the passed objects are not written. Ids with no
                                                    // row are skipped.
                                                    Member temp = memberDao.queryForId(m.getMemberId());
                                                    if (temp != null) {
                                                        temp.setUpdateTime(date);
                                                        temp.setOperationType(1);
                                                        temp.setVersion(version + 1);
                                                        temp.setOrder(m.getOrder());
                                                        memberDao.update(temp);
                                                    }
                                                }
                                                // Returns the list size, not the number of rows
                                                // written: three members with one unknown id still
                                                // give 3.
                                                return members.size();
                                            }
                                        });
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        }
    }
}

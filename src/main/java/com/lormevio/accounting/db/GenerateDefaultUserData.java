/*
 * Seeds a new user's starting data. It loads bill categories from a raw JSON resource and adds
 * five account books, five members and one daily reminder, each stamped with a sync version one
 * above the user's last synced version. addDefaultData runs these inserts in one transaction and
 * returns the total row count. Book and member ids are the user id plus "_" and an index, and
 * default bill ids are built from book ids, so the JSON keys must match the book indices.
 * addDefaultUserBillDataForBooks seeds bills for a single book later, using random ids.
 */
package com.lormevio.accounting.db;

import android.content.Context;

import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import rx.functions.Func1;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 为用户生成默认的数据
 *
 */

public class GenerateDefaultUserData {

    public static int addDefaultData(final Context context, final User user) throws Exception {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // If any insert throws, the transaction rolls back, so a user never gets only part of the
        // defaults from this call.
        Integer result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // res carries the count out of the Rx function; it is read straight after
                // subscribe(), so the count is only complete when getLastVersion emits before
                // subscribe() returns.
                final AtomicInteger res = new AtomicInteger();
                ServiceFactory.getInstance().getSyncService().getLastVersion(context, user.getUserId()).map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // Example: a last version of 41 gives 42 for books, members and the
                        // reminder, and 43 for bills, which add one more inside
                        // addDefaultUserBillData.
                        aLong = aLong + 1;
                        try {
                            int mRes = 0;
                            mRes += addDefaultUserBillData(dbHelper, user, aLong);
                            mRes += addDefaultBooksType(dbHelper, user, aLong);
                            mRes += addDefaultMember(dbHelper, user, aLong);
                            mRes += addDefaultRemind(dbHelper, user, aLong);
                            res.getAndAdd(mRes);
                            return mRes;
                        } catch (Exception e) {
                            // The checked exception is wrapped because Func1.call cannot throw it;
                            // with no error handler passed to subscribe(), RxJava raises it as an
                            // error when the emission happens.
                            throw new RuntimeException(e);
                        }
                    }
                }).subscribe();

                return res.get();
            }
        });
        return result;
    }

    static Integer addDefaultRemind(DBHelper dbHelper, User user, long version) throws SQLException {
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setAddDate(new Date());
        remind.setCycle(0);
        remind.setState(0);
        remind.setType(1);
        remind.setName("精打细算，有吃有穿，小主快来记账啦～");
        Date remindDate = new Date();
        try {
            // Pattern digits and colons are literal, so any time today formats as today's date
            // followed by 08:00:00, and parsing that gives today at 08:00 local time. On
            // ParseException the start stays at the current moment.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 08:00:00", Locale.getDefault());
            remindDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(formatter.format(remindDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        remind.setStartDate(remindDate);
        remind.setOperationType(0);
        remind.setUpdateTime(new Date());
        remind.setUser(user);
        remind.setVersion(version);
        // create returns the number of rows inserted, 1 on success.
        return dbHelper.getRemindDao().create(remind);
    }

    public static Integer addDefaultBooksType(DBHelper dbHelper, User user, long version) throws SQLException {
        int res = 0;
        //初始化默认记账本
        Date now = new Date();
        Dao<BooksType, String> dao = dbHelper.getBooksTypeDao();
        String userId = user.getUserId();
        // Example: user "u1" gets books "u1_0" to "u1_4". Each create returns 1, so the result is
        // 5. Running this twice for the same user hits an existing id and create throws
        // SQLException.
        BooksType type0 = new BooksType(userId + "_0", "日常账本", "#7cce8a", 0, user, now, now, version, 0, 0);
        res += dao.create(type0);
        BooksType type1 = new BooksType(userId + "_1", "生意账本", "#d7a0d0", 1, user, now, now, version, 0, 1);
        res += dao.create(type1);
        BooksType type2 = new BooksType(userId + "_2", "旅行账本", "#99dad5", 2, user, now, now, version, 0, 2);
        res += dao.create(type2);
        BooksType type3 = new BooksType(userId + "_3", "装修账本", "#65c7f1", 3, user, now, now, version, 0, 3);
        res += dao.create(type3);
        BooksType type4 = new BooksType(userId + "_4", "结婚账本", "#f8c265", 4, user, now, now, version, 0, 4);
        res += dao.create(type4);
        return res;
    }

    public static Integer addDefaultMember(DBHelper dbHelper, User user, long version) throws SQLException {
        int res = 0;
        //初始化默认成员
        Date now = new Date();
        Dao<Member, String> dao = dbHelper.getMemberDao();
        String userId = user.getUserId();
        // Members use the same "u1_0" to "u1_4" ids, but in their own table, so they do not clash
        // with book ids.
        Member member0 = new Member(userId + "_0", "我", user, "#f8c166", now, version, 0);
        res += dao.create(member0);
        Member member1 = new Member(userId + "_1", "爱人", user, "#d89fd1", now, version, 0);
        res += dao.create(member1);
        Member member2 = new Member(userId + "_2", "小宝宝", user, "#99dad7", now, version, 0);
        res += dao.create(member2);
        Member member3 = new Member(userId + "_3", "爸爸", user, "#a7deaf", now, version, 0);
        res += dao.create(member3);
        Member member4 = new Member(userId + "_4", "妈妈", user, "#9acdf4", now, version, 0);
        res += dao.create(member4);
        return res;
    }

    /**
     * 添加默认记账数据
     */
    public static Integer addDefaultUserBillData(DBHelper dbHelper, User user, long version) throws SQLException {
        InputStreamReader rd = null;
        Map<String, List<UserBill>> defaultBillMap;
        try {
            // The JSON is a map from book index to bill list. It is parsed fully before any
            // insert, and a parse error returns 0, so the other defaults are still added. The
            // reader is closed in finally whether or not parsing worked.
            rd = new InputStreamReader(JZApp.getAppContext().getResources().openRawResource(com.lormevio.accounting.R.raw.userbill_defaults));
            Type listType = new TypeToken<Map<String, List<UserBill>>>() {
            }.getType();
            defaultBillMap = new Gson().fromJson(rd, listType);
        } catch (Exception e) {
            new Logger().error("addDefaultUserBillData parse json failed!", e);
            return 0;
        } finally {
            AppUtils.closeQuietly(rd);
        }
        if (defaultBillMap == null || defaultBillMap.size() == 0) {
            return 0;
        }
        Date date = new Date();
        Dao<UserBill, String> dao = dbHelper.getUserBillDao();
        int res = 0;
        for (Map.Entry<String, List<UserBill>> entry : defaultBillMap.entrySet()) {
            String type = entry.getKey();
            List<UserBill> billList = entry.getValue();
            // Example: key "2" for user "u1" gives book id "u1_2", and a JSON bill id "5" becomes
            // "u1_2_5", which keeps bill ids unique across books.
            String booksId = user.getUserId() + "_" + type;
            // Only the id is set, which is all the foreign reference on each bill needs; the book
            // rows themselves come from addDefaultBooksType.
            BooksType booksType = new BooksType(booksId);
            for (int i = 0; i < billList.size(); i++) {
                UserBill bill = billList.get(i);
                bill.setBillId(booksId + "_" + bill.getBillId());
                bill.setUser(user);
                bill.setBooksType(booksType);
                bill.setVersion(version + 1);
                bill.setOperationType(0);
                bill.setUpdateTime(date);
                // res counts loop passes rather than summing create's return values; a failed
                // create throws instead of adding 0.
                dao.create(bill);
                res++;
            }
        }
        return res;
    }

    public static Integer addDefaultUserBillDataForBooks(DBHelper dbHelper, User user, long version, BooksType booksType) throws SQLException {
        InputStreamReader rd = null;
        Map<String, List<UserBill>> defaultBillMap;
        try {
            rd = new InputStreamReader(JZApp.getAppContext().getResources().openRawResource(com.lormevio.accounting.R.raw.userbill_defaults));
            Type listType = new TypeToken<Map<String, List<UserBill>>>() {
            }.getType();
            defaultBillMap = new Gson().fromJson(rd, listType);
        } catch (Exception e) {
            new Logger().error("addDefaultUserBillData parse json failed!", e);
            return 0;
        } finally {
            AppUtils.closeQuietly(rd);
        }
        if (defaultBillMap == null || defaultBillMap.size() == 0) {
            return 0;
        }
        Date date = new Date();
        Dao<UserBill, String> dao = dbHelper.getUserBillDao();
        // A parent type with no entry in the JSON leaves billList null, and the loop then throws
        // NullPointerException.
        List<UserBill> billList = defaultBillMap.get(String.valueOf(booksType.getParentType()));
        for (int i = 0; i < billList.size(); i++) {
            UserBill bill = billList.get(i);
            // Random ids keep bills distinct when the same default list is seeded into several
            // books of one parent type.
            bill.setBillId(UUID.randomUUID().toString());
            bill.setUser(user);
            bill.setBooksType(booksType);
            bill.setVersion(version + 1);
            bill.setOperationType(0);
            bill.setUpdateTime(date);
            dao.create(bill);
        }
        // Returns the list length, which equals the rows written because each create either
        // inserts or throws.
        return billList.size();
    }

}

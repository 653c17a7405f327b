/*
 * Keeps budgets current in two ways. syncRecurringBudgets walks users, their books types and each
 * type's latest budgets, and for every state-1 budget whose end date is before today it builds one
 * new budget per elapsed week, month or year and saves it through the budget service, logging the
 * summed row count. mergeBudgets walks every user's books types, loads the budgets for the current
 * time and hands each list to mergeDuplicateBudgets. That method logically deletes the older of
 * overlapping duplicates, then raises each remaining total budget to the sum of its matching
 * category budgets when that sum is larger. Both are RxJava chains that flatten lists with
 * Observable.create; errors are logged, not thrown.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 同步预算并续用
 */

public class BudgetMerger {

    /**
     * 同步并续用预算
     *
     * @param context context
     * @param user    用户，如果为空则检查所有用户的预算
     */
    public static void syncRecurringBudgets(final Context context, User user) {
        // userObservable emits either the single given user or, when user is null, every user from
        // listUsers one at a time, so the rest of the chain is the same for both cases.
        Observable<User> userObservable;
        if (user == null) {
            userObservable = ServiceFactory.getInstance().getUserStatService().listUsers(context).flatMap(new Func1<List<User>, Observable<User>>() {
                @Override
                public Observable<User> call(final List<User> users) {
                    // Emits each user in list order and then completes; an empty list completes at
                    // once and leads to no new budgets.
                    return Observable.create(new Observable.OnSubscribe<User>() {
                        @Override
                        public void call(Subscriber<? super User> subscriber) {
                            for (User user : users) {
                                subscriber.onNext(user);
                            }
                            subscriber.onCompleted();
                        }
                    });
                }
            });
        } else {
            userObservable = Observable.just(user);
        }
        // Each user expands to books types, then budgets, then active budgets that have expired,
        // then one new budget per missed period. Each new budget is saved through addFixedDateBudget, and
        // the affected rows are summed.
        userObservable.flatMap(new Func1<User, Observable<List<BooksType>>>() {
            @Override
            public Observable<List<BooksType>> call(User user) {
                return ServiceFactory.getInstance().getBooksTypeService().getBooksTypes(context, user);
            }
        }).flatMap(new Func1<List<BooksType>, Observable<BooksType>>() {
            @Override
            public Observable<BooksType> call(final List<BooksType> booksTypes) {
                return Observable.create(new Observable.OnSubscribe<BooksType>() {
                    @Override
                    public void call(Subscriber<? super BooksType> subscriber) {
                        for (BooksType booksType : booksTypes) {
                            subscriber.onNext(booksType);
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        }).flatMap(new Func1<BooksType, Observable<List<Budget>>>() {
            @Override
            public Observable<List<Budget>> call(BooksType booksType) {
                // The user comes from the books type because only the BooksType is passed down the
                // chain at this point.
                return ServiceFactory.getInstance().getBudgetService().getLatestBudgets(context, booksType.getUser(), booksType);
            }
        }).flatMap(new Func1<List<Budget>, Observable<Budget>>() {
            @Override
            public Observable<Budget> call(final List<Budget> budgets) {
                return Observable.create(new Observable.OnSubscribe<Budget>() {
                    @Override
                    public void call(Subscriber<? super Budget> subscriber) {
                        for (Budget budget : budgets) {
                            subscriber.onNext(budget);
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        }).filter(new Func1<Budget, Boolean>() {
            // Budgets whose state is anything other than 1 are dropped here, before any dates are
            // computed.
            @Override
            public Boolean call(Budget budget) {
                return budget.getState() == 1;
            }
        }).flatMap(new Func1<Budget, Observable<BudgetPeriod>>() {
            @Override
            public Observable<BudgetPeriod> call(final Budget budget) {
                return Observable.create(new Observable.OnSubscribe<BudgetPeriod>() {
                    @Override
                    public void call(Subscriber<? super BudgetPeriod> subscriber) {
                        // Runs synchronously inside create: it emits one BudgetPeriod per period
                        // that has fully passed, then completes, and emits nothing when the end
                        // date is today or later.
                        int type = budget.getType();
                        Calendar calendar = Calendar.getInstance();
                        // Today and the end date both go through AppUtils.clearTime before they
                        // are compared, so the loops below compare the two on the same terms.
                        AppUtils.clearTime(calendar);
                        Date currentDate = calendar.getTime();
                        calendar.setTime(budget.getEndDate());
                        AppUtils.clearTime(calendar);
                        Date endDate = calendar.getTime();
                        // Read once and reused for every generated period; the weekly branch does
                        // not use it.
                        boolean isLastDay = budget.getIsLastDay() == 1;
                        if (endDate.getTime() < currentDate.getTime()) {
                            // 过期了
                            if (type == 0) {
                                // Weekly: each pass moves the end forward 7 days and starts the
                                // new period on the day after the old end. Example: old end Jan 7
                                // and today Jan 20 give Jan 8–14, then Jan 15–21, and the loop
                                // stops because Jan 21 is not before Jan 20.
                                while (endDate.getTime() < currentDate.getTime()) {
                                    calendar.setTime(endDate);
                                    // 下一周
                                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                                    endDate = calendar.getTime();
                                    // Going back 6 days from the new end lands on the day after
                                    // the previous end, which becomes the new start.
                                    calendar.add(Calendar.DAY_OF_MONTH, -6);
                                    Date startDate = calendar.getTime();
                                    // Copies user, amounts, bill type and books type from the
                                    // expired budget and gives it a fresh random id; no dates are
                                    // set on it, the start date travels separately in
                                    // BudgetPeriod.
                                    Budget newBudget = new Budget();
                                    newBudget.setUser(budget.getUser());
                                    newBudget.setBudgetMoney(budget.getBudgetMoney());
                                    newBudget.setRemindMoney(budget.getRemindMoney());
                                    newBudget.setBillType(budget.getBillType());
                                    newBudget.setType(0);
                                    newBudget.setBudgetId(UUID.randomUUID().toString());
                                    newBudget.setBooksType(budget.getBooksType());
                                    subscriber.onNext(new BudgetPeriod(newBudget, startDate));
                                }
                            } else if (type == 1) {
                                // 月预算
                                while (endDate.getTime() < currentDate.getTime()) {
                                    calendar.setTime(endDate);
                                    // 下一月
                                    calendar.add(Calendar.MONTH, 1);
                                    if (isLastDay) {
                                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    }
                                    endDate = calendar.getTime();
                                    // 换回来
                                    calendar.add(Calendar.MONTH, -1);
                                    if (isLastDay) {
                                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    }
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    Date startDate = calendar.getTime();
                                    Budget newBudget = new Budget();
                                    newBudget.setUser(budget.getUser());
                                    newBudget.setBudgetMoney(budget.getBudgetMoney());
                                    newBudget.setRemindMoney(budget.getRemindMoney());
                                    newBudget.setBillType(budget.getBillType());
                                    newBudget.setType(1);
                                    newBudget.setIsLastDay(budget.getIsLastDay());
                                    newBudget.setBudgetId(UUID.randomUUID().toString());
                                    newBudget.setBooksType(budget.getBooksType());
                                    subscriber.onNext(new BudgetPeriod(newBudget, startDate));
                                }
                            } else {
                                // 年预算
                                while (endDate.getTime() < currentDate.getTime()) {
                                    calendar.setTime(endDate);
                                    // 特殊情况：2月至最后一天，预算期只到2月28日或29日，此时预算期应该到下年的2月28或29日
                                    boolean isFeb = calendar.get(Calendar.MONTH) == Calendar.FEBRUARY;
                                    // For a last-day budget ending in February, the new end is the
                                    // last day of the following February, so the period follows
                                    // leap years. Example: Feb 28 in a year before a leap year
                                    // becomes Feb 29; going back a year clamps to Feb 28, which is
                                    // already that month's last day, and the start becomes Mar 1.
                                    if (isFeb && isLastDay) {
                                        calendar.add(Calendar.YEAR, 1);
                                        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    } else {
                                        calendar.add(Calendar.YEAR, 1);
                                    }
                                    endDate = calendar.getTime();
                                    // Back one year and forward one day gives the start; an end of
                                    // Dec 31 yields a new period from Jan 1 to Dec 31 of the next
                                    // year.
                                    calendar.add(Calendar.YEAR, -1);
                                    if (isFeb && isLastDay) {
                                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                                    }
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    Date startDate = calendar.getTime();
                                    Budget newBudget = new Budget();
                                    newBudget.setUser(budget.getUser());
                                    newBudget.setBudgetMoney(budget.getBudgetMoney());
                                    newBudget.setRemindMoney(budget.getRemindMoney());
                                    newBudget.setBillType(budget.getBillType());
                                    newBudget.setType(2);
                                    newBudget.setIsLastDay(budget.getIsLastDay());
                                    newBudget.setBudgetId(UUID.randomUUID().toString());
                                    newBudget.setBooksType(budget.getBooksType());
                                    subscriber.onNext(new BudgetPeriod(newBudget, startDate));
                                }
                            }
                        }
                        // Completion is sent for every budget, including ones that were not
                        // expired, so the merged flatMap can finish once all budgets are handled.
                        subscriber.onCompleted();
                    }
                });
            }
        }).flatMap(new Func1<BudgetPeriod, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(BudgetPeriod period) {
                // Each generated budget is saved with its start date; the subscriber sums the
                // Integer each call emits as affected rows.
                return ServiceFactory.getInstance().getBudgetService().addFixedDateBudget(context, period.budget, period.startDate, true);
            }
        }).subscribe(new Subscriber<Integer>() {
            // Running total of the counts from addFixedDateBudget; a new Subscriber is built on
            // each call, so the count starts at zero for every run.
            int updatedRows = 0;

            @Override
            public void onNext(Integer affect) {
                updatedRows += affect;
            }

            @Override
            public void onCompleted() {
                // Logs the total once the whole chain finishes; if any step fails, onError runs
                // instead and this is not reached.
                new Logger().info("\u68c0\u67e5\u7eed\u7528\u9884\u7b97\u5b8c\u6bd5\uff01\u66f4\u65b0\u884c\u6570\uff1a%d", updatedRows);
            }

            @Override
            public void onError(Throwable e) {
                new Logger().error("\u68c0\u67e5\u7eed\u7528\u9884\u7b97\u51fa\u9519\uff01", e);
            }
        });
    }

    /**
     * Covers every user, with no single-user option: each books type's budgets for the current
     * time are checked in mergeDuplicateBudgets. Only errors are handled; successful completion is
     * not logged.
     */
    public void mergeBudgets(final Context context) {
        // Captured once, so every getBudgetsWithDate call below uses the same instant.
        final Date now = new Date();
        ServiceFactory.getInstance().getUserStatService().listUsers(context)
                .flatMap(new Func1<List<User>, Observable<User>>() {
                    @Override
                    public Observable<User> call(final List<User> users) {
                        return Observable.create(new Observable.OnSubscribe<User>() {
                            @Override
                            public void call(Subscriber<? super User> subscriber) {
                                for (User user : users) {
                                    subscriber.onNext(user);
                                }
                                subscriber.onCompleted();
                            }
                        });
                    }
                })
                .flatMap(new Func1<User, Observable<List<BooksType>>>() {
                    @Override
                    public Observable<List<BooksType>> call(User user) {
                        return ServiceFactory.getInstance().getBooksTypeService().getBooksTypes(context, user);
                    }
                })
                .flatMap(new Func1<List<BooksType>, Observable<BooksType>>() {
                    @Override
                    public Observable<BooksType> call(final List<BooksType> booksTypes) {
                        return Observable.create(new Observable.OnSubscribe<BooksType>() {
                            @Override
                            public void call(Subscriber<? super BooksType> subscriber) {
                                for (BooksType booksType : booksTypes) {
                                    subscriber.onNext(booksType);
                                }
                                subscriber.onCompleted();
                            }
                        });
                    }
                })
                .flatMap(new Func1<BooksType, Observable<List<Budget>>>() {
                    @Override
                    public Observable<List<Budget>> call(BooksType booksType) {
                        return ServiceFactory.getInstance().getBudgetService().getBudgetsWithDate(context, booksType.getUser(), booksType, now);
                    }
                })
                .subscribe(new Action1<List<Budget>>() {
                    @Override
                    public void call(List<Budget> budgets) {
                        // Each books type's list is handled on its own, so duplicates are only
                        // looked for among budgets of the same books type.
                        mergeDuplicateBudgets(context, budgets);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error from any step ends the whole chain, so later users and books
                        // types are not processed in that run.
                        new Logger().error("checkAndMergeBudget failed ->", throwable);
                    }
                });
    }

    /**
     * 查找并合并重复的预算
     */
    private void mergeDuplicateBudgets(Context context, List<Budget> budgets) {
        //预算可能出现重复的情况；
        //重复情况下，以更新时间最新的为准，较旧的逻辑删除
        if (budgets.size() == 0) {
            // An empty list has nothing to merge or total, so the DAO is not even fetched.
            return;
        }

        // Without the DAO neither deletions nor total updates can be written, so a failure here
        // leaves the whole list untouched.
        Dao<Budget, String> budgetDao;
        try {
            budgetDao = DBHelper.getInstance(context).getBudgetDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
            return;
        }
        // Total ("all") budgets and category budgets are collected separately; a pair mixing the
        // two kinds matches neither branch below and is never marked.
        Set<Budget> allDupBudgets = new HashSet<>();
        Set<Budget> otherDupBudgets = new HashSet<>();
        // Every pair is compared once. For each overlapping pair, the budget with the older update
        // time goes into a set; on equal times the later one in the list does. The sets hold a
        // budget once, even if it loses against several others.
        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            String budgetId = budget.getBudgetId();
            for (int j = i + 1; j < budgets.size(); j++) {
                Budget otherBudget = budgets.get(j);
                String otherBudgetId = otherBudget.getBudgetId();
                // Entries that share a budget id are not treated as duplicates of each other.
                if (budgetId.equals(otherBudgetId)) {
                    continue;
                }
                // Two total budgets are duplicates when their periods overlap, which isOverlapping
                // only allows for the same period type, so a weekly and a monthly total budget can
                // coexist.
                if (isAllBillType(budget) && isAllBillType(otherBudget)) {
                    if (isOverlapping(budget, otherBudget)) {
                        if (budget.getUpdateTime().before(otherBudget.getUpdateTime())) {
                            allDupBudgets.add(budget);
                        } else {
                            allDupBudgets.add(otherBudget);
                        }
                    }
                } else if (!isAllBillType(budget) && !isAllBillType(otherBudget)) {
                    //分类预算：以最新修改为准
                    if (isOverlapping(budget, otherBudget) && budget.getBillType().equals(otherBudget.getBillType())) {
                        // Category budgets must also share the bill type, so overlapping budgets
                        // for different categories are both kept; otherwise the older update time
                        // loses, as with total budgets.
                        if (budget.getUpdateTime().before(otherBudget.getUpdateTime())) {
                            otherDupBudgets.add(budget);
                        } else {
                            otherDupBudgets.add(otherBudget);
                        }
                    }
                }
            }
        }
        // One timestamp is shared by every deletion below and is the base of the version passed to
        // updateBudgetTotal.
        Date now = new Date();
        //总预算中的重复
        Budget dupBudget;
        // Every budget the set's iterator yields is deleted in one call.
        if (allDupBudgets.size() > 0) {
            Iterator<Budget> iterator = allDupBudgets.iterator();
            while (iterator.hasNext()) {
                dupBudget = iterator.next();
                //标记删除
                dupBudget.setOperationType(2);
                dupBudget.setVersion(now.getTime());
                dupBudget.setUpdateTime(now);
                try {
                    // After a successful write the budget is also removed from the in-memory list,
                    // so the total recalculation below does not count it.
                    budgetDao.update(dupBudget);
                    //从列表中移除
                    budgets.remove(dupBudget);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failed write ends the method: the remaining deletions, the category pass
                    // and the total updates are skipped, while deletions already written stay.
                    return;
                }
            }
        }
        //分类预算
        if (otherDupBudgets.size() > 0) {
            Iterator<Budget> iterator = otherDupBudgets.iterator();
            while (iterator.hasNext()) {
                dupBudget = iterator.next();
                //标记删除
                dupBudget.setOperationType(2);
                dupBudget.setVersion(now.getTime());
                dupBudget.setUpdateTime(now);
                try {
                    budgetDao.update(dupBudget);
                    //从列表中移除
                    budgets.remove(dupBudget);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // As above, a failure here ends the method before any total is raised.
                    return;
                }
            }
        }

        //开始更新总额：同期分类预算之和超过总额预算时，调高总额预算
        Budget weekBudget = null, monthBudget = null, yearBudget = null;
        // Picks one total budget per period type; if the list still holds several of one type, the
        // last one in the list is used.
        for (int i = 0; i < budgets.size(); i++) {
            Budget budget = budgets.get(i);
            if (isAllBillType(budget)) {
                if (budget.getType() == 0) {
                    weekBudget = budget;
                } else if (budget.getType() == 1) {
                    monthBudget = budget;
                } else if (budget.getType() == 2) {
                    yearBudget = budget;
                }
            }
        }
        if (weekBudget != null) {
            //更新其总额为期内预算的总额，如果少于原额度，则不降低原额度
            updateBudgetTotal(weekBudget, budgets, budgetDao, now.getTime());
        }
        if (monthBudget != null) {
            updateBudgetTotal(monthBudget, budgets, budgetDao, now.getTime());
        }
        if (yearBudget != null) {
            updateBudgetTotal(yearBudget, budgets, budgetDao, now.getTime());
        }
    }

    /**
     * 当子预算超过总预算时，调高总预算
     *
     * @param parentBudget 总额预算
     * @param budgets      所有预算，包括总额的和分类的
     * @param budgetDao    dao
     * @param version      版本号基准，更新后的版本号为其加1
     */
    private void updateBudgetTotal(Budget parentBudget, List<Budget> budgets, Dao<Budget, String> budgetDao, long version) {
        try {
            Date startDate = parentBudget.getStartDate();
            Date endDate = parentBudget.getEndDate();
            int parentType = parentBudget.getType();
            double parentTotal = parentBudget.getBudgetMoney();
            double childTotal = 0;
            // A child must have the parent's type, not be a total budget, and have exactly the
            // same start and end dates by Date.equals; category budgets for other periods are
            // ignored.
            for (Budget budget : budgets) {
                if (budget.getType() == parentType && !isAllBillType(budget) && budget.getStartDate().equals(startDate) &&
                        budget.getEndDate().equals(endDate)) {
                    childTotal += budget.getBudgetMoney();
                }
            }
            // The total is only ever raised. Example: a parent of 1000 with children of 600 and
            // 700 becomes 1300 with operation type 1 and version plus one; children summing to 900
            // leave it unchanged and unwritten.
            if (childTotal > parentTotal) {
                parentBudget.setBudgetMoney(childTotal);
                parentBudget.setOperationType(1);
                parentBudget.setVersion(version + 1);
                parentBudget.setUpdateTime(new Date());
                budgetDao.update(parentBudget);
            }
        } catch (SQLException e) {
            // A failed write is printed and swallowed, so the caller still goes on to the next
            // period type.
            e.printStackTrace();
        }
    }

    /**
     * 判断两个预算的预算期是否重叠
     */
    private boolean isOverlapping(Budget budget1, Budget budget2) {
        //按开始日期排序后，判断两个区间是否有交集
        if (budget1.getType() != budget2.getType()) {
            // Budgets of different period types never count as overlapping, whatever their dates.
            return false;
        }
        // After the swap budget1 starts no later than budget2, so the two checks below cover every
        // overlap.
        if (budget1.getStartDate().getTime() > budget2.getStartDate().getTime()) {
            Budget temp = budget1;
            budget1 = budget2;
            budget2 = temp;
        }
        Date d11 = budget1.getStartDate();
        Date d12 = budget1.getEndDate();
        Date d21 = budget2.getStartDate();
        Date d22 = budget2.getEndDate();
        // Both ends are inclusive: periods Jan 1–31 and Jan 31–Feb 28 overlap, while Jan 1–31 and
        // Feb 1–28 do not.
        if (d21.getTime() >= d11.getTime() && d21.getTime() <= d12.getTime() ||
                d12.getTime() >= d21.getTime() && d12.getTime() <= d22.getTime()) {
            return true;
        }
        return false;
    }

    /**
     * 是否为总额预算
     *
     * @param budget 预算
     * @return boolean
     */
    private boolean isAllBillType(Budget budget) {
        // A budget counts as a total budget only when its bill type is exactly the string "all";
        // any other value makes it a category budget.
        return budget.getBillType().equals("all");
    }

    /**
     * Pairs a generated budget with its start date, which addFixedDateBudget takes as a separate argument.
     */
    static class BudgetPeriod {
        public BudgetPeriod(Budget budget, Date date) {
            this.budget = budget;
            this.startDate = date;
        }

        Budget budget;
        Date startDate;
    }
}

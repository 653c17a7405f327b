/*
 * Generates the recurring bookkeeping charges that are due up to today, for one given user or for
 * every user. Per user, one RxJava chain removes duplicate generated charges and only logs how
 * many it removed. A second chain loads the unrecorded configs, looks up each config's last
 * generated charge date, expands that into the dates still due, and inserts one charge per date.
 * When that chain completes, configs whose end date has passed are set to state 0, and an event
 * carrying the current user is posted if any rows changed. The static helpers getRecordDates and
 * shouldRecordOn do the calendar work and can also be called on their own.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.UserMarker;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.ServiceFactory;
import com.lormevio.accounting.manager.UserChargeService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 生成周期记账流水。
 */
public class AutoChargeGenerator {

    private Logger logger = new Logger();

    /**
     * Every config list loaded by the generation chain is appended here, including skipped
     * configs, so that closeExpiredConfigs can check all of them after completion.
     */
    private List<AutoConfig> configs = new ArrayList<AutoConfig>();

    /**
     * 生成周期记账流水
     *
     * @param user    指定user，为空时处理所有用户
     */
    public void generateAutoRecords(Context context, @Nullable User user) {
        // Only the application context is passed down to the asynchronous chains below.
        final Context appContext = context.getApplicationContext();
        generateAutoRecordsFor(user, appContext);
    }

    private void generateAutoRecordsFor(User user, final Context context) {
        // now is captured once, so every user's config query uses the same cut-off time.
        final Date now = new Date();
        final UserChargeService userChargeService = ServiceFactory.getInstance().getUserChargeService();

        Observable<User> userObservable = null;
        // A null user expands the list from listUsers into one emission per user; otherwise only
        // the given user is processed.
        if (user == null) {
            userObservable = ServiceFactory.getInstance().getUserStatService().listUsers(context)
                    .flatMap(new Func1<List<User>, Observable<User>>() {
                        @Override
                        public Observable<User> call(List<User> users) {
                            return Observable.from(users);
                        }
                    });
        } else {
            userObservable = Observable.just(user);
        }

        final Context finalContext = context;

        // The duplicate-removal chain is subscribed on its own, and the generation chain below
        // does not wait for its result.
        userObservable.flatMap(new Func1<User, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(User user) {
                return ServiceFactory.getInstance().getAutoConfigService().removeDuplicateCharges(context, user);
            }
        })
        .subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                if (count > 0) {
                    logger.error("删除重复的周期记账流水条数：%d", count);
                }
            }
        });

        // For each user, load the configs that are still unrecorded as of now.
        userObservable.flatMap(new Func1<User, Observable<List<AutoConfig>>>() {
                @Override
                public Observable<List<AutoConfig>> call(User user) {
                    return ServiceFactory.getInstance().getAutoConfigService().listUnrecordedAutoConfigs(context, user, now);
                }
            })
            .flatMap(new Func1<List<AutoConfig>, Observable<AutoConfig>>() {
                @Override
                public Observable<AutoConfig> call(final List<AutoConfig> configs) {
                    // configs gathers every loaded list for closeExpiredConfigs.
                    AutoChargeGenerator.this.configs.addAll(configs);
                    // Configs are re-emitted one at a time, skipping operation type 2 and state 0;
                    // the skipped ones still stay in the configs field, so the expiry check still
                    // sees them.
                    return Observable.create(new Observable.OnSubscribe<AutoConfig>() {
                        @Override
                        public void call(Subscriber<? super AutoConfig> subscriber) {
                            for (AutoConfig config : configs) {
                                if (config.getOperationType() != 2
                                            // 状态关闭的不生成
                                            && config.getState() != 0) {
                                    subscriber.onNext(config);
                                }
                            }
                            subscriber.onCompleted();
                        }
                    });
                }
            })
            .flatMap(new Func1<AutoConfig, Observable<ConfigWithDates>>() {
                // Each config's last charge date is looked up by its config id, the same id
                // insertAutoCharge stores as typeId, and turned into the dates still due.
                @Override
                public Observable<ConfigWithDates> call(final AutoConfig config) {
                    // 从流水中查询最后一条的时间
                    return userChargeService.getLastBillDate(context, config.getConfigId())
                            .map(new Func1<String, ConfigWithDates>() {
                                @Override
                                public ConfigWithDates call(String dateStr) {
                                    List<Date> dates = getRecordDates(config, dateStr);
                                    return new ConfigWithDates(config, dates);
                                }
                            });
                }
            })
            .filter(new Func1<ConfigWithDates, Boolean>() {
                // getRecordDates returns null when nothing is due or the stored date can't be
                // parsed, so both null and empty lists are dropped here.
                @Override
                public Boolean call(ConfigWithDates configWithDates) {
                    return configWithDates.dates != null && configWithDates.dates.size() > 0;
                }
            })
            .flatMap(new Func1<ConfigWithDates, Observable<ConfigDatePair>>() {
                @Override
                public Observable<ConfigDatePair> call(final ConfigWithDates configWithDates) {
                    // Each config and its dates are flattened into one pair per date, so each due
                    // date becomes a separate insert.
                    return Observable.create(new Observable.OnSubscribe<ConfigDatePair>() {
                        @Override
                        public void call(Subscriber<? super ConfigDatePair> subscriber) {
                            final AutoConfig config = configWithDates.config;
                            for (Date date : configWithDates.dates) {
                                subscriber.onNext(new ConfigDatePair(config, date));
                            }
                            subscriber.onCompleted();
                        }
                    });
                }
            })
            .flatMap(new Func1<ConfigDatePair, Observable<Integer>>() {
                @Override
                public Observable<Integer> call(ConfigDatePair pair) {
                    return insertAutoCharge(pair.config, pair.date, finalContext);
                }
            }).subscribe(new Subscriber<Integer>() {
                        // successCount counts emitted insert results, one per charge, while
                        // updatedRows sums the row counts those results report.
                        private int successCount;
                        private int updatedRows;

                        @Override
                        public void onCompleted() {
                            // Under the Rx contract this runs only if no step failed; after an
                            // error only onError runs, so expired configs are not closed and no
                            // event is posted.
                            logger.info("检查并生成自动记账流水完毕！添加流水数量：%d, 更新行数：%d",
                                successCount, updatedRows);
                            closeExpiredConfigs(AutoChargeGenerator.this.configs, finalContext);
                            if (updatedRows > 0) {
                                // The event goes out only when at least one row changed, and it
                                // carries JZApp's current user.
                                JZApp.getEBus().post(new UserMarker(JZApp.getCurrentUser()));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error("生成自动记账流水失败！", e);
                        }

                        @Override
                        public void onNext(Integer integer) {
                            handleInsertResult(integer);
                        }

                        // Expired configs are closed once the whole chain completes.
                        public void handleInsertResult(Integer rows) {
                            this.successCount++;
                            this.updatedRows += rows;
                        }
                    });
    }

    /**
     * Each config that has an end date earlier than the start of today is set to state 0 and saved
     * through updateAutoConfig, and each result is logged.
     */
    private void closeExpiredConfigs(final List<AutoConfig> configs, final Context context) {
        // 关闭那些到期或者范围已过的周期记账
        Observable.create(new Observable.OnSubscribe<AutoConfig>() {
            @Override
            public void call(Subscriber<? super AutoConfig> subscriber) {
                // Configs without an end date have no expiry and are never closed here.
                for (AutoConfig config : configs) {
                    if (config.getEndDate() != null) {
                        subscriber.onNext(config);
                    }
                }
                subscriber.onCompleted();
            }
        })
        .filter(new Func1<AutoConfig, Boolean>() {
            @Override
            public Boolean call(AutoConfig config) {
                Calendar today = Calendar.getInstance();
                AppUtils.clearTime(today);

                Calendar endCal = Calendar.getInstance();
                AppUtils.clearTime(endCal);
                endCal.setTime(config.getEndDate());

                // today is cleared to midnight, but endCal ends up holding the stored end date
                // with its time, because setTime runs after clearTime; a config ending at any time
                // today stays open until tomorrow.
                return today.getTimeInMillis() > endCal.getTimeInMillis();
            }
        }).flatMap(new Func1<AutoConfig, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(AutoConfig config) {
                // State 0 is the closed state that the generation chain skips.
                config.setState(0);
                return ServiceFactory.getInstance().getAutoConfigService().updateAutoConfig(context, config);
            }
        }).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer rows) {
                if (rows > 0) {
                    logger.info("更新周期记账为关闭状态成功");
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                logger.error("更新周期记账为关闭状态失败", throwable);
            }
        });
    }

    /**
     * 计算较后时间之后到今天的所有需要生成流水的日期时间
     *
     * @param config      周期记账配置对象
     * @param lastDateStr 最后生成日期
     * @return 日期列表
     */
    public static List<Date> getRecordDates(AutoConfig config, String lastDateStr) {
        Date date = null;
        // With no previous charge, generation starts on the config's own date.
        if (TextUtils.isEmpty(lastDateStr)) {
            date = config.getDate();
        } else {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(lastDateStr);
                if (date.getTime() < config.getDate().getTime()) {
                    // 数据数据有误，时间定不应该早于配置日期
                    date = config.getDate();
                } else {
                    // 已经生成过，日期从次日开始
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DATE, 1);
                    date = cal.getTime();
                }
            } catch (ParseException e) {
                // An unparsable date yields null, which the generation chain's filter drops, so
                // that config is skipped for this run.
                return null;
            }
        }

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        // The time is cleared so that the loop below steps over whole days starting at midnight.
        AppUtils.clearTime(startCal);

        Calendar todayCal = Calendar.getInstance();
        AppUtils.clearTime(todayCal);

        final Date endDate = config.getEndDate();
        Calendar endCal = todayCal;
        // 如果endDate在今天之前，则结束于endDate；否则结束于今天
        if (endDate != null) {
            endCal = Calendar.getInstance();
            AppUtils.clearTime(endCal);
            endCal.setTime(endDate);

            if (endCal.getTimeInMillis() > todayCal.getTimeInMillis()) {
                endCal = todayCal;
            }
        }

        // Nothing is due when the start is after the end, for example when the last charge was
        // made today, because the start then moves to tomorrow.
        if (startCal.getTimeInMillis() > endCal.getTimeInMillis()) {
            return null;
        }

        List<Date> dates = new ArrayList<>();
        // The loop walks one day at a time up to and including the end day, keeping the days that
        // match the repeat type. Example: type 0 with a last charge three days before today starts
        // two days before today and yields three dates, ending with today.
        while (startCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
            if (shouldRecordOn(config, startCal.getTime())) {
                dates.add(startCal.getTime());
            }
            startCal.add(Calendar.DATE, 1);//foward by 1 day
        }
        return dates;
    }

    /**
     * Checks whether a date fits the config's repeat type; weekly, monthly and yearly types
     * compare it with the config's start date. Both calendars are cleared to midnight first, and
     * any unknown type never matches.
     */
    public static boolean shouldRecordOn(@NonNull AutoConfig config, @NonNull Date date) {
        boolean matched = true;

        final int type = config.getType();
        final Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(date);
        AppUtils.clearTime(targetCal);
        final Calendar originalCal = Calendar.getInstance();
        originalCal.setTime(config.getDate());
        AppUtils.clearTime(originalCal);

        // 0=每天, 1=每个工作日, 2=周末, 3=每周, 4=每月, 5=每月最后一天, 6=每年
        switch (type) {
            case 3:
                // 获取星期几
                int week = originalCal.get(Calendar.DAY_OF_WEEK);
                if (week != targetCal.get(Calendar.DAY_OF_WEEK)) {
                    matched = false;
                }
                break;

            case 4:
                // 获取月几日
                int day = originalCal.get(Calendar.DATE);
                int targetDay = targetCal.get(Calendar.DATE);
                if (targetDay != day) {
                    matched = false;
                }
                break;

            case 5:
                // Example: for the 30th of a 31-day month, going to the 1st, then forward one
                // month, then back one day lands on the 31st; the stamps differ, so it does not
                // match. Only the last day of a month maps back onto itself.
                long stamp = targetCal.getTimeInMillis();
                targetCal.set(Calendar.DATE, 1);
                // 加一个月
                targetCal.add(Calendar.MONTH, 1);
                // 减一日
                targetCal.add(Calendar.DATE, -1);
                if (stamp != targetCal.getTimeInMillis()) { //判断指定日期是否月末
                    matched = false;
                }
                break;

            case 6:
                // Both month and day must match the config date, so a config dated on the 29th of
                // February only matches in leap years.
                if (targetCal.get(Calendar.MONTH) != originalCal.get(Calendar.MONTH)
                        || targetCal.get(Calendar.DATE) != originalCal.get(Calendar.DATE)) {
                    matched = false;
                }
                break;

            case 1:
                //checking for weekdays
                int dayOfWeek = targetCal.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers Sunday as 1 through Saturday as 7, so Monday to Friday is the
                // range 2 to 6.
                if (dayOfWeek < Calendar.MONDAY || dayOfWeek > Calendar.FRIDAY) {
                    matched = false;
                }
                break;

            case 2:
                //checking for weekend
                dayOfWeek = targetCal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                    matched = false;
                }

            // Daily configs match every date.
            case 0:break;// 每天
            default: matched = false;break;
        }

        return matched;
    }

    /**
     * 插入周期记账流水
     *
     * @param config  配置
     * @param date    日期
     * @param context 上下文
     * @return 更新行数
     */
    private Observable<Integer> insertAutoCharge(AutoConfig config, Date date, Context context) {
        // Each generated charge gets a fresh random UUID as its id.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        // The config's charge fields are copied first, so the type, date and member set afterwards
        // override whatever it sets for them.
        config.updateUserCharge(charge);
        charge.setType(1);
        // The config id becomes the charge's typeId, the same id getLastBillDate is queried
        // with to find where generation resumes.
        charge.setTypeId(config.getConfigId());
        charge.setDate(date);
        // The client add date is the due date, not the time of generation.
        charge.setClientAddDate(date);
        charge.setMember(config.getMember());
        return ServiceFactory.getInstance().getUserChargeService().addOrModifyCharge(context, charge, false);
    }

    /**
     * One config and one due date, carried through a single insert.
     */
    private static class ConfigDatePair {
        final AutoConfig config;
        final Date date;
        public ConfigDatePair(AutoConfig config, Date date) {
            this.config = config;
            this.date = date;
        }
    }

    /**
     * A config with its due dates, carried from the date lookup to the expansion step; dates may
     * be null.
     */
    private static class ConfigWithDates {
        final AutoConfig config;
        final List<Date> dates;

        public ConfigWithDates(AutoConfig config, List<Date> dates) {
            this.config = config;
            this.dates = dates;
        }
    }
}

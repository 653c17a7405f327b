/*
 * Holds a list of month groups and splits one month of charge items into per-day groups.
 * groupByDay walks the items once, opening a new DayGroup whenever an item's cleared timestamp
 * differs from the previous one. The result is a list of day buckets that each own their item
 * list. MonthGroup and DayGroup are plain holders; EmptyDayGroup marks a day slot with no real day
 * number.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChargeGroups {
    private List<MonthGroup> monthGroups;

    public List<MonthGroup> getMonthGroups() {
        return monthGroups;
    }

    public void setMonthGroups(List<MonthGroup> monthGroups) {
        this.monthGroups = monthGroups;
    }

    public static List<DayGroup> groupByDay(List<ChargeItemData> data) {
        // Null or empty input returns null, not an empty list, so callers must check for null.
        if (data == null || data.size() == 0) {
            return null;
        }
        List<DayGroup> groups = new ArrayList<>();
        long lastTime = -1L;
        DayGroup group = null;
        List<ChargeItemData> items = null;
        Calendar calendar = Calendar.getInstance();
        int yearAndMonth, lastYearAndMonth = -1;
        for (ChargeItemData item : data) {
            calendar.setTime(item.getDate());
            AppUtils.clearTime(calendar);
            // Months are 0-based, so 100 * year + month stays unique: year Y with month index 2
            // gives 100*Y+2, and no month index reaches 100.
            yearAndMonth = 100 * calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
            if (lastYearAndMonth == -1) {
                lastYearAndMonth = yearAndMonth;
            } else {
                // Every item must share the first item's year and month; any other month aborts
                // the whole call with IllegalArgumentException.
                if (lastYearAndMonth != yearAndMonth) {
                    throw new IllegalArgumentException("只能为一个月数据！");
                }
            }
            long time = calendar.getTimeInMillis();
            // Only adjacent items with equal keys are merged, so input should be ordered by date;
            // a day that appears again after another day starts a second group for the same day
            // number.
            if (group == null || !(time == lastTime)) {
                group = new DayGroup(calendar.get(Calendar.DAY_OF_MONTH));
                items = new ArrayList<>();
                group.setItems(items);
                groups.add(group);
            }
            items.add(item);
            lastTime = time;
        }
        return groups;
    }

    public static class MonthGroup {
        private List<DayGroup> days;
        public final String month;

        public MonthGroup(String month) {
            this.month = month;
        }

        public List<DayGroup> getDays() {
            return days;
        }

        public void setDays(List<DayGroup> days) {
            this.days = days;
        }
    }

    public static class DayGroup {
        private List<ChargeItemData> items;
        public final int day;

        public List<ChargeItemData> getItems() {
            return items;
        }

        public void setItems(List<ChargeItemData> items) {
            this.items = items;
        }

        public DayGroup(int day) {
            this.day = day;
        }
    }

    /**
     * Uses day -1 as a marker value, since real days of the month start at 1.
     */
    public static class EmptyDayGroup extends DayGroup {
        public EmptyDayGroup() {
            super(-1);
        }
    }
}

/*
 * Turns the month/day/item grouping from ChargeGroups into a tree of TreeNode subclasses, one node
 * type per level. convertMonth builds a MonthNode and adds one DayNode per day in list order;
 * convertDay does the same for items, and convertItem wraps each ChargeItemData in a leaf
 * ItemNode. A null day or item list yields a node with no children rather than an error.
 * MONTH_FORMAT is a shared formatter whose pattern renders a year and two-digit month joined by a
 * dot.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeGroupConverter {
    public static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy.MM", Locale.getDefault());

    public static MonthNode convertMonth(ChargeGroups.MonthGroup monthGroup) {
        final MonthNode monthNode = new MonthNode();
        monthNode.setData(monthGroup);
        if (monthGroup.getDays() != null) {
            for (ChargeGroups.DayGroup day : monthGroup.getDays()) {
                monthNode.addChild(convertDay(day));
            }
        }
        return monthNode;
    }

    public static DayNode convertDay(ChargeGroups.DayGroup dayGroup) {
        DayNode dayNode;
        // An EmptyDayGroup becomes an EmptyDayNode with no data set and no children, so code
        // walking the tree can tell placeholder days apart by node type alone.
        if (dayGroup instanceof ChargeGroups.EmptyDayGroup) {
            dayNode = new EmptyDayNode();
        } else {
            dayNode = new DayNode();
            dayNode.setData(dayGroup);
            if (dayGroup.getItems() != null) {
                for (ChargeItemData model : dayGroup.getItems()) {
                    dayNode.addChild(convertItem(model));
                }
            }
        }
        return dayNode;
    }

    public static ItemNode convertItem(ChargeItemData data) {
        ItemNode item = new ItemNode();
        item.setData(data);
        return item;
    }

    /**
     * These subclasses add no members; they exist so each tree level has its own type.
     */
    public static class MonthNode extends TreeNode<ChargeGroups.MonthGroup> {
    }

    public static class DayNode extends TreeNode<ChargeGroups.DayGroup> {
    }

    public static class EmptyDayNode extends DayNode {

    }

    public static class ItemNode extends TreeNode<ChargeItemData> {
    }

    public static class ChargeGroupRoot extends TreeNode<ChargeGroups> {
    }
}

/*
 * Exercises the data layer through the ServiceFactory singleton, blocking on each returned
 * Observable so that every test reads as a straight sequence of service calls. Each test starts
 * from the inherited user(), and the counts it checks build on what that new user brings: 5 books
 * and 5 members, so adding a member or book expects 6 and removing it expects 5 again. Saved
 * charges are then checked against the month totals and the per-category statistics.
 */
package com.lormevio.accounting;

import android.content.Context;

import com.lormevio.accounting.data.ExpenseCategory;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.manager.ServiceFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The data layer through ServiceFactory, as the screens call it. */
public class DataTest extends AppTestSupport {

    /**
     * The Robolectric application context, which is handed to every service call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceFactory services = ServiceFactory.getInstance();

    /**
     * toBlocking().single() waits for the stream and requires exactly one emitted item, so an
     * empty or multi-item Observable throws and fails the test.
     */
    private static <T> T get(Observable<T> observable) {
        return observable.toBlocking().single();
    }

    /** A new user comes with its 5 books, each with expense and income categories, 5 members and a reminder. */
    @Test
    public void newUserGetsBooksCategoriesMembersAndReminder() {
        User user = user();
        List<String> books = new ArrayList<>();
        // Type 1 is used as expense and type 0 as income, as the totals test below confirms; every
        // default book must have both kinds of category.
        for (BooksType book : get(services.getBooksTypeService().getBooksTypes(context, user))) {
            books.add(book.getName());
            assertFalse(get(services.getUserBillService().getUserBills(context, user, 0, book)).isEmpty());
            assertFalse(get(services.getUserBillService().getUserBills(context, user, 1, book)).isEmpty());
        }
        // List.toString pins both the count and the order of the default books.
        assertEquals("[日常账本, 生意账本, 旅行账本, 装修账本, 结婚账本]", books.toString());
        List<String> members = new ArrayList<>();
        for (Member member : get(services.getMemberService().getMembersByUser(context, user))) {
            members.add(member.getName());
        }
        assertEquals("[我, 爱人, 小宝宝, 爸爸, 妈妈]", members.toString());
        // Exactly one reminder is expected, and it has type 1.
        List<Remind> reminds = get(services.getRemindService().getRemindsByUser(context, user));
        assertEquals(1, reminds.size());
        assertEquals(1, reminds.get(0).getType());
    }

    /** Saved records come back in the month's income and expense and in the category statistics. */
    @Test
    public void savedRecordsShowInMonthTotalsAndCategoryStatistics() {
        User user = user();
        BooksType book = user.getBooksType();
        // The first expense and first income category of the user's current book.
        UserBill expense = get(services.getUserBillService().getUserBills(context, user, 1, book)).get(0);
        UserBill income = get(services.getUserBillService().getUserBills(context, user, 0, book)).get(0);
        save(user, expense, 12);
        save(user, expense, 3.5);
        save(user, income, 100);

        // Both expense charges and the income are dated now, so they fall in the month of new
        // Date(); income comes back at index 0 (100) and expense at index 1 (12 + 3.5 = 15.5).
        double[] totals = get(services.getStatisticsService().getMonthInOutTotals(context, user, book.getBooksId(), new Date()));
        assertEquals(100, totals[0], 0.001);
        assertEquals(15.5, totals[1], 0.001);
        List<ExpenseCategory> categories = get(services.getStatisticsService()
                .getBillTypeStatistics(context, Calendar.getInstance(), 1, user, 1, book.getBooksId(), null));
        // Only one expense category received charges, so exactly one row is expected, summing to
        // 15.5.
        assertEquals(1, categories.size());
        // The report shows a category's name from getIconPath and opens its records by the bill id in getName.
        assertEquals(expense.getBillId(), categories.get(0).getName());
        assertEquals(expense.getName(), categories.get(0).getIconPath());
        assertEquals(15.5, categories.get(0).getAmount(), 0.001);
    }

    /**
     * Each charge gets a random UUID id on the user's current book, dated now, and
     * addOrModifyCharge must report 1.
     */
    private void save(User user, UserBill bill, double money) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setBooksType(user.getBooksType());
        charge.setUserBill(bill);
        charge.setMoney(money);
        charge.setDate(new Date());
        charge.setClientAddDate(new Date());
        assertEquals(1, (int) get(services.getUserChargeService().addOrModifyCharge(context, charge, true)));
    }

    /** A month budget is added, read back for today, changed and deleted. */
    @Test
    public void budgetRoundTrips() {
        User user = user();
        Budget budget = new Budget(UUID.randomUUID().toString());
        budget.setUser(user);
        budget.setBooksType(user.getBooksType());
        budget.setBudgetMoney(500);
        budget.setBillType("all");
        budget.setType(1);
        // Today's date moved back to day 1 of the current month, so the fixed-date budget's period
        // covers today and getBudgetsWithDate(new Date()) finds it.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        assertTrue(get(services.getBudgetService().addFixedDateBudget(context, budget, start.getTime(), false)) > 0);

        // get(0) relies on the new user having no other budget for today; the final isEmpty check
        // shows that deletion leaves none.
        Budget read = get(services.getBudgetService().getBudgetsWithDate(context, user, user.getBooksType(), new Date())).get(0);
        assertEquals(500, read.getBudgetMoney(), 0.001);
        read.setBudgetMoney(800);
        get(services.getBudgetService().updateBudget(context, read));
        // Read back by id rather than reusing the in-memory object, so 800 is seen as stored, not
        // just as set.
        read = get(services.getBudgetService().getBudgetById(context, user, budget.getBudgetId()));
        assertEquals(800, read.getBudgetMoney(), 0.001);
        get(services.getBudgetService().deleteBudget(context, read));
        assertTrue(get(services.getBudgetService().getBudgetsWithDate(context, user, user.getBooksType(), new Date())).isEmpty());
    }

    /** A member is added, renamed and removed. */
    @Test
    public void memberRoundTrips() {
        User user = user();
        Member member = new Member(UUID.randomUUID().toString());
        member.setUser(user);
        member.setState(1);
        member.setName("老王");
        member.setColor("#ff0000");
        assertTrue(get(services.getMemberService().addMember(context, member)) > 0);
        assertEquals("老王", get(services.getMemberService().getMemberById(context, member.getMemberId())).getName());
        member.setName("小王");
        // restoreMember is the call that stores the rename; 6 active members means the 5 defaults
        // plus this one.
        assertTrue(get(services.getMemberService().restoreMember(context, member)) > 0);
        assertEquals(6, get(services.getMemberService().getActiveMembers(context, user)).size());
        assertEquals("小王", get(services.getMemberService().getMemberById(context, member.getMemberId())).getName());
        get(services.getMemberService().removeMember(context, member));
        assertEquals(5, get(services.getMemberService().getActiveMembers(context, user)).size());
    }

    /** A new book brings its parent type's categories, is renamed and deleted. */
    @Test
    public void bookRoundTrips() {
        User user = user();
        BooksType book = new BooksType(UUID.randomUUID().toString());
        book.setUser(user);
        // The same saveBooksType call inserts here with operationType 0 and renames below with
        // operationType 1.
        book.setOperationType(0);
        book.setParentType(2);
        book.setName("出差");
        book.setColor("#00aaff");
        assertEquals(1, (int) get(services.getBooksTypeService().saveBooksType(context, book)));
        // Expense categories must exist for the new book right after it is saved, taken from its
        // parent type.
        assertFalse(get(services.getUserBillService().getUserBills(context, user, 1, book)).isEmpty());
        book.setName("出差2");
        book.setOperationType(1);
        assertEquals(1, (int) get(services.getBooksTypeService().saveBooksType(context, book)));
        assertEquals("出差2", get(services.getBooksTypeService().getBooksTypeById(context, book.getBooksId())).getName());
        // 6 books means the 5 defaults plus this one; deletion brings the count back to 5.
        assertEquals(6, get(services.getBooksTypeService().getBooksTypes(context, user)).size());
        get(services.getBooksTypeService().deleteBooksType(context, book));
        assertEquals(5, get(services.getBooksTypeService().getBooksTypes(context, user)).size());
    }
}

/*
 * Drives the living-expense screens of MainActivity against the server's data: the home that shows
 * a member's borrowing limit or sends a member without one to the application pages, binding a
 * bank card in BankActivity, borrowing, and the bills with their repayment page. Tests change the
 * server's member rows with Data.put before opening a screen, so the next replies reflect the
 * change. Screens are opened and checked through helpers shared with WalletJobsTest, and several
 * tests end by leaving a screen before its reply is handled, then running afterWorkers.
 */
package com.brivonix.bee.bee.jobs;

import static com.brivonix.bee.bee.jobs.WalletJobsTest.cell;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.click;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.list;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.main;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.page;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.positive;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.shown;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.shows;
import static com.brivonix.bee.bee.jobs.WalletJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.bank.BankActivity;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.membercash.BorrowingSucFragment;
import com.brivonix.bee.bee.membercash.CashAlipayFragment;
import com.brivonix.bee.bee.membercash.CashBillFragment;
import com.brivonix.bee.bee.membercash.CashIntorFragment;
import com.brivonix.bee.bee.membercash.DoPayFragment;
import com.brivonix.bee.bee.membercash.MemberCashFragment;
import com.brivonix.bee.bee.membercash.MemberCashIndexFragment;
import com.brivonix.bee.bee.wallet.info.InfoIndexFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Data;
import server.StandInServer;

/** Living expenses, started from the home button shf (MainActivity code 2000). */
public class MemberCashJobsTest extends AppTest {

    /** The living-expense home of member 1, once it shows the limit. */
    static MainActivity home(String limit) throws Exception {
        // Opens the living-expense home, code 2000, for member 1; the caller names the exact limit
        // text, so a wait on any other text fails.
        MainActivity main = main(1, 2000);
        waitFor(() -> text(main, R.id.member_cash_limit_show).equals(limit));
        return main;
    }

    @Test
    public void homeShowsTheLimitOrSendsToTheApplication() throws Exception {
        home("您的预借额度：1500.0元");
        // Locking the member's limit on the server changes what a freshly opened home shows.
        Data.put(StandInServer.data.member(1), "cash_limit_islock", 1);
        home("您的预借金额账户目前不可用");
        // Member 2 gets the introduction screen instead of a limit, and its apply link leads to
        // InfoIndexFragment.
        MainActivity other = main(2, 2000);
        shows(other, CashIntorFragment.class);
        click(other, R.id.toapplymsg);
        shows(other, InfoIndexFragment.class);
        // Waits until the info page has wired its detail button before the next screen replaces
        // it.
        waitFor(() -> other.findViewById(R.id.mydetail).hasOnClickListeners());
        // Leaving the home before its reply: the reply has no screen to replace.
        MemberCashIndexFragment left = MemberCashIndexFragment.newInstance("", "");
        // Added and removed at once with commitNow, so the home's request is sent but its reply
        // arrives after the fragment is gone.
        other.getFragmentManager().beginTransaction().replace(R.id.main_container, left).commitNow();
        other.getFragmentManager().beginTransaction().remove(left).commitNow();
        afterWorkers();
    }

    @Test
    public void bankCardIsBoundAndTheHomeRefreshes() throws Exception {
        JSONObject member = StandInServer.data.member(1);
        // With no card on record, the borrow button starts BankActivity for a result instead of
        // the borrowing screen.
        Data.put(member, "member_bank", "");
        Data.put(member, "member_account", "");
        MainActivity main = home("您的预借额度：1500.0元");
        click(main, R.id.todo_borrow);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        BankActivity bank = Robolectric.buildActivity(BankActivity.class, request.intent).setup().get();
        // The bank screen shows a loading dialog first; the spinner is used only after it closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((Spinner) bank.findViewById(R.id.member_bank)).setSelection(3);
        click(bank, R.id.submit_bank_info);
        assertEquals("请输入您的银行卡号", ShadowToast.getTextOfLatestToast());
        ((EditText) bank.findViewById(R.id.member_account)).setText("6222020200001234567");
        click(bank, R.id.submit_bank_info);
        // The confirm dialog repeats the typed card number; positive() accepts it.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("6222020200001234567", ((TextView) confirm.findViewById(R.id.acount_code)).getText().toString());
        positive();
        waitFor(bank::isFinishing);
        assertEquals(20, shadowOf(bank).getResultCode());
        // Result code 20 is handed back to MainActivity, after which the home reloads and
        // Config.LoginInfo carries the new account.
        shadowOf(main).receiveResult(request.intent, 20, shadowOf(bank).getResultIntent());
        waitFor(() -> "6222020200001234567".equals(Config.LoginInfo.member_account) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("中国建设银行", member.optString("member_bank"));
    }

    @Test
    public void borrowingRecordsTheLoanAsBills() throws Exception {
        MainActivity main = home("您的预借额度：1500.0元");
        click(main, R.id.todo_borrow);
        shows(main, MemberCashFragment.class);
        waitFor(() -> text(main, R.id.member_cash_limit_show).equals("您的预借额度：1500.0元"));
        main.findViewById(R.id.month_pay).performClick();
        click(main, R.id.submit_borrowing);
        // No second tap while the application runs.
        assertFalse(main.findViewById(R.id.submit_borrowing).isEnabled());
        shows(main, BorrowingSucFragment.class);
        // A freshly opened home shows the limit used up, 1500.0 before and 0.0 after, and the bill
        // list has 3 rows, the first of 500.
        MainActivity again = home("您的预借额度：0.0元");
        click(again, R.id.borrow_bill2);
        shows(again, CashBillFragment.class);
        ListView bills = list(again, R.id.cash_bill_listView, 3);
        assertEquals("500", cell(bills, 0, "member_bill_cash"));
        again.getFragmentManager().popBackStackImmediate();
        waitFor(() -> text(again, R.id.member_cash_limit_show).equals("您的预借额度：0.0元"));
        click(again, R.id.todo_borrow);
        shows(again, MemberCashFragment.class);
        waitFor(() -> text(again, R.id.member_cash_limit_show).equals("您的预借额度：0.0元"));
        click(again, R.id.submit_borrowing);
        // With a zero limit the request is refused with a toast rather than a new screen.
        waitFor(() -> "您的预借额度不足".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving before the reply: it has no screen to be shown in.
        again.findViewById(R.id.submit_borrowing).performClick();
        // Popped right after the tap, so the reply finds the borrowing screen already left.
        again.getFragmentManager().popBackStackImmediate();
        afterWorkers();
    }

    @Test
    public void billsOpenTheUnpaidPaymentPage() throws Exception {
        MainActivity main = home("您的预借额度：1500.0元");
        click(main, R.id.borrow_bill2);
        shows(main, CashBillFragment.class);
        // borrow_bill2 shows the no-bills text for member 1, while borrow_bill below lists 2
        // bills.
        waitFor(() -> shown(main, R.id.member_bill_has) && text(main, R.id.member_bill_has).equals("尚无账单"));
        main.getFragmentManager().popBackStackImmediate();
        waitFor(() -> text(main, R.id.member_cash_limit_show).equals("您的预借额度：1500.0元"));
        // Leaving the bills before they come: nothing is drawn for a screen that is gone.
        main.findViewById(R.id.borrow_bill).performClick();
        // executePendingTransactions attaches the bill screen so its request starts; it is then
        // popped before afterWorkers handles the reply.
        main.getFragmentManager().executePendingTransactions();
        main.getFragmentManager().popBackStackImmediate();
        afterWorkers();
        click(main, R.id.borrow_bill);
        shows(main, CashBillFragment.class);
        list(main, R.id.cash_bill_listView, 2).performItemClick(null, 0, 0);
        shows(main, DoPayFragment.class);
        waitFor(() -> text(main, R.id.member_bill_cash).equals("¥300.00") && shown(main, R.id.canpay_status_title_bt));
        click(main, R.id.canpay_status_title_bt);
        shows(main, CashAlipayFragment.class);
        // The repayment URL is the config base plus "1&bill_id=2"; the loaded page must show
        // ¥200.00 and the unpaid status.
        String page = page(main, R.id.cash_alipay_webView, Config.alipay_member_cash_repayment_url + "1&bill_id=2");
        assertTrue(page, page.contains("¥200.00") && page.contains("未支付"));
    }
}

/*
 * Robolectric tests of the meal-card wallet: the summary, the application checklist with its form
 * and photo uploads, current and past bills, the repayment page, the payment log, and replies that
 * arrive after a screen was left. The helpers log a member in through Config.userid and
 * UserInfo.pullUserInfo and open MainActivity on a FragmemntID code. They then poll with waitFor
 * until the fragment, list or text reaches the expected state, because server replies arrive
 * later. Tests edit rows of StandInServer.data directly, both to set up a case and to check what
 * the app wrote. The camera helper answers ACTION_IMAGE_CAPTURE with a generated JPEG at the
 * request's EXTRA_OUTPUT, so uploads run without a device camera.
 */
package com.brivonix.bee.bee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.fragments.repayment.Repayment;
import com.brivonix.bee.bee.fragments.repayment.RepaymentIntroduce;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.ImgActivity;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.shop.fragments.NoWalletFragment;
import com.brivonix.bee.bee.wallet.BillDetailFragment;
import com.brivonix.bee.bee.wallet.BillPayLogFragment;
import com.brivonix.bee.bee.wallet.JavaScriptInterface;
import com.brivonix.bee.bee.wallet.IntorFragment;
import com.brivonix.bee.bee.wallet.Nowbills;
import com.brivonix.bee.bee.wallet.OldBillFragment;
import com.brivonix.bee.bee.wallet.WalletFragment;
import com.brivonix.bee.bee.wallet.WalletLogFragment;
import com.brivonix.bee.bee.wallet.info.InfoIndexFragment;
import com.brivonix.bee.bee.wallet.info.InfodetailFragment;
import com.brivonix.bee.bee.wallet.info.LicPicFragment;
import com.brivonix.bee.bee.wallet.info.ScardimgFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;

import server.Data;
import server.StandInServer;

/** The meal-card wallet, started from the home button fk (MainActivity code 100). */
public class WalletJobsTest extends AppTest {

    /** MainActivity opened on the screen code, as the home screen does, with the member logged in. */
    static MainActivity main(int member, int code) {
        // Set before the activity is built, so its first screen already sees the logged-in member.
        Config.userid = member;
        UserInfo.pullUserInfo(member, RuntimeEnvironment.getApplication());
        // The extra key is spelled the way MainActivity reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("FragmemntID", code);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The wallet summary of member 1 (reviewed), once it has loaded. */
    static MainActivity wallet() throws Exception {
        // Member 1 has wallet_cash ¥800.00 in the server data; waiting for that text means the
        // summary reply has been shown.
        MainActivity main = main(1, 100);
        waitFor(() -> text(main, R.id.wallet_cash).equals("¥800.00"));
        return main;
    }

    static <T extends Fragment> T shows(Activity activity, Class<T> type) throws Exception {
        // isInstance is false for null, so this also waits while the container is still empty.
        waitFor(() -> type.isInstance(activity.getFragmentManager().findFragmentById(R.id.main_container)));
        return type.cast(activity.getFragmentManager().findFragmentById(R.id.main_container));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * False for a missing view and for both GONE and INVISIBLE.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) throws Exception {
        // Waits for a click listener as well as the view, since a click before the listener is
        // attached would do nothing.
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).hasOnClickListeners());
        activity.findViewById(id).performClick();
    }

    static ListView list(Activity activity, int id, int count) throws Exception {
        // Requires an adapter and an exact count. For example, a count of 0 only passes once an
        // adapter reports no rows, not while the adapter is still null.
        waitFor(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getAdapter() != null
                && ((ListView) activity.findViewById(id)).getCount() == count);
        return (ListView) activity.findViewById(id);
    }

    static Object cell(ListView list, int position, String key) {
        // List rows are Maps keyed by the server's column names.
        return ((Map<?, ?>) list.getItemAtPosition(position)).get(key);
    }

    /** The page that the web view loaded, fetched the same way. */
    static String page(Activity activity, int id, String url) throws Exception {
        // The shadow WebView does not render, so the same URL is fetched here to read the page it
        // would show.
        assertEquals(url, shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl());
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty body throws
            // NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** Waits for Picasso to put a new picture in the view (its completions come in batches 200 ms apart). */
    static void loaded(ImageView view, Drawable before) throws Exception {
        waitFor(() -> {
            // Compares by identity, so any new Drawable object counts, and passing null as before
            // succeeds as soon as any picture is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return view.getDrawable() != before;
        });
    }

    /**
     * Needs a shown AlertDialog with a positive button; otherwise it throws NullPointerException.
     */
    static void positive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The application checklist, reached from the wallet of a member not reviewed, on a device with a memory card. */
    static MainActivity checklist(int member) throws Exception {
        // Set before the activity is built, so the photo steps find the memory card mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = main(member, 100);
        // For a member who is not reviewed, code 100 shows IntorFragment, and its toapplymsg
        // button leads to the checklist.
        shows(main, IntorFragment.class);
        click(main, R.id.toapplymsg);
        shows(main, InfoIndexFragment.class);
        return main;
    }

    /** The camera app: takes a picture into the EXTRA_OUTPUT uri of its request and returns OK. */
    static void camera(Activity activity) throws Exception {
        // Waits for the for-result request and then consumes it, so each call answers exactly one
        // capture.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // A 64x48 bitmap filled with one colour, compressed as JPEG at quality 90, is the picture
        // the app will read.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The app reads the picture from the uri it chose, so the content resolver is given these
        // bytes for that uri.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(output,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result data is null, so the app must use its own EXTRA_OUTPUT uri and not result
        // data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void walletSummaryOfAReviewedMember() throws Exception {
        MainActivity main = wallet();
        assertEquals("¥1,000.00", text(main, R.id.wallet_limit));
        assertEquals("¥100.00", text(main, R.id.pay_cash));
        // The current-bill line joins the amount due and the amount already paid in one formatted
        // string.
        assertEquals("本期应还： ¥150.00   已还： ¥50.00", text(main, R.id.month_bill_cash));
        assertEquals("2026-12-15", text(main, R.id.pay_date));
    }

    @Test
    public void completedApplicationGoesToReview() throws Exception {
        // Member 1 becomes not a wallet user and not reviewed, so code 100 shows the checklist.
        // Its three items are already done in the data, as the assertion on the three success
        // marks shows.
        JSONObject member = StandInServer.data.member(1);
        Data.put(member, "member_is_purseuser", 0);
        Data.put(member, "member_examine_status", 0);
        MainActivity main = checklist(1);
        // The submit button is enabled only once the checklist has loaded with every item done.
        waitFor(() -> main.findViewById(R.id.submit_apply_button).isEnabled());
        assertTrue(shown(main, R.id.mydetail_suc) && shown(main, R.id.mylicpic_suc) && shown(main, R.id.s_card_img_suc));
        click(main, R.id.submit_apply_button);
        shows(main, IntorFragment.class);
        waitFor(() -> shown(main, R.id.modify_button) && shown(main, R.id.notice_text));
        // Submitting sets member_is_purseuser to 1 while member_examine_status stays 0, which is
        // the under-review state.
        assertEquals(1, member.optInt("member_is_purseuser"));
        assertEquals(0, member.optInt("member_examine_status"));
    }

    @Test
    public void noWalletAppliesOnlyWithAllItemsDone() throws Exception {
        Data.put(StandInServer.data.member(1), "member_is_purseuser", 0);
        // Each case holds member id, expected reply message and expected visibility of
        // wallet_cash_wait. Member 2's application fails and hides the waiting view; member 1's is
        // submitted and shows it.
        Object[][] cases = {{2, "申请失败", View.GONE}, {1, "您的蜜蜂钱包额度申请已提交", View.VISIBLE}};
        for (Object[] c : cases) {
            MainActivity main = main((Integer) c[0], 0);
            // Code 0 opens MainActivity on some screen, and NoWalletFragment then replaces it;
            // commit is asynchronous, so click waits for the button.
            main.getFragmentManager().beginTransaction().replace(R.id.main_container, NoWalletFragment.newInstance("", "")).commit();
            click(main, R.id.image_to_apply_cash);
            positive();
            // The confirmation dialog is replaced by a reply dialog, so the wait reads the latest
            // dialog's message.
            waitFor(() -> c[1].equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertEquals(c[2], main.findViewById(R.id.wallet_cash_wait).getVisibility());
        }
        // Only member 1's application is recorded on the server.
        assertEquals(1, StandInServer.data.member(1).optInt("member_is_purseuser"));
        // Leaving the screen before the reply.
        NoWalletFragment left = NoWalletFragment.newInstance("", "");
        MainActivity main = main(1, 0);
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, left).commitNow();
        // The apply request is sent and the fragment is removed before its reply arrives. The test
        // has no assertion after afterWorkers, so it passes when the late reply causes no failure.
        left.do_apply_purseuser();
        main.getFragmentManager().beginTransaction().remove(left).commitNow();
        afterWorkers();
    }

    @Test
    public void baseInformationCompletesTheFirstItem() throws Exception {
        // Member 2 is not reviewed, so code 100 leads to the checklist.
        MainActivity main = checklist(2);
        click(main, R.id.mydetail);
        shows(main, InfodetailFragment.class);
        // Submitting the empty form shows the toast asking for complete details and stays on the
        // form.
        click(main, R.id.info_submit_button);
        assertEquals("请完整填写资料", ShadowToast.getTextOfLatestToast());
        // All eight fields get placeholder text, and info_truename is then overwritten so the name
        // can be checked on the server.
        int[] fields = {R.id.info_truename, R.id.info_email, R.id.info_address, R.id.info_lic_code, R.id.info_school,
                R.id.info_school_code, R.id.info_school_enter, R.id.info_house_code};
        for (int field : fields) {
            ((EditText) main.findViewById(field)).setText("内容" + field);
        }
        ((EditText) main.findViewById(R.id.info_truename)).setText("李小红");
        click(main, R.id.info_submit_button);
        shows(main, InfoIndexFragment.class);
        waitFor(() -> shown(main, R.id.mydetail_suc) && shown(main, R.id.mydetail_modify));
        // The server marks the base-information item done and stores the new real name.
        assertEquals(1, StandInServer.data.member(2).optInt("base_complete"));
        assertEquals("李小红", StandInServer.data.member(2).optString("member_truename"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idCardPhotosAreUploadedAndShown() throws Exception {
        MainActivity main = checklist(2);
        click(main, R.id.mylicpic);
        shows(main, LicPicFragment.class);
        // The three arrays are matched by index: button, intro string in the dialog, and server
        // column for the upload.
        int[] buttons = {R.id.lic1, R.id.lic2, R.id.lic3};
        int[] intros = {R.string.licintro1, R.string.licintro2, R.string.licintro3};
        String[] columns = {"member_lic_img", "member_lic_img_2", "member_lic_img_3"};
        for (int i = 0; i < 3; i++) {
            ImageView button = (ImageView) main.findViewById(buttons[i]);
            // Kept before the click, so loaded waits for a different drawable rather than any
            // drawable.
            Drawable before = button.getDrawable();
            click(main, buttons[i]);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(intros[i]), ((TextView) dialog.findViewById(R.id.intro)).getText().toString());
            positive();
            camera(main);
            // For example, i = 0 gives column member_lic_img and a stored path that starts with
            // /uploads/member/2/lic1-.
            String column = columns[i], path = "/uploads/member/2/lic" + (i + 1) + "-";
            waitFor(() -> StandInServer.data.member(2).optString(column).startsWith(path));
            loaded(button, before);
        }
        // lic_img_complete becomes 1 only after all three uploads.
        assertEquals(1, StandInServer.data.member(2).optInt("lic_img_complete"));
        click(main, R.id.lic1view);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImgActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the file host prefix plus the path stored on the server.
        assertEquals("http://bee-files.example:8888" + StandInServer.data.member(2).optString("member_lic_img"),
                viewer.getStringExtra("imagePath"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void studentCardPhotoIsUploadedAndShown() throws Exception {
        MainActivity main = checklist(2);
        click(main, R.id.s_card_img);
        shows(main, ScardimgFragment.class);
        click(main, R.id.sdu_img);
        camera(main);
        // This toast confirms that the student-card upload succeeded.
        waitFor(() -> "学生证上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandInServer.data.member(2).optString("member_s_card_img").startsWith("/uploads/member/2/scard"));
        assertEquals(1, StandInServer.data.member(2).optInt("stu_img_complete"));
        // null as before means any picture set in sdu_imgview ends the wait.
        loaded((ImageView) main.findViewById(R.id.sdu_imgview), null);
    }

    @Test
    public void currentTransactionsAreTheUnbilledOnes() throws Exception {
        MainActivity main = wallet();
        // Both buttons open the same Nowbills list. Each turn waits for the summary again, because
        // the click helper needs the reloaded wallet screen after the back pop.
        for (int button : new int[]{R.id.now_bills, R.id.show_pay_cash}) {
            waitFor(() -> text(main, R.id.wallet_cash).equals("¥800.00"));
            click(main, button);
            shows(main, Nowbills.class);
            ListView list = list(main, R.id.loglist, 2);
            assertEquals("学一食堂外卖", cell(list, 0, "pay_log_store"));
            assertEquals("87.50", cell(list, 1, "pay_log_price"));
            // Pops back to the wallet summary, which then reloads; the last wait checks that
            // reload after the second button.
            main.getFragmentManager().popBackStackImmediate();
        }
        waitFor(() -> text(main, R.id.wallet_cash).equals("¥800.00"));
    }

    @Test
    public void pastBillOpensItsTransactionsAndRepayment() throws Exception {
        MainActivity main = wallet();
        click(main, R.id.old_bills);
        shows(main, OldBillFragment.class);
        // Two past bills; the first row is the month whose detail is opened next.
        ListView bills = list(main, R.id.billlistView, 2);
        assertEquals("2026-11", cell(bills, 0, "member_bill_month"));
        bills.performItemClick(null, 0, 0);
        shows(main, BillDetailFragment.class);
        waitFor(() -> text(main, R.id.member_bill_cash).equals("¥150.00"));
        assertEquals("¥50.00", text(main, R.id.member_bill_pay));
        click(main, R.id.show_pay_log);
        shows(main, BillPayLogFragment.class);
        list(main, R.id.loglist, 2);
        // The payment-log title is built from the bill's month.
        assertEquals("11月份账单", text(main, R.id.showbilldetailtitle));
        main.getFragmentManager().popBackStackImmediate();
        shows(main, BillDetailFragment.class);
        // The repayment button only appears once the bill detail has loaded, so it is waited for
        // before the click.
        waitFor(() -> shown(main, R.id.canpay_status_title_bt));
        click(main, R.id.canpay_status_title_bt);
        shows(main, Repayment.class);
    }

    @Test
    public void noPastBillsSaysSo() throws Exception {
        // Removes every bill row, so the past-bills screen gets an empty answer and shows its
        // no-bills text.
        for (JSONObject bill : StandInServer.data.rows("wallet_bills")) {
            StandInServer.data.remove("wallet_bills", bill);
        }
        MainActivity main = wallet();
        click(main, R.id.old_bills);
        shows(main, OldBillFragment.class);
        waitFor(() -> text(main, R.id.bill_has).equals("尚无账单") && shown(main, R.id.bill_has));
    }

    @Test
    public void repaymentLoadsTheUnpaidRepaymentPage() throws Exception {
        MainActivity main = wallet();
        click(main, R.id.dopay);
        shows(main, Repayment.class);
        // The loaded URL is alipay_repayment_url with member id 1 appended as text.
        String page = page(main, R.id.repayment_webView, Config.alipay_repayment_url + 1);
        // The page is the assertion message, so a failure shows what was served.
        assertTrue(page, page.contains("¥100.00") && page.contains("未支付"));
    }

    @Test
    public void walletLogTabsAndRepaymentRules() throws Exception {
        MainActivity main = main(1, 0);
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, WalletLogFragment.newInstance("", "")).commit();
        // Member 1 has seven log entries. The today tab shows none in this data, and the all tab
        // brings back the seven.
        ListView log = list(main, R.id.palyloglist, 7);
        // The cell may hold a number rather than a String, so it is compared through toString.
        assertEquals("12.5", cell(log, 1, "paylog_cash").toString());
        click(main, R.id.today_pay_log);
        list(main, R.id.palyloglist, 0);
        click(main, R.id.all_pay_log);
        list(main, R.id.palyloglist, 7);
        click(main, R.id.repayment_intro);
        shows(main, RepaymentIntroduce.class);
    }

    @Test
    public void repliesAfterLeavingAScreenAreIgnored() throws Exception {
        MainActivity main = main(1, 0);
        // Lets the activity's own start-up requests finish before screens are swapped in and out.
        afterWorkers();
        for (Fragment screen : new Fragment[]{OldBillFragment.newInstance("", ""), Nowbills.newInstance("", ""),
                BillPayLogFragment.newInstance(1, "")}) {
            // Each screen is opened and left before its reply, with no extra step in between.
            AccountJobsTest.leftBeforeReply(main, screen, () -> { });
        }
        WalletLogFragment log = WalletLogFragment.newInstance("", "");
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, log).commit();
        list(main, R.id.palyloglist, 7);
        // The tab click sends a request, and the fragment is removed before its reply arrives.
        main.findViewById(R.id.today_pay_log).performClick();
        main.getFragmentManager().beginTransaction().remove(log).commitNow();
        afterWorkers();
        // Member 2 (not reviewed, all items done) is gone from the server once the checklist shows:
        // the application and the user-info pulls fail, the summary still answers.
        MainActivity other = main(2, 0);
        afterWorkers();
        JSONObject member = StandInServer.data.member(2);
        // All three items are marked done, so the checklist enables its submit button.
        for (String item : new String[]{"base_complete", "lic_img_complete", "stu_img_complete"}) {
            Data.put(member, item, 1);
        }
        InfoIndexFragment index = InfoIndexFragment.newInstance("", "");
        other.getFragmentManager().beginTransaction().replace(R.id.main_container, index).commit();
        waitFor(() -> other.findViewById(R.id.submit_apply_button).isEnabled());
        // The member row is deleted right before the click, so the application and the following
        // user-info pulls find no member.
        StandInServer.data.remove("members", member);
        other.findViewById(R.id.submit_apply_button).performClick();
        other.getFragmentManager().beginTransaction().remove(index).commitNow();
        afterWorkers();
        // Each of these screens is opened and left for member 2, whose row is now gone.
        for (Fragment screen : new Fragment[]{WalletFragment.newInstance("", ""), IntorFragment.newInstance("", ""),
                InfoIndexFragment.newInstance("", ""), WalletLogFragment.newInstance("", "")}) {
            AccountJobsTest.leftBeforeReply(other, screen, () -> { });
        }
    }

    @Test
    public void pageUrlsNameTheMember() throws Exception {
        Config.userid = 1;
        // The URLs are built after Config.userid is set to 1 just above; null is passed as the
        // constructor argument.
        JavaScriptInterface page = new JavaScriptInterface(null);
        // Each pair holds a URL and a substring its JSON answer must contain; appending &billid=2
        // picks the bill whose month is checked.
        String[][] cases = {{page.getMsgUrl(), "\"id\":1"}, {page.getBillUrl(), "\"has\":1"},
                {page.getBillDetailUrl() + "&billid=2", "\"member_bill_month\":\"2026-11\""}};
        for (String[] c : cases) {
            try (Scanner scanner = new Scanner(new URL(c[0]).openStream(), "UTF-8")) {
                String answer = scanner.useDelimiter("\\A").next();
                assertTrue(answer, answer.contains(c[1]));
            }
        }
    }
}

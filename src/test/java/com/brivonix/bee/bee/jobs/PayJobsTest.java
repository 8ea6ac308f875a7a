package com.brivonix.bee.bee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.fragments.redenvelopes.RedEnvelopesFragment;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.IndexActivity;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.main.PayActivity;
import com.brivonix.bee.bee.paylog.PayLogFragment;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StandInServer;

public class PayJobsTest extends AppTest {

    /**
     * Builds and sets up the activity from the intent that the given activity started.
     * getNextStartedActivity takes that intent off the shadow's queue, so each started screen can
     * be opened only once.
     */
    static <T extends Activity> T open(Class<T> type, Activity from) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns an empty string when the view is absent. This lets waitFor conditions poll a layout
     * that is not inflated yet instead of throwing.
     */
    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /**
     * Gives the message of the newest alert dialog, or an empty string when no dialog has been
     * shown or the dialog has no message.
     */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** The pay screen of a trade code, as the scanner opens it, once the trade is shown. */
    static PayActivity payScreen(int codeId) throws Exception {
        PayActivity a = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("code_id", codeId)).setup().get();
        // Returns on either the shop name or an alert, so a code the server refuses still hands
        // back the screen, with its alert showing.
        waitFor(() -> !text(a, R.id.shop_name).isEmpty() || !alert().isEmpty());
        return a;
    }

    static JSONObject member(int id) {
        return StandInServer.data.member(id);
    }

    static void pay(PayActivity a, String password) throws Exception {
        // Waits for the pay button to become enabled before typing the password and clicking, so
        // the click does not land on a disabled button.
        waitFor(() -> a.findViewById(R.id.ct_trede).isEnabled());
        ((EditText) a.findViewById(R.id.cah_rush_pay_pwd)).setText(password);
        a.findViewById(R.id.ct_trede).performClick();
    }

    @Test
    public void scanTradeCodeAndPayWithRedEnvelope() throws Exception {
        Config.userid = 1;
        Config.defaultSchool = 1;
        member(1).put("red_cash", 40.0); // more in all than the trade, of which 5.0 usable here
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.doscan_buttom).performClick();
        CaptureActivity capture = open(CaptureActivity.class, index);
        // The preview camera is read from CaptureActivity's private field camera, so a frame can
        // be pushed into its preview callback.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("code_id=1", BarcodeFormat.QR_CODE, 200, 200);
        // Preview frames are NV21: a full luminance plane followed by half as many chroma bytes,
        // hence width*height*3/2. For example, a 640x480 preview needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All-0xFF luminance is a white page. The loop below only touches the first width*height
        // bytes, so the chroma bytes stay 0xFF.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) frame[(y + 20) * size.width + x + 20] = 0;
        // Hands the frame to the preview callback as if the camera had delivered it. The scanner
        // then has to decode code_id=1 and start PayActivity.
        shadowOf(camera).invokePreviewCallback(frame);
        PayActivity pay = open(PayActivity.class, capture);
        waitFor(() -> text(pay, R.id.shop_name).equals("校园超市"));
        assertEquals("30.0", text(pay, R.id.trade_cash));
        assertEquals("9.5", text(pay, R.id.rate_cash));
        assertEquals("1000.0", text(pay, R.id.can_use_cash));
        waitFor(() -> !text(pay, R.id.showtrademsg).isEmpty()); // the member's balances are in
        // Turning on red envelope use adds the red part to the trade message. Only 5.0 of the
        // member's 40.0 is usable for this trade.
        pay.findViewById(R.id.pay_use_red_cash).performClick();
        assertTrue(text(pay, R.id.showtrademsg).contains("其中红包支付5.0元"));
        pay(pay, "123456");
        waitFor(() -> !text(pay, R.id.pay_suc_cash).isEmpty());
        assertEquals("支付金额：30.0元", text(pay, R.id.pay_suc_cash));
        JSONObject member = member(1);
        assertEquals(176.5, member.optDouble("cash_member_cash"), 0.001);
        // The 40.0 set above, minus the 5.0 spent on this trade, leaves 35.0.
        assertEquals(35.0, member.optDouble("red_cash"), 0.001);
        assertEquals(0.0, member.optDouble("offline_red"), 0.001);
    }

    @Test
    public void wrongPasswordAndTooLowBalanceAreRefused() throws Exception {
        Config.userid = 1;
        PayActivity a = payScreen(2);
        // The wrong password is refused first. Both balance fields then drop to 1.0, so the right
        // password fails on funds instead.
        pay(a, "000000");
        waitFor(() -> alert().contains("输入密码错误"));
        for (String field : new String[]{"cash_member_cash", "limit_cash"})
            member(1).put(field, 1.0);
        pay(a, "123456");
        waitFor(() -> alert().contains("余额不足"));
        // A refused attempt that wrote a log row would push this count above 1.
        assertEquals(1, StandInServer.data.rows("pay_logs").size());
    }

    /** The pay screen's login and pay replies, after the screen is left. */
    @Test
    public void payScreenRepliesAfterItIsLeft() throws Exception {
        PayActivity a = payScreen(1);
        ((EditText) a.findViewById(R.id.cah_pay_username)).setText("xiaoming");
        ((EditText) a.findViewById(R.id.cah_pay_pwd)).setText("000000");
        // A login with a wrong password is sent, and the screen is left once its workers end, so
        // the login reply meets a left screen.
        a.findViewById(R.id.pay_login).performClick();
        AccountJobsTest.leaveOnceWorkersEnd(a, a.getFragmentManager().findFragmentById(R.id.paycontent));
        Config.userid = 1;
        // A second screen pays as member 1 and is left the same way. The payment it sent is still
        // recorded, which gives the two pay_logs rows asserted below.
        PayActivity b = payScreen(2);
        pay(b, "123456");
        AccountJobsTest.leaveOnceWorkersEnd(b, b.getFragmentManager().findFragmentById(R.id.paycontent));
        assertEquals(2, StandInServer.data.rows("pay_logs").size());
    }

    @Test
    public void quickLoginOnPayScreenShowsPayFields() throws Exception {
        PayActivity a = payScreen(1);
        // No Config.userid is set in this test, so the screen opens with the quick-login panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pay_rush_login_panel).getVisibility());
        ((EditText) a.findViewById(R.id.cah_pay_username)).setText("xiaoming");
        ((EditText) a.findViewById(R.id.cah_pay_pwd)).setText("123456");
        a.findViewById(R.id.pay_login).performClick();
        waitFor(() -> a.findViewById(R.id.ct_trede).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.pay_rush_login_panel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pay_input_red).getVisibility());
        // The login itself sets Config.userid, which this test never assigns.
        assertEquals(1, Config.userid);
    }

    @Test
    public void unknownTradeCodeCancelsToMainActivity() throws Exception {
        Config.userid = 1;
        // Code 99 has no trade, so payScreen returns on the alert rather than on the shop name.
        PayActivity a = payScreen(99);
        assertEquals("交易信息不正确", alert());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重新扫描", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button cancels: the screen finishes and starts MainActivity, which is
        // opened below from its started intent.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(a::isFinishing);
        MainActivity main = open(MainActivity.class, a);
        assertFalse(main.isFinishing());
    }

    @Test
    public void inputFragmentReportsFailure() throws Exception {
        PayActivity a = payScreen(1);
        // Switches the pay screen to its amount-input fragment through the same callback that
        // fragment uses, then waits for the input view to exist.
        a.onFragmentInteraction("input_cash");
        waitFor(() -> a.findViewById(R.id.trade_cash_var) != null);
        ((EditText) a.findViewById(R.id.trade_cash_var)).setText("12.5");
        a.findViewById(R.id.submit_cash_button).performClick();
        waitFor(() -> alert().equals("支付失败"));
    }

    /** Runs the steps while the stand-in holds the pay screen's trade fetch, then handles its reply. */
    static void heldFetch(Runnable steps) throws Exception {
        // True while any thread's stack holds a frame of a class nested in PayActivity (such names
        // carry PayActivity$). The test takes this as the trade fetch being under way.
        Callable<Boolean> fetching = () -> Thread.getAllStackTraces().values().stream()
                .anyMatch(s -> Arrays.toString(s).contains(PayActivity.class.getName() + "$"));
        synchronized (StandInServer.class) {
            steps.run();
            waitFor(fetching);
        }
        // Once the lock is released the fetch thread ends. The extra wait, with a condition
        // already true, runs waitFor one more round so the reply gets handled before the caller
        // checks.
        waitFor(() -> !fetching.call());
        waitFor(() -> true);
    }

    /** The trade's reply shows the trade once, and only on a screen not yet left. */
    @Test
    public void tradeReplyKeepsTheScreenTheUserIsOn() throws Exception {
        ActivityController<PayActivity> c = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra("code_id", 1));
        // The reply to the first fetch arrives only after the screen is stopped and its state
        // saved; after restart and resume the trade must still show.
        heldFetch(() -> c.setup().pause().stop().saveInstanceState(new Bundle()));
        c.restart().resume();
        waitFor(() -> text(c.get(), R.id.shop_name).equals("校园超市"));
        c.get().onFragmentInteraction("input_cash");
        // The restart starts a second fetch, which is held across a full pause-to-resume cycle
        // while the input fragment is up. Its reply must not replace that fragment.
        heldFetch(() -> c.pause().stop().restart().resume());
        assertTrue(c.get().findViewById(R.id.trade_cash_var).isShown());
    }

    @Test
    public void redEnvelopesShowBalanceAndLogs() throws Exception {
        Config.userid = 1;
        Config.defaultSchool = 1;
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The red-envelope button opens MainActivity, whose list fills with the member's red
        // envelope logs.
        index.findViewById(R.id.hongbao).performClick();
        MainActivity main = open(MainActivity.class, index);
        ListView list = main.findViewById(R.id.red_envelopes_log_list);
        // The balance and the single log row arrive separately, so the test waits for both
        // together.
        waitFor(() -> text(main, R.id.red_envelopes_cash).equals("红包余额：15.0 元") && list.getCount() == 1);
        assertEquals("¥20.00", ((Map<?, ?>) list.getItemAtPosition(0)).get("paylog_cash"));
        // out_log switches the list to the other kind of log, whose first row shows 5.00.
        main.findViewById(R.id.out_log).performClick();
        waitFor(() -> "¥5.00".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("paylog_cash")));
        // Finally a fresh red-envelope fragment is left before its reply arrives; the empty
        // Runnable adds no steps of its own.
        AccountJobsTest.leftBeforeReply(RedEnvelopesFragment.newInstance("", ""), () -> { });
    }

    /** The personal centre's grid → pay log, for the member logged in. */
    static MainActivity payLog() throws Exception {
        Config.defaultSchool = 1;
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The personal centre button opens MainActivity; the grid's item at position 1 leads to
        // the pay log.
        index.findViewById(R.id.main_mu_img_4).performClick();
        MainActivity main = open(MainActivity.class, index);
        GridView grid = main.findViewById(R.id.GridView1);
        waitFor(() -> grid.getAdapter() != null);
        grid.performItemClick(null, 1, 1);
        // The title leaves its loading text both when rows arrive and when there are none, as the
        // second member's check relies on.
        waitFor(() -> !text(main, R.id.paylog_title).equals("正在加载…"));
        return main;
    }

    @Test
    public void payLogListsPaymentsOrNone() throws Exception {
        Config.userid = 1;
        ListView list = payLog().findViewById(R.id.palyloglistView);
        assertEquals("校园超市", ((Map<?, ?>) list.getItemAtPosition(0)).get("pay_log_store"));
        // Resets between members, so the second payLog starts from fresh server data and app
        // state.
        resetServerAndApp();
        Config.userid = 2;
        assertEquals("暂无记录", text(payLog(), R.id.paylog_title));
        resetServerAndApp();
        // Last, the pay log fragment is left before its reply arrives.
        AccountJobsTest.leftBeforeReply(PayLogFragment.newInstance("", ""), () -> { });
    }
}

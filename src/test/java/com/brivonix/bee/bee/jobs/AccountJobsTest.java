/*
 * Drives the account screens through Robolectric against the server's in-memory data: login by
 * username and by mobile, registration with an SMS code, password reset, the personal centre,
 * profile and password changes, credit-limit and cash requests, and log-out. Small helpers type
 * into fields, click and drain the main looper, wait for and dismiss an alert with a given
 * message, and read rows from the app's local login_member table or from the server's tables.
 * Several tests end by leaving a screen before its request's reply is handled, using workersEnded
 * and afterWorkers from AppTest, so replies that reach a screen already gone are exercised too.
 */
package com.brivonix.bee.bee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.Start;
import com.brivonix.bee.bee.action.UserLogin;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.fragments.IndexFragment;
import com.brivonix.bee.bee.fragments.MobileLoginFragment;
import com.brivonix.bee.bee.fragments.account.ApplyCashFragment;
import com.brivonix.bee.bee.fragments.myinfo.ModifyMyinfoFragment;
import com.brivonix.bee.bee.fragments.myinfo.MyIndexFragment;
import com.brivonix.bee.bee.fragments.myinfo.MyLimitFragment;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.GetPwdActivity;
import com.brivonix.bee.bee.main.IndexActivity;
import com.brivonix.bee.bee.main.LoginActivity;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.main.OrderActivity;
import com.brivonix.bee.bee.main.RegActivity;
import com.brivonix.bee.bee.qrcode.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import server.StandInServer;

/** Log in, register, reset password, personal centre, account pages. */
public class AccountJobsTest extends AppTest {

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the click, then idles the main looper so that already-posted work, such as fragment
     * transactions, runs before the caller checks the screen; replies from background requests can
     * still come later, which is why tests also use waitFor.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert with this message and closes it. */
    static void alert(String message) throws Exception {
        // Only the latest dialog is tested, so an older alert still showing, or a newer progress
        // dialog, keeps the wait going; String.valueOf turns a null message into "null", which
        // matches no real message.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Dismisses and idles so that work posted by the dismissal runs before the next step;
        // register relies on this to see its activity finishing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int loginRows(int memberId) {
        // Counts the member's rows in the app's local login_member table: the tests expect 1 after
        // a successful login and 0 after log-out.
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), DatabaseHelper.databasename)
                .getReadableDatabase().rawQuery("select * from login_member where member_id=?", new String[]{"" + memberId});
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /**
     * Logs in directly through UserLogin, without the login screen, and returns its code: the
     * tests expect 1 on success, -3 for a wrong password and -2000 for empty input.
     */
    static int login(String username, String password) {
        UserLogin login = new UserLogin();
        login.username = username;
        login.password = password;
        return login.doLogin(RuntimeEnvironment.getApplication());
    }

    /**
     * Looks up a row of the server's data by one field's value, so tests can check what a request
     * stored there.
     */
    static JSONObject row(String table, String field, Object value) {
        return StandInServer.data.find(table, field, value);
    }

    static String smsCode(String mobile) throws Exception {
        // Reads the SMS code the server stored for this mobile, which the tests type in place of a
        // received text message.
        return row("sms_codes", "mobile", mobile).optString("code");
    }

    /** Logged in as xiaoming: the personal centre, then its first grid item, 我的账号. */
    static MainActivity myAccount() throws Exception {
        // Logs in first, then opens MainActivity with FragmemntID 120, which in these tests shows
        // the personal centre.
        login("xiaoming", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("FragmemntID", 120)).setup().get();
        // Waits for the reply that fills in the real name, so the grid click below acts on a
        // loaded page.
        waitFor(() -> "王小明".equals(text(main, R.id.user_truename)));
        ((GridView) main.findViewById(R.id.GridView1)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A screen that nothing opens, shown in MainActivity's container. */
    static Activity show(Fragment fragment) {
        login("xiaoming", "123456");
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("must_login", 0)).setup().get();
        // Replaces what MainActivity put in its container; commit is asynchronous, so the idle
        // below is what attaches the fragment and creates its views before the caller looks them
        // up.
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows the screen as show() does, runs the request and leaves the screen before its replies are handled. */
    static void leftBeforeReply(Fragment fragment, Runnable request) throws Exception {
        login("xiaoming", "123456");
        leftBeforeReply(Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("must_login", 0)).setup().get(),
                fragment, request);
    }

    /** Shows the screen in this activity, runs the request, waits (without running the main looper) until its
     *  workers have ended, leaves the screen, then handles the replies. */
    static void leftBeforeReply(Activity main, Fragment fragment, Runnable request) throws Exception {
        // commitNow attaches the fragment at once, so the request finds its views and activity
        // without a looper pass.
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitNow();
        request.run();
        leaveOnceWorkersEnd(main, fragment);
    }

    /** Waits (without running the main looper) until the workers have ended, leaves the screen, then
     *  handles the replies. */
    static void leaveOnceWorkersEnd(Activity activity, Fragment fragment) throws Exception {
        // Workers end while the main looper stays still, so their replies remain queued; removing
        // the fragment first and only then running afterWorkers makes each reply meet a fragment
        // that is no longer attached.
        workersEnded();
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        afterWorkers();
    }

    @Test
    public void loginWithUsername() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each gap is caught in turn, each with its own alert: no username, then no password, then
        // a wrong password.
        click(activity, R.id.loginbt);
        alert(activity.getString(R.string.username_null_msg));
        type(activity, R.id.login_input_username, "xiaoming");
        click(activity, R.id.loginbt);
        alert(activity.getString(R.string.password_null_msg));
        type(activity, R.id.login_input_password, "000000");
        click(activity, R.id.loginbt);
        alert("用户名或密码错误");
        type(activity, R.id.login_input_password, "123456");
        click(activity, R.id.loginbt);
        // Success finishes the login screen with result code 1, sets Config.userid to 1 and stores
        // one login row for member 1.
        waitFor(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(1, Config.userid);
        assertEquals(1, loginRows(1));
    }

    @Test
    public void loginFromAnotherPhoneShowsTheNoticeFirst() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.login_input_username, "xiaohong");
        type(activity, R.id.login_input_password, "654321");
        click(activity, R.id.loginbt);
        // The notice appears while the screen is still open; once it is dismissed the result code
        // is 1.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(!activity.isFinishing());
        alert("您登陆账户使用的手机和注册时候使用的手机不一致\n您的注册获得红包只能在原手机上使用");
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void loginWithMobile() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The mobile link swaps MobileLoginFragment into login_content; its fields reuse the
        // username and password ids, so type() works unchanged.
        click(activity, R.id.gomobilelogin);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.login_content) instanceof MobileLoginFragment);
        type(activity, R.id.login_input_username, "13800000001");
        type(activity, R.id.login_input_password, "123456");
        click(activity, R.id.loginbt);
        waitFor(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(1, loginRows(1));
        // Leaving the screen before the reply: the handler has no activity to finish.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(again, R.id.gomobilelogin);
        type(again, R.id.login_input_username, "13800000001");
        type(again, R.id.login_input_password, "123456");
        // performClick without idling, so the reply is still pending when the fragment is removed
        // below.
        again.findViewById(R.id.loginbt).performClick();
        leaveOnceWorkersEnd(again, again.getFragmentManager().findFragmentById(R.id.login_content));
    }

    @Test
    public void loginOnTheWayOpensTheOrderScreenForItsStore() throws Exception {
        // FragmemntID 150 with storeid 2 first starts LoginActivity for a result; once the result
        // is handed back, MainActivity opens OrderActivity with the same storeid.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("FragmemntID", 150).putExtra("storeid", 2)).setup().get();
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity activity = (LoginActivity) Start.open(toLogin.intent).get();
        type(activity, R.id.login_input_username, "xiaoming");
        type(activity, R.id.login_input_password, "123456");
        click(activity, R.id.loginbt);
        waitFor(activity::isFinishing);
        // Robolectric does not carry results between activities, so the login's result is handed
        // to MainActivity here.
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(2, order.getIntExtra("storeid", 0));
    }

    @Test
    public void quickLoginWithoutInputFails() {
        UserLogin login = new UserLogin();
        login.username = "";
        // An empty username gives -2000 and the input-error message, with no password set at all.
        assertEquals(-2000, login.doLogin(RuntimeEnvironment.getApplication()));
        assertEquals("您的输入有误", login.errormsg);
    }

    @Test
    public void register() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.RegBotton);
        RegActivity activity = (RegActivity) Start.open(shadowOf(login).getNextStartedActivity()).get();
        // An empty form puts the error on the username field instead of showing an alert.
        click(activity, R.id.reg_submit_button);
        assertEquals(activity.getString(R.string.username_null_msg),
                String.valueOf(((EditText) activity.findViewById(R.id.reg_username)).getError()));
        type(activity, R.id.reg_username, "xiaoli");
        type(activity, R.id.reg_mobile, "13800000003");
        click(activity, R.id.get_sms_code);
        // The SMS button turning disabled is the sign that the request was sent and a code stored
        // for this mobile.
        waitFor(() -> !activity.findViewById(R.id.get_sms_code).isEnabled());
        type(activity, R.id.reg_pwd, "abc123");
        type(activity, R.id.reg_repwd, "abc123");
        // A wrong code first, to see the error alert, then the code the server stored.
        type(activity, R.id.sms_code, "000000");
        click(activity, R.id.reg_submit_button);
        alert("验证码错误");
        type(activity, R.id.sms_code, smsCode("13800000003"));
        click(activity, R.id.reg_submit_button);
        // the request's progress dialog is an AlertDialog too: wait for the one that holds the notice
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.intro) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您已经获赠20元红包", ((TextView) dialog.findViewById(R.id.intro)).getText().toString());
        // The new account is member 3, and registration leaves one login row for it before the
        // notice is closed.
        assertEquals(1, loginRows(3));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the notice finishes the registration screen; the new username and password then
        // log in directly.
        assertTrue(activity.isFinishing());
        assertEquals(1, login("xiaoli", "abc123"));
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forget_pwd);
        GetPwdActivity activity = (GetPwdActivity) Start.open(shadowOf(login).getNextStartedActivity()).get();
        type(activity, R.id.getpwd_phone, "13800000001");
        // next_step sends the SMS code and also shows the ID-number row, so both the ID number and
        // the code are typed.
        click(activity, R.id.next_step);
        waitFor(() -> activity.findViewById(R.id.showSmsNotice).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showliccode).getVisibility());
        type(activity, R.id.liccode, "110101200501010011");
        type(activity, R.id.identifying_code, smsCode("13800000001"));
        type(activity, R.id.pwd, "newpwd");
        type(activity, R.id.re_pwd, "newpwd");
        click(activity, R.id.submit_my_pwd);
        alert("密码已重置，请用新密码登录");
        assertTrue(activity.isFinishing());
        // After the reset the old password gives -3 and the new one 1.
        assertEquals(-3, login("xiaoming", "123456"));
        assertEquals(1, login("xiaoming", "newpwd"));
    }

    @Test
    public void personalCentreAndMyAccountThenLogOut() throws Exception {
        login("xiaoming", "123456");
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The home screen starts the school picker for a result; taking that out of the queue
        // leaves the activity started by main_mu_img_4 as the next one.
        shadowOf(home).getNextStartedActivityForResult();
        click(home, R.id.main_mu_img_4);
        MainActivity main = (MainActivity) Start.open(shadowOf(home).getNextStartedActivity()).get();
        waitFor(() -> "王小明".equals(text(main, R.id.user_truename)));
        // The balance is shown with a currency sign and thousands separator: ¥ 1,000.00.
        assertEquals("¥ 1,000.00", text(main, R.id.my_money));
        assertEquals("您的红包余额:¥ 15.00 线下可用红包：¥ 5.00", text(main, R.id.top_text_red_cash));
        GridView grid = (GridView) main.findViewById(R.id.GridView1);
        // Grid item 3 starts the QR scanner; item 0 then shows MyIndexFragment in the container,
        // with the same name and balance.
        grid.performItemClick(null, 3, 3);
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof MyIndexFragment);
        assertEquals("王小明", text(main, R.id.user_truename));
        assertEquals("¥ 1,000.00", text(main, R.id.my_money));
        // Logging out ends in System.exit(0), which exits() stops; by then the member's login row
        // is gone.
        exits(() -> click(main, R.id.exit_login));
        assertEquals(0, loginRows(1));
    }

    @Test
    public void exitMenuItemDeletesTheLogin() throws Exception {
        login("xiaoming", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("FragmemntID", 120)).setup().get();
        // The options-menu exit takes the same path: System.exit(0) after the login row is
        // deleted.
        exits(() -> shadowOf(main).clickMenuItem(R.id.system_exit));
        assertEquals(0, loginRows(1));
    }

    /** Runs the action, which must end in System.exit; the exit is stopped so the tests go on. */
    @SuppressWarnings("removal")
    static void exits(Runnable action) {
        // Kept so the finally block can put it back and later tests run with the usual exit
        // handling.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so only exit is intercepted.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception carrying the status, caught below and
                // compared with "exit 0".
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            action.run();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(before);
        }
        // Also fails when the action returns normally, since exit then stays null.
        assertEquals("exit 0", exit);
    }

    @Test
    public void profileListsAndUpdatesTheMember() throws Exception {
        MainActivity main = myAccount();
        // The profile list holds one map per field with its value under "val"; as the asserts read
        // it, position 1 is the username, 2 the real name, 4 the mobile and 6 the address.
        click(main, R.id.modify_my_info);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof ModifyMyinfoFragment);
        ListView list = (ListView) main.findViewById(R.id.member_infolistView);
        assertEquals("xiaoming", String.valueOf(((Map<?, ?>) list.getItemAtPosition(1)).get("val")));
        assertEquals("13800000001", String.valueOf(((Map<?, ?>) list.getItemAtPosition(4)).get("val")));
        assertEquals("xiaoming@example.com", text(main, R.id.info_email));
        type(main, R.id.info_truename, "王明");
        type(main, R.id.info_address, "南方大学1号楼");
        click(main, R.id.info_submit_button);
        alert("修改用户信息成功");
        assertEquals("王明", String.valueOf(((Map<?, ?>) list.getItemAtPosition(2)).get("val")));
        assertEquals("南方大学1号楼", String.valueOf(((Map<?, ?>) list.getItemAtPosition(6)).get("val")));
        // The server's member row now holds the new real name and address, with the email
        // unchanged.
        JSONObject member = StandInServer.data.member(1);
        assertEquals("王明南方大学1号楼xiaoming@example.com", member.optString("member_truename")
                + member.optString("member_address") + member.optString("member_email"));
        // A member id the server does not accept makes the same update fail.
        Config.LoginInfo.member_id = 99;
        click(main, R.id.info_submit_button);
        alert("修改用户信息失败");
        // Popping back shows the personal centre, already carrying the new real name.
        main.getFragmentManager().popBackStackImmediate(); // back to the personal centre
        assertEquals("王明", text(main, R.id.user_truename));
    }

    @Test
    public void changePassword() throws Exception {
        MainActivity main = myAccount();
        click(main, R.id.modify_my_pwd);
        type(main, R.id.new_pwd, "abc");
        type(main, R.id.re_pwd, "abd");
        // Mismatched new passwords are caught before the old password matters; then a wrong old
        // password, then the right one.
        click(main, R.id.pwd_submit_button);
        alert("两次输入密码不一致，请重新输入");
        type(main, R.id.old_repwd, "000000");
        type(main, R.id.re_pwd, "abc");
        click(main, R.id.pwd_submit_button);
        alert("密码修改失败初始密码错误");
        type(main, R.id.old_repwd, "123456");
        click(main, R.id.pwd_submit_button);
        alert("密码修改成功");
        // On success all three password fields are cleared.
        assertEquals("", text(main, R.id.new_pwd) + text(main, R.id.re_pwd) + text(main, R.id.old_repwd));
        assertEquals(1, login("xiaoming", "abc"));
        // Leaving the screen before the reply: the handler has no activity to show it in.
        main.findViewById(R.id.pwd_submit_button).performClick();
        // The workers end first, then the screen is popped, so the reply meets a fragment that has
        // been left.
        workersEnded();
        main.getFragmentManager().popBackStackImmediate();
        afterWorkers();
    }

    @Test
    public void homePageRepliesAfterItIsLeft() throws Exception {
        IndexFragment home = IndexFragment.newInstance("", "");
        // Runs the home fragment's do_apply_purseuser request and leaves the fragment before its
        // reply is handled.
        leftBeforeReply(home, home::do_apply_purseuser);
    }

    @Test
    public void creditLimitRequest() throws Exception {
        MyLimitFragment fragment = MyLimitFragment.newInstance("", "");
        // show() logs member 1 in and puts the limit screen in MainActivity's container.
        Activity activity = show(fragment);
        assertEquals("王小明", text(activity, R.id.user_truename));
        type(activity, R.id.cash_limit_apply, "500");
        click(activity, R.id.submit_my_cash);
        alert("申请额度成功");
        // On success the field is cleared and the server stores an application of 500 for member
        // 1.
        assertEquals("", text(activity, R.id.cash_limit_apply));
        assertEquals(500, row("limit_applies", "member_id", 1).optInt("cash"));
        // Leaving the screen before the reply: the handler has no activity to show it in.
        type(activity, R.id.cash_limit_apply, "600");
        activity.findViewById(R.id.submit_my_cash).performClick();
        // Unlike leftBeforeReply, the fragment is removed right after the click, without first
        // waiting for the workers; afterWorkers then handles whatever reply comes.
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        afterWorkers();
    }

    @Test
    public void cashWithdrawal() throws Exception {
        Activity activity = show(ApplyCashFragment.newInstance());
        // 1000.5 is more than the ¥ 1,000.00 balance, so the amount check fails first; then 300
        // with a wrong password, then with the right one.
        type(activity, R.id.cash_apply, "1000.5");
        type(activity, R.id.my_password, "123456");
        click(activity, R.id.applycash_submit_button);
        alert("输入的金额不能大于现有余额");
        type(activity, R.id.cash_apply, "300");
        type(activity, R.id.my_password, "000000");
        click(activity, R.id.applycash_submit_button);
        alert("密码错误");
        type(activity, R.id.my_password, "123456");
        click(activity, R.id.applycash_submit_button);
        alert("您的申请已经提交，请等候审核回复");
        // The accepted request is stored on the server as an application of 300 for member 1.
        assertEquals(300, row("cash_applies", "member_id", 1).optInt("cash"));
    }
}

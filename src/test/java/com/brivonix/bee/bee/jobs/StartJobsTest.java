/*
 * Robolectric tests that drive the app's start-up and home screen against the data in
 * StandInServer: a saved login row, switching school, list clicks, the wallet summary for each
 * member state, buttons and menu targets, the release check and the image viewer. Each test starts
 * an activity through Start or Robolectric.buildActivity and acts on its views. It then reads the
 * intents the activity started from its shadow, or polls with waitFor until a background reply has
 * changed the screen. Screens read the logged-in member from Config, so several tests set
 * Config.userid and call UserInfo.pullUserInfo before they act. The last test walks the source
 * tree through the relative path src/main/java, so it must run with the module root as working
 * directory.
 */
package com.brivonix.bee.bee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.Start;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.AlbumViewPager;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.ImgActivity;
import com.brivonix.bee.bee.main.IndexActivity;
import com.brivonix.bee.bee.main.LoginActivity;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.fragments.pay.PayStoreMsgFragment;
import com.brivonix.bee.bee.main.OffLineActivity;
import com.brivonix.bee.bee.main.PayActivity;
import com.brivonix.bee.bee.main.ShopActivity;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.StoreDetailActivity;
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.brivonix.bee.bee.wallet.WalletFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import server.Data;
import server.StandInServer;

/** Start, school choice, home list, wallet summary, navigation, update check, image viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest extends AppTest {

    /**
     * Casts the view to TextView, so a missing id gives a NullPointerException and a view of
     * another kind gives a ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next intent off the shadow's queue of started activities, so each call consumes
     * one, and it returns null once the queue is empty.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startWithSavedLoginPullsTheMember() throws Exception {
        // A saved login row for member 1, with lastlogin in whole seconds because the milliseconds
        // are divided by 1000.
        ContentValues login = new ContentValues();
        login.put("member_id", 1);
        login.put("lastlogin", System.currentTimeMillis() / 1000);
        // replace inserts the row or overwrites an earlier one with the same key, so start-up
        // finds a saved member and pulls it before the home screen shows.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), DatabaseHelper.databasename)
                .getWritableDatabase().replace(DatabaseHelper.login_member, null, login);
        IndexActivity home = Start.startApp("").get();
        // The name is not set by the test; it only arrives through the pull that the saved login
        // row triggers.
        assertEquals("王小明", Config.LoginInfo.member_truename);
        assertEquals("北方大学", text(home, R.id.current_area));
        assertEquals("¥1,000.00", text(home, R.id.index_my_money));
    }

    @Test
    public void changedSchoolShowsItsStores() throws Exception {
        ActivityController<IndexActivity> index = Start.startApp("北方大学");
        ListView list = (ListView) index.get().findViewById(R.id.store_list);
        // The first school in the server data has three stores; the wait further down tells the
        // reloaded list apart by a different count.
        assertEquals(3, list.getCount());
        index.get().findViewById(R.id.view_area).performClick();
        // Clicking view_area starts the school picker for a result; the IntentForResult keeps the
        // request code that Start.chooseSchool answers with.
        ShadowActivity.IntentForResult pick = shadowOf(index.get()).getNextStartedActivityForResult();
        // Stopping the activity before the answer copies leaving for the picker, so onStart runs
        // again when the result comes back.
        index.pause().stop();
        // the home screen's onStart reloads the list before onActivityResult tells it of the change
        Start.chooseSchool(index, pick, "南方理工学院", () -> list.getCount() != 3);
        // Only the count and the first row's store_name are checked; rows are Maps keyed by column
        // name.
        waitFor(() -> list.getCount() == 2
                && "南苑餐厅".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("store_name")));
    }

    @Test
    public void homeListOpensGoodsOrStoreDetail() throws Exception {
        IndexActivity home = Start.startApp("").get();
        ListView list = (ListView) home.findViewById(R.id.store_list);
        // Each row click must start exactly one activity, because next(home) consumes one intent
        // per row and would otherwise read a later row's intent or null.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = next(home);
            int store = intent.getIntExtra("storeid", 0);
            // Store 1 opens a screen whose main_container holds the goods list; every other store
            // id, including a missing extra read as 0, must go to StoreDetailActivity.
            if (store == 1) {
                Activity main = Start.open(intent).get();
                assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof GoodsListFragment);
            } else {
                assertEquals(StoreDetailActivity.class.getName(), intent.getComponent().getClassName());
            }
        }
    }

    @Test
    public void walletSummaryFollowsTheMembersState() throws Exception {
        // Built without a saved login, so Config has no member and the money field shows the
        // not-logged-in text.
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        assertEquals("您尚未登陆", text(index.get(), R.id.index_my_money));
        // Each row holds member id, member_examine_status, member_is_purseuser, expected
        // index_my_money and expected cash_limit. Member 2 with 0/0 is asked to apply, 0/1 is told
        // the card is under review, and member 1 with 1/1 shows its amounts.
        Object[][] states = {{2, 0, 0, "请申请饭卡", "请申请饭卡"}, {2, 0, 1, "饭卡审核中", "饭卡审核中"},
                {1, 1, 1, "¥1,000.00", "¥1,500.00"}};
        for (Object[] state : states) {
            // Changes the member's row on the server in place, so the pull below sees the new
            // flags.
            JSONObject member = StandInServer.data.member((Integer) state[0]);
            Data.put(member, "member_examine_status", state[1]);
            Data.put(member, "member_is_purseuser", state[2]);
            Config.userid = (Integer) state[0];
            UserInfo.pullUserInfo(Config.userid, index.get());
            // Pausing and resuming makes the home screen redraw its summary from the member that
            // was just pulled.
            index.pause().resume();
            assertEquals(state[3], text(index.get(), R.id.index_my_money));
            assertEquals(state[4], text(index.get(), R.id.cash_limit));
        }
    }

    @Test
    public void homeButtonsAndFooterReachTheirScreens() throws Exception {
        IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Removes the for-result request made during setup, so the button loop reads only intents
        // started by its own clicks.
        shadowOf(home).getNextStartedActivityForResult();
        // Integer targets are FragmemntID codes for MainActivity; Class targets are activities
        // started directly. With no member logged in, each coded screen goes on to LoginActivity
        // and uses the same code as its request code.
        Object[][] targets = {{R.id.fk, 100}, {R.id.shf, 2000}, {R.id.hongbao, 102}, {R.id.main_mu_img_3, 109},
                {R.id.main_mu_img_4, 120}, {R.id.xianxiadian, OffLineActivity.class}, {R.id.dianwaimai, ShopActivity.class},
                {R.id.main_mu_img_2, ShopActivity.class}, {R.id.main_mu_img_1, IndexActivity.class},
                {R.id.doscan_buttom, CaptureActivity.class}};
        for (Object[] target : targets) {
            home.findViewById((Integer) target[0]).performClick();
            Intent intent = next(home);
            if (target[1] instanceof Class) {
                assertEquals(((Class<?>) target[1]).getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(target[1], intent.getIntExtra("FragmemntID", 0));
                Activity main = Start.open(intent).get();
                ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
                assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
                assertEquals(target[1], login.requestCode);
            }
        }
        // The top_scan menu item reaches the same CaptureActivity as the doscan_buttom button.
        shadowOf(home).clickMenuItem(R.id.top_scan);
        assertEquals(CaptureActivity.class.getName(), next(home).getComponent().getClassName());
        // Once member 1 is pulled, fk opens WalletFragment directly instead of the login screen.
        Config.userid = 1;
        UserInfo.pullUserInfo(1, home);
        home.findViewById(R.id.fk).performClick();
        MainActivity main = (MainActivity) Start.open(next(home)).get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_container) instanceof WalletFragment);
    }

    @Test
    public void updateDialogOnlyForANewerVersion() throws Exception {
        Robolectric.buildActivity(IndexActivity.class).setup();
        // Polling for 1.5 s gives any release-check reply time to arrive, so the null assertion
        // below does not pass only because a reply was still pending.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Adding a release row with version 2 makes the next activity's check find a newer
        // version, and the dialog must then show.
        StandInServer.data.table("releases").put(Data.obj("version", "2", "name", "2.0", "url", "/files/bee-2.0.apk"));
        Robolectric.buildActivity(IndexActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void imageViewerShowsTheImage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgActivity.class)
                .putExtra("imagePath", "http://images.example:8888/uploads/goods/1.png");
        ImgActivity viewer = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        AlbumViewPager pager = (AlbumViewPager) viewer.findViewById(R.id.albumviewpager);
        // Picasso hands its results over in batches after 200 ms of the (Robolectric) clock
        waitFor(() -> {
            // Each poll moves the main looper clock 200 ms; the pager's first child is the
            // ImageView that receives the picture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) pager.getChildAt(0)).getDrawable() != null;
        });
    }

    /** Every activity of the manifest and every fragment of the tree inflates its layout. */
    @Test
    public void everyScreenInflates() throws Exception {
        // Logs in member 1 and loads store 1, so screens that need a member or a store find data
        // when they start.
        Config.userid = 1;
        UserInfo.pullUserInfo(1, RuntimeEnvironment.getApplication());
        StoreAction.refresh(RuntimeEnvironment.getApplication(), 1);
        // One set of extras covers the keys the screens read; new Intent(extras) copies it for
        // each start, so no start changes it for the next.
        Intent extras = new Intent().putExtra("storeid", 1).putExtra("param", 0).putExtra("bookid", 1)
                .putExtra("code_id", 1).putExtra("must_login", 0).putExtra("imagePath", "http://images.example:8888/a.png");
        // GET_ACTIVITIES fills the activities array with every activity the manifest declares.
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Activity activity = Start.open(new Intent(extras).setClassName(info.packageName, info.name)).get();
            // A child under android.R.id.content means setContentView inflated something;
            // info.name names the failing activity in the assertion message.
            assertTrue(info.name, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        }
        // Fragments are hosted in these two running activities rather than in a new activity each
        // time.
        Activity main = Start.open(new Intent(extras).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
        Activity pay = Start.open(new Intent(extras).setClass(RuntimeEnvironment.getApplication(), PayActivity.class)).get();
        List<Path> sources = Files.walk(Paths.get("src/main/java")).filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        for (Path source : sources) {
            // Matches the source text and not the class. The \b stops "extends FragmentActivity"
            // from matching, and only android.app.Fragment or the bare name is accepted, so
            // fragments with another package prefix are skipped.
            if (!new String(Files.readAllBytes(source), "UTF-8").matches("(?s).*extends (android\\.app\\.)?Fragment\\b.*")) {
                continue;
            }
            // Turns the path into a class name, e.g. src/main/java/com/a/XFragment.java becomes
            // com.a.XFragment. This relies on '/' separators in the path.
            Class<?> type = Class.forName(source.toString().replaceAll(".*src/main/java/|\\.java$", "").replace('/', '.'));
            // A public no-argument constructor is required; a public static newInstance found
            // below replaces this instance.
            Fragment fragment = (Fragment) type.getConstructor().newInstance();
            for (Method method : type.getMethods()) {
                // Arguments are 1 for int parameters and "" for all others, so a parameter of any
                // other type fails the invoke; if there are several overloads, the last one found
                // wins.
                if (method.getName().equals("newInstance") && Modifier.isStatic(method.getModifiers())) {
                    Object[] args = new Object[method.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = method.getParameterTypes()[i] == int.class ? (Object) 1 : "";
                    }
                    fragment = (Fragment) method.invoke(null, args);
                }
            }
            // Fragments in the package of PayStoreMsgFragment go into PayActivity, and all others
            // into MainActivity.
            Activity host = type.getPackage() == PayStoreMsgFragment.class.getPackage() ? pay : main;
            host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            // Runs the commit at once so onCreateView has run before getView is checked.
            host.getFragmentManager().executePendingTransactions();
            assertNotNull(type.getName(), fragment.getView());
        }
    }
}

package com.brivonix.bee.bee.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.AppTest;
import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.Start;
import com.brivonix.bee.bee.action.BookAction;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.component.School;
import com.brivonix.bee.bee.fragments.offline.OfflineFragment;
import com.brivonix.bee.bee.fragments.offline.OfflineStoreFragment;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.IndexActivity;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.main.OrderActivity;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.OnlinePayActivity;
import com.brivonix.bee.bee.shop.fragments.BookInfoFragment;
import com.brivonix.bee.bee.shop.fragments.DoOrderFragment;
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.brivonix.bee.bee.shop.fragments.OnlinePayFragment;
import com.brivonix.bee.bee.shop.fragments.ShopIndexFragment;
import com.brivonix.bee.bee.shop.fragments.ShopMenuFragment;
import com.brivonix.bee.bee.shop.fragments.ShopOrderSucFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import server.Data;
import server.StandInServer;

/** Stores, goods and cart, orders, online pay page, my orders. */
public class ShopJobsTest extends AppTest {

    /**
     * Casts without a null check, so it throws when the view is missing; use it only once the
     * layout holding the id is shown.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * List rows are Maps of field name to value, as the adapters behind these lists hold them.
     */
    static Object row(ListView list, int position, String field) {
        return ((Map<?, ?>) list.getItemAtPosition(position)).get(field);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each start is returned once; it
     * gives null when nothing was started.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Tests compare the type of the fragment filling main_container to tell which step of a flow
     * is showing.
     */
    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    static int status(int booking) {
        return BookAction.pullBookInfo(1, booking).booking_status;
    }

    /** The book list shown after (re)loading its n orders. */
    static ListView bookList(Activity main, int n) throws Exception {
        // Popping the back stack leaves the booking detail for the list, which then reloads. The
        // ListView is looked up again on each poll and on return, since the view shown after the
        // pop may be a new one.
        main.getFragmentManager().popBackStackImmediate();
        waitFor(() -> ((ListView) main.findViewById(R.id.book_list)).getCount() == n);
        return (ListView) main.findViewById(R.id.book_list);
    }

    /** Lays the view tree out on a 480x800 screen, so lists make their rows. */
    static void layout(Activity activity) {
        // goodsRow and the icon check read rows through getChildAt, which only holds rows this
        // pass has made. EXACTLY fixes the screen at 480 by 800 whatever the views ask for.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static void login() {
        Config.userid = 1;
        // Loads the member's account into Config.LoginInfo before returning, so order screens and
        // later checks find balances at once.
        UserInfo.pullUserInfo(1, RuntimeEnvironment.getApplication());
    }

    /** Home screen (first school) → a home button → the store list it opens, once it shows n stores. */
    static ActivityController<? extends Activity> stores(int button, int n) throws Exception {
        IndexActivity home = Start.startApp("").get();
        home.findViewById(button).performClick();
        ActivityController<? extends Activity> stores = Start.open(next(home));
        ListView list = (ListView) stores.get().findViewById(R.id.store_list);
        // Waiting on the exact count n, rather than just any rows, lets callers check which
        // school's stores are shown.
        waitFor(() -> list.getCount() == n);
        return stores;
    }

    /** The store list's view_area → the school list → the school tapped → back, as Android returns. */
    static void chooseSchool(ActivityController<? extends Activity> stores, String school) throws Exception {
        stores.get().findViewById(R.id.view_area).performClick();
        // The picker is started for a result, so its intent comes from the for-result queue, and
        // that request is handed back to receiveResult below.
        ShadowActivity.IntentForResult pick = shadowOf(stores.get()).getNextStartedActivityForResult();
        // Stops the store list the way Android stops a screen covered by the picker.
        stores.pause().stop();
        Activity select = Start.open(pick.intent).get();
        ListView list = (ListView) select.findViewById(R.id.school_listView);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            if (school.equals(((School) list.getItemAtPosition(i)).school_name)) {
                // Tapping the school's row sets the picker's result code and intent, which are
                // read back from its shadow below.
                list.performItemClick(null, i, i);
            }
        }
        // Android delivers a result after onRestart and onStart and before onResume, so
        // receiveResult sits between restart and resume.
        stores.restart();
        shadowOf(stores.get()).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        stores.resume();
    }

    /** Delivery store list → the store's row → its goods list, once loaded and laid out. */
    static Activity goods(int position) throws Exception {
        // The delivery list shows three stores for the first school. position picks one of them;
        // position 2 is the resting store.
        Activity shop = stores(R.id.dianwaimai, 3).get();
        ((ListView) shop.findViewById(R.id.store_list)).performItemClick(null, position, position);
        Activity main = Start.open(next(shop)).get();
        ListView goods = (ListView) main.findViewById(R.id.goodslist);
        waitFor(() -> goods.getAdapter() != null);
        // Only the adapter is awaited; the layout pass then lets goodsRow reach the rows by
        // position.
        layout(main);
        return main;
    }

    static View goodsRow(Activity main, int position) {
        ListView goods = (ListView) main.findViewById(R.id.goodslist);
        // ListView keeps child views only for visible rows, so the adapter position becomes a
        // child index by subtracting the first visible position. A row scrolled off screen gives
        // null.
        return goods.getChildAt(position - goods.getFirstVisiblePosition());
    }

    /** Two rice bowls of store 1 in the cart → submit → the order screen, once the account is read. */
    static Activity orderScreen() throws Exception {
        login();
        Activity main = goods(0);
        // Row 0 is added twice, so the cart holds 2 of store 1's first goods; the order list shows
        // them as the one line awaited below.
        goodsRow(main, 0).findViewById(R.id.add_to_cart).performClick();
        goodsRow(main, 0).findViewById(R.id.add_to_cart).performClick();
        main.findViewById(R.id.sumbit_shoping_cart_button).performClick();
        Intent order = next(main);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        Activity screen = Start.open(order).get();
        waitFor(() -> ((ListView) screen.findViewById(R.id.order_list)).getCount() == 1);
        ((EditText) screen.findViewById(R.id.booking_address)).setText("北方大学3号宿舍楼201");
        ((EditText) screen.findViewById(R.id.booking_phone)).setText("13800000001");
        return screen;
    }

    static void payByCard(Activity screen, String password) {
        // pay_by_bee picks card payment. The submit then asks for the password in a dialog whose
        // view is the EditText filled here.
        screen.findViewById(R.id.pay_by_bee).performClick();
        screen.findViewById(R.id.shoping_cart_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** MainActivity with nothing in its container, the fragment put there. */
    static Activity inMain(Fragment fragment) {
        // The intent carries must_login 0, and the fragment then replaces whatever the activity
        // had put in its container.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("must_login", 0);
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        // Runs the commit at once, so the fragment's views exist when the caller looks for them.
        main.getFragmentManager().executePendingTransactions();
        return main;
    }

    @Test
    public void deliveryStoresOfTheChosenSchoolOpenTheirGoods() throws Exception {
        ActivityController<? extends Activity> shop = stores(R.id.dianwaimai, 3);
        ListView list = (ListView) shop.get().findViewById(R.id.store_list);
        assertEquals("夜宵小站(休息中)", row(list, 2, "store_name"));
        layout(shop.get());
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.shop_store_img);
        // Store icons load after the row is made, so the drawable is awaited.
        waitFor(() -> icon.getDrawable() != null);
        chooseSchool(shop, "南方理工学院");
        // After the school change the list reloads to that school's single store.
        waitFor(() -> list.getCount() == 1 && "南苑餐厅".equals(row(list, 0, "store_name")));
        list.performItemClick(null, 0, 0);
        Intent goods = next(shop.get());
        assertEquals(5, goods.getIntExtra("storeid", 0));
        assertTrue(shown(Start.open(goods).get()) instanceof GoodsListFragment);
    }

    @Test
    public void inStoreStoresOfTheChosenSchoolOpenTheStorePage() throws Exception {
        ActivityController<? extends Activity> offline = stores(R.id.xianxiadian, 2);
        ListView list = (ListView) offline.get().findViewById(R.id.store_list);
        assertEquals("校园超市", row(list, 0, "store_name"));
        assertEquals("书香文印店", row(list, 1, "store_name"));
        chooseSchool(offline, "南方理工学院");
        waitFor(() -> list.getCount() == 1 && "南苑水果店".equals(row(list, 0, "store_name")));
        list.performItemClick(null, 0, 0);
        Activity store = Start.open(next(offline.get())).get();
        assertEquals("南苑水果店", text(store, R.id.store_name));
        // This store page hides its delivery button, while store 2's page in
        // storePageShowsTheServersStoreAndItsButtons offers it.
        assertEquals(View.GONE, store.findViewById(R.id.button_waimai).getVisibility());
    }

    /** Both store lists keep their rows, and a row can be tapped, while onStart reloads them. */
    @Test
    public void storeListsKeepTheirRowsWhileReloading() throws Exception {
        IndexActivity home = Start.startApp("").get();
        for (int[] screen : new int[][]{{R.id.dianwaimai, 3}, {R.id.xianxiadian, 2}}) {
            home.findViewById(screen[0]).performClick();
            ActivityController<? extends Activity> stores = Start.open(next(home));
            ListView list = (ListView) stores.get().findViewById(R.id.store_list);
            waitFor(() -> list.getCount() == screen[1]);
            String screenClass = stores.get().getClass().getName();
            // True while a thread is inside StoreAction.refresh with this screen's class on the
            // same stack, which means the reload from onStart is running.
            Callable<Boolean> refreshing = () -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                    .anyMatch(s -> s.contains("StoreAction.refresh") && s.contains(screenClass));
            // Stopping first means restart runs onStart, which starts the reload.
            stores.pause().stop();
            synchronized (StandInServer.class) { // the stand-in holds the reload's refresh
                stores.restart();
                waitFor(refreshing);
                // The row tap comes while the refresh is blocked, so it hits the rows kept from
                // before the reload. It must still start the next screen with a store id.
                list.performItemClick(null, 0, 0);
            }
            assertTrue(next(stores.get()).getIntExtra("storeid", 0) > 0);
            // Waits for the held refresh to finish before the next screen is tried.
            waitFor(() -> !refreshing.call());
        }
    }

    @Test
    public void storePageShowsTheServersStoreAndItsButtons() throws Exception {
        Activity offline = stores(R.id.xianxiadian, 2).get();
        ((ListView) offline.findViewById(R.id.store_list)).performItemClick(null, 0, 0);
        Activity store = Start.open(next(offline)).get();
        // The intro is awaited first, as it is the field this check waits on before reading the
        // others.
        waitFor(() -> "校园超市的介绍".equals(text(store, R.id.store_intro)));
        assertEquals("全场 9.5", text(store, R.id.offline_active_num));
        assertEquals("可用饭卡", text(store, R.id.at_1));
        assertEquals(View.VISIBLE, store.findViewById(R.id.at_1_view).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.at_2_view).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.active_title).getVisibility());
        // Each button is checked by the intent it starts. offline_pay starts the scanner,
        // button_waimai starts store 2's delivery goods through FragmemntID 8889, and the phone
        // button starts a call to the store's number.
        store.findViewById(R.id.offline_pay).performClick();
        assertEquals(CaptureActivity.class.getName(), next(store).getComponent().getClassName());
        store.findViewById(R.id.button_waimai).performClick();
        Intent goods = next(store);
        assertEquals(8889, goods.getIntExtra("FragmemntID", 0));
        assertEquals(2, goods.getIntExtra("storeid", 0));
        store.findViewById(R.id.imageButton_phone).performClick();
        Intent call = next(store);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://01010000002", call.getDataString());
    }

    @Test
    public void cartCountsAndTotalsFollowPlusAndMinus() throws Exception {
        Activity main = goods(0);
        ListView goods = (ListView) main.findViewById(R.id.goodslist);
        assertEquals(3, goods.getCount());
        ListView types = (ListView) main.findViewById(R.id.goodstype);
        // Tapping goods type 1 is expected to scroll the goods list to that type's first goods.
        types.performItemClick(types.getChildAt(1), 1, 1);
        // A 10-pixel-high layout makes only the top row, so child 0 shows where the tap scrolled
        // to.
        goods.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        goods.layout(0, 0, 480, 10);
        assertEquals("柠檬茶", ((TextView) goods.getChildAt(0).findViewById(R.id.goods_name)).getText().toString());
        // Scrolls back to the top and lays out the full screen before rows are tapped by position.
        goods.setSelection(0);
        layout(main);
        goodsRow(main, 0).findViewById(R.id.add_to_cart).performClick();
        goodsRow(main, 0).findViewById(R.id.add_to_cart).performClick();
        goodsRow(main, 2).findViewById(R.id.add_to_cart).performClick();
        assertEquals("3", text(main, R.id.cart_goods_num));
        assertEquals("29.0", text(main, R.id.total_price));
        // Row 0 was added twice and row 2 once. Removing one of row 0 drops the total from 29.0 to
        // 16.5, so row 0 costs 12.5 and row 2 costs 29.0 − 2×12.5 = 4.0.
        goodsRow(main, 0).findViewById(R.id.del_from_cart).performClick();
        assertEquals("2", text(main, R.id.cart_goods_num));
        assertEquals("16.5", text(main, R.id.total_price));
        // Leaving the goods list before its reload is answered.
        GoodsListFragment list = (GoodsListFragment) shown(main);
        // A reload is started and the fragment is removed before its reply arrives, so that reply
        // meets a fragment that is no longer attached.
        list.refreshData();
        main.getFragmentManager().beginTransaction().remove(list).commitNow();
        afterWorkers();
    }

    @Test
    public void restingStoreCannotBeOrdered() throws Exception {
        Activity main = goods(2);
        // The store at position 2 is resting, so its submit button is disabled and carries the
        // resting text instead.
        assertFalse(main.findViewById(R.id.sumbit_shoping_cart_button).isEnabled());
        assertEquals("店铺休息中", text(main, R.id.sumbit_shoping_cart_button));
    }

    @Test
    public void checkoutNeedsAddressAndPhoneThenPaysByCard() throws Exception {
        Activity screen = orderScreen();
        ((EditText) screen.findViewById(R.id.booking_address)).setText("");
        screen.findViewById(R.id.shoping_cart_button).performClick();
        assertEquals("请填写配送地址", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.booking_address)).setText("北方大学3号宿舍楼201");
        ((EditText) screen.findViewById(R.id.booking_phone)).setText("");
        screen.findViewById(R.id.shoping_cart_button).performClick();
        assertEquals("请填写配送电话", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.booking_phone)).setText("13800000001");
        screen.findViewById(R.id.pay_by_bee).performClick();
        // With card payment chosen, the screen shows the red envelope returned once the order is
        // done.
        assertEquals("订单完成后返 3元红包", text(screen, R.id.discount_text));
        screen.findViewById(R.id.use_red_cash).performClick();
        assertEquals("¥10.00", text(screen, R.id.total_price));
        payByCard(screen, "123456");
        waitFor(() -> shown(screen) instanceof ShopOrderSucFragment);
        waitFor(() -> "北方大学3号宿舍楼201".equals(text(screen, R.id.booking_address)));
        // Reloads the account after paying, so Config.LoginInfo holds the new balances. The red
        // cash is used up, and booking 4, the order just made, is marked paid.
        UserInfo.pullUserInfo(1, screen);
        assertEquals(190.0, Config.LoginInfo.cash_member_cash, 0.001);
        assertEquals(0.0, Config.LoginInfo.red_cash, 0.001);
        assertEquals(1, BookAction.pullBookInfo(1, 4).booking_pay_status);
    }

    @Test
    public void failedCardPaymentsShowTheirToasts() throws Exception {
        Activity screen = orderScreen();
        payByCard(screen, "000000");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong password the submit is enabled again and the cart still holds its 2
        // items, so the same screen can retry.
        assertTrue(screen.findViewById(R.id.shoping_cart_button).isEnabled());
        assertEquals(2, MainActivity.shopingCart.get(0));
        // With limit_cash at 0 and the cart changed at entry 0, the retry with the right password
        // fails on funds instead.
        Data.put(StandInServer.data.member(1), "limit_cash", 0.0);
        MainActivity.shopingCart.add(0, 20);
        payByCard(screen, "123456");
        waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void orderScreenListsOnlyGoodsStillSold() throws Exception {
        login();
        Activity main = goods(0);
        goodsRow(main, 0).findViewById(R.id.add_to_cart).performClick();
        goodsRow(main, 2).findViewById(R.id.add_to_cart).performClick();
        // Goods 3 is removed from the server after both goods were put in the cart. The refreshed
        // list drops to 2 goods, and only one of the two cart goods reaches the order list.
        StandInServer.data.remove("goods", StandInServer.data.find("goods", "goods_id", 3));
        ((GoodsListFragment) shown(main)).refreshData();
        waitFor(() -> ((ListView) main.findViewById(R.id.goodslist)).getCount() == 2);
        main.findViewById(R.id.sumbit_shoping_cart_button).performClick();
        Activity screen = Start.open(next(main)).get();
        waitFor(() -> ((ListView) screen.findViewById(R.id.order_list)).getCount() == 1);
    }

    @Test
    public void orderScreensLeftBeforeTheirRepliesDoNothing() throws Exception {
        Activity screen = orderScreen();
        DoOrderFragment order = (DoOrderFragment) shown(screen);
        // Cash payment is chosen, the order is sent and the account is read again, then the
        // fragment is removed while both replies are still out.
        screen.findViewById(R.id.pay_real_cash).performClick();
        screen.findViewById(R.id.shoping_cart_button).performClick();
        order.getAccountMsg();
        screen.getFragmentManager().beginTransaction().remove(order).commitNow();
        afterWorkers();
        // Each screen once while it loads, once while booking 1's status changes.
        Fragment[] screens = {ShopOrderSucFragment.newInstance(1, 1), ShopOrderSucFragment.newInstance(1, 1),
                BookInfoFragment.newInstance(1, 1), BookInfoFragment.newInstance(1, 1)};
        // Even entries are removed while still loading. Odd ones first let their load finish,
        // confirm booking 1, and are removed while that change is still out.
        for (int i = 0; i < screens.length; i++) {
            Activity main = inMain(screens[i]);
            if (i % 2 == 1) {
                afterWorkers();
                main.findViewById(R.id.button_confirm).performClick();
            }
            main.getFragmentManager().beginTransaction().remove(screens[i]).commitNow();
            afterWorkers();
        }
    }

    @Test
    public void placedOrderShowsItsStepsAndCanBeCancelled() throws Exception {
        Activity screen = orderScreen();
        // pay_real_cash records the order with payment method 0. The submit is disabled as soon as
        // it is clicked.
        screen.findViewById(R.id.pay_real_cash).performClick();
        screen.findViewById(R.id.shoping_cart_button).performClick();
        assertFalse(screen.findViewById(R.id.shoping_cart_button).isEnabled());
        waitFor(() -> shown(screen) instanceof ShopOrderSucFragment);
        waitFor(() -> ((ListView) screen.findViewById(R.id.order_list)).getCount() == 1);
        assertEquals("订单已提交", text(screen, R.id.book_status_title));
        assertEquals(0, BookAction.pullBookInfo(1, 4).booking_pay_method);
        // Cancelling sets the booking status to -1, and the title follows.
        screen.findViewById(R.id.button_cannel).performClick();
        waitFor(() -> "订单已取消".equals(text(screen, R.id.book_status_title)));
        assertEquals(-1, status(4));
    }

    @Test
    public void orderOnItsWayCanBeConfirmedOnTheSuccessScreen() throws Exception {
        Config.userid = 1;
        // Booking 1 of member 1 is shown with a confirm button; confirming it completes the order
        // and sets status 4.
        Activity main = inMain(ShopOrderSucFragment.newInstance(1, 1));
        waitFor(() -> main.findViewById(R.id.button_confirm).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> "订单已完成".equals(text(main, R.id.book_status_title)));
        assertEquals(4, status(1));
    }

    @Test
    public void onlineOrderOpensTheUnpaidPayPage() throws Exception {
        Activity screen = orderScreen();
        // With no payment choice made, the submit goes to online payment for the new booking 4.
        screen.findViewById(R.id.shoping_cart_button).performClick();
        waitFor(() -> shown(screen) instanceof OnlinePayFragment);
        String url = shadowOf((WebView) screen.findViewById(R.id.alipay_pay_webView)).getLastLoadedUrl();
        assertEquals("http://shop-server.example:8888/index.php/pay/onlinepay/alipay?member_id=1&bookid=4", url);
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("未支付"));
        }
        Activity pay = Robolectric.buildActivity(OnlinePayActivity.class, new Intent().putExtra("bookid", 4)).setup().get();
        WebView web = (WebView) pay.findViewById(R.id.alipay_pay_webView);
        // OnlinePayActivity loads the same path on the host named bee.
        assertEquals(url.replace("shop-server", "bee"), shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // WebView calls JavascriptInterface methods off the main thread, so alertsuc runs on a
        // thread of its own, joined before the dialog is awaited.
        Thread page = new Thread(() -> ReflectionHelpers.callInstanceMethod(bridge, "alertsuc"));
        page.start();
        page.join();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "您已经完成付款".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button posted, after which the pay screen is
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void myOrdersConfirmCancelAndPay() throws Exception {
        login();
        IndexActivity home = Start.startApp("").get();
        home.findViewById(R.id.main_mu_img_3).performClick();
        Activity main = Start.open(next(home)).get();
        ListView list = (ListView) main.findViewById(R.id.book_list);
        waitFor(() -> list.getCount() == 3);
        // The list is newest first: bookings 3, 2, 1.
        int[] ids = {3, 2, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], row(list, i, "booking_id"));
        }
        // Position 2 is booking 1, which can be confirmed. Later, position 0 is booking 3, which
        // is cancelled, and position 1 is booking 2, which offers pay but not cancel.
        list.performItemClick(null, 2, 2);
        waitFor(() -> main.findViewById(R.id.button_confirm).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> "订单已完成".equals(text(main, R.id.book_status_title)));
        bookList(main, 3).performItemClick(null, 0, 0);
        waitFor(() -> main.findViewById(R.id.button_cannel).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.button_cannel).performClick();
        waitFor(() -> "订单已取消".equals(text(main, R.id.book_status_title)));
        bookList(main, 3).performItemClick(null, 1, 1);
        waitFor(() -> main.findViewById(R.id.button_pay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.button_cannel).getVisibility());
        main.findViewById(R.id.button_pay).performClick();
        Intent pay = next(main);
        assertEquals(OnlinePayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, pay.getIntExtra("bookid", 0));
        // Final server state: booking 1 is completed (4) and booking 3 is cancelled (-1).
        assertEquals(4, status(1));
        assertEquals(-1, status(3));
    }

    @Test
    public void unopenedScreensWorkInMainsContainer() throws Exception {
        Start.startApp("");
        Activity main = inMain(ShopIndexFragment.newInstance());
        assertEquals(3, ((ListView) main.findViewById(R.id.store_list)).getCount());
        ((ListView) main.findViewById(R.id.store_list)).performItemClick(null, 0, 0);
        main.getFragmentManager().executePendingTransactions();
        assertTrue(shown(main) instanceof GoodsListFragment);
        main = inMain(OfflineFragment.newInstance("", ""));
        ListView offline = (ListView) main.findViewById(R.id.store_list);
        assertEquals(2, offline.getCount());
        offline.performItemClick(null, 0, 0);
        // In-store rows start the store page activity instead of swapping fragments.
        assertEquals(2, next(main).getIntExtra("storeid", 0));
        main = inMain(OfflineStoreFragment.newInstance(2, 0));
        assertEquals("校园超市", text(main, R.id.store_name));
        // The store page also sets the action bar title to the store name.
        assertEquals("校园超市", main.getActionBar().getTitle().toString());
        main = inMain(ShopMenuFragment.newInstance(1, ""));
        assertEquals(3, ((GridView) main.findViewById(R.id.gridView_foot_menu)).getCount());
    }
}

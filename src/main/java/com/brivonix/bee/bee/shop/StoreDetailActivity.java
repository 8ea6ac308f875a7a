/*
 * Shows one store's details and offers calling it, scanning for offline payment and, for some
 * stores, opening its goods list. onCreate reads the "storeid" extra, injects the annotated views,
 * loads the store through StoreAction.getStore and fills the screen, then refreshStore fetches
 * StoreAction.pullinfo on a worker thread. That thread replaces the shared storeInfo and sends an
 * empty message to data_handler, whose render redraws the text fields, the activity and
 * offline-discount rows and the five tag rows. Setup and render each catch every exception, so a
 * failure leaves the screen partly filled rather than closing it.
 */
package com.brivonix.bee.bee.shop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.component.ShopStore;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class StoreDetailActivity extends Activity {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    @ViewInject(R.id.button_waimai)
    Button button_waimai;
    private ListView goodstype;
    private ListView goodslistview;
    private Button sumbit_shoping_cart_button;
    private TextView total_price;
    private TextView goods_unit;
    public ArrayList<HashMap<String, Object>> typelist;
    public ArrayList<HashMap<String, Object>> goodslist;
    private int Dataposition;
    private int store_id;
    /**
     * Shared between the main thread and the refresh thread: set first by getStore in onCreate,
     * then replaced by pullinfo.
     */
    public ShopStore storeInfo;
    @ViewInject(R.id.at_1_view)
    View at_1_view;
    @ViewInject(R.id.at_2_view)
    View at_2_view;
    @ViewInject(R.id.at_3_view)
    View at_3_view;
    @ViewInject(R.id.at_4_view)
    View at_4_view;
    @ViewInject(R.id.at_5_view)
    View at_5_view;
    @ViewInject(R.id.store_name)
    TextView store_name;
    @ViewInject(R.id.store_mobile)
    TextView store_mobile;
    @ViewInject(R.id.store_address)
    TextView store_address;
    @ViewInject(R.id.store_intro)
    TextView store_intro;
    @ViewInject(R.id.at_1)
    TextView at_1;
    @ViewInject(R.id.at_2)
    TextView at_2;
    @ViewInject(R.id.at_3)
    TextView at_3;
    @ViewInject(R.id.at_4)
    TextView at_4;
    @ViewInject(R.id.at_5)
    TextView at_5;
    @ViewInject(R.id.store_service)
    TextView store_service;
    @ViewInject(R.id.store_desc)
    TextView store_desc;
    @ViewInject(R.id.store_active)
    View store_active;
    @ViewInject(R.id.active_title)
    TextView active_title;
    @ViewInject(R.id.offline_active)
    View offline_active;
    @ViewInject(R.id.offline_active_num)
    TextView offline_active_num;
    @ViewInject(R.id.store_offline_active)
    TextView store_offline_active;
    @ViewInject(R.id.store_offline_activeview)
    View store_offline_activeview;
    @ViewInject(R.id.offline_pay)
    Button offline_pay;
    @ViewInject(R.id.shoping)
    TextView shoping;

    /**
     * ACTION_CALL asks the system to place the call directly rather than open the dialer; the
     * number is trimmed so surrounding spaces do not end up in the tel URI.
     */
    @OnClick(R.id.imageButton_phone)
    public void imageButton_phoneClick(View v) {
        String phonenum = storeInfo.store_phone.trim();
        Log.i("phone", phonenum);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + phonenum));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra makes store_id 0, which is then used for both store lookups.
        store_id = getIntent().getExtras().getInt("storeid", 0);
        setContentView(R.layout.activity_store_detail);
        // Must come after setContentView, since injection looks the annotated views up in the
        // inflated layout.
        ViewUtils.inject(this);
        try {
            storeInfo = StoreAction.getStore(this, store_id);
            String s = "";

            store_desc.setText(storeInfo.store_desc);
            store_service.setText(storeInfo.store_service);

            this.store_name.setText(storeInfo.store_name);
            store_mobile.setText(storeInfo.store_phone);
            store_address.setText(storeInfo.store_address);
            // A positive active_id shows the whole activity block; 0 or less hides it.
            if (storeInfo.active_id > 0) {
                store_active.setVisibility(View.VISIBLE);
                active_title.setText(storeInfo.active_title);
            } else {
                store_active.setVisibility(View.GONE);
            }
            if (storeInfo.opening_status == 0) {
                s = storeInfo.store_name + "(休息中)";
            } else {
                s = storeInfo.store_name;
            }
            // Opens the QR capture screen; no store data is passed with it.
            offline_pay.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Intent intent = new Intent(StoreDetailActivity.this, CaptureActivity.class);
                                                   StoreDetailActivity.this.startActivity(intent);
                                               }
                                           }
            );
            //线上商家开启点餐功能
            if (storeInfo.is_online_shop == 5) {
                button_waimai.setVisibility(View.VISIBLE);
                button_waimai.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // store_id is read at click time and passed as "storeid" to MainActivity
                        // along with the other extras.
                        Intent intent = new Intent(StoreDetailActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("FragmemntID", GoodsListFragment.Fragment_code);
                        bundle.putInt("must_login", 0);
                        bundle.putInt("storeid", store_id);
                        bundle.putInt("param", 0);

                        intent.putExtras(bundle);

                        startActivity(intent);//这个会保持原来的activity
                    }
                });
            } else {
                button_waimai.setVisibility(View.GONE);
            }
            // The icon path from storeInfo is appended to the server host; render loads it again
            // after the refresh.
            Picasso.with(this)
                    .load("http://bee.example:8888" + storeInfo.store_icon)
                    .into((ImageView) findViewById(R.id.shop_store_img));
            // Runs last, so any exception in the setup above also skips the background refresh.
            refreshStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshStore() {
        // Each call starts a new thread, and whichever thread finishes last leaves its storeInfo
        // in place.
        new Thread(DataRunnable).start();
    }

    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {

            // Runs off the main thread; the refreshed ShopStore replaces storeInfo before render
            // reads it.
            storeInfo = StoreAction.pullinfo(store_id);

            Message msg = new Message();
            Bundle data = new Bundle();
            msg.setData(data);
            // The message carries no data; it only tells the handler to call render.
            data_handler.sendMessage(msg);

        }
    };
    /**
     * Bound to the looper of the thread that builds the activity, so render runs there and may
     * touch views.
     */
    Handler data_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            int values = data.getInt("value");//0

            render();
        }
    };

    public void render() {
        try {
            // Characters that are not pattern symbols become a literal prefix, and 0.0 gives
            // exactly one decimal: a discount_rate of 8 prints as 8.0 and 8.56 as 8.6 after the
            // prefix.
            DecimalFormat formatter_rate = new DecimalFormat("全场 0.0");
            String s;
            this.store_name.setText(storeInfo.store_name);
            store_mobile.setText(storeInfo.store_phone);
            store_address.setText(storeInfo.store_address);
            store_intro.setText(storeInfo.store_intro);
            // A blank or whitespace-only offline-activity text hides the offline row; otherwise
            // the text and the formatted discount are shown.
            if (storeInfo.store_offline_active.trim().equals("")) {
                offline_active.setVisibility(View.GONE);
            } else {
                store_offline_active.setText(storeInfo.store_offline_active);
                offline_active.setVisibility(View.VISIBLE);
                offline_active_num.setText(formatter_rate.format(storeInfo.discount_rate));
            }
            // Here active_title itself is toggled, while onCreate toggled its container
            // store_active.
            if (storeInfo.active_id > 0) {
                active_title.setVisibility(View.VISIBLE);
                active_title.setText(storeInfo.active_title);
            } else {
                active_title.setVisibility(View.GONE);
            }
            if (storeInfo.opening_status == 0) {
                s = storeInfo.store_name + "(休息中)";
            } else {
                s = storeInfo.store_name;
            }

            // Each of the five tag slots follows the same rule: the trimmed text goes into at_n
            // and its container at_n_view is shown, while an empty value hides the container so no
            // blank tag remains.
            String at_1_str = storeInfo.at_1.toString().trim();
            if (!at_1_str.equals("")) {
                at_1.setText(at_1_str);
                at_1_view.setVisibility(View.VISIBLE);
            } else {
                at_1_view.setVisibility(View.GONE);
            }

            String at_2_str = storeInfo.at_2.toString().trim();
            if (!at_2_str.equals("")) {
                at_2.setText(at_2_str);
                at_2_view.setVisibility(View.VISIBLE);
            } else {
                at_2_view.setVisibility(View.GONE);
            }

            String at_3_str = storeInfo.at_3.toString().trim();
            if (!at_3_str.equals("")) {
                at_3.setText(at_3_str);
                at_3_view.setVisibility(View.VISIBLE);
            } else {
                at_3_view.setVisibility(View.GONE);
            }

            String at_4_str = storeInfo.at_4.toString().trim();
            if (!at_4_str.equals("")) {
                at_4.setText(at_4_str);
                at_4_view.setVisibility(View.VISIBLE);
            } else {
                at_4_view.setVisibility(View.GONE);
            }

            String at_5_str = storeInfo.at_5.toString().trim();
            if (!at_5_str.equals("")) {
                at_5.setText(at_5_str);
                at_5_view.setVisibility(View.VISIBLE);
            } else {
                at_5_view.setVisibility(View.GONE);
            }
            // Reloaded here so the icon follows the refreshed store_icon path.
            Picasso.with(this)
                    .load("http://bee.example:8888" + storeInfo.store_icon)
                    .into((ImageView) findViewById(R.id.shop_store_img));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_store_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

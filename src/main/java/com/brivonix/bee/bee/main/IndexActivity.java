/*
 * Home screen listing the stores of the chosen school along with the user's balance. Buttons
 * launch other screens, several by starting MainActivity with an int under "FragmemntID" that
 * selects the fragment to show. Each onStart runs an update check and makes sure a default school
 * exists, opening the area picker for a result if not. It then calls refreshData: a worker thread
 * refreshes the store cache through StoreAction when the cache is over 300 s old or the school
 * changed. After that, data_handler on the main thread reads the school's stores from local SQLite
 * into imagelist, which the adapter shows. onResume writes the balance texts from
 * Config.LoginInfo.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.SchoolAction;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.area.SelectAreaActivity;
import com.brivonix.bee.bee.component.FootMenu;
import com.brivonix.bee.bee.component.NotScrollListview;
import com.brivonix.bee.bee.component.School;
import com.brivonix.bee.bee.component.StoreListAdapter;
import com.brivonix.bee.bee.fragments.redenvelopes.RedEnvelopesFragment;
import com.brivonix.bee.bee.membercash.MemberCashIndexFragment;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.StoreDetailActivity;
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.brivonix.bee.bee.update.UpdateManager;
import com.brivonix.bee.bee.wallet.WalletFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class IndexActivity extends Activity {
    private NotScrollListview store_list;
    TextView index_my_money;
    TextView cash_limit;
    ScrollView scrollView;
    public View fk;
    public View shf;
    public ImageButton xianxiadian;
    public ImageButton hongbao;
    public ImageButton dianwaimai;

    /**
     * One map per store row, in display order; the adapter and the item click listener both index
     * it by position, and data_handler rebuilds it on the main thread before notifying the
     * adapter.
     */
    public ArrayList<HashMap<String, Object>> imagelist;
    StoreListAdapter storeListAdapter;

    private boolean isStop = false;

    /**
     * Forces the next worker run to refresh the store cache regardless of age; set when the area
     * picker returns or the saved school differs from the loaded one, and cleared once a refresh
     * has run.
     */
    public boolean school_changed = false;
    @ViewInject(R.id.current_area)
    TextView current_area;

    /**
     * School id from Config; 0 means none has been chosen, which sends the user to the area
     * picker.
     */
    int default_School = 0;
    /**
     * School the worker last loaded for; data_handler queries stores by it, and 0 means no load
     * has happened yet.
     */
    int current_school_id = 0;

    @OnClick(R.id.doscan_buttom)
    public void doscan_buttomClick(View view) {
        Intent intent = new Intent(IndexActivity.this,CaptureActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.view_area)
    public void view_areaClick(View view) {
        Intent intent = new Intent(IndexActivity.this,SelectAreaActivity.class);
        // Request code 1; onActivityResult does not look at the codes, so any return from the
        // picker counts as a school change.
        startActivityForResult(intent,1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        ViewUtils.inject(this);

        store_list = (NotScrollListview) findViewById(R.id.store_list);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        imagelist = new ArrayList<HashMap<String, Object>>();

        fk = findViewById(R.id.fk);
        fk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndexActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                // MainActivity picks the fragment by the int under this key; here it is the wallet
                // fragment's code.
                bundle.putInt("FragmemntID", WalletFragment.Fragment_code);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        shf = findViewById(R.id.shf);
        shf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndexActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("FragmemntID", MemberCashIndexFragment.Fragment_code);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        xianxiadian = (ImageButton) findViewById(R.id.xianxiadian);
        hongbao = (ImageButton) findViewById(R.id.hongbao);
        dianwaimai = (ImageButton) findViewById(R.id.dianwaimai);
        xianxiadian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndexActivity.this, OffLineActivity.class);
                startActivity(intent);
            }
        });
        hongbao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndexActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("FragmemntID", RedEnvelopesFragment.Fragment_code);
                // The red-envelope entry passes must_login 1, whereas store entries pass 0.
                bundle.putInt("must_login", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        dianwaimai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IndexActivity.this, ShopActivity.class);
                startActivity(intent);
            }
        });
        View foot_menu_view = findViewById(R.id.foot_menu_view);
        index_my_money = (TextView) findViewById(R.id.index_my_money);
        cash_limit = (TextView) findViewById(R.id.cash_limit);
        FootMenu.setViewActive(foot_menu_view,this,0);

        store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String sid = imagelist.get(position).get("store_id").toString();
                try {
                    // Values were stored as Integer, so toString and parseInt recover them; a
                    // missing key throws, the error is printed and nothing opens.
                    int store_id = Integer.parseInt(imagelist.get(position).get("store_id").toString());
                    int is_online_shop = Integer.parseInt(imagelist.get(position).get("is_online_shop").toString());
                    Bundle bundle = new Bundle();
                    // Online shops open the goods-list fragment inside MainActivity; other stores
                    // open StoreDetailActivity with the same extras.
                    if(is_online_shop==1) {
                        Intent intent = new Intent(IndexActivity.this, MainActivity.class);
                        Log.i("store_id", "store_id" + store_id);
                        bundle.putInt("FragmemntID", GoodsListFragment.Fragment_code);
                        bundle.putInt("must_login", 0);
                        bundle.putInt("storeid", store_id);
                        bundle.putInt("param", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(IndexActivity.this, StoreDetailActivity.class);
                        bundle.putInt("FragmemntID", GoodsListFragment.Fragment_code);
                        bundle.putInt("must_login", 0);
                        bundle.putInt("storeid", store_id);
                        bundle.putInt("param", 0);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Keys and view ids pair by position, so store_name fills R.id.store_name, store_desc
        // fills R.id.store_desc and so on; the adapter holds imagelist itself, so later edits
        // appear after notifyDataSetChanged.
        storeListAdapter = new StoreListAdapter(this,imagelist,
                R.layout.item_shop_store_list,
                new String[]{"store_name","store_desc","store_service","active_title"},
                new int[]{R.id.store_name,R.id.store_desc,R.id.store_service,R.id.active_title});
        //设置listview的适配器
        store_list.setAdapter(storeListAdapter);
    }



    public void changeArea(){
        // If no school is found, the label keeps its previous text.
        School school = SchoolAction.getSchool(this,default_School);
        if(school !=null){
            current_area.setText(school.school_name);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        //版本更新
        UpdateManager manager = new UpdateManager(this);
        // 检查软件更新
        manager.checkUpdate();
        default_School = Config.getDefaultSchool(this);
        // With no saved school, the picker opens for a result and the label is left alone; a
        // refresh still starts below.
        if(default_School == 0){
            Intent intent = new Intent(IndexActivity.this,SelectAreaActivity.class);
            startActivityForResult(intent,1);
        }else{
            changeArea();
        }
        // onActivityResult comes after onStart: a school chosen meanwhile is seen here
        school_changed = school_changed || (current_school_id > 0 && default_School != current_school_id);
        // The flag above is raised when a load already happened for another school, e.g. school 4
        // was loaded while the saved default is now 7; while current_school_id is 0, only the age
        // test or an earlier flag can trigger a store refresh.
        refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_index,menu);
        return true;
    }
    //当选择其中一个按钮，触发方法
    @Override
    public boolean onMenuItemSelected(int featureId,MenuItem item) {
        // Opens the same scanner as the scan button; true is returned for every item, so the event
        // always counts as handled.
        if (item.getItemId() == R.id.top_scan) {
            Intent intent = new Intent(IndexActivity.this,CaptureActivity.class);
            startActivity(intent);
        }
        return true;
    }

    // 更新端渲染数据
    public void RenderData(){
        // A logged-in, approved member sees amounts; a purse user awaiting approval and a user who
        // has not applied each get a status text in both fields instead.
        if(Config.isLogin(this)){
            if(Config.LoginInfo.member_examine_status==1){
                // For example, limit_cash 1000 and cash_member_cash 234.5 give "¥1,234.50"; at
                // least one integer digit and exactly two decimals are kept.
                DecimalFormat formatter = new DecimalFormat("¥###,##0.00");
                index_my_money.setText(formatter.format(Config.LoginInfo.limit_cash+Config.LoginInfo.cash_member_cash));
                cash_limit.setText(formatter.format(Config.LoginInfo.cash_limit));
            }else if(Config.LoginInfo.member_is_purseuser==1){
                index_my_money.setText("饭卡审核中");
                cash_limit.setText("饭卡审核中");
            }else{
                index_my_money.setText("请申请饭卡");
                cash_limit.setText("请申请饭卡");
            }
        }else{
            index_my_money.setText("您尚未登陆");
            cash_limit.setText("您尚未登陆");
        }
    }

    // 刷新页面
    public void refreshData(){
        new Thread(DataRunnable).start();
    }
    // 在当前的状态下面，重新拉去数据
    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            current_school_id = Config.getDefaultSchool(IndexActivity.this);
            // Times are compared in seconds: with the last fetch at 1000 and now at 1301, 301 >
            // 300 triggers a refresh; a school change triggers one at any age.
            if(((System.currentTimeMillis()/1000-Config.getLastgetstore(IndexActivity.this))>300)||school_changed){
                // Called on this worker thread before the message is posted, so data_handler reads
                // the database only after it returns.
                StoreAction.refresh(IndexActivity.this,current_school_id);
                school_changed = false;
            }
            Message msg = new Message();
            // The handler reads its data from SQLite itself, so the message carries no result.
            msg.setData(new Bundle());
            data_handler.sendMessage(msg);
        }
    };

    Handler data_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing first means a missing school row or empty store_ids leaves an empty list
            // rather than stale stores, and an exception leaves only the rows read before it.
            imagelist.clear();
            int rs = msg.getData().getInt("value");
            try {
                try {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(IndexActivity.this, "beeclientuser");
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // Only the first matching row is used; store_ids stays empty when the school
                    // is not in the local table.
                    Cursor schoolCursor = db.query("school", null, "school_id=?", new String[]{String.valueOf(current_school_id)}, null, null, null, null);
                    String store_ids = "";
                    if (schoolCursor.moveToNext()) {
                        store_ids = schoolCursor.getString(schoolCursor.getColumnIndex("store_ids"));
                    }
                    schoolCursor.close();
                    Log.i("store_ids", store_ids);
                    String sql = "";
                    if (store_ids != null && !store_ids.equals("")) {
                        // The store_ids text is spliced into the IN list, so it must already be
                        // comma-separated ids: "3,7" gives "store_id in (3,7)". Only rows with
                        // index_store 1 are listed.
                        sql = "select * from store where store_id in (" + store_ids + ") and index_store=1";
                        Cursor cursor = db.rawQuery(sql, null);
                        imagelist.clear();
                        while (cursor.moveToNext()) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            Log.i("store_id", cursor.getInt(cursor.getColumnIndex("store_id")) + "'");
                            map.put("store_id", cursor.getInt(cursor.getColumnIndex("store_id")));
                            map.put("image", cursor.getString(cursor.getColumnIndex("store_icon")));
                            String store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                            int opening_status = cursor.getInt(cursor.getColumnIndex("opening_status"));
                            // Closed stores (opening_status 0) keep their row but get a status
                            // suffix on the displayed name.
                            if (opening_status == 0) {
                                store_name = store_name + "(休息中)";
                            }
                            // Besides the adapter columns, the map keeps store_id and
                            // is_online_shop for the click listener.
                            map.put("active_id", cursor.getInt(cursor.getColumnIndex("active_id")));
                            map.put("active_title",cursor.getString(cursor.getColumnIndex("active_title")));
                            map.put("store_name", store_name);
                            map.put("store_desc", cursor.getString(cursor.getColumnIndex("store_desc")));
                            map.put("store_service", cursor.getString(cursor.getColumnIndex("store_service")));
                            map.put("is_online_shop",cursor.getInt(cursor.getColumnIndex("is_online_shop")));
                            map.put("at_1",cursor.getString(cursor.getColumnIndex("at_1")));
                            map.put("at_2",cursor.getString(cursor.getColumnIndex("at_2")));
                            map.put("at_3",cursor.getString(cursor.getColumnIndex("at_3")));
                            map.put("at_4",cursor.getString(cursor.getColumnIndex("at_4")));
                            map.put("at_5",cursor.getString(cursor.getColumnIndex("at_5")));
                            imagelist.add(map);
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {

            }
            // Runs even after a failure, so the list always reflects imagelist; the page is then
            // scrolled back to the top.
            storeListAdapter.notifyDataSetChanged();
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    };

    //activity页面回调
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the balances reflect Config after returning from any other
        // screen.
        RenderData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads the saved school, marks it changed and updates the label whether or not the
        // picker returned a result.
        default_School = Config.getDefaultSchool(this);
        school_changed = true;
        changeArea();
        super.onActivityResult(requestCode, resultCode, data);
    }
}

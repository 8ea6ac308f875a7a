/*
 * Store list for the current school, filled from a local SQLite cache that a worker thread
 * refreshes from the server. onCreate binds views and click handlers through xUtils, connects the
 * list adapter to imagelist and shows the default school's name. Each onStart marks the school as
 * changed and starts DataRunnable, which calls StoreAction.refresh and then signals data_handler.
 * On the main thread, data_handler clears imagelist and RenderData rebuilds it from the school and
 * store tables. Choosing an area returns through onActivityResult, which updates the label and the
 * change flag.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.SchoolAction;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.area.SelectAreaActivity;
import com.brivonix.bee.bee.component.FootMenu;
import com.brivonix.bee.bee.component.School;
import com.brivonix.bee.bee.component.StoreListAdapter;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.StoreDetailActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 门店列表
 */
public class OffLineActivity extends Activity {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * MainActivity switches on this value to start this activity, so it must stay distinct from
     * the other codes in that switch.
     */
    public static final int Fragment_code = 9990;

    @ViewInject(R.id.foot_menu_view)
    View foot_menu_view;

    @ViewInject(R.id.current_area)
    TextView current_area;

    /**
     * This is the adapter's backing list. Within this class it is changed only on the main thread,
     * in onCreate and the handler, so the worker never alters it under the adapter.
     */
    public ArrayList<HashMap<String, Object>> imagelist;
    private String mParam1;
    private String mParam2;
    private  GridView shop_top_menu;
    private ListView store_list;
    StoreListAdapter storeListAdapter;
    private boolean isStop = false;
    /**
     * Set on the main thread in onStart and onActivityResult and read by the background refresh,
     * which then refreshes from the server.
     */
    public boolean school_changed = false;
    /**
     * current_school_id is written on the worker just before the message is sent, so RenderData
     * queries the same school the refresh used. The list follows the stored default school, not
     * default_School.
     */
    int current_school_id;
    int default_School = 0;

    @OnClick(R.id.scan_buttom)
    public void doscan_buttomClick(View view){
        Intent intent = new Intent(this,CaptureActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.view_area)
    public void view_areaClick(View view){
        Intent intent = new Intent(this,SelectAreaActivity.class);
        startActivityForResult(intent,1);
    }

    // Refreshes the stores from the server when stale (over 300 s) or when the school changed
    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            current_school_id = Config.getDefaultSchool(OffLineActivity.this);
            // getLastgetstore is compared against seconds: with a last fetch at 1000 and now 1301,
            // 301 > 300 triggers a refresh. When the run is started from onStart, school_changed
            // is already true, so the server call happens regardless of age.
            if(( System.currentTimeMillis() / 1000L)-Config.getLastgetstore(OffLineActivity.this)>300||school_changed) {
                try {
                    try {
                        StoreAction.refresh(OffLineActivity.this,current_school_id);
                        // The flag is cleared only after a successful refresh, so a failed call is
                        // retried on the next run.
                        school_changed = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    throw e;
                }

            }
            // Rendering always follows, even when no server refresh ran, so the list is refilled
            // from the cache on the main thread.
            data_handler.sendMessage(new Message());
        }
    };

    Handler data_handler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing first keeps each render from appending a second copy of every row.
            imagelist.clear();
            try {
                RenderData();
            }catch (Exception e){
                e.printStackTrace();
            }
            return;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_offline);
        // This call must come before anything reads foot_menu_view or current_area, because it
        // fills them from the @ViewInject annotations.
        ViewUtils.inject(OffLineActivity.this);
        store_list = (ListView) findViewById(R.id.store_list);
        imagelist = new ArrayList<HashMap<String, Object>>();
        FootMenu.setViewActive(foot_menu_view,OffLineActivity.this,0);
        storeListAdapter = new StoreListAdapter(
                OffLineActivity.this, imagelist, R.layout.item_shop_store_list,
                new String[]{"store_name", "store_desc", "store_service"},
                new int[]{R.id.store_name, R.id.store_desc, R.id.store_service});

        store_list.setAdapter(storeListAdapter);

        store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String store_id = imagelist.get(position).get("store_id").toString();

                try {
                    // store_id was stored as an Integer in RenderData, so the string round trip
                    // parses back to the same id.
                    int store_id1 = Integer.parseInt(imagelist.get(position).get("store_id").toString());
                    Intent intent = new Intent(OffLineActivity.this, StoreDetailActivity.class);
                    Bundle bundleStoreDetailActivity = new Bundle();
                    bundleStoreDetailActivity.putInt("storeid", store_id1);
                    bundleStoreDetailActivity.putInt("param", 0);
                    intent.putExtras(bundleStoreDetailActivity);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // With a school id of 0 the area label is not touched.
        default_School = Config.getDefaultSchool(this);
        if(default_School!=0){
            changeArea();
        }
    }

    public void refreshData() {
        new Thread(DataRunnable).start();
    }

    public void RenderData() {
        try {
            String store_ids = "";
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(OffLineActivity.this,"beeclientuser");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // store_ids stays empty when the school has no cached row.
            Cursor schoolCursor = db.query("school",null,"school_id=?",new String[]{String.valueOf(current_school_id)},null,null,null,null);
            if (schoolCursor.moveToNext()){
                store_ids = schoolCursor.getString(schoolCursor.getColumnIndex("store_ids"));
            }
            schoolCursor.close();
            // Only stores with is_online_shop 0 or 5 that are listed for the school appear. Any
            // failure is printed and the adapter is still notified, so the list shows whatever
            // rows were added before the failure.
            String sql = "select * from store where  (is_online_shop=0 or is_online_shop=5) and store_id in ("+store_ids+")";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("store_id", cursor.getInt(cursor.getColumnIndex("store_id")));
                map.put("image", cursor.getString(cursor.getColumnIndex("store_icon")));
                String store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                int opening_status = cursor.getInt(cursor.getColumnIndex("opening_status"));
                // A store with opening_status 0 keeps its row but gets a suffix on its displayed
                // name.
                if (opening_status==0) {
                    store_name = store_name+"(休息中)";
                }
                map.put("active_id", cursor.getInt(cursor.getColumnIndex("active_id")));
                map.put("active_title", cursor.getString(cursor.getColumnIndex("active_title")));
                map.put("store_name", store_name);
                map.put("store_desc", cursor.getString(cursor.getColumnIndex("store_desc")));
                map.put("store_service", cursor.getString(cursor.getColumnIndex("store_service")));
                map.put("is_online_shop", cursor.getInt(cursor.getColumnIndex("is_online_shop")));
                map.put("at_1", cursor.getString(cursor.getColumnIndex("at_1")));
                map.put("at_2", cursor.getString(cursor.getColumnIndex("at_2")));
                map.put("at_3", cursor.getString(cursor.getColumnIndex("at_3")));
                map.put("at_4", cursor.getString(cursor.getColumnIndex("at_4")));
                map.put("at_5", cursor.getString(cursor.getColumnIndex("at_5")));
                imagelist.add(map);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        storeListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every return to the foreground, including after choosing a new area, whose
        // result arrives only after onStart.
        school_changed = true;
        refreshData();
    }

    public void changeArea(){
        School school = SchoolAction.getSchool(this,default_School);
        if (school!=null) {
            current_area.setText(school.school_name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // default_School takes whatever result code the area screen set, and changeArea then looks
        // it up as a school id.
        default_School = resultCode;
        changeArea();
        school_changed = true;
        super.onActivityResult(requestCode, resultCode, data);
    }
}

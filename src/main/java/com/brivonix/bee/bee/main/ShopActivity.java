/*
 * Shows the stores offered for the user's default school, read from a local SQLite cache on a
 * background thread. Each onStart sets school_changed and starts DataRunnable. DataRunnable may
 * first refresh the cache through StoreAction, then reads the school's store ids and the matching
 * store rows. data_handler copies those rows into imagelist on the main thread and tells
 * storeListAdapter to redraw. Tapping a row opens MainActivity for that store, the area view opens
 * SelectAreaActivity, and returning from it updates the area label and sets school_changed.
 * imagelist is shared by the load result, the adapter and the row click listener.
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
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopActivity extends Activity {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code = 8888;
    @ViewInject(R.id.current_area)
    TextView current_area;
    private GridView shop_top_menu;

    private String mParam1;
    private String mParam2;

    private View foot_menu_view;

    private boolean isStop = false;
    StoreListAdapter storeListAdapter;
    public ArrayList<HashMap<String, Object>> imagelist;
    private ListView store_list;
    /**
     * Set by onStart and onActivityResult on the main thread and cleared by DataRunnable on its
     * worker thread after a refresh.
     */
    private Spinner school;
    public boolean school_changed = false;


    /**
     * Reads the stores from the local "school" and "store" tables into a new list, which
     * data_handler puts into imagelist. It calls StoreAction.refresh first only when the cache is
     * stale or the school has changed.
     */
    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
            int current_school_id = Config.getDefaultSchool(ShopActivity.this);
            // Treats the last fetch time as seconds and the cache as stale after 300 of them. For
            // example, a last fetch at 1000 s and a current time of 1301 s gives 301 > 300, so
            // refresh runs even when school_changed is false.
            if ((System.currentTimeMillis() / 1000 - Config.getLastgetstore(ShopActivity.this) > 5 * 60) || school_changed) {
                StoreAction.refresh(ShopActivity.this, current_school_id);
                school_changed = false;
            }
            try {
                String store_ids = "";
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(ShopActivity.this, "beeclientuser");
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Only the first matching school row is read; if none matches, store_ids stays
                // empty.
                Cursor schoolCursor = db.query("school", null, "school_id=?", new String[]{String.valueOf(current_school_id)}, null, null, null, null);
                if (schoolCursor.moveToNext()) {
                    // The column's text is placed as-is inside the IN list of the next query, so
                    // it has to be a comma-separated list of ids.
                    store_ids = schoolCursor.getString(schoolCursor.getColumnIndex("store_ids"));
                }
                schoolCursor.close();

                // Keeps a store only when is_online_shop is 1 or 5 and its id is in the school's
                // store_ids.
                String sql = "select * from store where  (is_online_shop=1 or is_online_shop=5) and store_id in (" + store_ids + ")";

                Cursor cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("store_id", cursor.getInt(cursor.getColumnIndex("store_id")));
                    map.put("image", cursor.getString(cursor.getColumnIndex("store_icon")));
                    String store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                    int opening_status  = cursor.getInt(cursor.getColumnIndex("opening_status"));
                    // A store with opening_status 0 keeps its place in the list, but its displayed
                    // name gets the "(休息中)" suffix, so "A" becomes "A(休息中)".
                    if (opening_status == 0) {
                        store_name = store_name + "(休息中)";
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
                    rows.add(map);
                }
                cursor.close();


            } catch (Exception e) {
                e.printStackTrace();

            }
            // The message carries the rows to the main thread, where the adapter's list is changed.
            Message msg = new Message();
            msg.obj = rows;
            msg.setData(new Bundle());
            data_handler.sendMessage(msg);
        }

    };
    /**
     * Created during field initialization on the main thread, so its messages run there. It uses
     * only msg.obj, replacing imagelist's contents with the posted rows before notifying the
     * adapter.
     */
    Handler data_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            imagelist.clear();
            imagelist.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
            RenderData();

        }
    };

    @OnClick(R.id.doscan_buttom)
    public void doscan_buttomClick(View v) {
        Intent intent = new Intent(ShopActivity.this, CaptureActivity.class);
        startActivity(intent);

    }

    @OnClick(R.id.view_area)
    public void view_areaClick(View v) {
        Intent intent = new Intent(ShopActivity.this, SelectAreaActivity.class);
        // Request code 1; onActivityResult checks neither the request nor the result code, so any
        // return from this screen updates the label and sets school_changed.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_shop_index);
        ViewUtils.inject(this);
        store_list = (ListView) findViewById(R.id.store_list);

        // Must exist before the adapter is built below and before data_handler can receive rows.
        imagelist = new ArrayList<HashMap<String, Object>>();
        school = (Spinner) findViewById(R.id.shool);
        ArrayAdapter<CharSequence> school_adapter = ArrayAdapter.createFromResource(
                this, R.array.school, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        school_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        school.setAdapter(school_adapter);
        foot_menu_view = findViewById(R.id.foot_menu_view);
        FootMenu.setViewActive(foot_menu_view, ShopActivity.this, 1);
        // With a default school id of 0 the area label keeps its layout text.
        if (Config.getDefaultSchool(this) != 0) {
            changeArea();
        }

        store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String store_id_s = imagelist.get(position).get("store_id").toString();


                try {
                    // The id was stored as an Integer, so toString then parseInt gives back the
                    // same number. Any failure here is printed and no screen opens.
                    int store_id = Integer.parseInt(imagelist.get(position).get("store_id").toString());

                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(ShopActivity.this, MainActivity.class);
                    // MainActivity gets the GoodsListFragment code, must_login 0, the tapped store
                    // id and param 0 in these extras.
                    bundle.putInt("FragmemntID", GoodsListFragment.Fragment_code);
                    bundle.putInt("must_login", 0);
                    bundle.putInt("storeid", store_id);
                    bundle.putInt("param", 0);
                    intent.putExtras(bundle);
                    ShopActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Holds the same imagelist reference that data_handler clears and refills, so the list is
        // never replaced, only changed in place.
        storeListAdapter = new StoreListAdapter(
                this,
                imagelist,
                R.layout.item_shop_store_list,
                new String[]{"store_name", "store_desc", "store_service", "active_title"},
                new int[]{R.id.store_name, R.id.store_desc, R.id.store_service, R.id.active_title}
        );
        store_list.setAdapter(storeListAdapter);


    }


    /**
     * Sets the area label to the name of the school matching the default school id. When
     * SchoolAction returns null, the label keeps its previous text.
     */
    public void changeArea() {
        School school = SchoolAction.getSchool(this, Config.getDefaultSchool(this));
        if (school != null) {
            current_area.setText(school.school_name);
        }
    }

    /**
     * Each call starts a new thread, so calls that overlap run separate loads, and each load that
     * finishes replaces the whole list.
     */
    public void refreshData() {
        new Thread(DataRunnable).start();

    }

    /**
     * Has to run on the main thread, as it does from data_handler.
     */
    public void RenderData() {
        storeListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Setting the flag before the load makes every start skip the five-minute check and call
        // StoreAction.refresh.
        school_changed = true;
        refreshData();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Updates the label before setting the flag; the store list itself is reloaded only on the
        // next refreshData call.
        changeArea();
        school_changed = true;
        super.onActivityResult(requestCode, resultCode, data);

    }
}

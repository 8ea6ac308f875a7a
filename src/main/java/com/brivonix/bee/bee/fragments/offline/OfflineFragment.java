/*
 * Shows a list of stores read from the local SQLite database and opens a store's detail screen
 * when a row is tapped. onCreateView inflates the layout, injects annotated views, creates the
 * shared storelist and calls refreshData, which hands off to RenderData. RenderData refills
 * storelist from the store table, then rebinds the click listener and a fresh adapter on each
 * call. A Runnable and Handler pair can re-run RenderData after OfflineAction.pullAll returns,
 * unless the fragment has stopped.
 */
package com.brivonix.bee.bee.fragments.offline;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.OfflineAction;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.component.FootMenu;
import com.brivonix.bee.bee.component.StoreListAdapter;
import com.brivonix.bee.bee.shop.StoreDetailActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OfflineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OfflineFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code = 9990;
    private String mParam1;
    private String mParam2;
    private GridView shop_top_menu;
    private ListView store_list;
    @ViewInject(R.id.foot_menu_view) View foot_menu_view;


    /**
     * Both strings go into the arguments bundle rather than into fields, so the framework can
     * restore them when it re-creates the fragment through the empty constructor; onCreate reads
     * them back.
     */
    public static OfflineFragment newInstance(String param1, String param2) {
        OfflineFragment fragment = new OfflineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public OfflineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Row data shared by RenderData, the click listener and the adapter, one map per store row,
     * with store_id and active_id held as Integer. It is created in onCreateView, so RenderData
     * must not run before that.
     */
    public ArrayList<HashMap<String, Object>> storelist;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
                View view =   inflater.inflate(R.layout.fragment_offline, container, false);
        // Injection fills foot_menu_view from its ViewInject annotation; it has to happen before
        // FootMenu uses that field below.
        ViewUtils.inject(this,view);
        store_list = (ListView)view.findViewById(R.id.store_list);
        storelist = new ArrayList<HashMap<String, Object>>();

        FootMenu.setViewActive(foot_menu_view, getActivity(), 0);
        refreshData();
        return view;
    }
    public  void refreshData()
    {
        RenderData();
    }
    public void RenderData()
    {
        View view = getView();
        storelist.clear();
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity(), "beeclientuser");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Selects all columns of the stores whose is_online_shop is 0 or 5; rows with any
            // other value stay out of the list.
            Cursor cursor = db.query("store", null, "is_online_shop=? or is_online_shop=?", new String[]{ "0","5"},    null, null, null, null);
            while (cursor.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("store_id", cursor.getInt(cursor.getColumnIndex("store_id")));
                map.put("image", cursor.getString(cursor.getColumnIndex("store_icon")));
                String store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                int  opening_status = cursor.getInt(cursor.getColumnIndex("opening_status"));
                // A closed store (opening_status 0) keeps its row, but the resting suffix is
                // appended to its displayed name, so a store named A shows as A(休息中).
                if(opening_status==0){
                    store_name +="(休息中)";
                }
                map.put("active_id", cursor.getInt(cursor.getColumnIndex("active_id")));
                map.put("active_title", cursor.getString(cursor.getColumnIndex("active_title")));
                map.put("store_name",  store_name);
                map.put("store_desc", cursor.getString(cursor.getColumnIndex("store_desc")));
                map.put("store_service", cursor.getString(cursor.getColumnIndex("store_service")));
                map.put("is_online_shop", cursor.getInt(cursor.getColumnIndex("is_online_shop")));
                map.put("at_1", cursor.getString(cursor.getColumnIndex("at_1")));
                map.put("at_2", cursor.getString(cursor.getColumnIndex("at_2")));
                map.put("at_3", cursor.getString(cursor.getColumnIndex("at_3")));
                map.put("at_4", cursor.getString(cursor.getColumnIndex("at_4")));
                map.put("at_5", cursor.getString(cursor.getColumnIndex("at_5")));
                storelist.add(map);
            }
            cursor.close();
        }catch (Exception e) {
            e.printStackTrace();
        }



         store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) { //为商家一览表定义点击函数
                 String store_id_text = storelist.get(i).get("store_id").toString();
                 int store_id;
                 try {
                     store_id=  Integer.parseInt(storelist.get(i).get("store_id").toString());
                     Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
                     Bundle bundleStoreDetailActivity = new Bundle();
                     bundleStoreDetailActivity.putInt("storeid", store_id);
                     bundleStoreDetailActivity.putInt("param", 0);
                     intent.putExtras(bundleStoreDetailActivity);
                     startActivity(intent);
                 }catch (Exception e)
                 {
                     e.printStackTrace();
                 }
             }
         });

        // A new adapter is made on every call, binding store_name, store_desc and store_service to
        // the matching views in item_shop_store_list.
        StoreListAdapter simpleAdapter = new StoreListAdapter(getActivity(),
                storelist,
                R.layout.item_shop_store_list,
                new String[] {"store_name", "store_desc", "store_service"  },
                new int[]{R.id.store_name, R.id.store_desc, R.id.store_service});
        store_list.setAdapter(simpleAdapter);

    }
    /**
     * Set once onStop runs, so a pull result that arrives later does not redraw the list.
     */
    private boolean isStop = false;
    /**
     * Runs OfflineAction.pullAll and hands its int result to data_handler under the key value.
     */
    Runnable DataRunnable =new Runnable() {
        @Override
        public void run() {
            int rs = OfflineAction.pullAll();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            data_handler.sendMessage(msg);
        }
    };
    /**
     * Built with the default constructor, so its messages run on the looper of the thread that
     * constructs the fragment. The result code is read, but the list is redrawn from the database
     * whatever its value.
     */
    Handler data_handler = new  Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(!isStop) {
                int rs = msg.getData().getInt("value");
                RenderData();
            }
        }
    };

    @Override
    public void onStop() {
         super.onStop();
        isStop = true;
    }
}

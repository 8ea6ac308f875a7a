/*
 * Lists online stores from the local SQLite database as the shop home screen, with a school
 * spinner and a footer menu. onCreateView builds the views, marks footer item 1 active and calls
 * refreshData. refreshData reads the "store" table into imagelist and binds a StoreListAdapter.
 * Tapping a store replaces main_container with a GoodsListFragment for that store and adds the
 * change to the back stack. The DataRunnable and data_handler pair calls StoreAction.pullAll on a
 * thread, then re-renders unless isStop has been set by onStop.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.component.FootMenu;
import com.brivonix.bee.bee.component.StoreListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Use the {@link ShopIndexFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShopIndexFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Screen code for this fragment, distinct from GoodsListFragment's 8889.
     */
    public static final int Fragment_code = 8888;

    /**
     * Cleared when the view is created and set in onStop; data_handler checks it so a late fetch
     * does not re-render a stopped screen.
     */
    private boolean isStop = false;

    private GridView shop_top_menu;
    private ListView store_list;
    /**
     * One map per store row; its index equals the list position, which the click handler relies
     * on.
     */
    public ArrayList<HashMap<String, Object>> imagelist;
    private Spinner school;
    private View foot_menu_view;

    /**
     * Blocks on a background thread in StoreAction.pullAll; the returned count or code travels to
     * the handler under "value".
     */
    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = StoreAction.pullAll();
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            data_handler.sendMessage(msg);
        }
    };

    /**
     * Bound to the looper of the thread that created the fragment, so RenderData runs where views
     * may be changed.
     */
    Handler data_handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 页面已停止时不再刷新
            if (!isStop) {
                msg.getData().getInt("value");
                RenderData();
            }
        }
    };

    /**
     * Passes an empty bundle, so onCreate's string reads return null.
     */
    public static ShopIndexFragment newInstance() {
        ShopIndexFragment fragment = new ShopIndexFragment();

        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);

        return fragment;
    }

    public ShopIndexFragment() {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset here because returning from the back stack rebuilds the view after onStop has set
        // the flag.
        this.isStop = false;

        View view = inflater.inflate(R.layout.fragment_shop_index, container,
                false);
        store_list = (ListView) view.findViewById(R.id.store_list);

        imagelist = new ArrayList<HashMap<String, Object>>();
        school=(Spinner) view.findViewById(R.id.shool);
        ArrayAdapter<CharSequence> school_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.school, android.R.layout.simple_spinner_item);
        school_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        school.setAdapter(school_adapter);

        foot_menu_view = view.findViewById(R.id.foot_menu_view);
        // Index 1 marks this screen as active in the shared footer menu.
        FootMenu.setViewActive(foot_menu_view, getActivity(), 1);
        // Renders synchronously from the local database; no network fetch happens on this path.
        refreshData();
        return view;
    }

    public void refreshData() {
        RenderData();
    }

    public void RenderData() {
        View view = getView();
        // Cleared before refilling so repeated renders do not duplicate rows.
        imagelist.clear();
        try {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity(), "beeclientuser");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only stores with is_online_shop equal to 1 or 5 are listed; a store with 0 or 2 is
            // skipped.
            Cursor cursor = db.query("store", null, "is_online_shop=? or is_online_shop=?", new String[]{"1", "5"}, null, null, null, null);
            while (cursor.moveToNext()) {

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("store_id",cursor.getInt(cursor.getColumnIndex("store_id")));
                map.put("image",cursor.getString(cursor.getColumnIndex("store_icon")));
                String store_name = cursor.getString(cursor.getColumnIndex("store_name"));
                int opening_status=cursor.getInt(cursor.getColumnIndex("opening_status"));
                // Uses the same rule as GoodsListFragment's title: only status 0 gets the resting
                // suffix.
                if(opening_status==0){store_name=store_name+"(休息中)";}
                map.put("active_id",cursor.getInt(cursor.getColumnIndex("active_id")));
                map.put("active_title",cursor.getString(cursor.getColumnIndex("active_title")));
                map.put("store_name",store_name);
                map.put("store_desc",cursor.getString(cursor.getColumnIndex("store_desc")));
                map.put("store_service",cursor.getString(cursor.getColumnIndex("store_service")));
                map.put("is_online_shop",cursor.getInt(cursor.getColumnIndex("is_online_shop")));
                map.put("at_1",cursor.getString(cursor.getColumnIndex("at_1")));
                map.put("at_2",cursor.getString(cursor.getColumnIndex("at_2")));
                map.put("at_3",cursor.getString(cursor.getColumnIndex("at_3")));
                map.put("at_4",cursor.getString(cursor.getColumnIndex("at_4")));
                map.put("at_5",cursor.getString(cursor.getColumnIndex("at_5")));

                imagelist.add(map);
            }
            cursor.close();
        } catch (Exception e) {
            // A failed query is only printed; the rows added so far stay in the list, and the
            // adapter is still bound below.
            e.printStackTrace();
        }

        store_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                int store_id;
                String store_id_string = imagelist.get(position)
                        .get("store_id").toString();
                try {
                    // The id is stored as an Integer and parsed back from its string; a parse
                    // failure is caught and the tap is ignored.
                    store_id = Integer.parseInt(imagelist.get(position)
                            .get("store_id").toString());

                    FragmentManager fragmentManager =
                            getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    //创建具体的Fragment
                    GoodsListFragment goodsListFragment =
                            GoodsListFragment.newInstance(store_id, position);
                    //调用replace方法替换fragment
                    transaction.replace(R.id.main_container, goodsListFragment);
                    // The back stack entry lets the back button return to this list, which runs
                    // onCreateView again.
                    transaction.addToBackStack(null);
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only these four keys are bound to row views; the other map entries (image, active_id,
        // at_1 to at_5) are still passed to StoreListAdapter.
        StoreListAdapter simpleAdapter = new StoreListAdapter(getActivity(),
                imagelist, R.layout.item_shop_store_list, new String[] {"store_name","store_desc","store_service","active_title"},
                new int[] { R.id.store_name, R.id.store_desc, R.id.store_service,R.id.active_title });

        store_list.setAdapter(simpleAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read by data_handler so that results arriving after the screen stops are ignored.
        this.isStop = true;
    }

}

/*
 * Shows one store's goods as a category list beside a goods list, with a cart bar showing the unit
 * count and the total price. onCreate resets the shared MainActivity.shopingCart and binds it to
 * the store id taken from the arguments. onCreateView reads the store record through StoreAction
 * and fills the header, the action bar title and the submit button. onStart starts a background
 * thread that calls GoodsAction.pullInfo. The handler then rebuilds both lists on the main thread
 * from GoodsAction.goodsTypeMap and goodsMap. Cart totals are computed from the shared cart and
 * from prices in GoodsAction.goodsMap.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.GoodsAction;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.component.Goods;
import com.brivonix.bee.bee.component.GoodsListAdapter;
import com.brivonix.bee.bee.component.GoodsType;
import com.brivonix.bee.bee.component.ShopStore;
import com.brivonix.bee.bee.main.MainActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Use the {@link GoodsListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GoodsListFragment extends Fragment {
    public static final int Fragment_code = 8889;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Store whose goods are shown; it is also set as the cart's store id in onCreate and passed to
     * checkLogin when the order is submitted.
     */
    private int store_id;
    /**
     * Position of the store in the list it was picked from; it is only forwarded to checkLogin.
     */
    private int Dataposition;
    /**
     * Total units counted by the last showCart call; submitCart does nothing while this is zero.
     */
    private int select_goods_num = 0;
    private ListView goodslistview;
    private Button sumbit_shoping_cart_button;
    private TextView total_price;
    private TextView goods_unit;
    private ListView goodstype;
    public ShopStore storeInfo;
    /**
     * Row maps for the category list; the keys must match the from-array of the SimpleAdapter
     * built in RenderData.
     */
    public ArrayList<HashMap<String, Object>> typelist;
    public ArrayList<HashMap<String, Object>> goodslist;
    TextView active_title;// 活动标题
    View store_active;// 店铺活动框

    /**
     * Stores the id and position as arguments so they are restored if the fragment is re-created;
     * onCreate reads them back under the same keys.
     */
    public static GoodsListFragment newInstance(int store_id, int position) {
        GoodsListFragment fragment = new GoodsListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARAM1, store_id);
        bundle.putInt(ARG_PARAM2, position);
        fragment.setArguments(bundle);

        return fragment;
    }

    public GoodsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Resets the shared cart before binding it to this store's id, so each opening of a store
        // starts from the cart's reset state.
        MainActivity.shopingCart.reset();
        if (getArguments() != null) {
            store_id = getArguments().getInt(ARG_PARAM1);
            Dataposition = getArguments().getInt(ARG_PARAM2);

            MainActivity.shopingCart.setStore_id(store_id);

        }
        goodslist = new ArrayList<HashMap<String, Object>>();
        typelist = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_goods_list,
                container, false);
        String store_name;
        // Reads the store record synchronously on the UI thread; the title, icon and button logic
        // below all read storeInfo.
        storeInfo = StoreAction.getStore(getActivity(), store_id);
        try {
            active_title = (TextView) view.findViewById(R.id.active_title);// 活动标题

            TextView store_desc = (TextView) view.findViewById(R.id.store_desc);
            store_desc.setText(storeInfo.store_desc);

            TextView store_service = (TextView) view
                    .findViewById(R.id.store_service);
            store_service.setText(storeInfo.store_service);

            goodstype = (ListView) view.findViewById(R.id.goodstype);
            sumbit_shoping_cart_button = (Button) view
                    .findViewById(R.id.sumbit_shoping_cart_button);
            total_price = (TextView) view.findViewById(R.id.total_price);
            goods_unit = (TextView) view.findViewById(R.id.cart_goods_num);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // An opening_status of 0 adds the resting suffix to the title, while only status 1 keeps
        // the submit button enabled. For example, status 2 shows the plain name but still disables
        // ordering.
        if (storeInfo.opening_status == 0) {
            store_name = storeInfo.store_name + "(休息中)";
        } else {
            store_name = storeInfo.store_name;
        }

        getActivity().getActionBar().setTitle(store_name);

        ImageView shop_store_img = (ImageView) view
                .findViewById(R.id.shop_store_img);
        // Appends the store's icon path to the fixed server base; Picasso loads the image
        // asynchronously into the header view.
        Picasso.with(getActivity())
                .load("http://shop-server.example:8888" + storeInfo.store_icon)
                .into(shop_store_img);
        if (storeInfo.opening_status != 1) {
            sumbit_shoping_cart_button.setEnabled(false);
            sumbit_shoping_cart_button.setText("店铺休息中");
        }

        sumbit_shoping_cart_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCart();
            }
        });

        return view;
    }

    /**
     * Runs off the main thread. pullInfo fills GoodsAction's shared maps, then an empty message
     * tells the handler to redraw.
     */
    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            GoodsAction.pullInfo(store_id);
            Message msg = new Message();
            Bundle data = new Bundle();
            msg.setData(data);
            data_handler.sendMessage(msg);
        }
    };

    /**
     * Built along with the fragment, so it handles messages on that thread's looper, where view
     * changes are allowed.
     */
    Handler data_handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The fetch can finish after the view is gone; RenderData needs a live view to look up
            // the goods list.
            if (getView() == null) {
                return;
            }
            RenderData();
            msg.getData().getInt("value");

        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Reloads goods every time the fragment starts. showCart runs at once with whatever prices
        // GoodsAction.goodsMap already holds, before the new fetch completes.
        refreshData();
        showCart();

    }

    public void refreshData() {

        new Thread(DataRunnable).start();
    }

    /**
     * Recomputes the whole summary from the cart rather than adjusting it for the changed item.
     */
    public void changeCart(int goods_id, int position) {

        // 重新显示购物车
        showCart();
    }

    /**
     * Walks the cart map of goods id to quantity. For example, with cart {3:2, 7:0, 9:1} and
     * prices 3→4.5 and 9→10, entry 7 is skipped, the count is 3 and the total is 2×4.5+10 = 19.0.
     * A good missing from goodsMap adds to the count but not to the price.
     */
    public void showCart() {
        int len = MainActivity.shopingCart.map.size();
        // 跳过数量为0的条目
        int true_len = 0;

        float price_total = 0;
        for (int i = 0; i < len; i++) {
            int k = MainActivity.shopingCart.map.keyAt(i);
            int num = MainActivity.shopingCart.map.valueAt(i);
            if (num > 0) {
                true_len = true_len + num;
                if (GoodsAction.goodsMap.get(k) != null) {
                    price_total = (float) (price_total + (GoodsAction.goodsMap
                            .get(k).goods_price)
                            * num);
                }
            }
        }
        select_goods_num = true_len;
        // 显示购物车数据
        goods_unit.setText(true_len + "");
        // The float is concatenated, so a total such as 19 displays as "19.0".
        total_price.setText(price_total + "");
    }

    /**
     * With an empty cart the tap does nothing. Otherwise MainActivity.checkLogin receives the
     * order screen code, the store id and the position.
     */
    public void submitCart() {
        // 提交购物车
        if (select_goods_num > 0) {
            ((MainActivity) getActivity()).checkLogin(DoOrderFragment.Fragment_code,
                    store_id, Dataposition);

        }

    }

    /**
     * Rebuilds both lists from scratch; it must run after pullInfo has filled the maps and while
     * the view exists.
     */
    public void RenderData() {
        View view = getView();

        int goodstypelistlen = GoodsAction.goodsTypeMap.size();

        typelist.clear();
        for (int i = 0; i < goodstypelistlen; i++) {
            HashMap<String, Object> typemap1 = new HashMap<String, Object>();
            typemap1.clear();
            // Entries are fetched by index 0..size-1, so the type map must be keyed by consecutive
            // positions.
            GoodsType goodsType = GoodsAction.goodsTypeMap.get(i);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type_name", goodsType.goods_type_name);
            map.put("type_id", goodsType.goods_type_id);

            typelist.add(map);
        }

        int goodslistlen = GoodsAction.goodsMap.size();
        goodslist.clear();
        for (int i = 0; i < goodslistlen; i++) {
            Goods goods = GoodsAction.goodsMap.get(i);

            HashMap<String, Object> map = new HashMap<String, Object>();

            map.put("goods_id", goods.goods_id);

            // A blank image path leaves "image" unset, so the adapter gets no image value for that
            // row.
            if (!goods.goods_image.trim().equals("")) {
                Log.i("imagesurl", goods.goods_image.trim());
                map.put("image", "http://shop-server.example:8888" + goods.goods_image);
            }

            map.put("goods_name", goods.goods_name);
            map.put("goods_content", goods.goods_content);

            map.put("price", goods.goods_price);
            map.put("goods_type", goods.goods_type);
            // Stores the row index, which the adapter binds to the list_id view through the
            // from/to arrays.
            map.put("ps", i);
            goodslist.add(map);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),
                typelist, R.layout.item_shop_type_list, new String[]{
                "type_name"}, new int[]{R.id.type_name});

        // Scrolls the goods list to the first good whose goods_type equals the tapped category id.
        // For example, with goods types [5,5,8], tapping category 8 selects row 2. If no good
        // matches, the list stays where it is.
        goodstype.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                view.setSelected(true);

                int typeid = (Integer) typelist.get(position).get("type_id");

                int typeid_search;

                // 找到该分类下的第一个商品并滚动到该位置
                int goods_do_positon = -1;
                int goods_map_size = goodslist.size();
                for (int i = 0; i < goods_map_size; i++) {
                    typeid_search = (Integer) goodslist.get(i)
                            .get("goods_type");
                    if (typeid_search == typeid) {
                        goods_do_positon = i;
                        break;
                    }
                }

                // The index is either -1 or an index from the loop, so only a found match moves
                // the list.
                if ((goods_do_positon > -1) && (goods_do_positon < goods_map_size)) {
                    goodslistview.setSelection(goods_do_positon);
                }
            }

        });
        goodstype.setAdapter(simpleAdapter);

        // The category handler above reads this field at click time, after this assignment has
        // run.
        goodslistview = (ListView) view.findViewById(R.id.goodslist);

        // Receives the fragment itself rather than the activity. The five keys map in order onto
        // the five row views.
        GoodsListAdapter goodslistAdapter = new GoodsListAdapter(GoodsListFragment.this,
                goodslist, R.layout.item_shop_goods_list, new String[]{"image",
                "goods_name", "goods_content", "price", "ps"}, new int[]{
                R.id.cart_img, R.id.goods_name, R.id.goods_content,
                R.id.list_price, R.id.list_id});

        goodslistview.setAdapter(goodslistAdapter);
    }

}

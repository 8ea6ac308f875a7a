/*
 * Shows the header of one store: name, description, service text, phone, address, an optional
 * promotion and its icon image. newInstance packs the store id and a position into the arguments,
 * and onCreate reads them back. onCreateView then loads the store through StoreAction.getStore and
 * copies its fields into the inflated views.
 */
package com.brivonix.bee.bee.fragments.offline;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.component.ShopStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link OfflineStoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OfflineStoreFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private int store_id;
    TextView active_title;
    View store_active;
    private int Dataposition;
    private ListView goodslistview;
    private ListView goodstype;
    public ShopStore storeInfo;
    public static final int Fragment_code = 8890;
    TextView shoping;
    private Button sumbit_shoping_cart_button;
    private TextView total_price;
    private TextView goods_unit;
    TextView store_mobile;
    TextView store_address;

    /**
     * Both ints go into the arguments bundle so they survive re-creation; ARG_PARAM1 carries the
     * store id and ARG_PARAM2 the position.
     */
    public static OfflineStoreFragment newInstance(int store_id, int position) {
        OfflineStoreFragment fragment = new OfflineStoreFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, store_id);
        args.putInt(ARG_PARAM2, position);
        fragment.setArguments(args);
        return fragment;
    }

    public OfflineStoreFragment() {
          // Required empty public constructor
      }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            store_id = getArguments().getInt(ARG_PARAM1);
            Dataposition = getArguments().getInt(ARG_PARAM2);
        }
    }
    TextView store_name;
    public ArrayList<HashMap<String, Object>> goodslist;
    public ArrayList<HashMap<String, Object>> typelist;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_store, container, false);
        // storeInfo is dereferenced right after this call, so getStore has to return a store for
        // store_id. store_id stays at its default of 0 when no arguments were set.
        storeInfo = StoreAction.getStore( getActivity(), store_id);
        store_name = (TextView)view.findViewById(R.id.store_name);

        Log.i(" shopStore.store_id",  "" + storeInfo.store_id);
        active_title = (TextView)view.findViewById(R.id.active_title);
        store_active = view.findViewById(R.id.store_active);
        TextView store_desc = (TextView)view.findViewById(R.id.store_desc);
        TextView store_mobile = (TextView)view.findViewById(R.id.store_mobile);
        TextView store_address = (TextView)view.findViewById(R.id.store_address);
        TextView shoping = (TextView)view.findViewById(R.id.shoping);

        store_desc.setText(storeInfo.store_desc);
        TextView store_service = (TextView)view.findViewById(R.id.store_service);
        store_service.setText(storeInfo.store_service);
        goodstype = (ListView)view.findViewById(R.id.goodstype);
        sumbit_shoping_cart_button = (Button)view.findViewById(R.id.sumbit_shoping_cart_button);
        total_price = (TextView)view.findViewById(R.id.total_price);
        goods_unit = (TextView)view.findViewById(R.id.cart_goods_num);

        store_name.setText(storeInfo.store_name);
        store_mobile.setText(storeInfo.store_phone);
        store_address.setText(storeInfo.store_address);

        // The promotion row is shown only for a positive active_id. With 0 or a negative id it is
        // set to GONE, which removes it from the layout rather than just hiding it.
        if(storeInfo.active_id>0){
            store_active.setVisibility(View.VISIBLE);
            active_title.setText(storeInfo.active_title);
        }
        else{
            store_active.setVisibility(View.GONE);
        }

        // The action bar title gets the resting suffix when opening_status is 0, as the store list
        // does for closed stores; the store_name view above keeps the plain name.
        String store_name_tt = storeInfo.store_name;
        if(storeInfo.opening_status==0){
            store_name_tt +="(休息中)";
        }

        getActivity().getActionBar().setTitle(store_name_tt);
        // store_icon is appended as is to the fixed host prefix, so it has to supply the path part
        // of the URL. Picasso loads the image in the background and fills img when done.
        String store_banner = "http://images.example:8888"+storeInfo.store_icon;
        ImageView img = (ImageView)view.findViewById(R.id.shop_store_img);
        Picasso.with(getActivity())
                .load(store_banner)
                .into(img);

        return view ;
    }



}

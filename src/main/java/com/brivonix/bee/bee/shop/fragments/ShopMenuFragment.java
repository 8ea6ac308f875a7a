/*
 * Builds a three-column footer grid of three image tiles and selects the tile at the position
 * passed to newInstance. newInstance stores that position in the argument Bundle, onCreate reads
 * it back into menu_ps, and onCreateView binds the tiles through a SimpleAdapter and attaches the
 * tap handler. A tap on any tile opens MainActivity unless the hosting activity is already exactly
 * MainActivity.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ShopMenuFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Grid position to select once the adapter is set. It stays 0 when the fragment has no
     * arguments.
     */
    private int menu_ps;
    private String mParam2;
    GridView gridView_foot_menu;

    public ShopMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param menu_ps Selected menu position.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShopMenuFragment.
     */
    public static ShopMenuFragment newInstance(int menu_ps, String param2) {
        ShopMenuFragment fragment = new ShopMenuFragment();
        Bundle args = new Bundle();
        // The values travel in the argument Bundle rather than in fields, so the framework can
        // restore them after it recreates the fragment through the empty constructor.
        args.putInt(ARG_PARAM1, menu_ps);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields keep their defaults: 0 and null.
        if (getArguments() != null) {
            menu_ps = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_menu, container, false);
        gridView_foot_menu = (GridView) view.findViewById(R.id.gridView_foot_menu);
        // Three columns for three tiles, so the footer is a single row.
        gridView_foot_menu.setNumColumns(3);
        //首页导航
        ArrayList<HashMap<String, Object>> shop_main_top = new ArrayList<HashMap<String, Object>>();
        // Each row map holds only the "image" key, which the adapter's from/to arrays bind to
        // shop_menu_img. The Integer drawable id is set as that image's resource.
        HashMap<String,Object> map_top_1 = new HashMap<String,Object>();
        map_top_1.put("image",R.drawable.foot_menu_2);
        shop_main_top.add(map_top_1);
        HashMap<String,Object> map_top_2 = new HashMap<String,Object>();
        map_top_2.put("image",R.drawable.foot_menu_3);
        shop_main_top.add(map_top_2);
        HashMap<String,Object> map_top_3 = new HashMap<String,Object>();
        map_top_3.put("image",R.drawable.foot_menu_4);
        shop_main_top.add(map_top_3);
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), shop_main_top,
                R.layout.item_shop_menu, new String[]{"image"},
                new int[]{R.id.shop_menu_img});

        Log.i("menu_psmenu_ps", menu_ps + "");
        gridView_foot_menu.setAdapter(simpleAdapter);
        // This runs after setAdapter because a selection needs the items to exist.
        gridView_foot_menu.setSelection(menu_ps);

        gridView_foot_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 run the same branch. Any other position does nothing.
                switch (position) {

                    case 0:
                        // Class.equals matches only MainActivity itself, so a subclass of it as
                        // host would still start a new MainActivity.
                        if (!getActivity().getClass().equals(MainActivity.class)) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        }
                        break;

                    case 1:
                        if (!getActivity().getClass().equals(MainActivity.class)) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case 2:
                        if (!getActivity().getClass().equals(MainActivity.class)) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                        }
                        break;

                }
            }
        });
        return view;
    }

}

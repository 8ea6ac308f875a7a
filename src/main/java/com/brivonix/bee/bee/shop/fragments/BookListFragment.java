/*
 * Lists a member's bookings and opens one in BookInfoFragment when it is tapped. onCreateView
 * binds the list to a BookListAdapter over imagelist and starts a load. The worker thread fills
 * the static BookAction.bookMap, and data_handler then copies each Book into a row map on the
 * thread that built the fragment. Tapping a row replaces the main container with the detail
 * fragment and adds that change to the back stack.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.BookAction;
import com.brivonix.bee.bee.component.Book;
import com.brivonix.bee.bee.component.BookListAdapter;
import com.brivonix.bee.bee.component.FootMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BookListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BookListFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code = 109;

    /**
     * Read from the arguments in onCreate and passed both to the list pull and to the detail
     * fragment.
     */
    private int member_id;
    private String mParam2;

    private ListView book_list;
    private View foot_menu_view;
    BookListAdapter simpleAdapter;
    /**
     * The adapter holds this same list object, so RenderData adds rows here and then notifies the
     * adapter instead of creating a new one.
     */
    ArrayList<HashMap<String, Object>> imagelist;
    private boolean isStop = false;

    public BookListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param member_id id of the member whose bookings are listed.
     * @param param2    Parameter 2.
     * @return A new instance of fragment BookListFragment.
     */
    public static BookListFragment newInstance(int member_id, String param2) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, member_id);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            member_id = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        isStop=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_book_list, container, false);
        book_list=(ListView)view.findViewById(R.id.book_list);
        foot_menu_view=view.findViewById(R.id.foot_menu_view);
        FootMenu.setViewActive(foot_menu_view,getActivity(),2);

        imagelist = new ArrayList<HashMap<String, Object>>();// 生成适配器的ImageItem
        // <====> 动态数组的元素，两者一一对应
        simpleAdapter = new BookListAdapter(getActivity(), imagelist,
                R.layout.item_shop_book_list, new String[]{"store_name",
                "booking_price","booking_create_time","booking_id","status_name","pay_method_name","pay_status_name","payinfo"}, new int[]{
                R.id.store_name, R.id.booking_price,
                R.id.booking_create_time,R.id.booking_id,R.id.status_name
                ,R.id.pay_method_name,R.id.pay_status_name,R.id.payinfo});
        book_list.setAdapter(simpleAdapter);
        book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row position is used as the key into BookAction.bookMap, which matches the
                // index order in which RenderData added the rows.
                int booking_id = BookAction.bookMap.get(position).booking_id;
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                BookInfoFragment bookInfoFragment = BookInfoFragment.newInstance(booking_id,member_id);
                transaction.replace(R.id.main_container, bookInfoFragment);
                // Keeps the list on the back stack so that Back returns to it instead of leaving
                // the activity.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        refreshView();
        return view;
    }

    /**
     * Loads on a new thread each time; results reach the UI only through data_handler.
     */
    public void refreshView() {
        new Thread(DataRunnable).start();

    }

    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            // Empties the shared bookMap before pulling, so it holds only this member's latest
            // result when rendering begins.
            BookAction.bookMap.clear();
            int rs= BookAction.pullBookList(member_id);
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putInt("value", rs);
            msg.setData(b);
            data_handler.sendMessage(msg);
        }
    };

    /**
     * Runs on the thread that constructed the fragment, so it can update the adapter. It renders
     * for any result value, reading whatever the worker left in bookMap.
     */
    Handler data_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            RenderData();

        }
    };

    /**
     * Copies bookMap entries 0 to size-1 into row maps under the adapter's key names, then
     * notifies the adapter. The image and booking_phone keys are stored but are not among the
     * bound keys. Each call appends its rows to imagelist.
     */
    public void RenderData() {
        HashMap<String, Object> map;
        int datalen= BookAction.bookMap.size();
        for(int i=0;i<datalen;i++){
            map = new HashMap<String, Object>();
            map.clear();
            Book book=BookAction.bookMap.get(i);
            map.put("booking_id", book.booking_id);
            map.put("image", book.store_image);
            map.put("booking_phone", book.booking_phone);
            map.put("booking_price", book.booking_price);
            map.put("store_name", book.store_name);
            map.put("pay_method_name", book.pay_method_name);
            map.put("pay_status_name", book.pay_status_name);
            map.put("status_name", book.status_name);
            map.put("payinfo", book.payinfo);
            map.put("booking_create_time",book.booking_create_time
            );
            imagelist.add(map);
        }
        simpleAdapter.notifyDataSetChanged();
    }
}

/*
 * Shows one booking with its address, contact, progress icons and goods list, and lets the user
 * cancel it or confirm it. Loading and status changes each run on a new worker thread, which calls
 * BookAction and posts an int result in the "value" key to a Handler. Those handlers re-render or
 * show a toast only when the result is positive. A successful status change triggers refreshView
 * again, so the screen is redrawn from freshly loaded data. The book field is shared: DataRunnable
 * writes it on the worker thread and RenderData reads it after data_handler delivers the message.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.BookAction;
import com.brivonix.bee.bee.component.Book;
import com.brivonix.bee.bee.component.BookGoods;
import com.brivonix.bee.bee.component.OrderListView;
import com.brivonix.bee.bee.main.Config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ShopOrderSucFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShopOrderSucFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Taken from the arguments. book_id drives both the load and the status changes, but member_id
     * is used only by the load; the buttons pass Config.getUserId() instead.
     */
    private int book_id;
    private int member_id;

    /**
     * Null until the first load returns a booking with a positive booking_id. RenderData assumes
     * it has been set.
     */
    private Book book;
    private OrderListView order_list;
    private TextView booking_address, booking_phone, booking_link_name,
            total_price, cart_goods_num, book_status_title, book_status_msg,
            book_status_text_2, book_status_text_3;
    private Button button_cannel, button_confirm;
    private ImageView book_status_2, book_status_3, book_status_4, imageOrderRsimg;


    public ShopOrderSucFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param bookid Order id.
     * @param member_id Member id.
     * @return A new instance of fragment ShopOrderSucFragment.
     */
    public static ShopOrderSucFragment newInstance(int bookid, int member_id) {
        ShopOrderSucFragment fragment = new ShopOrderSucFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, bookid);
        args.putInt(ARG_PARAM2, member_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book_id = getArguments().getInt(ARG_PARAM1);
            member_id = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_order_suc, container, false);
        order_list = (OrderListView) view.findViewById(R.id.order_list);
        booking_address = (TextView) view.findViewById(R.id.booking_address);
        booking_phone = (TextView) view.findViewById(R.id.booking_phone);
        booking_link_name = (TextView) view.findViewById(R.id.booking_link_name);
        total_price = (TextView) view.findViewById(R.id.total_price);
        cart_goods_num = (TextView) view.findViewById(R.id.cart_goods_num);
        button_cannel = (Button) view.findViewById(R.id.button_cannel);
        button_confirm = (Button) view.findViewById(R.id.button_confirm);
        book_status_2 = (ImageView) view.findViewById(R.id.book_status_2);
        book_status_3 = (ImageView) view.findViewById(R.id.book_status_3);
        book_status_4 = (ImageView) view.findViewById(R.id.book_status_4);
        book_status_title= (TextView) view.findViewById(R.id.book_status_title);
        book_status_msg= (TextView) view.findViewById(R.id.book_status_msg);
        book_status_text_2= (TextView) view.findViewById(R.id.book_status_text_2);
        book_status_text_3= (TextView) view.findViewById(R.id.book_status_text_3);
        imageOrderRsimg= (ImageView) view.findViewById(R.id.imageOrderRsimg);

        // Status -1 is the value RenderData draws as the failed state, with the fail icon and no
        // buttons.
        button_cannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBookStatus(book_id, Config.getUserId(), -1);
            }
        });
        // Status 4 is the last stage RenderData draws, with every step icon filled and both
        // buttons hidden.
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBookStatus(book_id, Config.getUserId(), 4);
            }
        });
        // Started only after every view is looked up, because RenderData writes to all of them
        // when the result arrives.
        refreshView();


        return view;
    }


    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the fragment. For example, if changeStatus returns 1, it starts a reload and
     * shows the success toast. A return of 0 or less shows only the failure toast and leaves the
     * screen as it was.
     */
    Handler BookStatushandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();

            int rs = b.getInt("value");
            // Once the fragment is detached, getActivity() is null. Returning here avoids building
            // a toast or reloading for a screen that is gone.
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {
                refreshView();
                Toast.makeText(getActivity(), "修改订单成功", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), "修改订单失败", Toast.LENGTH_LONG).show();
            }

        }

    };

    /**
     * Each call starts its own thread, and nothing stops two taps from running two requests at
     * once.
     */
    public void changeBookStatus(int book_id, int member_id, int status) {
        new Thread(new BookStatusRun(book_id, member_id, status)).start();
    }

    /**
     * Copies its arguments so the worker uses the values from the click. Its fields shadow the
     * fragment's book_id and member_id.
     */
    class BookStatusRun implements Runnable {

        int book_id;
        int member_id;
        int status;

        BookStatusRun(int book_id, int member_id, int status) {
            this.book_id = book_id;
            this.member_id = member_id;
            this.status = status;
        }

        @Override
        public void run() {
            // The network or storage call runs off the handler thread. Only its int result crosses
            // back, inside the message Bundle.
            int rs = BookAction.changeStatus(book_id, member_id, status);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            BookStatushandler.sendMessage(msg);

        }

    }


    /**
     * Each call starts a new thread running the same DataRunnable instance.
     */
    public void refreshView() {
        new Thread(DataRunnable).start();
    }

    Runnable DataRunnable = new Runnable() {

        @Override
        public void run() {
            // Stays 0 unless a booking with a positive id loads, so data_handler skips rendering
            // and the previous render stays on screen.
            int rs = 0;
            // Writes the shared book field from the worker thread, and only with a loaded booking, so
            // an overlapping failed load cannot clear it. RenderData reads it later on the handler
            // thread, after data_handler receives the message.
            Book loaded = BookAction.pullBookInfo(member_id, book_id);
            if (loaded != null && loaded.booking_id > 0) {
                book = loaded;
                // The booking id doubles as the success flag. For example, id 57 is sent as 57 and
                // triggers RenderData, while id 0 is sent as 0 and is ignored.
                rs = loaded.booking_id;
            }
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("value", rs);
            msg.setData(b);
            data_handler.sendMessage(msg);
        }

    };

    /**
     * Renders only for a positive value, so RenderData never runs before book has been assigned.
     * The detach check matches the one in BookStatushandler.
     */
    Handler data_handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {
                RenderData();
            }

        }
    };

    /**
     * Must run on the thread that owns the views, after onCreateView and after book is set. The
     * status blocks are separate ifs, but they compare against distinct constants, so at most one
     * runs. A status outside -1 to 4 changes only the text fields and the goods list.
     */
    public void RenderData() {


        booking_address.setText(book.booking_address);
        booking_phone.setText(book.booking_phone);
        booking_link_name.setText(book.booking_link_name);

        // Failed booking: the middle steps are hidden, the last step shows the fail icon, and
        // neither action is offered.
        if (book.booking_status == -1) {
            imageOrderRsimg.setBackgroundResource(R.drawable.fail);
            book_status_2.setVisibility(View.INVISIBLE);
            book_status_3.setVisibility(View.INVISIBLE);
            book_status_4.setImageResource(R.drawable.fail);
            button_cannel.setVisibility(View.GONE);
            button_confirm.setVisibility(View.GONE);
            book_status_title.setText(R.string.book_status_string_l1);
            book_status_msg.setText(R.string.book_status_string_msg_l1);
            book_status_text_2.setVisibility(View.INVISIBLE);
            book_status_text_3.setVisibility(View.INVISIBLE);
        }

        // Pending booking: the icons for steps 2 to 4 are drawn unfilled, and only cancel is
        // offered.
        if (book.booking_status == 0) {

            book_status_2.setImageResource(R.drawable.book_22);
            book_status_2.invalidate();
            book_status_3.setImageResource(R.drawable.book_32);
            book_status_3.invalidate();
            book_status_4.setImageResource(R.drawable.book_42);
            book_status_4.invalidate();
            book_status_title.setText(R.string.book_status_string_0);
            book_status_msg.setText(R.string.book_status_string_msg0);
            button_cannel.setVisibility(View.VISIBLE);
            button_confirm.setVisibility(View.GONE);
        }

        // Step 2 is filled; no action is offered.
        if (book.booking_status == 1) {

            book_status_2.setImageResource(R.drawable.book_2);
            book_status_2.invalidate();
            book_status_3.setImageResource(R.drawable.book_32);
            book_status_3.invalidate();
            book_status_4.setImageResource(R.drawable.book_42);
            book_status_4.invalidate();
            book_status_title.setText(R.string.book_status_string_1);
            book_status_msg.setText(R.string.book_status_string_msg1);
            button_cannel.setVisibility(View.GONE);
            button_confirm.setVisibility(View.GONE);
        }


        // Steps 2 and 3 are filled, and confirm is the only action, which sends status 4.
        if (book.booking_status == 2) {

            book_status_2.setImageResource(R.drawable.book_2);
            book_status_2.invalidate();
            book_status_3.setImageResource(R.drawable.book_3);
            book_status_3.invalidate();
            book_status_4.setImageResource(R.drawable.book_42);
            book_status_4.invalidate();
            book_status_title.setText(R.string.book_status_string_2);
            book_status_msg.setText(R.string.book_status_string_msg2);
            button_cannel.setVisibility(View.GONE);
            button_confirm.setVisibility(View.VISIBLE);

        }
        // Draws exactly as status 2, with the same icons, texts and confirm button.
        if (book.booking_status == 3) {

            book_status_2.setImageResource(R.drawable.book_2);
            book_status_2.invalidate();
            book_status_3.setImageResource(R.drawable.book_3);
            book_status_3.invalidate();
            book_status_4.setImageResource(R.drawable.book_42);
            book_status_4.invalidate();
            book_status_title.setText(R.string.book_status_string_2);
            book_status_msg.setText(R.string.book_status_string_msg2);
            button_cannel.setVisibility(View.GONE);
            button_confirm.setVisibility(View.VISIBLE);

        }


        // Every step is filled and no action remains.
        if (book.booking_status == 4) {

            book_status_2.setImageResource(R.drawable.book_2);
            book_status_2.invalidate();
            book_status_3.setImageResource(R.drawable.book_3);
            book_status_3.invalidate();
            book_status_4.setImageResource(R.drawable.book_4);
            book_status_4.invalidate();
            book_status_title.setText(R.string.book_status_string_3);
            book_status_msg.setText(R.string.book_status_string_msg3);
            button_cannel.setVisibility(View.GONE);
            button_confirm.setVisibility(View.GONE);
        }


        /**--订单商品列表--**/
        //存放列表项的列表
        ArrayList<HashMap<String, Object>> imagelist = new ArrayList<HashMap<String, Object>>();
        // The list is built fresh on each render, so goods from an earlier render do not
        // accumulate.
        imagelist.clear();
        //创建Map对象
        HashMap<String, Object> map;
        // The loop bound comes from getGoodsNum(), so get(i) requires bookGoodsList to hold at
        // least that many entries.
        int bookGoodsMapdatalen = book.getGoodsNum();
        for (int i = 0; i < bookGoodsMapdatalen; i++) {
            map = new HashMap<String, Object>();
            map.clear();
            BookGoods bookGoods = book.bookGoodsList.get(i);
            map.put("booking_goods_id", bookGoods
                    .booking_goods_id);
            map.put("booking_goods_name", bookGoods
                    .booking_goods_name);
            // The stored price is the line total. For example, a unit price of 12 with a quantity
            // of 3 is shown as 36.
            map.put("booking_goods_price", bookGoods
                    .booking_goods_price * bookGoods.booking_goods_num);
            map.put("booking_goods_num", bookGoods
                    .booking_goods_num);
            map.put("booking_goods_goods", bookGoods
                    .booking_goods_goods);
            //执行将map对象添加到列表
            imagelist.add(map);
        }

        //创建适配器，将map中的数据加载到适配器
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), imagelist, R.layout.item_shop_bookgoods_list, new String[]{"booking_goods_price", "booking_goods_name", "booking_goods_num"}, new int[]{R.id.booking_goods_price, R.id.booking_goods_name, R.id.booking_goods_num});

        // Only the price, name and quantity keys are bound to views. The id and
        // "booking_goods_goods" entries are stored in each map but not displayed.
        order_list.setAdapter(simpleAdapter);


    }


}

/*
 * Shows one booking's details and lets the user cancel, confirm or pay for it. newInstance stores
 * the booking and member ids as arguments, onCreate reads them back, and onCreateView binds the
 * views and starts a load. Loading and status changes each run on a new worker thread that calls
 * BookAction and posts an int result in a Bundle under "value" to a Handler. That Handler runs on
 * the thread that built the fragment, checks that the fragment is still attached, and then renders
 * or reloads. The loaded Book is the state shared between the worker and RenderData.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.Fragment;
import android.content.Intent;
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
import com.brivonix.bee.bee.shop.OnlinePayActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BookInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BookInfoFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code = 108;

    /**
     * Set from the arguments in onCreate; stays 0 when the fragment was created without arguments.
     */
    private int book_id;
    private int member_id;

    private OrderListView order_list;
    private TextView booking_address;
    private TextView booking_phone;
    private TextView total_price;
    private TextView cart_goods_num;
    private Button button_cannel;
    private Button button_confirm;
    private Button button_pay;
    /**
     * Formats prices with a yuan sign, digit grouping and two decimals, so 1234.5 becomes
     * ¥1,234.50 and 0 becomes ¥0.00.
     */
    DecimalFormat formatter = new DecimalFormat("¥###,##0.00");
    private ImageView book_status_2;
    private ImageView book_status_3;
    private ImageView book_status_4;
    private TextView book_status_title;
    private TextView booking_link_name;
    private TextView book_status_msg;
    private TextView book_status_text_2;
    private TextView book_status_text_3;
    private ImageView imageOrderRsimg;

    /**
     * These four fields are filled by ViewUtils.inject in onCreateView rather than by
     * findViewById, so they are null until that call.
     */
    @ViewInject(R.id.pay_method_name)
    TextView pay_method_name;

    @ViewInject(R.id.pay_status_name)
    TextView pay_status_name;

    @ViewInject(R.id.booking_price)
    TextView booking_price;

    @ViewInject(R.id.booking_create_time)
    TextView booking_create_time;

    private Book book;


    public BookInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param book_id   id of the booking to show.
     * @param member_id id of the member owning the booking.
     * @return A new instance of fragment BookInfoFragment.
     */
    public static BookInfoFragment newInstance(int book_id, int member_id) {
        // The ids go into arguments rather than constructor parameters so they are restored when
        // the system recreates the fragment through the empty constructor.
        BookInfoFragment fragment = new BookInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, book_id);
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
        View view = inflater.inflate(R.layout.fragment_book_info, container, false);
        // Must run after inflation, because it looks up the annotated ids inside this view.
        ViewUtils.inject(this, view);
        order_list = (OrderListView) view.findViewById(R.id.order_list);
        booking_address = (TextView) view.findViewById(R.id.booking_address);
        booking_phone = (TextView) view.findViewById(R.id.booking_phone);
        total_price = (TextView) view.findViewById(R.id.total_price);
        cart_goods_num = (TextView) view.findViewById(R.id.cart_goods_num);
        button_cannel = (Button) view.findViewById(R.id.button_cannel);
        button_confirm = (Button) view.findViewById(R.id.button_confirm);
        book_status_2 = (ImageView) view.findViewById(R.id.book_status_2);
        book_status_3 = (ImageView) view.findViewById(R.id.book_status_3);
        book_status_4 = (ImageView) view.findViewById(R.id.book_status_4);
        book_status_title = (TextView) view.findViewById(R.id.book_status_title);
        book_status_msg = (TextView) view.findViewById(R.id.book_status_msg);
        book_status_text_2 = (TextView) view.findViewById(R.id.book_status_text_2);
        book_status_text_3 = (TextView) view.findViewById(R.id.book_status_text_3);
        imageOrderRsimg = (ImageView) view.findViewById(R.id.imageOrderRsimg);
        button_pay = (Button) view.findViewById(R.id.button_pay);


        // Cancel requests status -1 and confirm requests status 4. Both use this booking and the
        // id from Config.getUserId(), not the member_id argument.
        button_cannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeBookStatus(book_id, Config.getUserId(), -1);
            }
        });
        button_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeBookStatus(book_id, Config.getUserId(), 4);
            }
        });
        // The first load starts here, after every view field is bound, because RenderData writes
        // into those fields.
        refreshView();
        return view;
    }

    /**
     * Returns at once; the result arrives later through BookStatushandler.
     */
    public void changeBookStatus(int book_id, int member_id, int status) {
        new Thread(new BookStatusRun(book_id, member_id, status)).start();
    }

    /**
     * A Handler built with no Looper binds to the thread that constructs the fragment, so
     * handleMessage runs there and may touch views. A positive result reloads the booking so the
     * new status is drawn, and shows a success toast. Zero or a negative result shows a failure
     * toast.
     */
    Handler BookStatushandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            int rs = b.getInt("value");
            // A detached fragment has no activity to build toasts or read resources from, so a
            // late result is dropped.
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
     * Each call starts its own thread, and whichever result message arrives last decides what is
     * shown.
     */
    public void refreshView() {
        new Thread(DataRunnable).start();
    }


    Runnable DataRunnable = new Runnable() {
        @Override
        public void run() {
            // Written on a worker thread, only with a loaded booking, and read by RenderData on the UI
            // thread; the message send below orders the write before the read.
            Book loaded = BookAction.pullBookInfo(member_id, book_id);
            int rs = 0;
            // A null result or a booking_id of 0 or less leaves book unchanged and sends 0, so
            // nothing is rendered.
            if (loaded != null && loaded.booking_id > 0) {
                book = loaded;
                rs = loaded.booking_id;
            }
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putInt("value", rs);
            msg.setData(b);
            data_handler.sendMessage(msg);
        }
    };

    /**
     * Renders only for a positive result on an attached fragment; RenderData relies on the worker
     * having set book.
     */
    Handler data_handler = new Handler() {
        @Override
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
     * Fills the header fields, then sets the progress icons, texts and buttons from
     * booking_status, then rebuilds the goods list. The status checks are separate ifs, so a
     * status outside -1 to 4 leaves those views as the layout or an earlier render left them.
     */
    public void RenderData() {
        booking_address.setText(book.booking_address);
        booking_phone.setText(book.booking_phone);
        booking_price.setText(formatter.format(book.booking_price));
        pay_method_name.setText(book.pay_method_name);
        pay_status_name.setText(book.pay_status_name);
        booking_create_time.setText(book.booking_create_time);

        // Status -1 hides the middle two steps and their labels, puts the fail image on the last
        // step and removes both action buttons.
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
        // Status 0 puts every step on its second image and hides confirm; what is shown instead
        // depends on payment.
        if (book.booking_status == 0) {
            book_status_2.setImageResource(R.drawable.book_22);
            book_status_2.invalidate();
            book_status_3.setImageResource(R.drawable.book_32);
            book_status_3.invalidate();
            book_status_4.setImageResource(R.drawable.book_42);
            book_status_4.invalidate();
            book_status_title.setText(R.string.book_status_string_0);

            button_confirm.setVisibility(View.GONE);

            // With pay method 3 and pay status 0, cancel is hidden, a red unpaid message is shown,
            // and the pay button opens OnlinePayActivity with the booking id under "bookid". Any
            // other combination shows cancel and the ordinary status-0 message.
            if(book.booking_pay_method==3&&book.booking_pay_status==0){
                button_cannel.setVisibility(View.GONE);
                button_pay.setVisibility(View.VISIBLE);
                book_status_msg.setText(R.string.book_status_string_nopay);
                book_status_msg.setTextColor(getResources().getColor(R.color.red));
                button_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), OnlinePayActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("bookid", book.booking_id);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }else{
                button_cannel.setVisibility(View.VISIBLE);
                book_status_msg.setText(R.string.book_status_string_msg0);
            }
        }
        // Status 1 marks the second step done and shows neither action button.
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
        // Status 2 and status 3 are drawn the same way: two steps done, the same title and
        // message, and only confirm visible, which sends status 4.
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
        // Status 4 marks all three steps done and removes both buttons.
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

        // 生成适配器的ImageItem <====> 动态数组的元素，两者一一对应
        ArrayList<HashMap<String, Object>> imagelist = new ArrayList<HashMap<String, Object>>();
        imagelist.clear();
        // Rows come from the first getGoodsNum() entries of bookGoodsList, with one map per goods
        // line.
        int bookGoodsMapdatalen = book.getGoodsNum();
        HashMap<String, Object> map;
        for (int i = 0; i < bookGoodsMapdatalen; i++) {
            map = new HashMap<String, Object>();
            map.clear();
            BookGoods bookGoods = book.bookGoodsList.get(i);
            map.put("booking_goods_id", bookGoods.booking_goods_id);
            map.put("booking_goods_name", bookGoods.booking_goods_name);
            // Stores the line total, not the unit price; for example, a unit price of 12.5 with
            // quantity 3 is stored as 37.5.
            map.put("booking_goods_price", bookGoods.booking_goods_price * bookGoods.booking_goods_num);
            map.put("booking_goods_num", bookGoods.booking_goods_num);
            map.put("booking_goods_goods", bookGoods.booking_goods_goods);
            imagelist.add(map);
        }
        // Pairs the keys with item views by array position: price, name, quantity. The id and
        // goods keys are stored in each map but not bound here.
        int[] resource = {R.id.booking_goods_price, R.id.booking_goods_name, R.id.booking_goods_num};// 对应view里的id
        String[] from = {"booking_goods_price", "booking_goods_name", "booking_goods_num"// 控件的来源
        };
        // A new adapter is set on every render, so the list shows only the latest load.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), imagelist, R.layout.item_shop_bookgoods_list, from, resource);
        order_list.setAdapter(simpleAdapter);
    }

    /**
     * Copies the request values when it is created, so each thread sends exactly the status it was
     * started with. It then posts the BookAction.changeStatus result to BookStatushandler under
     * "value".
     */
    class BookStatusRun implements Runnable {
        int book_id = 0;
        int member_id = 0;
        int status = 0;

        BookStatusRun(int book_id, int member_id, int status) {
            this.book_id = book_id;
            this.member_id = member_id;
            this.status = status;
        }

        public void run() {
            int rs = BookAction.changeStatus(book_id, member_id, status);
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putInt("value", rs);
            msg.setData(b);
            BookStatushandler.sendMessage(msg);
        }
    }
}

/*
 * A checkout screen that turns the shared cart MainActivity.shopingCart into an order for the
 * store whose id arrives in the arguments. onCreateView binds the form, loads storeInfo, wires the
 * pay-method radios and the red-cash checkbox, and totals the cart through numCart into
 * price_total, which the red-cash listener and showdiscount then read. onStart refreshes the
 * account on a worker thread, and accountHandler then calls renderData to fill the goods list and
 * balances. Submitting copies the form into the cart and posts the server result to
 * submitCarthandler on a worker thread, except that pay method 1 first asks for a password through
 * alertDialog.
 */
package com.brivonix.bee.bee.shop.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.GoodsAction;
import com.brivonix.bee.bee.action.ShopCartAction;
import com.brivonix.bee.bee.action.StoreAction;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.component.Goods;
import com.brivonix.bee.bee.component.NestRadioGroup;
import com.brivonix.bee.bee.component.OrderListView;
import com.brivonix.bee.bee.component.ShopStore;
import com.brivonix.bee.bee.component.ShopingCart;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.tools.Progressing;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {@link DoOrderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DoOrderFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final int Fragment_code=150;
    /**
     * Read from ARG_PARAM1 in onCreate; it stays 0 when no arguments were set, and onCreateView
     * looks up storeInfo with it.
     */
    private int store_id;
    private String mParam2;
    /**
     * Sum of the positive quantities in the cart, set by numCart.
     */
    private int select_goods_num;
    private Button shoping_cart_button;

    private OrderListView order_list; //订单显示
    private EditText booking_address; //配送地址
    private EditText booking_phone;   //手机号码
    private EditText booking_link_name; //联系人
    private TextView total_price;  //总共价钱
    private TextView cart_goods_num; //购物车商品数量
    private RadioButton pay_real_cash; //现金支付
    private RadioButton pay_by_bee; //蜂蜜支付
    private RadioButton pay_online; //在线支付
    private NestRadioGroup pay_method; //支付方式选择
    /**
     * Holds 0 for real cash, 1 for pay_by_bee and 3 for online. The radio listener sets it, and
     * submitCart sets it again from the checked button before sending.
     */
    private int PayMethod=0; //支付方式
    /**
     * Created anew in each getAccountMsg call and cancelled in accountHandler, so accountHandler
     * must only run after getAccountMsg has assigned it.
     */
    Progressing dialog;

    /**
     * One field, built in onCreateView, serves as the view of alertDialog for every showing;
     * submitCart clears it before each show.
     */
    private EditText password_text;

    private TextView red_cash_var; //红包
    TextView show_my_cr_cash; //饭卡余额

    /**
     * Built once in onCreateView and shown only by submitCart when PayMethod is 1.
     */
    AlertDialog alertDialog;

    /**
     * Read from ARG_PARAM2 in onCreate.
     */
    private int Dataposition; //style参数
    CheckBox use_red_cash; //是否使用红包
    View red_cash; //红包
    View store_active;
    /**
     * Loaded in onCreateView; active_id, active_method, active_min_cash and active_rate drive the
     * promotion views, and active_id is copied into the cart on submit.
     */
    public  ShopStore storeInfo;
    boolean ischecked=false;
    /**
     * Mirrors the use_red_cash checkbox; submitCart copies it into the cart.
     */
    boolean is_red_cash_pay=false;

    /**
     * These annotated fields are filled only by ViewUtils.inject in onCreateView and are null
     * before that call.
     */
    @ViewInject(R.id.bee_apply_notice)
    View bee_apply_notice;
    @ViewInject(R.id.discount_show)
    View discount_show;
    @ViewInject(R.id.discount_text)
    TextView discount_text;
    @ViewInject(R.id.online_delivery_active_img)
    ImageView online_delivery_active_img;
    @ViewInject(R.id.online_delivery_active)
    TextView online_delivery_active;
    @ViewInject(R.id.online_pay_active_img)
    ImageView online_pay_active_img;
    @ViewInject(R.id.online_pay_active)
    TextView online_pay_active;
    @ViewInject(R.id.online_fanka_active_img)
    ImageView online_fanka_active_img;
    @ViewInject(R.id.online_fanka_active)
    TextView online_fanka_active;
    @ViewInject(R.id.red_select)
    View red_select;

    /**
     * Starts at 0; numCart adds each positive cart line into it, and the red-cash listener and
     * showdiscount read it.
     */
    private float price_total;
    /**
     * Formats amounts with grouping and two decimals, e.g. 1234.5 becomes ¥1,234.50 and 0 becomes
     * ¥0.00.
     */
    DecimalFormat formatter = new DecimalFormat("¥###,##0.00");

    /**
     *
     * @return A new instance of fragment DoOrderFragment.
     */
    public static DoOrderFragment newInstance(int store_id, int position) {
        // The values go into the arguments Bundle, so onCreate can read them back after the system
        // recreates the fragment.
        DoOrderFragment fragment = new DoOrderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, store_id);
        args.putInt(ARG_PARAM2, position);
        fragment.setArguments(args);
        return fragment;
    }

    public DoOrderFragment() {
        // Required empty public constructor
        ischecked=false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            store_id = getArguments().getInt(ARG_PARAM1);
            Dataposition = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_do_order, container, false);
        // Must run before the annotated views below, such as online_pay_active_img, are touched,
        // or they are still null.
        ViewUtils.inject(this,view);
        order_list= (OrderListView) view.findViewById(R.id.order_list);
        booking_address= (EditText) view.findViewById(R.id.booking_address);
        booking_phone= (EditText) view.findViewById(R.id.booking_phone);
        booking_link_name= (EditText) view.findViewById(R.id.booking_link_name);
        total_price= (TextView) view.findViewById(R.id.total_price);
        cart_goods_num= (TextView) view.findViewById(R.id.cart_goods_num);
        shoping_cart_button= (Button) view.findViewById(R.id.shoping_cart_button);
        pay_method= (NestRadioGroup) view.findViewById(R.id.pay_method);
        pay_real_cash= (RadioButton) view.findViewById(R.id.pay_real_cash);
        pay_by_bee= (RadioButton) view.findViewById(R.id.pay_by_bee);
        pay_online= (RadioButton) view.findViewById(R.id.pay_online);
        show_my_cr_cash= (TextView) view.findViewById(R.id.show_my_cr_cash);
        use_red_cash= (CheckBox) view.findViewById(R.id.use_red_cash);
        red_cash_var= (TextView) view.findViewById(R.id.red_cash_var);
        online_pay_active= (TextView) view.findViewById(R.id.online_pay_active);

        // The lines below dereference storeInfo without a check, so the lookup must return a store
        // for this id.
        storeInfo= StoreAction.getStore(getActivity(),store_id);
        red_cash=view.findViewById(R.id.red_cash);

        Log.i("storeInfo.active_id",""+storeInfo.active_id);

        // A positive active_id marks a running promotion, whose title is shown beside the online
        // and card options.
        if(storeInfo.active_id>0){
            online_pay_active_img.setVisibility(View.VISIBLE);
            online_pay_active.setText("首单1分钱免费吃\n"+storeInfo.active_title);
            online_fanka_active_img.setVisibility(View.VISIBLE);
            online_fanka_active.setText(storeInfo.active_title);
        }else{
            online_pay_active_img.setVisibility(View.GONE);
            online_fanka_active_img.setVisibility(View.GONE);
        }
        Log.i("stor",storeInfo.store_name);

        // The bee option stays usable only when member_is_purseuser and member_examine_status are
        // both 1; otherwise the apply notice is shown.
        if(Config.LoginInfo.member_is_purseuser!=1||Config.LoginInfo.member_examine_status!=1){
            pay_by_bee.setEnabled(false);
            bee_apply_notice.setVisibility(View.VISIBLE);
        }

        // Hidden, yet submitCart still reads it and does not validate it, so an empty contact name
        // is sent.
        booking_link_name.setVisibility(View.GONE); //默认不显示

        password_text=new EditText(getActivity());
        password_text.setText("");
        password_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The positive handler rejects an empty trimmed password with a toast. Otherwise
        // doFanKaZhiFu sends the order, and it checks the password again.
        alertDialog=new AlertDialog.Builder(getActivity())//定义一个AlertDialog对象
                .setTitle("请输入登录密码")
                .setIcon(R.drawable.logo)
                .setView(password_text)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password=password_text.getText().toString().trim();
                        if(password.equals("")){
                            Toast.makeText(getActivity(),"请输入支付密码",Toast.LENGTH_LONG).show();
                        }else{
                            doFanKaZhiFu();
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton("取消", null).create();  //设置事件处理




        // Cash hides the red-cash views and unchecks use_red_cash, which fires that box's listener
        // and resets the displayed total to price_total.
        pay_method.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                if(checkedId==pay_real_cash.getId()){
                    PayMethod=0;
                    red_cash.setVisibility(View.GONE);
                    red_select.setVisibility(View.GONE);
                    use_red_cash.setChecked(false);
                }
                if(checkedId==pay_by_bee.getId()){
                    red_cash.setVisibility(View.VISIBLE);
                    red_select.setVisibility(View.VISIBLE);
                    PayMethod=1;
                }
                if(checkedId==pay_online.getId()){
                    red_cash.setVisibility(View.VISIBLE);
                    red_select.setVisibility(View.VISIBLE);
                    PayMethod=3;
                    Log.i("PayMethod",""+PayMethod);
                }
                showdiscount();
            }
        });
        // PayMethod is also set directly on the next line, so it is 3 whether or not this check
        // reaches the listener.
        pay_method.check(R.id.pay_online);
        PayMethod=3;
        // Shows price_total minus the member's red cash, floored at zero. For example, a total of
        // 20 with red cash 5 shows ¥15.00, and with red cash 25 shows ¥0.00. Only the on-screen
        // text changes; the cart receives just the flag.
        use_red_cash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                is_red_cash_pay=isChecked;
                double red_cash=Config.LoginInfo.red_cash;
                if(is_red_cash_pay){//使用红包
                    if(red_cash>price_total){
                        total_price.setText(formatter.format(0.0));
                    }else{
                        total_price.setText(formatter.format(price_total - red_cash));
                    }
                }else{
                    total_price.setText(formatter.format(price_total));
                }
                showdiscount();
            }
        });

        // Must run after total_price, cart_goods_num and storeInfo are set, since it writes those
        // views and showdiscount reads storeInfo.
        numCart();
        shoping_cart_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealwithOrder();
            }
        });

        return view;
    }

    /**
     * Shows a progress dialog and refreshes the member's account on a worker thread. The result
     * reaches accountHandler, which cancels the dialog.
     */
    public void getAccountMsg(){
        dialog=new Progressing(getActivity(),"正在更新账户信息...");
        dialog.show();
        new Thread(accountRunnable).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a login the account is not refreshed, so renderData never runs and the goods
        // list stays empty.
        if (Config.isLogin(getActivity())) {
            getAccountMsg();
        }
    }

    /**
     *监听线程
     */
    Runnable submitCartRunnable=new Runnable() {
        @Override
        public void run() {
            int rs= ShopCartAction.SubmitCart(MainActivity.shopingCart, Config.getUserId(),Config.getCode(getActivity()));
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value",rs);
            msg.setData(data);
            submitCarthandler.sendMessage(msg);
        }
    };
    /**
     * handler 处理页面消息
     */
    Handler submitCarthandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            Log.i("bookrs",rs+"|"+PayMethod);
            // Re-enabled on every result, undoing the disable done before the worker thread
            // started.
            shoping_cart_button.setEnabled(true);
            // The shared cart is cleared only once the order is placed, so a failed submit can be
            // tried again.
            if(rs>0){
                MainActivity.shopingCart.reset();
            }
            // The cart reset above happens even when the fragment is no longer attached; only the
            // screen change and the toasts are skipped.
            if (getActivity() == null) {
                return;
            }
            if(rs>0){

                // Pay methods 0, 1 and 2 go to the success screen with the result value, while 3
                // goes to OnlinePayFragment for payment.
                if(PayMethod==1 ||PayMethod==2||PayMethod==0){
                    //ShopOrderSucFragment_code
                    FragmentManager fragmentManager=getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    ShopOrderSucFragment shopOrderSucFragment=ShopOrderSucFragment.newInstance(rs, Config.getUserId());
                    transaction.replace(R.id.main_container, shopOrderSucFragment);
                    transaction.commit();
                }

                if(PayMethod==3){//线上购物支付
                    FragmentManager fragmentManager=getActivity().getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    OnlinePayFragment onlinePayFragment=OnlinePayFragment.newInstance(rs,"");
                    transaction.replace(R.id.main_container, onlinePayFragment);
                    transaction.commit();
                }

            }else{
                // Known negative codes get their own message; 0 and any unlisted code both show
                // the generic failure toast.
                switch (rs){
                    case -35: //余额不足
                        Toast.makeText(getActivity(),"余额不足",Toast.LENGTH_LONG).show();
                        break;
                    case -25: //密码错误
                        Toast.makeText(getActivity(),"密码错误",Toast.LENGTH_LONG).show();
                        break;
                    case -20:  //需要重新登录
                        Toast.makeText(getActivity(),"请重新登录",Toast.LENGTH_LONG).show();
                        break;
                    case -45:  //商户信息不正确
                        Toast.makeText(getActivity(),"商户信息不正确",Toast.LENGTH_LONG).show();
                        break;
                    case -10: //非法请求
                        Toast.makeText(getActivity(),"非法请求",Toast.LENGTH_LONG).show();
                        break;
                    case 0: //订单提交失败
                        Toast.makeText(getActivity(),"订单提交失败",Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(),"订单提交失败",Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     *处理读取数据结果
     */
    Handler accountHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            int rs = msg.getData().getInt("value");
            dialog.cancel();
            if (getActivity() == null) {
                return;
            }
            if (rs > 0) {  //更新账户余额成功
                renderData();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_error_title).setMessage("获取用户信息失败")
                        .setPositiveButton(R.string.alert_submit_string, null)
                        .show();
            }

        }
    };

    /**
     *监听线程
     */
    Runnable accountRunnable = new Runnable() {
        @Override
        public void run() {
            int rs = UserInfo.pullUserInfo(Config.userid, getActivity());
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            accountHandler.sendMessage(msg);
        }
    };

    public void dealwithOrder(){
        submitCart();
    }

    /**
     * 渲染从远程抓取的数据
     */
    public void renderData() {
        // Builds one row per cart entry, with its name, quantity and line price (price times
        // quantity). A key missing from GoodsAction.goodsMap, which numCart() counts without a
        // price, gets no row. Unlike numCart(), zero quantities are listed.
        ShopingCart shopingCart=MainActivity.shopingCart;
        int goodslistlen=shopingCart.map.size();
        ArrayList<HashMap<String, Object>> goodslist = new ArrayList<HashMap<String, Object>>();
        for(int i=0;i<goodslistlen;i++){
            int key=shopingCart.map.keyAt(i);
            int num=shopingCart.get(key);
            Goods goods=GoodsAction.goodsMap.get(key);
            if(goods==null){
                continue;
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("goods_id", goods.goods_id);
            map.put("goods_name", goods.goods_name);
            map.put("order_goods_num", num);
            map.put("order_goods_price", goods.goods_price*num);
            map.put("ps", i);
            goodslist.add(map);
        }

        // SimpleAdapter pairs keys with view ids by position; with three ids, only the first three
        // keys are bound and "ps" reaches no view.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), goodslist,
                R.layout.item_shop_order_list, new String[] { "goods_name",
                "order_goods_num", "order_goods_price", "ps" }, new int[]{
                R.id.order_goods_name, R.id.order_goods_num,
                R.id.order_goods_price});
        order_list.setAdapter(simpleAdapter);
        // The balance shown is the sum of cash_member_cash and limit_cash.
        show_my_cr_cash.setText("您的饭卡余额："+formatter.format(Config.LoginInfo.cash_member_cash+Config.LoginInfo.limit_cash));

        red_cash_var.setText(formatter.format(Config.LoginInfo.red_cash));

    }


    public void submitCart(){
        // Reads the radio state again instead of relying on PayMethod, so the value sent always
        // matches the checked button.
        int checkedId=pay_method.getCheckedRadioButtonId();
        if(checkedId==pay_real_cash.getId()){
            PayMethod=0;
            red_cash.setVisibility(View.GONE);
            use_red_cash.setChecked(false);
        }
        if(checkedId==pay_by_bee.getId()){
            red_cash.setVisibility(View.VISIBLE);
            PayMethod=1;
        }
        if(checkedId==pay_online.getId()){
            red_cash.setVisibility(View.VISIBLE);
            PayMethod=3;
            Log.i("PayMethod",""+PayMethod);
        }

        String booking_address_var=booking_address.getText().toString();
        String booking_phone_var=booking_phone.getText().toString();
        String booking_link_name_var=booking_link_name.getText().toString();

        // The check is exact, so an address or phone made only of spaces passes.
        if(booking_address_var.equals("")){
            Toast.makeText(getActivity(),"请填写配送地址",Toast.LENGTH_LONG).show();
            return ;
        }
        if(booking_phone_var.equals("")){
            Toast.makeText(getActivity(),"请填写配送电话",Toast.LENGTH_LONG).show();
            return ;
        }

        // These cart fields are written before the pay-method branch, so they stay in the cart
        // even if the password dialog is then cancelled.
        MainActivity.shopingCart.booking_address=booking_address_var;
        MainActivity.shopingCart.booking_phone=booking_phone_var;
        MainActivity.shopingCart.booking_link_name=booking_link_name_var;
        MainActivity.shopingCart.booking_pay_method=PayMethod;
        MainActivity.shopingCart.is_red_cash_pay=is_red_cash_pay;
        MainActivity.shopingCart.active_id=storeInfo.active_id;
        // For pay method 1, the previous password is wiped and the dialog is shown; sending
        // continues only from doFanKaZhiFu.
        if(PayMethod==1){
            MainActivity.shopingCart.pay_password="";
            password_text.setText("");
            alertDialog.show();
            return;
        }else{


            // Disabled until submitCarthandler re-enables it, so a second tap cannot start a
            // second submit meanwhile.
            shoping_cart_button.setEnabled(false);
            new Thread(submitCartRunnable).start();
            return;
        }

    }
    /**
     * Stores the trimmed password in the cart, disables the button and starts the same submit
     * thread as the other pay methods.
     */
    public void doFanKaZhiFu(){
        String password=password_text.getText().toString().trim();
        if(password.equals("")){
            Toast.makeText(getActivity(),"请输入支付密码",Toast.LENGTH_LONG).show();
            return;
        }else{
            MainActivity.shopingCart.pay_password=password;
            shoping_cart_button.setEnabled(false);
            new Thread(submitCartRunnable).start();
        }
    }


    /**
     * Shows the cashback note only if all of these hold: active_method is 1, active_id is
     * positive, price_total reaches active_min_cash, and the method is online or bee. For example,
     * minimum 20, price_total 25 and online payment show it. The test uses price_total, not the
     * red-cash-reduced amount on screen.
     */
    public void showdiscount(){
        if(storeInfo.active_method==1 && storeInfo.active_id>0 && price_total>=storeInfo.active_min_cash && (PayMethod==3 ||PayMethod==1)) {
            discount_show.setVisibility(View.VISIBLE);
            discount_text.setText("订单完成后返 "+storeInfo.active_rate+"元红包");
        }else{
            discount_text.setText("");
            discount_show.setVisibility(View.GONE);
        }
    }
    /**
     * Adds positive quantities to the count, but adds price only for goods found in
     * GoodsAction.goodsMap. For example, with entries {5:2, 7:0, 9:1} and 9 missing from the map,
     * the count is 3 and the total is 2 times the price of goods 5.
     */
    public void numCart() {
        int len = MainActivity.shopingCart.map.size();
        int true_len = 0;
        for (int i = 0; i < len; i++) {
            int k = MainActivity.shopingCart.map.keyAt(i);
            int num = MainActivity.shopingCart.map.valueAt(i);
            if (num > 0) {
               // 商品卖完不相加
                true_len += num;
                if(GoodsAction.goodsMap.get(k)!=null){
                    price_total += num* GoodsAction.goodsMap.get(k).goods_price;
                }
            }
        }
        select_goods_num = true_len;
        cart_goods_num.setText(true_len+"");
        total_price.setText(formatter.format(price_total));
        showdiscount();
    }
}

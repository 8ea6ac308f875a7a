/*
 * Runs the payment flow for one code. onCreate reads the code_id extra, and every onStart starts a
 * background thread that fetches the pay info for that code and the current user into the static
 * payInfo. The thread then posts to handler, which runs on the main thread and adds
 * PayStoreMsgFragment the first time a reply arrives while the screen is live. After that,
 * onFragmentInteraction picks by name which fragment in R.id.paycontent is visible, creating each
 * one on first use and keeping it for reuse. The back key asks for confirmation before the screen
 * closes.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.PayInfo;
import com.brivonix.bee.bee.action.StoreInfo;
import com.brivonix.bee.bee.fragments.pay.InputFragment;
import com.brivonix.bee.bee.fragments.pay.PayStoreMsgFragment;
import com.brivonix.bee.bee.fragments.pay.PaySucFragment;
import com.brivonix.bee.bee.fragments.pay.ScanFragment;

public class PayActivity extends Activity implements
        ScanFragment.OnFragmentInteractionListener,
        InputFragment.OnFragmentInteractionListener,
        PayStoreMsgFragment.OnFragmentInteractionListener {
    /**
     * These static fields outlive this instance and other classes can read them. code_id is
     * overwritten by each onCreate, and payInfo by each fetch.
     */
    public  static int storeid = 0;
    public  static int code_id = 0;
    public  static  PayInfo payInfo;
    public  static  double trade_cash = 0d;
    private FragmentManager fragmentManager;
    private ScanFragment scanFragment;
    private InputFragment inputFragment;
    PayStoreMsgFragment payStoreMsgFragment;
    PaySucFragment paySucFragment;
    /**
     * Set in onSaveInstanceState and cleared in onStart. While it is true, handler commits no
     * fragment transaction, because committing after state is saved throws IllegalStateException.
     */
    private boolean stateSaved = false;
    /**
     * Built on the main thread when the activity is constructed, so its messages run there and may
     * touch fragments and views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int rs = bundle.getInt("value");
            // fragmentManager is first assigned here, and onFragmentInteraction uses this value.
            fragmentManager = getFragmentManager();
            // A reply after the screen is closed or its state saved is dropped (onStart fetches
            // again); once the trade is shown, a later fetch keeps the screen the user is on.
            if (isFinishing() || stateSaved || payStoreMsgFragment != null) {
                return;
            }
            onFragmentInteraction("pay_store_msg");
        }

    };
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Runs off the main thread and writes the result to the static payInfo. The message
            // carries only a fixed 0, so it signals completion and does not pass the data.
            payInfo = StoreInfo.pullPayinfo(code_id,Config.getUserId());
            int rs = 0;
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("value", rs);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_activity);
        // A missing extra gives 0.
        code_id = getIntent().getIntExtra("code_id",0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pay_activity2, menu);
        return true;
    }
    @Override
    public void onStart(){
        super.onStart();
        stateSaved = false;
        // Starts a new fetch on every start, including a return from the background. The handler
        // does not switch screens again once the store fragment exists.
        new Thread(runnable).start();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(String uri) {
        // First hides every fragment created so far. It then adds the named one on first use or
        // shows the kept instance. A name that matches no branch with a fragment, such as
        // trade_fail, commits with every fragment hidden.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 隐藏所有fragment
        hideFragments(transaction);
        Log.i("transaction",uri);
        if(uri.equals("scan")){
            hideFragments(transaction);
            if (scanFragment == null) {
                scanFragment = new ScanFragment();
                // add puts the new fragment into R.id.paycontent. Later calls only show or hide
                // it, so the same instance and its views are kept between switches.
                transaction.add(R.id.paycontent, scanFragment);
            } else {
                // 如果scanFragment不为空，则直接将它显示出来
                transaction.show(scanFragment);
            }
        }
        if(uri.equals("pay_store_msg")){
            hideFragments(transaction);
            if (payStoreMsgFragment == null) {
                payStoreMsgFragment = new PayStoreMsgFragment();
                transaction.add(R.id.paycontent, payStoreMsgFragment);
            } else {
                // 如果payStoreMsgFragment不为空，则直接将它显示出来
                transaction.show(payStoreMsgFragment);
            }
        }
        if(uri.equals("input_cash")){
            hideFragments(transaction);
            if (inputFragment == null) {
                inputFragment = new InputFragment();
                transaction.add(R.id.paycontent, inputFragment);
            } else {
                // 如果inputFragment不为空，则直接将它显示出来
                transaction.show(inputFragment);
            }
        }
        if(uri.equals("trade_suc")){
            hideFragments(transaction);
            if (paySucFragment == null) {
                paySucFragment = new PaySucFragment();
                transaction.add(R.id.paycontent, paySucFragment);
            } else {
                // 如果paySucFragment不为空，则直接将它显示出来
                transaction.show(paySucFragment);
            }
        }
        if(uri.equals("trade_fail")){

        }
        transaction.commit();
    }
    // 将所有的Fragment都置为隐藏状态。
    private void hideFragments(FragmentTransaction transaction) {
        // Only fragments created so far are hidden. A null field means that fragment was never
        // added to the transaction.
        if (inputFragment != null) {
            transaction.hide(inputFragment);
        }
        if (payStoreMsgFragment != null) {
            transaction.hide(payStoreMsgFragment);
        }
        if (scanFragment != null) {
            transaction.hide(scanFragment);
        }
        if (paySucFragment != null) {
            transaction.hide(paySucFragment);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press (repeat count 0) opens the dialog, so holding the key
        // does not stack dialogs. The method returns false for every key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            dialog();
        }
        return false;
    }
    /**
     * Confirm dismisses the dialog and calls finish(). Cancel only dismisses, so the current
     * fragment stays in place.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PayActivity.this.finish();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}

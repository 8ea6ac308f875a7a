/*
 * Host screen that turns an integer code into a destination: either a fragment swapped into
 * main_container or another activity that it starts. onCreate reads the code, a store id and a
 * must_login flag from the launch extras. When login is required, checkLogin sends the user to
 * LoginActivity first and uses the code as the request code; onActivityResult then resumes the
 * same jump once the result comes back. FragmemntID keeps the launch code and decides whether a
 * swapped fragment goes on the back stack.
 */
package com.brivonix.bee.bee.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.Exit;
import com.brivonix.bee.bee.component.ShopingCart;
import com.brivonix.bee.bee.fragments.IndexFragment;
import com.brivonix.bee.bee.fragments.redenvelopes.RedEnvelopesFragment;
import com.brivonix.bee.bee.membercash.MemberCashIndexFragment;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.StoreDetailActivity;
import com.brivonix.bee.bee.shop.fragments.BookListFragment;
import com.brivonix.bee.bee.shop.fragments.DoOrderFragment;
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.brivonix.bee.bee.update.UpdateManager;
import com.brivonix.bee.bee.wallet.WalletFragment;

public class MainActivity extends Activity  {
    /**
     * The field is static, so a single cart is shared with any code that reads
     * MainActivity.shopingCart, independent of this instance.
     */
    public static ShopingCart shopingCart = new ShopingCart();
    /**
     * Code of the destination this activity was launched for. jumpToFragment compares against it,
     * so only other destinations are pushed on the back stack.
     */
    int FragmemntID;
    private FragmentManager fragmentManager;
    private IndexFragment indexFragment;
    private BookListFragment bookListFragment;
    long exitTime = 0;
    int must_login = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        // getExtras() returns null when no extras were sent; an empty bundle stands in then.
        Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        FragmemntID = bundle.getInt("FragmemntID", 0);
        must_login = bundle.getInt("must_login", 1);
        int storeid = bundle.getInt("storeid", 0);

        Log.i("FragmemntID",""+FragmemntID);
        // A missing extra defaults to 1, so a launcher must pass a value other than 1 to skip the
        // login check.
        if (must_login == 1) {
            checkLogin(FragmemntID,storeid);
        } else {
            jumpToFragment(FragmemntID,storeid);
        }
    }

    /**
     * Replaces the action bar content with the given layout, stretched to full size, and does
     * nothing when there is no action bar. Inflating with a null root drops the layout's own root
     * params, which is why MATCH_PARENT params are supplied here.
     */
    public void setActionBarLayout(int layoutId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, layout);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The update check runs on every start, so returning to this screen repeats it.
        new UpdateManager(this).checkUpdate();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = false;
        int id = item.getItemId();
        // Only the exit item is handled here; every other item falls through to the superclass.
        if (id == R.id.system_exit) {

            Exit.doexit(MainActivity.this);
            handled = true;
        }
        if(!handled){
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Asks for confirmation before exiting. The positive button dismisses the dialog and calls
     * Exit.doexit; the negative one only dismisses it.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Exit.doexit(MainActivity.this);
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * The overloads fill in storeid 0 and param -1, the same fallbacks onActivityResult uses when
     * those extras are missing.
     */
    public void checkLogin(int Fragmet_code){
        checkLogin(Fragmet_code,0);
    }
    //login success then jump
    public void checkLogin(int Fragmet_code ,int storeid){checkLogin(Fragmet_code,storeid,-1);}
    /**
     * Jumps at once when a login is stored. Otherwise the fragment code becomes the request code,
     * and onActivityResult hands it back to jumpToFragment after LoginActivity returns.
     */
    public void checkLogin(int Fragmet_code,int storeid,int param){
        if (Config.isLogin(this)){
            jumpToFragment(Fragmet_code,storeid,param);
            Log.i("login","do1");
        }else{
            // LoginActivity returns its own intent as the result, so these extras come back.
            Bundle bd = new Bundle();
            bd.putInt("storeid", storeid);
            bd.putInt("param", param);
            Intent intent = new Intent();
            intent.putExtras(bd);
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, Fragmet_code);
            Log.i("login", "do2");
        }
    }

    public void jumpToFragment(int Fragmet_code,int storeid){
        jumpToFragment(Fragmet_code,storeid,-1);
    }
    /**
     * Each case label is a compile-time constant, so every Fragment_code used here, plus 4 and
     * 8890, must differ from the others or the switch will not compile. A code with no case leaves
     * the screen unchanged.
     */
    public void jumpToFragment(int Fragmet_code,int storeid,int param){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle;
        Intent intent;
        switch (Fragmet_code){
            case IndexFragment.Fragment_code:
                new IndexFragment();
                IndexFragment indexFragment = IndexFragment.newInstance("", "");
                // Example: if the activity is launched with IndexFragment's code and later jumps
                // to the wallet, the wallet transaction is stacked and Back returns to the index.
                // The launch fragment itself is never stacked, so Back from it leaves the
                // activity.
                if (FragmemntID != Fragmet_code) {fragmentTransaction.addToBackStack(null);}
                fragmentTransaction.replace(R.id.main_container, indexFragment);
                fragmentTransaction.commit();
                break;
            case WalletFragment.Fragment_code:
                WalletFragment walletFragment = WalletFragment.newInstance("", "");
                fragmentTransaction.replace(R.id.main_container, walletFragment);
                if (FragmemntID != Fragmet_code) {fragmentTransaction.addToBackStack(null);}
                fragmentTransaction.commit();
                break;
            case BookListFragment.Fragment_code:
                new BookListFragment();
                BookListFragment bookListFragment = BookListFragment.newInstance(Config.getUserId(), "");
                if (FragmemntID != Fragmet_code) {fragmentTransaction.addToBackStack(null);}
                fragmentTransaction.replace(R.id.main_container, bookListFragment);
                fragmentTransaction.commit();
                break;
            // Red envelopes, member cash and goods list are never put on the back stack, whatever
            // code launched the activity.
            case RedEnvelopesFragment.Fragment_code:
                new RedEnvelopesFragment();
                RedEnvelopesFragment redEnvelopesFragment = RedEnvelopesFragment.newInstance("","");
                fragmentTransaction.replace(R.id.main_container, redEnvelopesFragment);
                fragmentTransaction.commit();
                break;
            case MemberCashIndexFragment.Fragment_code:
                new MemberCashIndexFragment();
                MemberCashIndexFragment memberCashIndexFragment = MemberCashIndexFragment.newInstance("","");
                fragmentTransaction.replace(R.id.main_container, memberCashIndexFragment);
                fragmentTransaction.commit();
                break;
            case OffLineActivity.Fragment_code:
                intent = new Intent(this,OffLineActivity.class);
                startActivity(intent);
                break;
            case ShopActivity.Fragment_code:
                intent = new Intent(this,ShopActivity.class);
                startActivity(intent);
                break;
            case GoodsListFragment.Fragment_code:
                new GoodsListFragment();
                GoodsListFragment goodsListFragment = GoodsListFragment.newInstance(storeid,0);
                fragmentTransaction.replace(R.id.main_container, goodsListFragment);
                fragmentTransaction.commit();
                break;
            // The order screen is a separate activity, and storeid and param are forwarded as the
            // extras OrderActivity reads.
            case DoOrderFragment.Fragment_code:
                intent = new Intent(this,OrderActivity.class);
                bundle = new Bundle();
                bundle.putInt("storeid", storeid);
                bundle.putInt("param", param);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case 4:
                intent = new Intent(this,CaptureActivity.class);
                startActivity(intent);
                break;
            case 8890:
                intent = new Intent(this, StoreDetailActivity.class);
                bundle = new Bundle();
                bundle.putInt("storeid", storeid);
                bundle.putInt("param", param);
                intent.putExtras(bundle);
                startActivity(intent);
                // When this activity was launched only to reach store details, it closes itself so
                // Back from the details does not return to it.
                if(FragmemntID == 8890) {
                    finish();
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 resumes the pending jump, with requestCode being the fragment code
        // checkLogin passed. Any other result, such as a cancelled login, closes this screen.
        switch (resultCode){
            case 1://login successful
                int storeid = data.getIntExtra("storeid", 0);
                int param = data.getIntExtra("param", -1);
                jumpToFragment(requestCode,storeid,param);
                break;
            default:
                finish();
                break;
        }
    }


}

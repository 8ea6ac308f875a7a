/*
 * A bridge object whose @JavascriptInterface methods can be called by page script in a WebView
 * once the object is registered with that WebView. Four methods return server page addresses with
 * the current user id appended as the member_id query value, one shows a short toast, and dopay
 * opens the repayment screen in the host activity.
 */
package com.brivonix.bee.bee.wallet;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.fragments.repayment.Repayment;
import com.brivonix.bee.bee.main.Config;

public final class JavaScriptInterface {

    /**
     * The host activity, used for toasts and for its fragment manager.
     */
    private Activity mContext;

    public JavaScriptInterface(Activity c) {
        mContext = c;
    }
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The id is concatenated as is; the returned address is also written to the log.
     */
    @JavascriptInterface
    public String getApplyUrl(){
        String url = "http://bee-server.example:8888/index.php/memberapi/applypursehtml?member_id="+Config.getUserId();
        Log.i("posturl",url);
        return url;
    }

    @JavascriptInterface
    public String getMsgUrl(){
        String url = "http://bee-server.example:8888/index.php/pay/info/index?member_id="+Config.getUserId();
        Log.i("opurl",url);
        return url;
    }

    @JavascriptInterface
    public String getBillUrl(){
        String url = "http://bee-server.example:8888/index.php/pay/info/bill?member_id="+Config.getUserId();
        Log.i("opurl",url);
        return url;
    }

    @JavascriptInterface
    public String getBillDetailUrl(){
        String url = "http://bee-server.example:8888/index.php/pay/info/billdetail?member_id="+Config.getUserId();
        Log.i("opurl",url);
        return url;
    }

    /**
     * Swaps the repayment screen into the main container and adds it to the back stack, as the
     * repayment button in BillDetailFragment does.
     */
    @JavascriptInterface
    public void dopay(){
        FragmentManager fragmentManager = mContext.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Repayment repayment = Repayment.newInstance("","");
        transaction.replace(R.id.main_container, repayment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}

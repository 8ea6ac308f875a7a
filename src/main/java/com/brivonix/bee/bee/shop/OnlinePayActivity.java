/*
 * Opens an online payment page for one booking inside a WebView and closes itself once the page
 * reports success. onCreate builds the page address from the member id and the "bookid" extra,
 * enables JavaScript, keeps all navigation inside the view with PayWebViewClient and exposes
 * JavaScriptinterface under the name "android". The page calls alertsuc when payment completes;
 * that shows a dialog whose dismissal finishes the activity.
 */
package com.brivonix.bee.bee.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.Config;

public class OnlinePayActivity extends Activity {
    WebView webView;
    public int book_id= 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle =getIntent().getExtras();
        // A missing extra gives 0, which is still put into the address as bookid=0.
        book_id = bundle.getInt("bookid", 0);
        String load_url = "http://bee.example:8888/index.php/pay/onlinepay/alipay?member_id="+Config.getUserId()+
                "&bookid="+book_id;
        Log.i("bookid",""+book_id);

        setContentView(R.layout.fragment_online_pay);
        WebView webView=(WebView)this.findViewById(R.id.alipay_pay_webView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both for the payment page itself and for it to call the "android"
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PayWebViewClient());
        webView.setSaveEnabled(false);//关闭webview保存
        // Pages reach the bridge as android.alertsuc(); only methods marked @JavascriptInterface
        // are visible to them.
        webView.addJavascriptInterface(new JavaScriptinterface(this),"android");
        webView.loadUrl(load_url);
        Log.i("load_url",""+load_url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_online_pay, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    class JavaScriptinterface{
        private Context mContext;
        /**    * 初始化代码，用以得到Context    */
        public JavaScriptinterface(Context c) {
            mContext = c;
        }

        /**
         * webview 提交表单成功后 跳转
         */
        @JavascriptInterface
        public void alertsuc(){
            // Called on the WebView's bridge thread; the dialog is built on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new AlertDialog.Builder(OnlinePayActivity.this).setTitle("您已经完成付款")
                            .setMessage("您已经完成付款，点击退出")
                            .setPositiveButton("返回", null).show();
                    // Any dismissal, whether from the button (whose null listener just closes the
                    // dialog) or from back, finishes the activity and returns to the previous
                    // screen.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            OnlinePayActivity.this.finish();
                        }
                    });
                }
            });
        }

    }
}

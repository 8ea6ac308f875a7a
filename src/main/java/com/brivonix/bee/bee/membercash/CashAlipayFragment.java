/*
 * Shows a web page for repaying one living-expense bill. The bill id travels in the argument
 * bundle from newInstance to onCreate. onCreateView builds the page address from a base URL in
 * Config, the logged-in user id and that bill id, then loads it into a WebView with JavaScript
 * enabled. Links followed inside the page load in the same WebView.
 */
package com.brivonix.bee.bee.membercash;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.Config;

/**
 * 生活费账单还款：加载服务器的还款网页（会员ID和账单ID）
 */
public class CashAlipayFragment extends Fragment {
    private static final String ARG_PARAM1 = "bill_id";
    private static final String ARG_PARAM2 = "param2";

    private int bill_id;
    private String mParam2;

    /**
     * @param bill_id 账单ID.
     * @param param2  Parameter 2.
     * @return A new instance of fragment CashAlipayFragment.
     */
    public static CashAlipayFragment newInstance(int bill_id, String param2) {
        CashAlipayFragment fragment = new CashAlipayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, bill_id);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CashAlipayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, and bill_id also stays 0 without arguments,
            // so such a fragment asks for bill_id=0.
            bill_id = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cash_alipay, container, false);
        WebView webView = (WebView) view.findViewById(R.id.cash_alipay_webView);
        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PayWebViewClient());

        // The parts are joined as plain text, so the base URL must end where the user id belongs;
        // for user 7 and bill 12 the address ends in 7&bill_id=12.
        String url = Config.alipay_member_cash_repayment_url + Config.getUserId()
                + "&bill_id=" + bill_id;
        webView.loadUrl(url);

        return view;
    }

    /**
     * Web视图
     */
    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of passing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}

package com.brivonix.bee.bee.shop.fragments;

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
 * Use the {@link OnlinePayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OnlinePayFragment extends Fragment {
    private static final String ARG_PARAM1 = "bookid";
    private static final String ARG_PARAM2 = "param2";

    private int bookid;
    private String mParam2;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param input_book_id 订单ID.
     * @param param2        Parameter 2.
     * @return A new instance of fragment OnlinePayFragment.
     */
    public static OnlinePayFragment newInstance(int input_book_id, String param2) {
        OnlinePayFragment fragment = new OnlinePayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, input_book_id);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public OnlinePayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookid = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_online_pay, container,
                false);
        WebView webView = (WebView) view.findViewById(R.id.alipay_pay_webView);
        WebSettings webSettings = webView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PayWebViewClient());

        String url = "http://shop-server.example:8888"
                + "/index.php/pay/onlinepay/alipay?member_id="
                + Config.getUserId() + "&bookid=" + bookid;
        webView.loadUrl(url);

        return view;
    }

    /**
     * Web视图
     */
    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}

/*
 * Shows the loan-application success page by inflating a fixed layout. newInstance packs two
 * optional strings into the argument bundle, and onCreate copies them back into fields before the
 * view is built.
 */
package com.brivonix.bee.bee.membercash;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivonix.bee.bee.R;

/**
 * 借款申请成功页面
 */
public class BorrowingSucFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public BorrowingSucFragment() {
        // Required empty public constructor
    }

    /**
     * Values go through setArguments rather than a constructor, so the framework can recreate the
     * fragment with the empty constructor and still restore them.
     */
    public static BorrowingSucFragment newInstance(String param1, String param2) {
        BorrowingSucFragment fragment = new BorrowingSucFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the bare constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_borrowing_suc, container, false);
    }
}

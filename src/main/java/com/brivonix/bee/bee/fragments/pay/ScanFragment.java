package com.brivonix.bee.bee.fragments.pay;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.qrcode.CaptureActivity;

/**
 * A simple {@link Fragment} subclass.
 * 扫码提示页面：打开扫码界面。PayActivity implements the
 * {@link ScanFragment.OnFragmentInteractionListener} interface.
 */
public class ScanFragment extends Fragment {
    private Button scan_start;

    public ScanFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        scan_start = (Button) view.findViewById(R.id.scan_start);
        scan_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String uri);
    }
}

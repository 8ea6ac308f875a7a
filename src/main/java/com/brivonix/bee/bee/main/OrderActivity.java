/*
 * Hosts the order fragment: it reads storeid and param from the launch extras that MainActivity
 * supplies and places a DoOrderFragment built from them into main_container.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.shop.fragments.DoOrderFragment;

public class OrderActivity extends Activity {
    int storeid;
    int pos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();
        storeid = bundle.getInt("storeid", 0);
        pos = bundle.getInt("param",-1);
        // activity_main is reused because it provides the main_container the fragment goes into.
        // param defaults to -1 when absent, matching MainActivity's fallback.
        setContentView(R.layout.activity_main);
        if(storeid==0||pos<0){
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        new DoOrderFragment();
        DoOrderFragment doOrderFragment = DoOrderFragment.newInstance(storeid,pos);
        fragmentTransaction.replace(R.id.main_container, doOrderFragment);
        fragmentTransaction.commit();
    }

}

/*
 * Splash screen that does startup loading on a worker thread and then hands over to the index
 * screen. onCreate makes the window full screen and untitled, shows the load layout and starts
 * runnable. runnable pulls the user's info only when a login is stored, refreshes the school data,
 * and then posts a message to handler. handler runs on the main thread and waits two more seconds
 * through mHideHandler before it starts IndexActivity and finishes this one.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.SchoolAction;
import com.brivonix.bee.bee.action.UserInfo;

public class LoadActivity extends Activity {


    Handler mHideHandler = new Handler();

    ImageButton enter;

    /**
     * The handler is created with the activity on the main thread, so handleMessage runs there.
     * The 2000 ms delay counts from the end of loading, so the splash lasts the loading time plus
     * two seconds.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int userinfo = msg.getData().getInt("value");

            // Open the index screen after a short splash delay
            mHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoadActivity.this, IndexActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);

        }
    };
    /**
     * rs stays 0 when no login is stored. The message is sent only after both calls return, so the
     * index never opens before loading ends.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            int rs = 0;
            if(Config.isLogin(LoadActivity.this)) {
                rs = UserInfo.pullUserInfo(Config.userid, getBaseContext());
            }
            SchoolAction.refresh(LoadActivity.this);
            Message msg=new Message();
            Bundle data = new Bundle();
            data.putInt("value", rs);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };


    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean TOGGLE_ON_CLICK = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, so these two lines cannot swap
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_load);
        new Thread(runnable).start();
        enter = (ImageButton) findViewById(R.id.enter);
        enter.setVisibility(View.GONE);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoadActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }
}

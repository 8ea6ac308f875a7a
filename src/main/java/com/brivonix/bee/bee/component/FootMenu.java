/*
 * Wires the shared bottom tab bar inside a given view. setViewActive marks the tab for index as
 * selected and gives each of the four tab images a click listener that starts the matching screen.
 * The first two tabs open their own activities. The last two both open MainActivity with a
 * fragment code and a must_login flag in the extras.
 */
package com.brivonix.bee.bee.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.fragments.IndexFragment;
import com.brivonix.bee.bee.main.IndexActivity;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.main.ShopActivity;
import com.brivonix.bee.bee.shop.fragments.BookListFragment;

// 下排菜单
public class FootMenu {
    public static void setViewActive(View view,final Activity activity,int index){

        FrameLayout main_mu_1 = ((FrameLayout) view.findViewById(R.id.main_mu_1)); //1 首页
        FrameLayout main_mu_2 = ((FrameLayout) view.findViewById(R.id.main_mu_2)); //2 购物
        FrameLayout main_mu_3 = ((FrameLayout) view.findViewById(R.id.main_mu_3)); //3 代办
        ImageButton main_mu_img_1 = (ImageButton) view.findViewById(R.id.main_mu_img_1); //1 首页
        ImageButton main_mu_img_2 = (ImageButton) view.findViewById(R.id.main_mu_img_2); //2 购物
        ImageButton main_mu_img_3 = (ImageButton) view.findViewById(R.id.main_mu_img_3); //3 代办
        ImageButton main_mu_img_4 = (ImageButton) view.findViewById(R.id.main_mu_img_4); //4 个人中心


        // Indexes 0 to 2 select both the tab frame and its image; 3 selects only the image, since
        // no frame is looked up for the fourth tab; any other value leaves every tab unselected.
        switch (index){
            case 0:
                main_mu_1.setSelected(true);
                main_mu_img_1.setSelected(true);

                break;
            case 1:
                main_mu_2.setSelected(true);
                main_mu_img_2.setSelected(true);

                break;
            case 2:
                main_mu_3.setSelected(true);
                main_mu_img_3.setSelected(true);

                break;
            case 3:
                main_mu_img_4.setSelected(true);
                break;
        }
        // 跳转到首页
        main_mu_img_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, IndexActivity.class);
                activity.startActivity(intent);
            }
        });

        // 跳转到顶购
        main_mu_img_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ShopActivity.class);
                activity.startActivity(intent);
            }
        });

        // 跳转到进度中心
        main_mu_img_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转至 进度中心 ID 109
                Intent intent = new Intent(activity, MainActivity.class);
                    /*
                    Bundle 数据包
                     */
                Bundle bundle = new Bundle();
                // The key is spelled FragmemntID and must match the string the receiving activity
                // reads; must_login is set to 1 here and for the fourth tab.
                bundle.putInt("FragmemntID", BookListFragment.Fragment_code);
                bundle.putInt("must_login",1);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });

        // 跳转到个人
        main_mu_img_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MainActivity.class);
                    /*
                    Bundle 数据包
                     */
                Bundle bundle = new Bundle();
                bundle.putInt("FragmemntID", IndexFragment.Fragment_code);
                bundle.putInt("must_login",1);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }
    /**
     * Delegates to MainActivity.checkLogin; activity must actually be a MainActivity or the cast
     * throws ClassCastException.
     */
    public static void showTarget(int fragment_code,Activity activity){
        ((MainActivity) activity).checkLogin(fragment_code);
    }
}

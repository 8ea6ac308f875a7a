/*
 * Fills the member cash-limit header text from Config.LoginInfo, using one lazily created shared
 * instance.
 */
package com.brivonix.bee.bee.component;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.Config;

// 会员预借额度顶部信息
public class MemberCashTopMenu {
    public View view;
    private static MemberCashTopMenu Instance = null;

    /**
     * Creation is unsynchronized; the same object and its view field are shared by every caller.
     */
    public static MemberCashTopMenu newInstance() {
        if (Instance == null) {
            Instance = new MemberCashTopMenu();
        }
        return Instance;
    }
    /**
     * view must already hold a layout containing member_cash_limit_show. A lock flag of exactly 1
     * shows the unavailable message; any other value shows the limit, e.g. 500 gives 您的预借额度：500元.
     */
    public void setViewActive(Fragment fragment) {
        TextView member_cash_limit_show = (TextView) view.findViewById(R.id.member_cash_limit_show);
        String cash_limit_str ;
        if(Config.LoginInfo.cash_limit_islock ==1){
            cash_limit_str = "您的预借金额账户目前不可用" ;
        }else{
            cash_limit_str = "您的预借额度：" +  Config.LoginInfo.cash_limit + "元";
        }
        member_cash_limit_show.setText(cash_limit_str);
    }
}

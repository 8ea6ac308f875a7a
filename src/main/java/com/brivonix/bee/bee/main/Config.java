/*
 * Application subclass holding app-wide constants and process-wide static state: server endpoint
 * strings, the logged-in user id, session fields, and cached values for the default school and the
 * last store refresh time. Login state, default school and last refresh time are read on demand
 * from the local "beeclientuser" database through DatabaseHelper and cached in static fields.
 * Later calls skip the database while the cached value is positive. The setters update the static
 * field first, then write row 1 of their table with replace. Database exceptions are caught and
 * printed, and the caller gets whatever the static field then holds.
 */
package com.brivonix.bee.bee.main;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.api.DatabaseHelper;

public class Config extends Application {
    public static final String feedback_phone = "01012345678";
    /**
     * The base form ends with a slash for appending paths, and the nopath form below has none.
     */
    public static final String ServiceBase = "http://api.example:8888/index.php/";
    public static final String ServiceBase_nopath = "http://api.example:8888";

    public static final String ServiceUrl = "http://api.example:8888/index.php/memberapi";
    public static final String LoginUrl = "http://api.example:8888/index.php/clientapi/info/login";
    public static final String RegUrl = "http://api.example:8888/index.php/clientapi/info/reg";
    public static final String GetPwdStep1 = "http://api.example:8888/index.php/clientapi/getpwd/step1";
    public static final String GetPwdsendpwd = "http://api.example:8888/index.php/clientapi/getpwd/send";
    public static final String ChangePwd = "http://api.example:8888/index.php/clientapi/info/pwd";
    public static final String CodeUrl = "http://api.example:8888/index.php/memberapi/mobileCode";
    public static final String Modify = "http://api.example:8888/index.php/memberapi/updatemember";
    /**
     * Endpoints ending in "=" are prefixes, and callers append the id or member id value to them.
     */
    public static final String payLogUrl = "http://api.example:8888/index.php/android/paylog?id=";
    public static final String alipay_book_pay_test = "http://api.example:8888/index.php/pay/onlinepay/text?member_id=";
    public static final String alipay_book_pay_url = "http://api.example:8888/index.php/pay/onlinepay/alipay?member_id=";
    public static final String alipay_member_cash_repayment_url = "http://api.example:8888/index.php/pay/membercash/cash?member_id=";
    public static final String alipay_repayment_url = "http://api.example:8888/index.php/pay/home/cash?member_id=";
    public static final String moblieLoginUrl = "http://api.example:8888/index.php/clientapi/info/mobilelogin";
    public static final String pay_bill_url = "http://api.example:8888/index.php/pay/info/bill";
    public static final String pay_bill_paylog_url = "http://api.example:8888/index.php/pay/info/billpaylog";
    public static final String pay_bill_nocount_url = "http://api.example:8888/index.php/pay/info/nocount";
    public static final String pay_billdetail_url = "http://api.example:8888/index.php/pay/info/billdetail";
    public static final String apply_cash = "http://api.example:8888/index.php/memberapi/applycash";
    public static final String pay_msg_url = "http://api.example:8888/index.php/pay/info/index";
    public static final String apply_purse_html = "http://api.example:8888/index.php/memberapi/applypursehtml?member_id=";
    public static final String account_url = "http://api.example:8888/index.php/memberapi/account?id=";

    public static final String apply = "http://api.example:8888/index.php/memberapi/apply";
    public static final String apply_limit = "http://api.example:8888/index.php/memberapi/applylimit";
    public static final String apply_purse = "http://api.example:8888/index.php/clientapi/complete/applypurse";

    public static final String ServiceShopUrl = "http://api.example:8888/index.php/shop";

    public static final String schoollist = "http://api.example:8888/index.php/clientapi/school/getlist";
    public static final String userinfo = "http://api.example:8888/index.php/clientapi/info/memberinfo";
    public static final String member_paylog = "http://api.example:8888/index.php/clientapi/paylog/log";
    public static final String version = "http://api.example:8888/index.php/memberapi/version";

    public static final String borrowing = "http://api.example:8888/index.php/clientapi/borrowing/apply";
    public static final String bookinfo = "http://api.example:8888/index.php/shop/member/bookinfo";
    public static final String booklist = "http://api.example:8888/index.php/shop/member/booklist";
    public static final String doorder = "http://api.example:8888/index.php/shop/member/create";
    public static final String pullstore = "http://api.example:8888/index.php/memberapi/storeinfo";
    public static final String goodstypelist = "http://api.example:8888/index.php/memberapi/goodstypelist";
    public static final String goodstypedel = "http://api.example:8888/index.php/memberapi/goodstypedel";
    public static final String goodstypeinfo = "http://api.example:8888/index.php/memberapi/goodstypeinfo";
    public static final String savegoodstype = "http://api.example:8888/index.php/memberapi/savegoodstype";
    public static final String goodsinfo = "http://api.example:8888/index.php/memberapi/goodsinfo";
    public static final String pullshopstore = "http://api.example:8888/index.php/shop/member/storelist";
    public static final String pullshopstorebuschool = "http://api.example:8888/index.php/shop/member/schoolstorelist";
    public static final String pullshopstoreinfo = "http://api.example:8888/index.php/shop/member/store";
    public static final String pullofflinestore = "http://api.example:8888/index.php/shop/member/offlinelist";
    public static final String paylog = "http://api.example:8888/index.php/memberapi/paylog";
    public static final String redcashlog = "http://api.example:8888/index.php/memberapi/redcashlog";
    public static final String del_goods = "http://api.example:8888/index.php/memberapi/goodsdel";
    public static final String editgoodsurl = "http://api.example:8888/index.php/memberapi/editgoods";
    public static final String complete_baseinfo = "http://api.example:8888/index.php/clientapi/complete/baseinfo";
    public static final String complete_bankinfo = "http://api.example:8888/index.php/clientapi/complete/bankinfo";
    public static final String complete_licimg = "http://api.example:8888/index.php/clientapi/complete/licimg";
    public static final String complete_licimg2 = "http://api.example:8888/index.php/clientapi/complete/licimg2";
    public static final String complete_licimg3 = "http://api.example:8888/index.php/clientapi/complete/licimg3";
    public static final String complete_stuimg = "http://api.example:8888/index.php/clientapi/complete/stuimg";
    public static final String goodslist = "http://api.example:8888/index.php/shop/member/goodslist";
    public static final String index_store_list = "http://api.example:8888/index.php/shop/member/IndexStorelist";
    public static final String index_store_list_by_school = "http://api.example:8888/index.php/shop/member/IndexStore";
    public static final String borrowbill = "http://api.example:8888/index.php/clientapi/borrowing/bill";
    public static final String borrowbilldetail = "http://api.example:8888/index.php/clientapi/borrowing/billdetail";
    public static final String pay = "http://api.example:8888/index.php/offline/member/pay";
    public static final String payinfo = "http://api.example:8888/index.php/offline/member/payinfo";
    public static final String bookstatus = "http://api.example:8888/index.php/shop/member/bookstatus";

    /**
     * Zero means no user is logged in. isLogin treats any value of zero or less as logged out and
     * tries to restore the id from the database.
     */
    public static int userid = 0;
    public static String session_id = "";
    public static String session_key = "";
    public static int session_time = 0;
    /**
     * 86400 equals the number of seconds in one day.
     */
    public static int session_long = 86400;
    public static long scanTime = 0;
    public static String scanString = "";
    /**
     * Zero means not cached yet, so getDefaultSchool will query the database.
     */
    public static int defaultSchool = 0;
    /**
     * Seconds since the epoch, narrowed to int; zero means not cached.
     */
    public static int lastgetstore = 0;
    /**
     * A single shared instance that every screen reads for the current user's details.
     */
    public static UserInfo LoginInfo = new UserInfo();

    public void onCreate() {
        super.onCreate();
    }
    public final static int getUserId() {
        return Config.userid;
    }

    /**
     * Asks TelephonyManager for the device id; the platform requires the phone-state permission
     * for this call.
     */
    public static final String getCode(Context context) {  //获取手机imei
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Once userid is positive this returns true without touching the database or checking the
     * seven-day age again.
     */
    public static final boolean isLogin(Context context){
        if(Config.getUserId() <= 0){
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Sorting by lastlogin descending makes the first row the most recent login, and
                // only that row is examined.
                Cursor cursor = db.query("login_member",
                        new String[]{"member_id", "login_mark", "lastlogin"}, null, null, null, null, "   lastlogin desc", null);
                if (cursor.moveToNext()) {
                    // The id is set before the age check, so an expired row ends with userid back
                    // at 0.
                    Config.userid = cursor.getInt(cursor.getColumnIndex("member_id"));
                    long lastlogin = cursor.getLong(cursor.getColumnIndex("lastlogin"));
                    Log.i("最后登录时间", "" + lastlogin);
                    // Converts milliseconds to whole seconds to match the stored lastlogin value.
                    Long tsLong = System.currentTimeMillis() / 1000;
                    // 7*24*3600 is 604800 seconds, or seven days. A login 8 days old gives 691200,
                    // which is greater than 604800, so the user counts as logged out.
                    if ((tsLong - lastlogin) > 7 * 24 * 3600) {
                        Config.userid = 0;
                    }
                }
                cursor.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The answer comes only from the static field, whether it was already set or just
        // restored.
        return (Config.getUserId() > 0);
    }

    public static final int getDefaultSchool(Context context){
        // A stored school id of 0 is never cached, so each call with it queries the database
        // again.
        if(Config.defaultSchool > 0){
            return Config.defaultSchool;
        }else{
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Default settings live in a single row keyed by info_id 1.
                Cursor cursor = db.query("default_info", new String[]{"school_id"}, "info_id=?", new String[]{"1"}, null, null, null);
                if(cursor.moveToNext()){
                    Config.defaultSchool = cursor.getInt(cursor.getColumnIndex("school_id"));
                }
                cursor.close();
            }catch(Exception e){
                e.printStackTrace();
            }
            return Config.defaultSchool;
        }
    }

    public static final void setDefaultSchool(Context context,int School_id){
        try {
            // The cache is updated before the database write, so it holds the new school even if
            // the write throws.
            Config.defaultSchool = School_id;
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("info_id", 1);
            values.put("school_id",School_id);
            // replace inserts the row and, on a unique-constraint conflict, replaces the old one,
            // which keeps a single row 1 when info_id is the key.
            db.replace("default_info", null, values);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static final int getLastgetstore(Context context){
        if(Config.lastgetstore > 0){
            return Config.lastgetstore;
        }else{
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The refresh time is kept in a single row whose id is 1.
                Cursor cursor = db.query("refresh", new String[]{"lasttime"}, "id=?", new String[]{"1"}, null, null, null);
                if(cursor.moveToNext()){
                    // lasttime is stored as a long but read here as an int, matching how
                    // setLastgetstore narrows it.
                    Config.lastgetstore = cursor.getInt(cursor.getColumnIndex("lasttime"));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            Log.i("lastgetstore",""+Config.lastgetstore);
            return Config.lastgetstore;
        }
    }

    public static final void setLastgetstore(Context context){
        try {
            Long tsLong = System.currentTimeMillis() / 1000;
            // intValue keeps the low 32 bits, so second counts up to 2,147,483,647 pass through
            // unchanged.
            Config.lastgetstore = tsLong.intValue();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, "beeclientuser");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("lasttime",tsLong);
            // Overwrites row 1, so only the latest refresh time is kept.
            db.replace("refresh", null, values);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}

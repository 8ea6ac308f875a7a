/*
 * Removes the current user's saved login row from the local database, then ends the whole process.
 */
package com.brivonix.bee.bee.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivonix.bee.bee.main.Config;

/**
 * 关于退出的方法
 */
public class Exit {

    //退出程序的方法
    public static void doexit(Context context){
        Log.i("exit","菜单退出");

        //移除这个用户
        try {
            // Any failure while opening the database or deleting is printed and ignored, so the
            // process still exits.
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, DatabaseHelper.databasename);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.delete(DatabaseHelper.login_member, "member_id=?", new String[]{"" + Config.getUserId()});
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        //关闭程序
        System.exit(0);
    }
}

/*
 * Manages the local SQLite database through Android's open helper: a synchronized lazy singleton
 * hands out one shared helper, and the framework calls onCreate on first open or onUpgrade when
 * the stored schema version is below VERSION. Both paths build the same seven tables: saved
 * logins, last user name, a store cache, store–school links, default info, refresh times and
 * schools. onUpgrade drops and rebuilds all of them except store_school, which keeps its rows.
 * makeStoreList drops the store table first, so the store cache is emptied whenever either path
 * runs.
 */
package com.brivonix.bee.bee.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String SWORD = "SWORD";
	/**
	 * Schema version given to SQLiteOpenHelper; raising it from 7 to 8 makes the framework run
	 * onUpgrade on devices holding version 7, wiping the tables it drops.
	 */
	private static final int VERSION = 7;
	private static DatabaseHelper mInstance = null;
	public static final String databasename = "beeclientuser";
	public static final String last_username = "last_username";
	public static final String login_member = "login_member";
	public static final String default_info = "default_info";
	public static final String store_table_name = "store";
	public static final String refresh = "refresh";
	public static final String school = "school";
	public static final String store_school = "store_school";

	/**
	 * Returns the helper built by the first call; later calls get that same instance whatever name
	 * they pass, and synchronized stops two threads from both seeing null and building two
	 * helpers.
	 */
	public synchronized static DatabaseHelper getInstance(Context context, String name) {
        //如果此时单例模式为空，则重新创建一个新的实例
        if (mInstance == null) {
        	mInstance = new DatabaseHelper(context, name);
        }
        return mInstance;
    }
	
	public DatabaseHelper(Context context, String name) {
		this(context, name, VERSION);
	}

	/**
	 *
	 * @param context
	 * @param name database name
	 * @param version 版本号
	 */
	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
						  int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {//创建新数据库
		Log.i(SWORD, "create a Database");
		doonCreate(db);
	}
	/**
	 * Uses create-if-not-exists for every table except store, so running it on a database that
	 * already has them leaves their rows in place; store is rebuilt empty by makeStoreList.
	 */
	public void doonCreate(SQLiteDatabase db){
		// member_id is the primary key, so there is one row per member, and the exit path deletes
		// by this id.
		String create_loginmember="create table if not exists " +login_member+"(member_id int PRIMARY KEY ," +
				"member_username varchar(50)," +
				"login_mark varchar(50)," +
				"lastlogin int" +
				")";
		db.execSQL(create_loginmember);

		String create_lastusername="create table if not exists " +last_username+"(last_username varchar(50) PRIMARY KEY," +
				"addtime int" +
				")";
		db.execSQL(create_lastusername);

		makeStoreList(db);

		//商家地点索引信息建立
		String create_store_school_info="create table if not exists " +store_school+"(st_store_id int ,st_school_id int)";
		// This table has no primary key, so the same store and school pair can be stored more than
		// once.
		db.execSQL(create_store_school_info);

		//默认信息记录表
		String create_defaultinfo="create table if not exists  "+default_info+"(info_id int  PRIMARY KEY,school_id int)";
		db.execSQL(create_defaultinfo);

		//基本数据更新时间
		String create_refresh="create table if not exists  "+refresh+"(id int  PRIMARY KEY,lasttime int)";
		db.execSQL(create_refresh);

		//学校信息表
		String create_school="create table if not exists  "+school+"(school_id int  PRIMARY KEY,school_name varchar(80),store_ids varchar(3000))";
		db.execSQL(create_school);
	}
	public void makeStoreList(SQLiteDatabase db){
		//商家缓存数据库，先清空
		String delte_create_store=" drop table IF EXISTS "+store_table_name+" ";
		// Dropping first makes the if-not-exists create below always build a fresh, empty store
		// table, whatever columns an older copy had.
		db.execSQL(delte_create_store);

		String create_store="create table if not exists "+store_table_name+"(store_id int PRIMARY KEY" +
				",store_name varchar(40)" +//商家名称
				",store_address varchar(80)" +//商家地址
				",store_contact varchar(80)" +//商家联系信息
				",store_email varchar(20)" +//商家邮箱
				",store_phone varchar(20)" +//商家电话号码
				",store_desc varchar(80)" +//商家描写
				",store_service varchar(80)" +//商家服务网点
				",store_icon varchar(80)" +//商家图标地址
				",opening_status  int" +//是否开门
				",opening_text varchar(50)" +//是否开门说明
				",active_title varchar(50)" +//活动标题
				",active_id int" +//活动id
				",active_method int" +//活动方法
				",active_rate int" +//活动rate
				",active_min_cash int" +//活动最小金额
				",is_online_shop int" +//是否是网购
				",index_store" +//是否计入商店列表
				",at_1 varchar(40)" +
				",at_2 varchar(40)" +
				",at_3 varchar(40)" +
				",at_4 varchar(40)" +
				",at_5 varchar(40)" +
				")";
		db.execSQL(create_store);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(SWORD, "update a Database");
		//删除保存起来的可登陆成员
		String delte_create_loginmember=" drop table IF EXISTS "+login_member+" ";
		// Saved login rows are lost on upgrade because the table is dropped before being
		// recreated.
		db.execSQL(delte_create_loginmember);
		String create_loginmember="create table if not exists " +login_member+"(member_id int PRIMARY KEY ," +
				"member_username varchar(50)," +
				"login_mark varchar(50)," +
				"lastlogin int" +
				")";
		db.execSQL(create_loginmember);

		//删除最新登录过的信息
		String delte_create_lastusername=" drop table IF EXISTS "+last_username+" ";
		db.execSQL(delte_create_lastusername);
		String create_lastusername="create table if not exists " +last_username+"(last_username varchar(50) PRIMARY KEY," +
				"addtime int" +
				")";
		db.execSQL(create_lastusername);

		//商家地点索引信息建立(不删除)
		String create_store_school_info="create table if not exists " +store_school+"(st_store_id int ,st_school_id int)";
		// Only table kept across an upgrade; if-not-exists leaves its existing rows and columns
		// untouched.
		db.execSQL(create_store_school_info);

		//删除默认信息
		String delte_create_default_info=" drop table IF EXISTS "+default_info+" ";
		db.execSQL(delte_create_default_info);
		//默认信息记录表
		String create_default_info="create table if not exists  "+default_info+"(info_id int  PRIMARY KEY,school_id int)";
		db.execSQL(create_default_info);


		//删除更新时间表
		String delte_create_refresh=" drop table IF EXISTS "+refresh+" ";
		db.execSQL(delte_create_refresh);
		//更新信息表
		String create_refresh="create table if not exists  "+refresh+"(id int  PRIMARY KEY,lasttime int)";
		db.execSQL(create_refresh);


		//删除学校表
		String delte_create_school=" drop table IF EXISTS "+school+" ";
		db.execSQL(delte_create_school);
		//更新学校表
		String create_school="create table if not exists  "+school+"(school_id int  PRIMARY KEY,school_name varchar(80),store_ids varchar(3000))";
		db.execSQL(create_school);

		//商家索引信息启用
		makeStoreList(db);
	}
}

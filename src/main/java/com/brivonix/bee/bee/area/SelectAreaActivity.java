/*
 * Lets the user pick a school. onCreate injects views and starts a worker thread. That thread
 * refreshes school data through SchoolAction, reloads every row of the local school table into
 * listdata, and posts a message to a main-thread handler. The handler calls render, which binds
 * listdata to the list view. Tapping a row stores that school as the default through Config,
 * returns the school id as the result code, and closes the screen.
 */
package com.brivonix.bee.bee.area;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.SchoolAction;
import com.brivonix.bee.bee.api.DatabaseHelper;
import com.brivonix.bee.bee.component.School;
import com.brivonix.bee.bee.component.SchoollistAdapter;
import com.brivonix.bee.bee.main.Config;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

public class SelectAreaActivity extends Activity {


	@ViewInject(R.id.school_listView)
	ListView school_listView;

	@OnItemClick(R.id.school_listView)
	public void school_listViewitemClick(final AdapterView<?> adapterView, View view,
                                         final int position, long id) {
		// Index position is taken from listdata, which the worker thread may be clearing or refilling at
		// the same moment.
		int School_id=listdata.get(position).school_id;
		Config.setDefaultSchool(SelectAreaActivity.this,School_id);

		// The school id itself is the result code, so the caller reads the choice from resultCode,
		// not from intent extras.
		setResult(School_id,getIntent());
		SelectAreaActivity.this.finish();
	}


	ArrayList<School> listdata=new ArrayList<>();
	/**
	 * Built during construction on the main thread, so messages sent from the worker are handled
	 * there, where touching the list view is allowed.
	 */
	Handler Handler_getSchool=new Handler(){
		public void handleMessage(final Message msg){
			super.handleMessage(msg);
			msg.getData();
			render();
		}
	};
	Runnable RunnablegetSchool =new Runnable() {
		@Override
		public void run() {
			SchoolAction.refresh(SelectAreaActivity.this);

			try {
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(SelectAreaActivity.this, DatabaseHelper.databasename);
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				Cursor c = db.query(DatabaseHelper.school, null, null,
						null, null, null, null, null);
				// Cleared just before refilling, so a repeated load replaces the list rather than
				// appending to it.
				listdata.clear();
				while (c.moveToNext()) {
					School school=new School();
					school.school_id=c.getInt(c.getColumnIndex("school_id"));
					school.school_name=c.getString(c.getColumnIndex("school_name"));
					listdata.add(school);
				}
				c.close();

			}catch (Exception e){
				e.printStackTrace();
			}

			// Sent even when the query failed, so render still runs and shows whatever listdata
			// holds.
			Message msg=new Message();
			msg.setData(new Bundle());
			Handler_getSchool.sendMessage(msg);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_area);
		ViewUtils.inject(this);
		new Thread(RunnablegetSchool).start();
	}
	public void render(){
		if(listdata!=null){
			SchoollistAdapter adapter = new SchoollistAdapter(this,listdata, R.layout.item_school_list);
			school_listView.setAdapter(adapter);
		}
	}
}

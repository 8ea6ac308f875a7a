/*
 * Binds a list of School objects to rows inflated from the layout id passed in. The adapter holds
 * the caller's list itself and does not copy it, so changes made by the caller show after
 * notifyDataSetChanged.
 */
package com.brivonix.bee.bee.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;

import java.util.ArrayList;

/**
 * 学校列表：row i shows the school_name of list item i in the row layout's school_name TextView.
 */
public class SchoollistAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<School> data;
    private int resource;

    public SchoollistAdapter(Context context, ArrayList<School> data, int resource) {
        this.context = context;
        this.data = data;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the school's own school_id, so ids stay tied to schools and not to
        // positions.
        return data.get(position).school_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is, and only the name text is rewritten, so the layout
        // must contain a TextView with the id school_name.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resource, parent, false);
        }
        TextView school_name = (TextView) view.findViewById(R.id.school_name);
        school_name.setText(data.get(position).school_name);
        return view;
    }
}

/*
 * SimpleAdapter for order rows that lets the base class bind the text fields, then shows or hides
 * each row's store image based on the image entry in the row map.
 */
package com.brivonix.bee.bee.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.brivonix.bee.bee.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class BookListAdapter extends SimpleAdapter {
    private List<? extends Map<String, ?>> data;
    private int selectedPosition = 0;
    private View view;
    int x = 0;
    Context context;
    public BookListAdapter(Context context, List<? extends Map<String, ?>> d,
                           int resource, String[] from, int[] to) {
        super(context, d, resource, from, to);
        this.context = context;
        data = d;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        view = super.getView(position, convertView, parent);
        ImageView image = (ImageView) view.findViewById(R.id.book_store_img);
        // Visibility is set on both branches because rows are recycled: a view hidden for an entry
        // without an image must be shown again. Image entries are relative paths that get the
        // server's base address prepended and are loaded asynchronously by Picasso; a load error
        // is only printed and the row is still returned.
        if(data.get(position).get("image")==null||data.get(position).get("image").equals("")){
            image.setVisibility(View.GONE);
        }else {
            //==== 提取图片 ==========
            try{
                if(!image.equals(null)) {
                    image.setVisibility(View.VISIBLE);
                    Picasso.with(context).load("http://bee.example:8888"+data.get(position).get("image").toString()).into(image);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            //==== 提取图片 end ==========
        }

        return view;
    }
}

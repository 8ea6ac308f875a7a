/*
 * Binds store rows on top of SimpleAdapter's own binding. After the base class fills a row from
 * the from/to mapping, getView reads the same row map again to show up to five tag labels, pick
 * which of two line images to show from is_online_shop, and load the store image with Picasso from
 * a server-relative path. If a row map lacks a key or holds the wrong type, the exception is
 * caught and logged, and the row is still returned with whatever was set before the failure.
 */
package com.brivonix.bee.bee.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class StoreListAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> data; 
	private View view; 
	private int selectedPosition = 0;
	int x=0;
	Context context;
	public StoreListAdapter(Context context,List<? extends Map<String, ?>> d,int resource, String[] from,int[] to) {
		super(context,d,resource,from,to);
		data = d;
		this.context = context;
	}
	public void setSelectedPosition(int position){
		selectedPosition = position; 
	}  

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base call inflates or reuses convertView and applies the from/to bindings; the
		// lookups below then adjust that same view. Because rows are recycled, each branch sets
		// visibility both ways instead of only hiding.
		view = super.getView(position, convertView, parent);
		ImageView image= (ImageView)view.findViewById(R.id.shop_store_img);
		
		ImageView image_line = (ImageView)view.findViewById(R.id.image_line);
		ImageView image_line2 = (ImageView)view.findViewById(R.id.image_line2);
		
		View at_1_view=view.findViewById(R.id.at_1_view);
		TextView at_1= (TextView)view.findViewById(R.id.at_1);
		
		View at_2_view=view.findViewById(R.id.at_2_view);
		TextView at_2= (TextView)view.findViewById(R.id.at_2);

		View at_3_view=view.findViewById(R.id.at_3_view);
		TextView at_3= (TextView)view.findViewById(R.id.at_3);

		View at_4_view=view.findViewById(R.id.at_4_view);
		TextView at_4= (TextView)view.findViewById(R.id.at_4);

		View at_5_view=view.findViewById(R.id.at_5_view);
		TextView at_5= (TextView)view.findViewById(R.id.at_5);
	try{
			// A value that is empty after trim hides the whole tag container. A missing key throws
			// NullPointerException, which skips the remaining tags and the line images for this
			// row.
			String at_1_str=data.get(position).get("at_1").toString().trim();
		
			if(at_1_str.equals("")){
				at_1_view.setVisibility(View.GONE);
			}else{
				at_1.setText(at_1_str);
				at_1_view.setVisibility(View.VISIBLE);
			}
			
			String at_2_str=data.get(position).get("at_2").toString().trim();
			if(at_2_str.equals("")){
				at_2_view.setVisibility(View.GONE);
			}else{
				at_2.setText(at_2_str);
				at_2_view.setVisibility(View.VISIBLE);
			}

			String at_3_str=data.get(position).get("at_3").toString().trim();
			if(at_3_str.equals("")){
				at_3_view.setVisibility(View.GONE);
			}else{
				at_3.setText(at_3_str);
				at_3_view.setVisibility(View.VISIBLE);
			}
			
			String at_4_str=data.get(position).get("at_4").toString().trim();
			if(at_4_str.equals("")){
				at_4_view.setVisibility(View.GONE);
			}else{
				at_4.setText(at_4_str);
				at_4_view.setVisibility(View.VISIBLE);
			}
			
			String at_5_str=data.get(position).get("at_5").toString().trim();
			if(at_5_str.equals("")){
				at_5_view.setVisibility(View.GONE);
			}else{
				at_5.setText(at_5_str);
				at_5_view.setVisibility(View.VISIBLE);
			}
			// 0 shows only the first line, 1 only the second, 5 both, and any other value neither.
			// A non-Integer value throws ClassCastException and lands in the catch, leaving both
			// lines as the recycled view had them.
			switch((Integer)data.get(position).get("is_online_shop")){
				case 0:
					image_line.setVisibility(ImageView.VISIBLE);
					image_line2.setVisibility(ImageView.GONE);
					break;
				case 1:
					image_line.setVisibility(ImageView.GONE);
					image_line2.setVisibility(ImageView.VISIBLE);
					break;
				case 5:
					image_line.setVisibility(ImageView.VISIBLE);
					image_line2.setVisibility(ImageView.VISIBLE);
					break;	
				default:
					image_line.setVisibility(ImageView.GONE);
					image_line2.setVisibility(ImageView.GONE);
					break;
			}	
	}catch (Exception e) {
	    e.printStackTrace();  
	}
	
	try{
			int active_id= (Integer)data.get(position).get("active_id");
		}catch (Exception e) {
		    e.printStackTrace();  
	}
	// A null or empty image path hides the image view. Otherwise the path is appended to a fixed
	// server base, and any load error is swallowed.
	if(data.get(position).get("image")!=null && !data.get(position).get("image").equals("")){
		try{
			if(!image.equals(null)){
				//图片
				image.setVisibility(ImageView.VISIBLE);
				Picasso.with(context).load("http://bee.example:8888"+data.get(position).get("image").toString()).into(image);
			}
		}catch(Exception e){
			
		}
	
	}else{
		image.setVisibility(ImageView.GONE);
	}
	return view; 
	}
}

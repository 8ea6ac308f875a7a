/*
 * Adapter for a store's product list that adds cart controls to each SimpleAdapter row. getView
 * lets the base class bind the text fields and attaches a Holder with plus and minus listeners the
 * first time a row view is seen. It then sets the cart count, minus button and product image. The
 * listeners update the static MainActivity.shopingCart, keyed by the goods id in the row's list_id
 * text, and call changeCart on the owning GoodsListFragment.
 */
package com.brivonix.bee.bee.component;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.main.MainActivity;
import com.brivonix.bee.bee.shop.fragments.GoodsListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 店铺商品列表
 */
public class GoodsListAdapter extends SimpleAdapter {
    private List<? extends Map<String, ?>> data;
    private int selectedPosition = 0;
    private View view;
    private View mLastView;
    int x = 0;
    private ArrayList<View> av = new ArrayList<View>();
    private GoodsListFragment goodsListFragment;
    /**
     * The fragment supplies the Context, so it must already be attached to an activity when the
     * adapter is built.
     */
    public GoodsListAdapter(GoodsListFragment fragment, List<? extends Map<String, ?>> d,
                            int resource, String[] from, int[] to) {
        super(fragment.getActivity(), d, resource, from, to);
        data = d;
        goodsListFragment = fragment;

    }
    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row map; row data must be read from the list passed in.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    // 为每个view 设置点击
    private void setItemOnClick(final Holder holder,final int position){
        // Reads the goods id from the list_id text at click time rather than capturing position,
        // so a recycled row acts on the item it currently shows. A non-numeric id throws
        // NumberFormatException, which is logged and leaves the cart unchanged.
        holder.add_to_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.del_from_cart.setVisibility(View.VISIBLE);
                try{
                    int ps = Integer.parseInt(holder.list_id.getText().toString());
                    // Calls add(ps, 1) and reads the count back; only a positive count reveals the
                    // count text and the minus button.
                    MainActivity.shopingCart.add(ps,1);
                    int cre_num = MainActivity.shopingCart.get(ps);
                    if(cre_num>0) {
                        holder.cart_num.setText(""+cre_num);
                        holder.del_from_cart.setVisibility(View.VISIBLE);
                        holder.cart_num.setVisibility(View.VISIBLE);
                        goodsListFragment.changeCart(ps,ps);
                    }
                }catch(Exception e){
                    Log.i("Exception", e.toString());
                }
            }
        });

        holder.del_from_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.del_from_cart.setVisibility(View.VISIBLE);
                try{

                    int ps = Integer.parseInt(holder.list_id.getText().toString());
                    // Calls add(ps, -1) and reads the count back; at zero or below, the minus
                    // button and count become INVISIBLE, and the fragment is notified either way.
                    MainActivity.shopingCart.add(ps,-1);
                    int cre_num = MainActivity.shopingCart.get(ps);

                    holder.cart_num.setText(""+cre_num);
                    if(cre_num<=0) {
                        holder.del_from_cart.setVisibility(View.INVISIBLE);
                        holder.cart_num.setVisibility(View.INVISIBLE);
                    }
                    goodsListFragment.changeCart(ps,ps);
                }catch(Exception e){
                    Log.i("Exception", e.toString());
                }

            }
        });
    }
    public void changeMsgVisable(View view,int selectid) {
        Holder hold = (Holder) mLastView.getTag();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The base call rebinds the text fields on both new and recycled views; a Holder is built
        // only when the view has no tag yet, so listeners are attached once per view.
        Holder holder = (Holder) view.getTag();
        if (holder == null) {
            MainActivity.shopingCart.get(position);
            holder = new Holder();
            holder.add_to_cart = ((ImageButton) view.findViewById(R.id.add_to_cart));
            holder.del_from_cart = ((ImageButton) view.findViewById(R.id.del_from_cart));
            holder.cart_num = ((TextView) view.findViewById(R.id.cart_num));
            holder.list_id = ((TextView) view.findViewById(R.id.list_id));
            holder.shop_goods_list_img = (ImageView) view.findViewById(R.id.shop_goods_list_img);
            this.setItemOnClick(holder, position);
            view.setTag(holder);//将view与ViewHolder绑定在一起，方便复用
        }
        final ImageButton add_to_cart = ((ImageButton) view.findViewById(R.id.add_to_cart));

        final ImageButton del_from_cart = ((ImageButton) view.findViewById(R.id.del_from_cart));

        final TextView cart_num = ((TextView) view.findViewById(R.id.cart_num));

        try{
            // The count is looked up with the row position as key. A positive count is shown with
            // the minus button; otherwise both are GONE, so a recycled row does not keep another
            // row's count.
            int cre_num = MainActivity.shopingCart.get(position);
            if(cre_num>0) {
                cart_num.setText(""+cre_num);
                del_from_cart.setVisibility(View.VISIBLE);
                cart_num.setVisibility(View.VISIBLE);
            }else{
                cart_num.setText("");
                del_from_cart.setVisibility(View.GONE);
                cart_num.setVisibility(View.GONE);
            }
        }catch(Exception e){
            Log.i("Exception", e.toString());
        }



        final ImageView image = (ImageView) view.findViewById(R.id.shop_goods_list_img);
        // Image entries are loaded as given; a null entry hides the view, and a recycled row is
        // made visible again.
        if(data.get(position).get("image")==null){
            image.setVisibility(View.GONE);
        }else{
            image.setVisibility(View.VISIBLE);
            //==== 提取图片 ==========
            Picasso.with(goodsListFragment.getActivity()).load(data.get(position).get("image").toString()).into(image);

            //==== 提取图片 end ==========
        }

        x++;
        // Only the row at selectedPosition, which starts at 0, is marked selected.
        view.setSelected(position == selectedPosition);

        return view;
    }

    /**
     * Caches a row's child views and is stored as the row's tag; the listeners close over it, so
     * they always act on the views of their own row.
     */
    class Holder {
        TextView list_id;
        ImageButton add_to_cart;
        ImageButton del_from_cart;
        TextView cart_num;
        int goodsid;
        View hint;
        ImageView shop_goods_list_img;
    }
}

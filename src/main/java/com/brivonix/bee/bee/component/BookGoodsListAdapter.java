/*
 * SimpleAdapter for order-line rows that binds each row purely through the inherited from/to key
 * mapping; it adds only a stored reference to the row list and a selected-position setter.
 */
package com.brivonix.bee.bee.component;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class BookGoodsListAdapter extends SimpleAdapter {

    private List<? extends Map<String, ?>> data;
    private int selectedPosition = 0;
    private View view;
    int x=0;

    public BookGoodsListAdapter(Context context, List<? extends Map<String, ?>> d,
                                 int resource, String[] from, int[] to) {
        super(context, d, resource, from, to);
        data = d;
    }
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}

package com.brivonix.bee.bee.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of an order's goods, for use inside a ScrollView: measures tall enough to show all its
 * rows, so it never scrolls itself.
 */
public class OrderListView extends ListView {

    public OrderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

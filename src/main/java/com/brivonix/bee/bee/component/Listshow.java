/*
 * A LinearLayout subclass with only the code-only constructor and no behavior of its own.
 */
package com.brivonix.bee.bee.component;

import android.content.Context;
import android.widget.LinearLayout;

public class Listshow extends LinearLayout {

    public Listshow(Context context) {
        super(context);
    }

}

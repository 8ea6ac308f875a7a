/*
 * A ProgressDialog subclass whose constructors pass through to the platform dialog; the message
 * form also sets a fixed title and blocks cancelling.
 */
package com.brivonix.bee.bee.tools;

import android.app.ProgressDialog;
import android.content.Context;

public class Progressing extends ProgressDialog {


    public Progressing(Context context) {
        super(context);
    }

    /**
     * The message becomes the body text under that fixed wait title.
     */
    public Progressing(Context context, String message) {
        super(context);
        this.setTitle("请等待...");
        this.setMessage(message);
        this.setCancelable(false);
    }

    public Progressing(Context context, int theme) {
        super(context, theme);
    }
}

/*
 * A plain Android dialog that adds nothing beyond taking a context.
 */
package com.brivonix.bee.bee.actiondialogs;

import android.app.Dialog;
import android.content.Context;

public class ApplyPurseDialog extends Dialog {
    public ApplyPurseDialog(Context context) {
        super(context);
    }

}

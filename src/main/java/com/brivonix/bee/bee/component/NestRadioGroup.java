/*
 * Each RadioButton gets the shared mChildListener and a guaranteed id when its subtree is added
 * through addView, and the group records the checked id in mCheckedId. A user click reaches
 * mChildListener, which unchecks the previous button and records the new id. check(int) does the
 * same from code. Both paths end in setCheckedId, which is the only place the outside listener is
 * called. Every programmatic toggle goes through setCheckedStateForView, which raises
 * mProtectFromCheckedChange so that the toggle's own callback is ignored.
 */
package com.brivonix.bee.bee.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth inside nested layouts. Like RadioGroup it
 * keeps at most one button checked and tells its listener whenever the checked id changes, from
 * a click or from check(int).
 */
public class NestRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(NestRadioGroup group, int checkedId);
    }

    private int mCheckedId = View.NO_ID;
    /**
     * While this is true the group is changing a button itself. Without it, check(id) would run
     * mChildListener for the button it turns on and notify the outside listener twice.
     */
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // only a button turning on changes the group
                    if (mProtectFromCheckedChange || !isChecked) {
                        return;
                    }
                    // The previous button is unchecked by the group, so turning on one button
                    // turns off the last one even when it sits in another nested layout.
                    if (mCheckedId != View.NO_ID && mCheckedId != buttonView.getId()) {
                        setCheckedStateForView(mCheckedId, false);
                    }
                    setCheckedId(buttonView.getId());
                }
            };

    public NestRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewGroup's other addView overloads, and inflation from XML, all end in this overload, so
     * every direct child passes through here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Buttons are found only when their subtree is added here, so a button put into a nested
        // layout after that layout joined the group is not managed.
        findRadioButtons(child);
    }

    // a nested layout arrives with its children already inflated, so it is searched as a whole
    private void findRadioButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                // An id is required because the group finds buttons again with findViewById.
                button.setId(View.generateViewId());
            }
            if (button.isChecked()) {
                // When several buttons start checked, the one added last stays checked and the
                // earlier ones are unchecked.
                if (mCheckedId != View.NO_ID) {
                    setCheckedStateForView(mCheckedId, false);
                }
                setCheckedId(button.getId());
            }
            button.setOnCheckedChangeListener(mChildListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findRadioButtons(group.getChildAt(i));
            }
        }
    }

    public void check(int id) {
        // Checking the id that is already checked does nothing and sends no callback.
        // check(View.NO_ID) clears the selection and always notifies.
        if (id != View.NO_ID && id == mCheckedId) {
            return;
        }
        if (mCheckedId != View.NO_ID) {
            setCheckedStateForView(mCheckedId, false);
        }
        if (id != View.NO_ID) {
            setCheckedStateForView(id, true);
        }
        setCheckedId(id);
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // findViewById searches the whole subtree, which is how buttons nested at any depth are
        // reached by their id.
        View view = findViewById(viewId);
        if (view instanceof RadioButton) {
            mProtectFromCheckedChange = true;
            ((RadioButton) view).setChecked(checked);
            mProtectFromCheckedChange = false;
        }
    }
}

/*
 * Stand-in for the markupartist "android-actionbar" widget (com.markupartist.android.widget.ActionBar),
 * which no registry serves; used only by the earlier version's screens. Only the members they call:
 * a bar with a title (clickable, with an up mark when home-as-up is on) and one button per action.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    public interface Action {
        int getDrawable();

        void performAction(View view);

        String getText();
    }

    /** Starts its intent from the given context. */
    public static class IntentAction implements Action {
        private final Context mContext;
        private final Intent mIntent;
        private final int mDrawable;

        public IntentAction(Context context, Intent intent, int drawable) {
            mContext = context;
            mIntent = intent;
            mDrawable = drawable;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }

        @Override
        public void performAction(View view) {
            // Starts the intent with no catch, so a missing activity throws
            // ActivityNotFoundException from the click, where the library catches it and shows a
            // toast.
            mContext.startActivity(mIntent);
        }

        @Override
        public String getText() {
            return null;
        }
    }

    private final TextView mUp;
    private final TextView mTitle;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
        mUp = new TextView(context);
        mUp.setText("<");
        mUp.setVisibility(GONE);
        addView(mUp);
        mTitle = new TextView(context);
        mTitle.setTextSize(20);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(int resid) {
        mTitle.setText(resid);
    }

    public void setDisplayHomeAsUpEnabled(boolean show) {
        mUp.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnTitleClickListener(OnClickListener listener) {
        mUp.setOnClickListener(listener);
        mTitle.setOnClickListener(listener);
    }

    public void addAction(final Action action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(action.getDrawable());
        button.setContentDescription(action.getText());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        addView(button);
    }
}

// Stand-in for the vendor's title-bar control (the vendor UI library can't be had here).
package com.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.FunSDK;

/**
 * A title bar: a back control on the left, the title, an optional icon after the title, and an
 * optional button on the right (a word, shown once it has a listener).
 */
public class XTitleBar extends LinearLayout {
    public interface OnBackClickListener {
        void onBackClick();
    }

    public interface OnRightClickListener {
        void onRightClick();
    }

    private final TextView back, title, rightButton;
    private final ImageView right;

    public XTitleBar(Context context) {
        this(context, null);
    }

    public XTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF1E88E5);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        back = new TextView(context);
        back.setText("<");
        back.setTextSize(20);
        back.setTextColor(Color.WHITE);
        back.setPadding(pad, pad, pad, pad);
        addView(back);
        title = new TextView(context);
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        right = new ImageView(context);
        right.setPadding(pad, pad, pad, pad);
        right.setVisibility(GONE);
        addView(right);
        rightButton = new TextView(context);
        rightButton.setText(FunSDK.TS("TR_Full_Screen"));
        rightButton.setTextColor(Color.WHITE);
        rightButton.setPadding(pad, pad, pad, pad);
        rightButton.setVisibility(GONE);
        addView(rightButton);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    /** Shows or hides the icon after the title. */
    public void setTitleIconVisible(boolean show) {
        right.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitleMarginEnd(int dp) {
        LayoutParams lp = (LayoutParams) title.getLayoutParams();
        lp.setMarginEnd((int) (dp * getResources().getDisplayMetrics().density));
        title.setLayoutParams(lp);
    }

    public void setIvTitleRightResId(int resId) {
        right.setImageResource(resId);
    }

    public void setIvTitleRightClickListener(View.OnClickListener listener) {
        right.setOnClickListener(listener);
    }

    public void setLeftClick(final OnBackClickListener listener) {
        back.setOnClickListener(v -> listener.onBackClick());
    }

    public void setRightIvClick(final OnRightClickListener listener) {
        rightButton.setVisibility(VISIBLE);
        rightButton.setOnClickListener(v -> listener.onRightClick());
    }
}

/*
 * Builds a typed alert in code: a coloured circle (or a spinner for the wait type), a title, a
 * text, and cancel and confirm buttons. changeAlertType recolours the circle and swaps circle,
 * spinner and confirm button by type, and can run again on a shown dialog. Every setter returns
 * the dialog so calls chain. Both buttons go through click, which calls the listener set for them
 * or, with none, dismisses.
 */
package com.mobile.myeye.view.sweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppUtils;

/**
 * An alert with a coloured mark for its type (0 normal, 1 error, 2 success, 3 warning, 5 wait),
 * a title, a text and up to two buttons. A button without a listener closes the dialog.
 */
public class SweetAlertDialog extends Dialog {
    /**
     * Each type value is also the index of its colour in COLORS.
     */
    public static final int NORMAL_TYPE = 0, ERROR_TYPE = 1, SUCCESS_TYPE = 2, WARNING_TYPE = 3, PROGRESS_TYPE = 5;
    /**
     * One colour per type value from 0 to 5; changeAlertType reads it by index.
     */
    private static final int[] COLORS = {0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF1E88E5, 0xFF1E88E5};

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog dialog);
    }

    private final View mark;
    private final ProgressBar progress;
    private final TextView title, content;
    private final Button cancel, confirm;
    /**
     * Both start null, which makes their buttons dismiss the dialog.
     */
    private OnSweetClickListener confirmListener, cancelListener;

    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public SweetAlertDialog(Context context, int type) {
        super(context);
        int pad = AppUtils.dpToPx(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        mark = new View(context);
        // The mark is a square three paddings wide, i.e. 48 dp on each side.
        root.addView(mark, new LinearLayout.LayoutParams(pad * 3, pad * 3));
        progress = new ProgressBar(context);
        root.addView(progress);
        title = new TextView(context);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        content = new TextView(context);
        content.setGravity(Gravity.CENTER);
        root.addView(content);
        LinearLayout buttons = new LinearLayout(context);
        cancel = new Button(context);
        cancel.setVisibility(View.GONE);
        // The lambda reads cancelListener at click time, so a listener set after construction
        // still applies.
        cancel.setOnClickListener(v -> click(cancelListener));
        buttons.addView(cancel);
        confirm = new Button(context);
        // Confirm is visible from the start with default text; cancel stays gone until
        // setCancelText or showCancelButton.
        confirm.setText("OK");
        confirm.setOnClickListener(v -> click(confirmListener));
        buttons.addView(confirm);
        root.addView(buttons);
        setContentView(root);
        // Called last because it sets the mark, spinner and confirm views, which must exist by
        // then.
        changeAlertType(type);
    }

    private void click(OnSweetClickListener listener) {
        // A set listener replaces the dismiss; it has to close the dialog itself when that is
        // wanted.
        if (listener != null) listener.onClick(this);
        else dismiss();
    }

    public SweetAlertDialog changeAlertType(int type) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The type is clamped to 0..5, so -1 takes the first colour and 9 the last.
        circle.setColor(COLORS[Math.max(0, Math.min(type, COLORS.length - 1))]);
        mark.setBackground(circle);
        // For the wait type the circle and confirm button hide and the spinner shows; any other
        // type does the reverse. The cancel button is left as it is.
        mark.setVisibility(type == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        progress.setVisibility(type == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        confirm.setVisibility(type == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        content.setText(text);
        return this;
    }

    public SweetAlertDialog showContentText(boolean show) {
        content.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirm.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancel.setText(text);
        // Setting the cancel text also shows the button.
        cancel.setVisibility(View.VISIBLE);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancel.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }
}

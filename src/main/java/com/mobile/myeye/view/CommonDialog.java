/*
 * Builds a plain dialog in code: a message text over a row holding a negative, then a positive
 * button. Both buttons start gone, and each setter sets text and listener and shows its button, so
 * with no setter called the dialog shows only the message. show(boolean) sets whether a touch
 * outside cancels it, then shows it.
 */
package com.mobile.myeye.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

/** A message with a negative and a positive button; a button shows once it is set. */
public class CommonDialog extends Dialog {
    private final TextView message;
    private final Button negative, positive;

    public CommonDialog(Context context) {
        super(context);
        // 16 dp, converted to pixels, pads all four sides.
        int pad = AppUtils.dpToPx(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        message = new TextView(context);
        message.setTextSize(16);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        negative = new Button(context);
        negative.setVisibility(View.GONE);
        buttons.addView(negative);
        positive = new Button(context);
        positive.setVisibility(View.GONE);
        buttons.addView(positive);
        root.addView(buttons);
        setContentView(root);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setSpannedMessage(Spanned text) {
        message.setText(text);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positive.setText(text);
        // A click only runs this listener; nothing here closes the dialog, so the listener has to
        // dismiss it when that is wanted.
        positive.setOnClickListener(listener);
        positive.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negative.setText(text);
        negative.setOnClickListener(listener);
        negative.setVisibility(View.VISIBLE);
    }

    public void show(boolean canceledOnTouchOutside) {
        // Set before show() so the rule is already in force when the dialog appears.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        show();
    }
}

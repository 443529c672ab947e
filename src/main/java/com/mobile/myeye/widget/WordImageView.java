/*
 * Draws the view's content description as centred text over its image. The constructor replaces
 * the description from the layout with FunSDK.TS of it, and onDraw paints that text after the
 * image.
 */
package com.mobile.myeye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lib.FunSDK;

/** An image button whose placeholder art carries its word: the translated content description, drawn in the middle. */
public class WordImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp: the scaled density follows the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        if (getContentDescription() != null) setContentDescription(FunSDK.TS(getContentDescription().toString()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // Baseline y = (height − ascent − descent) / 2 centres the glyphs; ascent is negative,
            // so height 100, ascent −11 and descent 3 give 54.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}

// Stand-in for the vendor's image-and-text control (the vendor UI library can't be had here).
package com.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text with an optional image beside it (the TextView's compound drawables). */
public class ImageTextView extends TextView {
    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

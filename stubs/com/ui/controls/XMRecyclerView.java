// Stand-in for the vendor's recycler-view control (the vendor UI library can't be had here).
package com.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView. */
public class XMRecyclerView extends RecyclerView {
    public XMRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * A GLSurfaceView that keeps its device ID, channel and touch mode in public fields, which other
 * code sets directly; its own touch handling matters only during a zoom.
 */
package com.welteren.gcd10000.core.device.custom;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The video view a monitor draws in: the device and channel it shows, and the touch mode. While a
 * zoom (two fingers) runs, it takes the events until the fingers leave, so that they do not pan.
 */
public class BaseMonitor extends GLSurfaceView {

    public enum MODE { NONE, ZOOM }

    public String DID;
    public int mchannel = -1;
    public MODE mode = MODE.NONE;

    public BaseMonitor(Context context) {
        super(context);
    }

    public BaseMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDID(String did) {
        this.DID = did;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode != MODE.ZOOM) {
            // Returning false outside a zoom leaves the gesture to the views below, and for
            // ACTION_DOWN it also means this view gets no more events of that gesture.
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The closing event itself is still consumed; only after it does the view pass events
            // on again.
            mode = MODE.NONE;
        }
        return true;
    }
}

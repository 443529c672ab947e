/*
 * Wraps android.view.GestureDetector and sorts touches by finger count before it sees them:
 * single-finger events feed the wrapped detector, and multi-finger events reach only the zoom
 * listener.
 */
package com.welteren.gcd10000.core.widget.device;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Android's gesture detector for one finger (tap, scroll, fling, double tap); events with two or
 * more fingers go to the zoom listener instead.
 */
public class GestureDetector {

    /**
     * Callers pass this package's listener type; it adds nothing to Android's.
     */
    public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
    }

    public interface OnZoomInListener {
        void onZoom(MotionEvent event);
    }

    private final android.view.GestureDetector detector;
    private OnZoomInListener zoomInListener;

    public GestureDetector(Context context, SimpleOnGestureListener listener) {
        detector = new android.view.GestureDetector(context, listener);
    }

    public void setOnZoomInListener(OnZoomInListener listener) {
        zoomInListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Multi-finger events are consumed even with no zoom listener set, and the wrapped
        // detector never receives them.
        if (event.getPointerCount() > 1) {
            if (zoomInListener != null) {
                zoomInListener.onZoom(event);
            }
            return true;
        }
        return detector.onTouchEvent(event);
    }
}

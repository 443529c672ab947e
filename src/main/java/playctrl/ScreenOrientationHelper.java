/*
 * Tracks whether the controls are shown and, with auto-hide on, keeps one pending hide on the main
 * looper that every show, hide or toggle cancels or sets again. The view's visibility changes only
 * while isLandscape is set, but the listener hears every change. bindView must come before show or
 * hide in landscape, because controls is used there without a null check.
 */
package playctrl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows and hides the full-screen controls of a playback screen: in landscape they show on a
 * tap and, with auto-hide on, go after a few seconds. The listener hears both in either
 * orientation.
 */
public class ScreenOrientationHelper {
    public interface OrientationListener {
        void onControlsShown();

        void onControlsHidden();
    }

    public boolean isLandscape;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Goes through hide, so the state and the listener change just as they do on a tap.
     */
    private final Runnable hider = () -> hide(true, 0);
    private OrientationListener listener;
    private View controls;
    private int seconds;
    private boolean autoHide, shown = true;

    public ScreenOrientationHelper(Activity activity) {
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        handler.removeCallbacks(hider);
        // Removing before posting keeps at most one hide pending; with seconds 5, the controls go
        // 5000 ms after the last show.
        if (autoHide && shown && isLandscape) handler.postDelayed(hider, seconds * 1000L);
    }

    /** The controls, and the seconds they stay when auto-hide is on. */
    public void bindView(View controls, int seconds) {
        this.controls = controls;
        this.seconds = seconds;
    }

    public void show() {
        shown = true;
        if (isLandscape) controls.setVisibility(View.VISIBLE);
        if (listener != null) listener.onControlsShown();
        setAutoHide(autoHide);
    }

    /** Hides the controls now, or after delaySeconds. */
    public void hide(boolean now, int delaySeconds) {
        handler.removeCallbacks(hider);
        if (!now && delaySeconds > 0) {
            handler.postDelayed(hider, delaySeconds * 1000L);
            return;
        }
        shown = false;
        if (isLandscape) controls.setVisibility(View.GONE);
        if (listener != null) listener.onControlsHidden();
    }

    public void toggle() {
        if (shown) hide(true, 0);
        else show();
    }
}

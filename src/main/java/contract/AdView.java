/*
 * The three calls the ad presenter makes back on its screen.
 */
package contract;

import android.content.Context;

/** The screen that shows a countdown ad: its context, the seconds left and the ad's end. */
public interface AdView {
    Context getContext();

    void showCountdown(int seconds);

    void onAdClosed();
}

/*
 * The calls a countdown ad's screen makes on its presenter: start, showing an ad into a container,
 * countdown control and release.
 */
package contract;

import android.view.ViewGroup;

/** What a countdown ad's screen asks of it. */
public interface AdPresenter {
    void onStart();

    boolean show(int type, int extra, ViewGroup adContainer);

    void startCountdown();

    void stopCountdown();

    void resetCountdown(int type);

    void setFinished(boolean finished);

    void release();
}

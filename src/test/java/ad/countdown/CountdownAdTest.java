/*
 * Runs CountdownAd against an AdView that the test implements itself. The AdView records each
 * second passed to showCountdown in shown and counts onAdClosed calls in closed, and the
 * assertions read those two fields. The ad's ticks only run when the Robolectric main looper is
 * idled.
 */
package ad.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import contract.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import platform.AdPlatform;

/** The countdown ad, with the test as the screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class CountdownAdTest {
    private final List<Integer> shown = new ArrayList<>();
    private int closed;
    /**
     * The context is the Robolectric application, so views built from it, such as the FrameLayout
     * in the second test, need no activity.
     */
    private final AdView screen = new AdView() {
        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public void showCountdown(int seconds) {
            shown.add(seconds);
        }

        @Override
        public void onAdClosed() {
            closed++;
        }
    };

    @Test
    public void countdownShowsEachSecondThenTheAdCloses() throws Exception {
        CountdownAd ad = new CountdownAd(screen);
        ad.countdownSeconds = 2;
        ad.startCountdown();
        // This polls at most 100 times, sleeping 50 ms each pass (about five seconds in all), and
        // idles the main looper so that posted ticks run. It stops as soon as the ad has closed.
        for (int i = 0; i < 100 && closed == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // With countdownSeconds at 2 the ticks are 2, 1 and 0, so zero is shown too, and only then
        // does the ad close once.
        assertEquals(List.of(2, 1, 0), shown);
        assertEquals(1, closed);
        assertTrue(ad.finished);
        ad.release();
        assertTrue(ad.released);
    }

    @Test
    public void aNetworkWithNoAdClosesTheAdAsDoAFailedOrUnknownOne() {
        AdLoadCallback callback = new AdLoadCallback(new CountdownAd(screen), new FrameLayout(screen.getContext()));
        callback.onResult(true, AdPlatform.AD_TOPON.code);
        // The looper is idled only after the first result. The two later results must close the ad
        // directly, since closed reaches 3 without another idle.
        ShadowLooper.idleMainLooper();
        assertEquals(1, closed);
        callback.onResult(true, 99);
        callback.onResult(false, AdPlatform.AD_GOOGLE.code);
        assertEquals(3, closed);
    }
}

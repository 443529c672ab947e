// Stand-in for the banner of an ad network (an ad service can't be had here): it serves no ad.
package ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import adlistener.BannerAdListener;

/** Loads a banner into a container; here every load ends, on the main looper, with "no ad". */
public class BannerAd {
    public void load(Activity activity, FrameLayout container, String placementId, int networkFirmId, final BannerAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdError("no ad"));
    }
}

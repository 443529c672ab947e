// Stand-in for the ad SDK's manager, which loads and shows the ads of several ad networks (an ad
// service can't be had here): it serves no ad.
package loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import callback.AdListener;
import callback.InitCallback;

/** Init succeeds; every load and show ends, on the main looper, with "no ad". */
public class AdManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void init(Context context, int adType, String appId, String appKey, boolean optionA, boolean optionB, InitCallback callback) {
        MAIN.post(() -> callback.onInit(true, ""));
    }

    public void setDebug(boolean debug) {
    }

    public void loadAd(Context context, String placementId, int adType, AdListener listener, int timeoutMs) {
        MAIN.post(() -> listener.onNoAdError("-1", "no ad"));
    }

    public void showAd(Context context, String placementId, ViewGroup container, AdListener listener) {
        MAIN.post(() -> listener.onNoAdError("-1", "no ad"));
    }
}

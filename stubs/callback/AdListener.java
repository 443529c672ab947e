// Stand-in for the ad SDK's listener of one ad (an ad service can't be had here).
package callback;

/** What happens to an ad the SDK loads and shows. */
public interface AdListener {
    void onAdShow(int baseAdProvider);

    void onAdLoadTimeout();

    void onAdLoaded(boolean hasAd);

    void onNoAdError(String code, String msg);

    void onAdDismissed(int type, int extra);
}

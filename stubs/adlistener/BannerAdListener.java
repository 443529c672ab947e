// Stand-in for an ad network's banner listener (an ad service can't be had here).
package adlistener;

/** What happens to a banner. */
public interface BannerAdListener {
    void onAdShown(int isAdIgnore);

    void onAdClicked();

    void onAdClosed(int closeType);

    void onAdHidden(int hiddenReason);

    void onAdRefreshed(int networkFirmId);

    void onAdError(String msg);

    void onAdVisible();
}

// Stand-in for the ad SDK's list of ad networks (an ad service can't be had here).
package platform;

/** The ad networks the SDK can load from, with the codes that name them. */
public enum AdPlatform {
    AD_TOPON(1), AD_GOOGLE(2), AD_TAKU(3);

    public final int code;

    AdPlatform(int code) {
        this.code = code;
    }
}

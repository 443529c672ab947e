// Stand-in for the ad SDK's request of the ad network to use (an ad service can't be had here).
package loader;

/** Asks which network serves the next ad; its answer comes to a Callback. */
public class AdTypeRequest {
    public interface Callback {
        void onResult(boolean isLoaded, int adType);
    }

    /** No request is ever pending here, so there is nothing to cancel. */
    public void cancel() {
    }
}

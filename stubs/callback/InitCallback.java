// Stand-in for the ad SDK's init callback (an ad service can't be had here).
package callback;

public interface InitCallback {
    void onInit(boolean isSuccess, String message);
}

/*
 * Routes the result of an ad-type request. A loaded, supported platform starts ad setup in the
 * countdown ad, and every other result closes the ad view if one is set.
 */
package ad.countdown;

import loader.AdTypeRequest;

import platform.AdPlatform;

import android.view.ViewGroup;

public class AdLoadCallback implements AdTypeRequest.Callback {
    public final CountdownAd countdownAd;
    public final ViewGroup container;

    public AdLoadCallback(CountdownAd countdownAd, ViewGroup container) {
        this.countdownAd = countdownAd;
        this.container = container;
    }

    @Override
    public void onResult(boolean isLoaded, int adType) {
        if(isLoaded){
            // Only these three platform codes reach initAd; any other loaded type is handled like
            // a failed load.
            if(adType == AdPlatform.AD_TOPON.code||adType == AdPlatform.AD_GOOGLE.code||adType == AdPlatform.AD_TAKU.code){
                countdownAd.initAd(adType,container);
            }else{
                if(countdownAd.listener!=null){
                    countdownAd.listener.onAdClosed();

                }
            }

        }else{
            if(countdownAd.listener!=null){
                countdownAd.listener.onAdClosed();

            }
        }
    }
}

/*
 * Drives a timed ad screen: it sets up an ad manager for a chosen platform, loads and shows an ad
 * into a container, and runs a one-second countdown that the view displays. The flow goes from
 * initAd to loadAd on successful init, then to onAdLoaded, which shows the ad while seconds remain
 * and the countdown is not finished. startCountdown builds a fresh single-thread daemon scheduler
 * whose ticks post to the main thread. setPaused, stopCountdown and release act on that shared
 * scheduler and on the paused and finished flags. Failures and dismissals end in the view's
 * onAdClosed.
 */
package ad.countdown;

import callback.AdListener;
import callback.InitCallback;

import contract.AdPresenter;
import contract.AdView;

import loader.AdManager;
import loader.AdTypeRequest;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.lib.FunSDK;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class CountdownAd implements AdPresenter, AdListener {
    /**
     * Seconds left. Each tick decrements it on the main thread, and resetCountdown sets it to 7.
     */
    public int countdownSeconds = 10;
    public ScheduledExecutorService scheduler;
    public AdView listener;
    public ViewGroup container;
    public AdTypeRequest loader;
    public boolean released ;
    /**
     * Once true, onAdLoaded no longer shows an ad. It is set when the countdown drops below zero
     * or is resumed at zero or below.
     */
    public boolean finished = false;
    public AdManager adManager;

    @Override
    public void onAdShow(int baseAdProvider) {

    }

    @Override
    public void stopCountdown() {
        if (scheduler == null) return;
        // shutdownNow cancels the repeating tick but keeps the executor. Since paused is cleared,
        // a later startCountdown takes the fresh-start branch and replaces the executor.
        scheduler.shutdownNow();
        paused = false;
    }

    // While true, scheduled ticks are skipped and the countdown does not advance.
    public boolean paused;

    @Override
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public void release() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (loader != null) {
            loader.cancel();
        }
        // scheduler is already null here, so this returns at once and leaves paused unchanged.
        stopCountdown();
        released = true;
    }

    @Override
    public void onAdLoadTimeout() {

    }

    @Override
    public void onAdLoaded(boolean hasAd) {

        // A load result that arrives after the countdown has finished is ignored.
        if (finished) return;
        // The ad is shown only while seconds remain: a count of 3 shows it, and a count of 0 does
        // not.
        if (countdownSeconds > 0) {
            if (adManager == null) {
                adManager = new AdManager();
            }
            adManager.showAd(listener.getContext(), "YOUR_PLACEMENT_ID", container, this);

        }
    }

    /** The first scheduler; each start replaces it with a new one. */
    public final void init() {
        scheduler = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("ad-schedule-pool-%d").daemon(true).build());
    }

    public CountdownAd(AdView loaderListener) {
        listener = loaderListener;
        init();
    }

    @Override
    public boolean show(int type, int extra, ViewGroup adContainer) {
        return false;
    }


    @Override
    public void onNoAdError(String code, String msg) {
        FunSDK.Log("topon_log, 请求广告失败，onNoAdError, code : " + code + " === " + msg);
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * Stores the container for onAdLoaded and starts initialization. Loading begins only from the
     * init callback, and an init failure is only logged, without closing the view.
     */
    public final void initAd( int adType,ViewGroup adContainer) {
        try {
            container = adContainer;
            if (adManager == null) {
                adManager = new AdManager();
            }
            adManager.init(listener.getContext(), adType, "YOUR_APP_ID", "YOUR_APP_KEY", false, true, new InitCallback() {
                @Override
                public void onInit(boolean isSuccess, String message) {
                    if (isSuccess) {
                        loadAd(adType);
                    } else {
                        FunSDK.Log("初始化广告失败，" + message);
                    }
                }
            });
            adManager.setDebug(true);

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    }

    public void loadAd(int adType) {
        if (adManager == null) {
            adManager = new AdManager();
        }
        // Requests the ad with a 10000 ms timeout and reports back to this object as its
        // AdListener.
        adManager.loadAd(listener.getContext(), "YOUR_PLACEMENT_ID",adType,this,10000);
    }

    @Override
    public void resetCountdown(int type) {
        // The type is not used. After this call the next tick shows 7, whatever the count was
        // before.
        countdownSeconds = 7;
    }

    @Override
    public void onAdDismissed(int type, int extra) {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void startCountdown() {
        if (scheduler == null) return;
        // Resuming keeps the current scheduler and count. At zero or below it instead shows 0 and
        // marks the countdown finished without closing the view.
        if (paused) {
            if (countdownSeconds > 0) {
                setPaused(false);
            } else {
                listener.showCountdown(0);
                finished = true;
            }
        } else {
            // A fresh start discards any running ticks. It counts from the current
            // countdownSeconds, which this method does not reset.
            scheduler.shutdownNow();

            scheduler = new ScheduledThreadPoolExecutor(
                    1,
                    new BasicThreadFactory.Builder().namingPattern("ad-schedule-pool-%d").daemon(true).build());
            // With an initial delay of 0 the first tick fires at once, and each later tick fires
            // one second after the previous one ends on the pool thread. The decrement itself runs
            // later on the main thread.
            scheduler.scheduleWithFixedDelay(
                    new Runnable() {
                        @Override
                        public void run() {
                            // setPaused locks this same executor, so a pause change and a tick's
                            // check do not interleave.
                            synchronized (scheduler) {
                                if (!paused) {
                                    // View updates must run on the main thread, so each tick hands
                                    // the display and the decrement off to it.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("topon_log", "showAdCountDown:" + countdownSeconds);
                                            // Shows the value before decrementing. From 10 the
                                            // view gets 10 down to 0; once the value drops below 0
                                            // the countdown stops, is finished and the ad closes.
                                            listener.showCountdown(countdownSeconds--);
                                            if (countdownSeconds < 0) {
                                                CountdownAd.this.stopCountdown();
                                                finished = true;
                                                listener.onAdClosed();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS
            );

        }
    }


    public void setPaused(boolean paused) {

        // Without a scheduler, such as after release, the flag stays unchanged.
        if (scheduler != null) {
            synchronized (scheduler){
                this.paused=paused;
            }

        }
    }
}

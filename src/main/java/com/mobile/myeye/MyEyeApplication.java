/*
 * Starts the SDK, language and right-to-left support once per process and sets up the picture and
 * video folders under app storage. It also tracks live activities through lifecycle callbacks, so
 * other code can ask for the top screen or close all but one. The static paths are valid only
 * after onCreate has run, and the per-device helpers build on them.
 */
package com.mobile.myeye;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import aas.p6s.P6SRtl;

import app.util.AppUtils;

import com.lib.FunSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The application: keeps the media folders and the list of running activities. */
public class MyEyeApplication extends Application {
    private static MyEyeApplication instance;
    /** Folder of pictures, ending with a separator: callers append a file name. */
    public static String picturePath;
    /** Folder of videos, without a trailing separator. */
    public static String videoPath;
    private final List<Activity> activities = new ArrayList<>();

    public static MyEyeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the setup calls below, so getInstance already works while they run.
        instance = this;
        FunSDK.Init(this);
        AppUtils.initLanguage(this, true, true);
        File base = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and internal files
        // then hold the media.
        if (base == null) base = getFilesDir();
        // With base B, picturePath becomes B/picture with a trailing separator and videoPath
        // becomes B/video without one.
        picturePath = mkdirs(new File(base, "picture")) + File.separator;
        videoPath = mkdirs(new File(base, "video"));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Activities are added in creation order, so the end of the list is the newest, and
            // each one is removed when destroyed.
            @Override public void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) { activities.remove(a); }
        });
        P6SRtl.install(this);
    }

    /** The folder for a device's snapshots. */
    public static String getCapturePath(String devId) {
        // new File drops picturePath's trailing separator, so both helpers return a folder path
        // without one. The folder is created on every call.
        return mkdirs(new File(picturePath, devId));
    }

    /** The folder for a device's recordings. */
    public static String getRecordPath(String devId) {
        return mkdirs(new File(videoPath, devId));
    }

    public boolean isActivityRunning(Class<?> cls) {
        for (Activity a : activities) {
            if (cls.isInstance(a) && !a.isFinishing()) return true;
        }
        return false;
    }

    /** The newest activity that is not closing, or null. */
    public Activity getTopActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    /** Finishes every activity whose simple class name is not the one given. */
    public void finishActivitiesExcept(String simpleName) {
        // Iterates a copy so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity a : new ArrayList<>(activities)) {
            if (!a.getClass().getSimpleName().equals(simpleName)) a.finish();
        }
    }

    private static String mkdirs(File dir) {
        // The path is returned whether mkdirs succeeded, failed or found the folder already there.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}

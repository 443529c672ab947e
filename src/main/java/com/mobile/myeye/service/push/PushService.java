/*
 * Declares a started service that ignores its start intent and returns at once, and refuses
 * binding by returning null from onBind.
 */
package com.mobile.myeye.service.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The alarm push service of a signed-in account. The push cloud is not here, so it only runs, and
 * the extra pushFlag (whether the start comes from a push) is not read.
 */
public class PushService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process until another start comes.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Initialises the device SDK core and marks it done only when a call ends with the SDK thread pool
 * present; until then every call retries the sequence. synchronized serialises concurrent callers,
 * and the volatile flag lets later calls return at once.
 */
package aas.p6s;

import android.app.ActivityManager;
import android.content.Context;

import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.SettingListenerByProcotol;
import com.welteren.gcd10000.core.util.LogUtil;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;

import java.io.File;

/** Idempotent SDK init; marked done only once the SDK thread pool exists. */
public final class P6SSdk {
    private P6SSdk() {}

    private static volatile boolean inited = false;

    public static synchronized void ensureInit(Context app) {
        if (inited) return;
        try {
            // a p6s_debug marker file in the external files dir turns on the core's logging
            java.io.File lf = app.getExternalFilesDir(null);
            if (lf != null && new java.io.File(lf, "p6s_debug").exists())
                LogUtil.setLevel(1);
        } catch (Throwable ignored) {}
        try {
            DevicesManage dm = DevicesManage.getInstance();
            // initAll runs only while the pool is absent, so a retry does not repeat an init that
            // already built the pool.
            if (dm.cachedThreadPool == null) {
                try {
                    android.app.ActivityManager am = (android.app.ActivityManager)
                            app.getSystemService(Context.ACTIVITY_SERVICE);
                    // Limits are set before initAll from the heap class in MB. At 256 or more,
                    // lMaxVideoBuff is 6400 × 1024 = 6,553,600 and lMaxMemory is 1024 × 1024 =
                    // 1,048,576; otherwise they are 655,360 and 102,400.
                    if (am.getMemoryClass() >= 256) {
                        com.welteren.gcd10000.core.global.ConstantsCore.lMaxVideoBuff = 6400 * 1024L;
                        com.welteren.gcd10000.core.global.ConstantsCore.lMaxMemory = 1024 * 1024L;
                    } else {
                        com.welteren.gcd10000.core.global.ConstantsCore.lMaxVideoBuff = 640 * 1024L;
                        com.welteren.gcd10000.core.global.ConstantsCore.lMaxMemory = 100 * 1024L;
                    }
                } catch (Throwable ignored) {}
                dm.initAll();
            }
            try {
                // The callbacks and the search-code manager are set up with the application
                // context on every attempt until init succeeds.
                DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(app.getApplicationContext()));
                dm.setCallBackByProtocol(SettingListenerByProcotol.getInstance(app.getApplicationContext()));
                dm.initSearchCodeManager(app.getApplicationContext());
            } catch (Throwable ignored) {}
            // The flag is set only if the pool exists, so a failed initAll leaves later calls free
            // to try again.
            if (dm.cachedThreadPool != null) inited = true;
        } catch (Throwable ignored) { }
    }
}

/*
 * Looks the serial up in the account's device list and reports two flags through a callback.
 */
package helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import account.AccountInfo;

import com.basic.BytesUtils;
import com.lib.sdk.entity.SDBDeviceInfo;

/** Checks a device before it is shown: it must be the account's; the second answer tells that its password is empty. */
public class DeviceSafetyChecker {
    private static final DeviceSafetyChecker INSTANCE = new DeviceSafetyChecker();

    public interface Callback {
        void onChecked(boolean passed, boolean emptyPassword);
    }

    public static DeviceSafetyChecker getInstance() {
        return INSTANCE;
    }

    /** Answers on the main looper. */
    public void check(Context context, String sn, final Callback callback) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        // A serial the account lacks fails the check, and emptyPassword is then false too.
        final boolean passed = device != null;
        final boolean emptyPassword = passed && BytesUtils.bytesToString(device.st_5_loginPsw).isEmpty();
        // The lookup runs at once on the calling thread, but the answer is posted, so the callback
        // always runs later on the main thread, even when check was called there.
        new Handler(Looper.getMainLooper()).post(() -> callback.onChecked(passed, emptyPassword));
    }
}

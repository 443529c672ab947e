/*
 * Keeps static state for one dialog at a time, tied by a weak reference to one activity. init
 * moves it to another activity, closing the old dialog and dropping it so the next show builds a
 * new one there. show and dismiss post their work to the main looper, so the dialog, its text and
 * the cancel flag are only touched there.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lib.FunSDK;
import com.mobile.myeye.MyEyeApplication;

import java.lang.ref.WeakReference;

/**
 * One wait dialog with a message, over the activity given to init. show and dismiss may come from
 * any thread: their work runs on the main looper.
 */
public class LoadingDialogHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> top = new WeakReference<>(null);
    private static Dialog dialog;
    private static TextView message;
    private static boolean cancelable = true;

    /** Called on the main thread by the screen the dialog is to show over. */
    public static void init(Activity activity) {
        // The same activity keeps its dialog.
        if (top.get() == activity) return;
        close();
        dialog = null;
        top = new WeakReference<>(activity);
    }

    /** The activity the dialog shows over; once that one closes, the app's newest open one. */
    public static Activity getTopActivity() {
        Activity activity = top.get();
        // When the held activity is gone or finishing, init switches to the app's top activity,
        // which may itself be null.
        if ((activity == null || activity.isFinishing()) && MyEyeApplication.getInstance() != null) {
            init(MyEyeApplication.getInstance().getTopActivity());
        }
        return top.get();
    }

    public static void setCancelable(boolean value) {
        cancelable = value;
    }

    public static void show(final String text) {
        MAIN.post(() -> {
            Activity activity = getTopActivity();
            if (activity == null || activity.isFinishing()) return;
            // Built once per activity; later calls only change the text and the cancel flag.
            if (dialog == null) {
                LinearLayout box = new LinearLayout(activity);
                box.setPadding(40, 40, 40, 40);
                box.addView(new ProgressBar(activity));
                message = new TextView(activity);
                message.setPadding(30, 0, 0, 0);
                box.addView(message);
                dialog = new Dialog(activity);
                dialog.setContentView(box);
            }
            message.setText(text);
            // The flag is read when the posted work runs, so a setCancelable made between show and
            // that moment still counts.
            dialog.setCancelable(cancelable);
            dialog.show();
        });
    }

    /** Closes the dialog; the next one is cancelable again unless told otherwise. */
    public static void dismiss() {
        MAIN.post(LoadingDialogHelper::close);
    }

    private static void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        cancelable = true;
    }

    /** The wait dialog of a request that the user may not cancel. */
    public static void showRequestProgress() {
        // Set before show so the posted work sees false.
        setCancelable(false);
        show(FunSDK.TS("Waiting2"));
    }

    public static void dismissRequestProgress() {
        dismiss();
    }
}

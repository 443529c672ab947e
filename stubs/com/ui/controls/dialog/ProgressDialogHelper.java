// Stand-in for the vendor's progress-dialog control (the vendor UI library can't be had here).
package com.ui.controls.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/** One spinning wait dialog for the activity last asked for. */
public class ProgressDialogHelper {
    private static ProgressDialogHelper instance;
    private final Activity activity;
    private Dialog dialog;

    private ProgressDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public static ProgressDialogHelper getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            if (instance != null) instance.dismiss();
            instance = new ProgressDialogHelper(activity);
        }
        return instance;
    }

    public void show() {
        if (activity.isFinishing()) return;
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}

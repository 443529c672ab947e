// Stand-in for one of the vendor's wait-dialog controls, under the short name the app's code uses
// (the vendor UI library can't be had here).
package com.ui.controls.dialog;

import android.app.Activity;

/** A wait dialog for an activity: d(activity) gets it, h() shows it, c() closes it. */
public class a_2 {
    private final ProgressDialogHelper helper;

    private a_2(Activity activity) {
        helper = ProgressDialogHelper.getInstance(activity);
    }

    public static a_2 d(Activity activity) {
        return new a_2(activity);
    }

    public void h() {
        helper.show();
    }

    public void c() {
        helper.dismiss();
    }
}

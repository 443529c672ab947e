/*
 * Shows a protocol choice through P6SDeviceMenu.list and runs the Runnable paired with the label
 * the user picks. routeAdd offers three targets: the built-in add screen, an external add menu and
 * DozdgirActivity. routeScan offers two, with the built-in screen told to scan at once. External
 * screens are started from the fragment for a result under the caller's requestCode, and the
 * others from the activity with no result.
 */
package aas.p6s;

import aas.dozdgir.DozdgirActivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/** Router: asks which protocol to use first, then opens the matching
 *  add or scan screen. */
public final class P6SRouter {
    private P6SRouter() {}

    /**
     * These external activities are addressed by class name inside this app's package, so they
     * must be declared in this app.
     */
    private static final String XMEYE_SCAN = "com.mobile.myeye.activity.ScanQRCodeActivity";
    private static final String XMEYE_ADD_MENU = "com.mobile.myeye.device.adddevice.view.AddDeviceMenuActivity";

    public static void routeAdd(final Fragment f, final int requestCode) {
        final Activity act = f.getActivity();
        // A detached fragment has no activity, and then no dialog is shown.
        if (act == null) return;
        chooseOrAlarm(act,
                // H -> our own add screen
                new Runnable() { @Override public void run() {
                    Intent i = new Intent(act, P6SAddDeviceActivity.class);
                    act.startActivity(i);
                }},
                // X -> XMEye add-device menu
                new Runnable() { @Override public void run() {
                    Intent i = new Intent(); i.setComponent(new ComponentName(act, XMEYE_ADD_MENU));
                    // Started through the fragment so the result comes back to the fragment's
                    // onActivityResult with requestCode.
                    f.startActivityForResult(i, requestCode);
                }},
                // alarm system
                new Runnable() { @Override public void run() {
                    Intent i = new Intent(act, DozdgirActivity.class);
                    act.startActivity(i);
                }});
    }

    public static void routeScan(final Fragment f, final int requestCode) {
        final Activity act = f.getActivity();
        if (act == null) return;
        choose(act,
                // H -> our add screen, scanning right away
                new Runnable() { @Override public void run() {
                    Intent i = new Intent(act, P6SAddDeviceActivity.class);
                    i.putExtra("autoscan", true);
                    act.startActivity(i);
                }},
                // X -> XMEye QR scanner
                new Runnable() { @Override public void run() {
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(act, XMEYE_SCAN));
                    i.putExtra("jump_code", 1);
                    f.startActivityForResult(i, requestCode);
                }});
    }

    /**
     * Labels and runnables are matched by index, so reordering one array without the other would
     * open the wrong screen.
     */
    private static void choose(Activity act, final Runnable pro, final Runnable x) {
        P6SDeviceMenu.list(act, "انتخاب پروتکل", null,
            new String[]{"پروتکل H — دوربین P6S", "پروتکل X — دوربین XMEye"},
            new Runnable[]{pro, x});
    }

    private static void chooseOrAlarm(Activity act, final Runnable pro, final Runnable x, final Runnable dozdgir) {
        P6SDeviceMenu.list(act, "انتخاب پروتکل", null,
            new String[]{"پروتکل H — دوربین P6S", "پروتکل X — دوربین XMEye", "دزدگیر"},
            new Runnable[]{pro, x, dozdgir});
    }
}

/*
 * Checks DialogHelper's static dialogs over the main page that AppStart launches. A dialog asked
 * for while another shows is not opened, and each button runs only its own listener. A finishing
 * screen gets no dialog, the reboot question in device settings sends its command and returns to
 * the main page, and the password dialog stores what is typed. Listeners append their names to
 * events, so one list comparison checks both which ran and in what order.
 */
package app.dialog;

import static com.mobile.myeye.AppStart.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import account.AccountInfo;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.AppStart;
import com.mobile.myeye.device.menu.view.DevMenuSettingActivity;
import com.mobile.myeye.mainpage.menu.view.MainPageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** DialogHelper's dialogs over the app's main page. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    private static final String NVR = "7c21e9d0a5b34f18";
    private Activity main;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The showing flag is static and shared by every test; it is cleared here so a dialog left
        // from an earlier test cannot block this one's.
        DialogHelper.setDialogShowing(false);
        main = AppStart.launch();
        AccountInfo.getInstance().refresh();
        ShadowLooper.idleMainLooper();
    }

    private View.OnClickListener event(String name) {
        // Each listener only records its name, so events shows which buttons ran and in what
        // order.
        return v -> events.add(name);
    }

    /** Clicks the button of the latest dialog, which shows the text given. */
    private static Dialog press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), text).performClick();
        // Runs the looper so the dismissal and the listener's posted work finish before the caller
        // checks.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void confirmDialogsRunTheirEventsOneAtATime() {
        DialogHelper.showConfirmDialog(main, "one", event("confirm"));
        Dialog first = ShadowDialog.getLatestDialog();
        // Asked for while the first is open, this dialog is not created, and its two listeners
        // never appear in events.
        DialogHelper.showConfirmCancelDialog(main, "two", event("no"), event("no"));
        assertSame(first, ShadowDialog.getLatestDialog());
        press(FunSDK.TS("Confirm"));
        assertFalse(first.isShowing());

        DialogHelper.showConfirmCancelDialog(main, "two", event("confirm2"), event("cancel2"));
        press(FunSDK.TS("Cancel"));
        DialogHelper.showCancelableConfirmDialog(main, "three", event("confirm3"), event("cancel3"), false);
        press(FunSDK.TS("confirm"));
        DialogHelper.showConfirmOnlyDialog(main, "four", event("confirm4"), true);
        press(FunSDK.TS("confirm"));
        DialogHelper.showCustomButtonsDialog(main, "five", "Accept", "Reject", event("accept"), event("reject"));
        press("Reject");
        // In each dialog, only the pressed button's listener ran.
        assertEquals(List.of("confirm", "cancel2", "confirm3", "confirm4", "reject"), events);
        // The flag is clear once the last dialog is closed.
        assertFalse(DialogHelper.dialogShowing);

        // A closing screen gets no dialog.
        main.finish();
        DialogHelper.showConfirmDialog(main, "six", event("six"));
        assertFalse(DialogHelper.dialogShowing);
    }

    /** The current device's settings, whose reboot button asks first. */
    private static Activity settings() {
        // A fresh settings screen each time; clicking reboot leaves its question as the latest
        // dialog.
        Activity screen = Robolectric.buildActivity(DevMenuSettingActivity.class).setup().get();
        find(screen.getWindow().getDecorView(), FunSDK.TS("TR_Reboot")).performClick();
        return screen;
    }

    @Test
    public void rebootDialogSendsItsCommandAndReturnsToTheMainPage() {
        // NVR is logged in and made the current device, so the settings screen acts on it; its SDK
        // state reads 1 until the reboot is confirmed.
        FunSDK.DevLogin(FunSDK.GetId(0, (m, c) -> 0), NVR, "admin", "1234", 0);
        ShadowLooper.idleMainLooper();
        AccountInfo.getInstance().currentDevId = NVR;

        Activity screen = settings();
        press(FunSDK.TS("Cancel"));
        assertEquals(1, FunSDK.DevGetState(NVR));
        assertFalse(screen.isFinishing());
        assertFalse(DialogHelper.dialogShowing);

        screen = settings();
        press(FunSDK.TS("Confirm"));
        // Confirming moves the state to 2, starts the main page and closes the settings, while the
        // main page itself stays.
        assertEquals(2, FunSDK.DevGetState(NVR));
        assertEquals(MainPageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void devicePasswordDialogSavesThePasswordAndCallsBack() {
        // With no device, no dialog opens and the callback is never called.
        DialogHelper.showDevicePasswordDialog(main, null, 0, (channel, sn) -> events.add("called"), true, 2);
        assertFalse(DialogHelper.dialogShowing);

        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(NVR);
        DialogHelper.showDevicePasswordDialog(main, device, 3, (channel, sn) -> events.add(channel + " " + sn), false, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(find(dialog.getWindow().getDecorView(), FunSDK.TS("find_pass")).isShown());
        // The password box is the view right after the one showing the user name admin, in the
        // same parent.
        View user = find(dialog.getWindow().getDecorView(), "admin");
        ViewGroup box = (ViewGroup) user.getParent();
        ((EditText) box.getChildAt(box.indexOfChild(user) + 1)).setText("1234");
        press(FunSDK.TS("OK"));
        // The callback gets the channel passed in, 3, and the device's serial.
        assertEquals(List.of("3 " + NVR), events);
        assertEquals("1234", FunSDK.DevGetLocalPwd(NVR));
        assertEquals("admin", FunSDK.DevGetLocalUserName(NVR));
        // The password is written both to the SDK's local store and into the device record's
        // password bytes.
        assertEquals("1234", BytesUtils.bytesToString(device.st_5_loginPsw));
        assertFalse(DialogHelper.dialogShowing);
    }

    @Test
    public void agreementDialogShowsItsTextAndBothButtons() {
        DialogHelper.showAgreementDialog(main, Html.fromHtml("<b>Terms</b>"), "Decline", "Agree", event("declined"), event("agreed"), false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(DialogHelper.dialogShowing);
        assertTrue(find(dialog.getWindow().getDecorView(), "Terms").isShown());
        // A second agreement asked for while the first is open changes nothing.
        DialogHelper.showAgreementDialog(main, Html.fromHtml("again"), "Decline", "Agree", null, null, false);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        press("Decline");
        assertFalse(dialog.isShowing());
        assertFalse(DialogHelper.dialogShowing);

        DialogHelper.showAgreementDialog(main, Html.fromHtml("Terms"), "Decline", "Agree", event("declined"), event("agreed"), false);
        // Once the first is closed, a new agreement dialog is created.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        press("Agree");
        assertEquals(List.of("declined", "agreed"), events);
    }
}

/*
 * Tests a device password reset from the app's start. start points the app's tools-server setting
 * at a local ToolsServer and refreshes the account's devices. findPassword opens a device's
 * password dialog and follows its find-password button into RetrievePasswordActivity. From there
 * the tests answer the security questions, take the verify-QR route, or go through LAN search and
 * QR scanning. Server answers arrive on the HTTP client's thread, so await polls while draining
 * the main looper. next builds each screen that another screen starts from the intent it recorded.
 */
package com.mobile.myeye.activity;

import static com.mobile.myeye.AppStart.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import account.AccountInfo;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogHelper;
import app.util.AppUtils;

import com.lib.FunSDK;
import com.mobile.myeye.AppStart;
import com.mobile.myeye.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import tools.ToolsServer;

/** A device's password reset, from the app's start through the password dialog. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {
    private static final String DOOR = "3b8f0a1c2d4e6f70", NVR = "7c21e9d0a5b34f18";
    private ToolsServer server;
    private Activity main;

    @Before
    public void start() throws Exception {
        // The dialog flag and the click guard's last tap time are static and outlive earlier tests
        // in the same JVM; clearing them keeps an old dialog or a recent tap from blocking this
        // test's clicks.
        DialogHelper.setDialogShowing(false);
        AppUtils.lastClickTime = 0;
        server = new ToolsServer(0);
        main = AppStart.launch();
        // commit() writes the setting synchronously, so the account refresh below already uses
        // this server's address.
        main.getSharedPreferences("myeye_settings", 0).edit().putString("tools_server", server.getAddress()).commit();
        // As the device list does when it opens.
        AccountInfo.getInstance().refresh();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Waits for the server stand-in's answer, which comes on OkHttp's thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 seconds), idling the main looper each time
        // so that callbacks posted from the other thread run; the final assert fails the test if
        // the condition never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started screen is taken
        // once; checking the class first catches a wrong route before the screen is built.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The device's password dialog with its "find password" button (shown once the device's reset abilities are known). */
    private RetrievePasswordActivity findPassword(String sn) {
        // The dialog is shown directly over the main page with a listener that does nothing, since
        // only its find-password button is used.
        DialogHelper.showDevicePasswordDialog(main, AccountInfo.getInstance().getDeviceInfo(sn), 0, (channel, s) -> { }, true, 2);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), FunSDK.TS("find_pass")).performClick();
        // The started intent is read from main because the dialog was shown over main.
        RetrievePasswordActivity screen = next(main, RetrievePasswordActivity.class);
        assertEquals(sn, screen.devSn);
        return screen;
    }

    private RetrievePasswordByScanActivity lanSearch() {
        RetrievePasswordActivity reset = findPassword(DOOR);
        reset.findViewById(R.id.rp_dev_safety_tv).performClick();
        return next(reset, RetrievePasswordByScanActivity.class);
    }

    /**
     * The same password goes into both the new and the confirm fields, so only the two answers
     * decide the outcome.
     */
    private static void reset(RetrievePasswordActivity screen, String answer1, String answer2, String password) {
        screen.answer1Input.setText(answer1);
        screen.answer2Input.setText(answer2);
        screen.passwordInput.setText(password);
        screen.confirmInput.setText(password);
        screen.findViewById(R.id.rp_reset_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void questionsShownWrongAnswersRefusedRightOnesSetTheNewPassword() {
        RetrievePasswordActivity screen = findPassword(DOOR);
        assertEquals("First pet?", screen.answer1Input.getHint().toString());
        assertEquals("Home town?", screen.answer2Input.getHint().toString());

        // A wrong first answer gives an error toast and leaves the screen open; the right answers
        // finish it.
        reset(screen, "cat", "tabriz", "abc12345");
        assertEquals(FunSDK.TS("answer_error"), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        reset(screen, "rex", "tabriz", "abc12345");
        assertEquals(FunSDK.TS("Reset_S"), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The main page's dialogs show over it again.
        assertSame(main, LoadingDialogHelper.getTopActivity());
        // login starts at 1, so a 0 can only come from the callback's arg1, which shows the login
        // with the new password succeeded.
        int[] login = {1};
        FunSDK.DevLogin(FunSDK.GetId(0, (msg, ex) -> login[0] = msg.arg1), DOOR, "admin", "abc12345", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, login[0]);
    }

    @Test
    public void verifyQrRouteGetsTheCodeFromTheServer() throws Exception {
        // The NVR's reset screen hides the QR route; the door's screen shows it.
        assertEquals(View.GONE, findPassword(NVR).findViewById(R.id.rp_qr_ly).getVisibility());

        RetrievePasswordActivity screen = findPassword(DOOR);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rp_qr_ly).getVisibility());
        screen.findViewById(R.id.rp_qr_tv).performClick();
        ShadowLooper.idleMainLooper();
        // The verify code comes from the server on another thread, so the test waits until a
        // started screen is recorded, peeking without consuming it.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CheckVerifyCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DOOR, intent.getStringExtra("devSn"));
        assertTrue(intent.getStringExtra("code").matches("[0-9]{6}"));
    }

    @Test
    public void lanSearchListsTheDevicesAndOpensTheResetOfASupportedOne() {
        RetrievePasswordByScanActivity screen = lanSearch();
        // The online devices of the account, in its order: the door, the recorder, the doorbell, the shop.
        assertEquals(4, screen.devices.size());
        ListView list = screen.findViewById(R.id.add_devid_list);

        // Position 3 leads to a device without reset support, which only gives a toast; position 1
        // opens the door's reset screen.
        list.performItemClick(null, 3, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(FunSDK.TS("dev_not_support_reset_devPwd"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());

        list.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(DOOR, next(screen, RetrievePasswordActivity.class).devSn);
    }

    /**
     * The scan button starts the scanner for a result. The scanner is built from that request,
     * gets the text typed into its empty field and sets its result when OK is pressed.
     * receiveResult then returns that result to the search screen, as the platform would.
     */
    private void scan(RetrievePasswordByScanActivity screen, String text) {
        screen.findViewById(R.id.rLayout_scan).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, request).setup().get();
        ((EditText) find(scanner.getWindow().getDecorView(), "")).setText(text);
        find(scanner.getWindow().getDecorView(), FunSDK.TS("OK")).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedQrIsAnsweredByTheServer() throws Exception {
        // Camera permission is granted before the search screen opens so that its scan button can
        // start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RetrievePasswordByScanActivity screen = lanSearch();

        scan(screen, "hello");
        // Text that is not a device code ends with the illegal-code toast, which is awaited
        // because the answer can arrive off the main thread.
        await(() -> FunSDK.TS("Illegal_QR_code").equals(ShadowToast.getTextOfLatestToast()));

        // A devId= code for the door is answered with an alert titled with the translated code
        // label and holding a six-digit code.
        scan(screen, "devId=" + DOOR);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(FunSDK.TS("code"), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().matches("[0-9]{6}"));
    }
}

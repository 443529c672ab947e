/*
 * Drives the P6S add-on under Robolectric: the main page's band of device cards, the add and scan
 * choosers, each card's menus, the live view with its channel grid, and the playback calendar.
 * Before every test three cameras are stored, the SDK's listeners and the band's receiver are
 * pointed at the new application, and the main page is launched. Helpers find controls by shown
 * text or content description, and advance the main looper's clock for a set time or until a
 * condition holds, as the cameras stream on other threads. Screens are built by hand from the
 * intents started before them, and pictures are checked pixel by pixel.
 */
package aas.p6s;

import static com.mobile.myeye.AppStart.find;
import static com.mobile.myeye.AppStart.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import aas.dozdgir.DozdgirActivity;

import app.util.AppUtils;

import com.example.oy.p2pdemo.view.LiveMonitor;
import com.lib.FunSDK;
import com.mobile.myeye.activity.ScanQRCodeActivity;
import com.mobile.myeye.mainpage.maindevlist.view.DeviceListFragment;
import com.mobile.myeye.mainpage.menu.view.MainPageActivity;
import com.welteren.gcd10000.core.SettingListener;
import com.welteren.gcd10000.core.SettingListenerByProcotol;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

/**
 * The P6S add-on's jobs from the app's start, on the stand-in cameras: a 4-channel P2P camera, one addressed by IP
 * (p6s---127.0.0.1:6060) and an offline one, stored before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P6SAddOnJobsTest {
    /**
     * Ids stored before each launch; the tests read the band's cards in this order: card 0 for
     * NVR, card 1 for the address and card 2 for GONE, which must show offline.
     */
    private static final String NVR = "TEST-NVR001-ABCDE", IP = "127.0.0.1", GONE = "TEST-OFFLINE-ABCDE";
    /**
     * Kept so a test can pause and resume the main page, which is how the band is made to show
     * entries added later.
     */
    private ActivityController<MainPageActivity> start;
    private FragmentActivity main;

    @Before
    public void start() throws Exception {
        // The devices are stored before the main page is built, so the band finds all three when
        // it is first drawn.
        Context app = RuntimeEnvironment.getApplication();
        for (String id : new String[]{NVR, IP, GONE}) {
            P6SDeviceStore.Device d = new P6SDeviceStore.Device();
            d.did = id;
            P6SDeviceStore.put(app, d);
        }
        // Each test has a new application, which the SDK's listeners and the card band's once-per-process receiver
        // have not met: the SDK is started and both are pointed at it. Robolectric gives each ordered broadcast
        // queued for a receiver the receiver's one pending result and finishes it twice; nothing here orders or
        // aborts the core's broadcasts, so they are sent unordered.
        P6SSdk.ensureInit(app);
        Context host = new ContextWrapper(app) {
            @Override
            public void sendOrderedBroadcast(Intent intent, String permission) {
                sendBroadcast(intent, permission);
            }
        };
        SettingListener.mcontext = host;
        SettingListenerByProcotol.mcontext = host;
        // The private static flag is reached by reflection and cleared, so the band registers its
        // receiver again, now on this test's application.
        java.lang.reflect.Field registered = P6SListInjector.class.getDeclaredField("receiverReg");
        registered.setAccessible(true);
        registered.set(null, false);
        // The launcher's intent for the app's own package, so the main page starts as it does from
        // the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start = Robolectric.buildActivity(MainPageActivity.class, launch).setup();
        main = start.get();
        // Runs 100 ms of main-looper time, so work the page posted while starting is done before
        // the test looks at it.
        idle(100);
    }

    /**
     * Moves the main looper's clock ahead by ms and runs every task due by then, on the calling
     * thread.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (its clock too) until the condition holds, for up to 20 s. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall time. Each round gives the looper 50 ms of its own time, checks,
        // and then sleeps 10 ms of real time so camera and decoder threads can go on. Callers
        // assert on the false that a timeout returns.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle(50);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    private static void waitFor(long ms) throws InterruptedException {
        // Spends ms of real time while advancing the looper 10 ms a round, so the looper's clock
        // moves roughly in step with the real one and delayed tasks come due.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) idle(10);
    }

    /** Taps the control that shows this text or has it as description. */
    private static void tap(View root, String label) {
        // Text is tried first. The description scan does not stop at a match, so when several
        // views carry the description, the last in views' order is taken.
        View v = find(root, label);
        if (v == null) for (View i : views(root, View.class)) if (label.contentEquals(String.valueOf(i.getContentDescription()))) v = i;
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Lets the click's posted work, such as a dialog or a new screen, run before the caller
        // looks.
        idle(10);
    }

    private static View window(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View dialog() {
        // Each caller opens a dialog just before this, so the latest one Robolectric saw is the
        // one to read.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private ViewGroup band() {
        // Looked up by its tag on every call; its children are the device cards in the order the
        // tests use.
        return (ViewGroup) window(main).findViewWithTag("p6s_band");
    }

    /** Taps a card and waits until its live view shows a picture. */
    private ActivityController<P6SLiveViewActivity> openLive(int card) throws InterruptedException {
        // The card's click only asks Android for the live view. Robolectric records that intent,
        // and the screen is built from it with setup, which runs its create, start and resume.
        band().getChildAt(card).performClick();
        ActivityController<P6SLiveViewActivity> live = Robolectric.buildActivity(P6SLiveViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // A picture counts as shown once the only monitor's grabFrame returns non-null.
        assertTrue(until(() -> monitors(live.get()).size() == 1 && monitors(live.get()).get(0).grabFrame() != null));
        return live;
    }

    private static List<LiveMonitor> monitors(Activity a) {
        return views(window(a), LiveMonitor.class);
    }

    /** The time that a stand-in camera draws at the top left of its picture, read off a frame. */
    private static String timeOf(Bitmap frame) {
        // s is the size of one font cell, scaled with the frame and at least 2 px: a 180-px-high
        // frame gives 4, a 720-px one 16. Each of the eight characters of HH:MM:SS is a 3-by-5
        // grid of cells, four cells apart, so a one-cell gap separates them.
        int s = Math.max(2, frame.getHeight() / 45);
        StringBuilder time = new StringBuilder();
        for (int k = 0; k < 8; k++) {
            int glyph = 0;
            for (int cell = 0; cell < 15; cell++) {
                // lit at both of two points 2 px or more apart, so that the 2 px seconds bar can't light a cell
                int x = s + k * 4 * s + cell % 3 * s, y = s + cell / 3 * s + s / 2;
                // The first cell sets bit 14 and the last bit 0, the order the patterns are
                // compared in below.
                if (bright(frame.getPixel(x + s / 4, y)) && bright(frame.getPixel(x + 3 * s / 4, y))) glyph |= 1 << (14 - cell);
            }
            char c = '?';
            // Index 10 reads as a colon and any other index d as the character '0' + d. A pattern
            // matching none reads as '?', which fails the callers' prefix checks.
            for (int d = 0; d < StandInCamera.FONT.length; d++) if (StandInCamera.FONT[d] == glyph) c = d == 10 ? ':' : (char) ('0' + d);
            time.append(c);
        }
        return time.toString();
    }

    private static boolean bright(int pixel) {
        // A pixel is bright when its three channels sum past 384, an average over 128.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 128;
    }

    @Test
    public void cardsShowOnlineOrOfflineAndATapShowsLiveVideo() throws Exception {
        // One card for each stored device.
        assertEquals(3, band().getChildCount());
        // The status texts are waited for, as they may not be set yet when the band first shows.
        assertTrue(until(() -> find(band().getChildAt(0), "آنلاین") != null && find(band().getChildAt(1), "آنلاین") != null
                && find(band().getChildAt(2), "آفلاین") != null));
        // each closed as Android closes a finished screen, so that its stream ends with it
        for (int card = 0; card < 2; card++) openLive(card).pause().stop().destroy();
    }

    /** Starts the screen the main page asked for, as Android would. */
    private <T extends Activity> T started(Class<T> type) {
        // Fails unless the next started screen is of the type asked for, then builds it from that
        // very intent so its extras reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void addAndScanChoosersOpenTheHAndAlarmRoutesWhoseEntriesShowAsCards() throws Exception {
        // The device list is the main page's first fragment; its add and scan buttons open the
        // chooser dialogs.
        DeviceListFragment page = (DeviceListFragment) main.getSupportFragmentManager().getFragments().get(0);
        AppUtils.lastClickTime = 0;
        page.addDeviceButton.performClick();
        // Picks the H protocol entry, which sends the main page to the P6S add screen.
        tap(dialog(), "پروتکل H — دوربین P6S");
        P6SAddDeviceActivity add = started(P6SAddDeviceActivity.class);
        // Saving with every field empty leaves the screen open, as the entry is refused.
        tap(window(add), "ذخیره");
        assertFalse(add.isFinishing());
        List<EditText> fields = views(window(add), EditText.class);
        // Fields by index: 0 the address, 1 the name, 3 the password. Field 2 is left empty, and
        // the saved user comes out as admin.
        fields.get(0).setText("10.0.0.5");
        fields.get(1).setText("Gate");
        fields.get(3).setText("secret");
        tap(window(add), "ذخیره");
        // The entry is looked up by the address typed.
        P6SDeviceStore.Device typed = P6SDeviceStore.find(main, "10.0.0.5");
        assertEquals("admin", typed.username);
        assertEquals("secret", typed.password);

        AppUtils.lastClickTime = 0;
        page.addDeviceButton.performClick();
        // The alarm entry of the same chooser opens DozdgirActivity instead.
        tap(dialog(), "دزدگیر");
        DozdgirActivity alarm = started(DozdgirActivity.class);
        tap(window(alarm), "ذخیره");
        assertFalse(alarm.isFinishing());
        fields = views(window(alarm), EditText.class);
        // Field 0 takes the name and field 1 the number, which shows as the card's second line.
        fields.get(0).setText("Shop alarm");
        fields.get(1).setText("0912");
        tap(window(alarm), "ذخیره");

        // the nameless entries were refused: three cameras, the one typed and the alarm system
        start.pause().resume();
        idle(100);
        assertEquals(5, band().getChildCount());
        assertNotNull(find(band().getChildAt(3), "Gate"));
        // The alarm card's text is a label, the name, a line break and the number.
        assertNotNull(find(band().getChildAt(4), "دزدگیر: Shop alarm\n0912"));

        // the scan button's H route scans at once, and the id is read from the code
        shadowOf(main.getApplication()).grantPermissions("android.permission.CAMERA");
        AppUtils.lastClickTime = 0;
        page.scanButton.performClick();
        tap(dialog(), "پروتکل H — دوربین P6S");
        P6SAddDeviceActivity scanning = started(P6SAddDeviceActivity.class);
        // With the permission granted, the add screen itself starts the scanner at once, so the
        // intent is taken from the add screen, not from the main page.
        Intent scan = shadowOf(scanning).getNextStartedActivity();
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan).setup().get();
        // The code typed into the scanner's first field is JSON; only its did is checked
        // afterwards.
        views(window(scanner), EditText.class).get(0).setText("{\"did\":\"HXA-123456-ABCDE\",\"name\":\"x\"}");
        tap(window(scanner), FunSDK.TS("OK"));
        // The scanner's result is handed back by hand, as the two screens were built separately.
        shadowOf(scanning).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        tap(window(scanning), "ذخیره");
        assertNotNull(P6SDeviceStore.find(main, "HXA-123456-ABCDE"));
    }

    @Test
    public void menusRenameChangeTheUserShareAndDelete() throws Exception {
        // Card 0 is NVR. Its edit button opens a menu whose rename entry opens a dialog with one
        // field.
        tap(band().getChildAt(0), "ویرایش");
        tap(dialog(), "ویرایش نام دستگاه");
        views(dialog(), EditText.class).get(0).setText("Yard");
        tap(dialog(), "ذخیره");
        assertNotNull(find(band().getChildAt(0), "Yard"));

        tap(band().getChildAt(0), "تنظیمات");
        // The user and password dialog has the user in field 0 and the password in field 1; saving
        // writes both to the store under NVR.
        tap(dialog(), "نام کاربری و رمز عبور");
        List<EditText> fields = views(dialog(), EditText.class);
        fields.get(0).setText("guard");
        fields.get(1).setText("s3cret");
        tap(dialog(), "ذخیره");
        P6SDeviceStore.Device stored = P6SDeviceStore.find(main, NVR);
        assertEquals("guard", stored.username);
        assertEquals("s3cret", stored.password);

        tap(band().getChildAt(0), "تنظیمات");
        tap(dialog(), "اشتراک\u200cگذاری (کد QR)");
        // The share entry draws a QR code into the dialog's first image.
        assertNotNull(views(dialog(), ImageView.class).get(0).getDrawable());
        tap(dialog(), "ارسال شناسه");
        // Sending the id goes through a chooser, whose wrapped share intent carries text ending in
        // a line break and the id.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + NVR));

        tap(band().getChildAt(0), "ویرایش");
        // The first tap picks delete in the menu, and the second confirms it in the dialog that
        // follows.
        tap(dialog(), "حذف");
        tap(dialog(), "حذف");
        assertNull(P6SDeviceStore.find(main, NVR));
        // Two cards remain once NVR is gone from the store and the band.
        assertEquals(2, band().getChildCount());
    }

    private static StandInCamera camera(String did) {
        // Cameras reached by address are found with port 6060 added; the others are found by their
        // id alone.
        return StandInCamera.find(did.contains(".") ? did + ":6060" : did);
    }

    /** The luma of the picture of channel 0 of a camera at a fixed time, as its PTZ has it now. */
    private static byte[] picture(String did) {
        // Time is fixed at 0, so two calls differ only by how far the camera's PTZ has turned. The
        // frame is 320 by 180, and plane 0 holds its luma.
        Picture p = Picture.create(320, 180, ColorSpace.YUV420J);
        camera(did).draw(p, 0, 0L);
        return p.getPlaneData(0);
    }

    /** Whether the picture moved 20 pixels to the left, as the camera turning right moves it. */
    private static boolean turnedRight(byte[] before, byte[] after) {
        // Compares rows 60 to 149 and columns 100 to 279: after[x] must equal before[x + 20], so
        // the pixel at column 120 before is at column 100 after. x + 20 stays below 300, inside
        // the 320-wide rows.
        for (int y = 60; y < 150; y++) {
            for (int x = 100; x < 280; x++) if (after[y * 320 + x] != before[y * 320 + x + 20]) return false;
        }
        return true;
    }

    /** The loudest sample played since the last reset. */
    private static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * Written on the audio thread and read and reset by the test, hence volatile.
         */
        volatile int loudest;

        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
            // Reads the data as 16-bit little-endian samples. The low byte is masked and the high
            // one keeps its sign, so bytes 0x10 and 0xF0 make -4080, which counts as 4080. An odd
            // last byte is skipped.
            for (int i = 0; i + 1 < pcm.length; i += 2) loudest = Math.max(loudest, Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8)));
        }
    }

    /** The configuration the screen turned to this orientation gives (the activity's own adds its locale). */
    private static Configuration turned(int orientation) {
        // A copy of the app's configuration with the new orientation and its width and height
        // swapped, as a turned screen reports.
        Configuration c = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        c.orientation = orientation;
        int w = c.screenWidthDp;
        c.screenWidthDp = c.screenHeightDp;
        c.screenHeightDp = w;
        return c;
    }

    private static File newest(File dir, String suffix) {
        File found = null;
        // With equal times, the file listed later wins; null when no name ends with the suffix.
        for (File f : dir.listFiles()) if (f.getName().endsWith(suffix) && (found == null || f.lastModified() >= found.lastModified())) found = f;
        return found;
    }

    @Test
    public void liveViewTakesASnapshotRecordsPlaysSoundSwitchesQualityTurnsAndGoesFullscreen() throws Exception {
        Speaker speaker = new Speaker();
        // The listener is registered on ShadowAudioTrack as a whole, so it hears every track this
        // test plays, and it is removed at the end.
        ShadowAudioTrack.addAudioDataListener(speaker);
        for (int card = 0; card < 2; card++) {
            String did = card == 0 ? NVR : IP;
            ActivityController<P6SLiveViewActivity> controller = openLive(card);
            P6SLiveViewActivity live = controller.get();
            View w = window(live);

            // Card 0 first waits until no text starts with the zero rate, that is, until data has
            // begun to flow.
            if (card == 0) assertTrue(until(() -> starting(w, "0.00KB/S") == null));
            tap(w, "عکس");
            // The newest JPEG in the app's Pictures/P6S folder is the snapshot just taken.
            byte[] jpeg = Files.readAllBytes(newest(new File(live.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "P6S"), ".jpg").toPath());
            // A JPEG starts with the bytes FF D8; more than 1000 bytes rules out an empty picture.
            assertTrue(did, jpeg.length > 1000 && (jpeg[0] & 255) == 0xFF && (jpeg[1] & 255) == 0xD8);

            tap(w, "ضبط");
            // About 2.5 s of real time is recorded between the two taps.
            waitFor(2500);
            tap(w, "ضبط");
            assertTrue(did, until(() -> "ویدیو ذخیره شد".equals(ShadowToast.getTextOfLatestToast())));
            File mp4 = newest(new File(live.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "P6S"), ".mp4");
            // The MP4 must decode to a first frame, not merely exist.
            assertTrue(did, FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4)).getNativeFrame() != null);

            speaker.loudest = 0;
            tap(w, "صدا");
            // The sound counts as heard once a sample louder than 3000 reaches an AudioTrack.
            assertTrue(did, until(() -> speaker.loudest > 3000));
            tap(w, "صدا");
            // what was under way may still play; then half a second passes in silence
            boolean silent = false;
            // Up to 40 windows of half a second, 20 s in all, are given for the sound to stop.
            for (int i = 0; i < 40 && !silent; i++) {
                speaker.loudest = 0;
                waitFor(500);
                silent = speaker.loudest == 0;
            }
            assertTrue(did, silent);

            // Talk needs the microphone permission; after the tap, the camera's heard count must
            // grow by more than 1000.
            shadowOf(live.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            long heard = camera(did).heard;
            tap(w, "مکالمه");
            assertTrue(did, until(() -> camera(did).heard > heard + 1000));
            tap(w, "مکالمه");

            LiveMonitor monitor = monitors(live).get(0);
            // 320 is the width in the starting quality; the quality button switches it to 640 and
            // back.
            assertEquals(320, monitor.m_width);
            // a double tap returns at once, and its zoom steps follow
            monitor.gestureListener.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            assertTrue(did, monitor.glRenderer.m_rate < 25);
            assertTrue(did, until(() -> monitor.glRenderer.m_rate == 25));
            tap(w, "کیفیت");
            assertTrue(did, until(() -> monitor.m_width == 640));
            tap(w, "کیفیت");
            assertTrue(did, until(() -> monitor.m_width == 320));

            // The console opens the PTZ pad, whose arrows turn the camera while held.
            tap(w, "کنسول");
            byte[] before = picture(did);
            TextView right = find(w, "▶");
            // Holding the right arrow is a down event with no up yet; the picture is compared with
            // the one from before the press.
            right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertTrue(did, until(() -> turnedRight(before, picture(did))));
            right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            // After the release, 700 ms let movement already sent end; two pictures taken 700 ms
            // apart must then match.
            waitFor(700);
            byte[] stopped = picture(did);
            waitFor(700);
            assertTrue(did, java.util.Arrays.equals(stopped, picture(did)));

            tap(w, "تمام‌صفحه");
            // Fullscreen asks for landscape. The configuration change is applied by hand, as
            // Robolectric does not turn the screen itself.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
            controller.configurationChange(turned(Configuration.ORIENTATION_LANDSCAPE));
            // In fullscreen the channel controls are hidden while the monitor is still shown.
            assertTrue(!find(w, "مدیریت کانال").isShown() && monitor.isShown());
            // Back leaves fullscreen for portrait rather than closing the screen.
            live.onBackPressed();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
            controller.configurationChange(turned(Configuration.ORIENTATION_PORTRAIT));
            assertTrue(find(w, "مدیریت کانال").isShown());
            assertTrue(!live.isFinishing());
            controller.pause().stop().destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /** Whether some text on the screen contains this. */
    private static boolean shows(View root, String part) {
        // Only views shown on screen count, so hidden labels are ignored.
        for (TextView t : views(root, TextView.class)) if (t.isShown() && t.getText().toString().contains(part)) return true;
        return false;
    }

    /** Taps the grid cell of this channel, twice when asked. */
    private static void tapCell(Activity a, int channel, boolean twice) {
        // The overlay is the last child of the monitor's cell, drawn on top, so it takes the
        // touches.
        ViewGroup cell = (ViewGroup) monitors(a).get(channel).getParent();
        View overlay = cell.getChildAt(cell.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        // Each tap is a down and an up 50 ms apart, and a second tap starts 100 ms after the
        // first, making the pair a double tap.
        for (int i = 0; i < (twice ? 2 : 1); i++, t += 100) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // 400 ms of looper time let the delayed handling of the taps run.
        idle(400);
    }

    @Test
    public void gridOfFourAndNineTapDoubleTapAndTheChannelPicker() throws Exception {
        P6SLiveViewActivity live = openLive(0).get();
        View w = window(live);
        // The grid is only used once the stored device shows four channels.
        assertTrue(until(() -> P6SDeviceStore.find(main, NVR).channels == 4));
        tap(w, "کنسول");
        // The nine-view grid has nine monitors even though the device has four channels.
        tap(w, "۹ تصویر");
        assertEquals(9, monitors(live).size());
        tap(w, "۴ تصویر");
        assertTrue(until(() -> monitors(live).size() == 4 && monitors(live).stream().allMatch(m -> m.grabFrame() != null)));
        // A single tap on cell 1 selects it, so the label reads channel 2 of 4, counted from one.
        tapCell(live, 1, false);
        assertTrue(shows(w, "کانال ۲ از ۴"));
        // A double tap on cell 2 opens that channel alone, titled -CH-03, with monitor channel 2.
        tapCell(live, 2, true);
        assertTrue(shows(w, "-CH-03"));
        assertTrue(until(() -> monitors(live).size() == 1 && monitors(live).get(0).mchannel == 2 && monitors(live).get(0).grabFrame() != null));
        tap(w, "کنسول");
        // With one channel shown, the console's PTZ arrows are visible.
        assertTrue(find(w, "▲").isShown());

        // talk under way when the channel changes ends with it, and the next tap starts it again
        shadowOf(live.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap(w, "مکالمه");
        // The channel picker counts channels from one, so channel 2 is monitor channel 1.
        tap(w, "مدیریت کانال");
        tap(dialog(), "کانال ۲");
        assertTrue(shows(w, "-CH-02"));
        assertTrue(until(() -> monitors(live).size() == 1 && monitors(live).get(0).mchannel == 1 && monitors(live).get(0).grabFrame() != null));
        waitFor(500);
        // The heard count is read half a second after the switch; after the next tap it must grow
        // by more than 1000.
        long heard = camera(NVR).heard;
        tap(w, "مکالمه");
        assertTrue(until(() -> camera(NVR).heard > heard + 1000));
        live.finish();
    }

    private static TextView starting(View root, String prefix) {
        // The first text starting with the prefix, in the order views returns them, or null.
        for (TextView t : views(root, TextView.class)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    private static boolean pink(TextView day) {
        // A day is marked when its background is a GradientDrawable filled with this one color.
        return day.getBackground() instanceof GradientDrawable
                && ((GradientDrawable) day.getBackground()).getColor().getDefaultColor() == 0xFFF4B4B9;
    }

    @Test
    public void playbackMarksTheRecordedDaysAndPlaysARecordOfTheDayPicked() throws Exception {
        Calendar c = Calendar.getInstance();
        // Dates as Jalali year, month and day: today, yesterday and eight days ago. The check
        // below expects no mark on the last of these.
        int[] today = P6SJalaliCalendar.toJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DAY_OF_MONTH, -1);
        int[] yesterday = P6SJalaliCalendar.toJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DAY_OF_MONTH, -7);
        int[] unrecorded = P6SJalaliCalendar.toJalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        AtomicInteger answers = new AtomicInteger();
        // Counts the month answers of the core's record search, which the calendar waits on.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.incrementAndGet();
            }
        }, new IntentFilter("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH"));
        for (int card = 0; card < 2; card++) {
            String did = card == 0 ? NVR : IP;
            ActivityController<P6SLiveViewActivity> liveView = openLive(card);
            P6SLiveViewActivity live = liveView.get();
            tap(window(live), "پخش ضبط‌شده");
            // The live view is paused and stopped, as Android does to a screen another one covers.
            liveView.pause().stop();
            ActivityController<P6SPlaybackActivity> playbackView = Robolectric.buildActivity(P6SPlaybackActivity.class,
                    shadowOf(live).getNextStartedActivity()).setup();
            P6SPlaybackActivity playback = playbackView.get();
            View w = window(playback);
            // both draw their own title row, under no action bar
            assertNull(live.getActionBar());
            assertNull(playback.getActionBar());
            // The count starts from zero for each camera, before the month dialog asks.
            answers.set(0);
            // The date row's text starts with the day label; clicking it opens the month dialog.
            starting(w, "روز: ").performClick();
            // the month of yesterday, one back when today is the first of a month: once both answers for this month
            // (one for each Gregorian month it spans) have come, as they carry no month and are told apart by order
            if (yesterday[1] != today[1]) {
                assertTrue(did, until(() -> answers.get() == 2));
                tap(dialog(), "▶");
            }
            View month = dialog();
            // Waits until yesterday's day number, in Persian digits, is marked.
            assertTrue(did, until(() -> pink(find(month, P6SDeviceMenu.faDigits(yesterday[2])))));
            // The day eight days back is checked only when it falls in the month shown.
            if (unrecorded[1] == yesterday[1]) assertTrue(did, find(month, P6SDeviceMenu.faDigits(unrecorded[2])).getBackground() == null);
            tap(month, P6SDeviceMenu.faDigits(yesterday[2]));
            // a record every two hours of the day, from 00:00 to 00:10 first
            assertTrue(did, until(() -> find(w, "00:00:00 — 00:10:00") != null && find(w, "22:00:00 — 22:10:00") != null));
            tap(w, "00:00:00 — 00:10:00");
            // the record reaches the monitor, and from then on only the record, not the live picture of the live view below
            assertTrue(did, until(() -> monitors(playback).get(0).grabFrame() != null && timeOf(monitors(playback).get(0).grabFrame()).startsWith("00:00:")));
            // Sixty looks, 50 ms apart and three seconds of real time, must all read 00:00: from
            // the record.
            for (int i = 0; i < 60; i++, waitFor(50)) {
                String time = timeOf(monitors(playback).get(0).grabFrame());
                assertTrue(did + " " + time, time.startsWith("00:00:"));
            }
            // left as Android leaves it: the live view below comes back before the playback is destroyed, and shows live
            playback.finish();
            playbackView.pause();
            liveView.restart().start().resume();
            playbackView.stop().destroy();
            // Back on the live view, the picture's time no longer starts with 00:00:, so the live
            // stream is shown again.
            assertTrue(did, until(() -> monitors(live).get(0).grabFrame() != null && !timeOf(monitors(live).get(0).grabFrame()).startsWith("00:00:")));
            liveView.pause().stop().destroy();
        }
    }
}

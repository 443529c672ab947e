/*
 * Robolectric tests that reach the records screens the way a user does, starting from the app's
 * launch. liveView opens the main page and finds the device's row in the device list. For NVR it
 * taps the row, fills in the password dialog and taps the channel's row; for other devices it taps
 * the row's play button; either way it then builds the live view that was started. open taps a
 * live-view button by its text, checks which screen the intent starts, builds that screen and
 * keeps its controller, and records keeps the resulting DevRemotePlayActivity in screen. The other
 * helpers read screen or controller, so a test calls records or open first, and every step is
 * followed by running the main looper so that posted work and playback time move on.
 */
package com.mobile.myeye.playback;

import static com.mobile.myeye.AppStart.find;
import static com.mobile.myeye.AppStart.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import account.AccountInfo;
import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.JalaliDate;

import com.lib.FunSDK;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.AppStart;
import com.mobile.myeye.MyEyeApplication;
import com.mobile.myeye.R;
import com.mobile.myeye.device.devremoteplay.view.DevRemotePlayActivity;
import com.mobile.myeye.mainpage.maindevlist.view.DeviceListFragment;
import com.mobile.myeye.monitor.view.MonitorActivity;
import com.mobile.myeye.setting.faceremoteplay.PlayBackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import player.PlayerBase;

/**
 * The playback jobs, each from the app's start: a device's row on the main page opens its live view,
 * whose buttons open its records. The stand-in devices recorded ten minutes from
 * every even hour (from minute 10 x channel), their cloud the first two of each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Serial numbers that liveView looks up in the device list; only NVR takes the
     * password-and-channel path there, and the others open through their row's play button.
     */
    private static final String DOOR = "3b8f0a1c2d4e6f70", NVR = "7c21e9d0a5b34f18", BELL = "5e6d7c8b9a0f1e2d";
    /**
     * Controller of the last screen opened by open, so tests can drive its lifecycle (pause, stop,
     * destroy, configuration change); the live view's own controller is not kept.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Set only by records; click(int), time() and player() read it, so they fail if a test has not
     * called records first.
     */
    private DevRemotePlayActivity screen;

    @Before
    public void start() {
        // Runs before each test and clears DialogHelper's shared showing flag, so every test
        // starts with it false whatever an earlier test left.
        DialogHelper.setDialogShowing(false);
        // Turns automatic rotation off in the system settings, so orientation changes only as the
        // app requests it and as fullScreenAndBack delivers it by hand.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    /**
     * Runs the main looper's tasks that fall due within millis while moving the looper clock on by
     * that much; idle(0) only runs what is already due. The played-time checks rely on this clock,
     * e.g. idle(2000) right after opening moves the label to 00:00:02.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The live view of a device's channel, opened by its row on the main page (a recorder's after its password). */
    private static MonitorActivity liveView(String sn) throws Exception {
        return liveView(sn, 0);
    }

    /**
     * The channel is used only for NVR, where it picks the child row under the recorder's group;
     * other devices ignore it.
     */
    private static MonitorActivity liveView(String sn, int channel) throws Exception {
        FragmentActivity main = (FragmentActivity) AppStart.launch();
        idle(0);
        // Once the looper has run, the device list is taken to be the main activity's first
        // fragment.
        DeviceListFragment page = (DeviceListFragment) main.getSupportFragmentManager().getFragments().get(0);
        int group = -1;
        // Index of the row whose serial equals sn; with duplicate serials the last match wins, and
        // with none group stays -1.
        for (int i = 0; i < page.deviceList.size(); i++) if (((SDBDeviceInfo) page.deviceList.get(i)).getSN().equals(sn)) group = i;
        AppUtils.lastClickTime = 0;
        if (sn.equals(NVR)) {
            ExpandableListView list = page.refreshListView;
            // performItemClick takes a flat position, so the packed group position is converted
            // first; this tap shows the password dialog rather than the live view.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
            idle(0);
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            List<EditText> fields = views(dialog, EditText.class);
            fields.get(fields.size() - 1).setText("1234"); // the password, the dialog's last field
            click(dialog, FunSDK.TS("OK"));
            // The channel's child row is tapped by its flat position; channel 3 is the fourth row
            // under the group.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, channel)), 0);
        } else {
            // The adapter builds the group view outside any window, and the play button found in
            // it by its translated text is clicked directly.
            find(page.listAdapter.getGroupView(group, false, null, page.refreshListView), FunSDK.TS("TR_Play")).performClick();
        }
        idle(0);
        // The tap only queues an intent on the main activity; here it is replayed through create,
        // start and resume, so the live view's start-up code runs as it does in the app.
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(0);
        return monitor;
    }

    /** Opens the screen that the live view's button of that text starts. */
    private <T extends Activity> T open(Activity from, String text, Class<T> type) {
        click(from.getWindow().getDecorView(), text);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return type.cast(controller.get());
    }

    /**
     * button is a translation key passed through FunSDK.TS, so it matches the text the live view
     * shows.
     */
    private void records(String sn, String button) throws Exception {
        screen = open(liveView(sn), FunSDK.TS(button), DevRemotePlayActivity.class);
    }

    /**
     * Finds the view under root with that text; the text is also the assertion message, so a
     * missing button names itself.
     */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle(0);
    }

    /**
     * Looks the id up on screen, so it reaches only the records screen's views, not those of
     * dialogs.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Played time shown as hh:mm:ss, e.g. "00:00:02", which the tests compare as text.
     */
    private String time() {
        return screen.tvTimeMini.getText().toString();
    }

    /**
     * The player of the window selected in multiWinLayout; with one window this is
     * mediaPlayers[0].
     */
    private PlayerBase player() {
        return screen.mediaPlayers[screen.multiWinLayout.getSelectedId()];
    }

    /**
     * Sends a down at from, then ten moves 10 ms apart stepping evenly to to, then an up, all at y
     * = 10; from 13 cells to 1 cell each move goes 1.2 cells left. Without settle the up comes at
     * 100 ms together with the last move; with settle the finger rests at to until 1900 ms and
     * lifts at 2000 ms, so the gesture ends at rest.
     */
    private static void drag(View view, float from, float to, boolean settle) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
        for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 10, 0));
        if (settle) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1900, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + (settle ? 2000 : 100), MotionEvent.ACTION_UP, to, 10, 0));
    }

    /** Picks the day that many days back in the date dialog that shows. */
    private static Calendar pickDaysBack(int days) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Counts back from the real current date, the date the screens show as today; updateDate
        // takes the 0-based Calendar month unchanged.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return day;
    }

    /**
     * Formats a file entry as month-day followed by its begin and end time, with month and day
     * unpadded and hours and minutes two digits, the shape of the expected strings below; a file
     * from 2:00 to 2:10 ends in "02:00-02:10".
     */
    private static String file(Object file) {
        H264_DVR_FILE_DATA f = (H264_DVR_FILE_DATA) file;
        return String.format("%d-%d %02d:%02d-%02d:%02d", f.st_3_beginTime.st_1_month, f.st_3_beginTime.st_2_day,
                f.st_3_beginTime.st_4_hour, f.st_3_beginTime.st_5_minute, f.st_4_endTime.st_4_hour, f.st_4_endTime.st_5_minute);
    }

    @Test
    public void aDaysFilesAreListedAndPlayPauseAndTheTimelineSeek() throws Exception {
        records(DOOR, "TR_Remote_Playback");
        Calendar today = Calendar.getInstance();
        // The date label shows today in JalaliDate's format; Calendar months start at 0, hence the
        // +1.
        assertEquals(JalaliDate.format(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)), screen.tvDate.getText().toString());
        assertEquals(View.VISIBLE, screen.fileListLayout.getVisibility());
        // Ten minutes from every even hour makes twelve files a day, from 00:00 to 22:00, so entry
        // 1 is the file from 02:00.
        assertEquals(12, screen.lsf.getFileAdapter().fileList.size());
        assertEquals((today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE) + " 02:00-02:10", file(screen.lsf.getFileAdapter().fileList.get(1)));
        assertNotNull(find(screen.fileListLayout, "22:00:00 - 22:10:00"));
        idle(2000);
        // Playback starts with the day's first file at 00:00:00, so two seconds of looper time
        // read 00:00:02, and the bitmap shows that a frame reached the surface.
        assertEquals("00:00:02", time());
        assertTrue(((BitmapDrawable) player().getSurface().getDrawable()).getBitmap().getWidth() > 0);

        click(R.id.iv_play);
        // While paused, the label stays at 00:00:02 through two more seconds; once play resumes,
        // one second moves it to 00:00:03.
        assertEquals(PlayerBase.STATE_PAUSED, player().getPlayState(0));
        idle(2000);
        assertEquals("00:00:02", time());
        click(R.id.iv_play);
        idle(1000);
        assertEquals("00:00:03", time());

        // Two hours along the timeline (6 cells a screen, 10 minutes a cell): it plays from 02:00.
        int cell = screen.getScreenWidth() / 6;
        drag(screen.hlv, 13 * cell, cell, false);
        // 600 ms of looper time lets the drag's chosen time reach the player before the label is
        // read.
        idle(600);
        assertEquals("02:00:00", time());
        // A minute without records plays the next record; a file of the list plays from its start.
        drag(screen.hlv, 4 * cell, cell, false);
        idle(600);
        // From 02:00, three cells is 30 minutes, giving 02:30, which is past the 02:00-02:10 file;
        // the next file starts at 04:00, so that file plays.
        assertEquals("04:00:00", time());
        click(screen.fileListLayout, "08:00:00 - 08:10:00");
        // Tapping a row of the list plays that file, so one second later the label reads 08:00:01.
        idle(1000);
        assertEquals("08:00:01", time());
        // Left while paused, the record stays paused.
        click(R.id.iv_play);
        // controller belongs to the records screen, so pause and stop run its leaving code, and
        // the player must still report paused afterwards.
        controller.pause().stop();
        assertEquals(PlayerBase.STATE_PAUSED, player().getPlayState(0));
    }

    @Test
    public void speedGoesUpAndDownAndSoundOnlyWhilePlayingAtNormalSpeed() throws Exception {
        records(DOOR, "TR_Remote_Playback");
        // At normal speed the voice button opens sound and the player reports it open.
        click(R.id.iv_voice);
        assertTrue(player().isSoundOpen(0));
        click(R.id.ib_speed_control);
        // The speed button shows menuPanel, which holds the speed choices.
        assertEquals(View.VISIBLE, screen.menuPanel.getVisibility());
        click(R.id.tv_speed_2);
        // Choosing tv_speed_2 closes the sound, and one second of looper time then brings the
        // label to 00:00:04.
        assertFalse(player().isSoundOpen(0));
        idle(1000);
        assertEquals("00:00:04", time());
        click(R.id.tv_speed_n_1);
        idle(2000);
        // tv_speed_n_1 slows play: two seconds of looper time add only one played second, giving
        // 00:00:05.
        assertEquals("00:00:05", time());
        click(R.id.tv_speed_0);
        click(R.id.iv_play);
        // After going back to tv_speed_0 and pausing, the voice button leaves sound closed and
        // shows the toast asking for video to be playing.
        click(R.id.iv_voice);
        assertFalse(player().isSoundOpen(0));
        assertEquals(FunSDK.TS("TR_Need_Video_Play_Can_Operation"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSnapshotIsSavedAndAClipOfFourSecondsOrMore() throws Exception {
        records(DOOR, "TR_Remote_Playback");
        idle(1000);
        // After one second of playing, a capture writes one non-empty picture into the device's
        // capture folder and shows previewLayout.
        click(R.id.iv_capture);
        File[] pictures = new File(MyEyeApplication.getCapturePath(DOOR)).listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
        assertEquals(View.VISIBLE, screen.previewLayout.getVisibility());
        // Tapping rl_shot clears lastCapturePath.
        click(R.id.rl_shot);
        assertEquals(null, screen.lastCapturePath);

        click(R.id.iv_record);
        assertTrue(player().isRecording(0));
        idle(2000);
        click(R.id.iv_record);
        // A stop after two seconds is refused with the too-short toast and recording goes on;
        // after four seconds in all the stop is accepted and one .mp4 clip is written.
        assertEquals(FunSDK.TS("Record_Time_Too_Short"), ShadowToast.getTextOfLatestToast());
        assertTrue(player().isRecording(0));
        idle(2000);
        click(R.id.iv_record);
        assertFalse(player().isRecording(0));
        File[] clips = new File(MyEyeApplication.getRecordPath(DOOR)).listFiles();
        assertEquals(1, clips.length);
        assertTrue(clips[0].getName().endsWith(".mp4") && clips[0].length() > 0);
        // lastCapturePath now names the clip, the most recent file saved.
        assertTrue(screen.lastCapturePath.endsWith(".mp4"));
    }

    @Test
    public void aRecorderPlaysItsExtraStreamAndSwitchesToHd() throws Exception {
        records(NVR, "TR_Remote_Playback");
        idle(1000);
        // The recorder starts on its SD stream with frames 320 pixels wide; tv_hd switches the
        // label to HD and the frames to 640 pixels.
        assertEquals(FunSDK.TS("TR_SD"), screen.hdLabel.getText().toString());
        assertEquals(320, frameWidth());
        click(R.id.tv_hd);
        idle(1000);
        assertEquals(FunSDK.TS("TR_HD"), screen.hdLabel.getText().toString());
        assertEquals(640, frameWidth());
        // After the switch and one more second the label reads 00:00:01, not 00:00:02.
        assertEquals("00:00:01", time());
    }

    private int frameWidth() {
        return ((BitmapDrawable) player().getSurface().getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void anotherDateShowsThatDaysFiles() throws Exception {
        records(DOOR, "TR_Remote_Playback");
        // tv_date opens the date dialog, which pickDaysBack fills in and confirms.
        click(R.id.tv_date);
        Calendar day = pickDaysBack(3);
        idle(0);
        assertEquals(JalaliDate.format(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)), screen.tvDate.getText().toString());
        // That day's list starts with its 00:00-00:10 file and play starts from it, so one second
        // later the label reads 00:00:01.
        assertEquals((day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DATE) + " 00:00-00:10", file(screen.lsf.getFileAdapter().fileList.get(0)));
        idle(1000);
        assertEquals("00:00:01", time());
    }

    @Test
    public void oneAndFourWindows() throws Exception {
        records(DOOR, "TR_Remote_Playback");
        // The title bar's third child switches between one and four windows on each tap.
        View quarter = ((ViewGroup) screen.titleBar).getChildAt(2);
        quarter.performClick();
        idle(0);
        assertFalse(screen.multiWinLayout.isSingleWnd());
        assertEquals(4, screen.mPresenter.getScreenMode());
        // An empty window takes a device's channel: a second player plays.
        ((ViewGroup) screen.multiWinLayout.getChildAt(0)).getChildAt(1).performClick();
        idle(0);
        ShadowAlertDialog devices = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        devices.clickOnItem(0);
        idle(1000);
        // mediaPlayers grows to one player per filled window, and the new one plays.
        assertEquals(2, screen.mediaPlayers.length);
        assertEquals(PlayerBase.STATE_PLAYING, screen.mediaPlayers[1].getPlayState(0));
        // A recorder whose password the phone lacks asks for it, in its window too.
        ((ViewGroup) screen.multiWinLayout.getChildAt(1)).getChildAt(0).performClick();
        idle(0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle(0);
        // The player array grows before the password is known, and the prompt is the latest
        // dialog.
        assertEquals(3, screen.mediaPlayers.length);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), FunSDK.TS("TR_INPUT_PASSWORD")));

        // A second tap on the same button goes back to one window and drops the extra players.
        quarter.performClick();
        idle(0);
        assertTrue(screen.multiWinLayout.isSingleWnd());
        assertEquals(1, screen.mediaPlayers.length);
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        records(DOOR, "TR_Remote_Playback");
        // Full screen only requests landscape; Robolectric does not rotate on its own, so the test
        // hands the landscape configuration to the controller itself.
        click(screen.titleBar, FunSDK.TS("TR_Full_Screen"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // In landscape the title bar is gone and the full-screen menu shows; its return button
        // brings the title back and requests portrait.
        assertEquals(View.GONE, screen.titleBar.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_playback_fullscreen_menu).getVisibility());
        click(R.id.iv_fullscreen_return);
        assertEquals(View.VISIBLE, screen.titleBar.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void cloudModePlaysTheCloudsLastHour() throws Exception {
        records(DOOR, "CloudVideo");
        // The title names the mode and the channel, CH-01 for the first channel.
        assertEquals(FunSDK.TS("CloudVideo") + "-CH-01", ((TextView) ((ViewGroup) screen.titleBar).getChildAt(1)).getText().toString());
        Calendar today = Calendar.getInstance();
        // Entry 11 is the day's last file, from 22:00, and holds only two minutes; the label reads
        // 22:00:00 before any further looper time, so cloud mode begins at that last file.
        assertEquals((today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE) + " 22:00-22:02", file(screen.lsf.getFileAdapter().fileList.get(11)));
        assertEquals("22:00:00", time());
    }

    @Test
    public void aSleepingDeviceIsWokenFirst() throws Exception {
        records(BELL, "TR_Remote_Playback");
        idle(1000);
        // After one second the label reads 00:00:01, just as it does for DOOR.
        assertEquals("00:00:01", time());
    }

    @Test
    public void theTimeStripShowsItsChannelsRecordsAndSelectsTheNearest() throws Exception {
        // Opens channel 3 of the recorder, whose records start at minute 30 of every even hour,
        // through its time-playback button.
        PlayBackActivity byTime = open(liveView(NVR, 3), FunSDK.TS("TR_Time_Playback"), PlayBackActivity.class);
        List<String> played = new ArrayList<>();
        // The listener is wrapped: each reported time keeps its part after the first space, the
        // clock time, and is then passed on to the screen's own handler so the screen behaves as
        // before.
        byTime.player.setOnTimeListener((player, time, ex) -> {
            played.add(time.split(" ")[1]);
            byTime.onPlayTime(player, time, ex);
        });
        idle(1000);
        // One second in, the last reported time is 00:30:01, one second into channel 3's first
        // record.
        assertEquals("00:30:01", played.get(played.size() - 1));
        // Dragged to about 01:00, between channel 4's records of 00:30-00:40 and 02:30-02:40: the nearer end plays.
        int item = byTime.getResources().getDisplayMetrics().widthPixels / 6;
        drag(byTime.strip.timeLineView, 4 * item, item, true);
        int minute = byTime.strip.getPlayState().selectedMinute;
        assertTrue(minute + "", minute > 50 && minute < 70);
        // The snap to a record happens off the main thread, so the test sleeps for real, up to
        // five seconds, until minute 39 is selected: from minute 60 the record ending at 00:39 is
        // 21 minutes back, while the next record at 02:30 is 90 minutes ahead.
        for (int i = 0; i < 50 && byTime.strip.getPlayState().selectedMinute != 39; i++) Thread.sleep(100);
        assertEquals(39, byTime.strip.getPlayState().selectedMinute);
        // The timer thread that snapped hands the play on to the main thread.
        for (int i = 0; i < 250 && !"00:39:00".equals(played.get(played.size() - 1)); i++) {
            // Each pass sleeps 20 ms for the timer thread and then runs the main looper, for up to
            // 250 passes, about five seconds.
            Thread.sleep(20);
            idle(0);
        }
        assertEquals("00:39:00", played.get(played.size() - 1));
        // Another date shows that day's records of the same channel; then the screen is left.
        click(byTime.strip.getView(), JalaliDate.format(byTime.calendar.get(Calendar.YEAR), byTime.calendar.get(Calendar.MONTH) + 1, byTime.calendar.get(Calendar.DATE)));
        Calendar day = pickDaysBack(3);
        idle(1000);
        assertEquals(day.get(Calendar.DATE), byTime.calendar.get(Calendar.DATE));
        // For the new day recordMap has minute 30 marked and minute 0 unmarked, and play restarts
        // at 00:30.
        assertTrue(AccountInfo.getInstance().recordMap.get(30) && !AccountInfo.getInstance().recordMap.get(0));
        assertTrue(played.get(played.size() - 1).startsWith("00:30:0"));
        controller.pause().stop().destroy();
        // Before a day's records are in, a stop of the strip finds none.
        AccountInfo.getInstance().recordMap = null;
        assertFalse(byTime.strip.findNearestRecord());
    }
}

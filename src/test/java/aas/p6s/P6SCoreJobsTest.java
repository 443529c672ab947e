package aas.p6s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.entity.TsNode;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.shake.ShakePacket;
import com.welteren.gcd10000.core.shake.ShakeThread;
import com.welteren.gcd10000.core.util.WakeupQuery;
import com.welteren.gcd10000.core.wifi.WifiPacket;
import com.welteren.gcd10000.core.wifi.WifiSearchManager;
import com.welteren.gcd10000.core.wifi.WifiSearchThread;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

/**
 * The camera jobs through DevicesManage as the P6S screens call it, on the stand-in cameras: a P2P id and a
 * camera addressed p6s---127.0.0.1:port (each test its own port, so no state is shared). Results come back as
 * the broadcasts the screens listen to.
 */
@RunWith(RobolectricTestRunner.class)
public class P6SCoreJobsTest {
    /**
     * Several tests compare a did to P2P or NVR with ==. That holds because their loops put these
     * same constants in the arrays, while p6s() builds a new string on every call.
     */
    private static final String P2P = "TEST-000001-ABCDE", NVR = "TEST-NVR002-ABCDE";
    /**
     * The receiver adds broadcasts here and next() removes them. It is copy-on-write, so next()
     * can remove a match inside its for-each loop without a ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // finished here once: Robolectric gives two ordered broadcasts on their way to one receiver the
            // same pending result, and finishing it twice throws
            PendingResult result = goAsync();
            if (result != null) result.finish();
        }
    };
    /**
     * Every job in the tests goes through this one object.
     */
    private DevicesManage dm;

    @Before
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        P6SSdk.ensureInit(app);
        IntentFilter filter = new IntentFilter();
        // Each short name is registered with the library's action prefix. next() matches only the
        // text after the dot, so the two must agree.
        for (String action : new String[]{"GET_DEVICES_STATE", "RET_AUTH", "RET_DEVICEINFO", "RET_OPENSTREAM",
                "RET_SET_DEVICEQUALITY", "RET_GET_DEVICEQUALITY", "RET_SET_OSD", "RET_GET_OSD", "RET_PTZ_NORMAL",
                "RET_GET_RECORDINFO_BY_MONTH", "LOCAL_PLAYBACK_FINISH", "GET_DEVICES_SERVER_OFFLINE"}) {
            filter.addAction("com.welteren.gcd10000." + action);
        }
        // Registered for each test and removed in stop(), so one test's broadcasts never land in
        // another's list. JUnit also makes a fresh instance, and so a fresh list, for each test
        // method.
        app.registerReceiver(receiver, filter);
        dm = DevicesManage.getInstance();
    }

    @After
    public void stop() {
        RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
    }

    private static String p6s(int port) {
        return "p6s---127.0.0.1:" + port;
    }

    /** Runs the main looper until the condition holds. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 15 s, then returns false rather than throwing, so the
        // caller's assertTrue or assertNotNull reports the failure.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Broadcasts and main-looper Handler messages are delivered only when this looper is
            // idled, so the condition is checked after each idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Whether, within 15 s, half a second passes with nothing new after forget: what was under way may come first. */
    private static boolean stops(Runnable forget, BooleanSupplier nothingNew) throws InterruptedException {
        // Repeats until a whole round is quiet. Frames already under way when the job stopped are
        // wiped by forget in the early rounds. Only a round with nothing new after its 500 ms wait
        // ends the loop with true.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            forget.run();
            Thread.sleep(500);
            if (nothingNew.getAsBoolean()) return true;
        }
        return false;
    }

    /** The next broadcast of this action about this device (any device when did is null), taken from the list. */
    private Intent next(String action, String did) throws InterruptedException {
        // A one-element array, so the lambda can hand the match back.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i : broadcasts) {
                if (i.getAction().endsWith("." + action) && (did == null || did.equals(i.getStringExtra("DID")))) {
                    // Removed so that a later call for the same action finds the next broadcast
                    // rather than this one again. The list is searched oldest first.
                    broadcasts.remove(i);
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // until() gives up after 15 s and leaves found[0] null, which fails here with the action
        // and did in the message.
        assertNotNull(action + " for " + did, found[0]);
        return found[0];
    }

    /** Checks the status, then logs in with the factory password, as the live screen does. */
    private void login(String did) throws InterruptedException {
        dm.checkStatus(did);
        assertEquals(1, next("GET_DEVICES_STATE", did).getIntExtra("status", 0));
        dm.verification(did, "admin", "");
        assertEquals("ok", next("RET_AUTH", did).getStringExtra("result"));
    }

    @Test
    public void statusTellsOnlineFromOfflineCameras() throws Exception {
        // Online and offline ids alternate, P2P first and then p6s, so even indexes expect status
        // 1 and odd ones 2.
        String[] dids = {P2P, "TEST-OFFLINE-ABCDE", p6s(6001), "p6s---OFFLINE:6001"};
        for (int i = 0; i < dids.length; i++) {
            dm.checkStatus(dids[i]);
            assertEquals(dids[i], i % 2 == 0 ? 1 : 2, next("GET_DEVICES_STATE", dids[i]).getIntExtra("status", 0));
        }
    }

    @Test
    public void loginRefusesAWrongPasswordAndDeviceInfoGivesTheChannels() throws Exception {
        // The NVR must report 4 channels and the p6s camera 1.
        for (String did : new String[]{NVR, p6s(6002)}) {
            dm.checkStatus(did);
            next("GET_DEVICES_STATE", did);
            // A refused login is checked first, then the right password must still be accepted
            // afterwards.
            dm.verification(did, "admin", "wrong");
            assertEquals(did, "failed", next("RET_AUTH", did).getStringExtra("result"));
            dm.verification(did, "admin", "");
            assertEquals(did, "ok", next("RET_AUTH", did).getStringExtra("result"));
            dm.getDeviceInfo(did);
            assertEquals(did, did == NVR ? "4" : "1", next("RET_DEVICEINFO", did).getStringExtra("channel"));
        }
    }

    /** Frame sizes that reach a listener. */
    static class Frames implements IAVListener {
        /**
         * Each entry is {width, height, YUV byte count}. A 640x360 frame gives {640, 360, 345600}:
         * 640*360 luma bytes plus half as many again for chroma.
         */
        final BlockingQueue<int[]> sizes = new LinkedBlockingQueue<>();
        /**
         * The seconds of each frame's time stamp from updateMoreDataAVInfoDate, used by the
         * playback tests.
         */
        final BlockingQueue<Integer> times = new LinkedBlockingQueue<>();

        /**
         * Null when no frame comes within 15 s.
         */
        int[] next() throws InterruptedException {
            return sizes.poll(15, TimeUnit.SECONDS);
        }

        /** The size of the frames once they come in the given size. */
        int[] await(int width) throws InterruptedException {
            // Frames of other widths are dropped, so frames still queued from before a quality
            // change don't count. Returns null once 15 s pass with no frame at all.
            for (int[] s; (s = next()) != null; ) if (s[0] == width) return s;
            return null;
        }

        public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int w, int h, int codeRate, String key) {
            sizes.add(new int[]{w, h, yuv.length});
        }

        public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
        }

        public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
        }

        public void updateMoreDataAVInfo(String did, int channel, byte[] data, int len, int flag, int w, int h, int fps, int codec) {
        }

        public void updateMoreDataAVInfoDate(String did, int channel, int sec, byte posId) {
            times.add(sec);
        }
    }

    @Test
    public void liveVideoReachesTheViewAsYuvAndQualityChangesItsSize() throws Exception {
        // P2P: the live screen closes the stream and opens it again with "1" (HD) or "5" (SD)
        login(P2P);
        Frames p2p = new Frames();
        dm.regAVListener(P2P, 0, p2p);
        // Quality "1" must give 640x360 frames and "5" must give 320x180 ones, as the two awaits
        // check.
        dm.openVideoStream(P2P, "0", "1", null);
        assertEquals(640 * 360 * 3 / 2, p2p.await(640)[2]);
        dm.closeVideoStream(P2P, "0");
        dm.openVideoStream(P2P, "0", "5", null);
        assertEquals(180, p2p.await(320)[1]);
        dm.closeVideoStream(P2P, "0");
        dm.unregAVListener(P2P, 0, p2p);

        // p6s: the main stream, then quality 6 (the sub stream), which is read back
        String did = p6s(6003);
        login(did);
        Frames frames = new Frames();
        dm.regAVListener(did, 0, frames);
        dm.openVideoStream(did, "0", "1", null);
        // The p6s path also confirms the open by broadcast, which the P2P path is not checked for.
        assertEquals("ok", next("RET_OPENSTREAM", did).getStringExtra("result"));
        assertEquals(640 * 360 * 3 / 2, frames.await(640)[2]);
        // The quality changes on the open stream without closing it. await(320) skips the 640-wide
        // frames still arriving from before the change.
        dm.setDeviceImageQuality(did, 0, "6");
        assertEquals("ok", next("RET_SET_DEVICEQUALITY", did).getStringExtra("result"));
        assertEquals(180, frames.await(320)[1]);
        dm.getDeviceImageQuality(did, "0");
        Intent quality = next("RET_GET_DEVICEQUALITY", did);
        // Read back from the serialized ImageQualityVO, not from the stream.
        assertEquals("6", ((ImageQualityVO) quality.getSerializableExtra("imageQuality")).video.quality);
        // the live screen's toggle closes and opens at once: the stream is the new one, and it closes for good
        dm.closeVideoStream(did, "0");
        dm.openVideoStream(did, "0", "1", null);
        assertNotNull(frames.await(640));
        // Lets the reopened stream run for a while, so a close that reached only the first stream
        // would leave frames coming.
        Thread.sleep(300);
        dm.closeVideoStream(did, "0");
        // Passes once half a second goes by with no new frame after the final close.
        assertTrue(stops(frames.sizes::clear, frames.sizes::isEmpty));
        dm.unregAVListener(did, 0, frames);
    }

    @Test
    public void aSettingSetIsReadBackInPersian() throws Exception {
        login(P2P);
        // Non-Latin text, to check that the name survives the set and get round trip unchanged.
        String name = "درب ورودی";
        dm.setOSD(P2P, "0", "1", name, "10", "10", "1", "500", "10");
        assertEquals("ok", next("RET_SET_OSD", P2P).getStringExtra("result"));
        dm.getOSD(P2P, "0");
        assertEquals(name, next("RET_GET_OSD", P2P).getStringExtra("osd_name_text"));
    }

    /** The luma of a channel-0 picture of the camera at a fixed time, as its PTZ has it now. */
    private static byte[] picture(StandInCamera cam) {
        // YUV420J at 320x180, so the luma plane is a flat array of 320 bytes per row, as moved()
        // indexes it.
        Picture p = Picture.create(320, 180, ColorSpace.YUV420J);
        // Time 0 is fixed, so the picture changes only with the PTZ position and not with the
        // clock.
        cam.draw(p, 0, 0L);
        return p.getPlaneData(0);
    }

    /** Whether after is before moved by (dx, dy) pixels, away from the time text and the edges. */
    private static boolean moved(byte[] before, byte[] after, int dx, int dy) {
        // A window of 90 rows by 130 columns. With shifts of 20, the source rows stay within
        // 40..169 and the columns within 140..309, inside the 320x180 frame.
        for (int y = 60; y < 150; y++) {
            for (int x = 160; x < 290; x++) {
                // For (dx, dy) = (0, 20), after at row 60 must equal before at row 40, so the
                // content has moved 20 rows down.
                if (after[y * 320 + x] != before[(y - dy) * 320 + x - dx]) return false;
            }
        }
        return true;
    }

    @Test
    public void ptzMovesEachWayAndStops() throws Exception {
        // The expected shift of the picture content for ways 0 to 3 in order: down 20, up 20,
        // right 20, left 20.
        int[][] shifts = {{0, 20}, {0, -20}, {20, 0}, {-20, 0}};
        for (String did : new String[]{P2P, p6s(6004)}) {
            login(did);
            StandInCamera cam = StandInCamera.find(did.replace("p6s---", ""));
            for (int way = 0; way < 4; way++) {
                byte[] before = picture(cam);
                // the live screen's arrows: "0".."3" up, down, left, right; "0" moves, "1" stops
                dm.ptzNormal(did, "0", "" + way, "5", "500", "0");
                int[] shift = shifts[way];
                // Waits until the picture is exactly the earlier one shifted by this way's step.
                assertTrue(did + " " + way, until(() -> moved(before, picture(cam), shift[0], shift[1])));
                // Only the P2P camera's reply broadcast is checked. Null lets it match any
                // device's reply.
                if (did == P2P) assertEquals("ok", next("RET_PTZ_NORMAL", null).getStringExtra("result"));
                // A further pause before the snapshot that the stopped picture is compared
                // against.
                Thread.sleep(600);
                byte[] moved = picture(cam);
                dm.ptzNormal(did, "0", "" + way, "5", "500", "1");
                if (did == P2P) assertEquals("ok", next("RET_PTZ_NORMAL", null).getStringExtra("result"));
                Thread.sleep(600);
                // The picture 600 ms after the stop must be the same as it was just before the
                // stop was sent.
                assertTrue(did + " stop " + way, Arrays.equals(moved, picture(cam)));
            }
        }
    }

    /** The loudest sample written to any AudioTrack since the last reset. */
    static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        /**
         * volatile because the shadow may call back on a different thread from the test thread
         * that reads it in until().
         */
        volatile int loudest;

        public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
            // Each pair of bytes is one little-endian 16-bit sample, cast to short for its sign:
            // bytes 0xFC, 0x16 give 0x16FC = 5884. An odd trailing byte is skipped.
            for (int i = 0; i + 1 < pcm.length; i += 2) loudest = Math.max(loudest, Math.abs((short) (pcm[i] & 255 | pcm[i + 1] << 8)));
        }
    }

    @Test
    public void liveAudioAndTalkReachTheSpeaker() throws Exception {
        Speaker speaker = new Speaker();
        // The listener list is static on ShadowAudioTrack, so this one is removed in finally even
        // when an assertion fails.
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            for (String did : new String[]{P2P, p6s(6005)}) {
                login(did);
                Frames frames = new Frames();
                dm.regAVListener(did, 0, frames);
                dm.openVideoStream(did, "0", "5", null);
                // Audio is opened only once a video frame has arrived, that is, once the stream is
                // running.
                assertNotNull(frames.next());
                // sound on, as the live screen turns it on: the camera's tone is played, its peak of 6000 sent as
                // G.711 u-law and played as that code's level, 5884
                speaker.loudest = 0;
                dm.openAudioStream(did, "0");
                dm.openAudioDecode(did);
                assertTrue(did, until(() -> speaker.loudest >= 5884));
                // Must be exactly 5884. until() stops at the first value at or above it, and a
                // higher peak would fail here.
                assertEquals(did, 5884, speaker.loudest);
                dm.closeAudioDecode(did);
                dm.closeAudioStream(did, "0");
                // Each round clears the peak and needs half a second with no non-zero sample,
                // which shows playback ended after both closes.
                assertTrue(did, stops(() -> speaker.loudest = 0, () -> speaker.loudest == 0));
                // talk, as the live screen starts it: the app's voice reaches the camera
                StandInCamera cam = StandInCamera.find(did.replace("p6s---", ""));
                // heard is the camera's running count, and only its growth from this point on is
                // measured.
                long heard = cam.heard;
                dm.startTalkByChannel(did, 0);
                // Talk is started in three calls and stopped below by their counterparts in the
                // same order.
                dm.speak(did, "start");
                dm.openRemoteSpeakStream(did, 1, false);
                // More than 1000 must be added to heard, so a few stray packets don't pass.
                assertTrue(did + " talk", until(() -> cam.heard > heard + 1000));
                dm.stopTalkByChannel(did, 0);
                dm.speak(did, "stop");
                dm.closeRemoteSpeakStream(did, false);
                dm.closeVideoStream(did, "0");
                dm.unregAVListener(did, 0, frames);
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    /** The listener the live screen gives startRecord. */
    static class Converted implements OnMp4ConvertOver {
        /**
         * Success puts the MP4 path in this queue and failure puts the word failed, so a single
         * poll sees whichever came.
         */
        final BlockingQueue<String> result = new LinkedBlockingQueue<>();

        public void onProgress(int progress) {
        }

        public void onSuccess(String path) {
            result.add(path);
        }

        public void onFail() {
            result.add("failed");
        }
    }

    @Test
    public void aRecordingBecomesAnMp4() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        for (String did : new String[]{P2P, p6s(6006)}) {
            login(did);
            Frames frames = new Frames();
            dm.regAVListener(did, 0, frames);
            dm.openVideoStream(did, "0", "5", null);
            assertNotNull(frames.next());
            File prv = new File(dir, "rec_" + did.length() + ".prv");
            Converted converted = new Converted();
            // Cleared so that the 25 frames counted below all come after recording began.
            frames.sizes.clear();
            dm.startRecord(did, 0, prv.getPath(), true, converted);
            // the live screen asks for a key frame, so that the recording starts at once
            if (did == P2P) dm.cmd902(did, "PUT /System/1/RemoteForceIFrame", "");
            else P2PNewDevProtocol.getInstance().remoteForceIFrame(did, 0);
            // two and a half seconds of pictures at 10 a second, however slowly they come
            for (int i = 0; i < 25; i++) assertNotNull(did, frames.next());
            // stopRecord must return true. The MP4 conversion then reports through converted.
            assertTrue(dm.stopRecord(did));
            // Null after 20 s without a result, which then fails the path comparison.
            String mp4 = converted.result.poll(20, TimeUnit.SECONDS);
            dm.closeVideoStream(did, "0");
            dm.unregAVListener(did, 0, frames);
            // The MP4 is written beside the .prv, with only the extension changed.
            assertEquals(did, prv.getPath().replace(".prv", ".mp4"), mp4);
            FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(mp4)));
            int count = 0;
            // Every decoded picture must be 320 wide, the SD size asked for with "5".
            for (Picture p; (p = grab.getNativeFrame()) != null; count++) assertEquals(320, p.getCroppedWidth());
            // At least 15 of the 25 frames must have made it into the file.
            assertTrue(did + " " + count, count >= 15);
        }
        // a recording that can't become an MP4 fails to its own listener
        Converted none = new Converted();
        // No file of this name is written anywhere in these tests.
        dm.convertPrv2Mp4(new File(dir, "none.prv").getPath(), none);
        assertEquals("failed", none.result.poll(5, TimeUnit.SECONDS));
    }

    private static String day(Calendar c, String time) {
        // The year, two-digit month and day joined together, then a space and the time. The record
        // list and playback both take this form.
        return String.format(Locale.ROOT, "%1$tY%1$tm%1$td %2$s", c, time);
    }

    @Test
    public void recordCalendarOfAMonthAndListOfADay() throws Exception {
        Calendar yesterday = Calendar.getInstance(), weekAgo = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        // The month is sent zero-padded to two digits, but the day below is not padded.
        String y = "" + yesterday.get(Calendar.YEAR), m = String.format(Locale.ROOT, "%02d", yesterday.get(Calendar.MONTH) + 1);
        String d = "" + yesterday.get(Calendar.DAY_OF_MONTH);
        for (String did : new String[]{P2P, p6s(6007)}) {
            login(did);
            // the calendar dialog's query: a string of the month's days, day i+1 at i
            dm.getRecordinfoByMonth(did, 0, 1, "all", y, m);
            // A null did matches the month reply from any device.
            String days = next("RET_GET_RECORDINFO_BY_MONTH", null).getStringExtra("queryResult");
            // One character per day, each 0 or 1, with 28 to 32 characters allowed.
            assertTrue(did + " " + days, days.matches("[01]{28,32}"));
            // Day N is at index N-1, so the character at yesterday's day of month less one must be
            // 1.
            assertEquals(did, '1', days.charAt(yesterday.get(Calendar.DAY_OF_MONTH) - 1));
            // The week-old day is in this string only when it falls in the same month as
            // yesterday. Otherwise its index would point at a different day.
            if (weekAgo.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH)) {
                assertEquals(did, '0', days.charAt(weekAgo.get(Calendar.DAY_OF_MONTH) - 1));
            }
            // the day's list goes to the caller's listener, in time order: 10 minutes from every even hour
            BlockingQueue<ArrayList<RecordListVO>> lists = new LinkedBlockingQueue<>();
            dm.getRecordInfoByDay(did, 0, 1, "all", y, m, d, new DevRetCallback.GetRecordInfoByDayListener() {
                public void onSuccess(ArrayList<RecordListVO> list) {
                    lists.add(list);
                }

                public void onFail(String message) {
                }
            });
            // The day's list comes to the listener, not as a broadcast. onFail adds nothing, so a
            // failure shows up as null after 15 s.
            ArrayList<RecordListVO> list = lists.poll(15, TimeUnit.SECONDS);
            assertNotNull(did, list);
            // A day has twelve even hours, from 00:00 to 22:00, each with one 10-minute recording.
            assertEquals(did, 12, list.size());
            // Index 1 is the second even hour: 02:00:00 to 02:10:00 of yesterday.
            assertEquals(day(yesterday, "02:00:00"), list.get(1).getStart_time());
            assertEquals(day(yesterday, "02:10:00"), list.get(1).getEnd_time());
        }
    }

    /** Whether the next frame time (seconds) is at the local time HH:mm:ss that starts with this. */
    private static boolean at(Frames frames, String time) {
        // Takes one time without waiting. Under until(), each call drops one more time, so older
        // times are passed over until one matches.
        Integer t = frames.times.poll();
        // Seconds become milliseconds for %tT, which prints local HH:mm:ss. The prefix "02:0"
        // matches any time from 02:00:00 to 02:09:59.
        return t != null && String.format(Locale.ROOT, "%tT", t * 1000L).startsWith(time);
    }

    @Test
    public void remotePlaybackStartsPausesSeeksAndStops() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        for (String did : new String[]{P2P, p6s(6008)}) {
            login(did);
            Frames frames = new Frames();
            dm.regAVListener(did, 0, frames);
            // Plays yesterday from 02:00 to the end of the day, on the sub stream.
            dm.playbackStart(did, 0, 1, "all", day(yesterday, "02:00:00"), day(yesterday, "23:59:59"), "sub");
            assertTrue(did, until(() -> at(frames, "02:0")));
            dm.playbackPause(did, "true");
            // The pause holds when, after any times already in flight are cleared, half a second
            // passes with none.
            assertTrue(did + " paused", stops(frames.times::clear, frames.times::isEmpty));
            dm.playbackPause(did, "false");
            // After resume, at least one time must arrive within 15 s.
            assertNotNull(did + " resumed", frames.times.poll(15, TimeUnit.SECONDS));
            // 04:05 falls inside the 04:00 to 04:10 recording, so the times after the seek must
            // start with 04:05.
            dm.playbackSeek(did, day(yesterday, "04:05:00"));
            assertTrue(did + " seek", until(() -> at(frames, "04:05")));
            if (did == P2P) {
                // recorded while it plays, its sound as it is played: the tone at its code's level, 5884
                File prv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "played.prv");
                Converted converted = new Converted();
                dm.startRecord(did, 0, prv.getPath(), true, converted);
                dm.cmd902(did, "PUT /System/1/RemoteForceIFrame", "");
                // 25 more frame times must reach the listener while the recording runs.
                for (int i = 0; i < 25; i++) assertNotNull(frames.times.poll(15, TimeUnit.SECONDS));
                assertTrue(dm.stopRecord(did));
                String mp4 = converted.result.poll(20, TimeUnit.SECONDS);
                assertEquals(prv.getPath().replace(".prv", ".mp4"), mp4);
                // The first audio track of the MP4. Its packets are read below as little-endian
                // 16-bit samples.
                DemuxerTrack sound = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(mp4))).getAudioTracks().get(0);
                int loudest = 0;
                for (Packet p; (p = sound.nextFrame()) != null; ) {
                    // b.remaining() > 1 leaves out an odd last byte. The peak must be the same
                    // 5884 as with live sound.
                    for (ByteBuffer b = p.getData().order(ByteOrder.LITTLE_ENDIAN); b.remaining() > 1; ) loudest = Math.max(loudest, Math.abs(b.getShort()));
                }
                assertEquals(5884, loudest);
            }
            dm.playbackClose(did, 0);
            // Closed playback must go quiet in the same way as a pause.
            assertTrue(did + " closed", stops(frames.times::clear, frames.times::isEmpty));
            dm.unregAVListener(did, 0, frames);
        }
    }

    @Test
    public void aRecordedFilePlaysLocallyToTheEnd() throws Exception {
        // a .prv as the recordings are: the file head, then each frame's 28-byte head and data
        StandInCamera cam = StandInCamera.find("LOCAL-FILE-CAMERA");
        File prv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "local.prv");
        try (FileOutputStream out = new FileOutputStream(prv)) {
            // The file head comes first. Each frame below gets its own head from
            // FfmpegIF.P2PtoP6SHead, with the frame's length as the last argument.
            out.write(ConstantsCore.LOCAL_FILE_HEAD);
            for (int i = 0; i < 10; i++) {
                byte[] frame = cam.snapshot(0);
                out.write(FfmpegIF.P2PtoP6SHead(i + 1, 1, 0, i * 9000, 1700000000, i * 100000, 0, frame.length));
                out.write(frame);
            }
        }
        for (String did : new String[]{P2P, p6s(6009)}) {
            Frames frames = new Frames();
            // Local playback frames need the playback registration, not regAVListener.
            dm.regAVListenerPlayBack(did, 0, frames);
            dm.startLocalPalyBack(did, prv.getPath());
            // The first frame must be 320x180, which is 86400 bytes of YUV 4:2:0.
            assertEquals(did, 320 * 180 * 3 / 2, frames.next()[2]);
            // The finish broadcast is matched for any device. After it, isLocalPlaying must give 0
            // for this did.
            next("LOCAL_PLAYBACK_FINISH", null);
            assertEquals(did, 0, dm.isLocalPlaying(did));
            dm.unregAVListenerPlayBack(did, 0, frames);
        }
    }

    @Test
    public void wakeUpQueryAsksTheServerOfTheSettingWhileTheOfflineCheckRuns() throws Exception {
        String did = "IOTG-000003-ABCDE";
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        // A static listener, cleared in finally so later tests don't receive it.
        DevicesManage.setGetWakeupStateListener((id, state) -> states.add(state));
        // Port 0 lets the system pick a free loopback port, and WakeupQuery is pointed at that
        // port.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            WakeupQuery.serverHost = "127.0.0.1";
            WakeupQuery.serverPort = server.getLocalPort();
            dm.wakeupQuery(did);
            DatagramPacket query = new DatagramPacket(new byte[256], 256);
            server.setSoTimeout(10000);
            // Waits up to 10 s for the query, and receive throws if none comes.
            server.receive(query);
            // The query text must begin with the did and a colon.
            assertTrue(new String(query.getData(), 0, query.getLength()).startsWith(did + ":"));
            // the offline check of the same device is not held up by the wake-up query
            dm.checkServerOffline(did);
            // The server has not answered yet, so this broadcast shows that the offline check runs
            // while the wake-up query is still waiting. The default of -1 makes a missing extra
            // fail.
            assertEquals(0, next("GET_DEVICES_SERVER_OFFLINE", did).getIntExtra("offline", -1));
            // A one-byte answer of 1, sent to the query's own address and port.
            server.send(new DatagramPacket(new byte[]{1}, 1, query.getSocketAddress()));
            assertEquals(Integer.valueOf(1), states.poll(10, TimeUnit.SECONDS));
        } finally {
            // The static fields are set back so the redirect ends with this test.
            WakeupQuery.serverHost = null;
            WakeupQuery.serverPort = 12305;
            DevicesManage.setGetWakeupStateListener(null);
        }
    }

    /**
     * A TS file of these H.264 frames, 100 ms apart, each followed by 40 ms of the tone: PAT, PMT (stream type 0x1B on
     * PID 0x100, G.711 u-law 0x91 on 0x101), one PES a frame.
     */
    private static void writeTs(File file, List<byte[]> frames) throws Exception {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        int[] pat = {0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0, 0, 0, 0, 0};
        int[] pmt = {0, 2, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x1B, 0xE1, 0, 0xF0, 0, 0x91, 0xE1, 1, 0xF0, 0, 0, 0, 0, 0};
        // PAT and then PMT, each alone in one 188-byte packet padded with 0xFF and carrying
        // payload only (0x10 in byte 3).
        for (int[] table : new int[][]{pat, pmt}) {
            byte[] p = new byte[188];
            Arrays.fill(p, (byte) 0xFF);
            p[0] = 0x47;
            p[1] = (byte) (table == pat ? 0x40 : 0x50);
            p[2] = 0;
            p[3] = 0x10;
            for (int i = 0; i < table.length; i++) p[4 + i] = (byte) table[i];
            ts.write(p);
        }
        // The PTS is in 90 kHz ticks, so 9000 ticks are 100 ms.
        long pts = 0;
        // Even f is the video PES of frame f/2 and odd f is its audio, so 10 frames make 20 PES.
        for (int f = 0; f < 2 * frames.size(); f++) {
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            // Stream id 0xE0 is for video and 0xC0 for audio. The 33-bit PTS is spread over five
            // bytes with marker bits: pts 9000 (0x2328) gives 0x21, 0x00, 0x01, 0x46, 0x51.
            pes.write(new byte[]{0, 0, 1, (byte) (f % 2 == 0 ? 0xE0 : 0xC0), 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | pts >> 29 & 0x0E),
                    (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)});
            pes.write(f % 2 == 0 ? frames.get(f / 2) : StandInCamera.g711(f / 2));
            // Advanced only after the audio PES, so a frame and its tone share one PTS and the
            // next frame comes 9000 ticks later.
            pts += f % 2 * 9000;
            byte[] data = pes.toByteArray();
            // Cut into 188-byte packets, each carrying up to 184 payload bytes.
            for (int at = 0; at < data.length; ) {
                // A short last piece is padded by an adaptation field. For example, 100 bytes left
                // give stuffing 84, so the data starts at byte 88 of the packet.
                int n = Math.min(184, data.length - at), stuffing = 184 - n;
                byte[] p = new byte[188];
                Arrays.fill(p, (byte) 0xFF);
                p[0] = 0x47;
                // 0x40 marks the packet that starts a PES. Its low bits together with byte 2 make
                // PID 0x100 for video and 0x101 for audio.
                p[1] = (byte) (at == 0 ? 0x41 : 0x01);
                p[2] = (byte) (f % 2);
                // 0x30 when an adaptation field comes before the payload, 0x10 when the payload
                // fills the whole packet.
                p[3] = (byte) (stuffing > 0 ? 0x30 : 0x10);
                if (stuffing > 0) {
                    // The field's length byte does not count itself, so it is stuffing - 1. With
                    // stuffing 1 the field is just that length byte, set to 0, with no flags byte.
                    p[4] = (byte) (stuffing - 1);
                    // A flags byte of 0. The rest of the field stays 0xFF from the fill.
                    if (stuffing > 1) p[5] = 0;
                }
                System.arraycopy(data, at, p, 4 + stuffing, n);
                at += n;
                ts.write(p);
            }
        }
        Files.write(file.toPath(), ts.toByteArray());
    }

    @Test
    public void aTsFilePlaysAndBecomesAnMp4() throws Exception {
        StandInCamera cam = StandInCamera.find("TS-FILE-CAMERA");
        List<byte[]> frames = new ArrayList<>();
        // Ten snapshots of channel 0 become the ten video frames of the TS.
        for (int i = 0; i < 10; i++) frames.add(cam.snapshot(0));
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null), ts = new File(dir, "piece.ts");
        writeTs(ts, frames);

        Frames shown = new Frames();
        // TS playback has its own listener registration, here under the id "ts".
        dm.tsRegAVListener("ts", 0, shown);
        dm.parseTsByFile("ts", 0, ts.getPath(), 0);
        // The first frame shown must be 320x180.
        assertEquals(320 * 180 * 3 / 2, shown.next()[2]);
        dm.tsPlaybackStop("ts", "0");
        dm.tsUnRegAVListener("ts", 0, shown);

        File prv = new File(dir, "cloud.prv");
        BlockingQueue<String> parsed = new LinkedBlockingQueue<>();
        // parsed receives each TS path once it has been taken in.
        dm.tsConvertRecordStart(prv.getPath(), parsed::add);
        dm.tsConvertRecordPath(new TsNode(ts.getPath(), 1700000000000L));
        // The path given to tsConvertRecordPath must come back through parsed.
        assertEquals(ts.getPath(), parsed.poll(15, TimeUnit.SECONDS));
        Converted converted = new Converted();
        // Stopping starts the MP4 conversion, which reports to converted.
        dm.tsConvertRecordStop(converted);
        String mp4 = converted.result.poll(20, TimeUnit.SECONDS);
        // The MP4 takes the .prv path given at the start, with the extension changed.
        assertEquals(new File(dir, "cloud.mp4").getPath(), mp4);
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(mp4)));
        int count = 0;
        while (grab.getNativeFrame() != null) count++;
        // All ten frames written to the TS must be in the MP4.
        assertEquals(10, count);
    }

    @Test
    public void lanSearchAndShakeFindACameraOnLoopback() throws Exception {
        List<Message> messages = new CopyOnWriteArrayList<>();
        // Runs on the main looper, so its messages are handled only while until() idles that
        // looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the framework recycles msg once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // the Wi-Fi search: its request on 7777, the camera's answer (16-byte head, then text) on 7778
        WifiSearchThread.broadcastAddress = "127.0.0.1";
        try (DatagramSocket camera = new DatagramSocket(7777, loopback)) {
            camera.setSoTimeout(10000);
            WifiSearchManager search = WifiSearchManager.getInstance();
            search.setHandler(handler);
            search.setPacket(new WifiPacket(705, "{}".getBytes(), 2));
            search.setTimeout(3000);
            assertTrue(search.start());
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            camera.receive(request);
            // Bytes 4 and 5 of the request hold the command little-endian: 705 is 0xC1, 0x02.
            assertEquals(705, request.getData()[4] & 255 | (request.getData()[5] & 255) << 8);
            // A 16-byte head left as zeros, then the 12 bytes of JSON and one zero byte after
            // them.
            byte[] answer = new byte[16 + 13];
            System.arraycopy("{\"DID\":\"W1\"}".getBytes(), 0, answer, 16, 12);
            camera.send(new DatagramPacket(answer, answer.length, loopback, 7778));
            // The answer sent to 7778 must come back as a MSG_RESULT carrying the JSON text that
            // follows the head.
            assertTrue(until(() -> messages.stream().anyMatch(m -> m.what == WifiSearchManager.MSG_RESULT
                    && "{\"DID\":\"W1\"}".equals(m.obj))));
        } finally {
            WifiSearchThread.broadcastAddress = "255.255.255.255";
        }
        // the shake: its 8-byte head to 5555, the camera's answer back to the sender
        try (DatagramSocket camera = new DatagramSocket(5555, loopback)) {
            camera.setSoTimeout(10000);
            ShakeThread shake = new ShakeThread(handler);
            shake.setAddress("127.0.0.1");
            shake.setTimeout(3000);
            shake.start();
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            camera.receive(request);
            // The request's head is read little-endian and must carry the default main and assist
            // commands.
            ShakePacket head = ShakePacket.parse(ByteBuffer.wrap(request.getData()).order(ByteOrder.LITTLE_ENDIAN));
            assertEquals(ShakePacket.DEFAULT_MAIN_CMD, head.getMainCmd());
            assertEquals(ShakePacket.DEFAULT_ASSIST_CMD, head.getAssistCmd());
            byte[] answer = new byte[2048];
            // The answer is laid out at fixed offsets: the IP text at 24, the id text at 139 and
            // one byte at 17.
            System.arraycopy("127.0.0.1".getBytes(), 0, answer, 24, 9);
            System.arraycopy("S1,X".getBytes(), 0, answer, 139, 4);
            answer[17] = (byte) 0xAB;
            camera.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            // Expected: DID S1, the part before the comma, and a mac whose first octet is the 0xAB
            // at 17, with the rest as zeros.
            assertTrue(until(() -> messages.stream().anyMatch(m -> m.what == 18 && ((String) m.obj).contains("\"DID\":\"S1\"")
                    && ((String) m.obj).contains("\"mac\":\"AB:00:00:00:00:00\""))));
            shake.stopListening();
        }
    }
}

/*
 * Exercises DevicesManage's cloud jobs against a CloudServer serving records this class writes:
 * the day, month and I-frame queries, two-channel and one-channel playback, export, recording to
 * MP4 and download. setUp builds the records, the server and the credentials once and keeps them
 * in static fields. iFrames keeps each record's I-frame byte offsets so seek answers can be
 * checked against them. Replies turns every listener callback into an ordered queue that next
 * reads with a 20 s limit, and Frames counts a channel's decoded frames. Each test calls
 * DevicesManage, then takes its answers in arrival order.
 */
package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obs.services.model.GetObjectRequest;
import com.welteren.core.FfmpegIF;
import com.welteren.core.ObsStreamParse;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.obs.MultiObsRetListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsInitListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsNetCallback;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsPlayListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.MULTI_OBS;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.TimeUtil;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import okhttp3.Response;

/**
 * The cloud jobs through DevicesManage, against the cloud stand-in on a free port of this machine:
 * device DID keeps two 2-second records a channel on two channels, from T0 on.
 */
@RunWith(RobolectricTestRunner.class)
public class ObsCloudTest {
    private static final String DID = "OBS-123456-ABCDE";
    private static final String USER = "alice";
    private static final String PASSWORD = "secret";
    private static final String DAY_START = "2024-05-14 00:00:00";
    private static final String DAY_END = "2024-05-14 23:59:59";
    /**
     * T0 lies inside the day that DAY_START and DAY_END bound; each channel's records run from T0
     * to T0 + 4000 ms.
     */
    private static final long T0 = TimeUtil.parseToMillis("2024-05-14 10:00:00");
    private static final int WIDTH = 352;
    private static final int HEIGHT = 288;
    /** Byte offsets of the I-frames of each record, by object key. */
    private static final Map<String, List<Integer>> iFrames = new HashMap<>();
    private static File folder;
    private static CloudServer server;
    private final DevicesManage manage = DevicesManage.getInstance();

    @Before
    public void setUp() throws Exception {
        // The setup runs only while server is null, so the records, server and credentials are
        // made once and shared by later tests through the static fields.
        if (server == null) {
            manage.initAll();
            // Records go in a new temporary folder under target, laid out by object key.
            folder = Files.createTempDirectory(new File("target").toPath(), "cloud").toFile();
            writeRecords();
            server = new CloudServer(folder, 0);
            // DevicesManage is pointed at the server's own address, since the port is only known
            // once the server runs.
            manage.initObsServerIp(server.url());
            ObsOkhttpManager.userName = USER;
            ObsOkhttpManager.passwd = PASSWORD;
        }
    }

    @Test
    public void authCreatesTheObsClientOfTheStore() throws Exception {
        // Cleared so the client under test has to be made by initObsClient itself.
        ObsOkhttpManager.obsClient = null;
        Replies replies = new Replies();
        manage.initObsClient(replies);
        assertEquals("success", replies.next(String.class));
        assertEquals(CloudServer.BUCKET, ObsOkhttpManager.OBS_bucket);
        // Bytes 0 to 3 of the first record, inclusive, are the start of the first frame's head;
        // read little-endian, they must give this value.
        GetObjectRequest request = new GetObjectRequest(ObsOkhttpManager.OBS_bucket, DID + "/1/rec0.obs");
        request.setRangeStart(0L);
        request.setRangeEnd(3L);
        try (InputStream in = ObsOkhttpManager.obsClient.getObject(request).getObjectContent()) {
            assertEquals(0xFF0001A5, ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
    }

    @Test
    public void listsADayOfRecordsForTwoChannels() throws Exception {
        Replies replies = new Replies();
        // A day query answers twice, in order: the list of spans, then the files of each channel.
        manage.multiQueryDay(DAY_START, DAY_END, DID, "0", "", 1L, replies);
        List<?> spans = replies.next(List.class);
        // One span covers the back-to-back records. Each channel's second record has its last
        // video frame at T0 + 2000 + 1900, matching the end checked below.
        assertEquals(1, spans.size());
        assertEquals(String.valueOf(T0), ((RecordListVO) spans.get(0)).getStart_time());
        assertEquals(String.valueOf(T0 + 3900), ((RecordListVO) spans.get(0)).getEnd_time());
        MULTI_OBS all = replies.next(MULTI_OBS.class);
        for (int channel = 0; channel < 2; channel++) {
            // recordMap counts channels from 0 while the object keys count them from 1, so map
            // channel 0 holds the files under /1/.
            List<OBS_FILE> files = all.recordMap.get(channel);
            assertEquals(2, files.size());
            assertEquals(T0 + 2000, files.get(1).beginTime);
            assertEquals(DID + "/" + (channel + 1) + "/rec1.obs", files.get(1).fileUrl);
        }
    }

    @Test
    public void findsTheIFramesForATime() throws Exception {
        Replies replies = new Replies();
        // T0 + 3000 is 1000 ms into each channel's second record, which starts at T0 + 2000. With
        // an I-frame every 1000 ms, the one found is that record's second, at ms 1000, hence
        // offset index 1.
        manage.multiQueryIFrame(DID, "0", "", time(T0 + 3000), DAY_START, DAY_END, 1L, replies);
        assertNotNull(replies.next(OBS_FILE.class));
        ObsPlayManager player = ObsPlayManager.getInstance();
        assertEquals(T0 + 3000, player.searchTime);
        for (int channel = 0; channel < 2; channel++) {
            OBS_FILE file = player.iFrameFiles.get(channel);
            assertEquals(T0 + 2000, file.beginTime);
            assertEquals((long) iFrames.get(file.fileUrl).get(1), file.pos);
        }
    }

    @Test
    public void marksTheDaysOfAMonth() throws Exception {
        Replies replies = new Replies();
        manage.multiQueryMonth("2024-05", "0", DID, "0", replies);
        char[] mask = new char[31];
        Arrays.fill(mask, '0');
        // Only T0's day has records, so the 31-character mask has a 1 at that day's index, 13, and
        // 0 everywhere else.
        mask[13] = '1';
        assertEquals(new String(mask), replies.next(String.class));
    }

    @Test
    public void playsTwoChannelsInStepWithPauseAndStop() throws Exception {
        Frames first = new Frames();
        Frames second = new Frames();
        Replies played = startTwoChannels(first, second, T0 + 500);
        // The first answer after the queries is play.
        assertEquals("play", played.next(String.class));
        waitFor(() -> first.count >= 8 && second.count >= 8);
        assertEquals(WIDTH, first.width);
        assertEquals(HEIGHT, second.height);
        // The channels count as in step when their last reported seconds are at most 2 apart.
        assertTrue(Math.abs(first.second - second.second) <= 2);

        manage.multiPlaybackPause(true);
        // 400 ms let frames already in flight arrive; the count must then hold still for 600 ms.
        Thread.sleep(400);
        int paused = first.count + second.count;
        Thread.sleep(600);
        assertEquals(paused, first.count + second.count);
        manage.multiPlaybackPause(false);
        // More than four further frames show that playback went on.
        waitFor(() -> first.count + second.count > paused + 4);

        // An export writes the frames of its own parser to its file, after the file head; the next
        // export to its own file.
        byte[] record = Files.readAllBytes(new File(folder, DID + "/1/rec0.obs").toPath());
        for (String name : new String[]{"export1.prv", "export2.prv"}) {
            File export = new File(folder, name);
            ObsPlayManager.getInstance().createConvertStreamParse("ABCDE", export.getPath());
            // The whole channel-1 record is fed to the parser once, so the file must be exactly
            // the head plus those bytes.
            ObsStreamParse.getInstance().syncInput(2, record, record.length);
            assertEquals(ConstantsCore.LOCAL_FILE_HEAD.length + record.length, export.length());
        }

        manage.multiPlaybackStop(DID);
        // After stop, 300 ms let the last frames settle; then no frame may come for 600 ms, and no
        // decode thread may remain.
        Thread.sleep(300);
        int stopped = first.count + second.count;
        Thread.sleep(600);
        assertEquals(stopped, first.count + second.count);
        assertTrue(ObsPlayManager.getInstance().decodeThreads.isEmpty());
    }

    @Test
    public void recordsThePlaybackToMp4() throws Exception {
        Frames first = new Frames();
        Frames second = new Frames();
        startTwoChannels(first, second, T0);
        Replies converted = new Replies();
        File[] raw = {new File(folder, "first.prv"), new File(folder, "second.prv")};
        // Each raw path becomes an MP4 beside it, with .prv replaced by .mp4, and the raw file is
        // removed.
        manage.startMultiObsRecord(new String[]{raw[0].getPath(), raw[1].getPath()}, converted);
        // 25 frames at 10 a second are 2.5 s of video on each channel.
        waitFor(() -> first.count >= 25 && second.count >= 25);
        manage.stopMultiObsRecord();
        // The two conversions may answer in either order, hence the contains check below.
        List<String> mp4s = Arrays.asList(converted.next(String.class), converted.next(String.class));
        manage.multiPlaybackStop(DID);
        for (File file : raw) {
            String mp4 = file.getPath().replace(".prv", ".mp4");
            assertTrue(mp4s.contains(mp4));
            assertMp4(new File(mp4));
            assertFalse(file.exists());
        }
    }

    @Test
    public void playsOnAfterAMissingRecord() throws Exception {
        Frames first = new Frames();
        Frames second = new Frames();
        // Channel 2's first record is moved away after the queries have listed it and before play,
        // so its download fails.
        File record = new File(folder, DID + "/2/rec0.obs");
        File away = new File(folder, "rec0.away");
        // One download chunk (51200 bytes) holds it, so its 404 comes on a file's last chunk.
        assertTrue(record.length() <= 51200);
        Replies played = startTwoChannels(first, second, T0, () -> assertTrue(record.renameTo(away)));
        try {
            assertEquals("play", played.next(String.class));
            waitFor(() -> second.count >= 3);
            // Channel 2 still plays, now from its second record, whose seconds start at (T0 +
            // 2000) / 1000.
            assertTrue(second.second >= (T0 + 2000) / 1000);
        } finally {
            // Stopping and restoring the file happen in finally, so later tests find the record in
            // place.
            manage.multiPlaybackStop(DID);
            assertTrue(away.renameTo(record));
        }
    }

    @Test
    public void answersTheOneChannelQueries() throws Exception {
        Replies day = new Replies();
        // The cast picks the overload that answers with RecordListVO entries; channel 1's two
        // records come back, the second under rec1.
        manage.obsGetRecordInfoByDay(DAY_START, DAY_END, DID, "0", "0", 1L, (ObsRetListener) day);
        List<?> records = day.next(List.class);
        assertEquals(2, records.size());
        assertEquals(DID + "/1/rec1.obs", ((RecordListVO) records.get(1)).getObs_file().fileUrl);

        Replies typed = new Replies();
        // Ending at T0 + 1000, the range overlaps only the first record, from T0 to T0 + 2000, so
        // one entry is found.
        manage.obsGetRecordInfoByDayWithType(DAY_START, time(T0 + 1000), DID, "0", "1", "0", 1L, typed);
        assertEquals(1, typed.next(List.class).size());

        Replies raw = new Replies();
        // This overload hands back the server's raw answer text.
        manage.obsGetRecordInfoByDay(DAY_START, DAY_END, DID, "0", "0", 1L, (ObsNetCallback) raw);
        assertTrue(raw.next(String.class).contains("rec1.obs"));

        Replies month = new Replies();
        manage.obsGetRecordInfoByMonth("2024-05", "0", DID, "0", "", "1", month);
        assertEquals('1', month.next(String.class).charAt(13));

        Replies iFrame = new Replies();
        // The one-channel I-frame search for T0 + 3000 lands as in the two-channel case: record
        // rec1, at its second I-frame.
        manage.obsGetIFrameByTime(DID, "0", "0", time(T0 + 3000), DAY_START, DAY_END, 1L, iFrame);
        OBS_FILE file = iFrame.next(OBS_FILE.class);
        assertEquals(DID + "/1/rec1.obs", file.fileUrl);
        assertEquals((long) iFrames.get(file.fileUrl).get(1), file.pos);
    }

    @Test
    public void playsRecordsSeeksAndDownloadsOneChannel() throws Exception {
        Replies queried = new Replies();
        manage.obsGetRecordInfoByDay(DAY_START, DAY_END, DID, "0", "0", 1L, (ObsRetListener) queried);
        queried.next(List.class);
        manage.obsGetIFrameByTime(DID, "0", "0", time(T0), DAY_START, DAY_END, 1L, queried);
        queried.next(OBS_FILE.class);
        // Prepare must return 0 once the list and the I-frame at T0 are known.
        assertEquals(0, manage.obsPlaybackPrepare(DID, "0"));
        Frames frames = new Frames();
        manage.obsRegAVListener(DID, 0, frames);
        Replies played = new Replies();
        manage.obsPlaybackStart(DID, "0", played);
        assertEquals("play", played.next(String.class));

        Replies converted = new Replies();
        // Recording runs while frames play: 16 frames are waited for before it stops and the MP4
        // path is answered.
        manage.obsStartRecord(new File(folder, "one.prv").getPath(), converted);
        waitFor(() -> frames.count >= 16);
        manage.obsStopRecord();
        assertMp4(new File(converted.next(String.class)));

        // A seek is prepared, the I-frame for T0 + 3000 is found, and playback restarts from it;
        // three more frames must carry seconds at or past that time.
        manage.obsSeekPrepare();
        manage.obsGetIFrameByTime(DID, "0", "0", time(T0 + 3000), DAY_START, DAY_END, 1L, queried);
        queried.next(OBS_FILE.class);
        int seeked = frames.count;
        manage.obsSeekPlaybackStart();
        waitFor(() -> frames.count >= seeked + 3);
        assertTrue(frames.second >= (T0 + 3000) / 1000);
        manage.obsPlaybackStop(DID, "0");
        manage.obsUnregAVListener();

        File download = new File(folder, "download.prv");
        Replies downloaded = new Replies();
        // The first record of channel 1 is downloaded and converted to an MP4 beside the target
        // path; the raw file is removed and some progress is reported.
        manage.obsDownloadFile("", DID + "/1/rec0.obs", download.getPath(), downloaded);
        assertEquals(download.getPath().replace(".prv", ".mp4"), downloaded.next(String.class));
        assertMp4(new File(download.getPath().replace(".prv", ".mp4")));
        assertFalse(download.exists());
        assertTrue(downloaded.progress > 0);
    }

    private Replies startTwoChannels(Frames first, Frames second, long from) throws Exception {
        return startTwoChannels(first, second, from, () -> { });
    }

    /** Lists the day and finds the I-frames at from, runs beforePlay, then plays both channels. */
    private Replies startTwoChannels(Frames first, Frames second, long from, Runnable beforePlay) throws Exception {
        Replies replies = new Replies();
        // Both queries' answers are taken off the queue here, so the caller's next answer is the
        // one from starting playback.
        manage.multiQueryDay(DAY_START, DAY_END, DID, "0", "", 1L, replies);
        replies.next(List.class);
        replies.next(MULTI_OBS.class);
        manage.multiQueryIFrame(DID, "0", "", time(from), DAY_START, DAY_END, 1L, replies);
        replies.next(OBS_FILE.class);
        beforePlay.run();
        // Channels count from 0 here: first gets channel 0 and second gets channel 1.
        manage.multiReg(DID, 0, first);
        manage.multiReg(DID, 1, second);
        manage.multiPlaybackStart(DID, 2, replies);
        return replies;
    }

    private static String time(long millis) {
        // Formats in TimeUtil's format and the default time zone, the string form the queries
        // take.
        return new SimpleDateFormat(TimeUtil.TIME_FORMAT).format(new Date(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms, up to 400 times (20 s), then asserts, so a timeout fails with the
        // condition still false.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertMp4(File mp4) throws IOException {
        // An MP4 file's first box has its type, ftyp, at bytes 4 to 7.
        byte[] head = Arrays.copyOf(Files.readAllBytes(mp4.toPath()), 8);
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
    }

    /**
     * Writes, for channels 1 and 2, two records of 2 s each: H.264 from
     * jcodec at 10 frames a second (an I-frame each second) and, on channel 1, G.711 every 40 ms.
     */
    private static void writeRecords() throws IOException {
        // Time steps by 20 ms. Video comes every 100 ms (20 frames a record); audio comes every 40
        // ms (50 a record) on channel 1 only. Frame and audio numbers carry on from the first
        // record into the second.
        for (int channel = 1; channel <= 2; channel++) {
            int frameNo = 0;
            int audioNo = 0;
            for (int record = 0; record < 2; record++) {
                String key = DID + "/" + channel + "/rec" + record + ".obs";
                iFrames.put(key, new ArrayList<>());
                /**
                 * A new encoder for each record, so each record begins with an I-frame and, with
                 * setKeyInterval(10), has a second one at ms 1000.
                 */
                H264Encoder encoder = H264Encoder.createH264Encoder();
                encoder.setKeyInterval(10);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int ms = 0; ms < 2000; ms += 20) {
                    long time = T0 + record * 2000 + ms;
                    if (ms % 100 == 0) {
                        Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
                        // A 32-by-32 block of luma 100 moves 10 px a frame, starting at channel *
                        // 100. On channel 2 at ms 500 it is at (200 + 50) % 320 = 250; the modulus
                        // keeps it inside the width.
                        int x = (channel * 100 + ms / 10) % (WIDTH - 32);
                        for (int y = 100; y < 132; y++) {
                            Arrays.fill(picture.getPlaneData(0), y * WIDTH + x, y * WIDTH + x + 32, (byte) 100);
                        }
                        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(WIDTH * HEIGHT * 3));
                        if (frame.isKeyFrame()) {
                            // The offset is taken before the frame is written, so it points at the
                            // frame's 28-byte head.
                            iFrames.get(key).add(out.size());
                        }
                        // Video frames are typed 1 when key and 2 otherwise, with codec 0.
                        writeFrame(out, ++frameNo, frame.isKeyFrame() ? 1 : 2, 0, time, NIOUtils.toArray(frame.getData()));
                    }
                    if (channel == 1 && ms % 40 == 0) {
                        byte[] silence = new byte[320];
                        Arrays.fill(silence, (byte) 0xFF);
                        // Audio frames use type 8 and codec 2 and are numbered on their own
                        // counter.
                        writeFrame(out, ++audioNo, 8, 2, time, silence);
                    }
                }
                File file = new File(folder, key);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), out.toByteArray());
            }
        }
    }

    private static void writeFrame(ByteArrayOutputStream out, int frameNo, int type, int codec, long time, byte[] payload) {
        // The head gets a time of (time - T0) * 90, so 1500 ms past T0 gives 135000, then the
        // wall-clock second and the microseconds within it. Only its first 28 bytes are written,
        // followed by the payload.
        out.write(FfmpegIF.P2PtoP6SHead(frameNo, type, codec, (int) (time - T0) * 90, (int) (time / 1000),
                (int) (time % 1000) * 1000, 0, payload.length), 0, 28);
        out.write(payload, 0, payload.length);
    }

    /** Counts the decoded frames of one channel and keeps their size and time. */
    static class Frames implements IAVListener {
        /**
         * Volatile, as the callbacks come on other threads while the test thread reads these
         * fields.
         */
        volatile int count;
        volatile int width;
        volatile int height;
        volatile int second;

        @Override
        public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height, int codeRate, String key) {
            this.width = width;
            this.height = height;
            count++;
        }

        @Override
        public void updateMoreDataAVInfoDate(String did, int channel, int second, byte position) {
            // Keeps only the latest second reported.
            this.second = second;
        }

        @Override
        public void updateMoreVFrame(String did, int channel, Bitmap bmp) {
        }

        @Override
        public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) {
        }

        @Override
        public void updateMoreDataAVInfo(String did, int channel, byte[] datas, int size, int flag, int width,
                                         int height, int fps, int codec) {
        }
    }

    /** Queues what the cloud calls answer, in order; progress keeps the last percentage. */
    static class Replies implements MultiObsRetListener, ObsInitListener, ObsPlayListener, ObsNetCallback, OnMp4ConvertOver {
        /**
         * Answers are queued in arrival order; callbacks may come on any thread.
         */
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        volatile int progress;

        <T> T next(Class<T> type) throws InterruptedException {
            // poll gives null after 20 s with no answer, which fails the assertion with the text
            // null. A wrong type also fails it, showing the answer's text.
            Object answer = answers.poll(20, TimeUnit.SECONDS);
            assertTrue(String.valueOf(answer), type.isInstance(answer));
            return type.cast(answer);
        }

        private void add(Object answer) {
            // The queue takes no null, so a null answer is stored as the string null.
            answers.add(answer == null ? "null" : answer);
        }

        @Override
        public void retObsRecordList(List<RecordListVO> list) {
            add(list);
        }

        @Override
        public void retObsFile(OBS_FILE file) {
            add(file);
        }

        @Override
        public void getInfoByMonth(String dayMask) {
            add(dayMask);
        }

        @Override
        public void multiAll(MULTI_OBS multi) {
            add(multi);
        }

        @Override
        public void onSuccess() {
            add("success");
        }

        @Override
        public void onFail() {
            add("fail");
        }

        @Override
        public void onPlay() {
            add("play");
        }

        @Override
        public void onSuccess(Response response) {
            // The response is closed after its body is read.
            try (Response body = response) {
                add(body.body().string());
            } catch (IOException e) {
                // A read failure is queued too, so next fails with its text instead of waiting out
                // the timeout.
                add(e);
            }
        }

        @Override
        public void onFail(int code) {
            // Codes are queued boxed as Integer.
            add(code);
        }

        @Override
        public void onProgress(int progress) {
            // Progress is kept rather than queued, so it never comes between next and the answers
            // it waits for.
            this.progress = progress;
        }

        @Override
        public void onSuccess(String path) {
            add(path);
        }
    }
}

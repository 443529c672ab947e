/*
 * Records a TS playback session of TsPlayManager and checks the MP4 it is converted to. jcodec
 * encodes five 64×48 pictures, each with its own luma value, and readStream feeds them in with
 * small audio packets between them while a .prv recording runs; the YUV listener counts the
 * decoded pictures. After stopRecord the MP4 listener reports the file's path, audio sent at 16000
 * then checks that the AudioTrack follows the stream's sample rate, and finally jcodec decodes the
 * MP4 frame by frame. Playback, the listener, audio and recording are all started before any frame
 * is read, and the MP4 listener is set before stopRecord.
 */
package com.welteren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.device.TsPlayManager;
import com.welteren.gcd10000.core.global.DevicesManage;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Mp4V2ConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A recording of TS playback, G.711 sound between its pictures, ends as an MP4 file that holds every recorded
     * picture; the sound, on, follows the stream to another sample rate.
     */
    @Test
    public void tsPlaybackRecordingBecomesAnMp4() throws Exception {
        DevicesManage.getInstance().initAll();
        File prv = new File(folder.getRoot(), "record.prv");
        // One count for each picture fed, counted down by the decoder's YUV callback.
        CountDownLatch shown = new CountDownLatch(5);
        // Filled by the converter's callback with the MP4 path, or with "failed".
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        TsPlayManager player = TsPlayManager.getInstance();
        player.enableDecodeThread = true;
        player.startPlayback();
        player.regAVListener("rec-did", 0, new IAVListener() {
            public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height, int codeRate, String key) {
                shown.countDown();
            }
            public void updateMoreVFrame(String did, int channel, Bitmap bmp) { }
            public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) { }
            public void updateMoreDataAVInfo(String did, int channel, byte[] datas, int size, int flag, int w, int h, int fps, int codec) { }
            public void updateMoreDataAVInfoDate(String did, int channel, int msec, byte position) { }
        });
        player.audioControl(true);
        player.startRecord(prv.getPath());
        player.setMp4OverListener(new OnMp4ConvertOver() {
            public void onProgress(int progress) { }
            public void onSuccess(String path) { result.add(path); }
            public void onFail() { result.add("failed"); }
        });
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(64, 48, ColorSpace.YUV420J);
        for (int i = 0; i < 5; i++) {
            // Sets each picture's luma byte: -100, -60, -20, 20 and 60 for i = 0 to 4, checked
            // again after decoding.
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 40 - 100));
            ByteBuffer encoded = encoder.encodeFrame(picture, ByteBuffer.allocate(1 << 16)).getData();
            byte[] frame = new byte[encoded.remaining()];
            encoded.get(frame);
            // From the second picture on, a 320-byte audio packet stamped 20 ms before the picture
            // goes first, so sound lies between the pictures; its last argument, 8000, is the
            // sample rate.
            if (i > 0) player.readStream(new byte[320], 320, "rec-did", 0, i * 40 - 20, 1700000000000L, i, 8, 137, 8000);
            // Pictures are stamped i × 40 ms and numbered from 1; the first is sent as type 1, the
            // key frame, and the rest as type 2.
            player.readStream(frame, frame.length, "rec-did", 0, i * 40, 1700000000000L, i + 1, i == 0 ? 1 : 2, 78, 0);
        }
        assertTrue(shown.await(20, TimeUnit.SECONDS));
        player.stopRecord();
        // Waits up to 20 s and gets null if the converter never answers.
        String mp4 = result.poll(20, TimeUnit.SECONDS);
        AtomicInteger rate = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> rate.set(format.getSampleRate());
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Sends up to 100 packets 50 ms apart, each 640 bytes at 16000 and stamped onward from 200
        // ms, until the listener sees an AudioTrack written at 16000.
        for (int i = 0; i < 100 && rate.get() != 16000; i++, Thread.sleep(50)) {
            player.readStream(new byte[640], 640, "rec-did", 0, 200 + i * 20, 1700000000000L, i, 8, 140, 16000);
        }
        ShadowAudioTrack.removeAudioDataListener(speaker);
        player.audioControl(false);
        assertEquals(16000, rate.get());
        player.stopPlayback("rec-did", "0");
        player.unregAVListener();

        // The MP4 lands beside the .prv with only the extension changed, and the .prv is removed.
        assertEquals(new File(folder.getRoot(), "record.mp4").getPath(), mp4);
        assertFalse(prv.exists());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(mp4)));
        int frames = 0;
        for (Picture decoded; (decoded = grab.getNativeFrame()) != null; frames++) {
            assertEquals(64, decoded.getCroppedWidth());
            // Frames decode in order: frame n's first luma byte is within 3 of n × 40 - 100, e.g.
            // -20 for the third frame.
            assertEquals(frames * 40 - 100, decoded.getPlaneData(0)[0], 3);
        }
        assertEquals(5, frames);
    }
}

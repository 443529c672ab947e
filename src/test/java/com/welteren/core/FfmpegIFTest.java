package com.welteren.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.device.TsPlayManager;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FfmpegIFTest {

    /** An H.264 frame handed to TS playback reaches the view as I420 of the picture's size and content. */
    @Test
    public void tsPlaybackShowsTheDecodedPicture() throws Exception {
        Picture picture = Picture.create(72, 40, ColorSpace.YUV420J);
        for (int i = 0; i < 72 * 40; i++) {
            picture.getPlaneData(0)[i] = (byte) (i % 72 < 36 ? 40 - 128 : 200 - 128);
        }
        Arrays.fill(picture.getPlaneData(1), (byte) (90 - 128));
        Arrays.fill(picture.getPlaneData(2), (byte) (180 - 128));
        ByteBuffer encoded = H264Encoder.createH264Encoder().encodeFrame(picture, ByteBuffer.allocate(1 << 16)).getData();
        byte[] frame = new byte[encoded.remaining()];
        encoded.get(frame);

        BlockingQueue<int[]> sizes = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> pictures = new LinkedBlockingQueue<>();
        TsPlayManager player = TsPlayManager.getInstance();
        player.enableDecodeThread = true;
        player.startPlayback();
        player.regAVListener("ts-did", 0, new IAVListener() {
            public void updateMoreYUVFrame(String did, int channel, byte[] yuv, int width, int height, int codeRate, String key) {
                sizes.add(new int[]{width, height});
                pictures.add(yuv.clone());
            }
            public void updateMoreVFrame(String did, int channel, Bitmap bmp) { }
            public void updateAVInfo(String did, int channel, int codeInfo, int errCode, String strInfo) { }
            public void updateMoreDataAVInfo(String did, int channel, byte[] datas, int size, int flag, int w, int h, int fps, int codec) { }
            public void updateMoreDataAVInfoDate(String did, int channel, int msec, byte position) { }
        });
        player.readStream(frame, frame.length, "ts-did", 0, 0, 1700000000000L, 1, 1, 78, 0);
        byte[] yuv = pictures.poll(20, TimeUnit.SECONDS);
        player.stopPlayback("ts-did", "0");
        player.unregAVListener();

        assertNotNull(yuv);
        assertArrayEquals(new int[]{72, 40}, sizes.poll());
        assertEquals(72 * 40 * 3 / 2, yuv.length);
        assertEquals(40, yuv[5] & 0xff, 3);
        assertEquals(200, yuv[72 * 39 + 60] & 0xff, 3);
        assertEquals(90, yuv[72 * 40] & 0xff, 3);
        assertEquals(180, yuv[72 * 40 * 5 / 4 + 100] & 0xff, 3);
    }
}

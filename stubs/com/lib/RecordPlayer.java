// Stand-in for the media player of the vendor's device and account SDK (part of the native library
// that can't be had here): it plays the stand-in devices' records, which FunSDK.records describes.
package com.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One playing record. Every TICK_MS on the main looper its position moves on by that time times
 * its speed, from one record to the next across the gaps, and ends after the day's last one; it
 * draws a plain frame (the device, channel, stream and time) in its surface, and sends its time
 * each new second. The main stream's frames are 640x360, the extra stream's 320x180.
 */
final class RecordPlayer {
    static final int TICK_MS = 200;
    private static final Map<Integer, RecordPlayer> players = new HashMap<>();
    private static int nextHandle = 0x10000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final int handle, user, seq;
    private final String title;
    private final List<int[]> spans;
    private final Object surface;
    private final Bitmap frame;
    private long position;
    private int lastSecond = -1;
    private boolean paused;
    int speed;
    boolean sound;
    private SequenceEncoder encoder;
    private String recordPath;

    private RecordPlayer(int user, FunSDK.Dev d, int channel, int stream, boolean cloud, int absTime, Object surface, int seq) {
        this.handle = nextHandle++;
        this.user = user;
        this.seq = seq;
        this.surface = surface;
        this.title = d.name + String.format(Locale.US, "  CAM%02d  %s%s", channel + 1, stream == 0 ? "HD" : "SD", cloud ? "  cloud" : "");
        this.frame = stream == 0 ? Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        this.spans = FunSDK.records(d, channel, stream, cloud, ymd(absTime));
    }

    static RecordPlayer get(int handle) {
        return players.get(handle);
    }

    /** Starts playing at absTime; a device that can't be reached gives the error as the first state. */
    static int start(int user, FunSDK.Dev d, int channel, int stream, boolean cloud, int absTime, Object surface, int seq) {
        int result = cloud ? d == null ? FunSDK.ERR_NOT_FOUND : 0 : FunSDK.mediaLogin(d, channel);
        if (result < 0) {
            FunSDK.replyFrom(user, nextHandle, FunSDK.EMSG_ON_PLAY_STATE, result, null, seq);
            return nextHandle++;
        }
        RecordPlayer p = new RecordPlayer(user, d, channel, stream, cloud, absTime, surface, seq);
        players.put(p.handle, p);
        p.seek(absTime);
        return p.handle;
    }

    private static int[] ymd(int absTime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(absTime * 1000L);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)};
    }

    /** The record playing at or after a time (ms since 1970), or null after the last. */
    private int[] spanFrom(long time) {
        for (int[] span : spans) {
            if (span[1] * 1000L > time) return span;
        }
        return null;
    }

    void seek(int absTime) {
        main.removeCallbacks(tick);
        int[] span = spanFrom(absTime * 1000L);
        if (span == null) {
            end();
            return;
        }
        position = Math.max(absTime, span[0]) * 1000L;
        paused = false;
        state(0);
        show();
        main.postDelayed(tick, TICK_MS);
    }

    void pause(boolean pause) {
        paused = pause;
        state(pause ? 1 : 0);
    }

    private void tick() {
        if (!paused) {
            position += speed >= 0 ? TICK_MS << speed : TICK_MS >> -speed;
            int[] span = spanFrom(position);
            if (span == null) {
                end();
                return;
            }
            position = Math.max(position, span[0] * 1000L);
            show();
            if (encoder != null) encode();
        }
        main.postDelayed(tick, TICK_MS);
    }

    /** Draws the frame of the position, and sends the time when it is a new second. */
    private void show() {
        int second = (int) (position / 1000);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(position);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(0xFF263238);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(frame.getHeight() / 10f);
        canvas.drawText(title, frame.getWidth() / 20f, frame.getHeight() / 5f, paint);
        canvas.drawText(time, frame.getWidth() / 20f, frame.getHeight() * 0.9f, paint);
        if (surface instanceof ImageView) ((ImageView) surface).setImageBitmap(frame);
        if (second != lastSecond) {
            lastSecond = second;
            FunSDK.replyFrom(user, handle, FunSDK.EMSG_ON_PLAY_INFO, 0, time, seq);
        }
    }

    private void end() {
        main.removeCallbacks(tick);
        state(19);
    }

    private void state(int state) {
        FunSDK.replyFrom(user, handle, FunSDK.EMSG_ON_PLAY_STATE, state, null, seq);
    }

    void stop() {
        main.removeCallbacks(tick);
        if (encoder != null) stopRecord(false);
        players.remove(handle);
    }

    int snap(String path, int seq) {
        int result = 0;
        try (OutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            result = FunSDK.ERR_PARAM;
        }
        FunSDK.replyFrom(user, handle, FunSDK.EMSG_SAVE_IMAGE_FILE, result, path, seq);
        return result;
    }

    int startRecord(String path) {
        try {
            encoder = SequenceEncoder.createSequenceEncoder(new File(path), 1000 / TICK_MS);
            recordPath = path;
            encode();
            return 0;
        } catch (Exception e) {
            return FunSDK.ERR_PARAM;
        }
    }

    private void encode() {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xFF) - 128);
            rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xFF) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xFF) - 128);
        }
        try {
            encoder.encodeNativeFrame(picture);
        } catch (Exception e) {
            stopRecord(false);
        }
    }

    int stopRecord(boolean keep) {
        if (encoder == null) return FunSDK.ERR_PARAM;
        int result = 0;
        try {
            encoder.finish();
        } catch (Exception e) {
            result = FunSDK.ERR_PARAM;
        }
        encoder = null;
        if (!keep || result < 0) {
            new File(recordPath).delete();
            result = FunSDK.ERR_REFUSED;
        }
        FunSDK.replyFrom(user, handle, FunSDK.EMSG_SAVE_RECORD_FILE, result, recordPath, seq);
        return result;
    }
}

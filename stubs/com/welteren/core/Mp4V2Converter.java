/*
 * Stand-in for the native MP4 writer Mp4V2Converter. It turns the project's .prv recordings (the
 * 19-byte local file head, skipped, and again after an append, then frames each led by the
 * 28-byte head of FfmpegIF.P2PtoP6SHead) into MP4 files through jcodec's muxer: H.264 video
 * from the first key frame on, audio (G.711 A-law, mu-law or 16-bit PCM) as 16-bit PCM at the
 * given rate. createFile checks the source on the calling thread and hands out the lowest free
 * index, returning {0, index} or {-1 unreadable / -2 no H.264 key frame, index}; destroy(index)
 * frees it. The file is written on a thread of its own, as <des>.part renamed to <des> when
 * complete. Once setSrcPath and setDesPath have named the job, that thread reports whole-percent
 * progress (100 = done, also after a failed write, whose output is removed; nothing once
 * destroyed) with those two paths to the three receivers in the code; each ignores indexes it
 * did not start.
 */
package com.welteren.core;

import com.p2p.h265_api.HWH265_GetWidth_APIs;
import com.welteren.gcd10000.core.device.ObsPlayManager;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.device.TsPlayManager;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Mp4V2Converter {

    private static final Mp4V2Converter instance = new Mp4V2Converter();
    private static final Map<Integer, Job> jobs = new HashMap<>();

    public static Mp4V2Converter getInstance() {
        return instance;
    }

    public static void initialize() {
    }

    /** Progress goes straight to the receivers here: nothing to register. */
    public void initCallback() {
    }

    public static synchronized void release() {
        for (Job job : jobs.values()) {
            job.cancel();
        }
        jobs.clear();
    }

    public static synchronized int[] createFile(int handle, String src, String des, int mediaType, int sampleRate, long bitmap) {
        int index = 0;
        while (jobs.containsKey(index)) {
            index++;
        }
        Job job = new Job(index, src, des, sampleRate);
        jobs.put(index, job);
        int status = job.check();
        if (status == 0) {
            Thread thread = new Thread(job, "mp4-convert-" + index);
            thread.setDaemon(true);
            thread.start();
        }
        return new int[]{status, index};
    }

    public static int destroy(int index) {
        Job job;
        synchronized (Mp4V2Converter.class) {
            job = jobs.remove(index);
        }
        if (job == null) {
            return -1;
        }
        job.cancel();
        return 0;
    }

    public void setSrcPath(int index, String path) {
        Job job = job(index);
        if (job != null) {
            job.name(path, null);
        }
    }

    public void setDesPath(int index, String path) {
        Job job = job(index);
        if (job != null) {
            job.name(null, path);
        }
    }

    private static synchronized Job job(int index) {
        return jobs.get(index);
    }

    private static class Job implements Runnable {
        final int index;
        final String src;
        final String des;
        final int sampleRate;
        int width, height;
        String srcName, desName;
        boolean cancelled;
        int reported = -1;

        Job(int index, String src, String des, int sampleRate) {
            this.index = index;
            this.src = src;
            this.des = des;
            this.sampleRate = sampleRate;
        }

        /** Finds the first H.264 key frame and its size: 0, -1 when unreadable, -2 with none. */
        int check() {
            try (PrvReader in = new PrvReader(src)) {
                int[] sps = new int[3];
                int[] size = new int[2];
                while (in.next()) {
                    if (in.codec == 0 && in.frametype == 1
                            && HWH265_GetWidth_APIs.getSpsInfoFromFrame(in.data, in.data.length, sps, 78) >= 0
                            && HWH265_GetWidth_APIs.h264ParseSequenceParameterSet(in.data, sps[1], size, sps[0]) == 0) {
                        width = size[0];
                        height = size[1];
                        return 0;
                    }
                }
                return -2;
            } catch (IOException | RuntimeException e) {
                return -1;
            }
        }

        @Override
        public void run() {
            File part = new File(des + ".part");
            boolean written = false;
            try (PrvReader in = new PrvReader(src); SeekableByteChannel out = NIOUtils.writableChannel(part)) {
                written = write(in, out);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            File target = new File(des);
            if (written) {
                target.delete();
                written = part.renameTo(target);
            }
            part.delete();
            report(100);
        }

        private boolean write(PrvReader in, SeekableByteChannel out) throws IOException {
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            MuxerTrack video = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
            PCMMP4MuxerTrack audio = null;
            byte[] pending = null;
            boolean pendingKey = false;
            int pendingPts = 0, duration = 3600, frameNo = 0;
            long pts = 0;
            int[] pcmLength = new int[1];
            while (in.next()) {
                if (isCancelled()) {
                    return false;
                }
                if (in.codec == 0 && (in.frametype == 1 || in.frametype == 2)) {
                    if (pending == null && in.frametype != 1) {
                        continue;
                    }
                    if (pending != null) {
                        duration = in.pts - pendingPts > 0 ? in.pts - pendingPts : 3600;
                        video.addFrame(Packet.createPacket(ByteBuffer.wrap(pending), pts, 90000, duration, frameNo++,
                                pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                        pts += duration;
                    }
                    pending = in.data;
                    pendingKey = in.frametype == 1;
                    pendingPts = in.pts;
                } else if (in.frametype == 8 && (in.codec == 1 || in.codec == 2 || in.codec == 9)) {
                    if (audio == null) {
                        audio = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(sampleRate));
                    }
                    byte[] pcm = in.data;
                    if (in.codec != 9) {
                        pcm = new byte[in.data.length * 2];
                        if (in.codec == 1) {
                            AdpcmCodec.G711A_AudioDecode(pcm, pcmLength, in.data, in.data.length);
                        } else {
                            AdpcmCodec.G711U_AudioDecode(pcm, pcmLength, in.data, in.data.length);
                        }
                    }
                    audio.addSamples(ByteBuffer.wrap(pcm));
                }
                report((int) Math.min(99, in.position * 100 / Math.max(1, in.size)));
            }
            if (pending == null) {
                return false;
            }
            video.addFrame(Packet.createPacket(ByteBuffer.wrap(pending), pts, 90000, duration, frameNo,
                    pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            muxer.finish();
            return true;
        }

        /** Reports once per whole percent, after setSrcPath and setDesPath have named the job. */
        private void report(int progress) {
            if (progress <= reported) {
                return;
            }
            String srcPath, desPath;
            synchronized (this) {
                while (!cancelled && (srcName == null || desName == null)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (cancelled) {
                    return;
                }
                srcPath = srcName;
                desPath = desName;
            }
            reported = progress;
            try {
                TsPlayManager.getInstance().onMp4ConvertProgress(index, progress, srcPath, desPath);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                ObsPlayManager.getInstance().onMp4Progress(index, progress, srcPath, desPath);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                P2PNewDev.getInstance().onConvertProgress(index, progress, srcPath, desPath);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        synchronized void name(String srcPath, String desPath) {
            srcName = srcPath != null ? srcPath : srcName;
            desName = desPath != null ? desPath : desName;
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads a .prv recording frame by frame. */
    private static class PrvReader implements Closeable {
        final DataInputStream in;
        final long size;
        long position;
        int frametype, codec, pts;
        byte[] data;

        PrvReader(String path) throws IOException {
            File file = new File(path);
            size = file.length();
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            in.readFully(new byte[19]);
            position = 19;
        }

        /** Moves to the next frame; false at the end of the file or at bytes that are no frame. */
        boolean next() throws IOException {
            byte[] head = new byte[28];
            while (true) {
                if (size - position < 28) {
                    return false;
                }
                in.readFully(head, 0, 4);
                position += 4;
                if (head[0] == 0 && head[1] == 0 && head[2] == 1 && head[3] == (byte) 0xB6) {
                    in.readFully(head, 4, 15);
                    position += 15;
                    continue;
                }
                in.readFully(head, 4, 24);
                position += 24;
                ByteBuffer fields = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int length = fields.getInt(24);
                if (fields.getInt(0) != FfmpegIF.HEAD_SYNC || length < 0 || length > size - position) {
                    return false;
                }
                frametype = head[4] & 0xff;
                codec = head[5] & 0xff;
                pts = fields.getInt(12);
                data = new byte[length];
                in.readFully(data);
                position += length;
                return true;
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}

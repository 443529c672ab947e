/*
 * Records a stream of audio and video frames to a file. Each frame is written as a 28-byte header
 * built by FfmpegIF.P2PtoP6SHead, followed by the frame's payload. The file opens on the first
 * qualifying video frame, and audio frames are dropped until then. Video and audio each keep their
 * own previous time and a running 90 kHz timestamp, worked out from tv_sec and tv_msec, which live
 * and playback frames carry in different units. close() ends the file and clears all state, the
 * file name included.
 */
package com.welteren.gcd10000.core.util;

import android.text.TextUtils;

import com.welteren.core.FfmpegIF;
import com.welteren.gcd10000.core.entity.RealMediaHeader;

import java.io.BufferedOutputStream;

public class StreamRecorder {
    private BufferedOutputStream outputStream;
    private String fileName;
    private boolean recording;
    /**
     * Time in ms of the previous video frame. Zero means no frame has been seen yet, so the next
     * timestamp restarts at 90000.
     */
    private long lastVideoTimeMs = 0;
    /**
     * Running video timestamp in 90 kHz ticks, passed into each header.
     */
    private int videoTimestamp = 0;
    private long currentVideoTimeMs = 0;

    private long lastAudioTimeMs = 0;
    private int audioTimestamp = 0;
    private long currentAudioTimeMs = 0;

    private byte[] videoHeader;
    private byte[] audioHeader;

    public StreamRecorder(String fileName) {
        this.fileName = fileName;
    }

    public void writeVideoFrame(RealMediaHeader m_realHeader, byte[] pAVData, int nAVDataSize, boolean isPlayback) {
        // Recording starts only on a frame of type 1 with a non-empty name, so the file opens with
        // that frame and earlier video frames are discarded.
        if (!recording && m_realHeader.frametype == 1 && !TextUtils.isEmpty(fileName)) {
            this.recording = true;
            outputStream = RecordFileWriter.openRecordFile(fileName);
        }
        if (recording) {
            long tv_sec = m_realHeader.tv_sec;
            // Playback tv_msec is already milliseconds. Live tv_msec is a thousand times finer,
            // hence the division: live tv_sec 5 with tv_msec 250000 gives 5250 ms.
            if(isPlayback) {
                tv_sec = m_realHeader.tv_sec*1000L;
                currentVideoTimeMs = m_realHeader.tv_msec + (tv_sec);
            } else {
                currentVideoTimeMs = m_realHeader.tv_msec / 1000 + (tv_sec * 1000);
            }
            // timestamps run on a 90 kHz clock
            if (lastVideoTimeMs == 0) {
                videoTimestamp = 90000;
            } else {
                // Adds the elapsed ms times 90, so frames 40 ms apart move the timestamp from
                // 90000 to 93600.
                videoTimestamp += (int) (currentVideoTimeMs - lastVideoTimeMs) * 90;
            }

            // Codec 78 becomes type 0 and codec 80 type 4. Playback passes tv_msec times 1000 so
            // the header receives the same unit as live frames.
            if (m_realHeader.codec_id == 78) {
                if (isPlayback) {

                    videoHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 0, videoTimestamp
                            , m_realHeader.tv_sec, m_realHeader.tv_msec * 1000
                            , m_realHeader.resevered[0], m_realHeader.media_length);
                } else {
                    LogUtil.info("core_", "recording frameno:" + m_realHeader.frameno + " frameType:" + m_realHeader.frametype
                            + " showVideoTime:" + videoTimestamp + " tv_sec:" + m_realHeader.tv_sec + " tv_msec:" + m_realHeader.tv_msec);
                    videoHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 0, videoTimestamp
                            , m_realHeader.tv_sec, m_realHeader.tv_msec
                            , m_realHeader.resevered[0], m_realHeader.media_length);
                }
            } else if (m_realHeader.codec_id == 80) {
                if (isPlayback) {
                    videoHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 4, videoTimestamp
                            , m_realHeader.tv_sec, m_realHeader.tv_msec * 1000
                            , m_realHeader.resevered[0], m_realHeader.media_length);
                } else {
                    LogUtil.info("core_", "recording frameno:" + m_realHeader.frameno + " frameType:" + m_realHeader.frametype
                            + " showVideoTime:" + videoTimestamp + " tv_sec:" + m_realHeader.tv_sec + " tv_msec:" + m_realHeader.tv_msec);
                    videoHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 4, videoTimestamp
                            , m_realHeader.tv_sec, m_realHeader.tv_msec
                            , m_realHeader.resevered[0], m_realHeader.media_length);
                }
            }

            lastVideoTimeMs = currentVideoTimeMs;
            if (videoHeader != null) {
                // Each record is the 28-byte header immediately followed by the payload bytes.
                RecordFileWriter.writeRecord(outputStream, videoHeader, 0, 28);
                RecordFileWriter.writeRecord(outputStream, pAVData, 0, nAVDataSize);
            }
        }
    }

    public void writeAudioFrame(RealMediaHeader m_realHeader, final byte[] audioData, int audioDataSize, boolean isPlayback) {
        // Audio is ignored until a video frame of type 1 has opened the file.
        if (!recording) {
            return;
        }
        if(isPlayback) {
            currentAudioTimeMs = m_realHeader.tv_msec + (m_realHeader.tv_sec*1000L);
        } else {
            currentAudioTimeMs = m_realHeader.tv_msec / 1000 + (m_realHeader.tv_sec * 1000L);
        }
        // Same scheme as video, with its own clock: the first audio frame gets 90000 and each
        // later one adds 90 ticks per elapsed ms.
        if (lastAudioTimeMs == 0) {
            audioTimestamp = 90000;
        } else {
            audioTimestamp += (int) (currentAudioTimeMs - lastAudioTimeMs) * 90;
        }
        if (isPlayback) {
            // Codec 138 is written as type 1, and any other audio codec as type 2.
            if (138 == m_realHeader.codec_id) {
                audioHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 1, audioTimestamp
                        , m_realHeader.tv_sec, m_realHeader.tv_msec * 1000, m_realHeader.resevered[0], m_realHeader.media_length);
            } else {
                audioHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 2, audioTimestamp
                        , m_realHeader.tv_sec, m_realHeader.tv_msec * 1000, m_realHeader.resevered[0], m_realHeader.media_length);
            }
        } else {
            if (138 == m_realHeader.codec_id) {
                audioHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 1, audioTimestamp
                        , m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
            } else {
                audioHeader = FfmpegIF.P2PtoP6SHead(m_realHeader.frameno, m_realHeader.frametype, 2, audioTimestamp
                        , m_realHeader.tv_sec, m_realHeader.tv_msec, m_realHeader.resevered[0], m_realHeader.media_length);
            }
        }
        // Saved after the header is built so the next frame's delta is measured from this frame.
        lastAudioTimeMs = currentAudioTimeMs;
        if (audioHeader != null) {
            RecordFileWriter.writeRecord(outputStream, audioHeader, 0, 28);
            RecordFileWriter.writeRecord(outputStream, audioData, 0, audioDataSize);
        }
    }

    /**
     * Zeroing the last times makes the next recording restart its timestamps at 90000.
     */
    private void reset() {
        recording = false;
        fileName = "";
        lastVideoTimeMs = 0;
        lastAudioTimeMs = 0;
        audioTimestamp = 0;
    }

    public String getFileName() {
        return fileName;
    }

    public void close() {
        // The stream is closed before reset() clears the name.
        RecordFileWriter.closeRecord(outputStream);
        reset();
    }

    /**
     * After close() the name is empty, so a non-empty name must be set here before the next type-1
     * video frame can open a new file.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

/*
 * Drains audio frames for one device handle from an EasyCamNodeBuffer, plays them through a 16 kHz
 * mono AudioTrack that is created on demand, and hands each played frame to the stream listener
 * held by the P2PNewDev singleton. Other threads steer it through shared state: running ends the
 * loop, audioEnabled decides between playing and discarding frames, and the singleton's pause flag
 * leaves frames in the buffer. When the loop ends, the buffer is cleared and the track is
 * released.
 */
package com.welteren.gcd10000.core.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.welteren.gcd10000.core.device.EasyCamNodeBuffer;
import com.welteren.gcd10000.core.device.P2PNewDev;
import com.welteren.gcd10000.core.entity.VideoNodeByEasyCam;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.easycamsdk.EasyCamApi;

public class AudioPlayThread implements Runnable{
    private static final String TAG = AudioPlayThread.class.getSimpleName();
    public volatile boolean running;
    public boolean audioEnabled;
    private AudioTrack audioTrack;
    private int easyHandle;
    public EasyCamNodeBuffer reader;


    public AudioPlayThread(int handle) {
        this.running = true;
        this.audioEnabled = false;
        this.easyHandle = handle;
        this.reader = new EasyCamNodeBuffer(handle, 60, true);
    }



    @Override
    public void run() {
        boolean bFirst = true;
        // Counts consecutive empty checks. The first 101 each sleep 10 ms, about one second in
        // all. After that, every empty check sleeps a full second until a frame resets count to 0.
        int count = 0;

        //清空缓存区
        this.reader.clear();
        while (this.running) {
            if (this.reader.isEmpty()) {
                if (count > 100) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }else {
                    count++;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }


            } else {
                count=0;
                if (!P2PNewDev.getInstance().m_isPlaybackPauseByUser) {
                    // Frames are taken only while the user has not paused playback. During a pause
                    // they stay in the buffer, and because count is 0 and no sleep is taken, the
                    // loop keeps cycling without a pause.
                    VideoNodeByEasyCam s = this.reader.poll();


                    // 缓存少于100帧时恢复录像数据接收
                    if ((P2PNewDev.getInstance().isAudioRecordSuspended) && (this.reader.size() < 100)) {
                        LogUtil.error("core_", "SetRecordSuspended+handle:" + easyHandle + " false Audio");
                        // The flag is cleared before the SDK call, so the resume is sent once
                        // rather than for every frame, until something sets the flag again.
                        P2PNewDev.getInstance().isAudioRecordSuspended = false;
                        EasyCamApi.getInstance().SetRecordSuspended(easyHandle, false);
                    }
                    // A frame polled while audioEnabled is false is discarded, not kept for later.
                    if (s != null && this.audioEnabled) {

                        if (bFirst) {

                            //初始化 16000, 单声道 ,16位采样

                            int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            // bFirst is local to run, so the track is built once per run, with
                            // twice the platform minimum buffer size.
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2,
                                    AudioTrack.MODE_STREAM);
                            //播放
                            audioTrack.play();

                            bFirst = false;
                        }

                        //将数据回调给客户端
                        dispatchFrame(s, false);
                        //播放音频
                        audioTrack.write(s.pAVData, 0, s.nAVDataSize);

                    }
                }
            }
        }
        //清空缓存区
        if (this.reader != null) {
            this.reader.clear();
        }

        // audioTrack is still null here if no frame was ever played, and releaseAudioTrack checks
        // for that.
        releaseAudioTrack();
        LogUtil.error(TAG, "---EasyCamAudioPlayThread is exit." ) ;
    }

    /**
     * 释放音频播放资源
     */
    private void releaseAudioTrack() {

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Forwards every field of the frame to the registered listener and does nothing when none is
     * set; run always passes false for PBEnd.
     */
    public final void dispatchFrame( VideoNodeByEasyCam nodeBuffer, boolean PBEnd) {
        if (P2PNewDev.getInstance().getEasyCamStreamListener() != null) {
            P2PNewDev.getInstance().getEasyCamStreamListener().callback
                    (nodeBuffer.handle, nodeBuffer.pAVData, nodeBuffer.nAVDataSize, nodeBuffer.m_header.codec_id, nodeBuffer.timestamp, nodeBuffer.seq,
                            nodeBuffer.width, nodeBuffer.height, nodeBuffer.wifiQuality, nodeBuffer.ivpType, nodeBuffer.ivpRectNum, nodeBuffer.ivpRects,
                            nodeBuffer.uid, nodeBuffer.pbSessionNo, PBEnd);
        }

    }
}

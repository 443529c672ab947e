package com.linkwil.easycamsdk;

import com.welteren.gcd10000.core.device.P2PNewDev;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInCamera;

/**
 * Stands in for the EasyCam SDK (native), in-process, with the cameras of standin.StandInCamera (the rules are there;
 * the uid names the camera). The program that loads the core starts the SDK with getInstance(); from then on the
 * SDK's thread looks at P2PNewDev every 200 ms and feeds it, as the SDK's frame callbacks do:
 * - live: each EasyCam stream the app has opened (DevicesManage.easyCamOpenStream puts a decoder under "uid_0" in
 *   P2PNewDev.audioPlayers) gets channel 0 of that camera through dispatchVideoFrame: H.264 at 320x180 (payload type
 *   0; frame type 1 key, 0 other) and its sound as 16-bit PCM at 16 kHz (payload type 16), times in ms;
 * - share: when the app opens a share (DevicesManage.easyCamOpenShare sets P2PNewDev.currentMp4Path), the SDK plays
 *   back the first 5 s of the newest recording of the camera opened last, through onVideoFrame (the session number
 *   is the playback's handle), then calls endPlayback.
 * SetRecordSuspended(handle, true) holds the playback of that handle until it is called with false.
 */
public class EasyCamApi {
    private static EasyCamApi instance;
    private final Map<String, Feed> live = new ConcurrentHashMap<>();
    private final AtomicInteger handles = new AtomicInteger();
    private volatile String lastUid;
    private String sharedPath = "";
    private volatile Feed share;

    public static synchronized EasyCamApi getInstance() {
        if (instance == null) {
            instance = new EasyCamApi();
            Thread t = new Thread(instance::watch, "EasyCam SDK");
            t.setDaemon(true);
            t.start();
        }
        return instance;
    }

    public void SetRecordSuspended(int handle, boolean suspend) {
        Feed s = share;
        if (s != null && s.handle == handle) s.paused = suspend;
    }

    private final class Feed extends StandInCamera.Stream {
        final String uid;
        final int handle = handles.incrementAndGet();

        Feed(StandInCamera cam, String uid, long from, long to) {
            super(cam, 0, false, from, to);
            this.uid = uid;
            audio = true;
        }

        protected byte[] sound(long n) {
            return StandInCamera.pcm(16000, n);
        }

        protected void video(byte[] h264, boolean key, int frameNo, long t, int w, int h) {
            send(h264, 0, t, frameNo, key ? 1 : 0, w, h);
        }

        protected void audio(byte[] block, long t) {
            send(block, 16, t, 0, 0, 0, 0);
        }

        private void send(byte[] data, int payloadType, long t, int seq, int frameType, int w, int h) {
            if (playback) {
                P2PNewDev.getInstance().onVideoFrame(handle, data, data.length, payloadType, t, seq, handle, frameType, w, h, 0, 0, null, uid);
            } else {
                P2PNewDev.getInstance().dispatchVideoFrame(handle, data, data.length, payloadType, t, seq, frameType, w, h, 100, 0, 0, null, uid);
            }
        }
    }

    private void watch() {
        while (true) {
            P2PNewDev dev = P2PNewDev.getInstance();
            for (String key : dev.audioPlayers.keySet()) {
                String uid = key.substring(0, key.lastIndexOf('_'));
                StandInCamera cam = StandInCamera.find(uid);
                if (cam != null && !live.containsKey(key)) {
                    Feed f = new Feed(cam, uid, 0, 0);
                    live.put(key, f);
                    lastUid = uid;
                    f.start();
                }
            }
            for (String key : live.keySet()) {
                if (!dev.audioPlayers.containsKey(key)) live.remove(key).stop();
            }
            String path = dev.currentMp4Path;
            if (share == null && path != null && !path.isEmpty() && !path.equals(sharedPath) && lastUid != null) {
                sharedPath = path;
                StandInCamera cam = StandInCamera.find(lastUid);
                List<long[]> records = cam.records(0, 0, cam.now());
                if (!records.isEmpty()) {
                    long from = records.get(records.size() - 1)[0];
                    share = new Feed(cam, lastUid, from, from + 5000);
                    share.start();
                }
            }
            Feed s = share;
            if (s != null && s.ended) {
                s.stop();
                share = null;
                dev.endPlayback();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

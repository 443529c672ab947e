/*
 * A singleton in front of the cloud recordings of one channel. Queries go out as HTTP GETs to the
 * index server through OkHttp, and each callback object is given this instance. queryIFrameByTime
 * records the start time, while recordFiles and iFrameFile hold what startPlayback hands to
 * ObsPlayManager as channel 0. Downloads run on a pool thread: UploadTask fetches the object with
 * the OBS SDK and writes it behind a local file head. convertDownload then starts an MP4
 * conversion, whose progress comes back through onMp4Progress and the shared convertListener.
 */
package com.welteren.gcd10000.core.device;

import android.text.TextUtils;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsNetCallback;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsPlayListener;
import com.welteren.gcd10000.core.P2PInterface.obs.ObsRetListener;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.ObsOkhttpManager;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.util.TimeUtil;
import com.obs.services.model.GetObjectRequest;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * 单通道云存储录像
 * The cloud records of one channel: its day list, month and I-frame queries on the index server,
 * and its playback, recording and MP4 conversion, which ObsPlayManager runs as its channel 0.
 */
public class ObsDevice {
    /**
     * Joined to serverUrl and ObsPlayManager.INDEXES_SERVER_PATH by the three day queries; the
     * I-frame query uses IFRAME_PATH, and the month query uses ObsPlayManager.CALENDAR_PATH.
     */
    public static final String RECORD_PATH = "/api/v1/index/resource";
    public static final String IFRAME_PATH = "/api/v1/index/iFream";
    /**
     * Base of the index and user-centre servers, "http(s)://host[:port]"; nothing is requested
     * while it is empty.
     */
    public static String serverUrl = "";
    private static ObsDevice instance = null;

    /**
     * Package-private, like iFrameFile. In this class only init writes them, and it sets them to
     * null; preparePlayback and startPlayback read them.
     */
    List<OBS_FILE> recordFiles;
    OBS_FILE iFrameFile;
    /**
     * One listener shared by recording, downloads and conversions. setMp4Listener and downloadFile
     * both replace it, so whichever ran last gets all later progress and failures.
     */
    OnMp4ConvertOver convertListener;
    /**
     * Converter indexes of the downloads being converted to MP4.
     */
    final Set<Integer> destroyTasks = ConcurrentHashMap.newKeySet();
    /**
     * TimeUtil.parseToMillis value of the last I-frame query, which startPlayback copies into
     * ObsPlayManager.searchTime; it is 0 until the first such query.
     */
    private long playTime = 0;
    /**
     * The device and listener of the last startPlayback, which prepareSeek and startSeekPlayback
     * reuse.
     */
    private String playDid = "";
    private ObsPlayListener playListener;
    /**
     * The one AV listener registered through this class, kept so that clearAVListener can
     * unregister it under the same device ID.
     */
    private String avDid;
    private IAVListener avListener;

    /**
     * Lazy singleton; the method is synchronized, so two threads calling it first at the same time
     * cannot create two instances.
     */
    public static synchronized ObsDevice getInstance() {
        if (instance == null) {
            instance = new ObsDevice();
        }
        return instance;
    }

    /**
     * Runs at start-up: only forgets the lists of an earlier session.
     */
    public void init() {
        // Clears only the two lists; playTime, the listeners and any running playback are not
        // touched.
        recordFiles = null;
        iFrameFile = null;
    }

    public void release() {
        // Releases only the manager's stream parsing; the lists here stay until init clears them.
        ObsPlayManager.getInstance().releaseStreamParse();
    }

    private void query(String path, String params, Callback callback) {
        // When it returns here the callback is never called, so a listener waiting on it gets no
        // reply at all.
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }
        // The URL is the base, then INDEXES_SERVER_PATH, then the path, then "?" and the
        // parameters exactly as the callers built them.
        Request request = new Request.Builder()
                .url(serverUrl + ObsPlayManager.INDEXES_SERVER_PATH + path + "?" + params).get().build();
        // enqueue returns at once, and OkHttp calls the callback later on one of its own threads,
        // not on the caller's thread.
        ObsOkhttpManager.okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Times are TimeUtil.parseToMillis strings; whichStream goes out as the stream, as in the
     * multi-channel queries.
     */
    private static String dayParams(String startTime, String endTime, String deviceId, String whichStream,
                                    String recordType, long plate) {
        // A null or empty recordType leaves the type filter out; recordType "A" adds "&type=A" at
        // the end.
        return "beginTime=" + TimeUtil.parseToMillis(startTime) + "&endTime=" + TimeUtil.parseToMillis(endTime)
                + "&deviceId=" + deviceId + "&stream=" + whichStream + "&userId=" + plate
                + (TextUtils.isEmpty(recordType) ? "" : "&type=" + recordType);
    }

    public void queryRecordByDay(String startTime, String endTime, String deviceId, String whichStream,
                                 String highStream, long plate, ObsRetListener listener) {
        // Passes null as recordType, so this query never filters by type.
        query(RECORD_PATH, dayParams(startTime, endTime, deviceId, whichStream, null, plate),
                new ObsRecordListCallback(this, listener));
    }

    public void queryRecordByDay(String startTime, String endTime, String deviceId, String whichStream,
                                 String highStream, long plate, ObsNetCallback callback) {
        // Sends the same request as the overload above; only the reply handling differs, going
        // through ObsNetCallbackAdapter to the caller's ObsNetCallback.
        query(RECORD_PATH, dayParams(startTime, endTime, deviceId, whichStream, null, plate),
                new ObsNetCallbackAdapter(this, callback));
    }

    public void queryRecordByDayWithType(String startTime, String endTime, String deviceId, String whichStream,
                                         String recordType, String highStream, long plate, ObsRetListener listener) {
        // The only day query that forwards recordType, and it uses ObsDayRecordCallback instead of
        // ObsRecordListCallback.
        query(RECORD_PATH, dayParams(startTime, endTime, deviceId, whichStream, recordType, plate),
                new ObsDayRecordCallback(this, listener));
    }

    /**
     * date is "yyyy-MM"; highStream goes out as utc, as in the multi-channel month query.
     */
    public void queryRecordByMonth(String date, String highStream, String deviceId, String whichStream,
                                   String recordType, String plate, ObsRetListener listener) {
        // date goes out as given, not through TimeUtil as in the day queries. plate is a String
        // here but goes out as userId all the same. The callback is also given date.
        query(ObsPlayManager.CALENDAR_PATH, "time=" + date + "&utc=" + highStream + "&deviceId=" + deviceId
                        + "&stream=" + whichStream + "&userId=" + plate
                        + (TextUtils.isEmpty(recordType) ? "" : "&type=" + recordType),
                new ObsMonthInfoSilentCallback(this, listener, date));
    }

    /**
     * The I-frame at date, within pre..post, where the next playback starts.
     */
    public void queryIFrameByTime(String deviceId, String whichStream, String highStream, String date,
                                  String pre, String post, long plate, ObsRetListener listener) {
        // Stored before the request, even when query sends nothing, so a later startPlayback
        // starts from this time whether or not an I-frame reply arrives.
        playTime = TimeUtil.parseToMillis(date);
        query(IFRAME_PATH, "time=" + playTime + "&deviceId=" + deviceId + "&stream=" + whichStream
                        + "&astrictMinTime=" + TimeUtil.parseToMillis(pre)
                        + "&astrictMaxTime=" + TimeUtil.parseToMillis(post) + "&userId=" + plate,
                new ObsFileSilentCallback(this, listener));
    }

    String buildDayMask(List<String> list, String month) {
        // Delegates, so the single-channel and multi-channel month results share one mask builder.
        return ObsPlayManager.getInstance().buildDayMask(list, month);
    }

    /**
     * Returns -1 until a day list is there to play.
     */
    public int preparePlayback(String host, String channel) {
        // After init, recordFiles is null again, so this returns -1 until a new day list is
        // stored.
        return recordFiles == null ? -1 : 0;
    }

    /**
     * The one channel plays as channel 0, whatever the caller's channel number.
     */
    public void registerAVListener(String did, int channel, IAVListener listener) {
        // Clearing first means at most one listener is registered through this class at a time.
        clearAVListener();
        avDid = did;
        avListener = listener;
        // Registered as channel 0, the same channel that startPlayback fills in the manager's
        // maps.
        ObsPlayManager.getInstance().registerAVListener(did, 0, listener);
    }

    public void clearAVListener() {
        if (avListener != null) {
            ObsPlayManager.getInstance().unregisterAVListener(avDid, 0, avListener);
            // Set to null so that a second clear does nothing.
            avListener = null;
        }
    }

    /**
     * Plays the last day list from the last I-frame found, or from its first file.
     */
    public void startPlayback(String did, String channel, ObsPlayListener listener) {
        playDid = did;
        playListener = listener;
        ObsPlayManager manager = ObsPlayManager.getInstance();
        // Only non-null values are stored, so with no day list the manager keeps whatever channel
        // 0 held before.
        if (recordFiles != null) {
            manager.fileLists.put(0, recordFiles);
        }
        if (iFrameFile != null) {
            manager.iFrameFiles.put(0, iFrameFile);
        }
        // This is 0 when queryIFrameByTime has never run.
        manager.searchTime = playTime;
        manager.startPlay(did, 1, listener);
    }

    public void setPaused(boolean paused) {
        ObsPlayManager.getInstance().setPaused(paused);
    }

    public void stopPlayback(String did, String channel) {
        ObsPlayManager.getInstance().stopPlay(did);
    }

    /**
     * A seek stops the playback; queryIFrameByTime then finds the new I-frame, and
     * startSeekPlayback plays from it.
     */
    public void prepareSeek() {
        // Only stops playback; the lists, the device and the listener stay for startSeekPlayback
        // to reuse.
        ObsPlayManager.getInstance().stopPlay(playDid);
    }

    public void startSeekPlayback() {
        startPlayback(playDid, "0", playListener);
    }

    public void setAudioPlayEnable(boolean enable) {
        ObsPlayManager.getInstance().setCanPlay(enable);
    }

    public void startRecord(String path) {
        // Wraps the one path in an array and passes convertListener as it stands at this call.
        ObsPlayManager.getInstance().startRecord(new String[]{path}, convertListener);
    }

    public void setMp4Listener(OnMp4ConvertOver listener) {
        convertListener = listener;
        // Also handed to the manager, so its recordings report to the same listener as the
        // downloads.
        ObsPlayManager.getInstance().setMp4Listener(listener);
    }

    public void stopRecord() {
        ObsPlayManager.getInstance().stopRecord();
    }

    /**
     * Downloads the object obsPath (an OBS_FILE.fileUrl) of the bucket that /index/auth named to
     * localPath, then converts it to MP4 beside it; url is not needed for that.
     */
    public void downloadFile(String url, String obsPath, String localPath, OnMp4ConvertOver listener) {
        // Stored in the shared field, so a later setMp4Listener or downloadFile call redirects
        // this download's reports.
        convertListener = listener;
        // Runs on DevicesManage's cached pool, so this method returns at once and results come
        // only through the listener.
        DevicesManage.getInstance().cachedThreadPool.execute(new UploadTask(this, obsPath, localPath));
    }

    /**
     * Converts a downloaded record to an MP4 with the same name; onMp4Progress reports it.
     */
    public void convertDownload(String path) {
        // Replaces the last extension, so "/x/rec.h264" becomes "/x/rec.mp4"; a path without any
        // '.' makes substring(0, -1) throw.
        String mp4Path = path.substring(0, path.lastIndexOf(".")) + ".mp4";
        // The code treats ret[0] == 0 as a started conversion; ret[1] is the converter index that
        // every later call uses.
        int[] ret = Mp4V2Converter.createFile(0, path, mp4Path, 1, 8000, 0L);
        if (ret[0] == 0) {
            // Adding the index here is what makes onMp4Progress report this conversion.
            destroyTasks.add(ret[1]);
            Mp4V2Converter.getInstance().setSrcPath(ret[1], path);
            Mp4V2Converter.getInstance().setDesPath(ret[1], mp4Path);
        } else {
            // On failure the index never goes into destroyTasks; it is destroyed here instead and
            // the listener is told once.
            Mp4V2Converter.destroy(ret[1]);
            if (convertListener != null) {
                convertListener.onFail();
            }
        }
    }

    /**
     * Progress of the conversions started by convertDownload, handed on by
     * ObsPlayManager.onMp4Progress; at 100 the converter is released and the download deleted.
     */
    public void onMp4Progress(int index, double progress, String srcPath, String desPath) {
        if (!destroyTasks.contains(index)) {
            return;
        }
        if (convertListener != null) {
            // The cast truncates, so a progress of 99.7 is reported as 99.
            convertListener.onProgress((int) progress);
        }
        // The comparison is exact: only a progress of exactly 100 starts the clean-up, and 99.99
        // does not.
        if (progress == 100) {
            // The clean-up runs on the pool, off the thread that reported the progress.
            DevicesManage.getInstance().cachedThreadPool.execute(new UploadMp4DestroyTask(this, index, desPath, srcPath));
        }
    }

    /**
     * Downloads one object with the OBS SDK, reporting its progress through ObsProgressListener.
     */
    static class UploadTask implements Runnable {
        final ObsDevice device;
        final String obsPath;
        final String localPath;

        UploadTask(ObsDevice device, String obsPath, String localPath) {
            this.device = device;
            this.obsPath = obsPath;
            this.localPath = localPath;
        }

        @Override
        public void run() {
            // The bucket is the shared ObsOkhttpManager.OBS_bucket, and obsPath is the object key
            // inside it.
            GetObjectRequest request = new GetObjectRequest(ObsOkhttpManager.OBS_bucket, obsPath);
            request.setProgressListener(new ObsProgressListener(this));
            // Both streams are opened in try-with-resources, so they are closed before
            // convertDownload reads the file.
            try (InputStream in = ObsOkhttpManager.obsClient.getObject(request).getObjectContent();
                 OutputStream out = new FileOutputStream(localPath)) {
                // A cloud record holds the frames of a local record file without its head.
                out.write(ConstantsCore.LOCAL_FILE_HEAD);
                // Copies in 8 KB chunks, so a large record is never held in memory whole.
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                // Any failure, including failure to open the output file, reports onFail and skips
                // the conversion; the bytes already written stay on disk.
                if (device.convertListener != null) {
                    device.convertListener.onFail();
                }
                return;
            }
            // Reached only after a full copy with both streams closed, so the converter sees the
            // complete file.
            device.convertDownload(localPath);
        }
    }
}

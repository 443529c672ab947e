/*
 * Subclasses supply only the search call, the parsing of its reply and whether records are cloud
 * ones; everything else runs on the one play handle kept here. A search stops playback and sets
 * seq, the first seekToTime opens the handle and later ones seek within it. The SDK's replies
 * return through OnFunSDKResult, which updates playState and passes results to the listeners. The
 * handle is 0 while nothing is open, and within this class only stopMedia sets it back to 0.
 */
package player;

import android.content.Context;
import android.os.Message;
import android.widget.ImageView;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import playerapi.PlayerInterface;

/**
 * A window's player of recordings, the bridge to the SDK's media player: it searches a day's files,
 * plays them from a time in its own surface, pauses, seeks, changes speed and sound, saves
 * pictures and clips, and tells its listeners. The index arguments name the play of a window; a
 * player has one. Play states: 0 playing, 1 paused, 9 buffering, 19 stopped or ended, 20 failed;
 * 10 tells that the sound was turned off.
 */
public abstract class PlayerBase implements PlayerInterface, IFunSDKResult {
    public static final int STATE_PLAYING = 0, STATE_PAUSED = 1, STATE_BUFFERING = 9, STATE_SOUND_OFF = 10,
            STATE_STOPPED = 19, STATE_FAILED = 20;
    /** Kinds of picture: the SDK's records here are plain ones. */
    public static final int VIDEO_PLAIN = 0, VIDEO_FISH_EYE = 1;

    public interface OnPlayStateListener {
        void onPlayStateChanged(PlayerBase player, int state, int seq);
    }

    public interface OnFileSearchListener {
        void onFilesFound(PlayerBase player, int seq, List<H264_DVR_FILE_DATA> files);
    }

    public interface OnTimeListener {
        /** time is "yyyy-MM-dd HH:mm:ss"; ex.sender is the play handle. */
        void onPlayTime(PlayerBase player, String time, MsgContent ex);
    }

    public interface OnRecordListener {
        /** A picture (type 0) or a clip (type 1) was saved at path; a failed picture gives null. */
        void onFileSaved(PlayerBase player, String path, int type, int seq);
    }

    public interface OnErrorListener {
        void onPlayError(PlayerBase player, Message msg, MsgContent ex);
    }

    protected final String devId;
    protected final int channel;
    protected final ImageView surface;
    protected final int userId;
    /**
     * playHandle is 0 while nothing is open, and seq tags the current search and play so that
     * earlier replies are ignored. streamType and playSpeed are applied when a handle opens.
     */
    protected int playHandle, playState = STATE_STOPPED, streamType, playSpeed, seq;
    /**
     * extRecordEnable starts true, so the extra stream counts as ready as soon as support is set.
     */
    protected boolean soundOpen, recording, supportExtStream, extRecordEnable = true;
    protected long recordDuration;
    private OnPlayStateListener stateListener;
    private OnFileSearchListener searchListener;
    private OnTimeListener timeListener;
    private OnRecordListener recordListener;
    private OnErrorListener errorListener;

    protected PlayerBase(Context context, String devId, int channel) {
        this.devId = devId;
        this.channel = channel;
        surface = new ImageView(context);
        // Registers this object for SDK results; onDestroy releases the id.
        userId = FunSDK.GetId(0, this);
    }

    /** The view the frames are drawn in. */
    public ImageView getSurface() {
        return surface;
    }

    /** Asks the SDK for the files of a day; the answer comes back with seq. */
    protected abstract void search(int[] ymd, int seq);

    /** The files of a search's reply. */
    protected abstract List<H264_DVR_FILE_DATA> files(Message msg);

    protected abstract boolean isCloud();

    /** Searches the files of a day ({year, month 1-12, day}); what plays stops. */
    public void searchFiles(int[] ymd, int seq) {
        // Stopping first makes the next seek open a fresh handle for the new day.
        stopMedia(0);
        this.seq = seq;
        search(ymd, seq);
    }

    /** Plays from a time: secOfDay in seconds of the day, absTime the same in seconds since 1970. */
    public void seekToTime(int secOfDay, int absTime) {
        if (playHandle == 0) {
            // The first seek opens the handle at absTime, then applies the speed and sound that
            // were kept in fields while nothing played.
            playHandle = FunSDK.MediaRecordPlay(userId, devId, channel, streamType, isCloud(), absTime, surface, seq);
            FunSDK.MediaSetPlaySpeed(playHandle, playSpeed);
            FunSDK.MediaSetSound(playHandle, soundOpen);
        } else {
            FunSDK.MediaSeekToTime(playHandle, absTime);
        }
        // The state stays buffering until EMSG_ON_PLAY_STATE reports the SDK's own state.
        playState = STATE_BUFFERING;
    }

    /** Pauses what plays, or plays on what is paused; false when nothing plays. */
    public boolean pauseOrResume(int index) {
        // A buffering, stopped or failed play can't be paused. The state flips first and the SDK
        // gets the new one, so pausing a playing handle passes true.
        if (playHandle == 0 || playState != STATE_PLAYING && playState != STATE_PAUSED) return false;
        playState = playState == STATE_PLAYING ? STATE_PAUSED : STATE_PLAYING;
        FunSDK.MediaPause(playHandle, playState == STATE_PAUSED);
        return true;
    }

    public int getPlayState(int index) {
        return playState;
    }

    /** Speed -3..3, from 1/8 to 8 times; the sound plays at the normal speed only. */
    public void setPlaySpeed(int speed) {
        playSpeed = speed;
        FunSDK.MediaSetPlaySpeed(playHandle, speed);
        // Any speed other than 0 closes open sound and tells the state listener STATE_SOUND_OFF;
        // setting 0 again doesn't reopen it.
        if (speed != 0 && soundOpen) {
            closeSound(0);
            if (stateListener != null) stateListener.onPlayStateChanged(this, STATE_SOUND_OFF, seq);
        }
    }

    public boolean isSoundOpen(int index) {
        return soundOpen;
    }

    public void openSound(int index) {
        soundOpen = true;
        FunSDK.MediaSetSound(playHandle, true);
    }

    public void closeSound(int index) {
        soundOpen = false;
        FunSDK.MediaSetSound(playHandle, false);
    }

    private String newFile(String folder, String ext) {
        // Names a file by the device and the time to the millisecond, so two captures in the same
        // second get different names.
        return folder + File.separator + devId + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext;
    }

    /** Saves the frame shown in a folder; the path while it is being saved, or null when nothing plays. */
    public Object capture(int index, String folder) {
        if (playState != STATE_PLAYING && playState != STATE_PAUSED) return null;
        String path = newFile(folder, ".jpg");
        // A negative SDK result gives null. Otherwise the path comes back before
        // EMSG_SAVE_IMAGE_FILE confirms the save.
        return FunSDK.MediaSnapImage(playHandle, path, seq) < 0 ? null : path;
    }

    /** Starts recording what plays to a clip in a folder. */
    public boolean startRecord(int index, String folder) {
        // Only a playing stream can be recorded; a paused one returns false, just like a failed
        // SDK start.
        if (playState != STATE_PLAYING || FunSDK.MediaStartRecord(playHandle, newFile(folder, ".mp4")) < 0) return false;
        recording = true;
        recordDuration = 0;
        return true;
    }

    /** Ends the clip; one not kept is deleted. */
    public void stopRecord(boolean keep) {
        // With no clip under way, the SDK isn't called.
        if (!recording) return;
        recording = false;
        FunSDK.MediaStopRecord(playHandle, keep);
    }

    @Override
    public boolean isRecording(int index) {
        return recording;
    }

    /** Milliseconds recorded, which the screen counts. */
    public long getRecordDuration() {
        return recordDuration;
    }

    public void setRecordDuration(int duration) {
        recordDuration = duration;
    }

    /** The screen counts the time of a clip itself (getRecordDuration); the player keeps nothing of it. */
    public void setRecordTiming(boolean timing) {
    }

    /** 0 the main stream (HD), 1 the extra one (SD). */
    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /** The stream changed: the next seek plays it. */
    public void resetStream() {
        // Closing the handle makes the next seekToTime open a new one with the stream type set
        // now.
        stopMedia(0);
    }

    public boolean isSupportExtStream() {
        return supportExtStream;
    }

    public void setSupportExtStream(boolean support) {
        supportExtStream = support;
    }

    public void setExtRecordEnable(boolean enable) {
        extRecordEnable = enable;
    }

    public boolean isExtStreamReady() {
        return supportExtStream && extRecordEnable;
    }

    public boolean isFishEye(int videoType) {
        return videoType == VIDEO_FISH_EYE;
    }

    public boolean isNotFishEye(int videoType) {
        return videoType == VIDEO_PLAIN;
    }

    public String getDevId() {
        return devId;
    }

    public int getChannel() {
        return channel;
    }

    public int getPlayerHandle() {
        return playHandle;
    }

    public void stopMedia(int index) {
        // recording is cleared together with the handle, so a later stopRecord won't call the SDK
        // with handle 0.
        if (playHandle != 0) FunSDK.MediaStop(playHandle);
        recording = false;
        playHandle = 0;
        playState = STATE_STOPPED;
    }

    public void clearPlayState(int index) {
        // Clears the last frame from the view; unlike stopMedia, it doesn't touch the handle.
        surface.setImageDrawable(null);
        playState = STATE_STOPPED;
    }

    @Override
    public void stopPlay(int index) {
        stopMedia(index);
        clearPlayState(index);
    }

    @Override
    public void onDestroy() {
        stopPlay(0);
        // Releases the id taken in the constructor, once the play has stopped.
        FunSDK.UnRegUser(userId);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        switch (msg.what) {
            case FunSDK.EMSG_DEV_FIND_FILE:
            case FunSDK.EMSG_CLOUD_FIND_FILE:
                // A reply from an earlier search is dropped. A negative arg1 goes to the error
                // listener; otherwise the subclass turns msg into the file list.
                if (ex.seq != seq) break;
                if (msg.arg1 < 0) {
                    if (errorListener != null) errorListener.onPlayError(this, msg, ex);
                } else if (searchListener != null) {
                    searchListener.onFilesFound(this, seq, files(msg));
                }
                break;
            case FunSDK.EMSG_ON_PLAY_STATE:
                // Only the open handle's reports count. A negative arg1 is stored as STATE_FAILED
                // and anything else as the SDK's own state, and the state listener hears it after
                // the error listener.
                if (ex.sender != playHandle) break;
                playState = msg.arg1 < 0 ? STATE_FAILED : msg.arg1;
                if (msg.arg1 < 0 && errorListener != null) errorListener.onPlayError(this, msg, ex);
                if (stateListener != null) stateListener.onPlayStateChanged(this, playState, seq);
                break;
            case FunSDK.EMSG_ON_PLAY_INFO:
                // ex.str carries the play time text.
                if (ex.sender == playHandle && timeListener != null) timeListener.onPlayTime(this, ex.str, ex);
                break;
            case FunSDK.EMSG_SAVE_IMAGE_FILE:
            case FunSDK.EMSG_SAVE_RECORD_FILE:
                // A failed picture is still reported, with a null path, while a failed clip is not
                // reported. type is 0 for a picture and 1 for a clip.
                if (recordListener != null && (msg.arg1 >= 0 || msg.what == FunSDK.EMSG_SAVE_IMAGE_FILE)) {
                    recordListener.onFileSaved(this, msg.arg1 >= 0 ? ex.str : null, msg.what == FunSDK.EMSG_SAVE_IMAGE_FILE ? 0 : 1, seq);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public void setOnPlayStateListener(OnPlayStateListener listener) {
        stateListener = listener;
    }

    public void setOnFileSearchListener(OnFileSearchListener listener) {
        searchListener = listener;
    }

    public void setOnTimeListener(OnTimeListener listener) {
        timeListener = listener;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /** The minutes of the day that files cover, as [hour][minute] flags (1 recorded). */
    public static char[][] recordData(List<H264_DVR_FILE_DATA> files) {
        // Each file marks the minutes from begin up to, but not including, last, and a file that
        // ends on another day fills to midnight. For example, 10:05:00 to 10:07:30 gives begin 605
        // and last 607 + 1 = 608, so the minutes 10:05, 10:06 and 10:07 are set.
        char[][] data = new char[24][60];
        for (H264_DVR_FILE_DATA file : files) {
            int begin = file.st_3_beginTime.st_4_hour * 60 + file.st_3_beginTime.st_5_minute;
            H264_DVR_FILE_DATA.SDK_SYSTEM_TIME end = file.st_4_endTime;
            int last = end.st_2_day != file.st_3_beginTime.st_2_day ? 24 * 60 : end.st_4_hour * 60 + end.st_5_minute + (end.st_6_second > 0 ? 1 : 0);
            for (int m = begin; m < last; m++) data[m / 60][m % 60] = 1;
        }
        return data;
    }
}

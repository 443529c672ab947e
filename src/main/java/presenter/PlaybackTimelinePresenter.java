/*
 * Sits between the players and PlaybackView, and forwards what players report to the view: found
 * files, play state, play time, saved files and errors. Player sequence numbers are the window
 * index plus 10000, so seq - 10000 gives the window and 10000 + selected gives the selected
 * player. Each window's recorded-time data is cached in recordCache, keyed by window index.
 * Scroll-state changes from HorizontalListView post a delayed SEEK on a main-looper handler, and a
 * new touch cancels it. start() sets up the PlaybackState model, and the other methods share
 * selected, playerCount, scrolling and startTime.
 */
package presenter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.entity.PlayInfo;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.mobile.myeye.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contract.PlaybackPresenter;
import contract.PlaybackView;
import model.PlaybackState;
import player.CloudPlayer;
import player.PlayerBase;
import timeutil.TimeFormatter;

/**
 * The remote playback screen's logic. A window's found files become its timeline and it plays
 * from the screen's time; the time played moves the timeline; a drag of the timeline seeks the
 * selected window when it ends; taps on windows select them, play or pause, or offer a device for
 * an empty one. Messages: 1 seeks after a drag, 2 refreshes the controls after the screen turns.
 */
public class PlaybackTimelinePresenter implements PlaybackPresenter, HorizontalListView.OnScrollListener {
    /**
     * SEEK and REFRESH are this handler's message codes. SEEK_DELAY is the number of milliseconds
     * a finished drag waits before seeking, so a touch that starts again within it removes the
     * pending seek.
     */
    private static final int SEEK = 1, REFRESH = 2, SEEK_DELAY = 500;
    private final PlaybackView view;
    private final Calendar calendar;
    private final PlaybackState model = new PlaybackState();
    /**
     * Keyed by window index, not by seq. Only a non-empty file list replaces an entry, so a window
     * whose later search finds nothing keeps its earlier data.
     */
    private final Map<Integer, char[][]> recordCache = new HashMap<>();
    private List<PlayInfo> playInfos;
    private String startTime;
    /**
     * screenMode starts at 1 and selected starts at window 0.
     */
    private int screenMode = 1, playerCount, selected;
    private boolean scrolling, fishEyeReady;
    /**
     * Bound to the main looper, so the view calls in handleMessage run on the UI thread whichever
     * thread posted the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEEK) {
                // Cleared here and through setScrolling; nothing else resets it.
                scrolling = false;
                // Turns the selected window back into a player sequence number; for example,
                // window 2 seeks player 10002.
                view.onTimelineSeek(10000 + selected);
            } else if (msg.what == REFRESH) {
                view.onPlayerStateChanged();
            }
        }
    };

    /** startTime, when given, means the calendar holds the time to play from. */
    public PlaybackTimelinePresenter(String startTime, PlaybackView view, Calendar calendar, List<PlayInfo> playInfos) {
        this.startTime = startTime;
        this.view = view;
        this.calendar = calendar;
        this.playInfos = playInfos;
        // Starts as the list size, but setPlayerCount changes it on its own and setPlayInfos
        // leaves it alone, so it can differ from playInfos.size().
        playerCount = playInfos.size();
    }

    /** An empty timeline, and the play time of the calendar (or 0 with no start time). */
    @Override
    public void start() {
        // Resets the timeline to the model's empty data before any file list arrives; onFilesFound
        // fills recordCache afterwards.
        model.setData(model.getEmptyData());
        // Seconds of the day from the calendar's clock time: 14:05:30 gives 14*3600 + 5*60 + 30 =
        // 50730. With no start time it is 0, which is midnight.
        model.setPlayTime(startTime == null ? 0
                : (int) TimeFormatter.toSeconds(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
    }

    @Override
    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public int getCount() {
        return playerCount;
    }

    @Override
    public List<PlayInfo> getPlayInfos() {
        return playInfos;
    }

    @Override
    public void setPlayInfos(List<PlayInfo> playInfos) {
        this.playInfos = playInfos;
    }

    @Override
    public PlaybackState getModel() {
        return model;
    }

    @Override
    public int getScrollParameter() {
        // Pixel width of a whole day: the number of cells in a day times one cell's width, each
        // with integer division. For example, unitMinutes 10, cellCount 6 and width 1080 give 144
        // * 180 = 25920.
        return 24 * 60 / model.unitMinutes * (view.getScreenWidth() / model.cellCount);
    }

    @Override
    public int getScreenMode() {
        return screenMode;
    }

    @Override
    public void setScreenMode(int mode) {
        screenMode = mode;
    }

    @Override
    public void sendMessageDelayed(int what, long delayMillis) {
        // Goes through the same handler as the internal messages, so a REFRESH posted from outside
        // ends in onPlayerStateChanged and a SEEK ends in the seek path.
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    @Override
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public Object getStartTime() {
        return startTime;
    }

    @Override
    public Map<Integer, char[][]> getRecordCache() {
        return recordCache;
    }

    /** A clip's file reaches the screen through onFileSaved; nothing else is kept of it. */
    @Override
    public void onRecordStopped(int window, int selected, boolean kept) {
    }

    @Override
    public void setPlayerCount(int count) {
        playerCount = count;
    }

    /** The windows are the layout's; the presenter counts the players. */
    @Override
    public void setWindowCount(int count) {
    }

    // ---- the players

    @Override
    public void onFilesFound(PlayerBase player, int seq, List<H264_DVR_FILE_DATA> files) {
        // Window index from the player's sequence number.
        int index = seq - 10000;
        view.showLoading(false, null);
        // An empty result for a window that is already playing is reported as a failure and
        // returns early. The cache, fish-eye setup and selection are left as they were.
        if (files.isEmpty() && view.isPlayingAt(seq)) {
            view.onExtRecordFailed(seq);
            return;
        }
        if (!files.isEmpty()) recordCache.put(index, PlayerBase.recordData(files));
        if (player instanceof CloudPlayer) view.onCloudFilesLoaded();
        // Latched, so initFishEye runs once per presenter. It runs on the first file list that
        // gets past the check above, even an empty one.
        if (!fishEyeReady) {
            fishEyeReady = true;
            view.initFishEye();
        }
        // Re-selecting the selected window lets the view redraw its controls with the new data.
        if (index == selected) view.onWindowSelected(index, true);
        if (!files.isEmpty()) {
            // The window seeks to play from the current time. startTime is then cleared, so the
            // calendar's start time applies only until the first window with files, and
            // getStartTime returns null afterwards.
            view.onTimelineSeek(seq);
            startTime = null;
        }
    }

    @Override
    public void onPlayStateChanged(PlayerBase player, int state, int seq) {
        // State changes from windows that are not selected are dropped.
        if (seq - 10000 == selected) view.onPlayStateChanged(player.getDevId(), player.getChannel(), PlayerBase.VIDEO_PLAIN, state);
    }

    @Override
    public void onPlayTime(PlayerBase player, String time, MsgContent ex) {
        // Expects a date and a time separated by a space, with the time colon-separated. A string
        // with no space makes split[1] throw ArrayIndexOutOfBoundsException.
        String[] split = time.split(" ");
        view.onFileInfoReceived(split, split[1].split(":"), ex);
    }

    @Override
    public void onFileSaved(PlayerBase player, String path, int type, int seq) {
        view.onSnapshotSaved(seq, path, type);
    }

    @Override
    public void onPlayError(PlayerBase player, Message msg, MsgContent ex) {
        view.showLoading(false, null);
        // Only the offline error also marks the device as disconnected; the login-error report
        // follows for every error.
        if (msg.arg1 == FunSDK.ERR_OFFLINE) view.onDeviceDisconnected(player.getDevId());
        view.onDevLoginError(msg, ex);
    }

    // ---- the windows, the file list and the device dialog

    @Override
    public void onWindowClick(int index, boolean empty) {
        // An empty window opens the device chooser, and any other window's tap is left to the
        // view.
        if (empty) {
            view.showDeviceListDialog();
        } else {
            view.onVideoClick();
        }
    }

    @Override
    public void onSelectedChanged(int from, int to) {
        // Stored before the view calls. A from of -1 (nothing selected before) is skipped, and a
        // to at or past playerCount, which is an empty window, is stored but not highlighted.
        selected = to;
        if (from >= 0 && from < playerCount) view.onWindowSelected(from, false);
        if (to < playerCount) view.onWindowSelected(to, true);
    }

    @Override
    public void onPageChanged(boolean single) {
        view.onHideControls();
    }

    @Override
    public void onFileClick(H264_DVR_FILE_DATA file) {
        // The file's start is taken as seconds of the day.
        int seconds = (int) file.getLongStartTime();
        // Builds the absolute time as the calendar's date at midnight, via FunSDK.ToTimeType, plus
        // those seconds. MONTH + 1 is needed because Calendar counts months from 0.
        view.seekPlayers(seconds, FunSDK.ToTimeType(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), 0, 0, 0}) + seconds);
    }

    @Override
    public void onFileListChanged(int index) {
        view.onFileListUpdated(index);
    }

    /** The device's channel plays in the next window. */
    @Override
    public void onDeviceSelected(PlayInfo playInfo) {
        // Works on a copy, so playInfos stays unchanged until the view switches windows; the new
        // device is appended after the existing ones.
        List<PlayInfo> infos = new ArrayList<>(playInfos);
        infos.add(playInfo);
        view.switchWindowMode(infos, 0);
    }

    // ---- the timeline

    @Override
    public void onScrollStateChanged(int state) {
        // A new drag removes any pending SEEK, so only the end of the last drag seeks.
        if (state == HorizontalListView.SCROLL_STATE_TOUCH_SCROLL) {
            handler.removeMessages(SEEK);
            view.onTimelineScrollStart();
        } else {
            view.onTimelineScrolled();
            // Any state other than a touch drag posts a SEEK after SEEK_DELAY ms, and
            // handleMessage then clears scrolling and seeks the selected window.
            handler.sendEmptyMessageDelayed(SEEK, SEEK_DELAY);
        }
    }

    @Override
    public void onScroll() {
        view.onTimelineScrolling();
    }
}

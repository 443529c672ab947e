/*
 * One object takes every callback of the playback screen beside its own queries on day, players
 * and timeline: player state, file search, time, record and error events; the multi-window
 * layout's clicks, window and page changes; the file list's clicks and selections; and the device
 * dialog's choice.
 */
package contract;

import com.lib.entity.PlayInfo;
import com.mobile.myeye.dialog.DeviceListDialog;
import com.mobile.myeye.fragment.PlayBackByFileFragment;
import com.mobile.myeye.widget.NewMultiWinLayout;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import model.PlaybackState;
import player.PlayerBase;

/**
 * The remote playback screen's logic: its day, devices and timeline, and the listener of its
 * players, windows, file list and device dialog.
 */
public interface PlaybackPresenter extends PlayerBase.OnPlayStateListener, PlayerBase.OnFileSearchListener,
        PlayerBase.OnTimeListener, PlayerBase.OnRecordListener, PlayerBase.OnErrorListener,
        NewMultiWinLayout.MultiWinClickListener, NewMultiWinLayout.OnMultiWndListener, NewMultiWinLayout.OnPageChangeListener,
        PlayBackByFileFragment.OnFileClickListener, PlayBackByFileFragment.OnFileSelectListener,
        DeviceListDialog.OnDeviceSelectListener {
    void start();

    Calendar getCalendar();

    /** The number of players. */
    int getCount();

    List<PlayInfo> getPlayInfos();

    void setPlayInfos(List<PlayInfo> playInfos);

    PlaybackState getModel();

    /** The timeline's largest scroll, in pixels. */
    int getScrollParameter();

    /** 1 or 4 windows. */
    int getScreenMode();

    void setScreenMode(int mode);

    void sendMessageDelayed(int what, long delayMillis);

    void setScrolling(boolean scrolling);

    boolean isScrolling();

    Object getStartTime();

    /** The record minutes of each window's day ([hour][minute] flags), by window index. */
    Map<Integer, char[][]> getRecordCache();

    void onRecordStopped(int window, int selected, boolean kept);

    void setPlayerCount(int count);

    void setWindowCount(int count);
}

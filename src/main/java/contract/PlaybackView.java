/*
 * The playback screen's side: the presenter tells it of login errors, timeline scrolls, seeks,
 * file lists, snapshots, recording failures and player state, and asks it for its context, width
 * and loading display.
 */
package contract;

import android.content.Context;
import android.os.Message;

import com.lib.MsgContent;
import com.lib.entity.PlayInfo;

import java.util.List;

/** The remote playback screen, as its presenter drives it; seq numbers are 10000 + the window's index. */
public interface PlaybackView {
    void onDevLoginError(Message msg, MsgContent msgContent);

    void pausePlayers();

    /**
     * These three timeline calls mark a drag's start, its moves and its end.
     */
    void onTimelineScrollStart();

    void onTimelineScrolling();

    void onTimelineScrolled();

    /**
     * seq names a window: window 2 is seq 10002.
     */
    void onTimelineSeek(int seq);

    boolean isPlayingAt(int seq);

    void seekPlayers(int startTime, int endTime);

    void onFileInfoReceived(String[] split, String[] lasttime, MsgContent msgContent);

    void onSnapshotSaved(int seq, String path, int type);

    void onFileListUpdated(int index);

    void onExtRecordFailed(int seq);

    void seekToNow();

    void loadPrepared(boolean prepared);

    void showDeviceListDialog();

    void onDeviceDisconnected(String devId);

    void onCloudFilesLoaded();

    Context getContext();

    int getScreenWidth();

    void showLoading(boolean show, String msg);

    void initFishEye();

    void onPlayStateChanged(String devId, int channel, int videoType, int state);

    void onWindowSelected(int index, boolean selected);

    void onVideoClick();

    void onPlayerStateChanged();

    void onPlayerPlayStateChanged();

    void onHideControls();

    /** Plays other devices or channels: mode 0 in as many windows as they need, 1 in one, 4 in four. */
    void switchWindowMode(List<PlayInfo> playInfos, int mode);
}

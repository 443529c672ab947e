/*
 * Lists the record files of one playback window and highlights the file being played. searchFiles
 * starts one FindFile per window, tagged with the window index. OnFunSDKResult stores each result
 * under that index in the adapter and tells the select listener, which can then call refreshList
 * to show that window. In cloud mode device searches are skipped and setCloudFiles fills window 0.
 * updatePlayTime and scrollToTime move the highlight and redraw only when it changes, and
 * cancelAutoScroll stops the highlight following the play until scrollToTime turns it back on.
 */
package com.mobile.myeye.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.lib.entity.PlayInfo;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.struct.H264_DVR_FINDINFO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timeutil.TimeFormatter;

/**
 * The day's record files of the playback screen's selected window, a row each (begin - end), the
 * one playing marked while it follows the play. It searches the files of every window itself, or
 * shows the cloud files it is given; a tap on a row is told to the file click listener.
 */
public class PlayBackByFileFragment extends Fragment implements IFunSDKResult {
    public interface OnFileClickListener {
        void onFileClick(H264_DVR_FILE_DATA file);
    }

    /** The files of a window were found. */
    public interface OnFileSelectListener {
        void onFileListChanged(int index);
    }

    /** The files of each window; fileList holds the shown window's. */
    public static class FileAdapter extends BaseAdapter {
        /**
         * Keyed by window index: the seq given to FindFile, or 0 for cloud files.
         */
        private final Map<Integer, List> lists = new HashMap<>();
        /**
         * setWindowIndex points fileList at the map's own list without copying it.
         */
        public List fileList = new ArrayList();
        /**
         * -1 means no row is highlighted.
         */
        private int playing = -1;

        public void setWindowIndex(int index) {
            List files = lists.get(index);
            // An unknown window gets a new empty list, so getCount returns 0.
            fileList = files == null ? new ArrayList() : files;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            H264_DVR_FILE_DATA file = (H264_DVR_FILE_DATA) fileList.get(position);
            // convertView is ignored and a new row is built on every call; show builds all rows
            // again anyway.
            TextView row = new TextView(parent.getContext());
            row.setPadding(24, 16, 24, 16);
            row.setText(time(file.st_3_beginTime) + " - " + time(file.st_4_endTime));
            // Only the playing row gets a light blue background, and every other row gets colour
            // 0, which is transparent.
            row.setBackgroundColor(position == playing ? 0xFFBBDEFB : 0);
            return row;
        }

        private static String time(H264_DVR_FILE_DATA.SDK_SYSTEM_TIME t) {
            return TimeFormatter.formatHms(t.st_4_hour, t.st_5_minute, t.st_6_second);
        }
    }

    private final FileAdapter adapter = new FileAdapter();
    private LinearLayout rows;
    private OnFileClickListener clickListener;
    private OnFileSelectListener selectListener;
    private int handle, streamType;
    /**
     * following starts true and decides whether updatePlayTime moves the highlight.
     */
    private boolean cloudMode, following = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        // The handle registered here tags the FindFile requests and is unregistered in onDestroy.
        handle = FunSDK.GetId(handle, this);
        return rows;
    }

    @Override
    public void onDestroy() {
        FunSDK.UnRegUser(handle);
        super.onDestroy();
    }

    public FileAdapter getFileAdapter() {
        return adapter;
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        clickListener = listener;
    }

    public void setOnFileSelectListener(OnFileSelectListener listener) {
        selectListener = listener;
    }

    /** The files will come from a device's cloud storage. */
    public void initCloud(String devId, int channel, int streamType) {
        // In cloud mode, searchFiles and device search results do nothing, so files come only
        // through setCloudFiles.
        this.streamType = streamType;
        setCloudMode(true);
    }

    public void setCloudMode(boolean cloudMode) {
        this.cloudMode = cloudMode;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /** Searches the files of a day ({year, month 1-12, day}) for each window's device and channel. */
    public void searchFiles(int[] ymd, List<PlayInfo> playInfos) {
        if (cloudMode) return;
        // This clears the stored lists of every window. The list already shown stays in fileList
        // until refreshList picks a window again.
        adapter.lists.clear();
        for (int i = 0; i < playInfos.size(); i++) {
            H264_DVR_FINDINFO info = new H264_DVR_FINDINFO();
            info.st_2_startTime.st_0_dwYear = ymd[0];
            info.st_2_startTime.st_1_dwMonth = ymd[1];
            info.st_2_startTime.st_2_dwDay = ymd[2];
            info.st_0_nChannelN0 = playInfos.get(i).getChannel();
            info.st_6_StreamType = streamType;
            // Passing i as the seq returns it as ex.seq, so each result lands in the slot of the
            // window that asked for it.
            FunSDK.FindFile(handle, playInfos.get(i).getDevId(), info, 64, 5000, i);
        }
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        if (msg.what == FunSDK.EMSG_DEV_FIND_FILE && !cloudMode) {
            // A negative arg1 marks a failed search and stores an empty list. Otherwise the
            // returned array is copied into a new list.
            adapter.lists.put(ex.seq, msg.arg1 < 0 ? new ArrayList() : new ArrayList(Arrays.asList((H264_DVR_FILE_DATA[]) msg.obj)));
            if (selectListener != null) selectListener.onFileListChanged(ex.seq);
        }
        return 0;
    }

    public void setCloudFiles(List<H264_DVR_FILE_DATA> files) {
        // Cloud files always go to window 0, and the given list is stored without a copy.
        adapter.lists.put(0, files);
        if (selectListener != null) selectListener.onFileListChanged(0);
    }

    /** Shows the files of a window. */
    public void refreshList(int index) {
        adapter.setWindowIndex(index);
        // The old highlight index pointed into the previous list, so it is cleared before the new
        // list is drawn.
        adapter.playing = -1;
        show();
    }

    private void show() {
        // Before onCreateView there is no container, so the call does nothing and the next refresh
        // draws the rows.
        if (rows == null) return;
        rows.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // file is captured for each row, so a tap reports that row's file even after the loop
            // has moved on.
            final H264_DVR_FILE_DATA file = (H264_DVR_FILE_DATA) adapter.getItem(i);
            View row = adapter.getView(i, null, rows);
            row.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onFileClick(file);
            });
            rows.addView(row);
        }
    }

    /** Marks the file of a time of day (seconds), unless the user stopped the list following. */
    public void updatePlayTime(int secondsOfDay) {
        if (!following) return;
        int playing = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            H264_DVR_FILE_DATA file = (H264_DVR_FILE_DATA) adapter.getItem(i);
            H264_DVR_FILE_DATA.SDK_SYSTEM_TIME end = file.st_4_endTime;
            // The end time is exclusive, so a time equal to a file's end matches the next file. If
            // files overlap, the last matching row wins because the loop does not stop early.
            if (file.getLongStartTime() <= secondsOfDay && secondsOfDay < TimeFormatter.toSeconds(end.st_4_hour, end.st_5_minute, end.st_6_second)) {
                playing = i;
            }
        }
        // Rows are rebuilt only when the highlighted row changes, not on every time update.
        if (playing != adapter.playing) {
            adapter.playing = playing;
            show();
        }
    }

    /** Marks the file of a time (seconds since 1970), and follows the play again. */
    public void scrollToTime(int time) {
        // Following is switched back on even if cancelAutoScroll turned it off, so this call
        // always moves the highlight.
        following = true;
        Calendar c = Calendar.getInstance();
        // The multiply uses a long because int seconds times 1000 overflows int: 3,000,000 s gives
        // 3,000,000,000 ms. The hour, minute and second come from the device's default time zone.
        c.setTimeInMillis(time * 1000L);
        updatePlayTime((int) TimeFormatter.toSeconds(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    }

    /**
     * Called when the user takes over the list; later updatePlayTime calls then return early.
     */
    public void cancelAutoScroll() {
        following = false;
    }
}

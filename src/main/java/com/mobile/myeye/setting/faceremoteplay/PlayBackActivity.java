/*
 * Builds a time-playback screen for the account's current device and channel, with a DevicePlayer
 * surface above a PlayBackByTimeFragment strip. After creation it searches the chosen day's
 * records. onFilesFound fills the strip and the account's per-minute record map, then seeks to the
 * first record. The player reports play time through onPlayTime, which moves the strip unless the
 * user is dragging it. A date from the picker resets the calendar day and searches again, so
 * calendar is the shared state every search and seek reads.
 */
package com.mobile.myeye.setting.faceremoteplay;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.struct.H264_DVR_FINDINFO;
import com.mobile.myeye.base.BaseActivity;
import com.mobile.myeye.fragment.PlayBackByTimeFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.AccountInfo;
import app.dialog.PlaybackSnapshotDialog;
import control.PlaybackController;
import player.DevicePlayer;
import player.PlayerBase;
import timeutil.TimeFormatter;

/**
 * Plays the records of the account's current device and channel by time: the video over the time
 * strip (PlayBackByTimeFragment), which shows the day's records and follows the play. The time
 * chosen on the strip plays; its date picks another day, whose first record plays.
 */
public class PlayBackActivity extends BaseActivity implements PlaybackController, PlaybackSnapshotDialog.OnDateSelectedListener,
        PlayerBase.OnFileSearchListener, PlayerBase.OnTimeListener {
    /**
     * Only its year, month and day are read here; search and onTimeSelected use them, and
     * onDateSelected changes them.
     */
    public final Calendar calendar = Calendar.getInstance();
    public DevicePlayer player;
    public PlayBackByTimeFragment strip;

    @Override
    public void onInit(Bundle savedInstanceState) {
        LinearLayout root = titledPage(FunSDK.TS("TR_Time_Playback"));
        H264_DVR_FINDINFO info = new H264_DVR_FINDINFO();
        info.st_0_nChannelN0 = AccountInfo.getInstance().currentChannel;
        player = new DevicePlayer(this, 1, null, info, AccountInfo.getInstance().currentDevId, AccountInfo.getInstance().currentChannel);
        player.setOnFileSearchListener(this);
        player.setOnTimeListener(this);
        player.getSurface().setBackgroundColor(Color.BLACK);
        // The height is width × 9 / 16, e.g. a 1080 px wide screen gives a 607 px tall video after
        // integer division.
        root.addView(player.getSurface(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDisplayMetrics().widthPixels * 9 / 16));
        FrameLayout box = new FrameLayout(this);
        // The frame needs an id so the fragment transaction can add the strip into it.
        box.setId(View.generateViewId());
        root.addView(box);
        setContentView(root);
        strip = new PlayBackByTimeFragment();
        // commitNow adds the fragment at once, so setController on the next line reaches a live
        // fragment, and the strip exists before search runs in onPostCreate.
        getSupportFragmentManager().beginTransaction().add(box.getId(), strip).commitNow();
        strip.setController(this);
    }

    /** The strip's view is made once the screen starts; the day's records are searched then. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        search();
    }

    private void search() {
        strip.resetPlayState();
        // Calendar.MONTH counts from 0, so 1 is added: March (2) is sent as 3 in the year, month,
        // day array.
        player.searchFiles(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)}, 0);
    }

    /** The day's records go to the strip (and to the account's record minutes); the first plays. */
    @Override
    public void onFilesFound(PlayerBase player, int seq, List<H264_DVR_FILE_DATA> files) {
        // The grid is read as [hour][minute] by the loop below; a nonzero cell marks a minute that
        // has a record.
        char[][] data = PlayerBase.recordData(files);
        Map<Integer, Boolean> minutes = new HashMap<>();
        // Minute m maps to cell [m / 60][m % 60], e.g. minute 605 reads [10][5], which is 10:05.
        for (int m = 0; m < 24 * 60; m++) minutes.put(m, data[m / 60][m % 60] != 0);
        AccountInfo.getInstance().recordMap = minutes;
        strip.updateDate(calendar, data);
        strip.refreshTimeline();
        if (!files.isEmpty()) {
            // The start time is cut to int and treated as seconds of the day, as both scrollToTime
            // and onTimeSelected take it.
            int first = (int) files.get(0).getLongStartTime();
            strip.setSyncEnabled(true);
            strip.scrollToTime(first);
            // Passing this class as the source plays the first record the same way a time picked
            // on the strip would.
            onTimeSelected(getClass(), first);
        }
    }

    @Override
    public void onTimeSelected(Class<?> from, int secondsOfDay) {
        // The first argument is seconds into the day; the second adds them to the midnight of the
        // calendar day from FunSDK.ToTimeType, e.g. 36000 seconds gives 10:00 of that day.
        player.seekToTime(secondsOfDay, FunSDK.ToTimeType(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), 0, 0, 0}) + secondsOfDay);
    }

    /** The strip follows the play, unless the user holds it. */
    @Override
    public void onPlayTime(PlayerBase player, String time, MsgContent ex) {
        if (strip.isDragging) return;
        // The time text is taken as a date, a space, then hours:minutes:seconds; "… 10:05:30"
        // gives the parts 10, 05 and 30 for textToSeconds.
        String[] hms = time.split(" ")[1].split(":");
        strip.setSyncEnabled(true);
        strip.scrollToTime(TimeFormatter.textToSeconds(hms[0], hms[1], hms[2]));
    }

    public void showDatePicker() {
        // The dialog starts from the current calendar day and reports the pick through
        // onDateSelected, set on the next line.
        PlaybackSnapshotDialog dialog = new PlaybackSnapshotDialog(this, calendar, "h264", 0, 0, false, AccountInfo.getInstance().currentChannel);
        dialog.setOnDateSelectedListener(this);
        dialog.showDialog();
    }

    @Override
    public void onDateSelected(int position, Date date) {
        Calendar picked = Calendar.getInstance();
        picked.setTime(date);
        // Only year, month and day are copied, so the calendar's time of day stays as it was; the
        // month stays 0-based as Calendar returns it.
        calendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DATE));
        search();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the base class tears the activity down.
        player.onDestroy();
        super.onDestroy();
    }
}

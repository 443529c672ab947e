/*
 * Shows one day of recordings as a horizontally scrolling timeline and turns its scroll position
 * into a selected minute and second held in a PlaybackState. While the user drags, onScrolled
 * converts the pixel offset into a time and reports it through PlaybackListener. When scrolling
 * stops, a one-second Timer calls findNearestRecord against AccountInfo's recordMap, then posts to
 * timeTicker, which scrolls to the chosen time on the UI thread and passes it to the
 * PlaybackController. The bSync flag, guarded by lock, makes onScrolled ignore scroll events while
 * it is set.
 */
package com.mobile.myeye.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lib.FunSDK;
import com.mobile.myeye.R;
import com.mobile.myeye.adapter.PlaybackAdapter;
import com.mobile.myeye.setting.faceremoteplay.PlayBackActivity;
import com.ui.controls.ImageTextView;
import com.ui.controls.XMRecyclerView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import app.util.JalaliDate;

import playback.PlaybackState;

import control.PlaybackController;

import account.AccountInfo;

/**
 * 按时间轴回放
 */
public class PlayBackByTimeFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Receives the selected second of the day through onTimeSelected; while null, selections are
     * not passed on.
     */
    public PlaybackController mPlayCtrl;

    /**
     * Built in initAdapter on the thread running onFragmentCreated, so the Timer thread can post
     * here instead of touching views itself.
     */
    public Handler timeTicker;

    public PlaybackState mPlayState;

    /**
     * Pending one-second snap after scrolling stops; cancelled when a new drag starts or a new
     * idle state arrives, so only the latest idle schedules a snap.
     */
    public Timer dropDownTimer;
    public boolean isDragging; //是否正在拖动中

    public interface PlaybackListener {
        void onDragStart();

        void onDragEnd();

        void onTimeChanged(int time);
    }

    /**
     * Download handle passed to CancelDownloadRecordImage; resetPlayState treats zero as nothing
     * pending.
     */
    public int recordImageHandle;

    public PlaybackListener mPlaybackListener;
    /**
     * True makes onScrolled return at once, so scroll events do not overwrite the selected time;
     * the idle timer sets it when no record is found and a new drag clears it.
     */
    public boolean bSync = false;

    public void setSyncEnabled(boolean bEnabled) {
        synchronized (lock) {
            bSync = bEnabled;
        }
    }

    public boolean isSyncEnabled() {
        synchronized (lock) {
            return bSync;
        }
    }

    /**
     * Monitor used for reads and writes of bSync through the accessors and scroll callbacks.
     */
    public byte lock[] = new byte[1];

    public LinearLayout calendarLayout;
    public XMRecyclerView timeLineView;//时间进度识别线
    public ImageTextView dateView;
    public LinearLayoutManager linearLayoutManager;
    public PlaybackAdapter mPlaybackAdapter;

    /**
     * Last value passed to onTimeChanged; reports are skipped until the new value differs from it
     * by at least 60.
     */
    public int lastTime;

    @Override
    public View onFragmentCreated(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playback_by_time, container, false);
        // Must run before initAdapter, which attaches the adapter to the timeLineView created
        // here.
        initViews();
        initAdapter();
        return rootView;
    }

    private void initAdapter() {
        mPlayState = new PlaybackState();
        // The adapter gets the same visibleItemCount and minutesPerItem that the pixel-to-time
        // conversions below use, so item widths and computed times agree.
        mPlaybackAdapter = new PlaybackAdapter(
                context, mPlayState.items,
                screenWidth, mPlayState.visibleItemCount,
                mPlayState.minutesPerItem);
        mPlaybackAdapter.setOnItemClickListener(this);
        mPlaybackAdapter.setOnItemLongClickListener(this);
        timeLineView.setAdapter(mPlaybackAdapter);
        timeTicker = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Scrolls to the selection that findNearestRecord may just have moved, then tells
                // the controller.
                PlayBackByTimeFragment.this.scrollToTime(getSelectedSecondsOfDay());
                notifyTimeSelected();
            }
        };
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        calendarLayout = rootView.findViewById(R.id.datetime_choose);
        dateView = rootView.findViewById(R.id.date);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PlayBackActivity) {
                    ((PlayBackActivity) getActivity()).showDatePicker();
                }
            }
        });

        RelativeLayout mScalePanel = rootView.findViewById(R.id.playback_time_line);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The timeline is added before scaleFrame, so the centred marker image is drawn on top of
        // the scrolling items.
        timeLineView = new XMRecyclerView(context, null);
        mScalePanel.addView(timeLineView);
        ImageView scaleFrame = new ImageView(context);
        scaleFrame.setImageResource(R.drawable.playback_time_line);
        scaleFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mScalePanel.addView(scaleFrame, layoutParams);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        timeLineView.setLayoutManager(linearLayoutManager);
        timeLineView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        if (dropDownTimer != null) {
                            dropDownTimer.cancel();
                            dropDownTimer = null;
                        }
                        // A fresh timer per idle state; the snap runs 1000 ms later on the Timer's
                        // own thread.
                        dropDownTimer = new Timer();
                        dropDownTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Finding a record updates selectedMinute and selectedSecond;
                                // otherwise bSync is set so later scroll events leave the
                                // selection alone.
                                if (findNearestRecord()) {
                                    if (dropDownTimer != null) {
                                        dropDownTimer.cancel();
                                        dropDownTimer = null;
                                    }
                                    timeTicker.sendEmptyMessage(0);
                                } else {
                                    synchronized (lock) {
                                        bSync = true;
                                    }
                                }

                            }
                        }, 1000);

                        if (mPlaybackListener != null) {
                            mPlaybackListener.onDragEnd();
                        }
                        isDragging = false;
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        // A new drag drops any pending snap and clears bSync so onScrolled tracks
                        // the finger again.
                        if (dropDownTimer != null) {
                            dropDownTimer.cancel();
                            dropDownTimer = null;
                        }
                        synchronized (lock) {
                            bSync = false;
                        }
                        if (mPlaybackListener != null) {
                            mPlaybackListener.onDragStart();
                        }
                        isDragging = true;
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    default:
                        break;
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (bSync) {       //同步界面时不触发listener中onTimeChanged()
                    return;
                }
                int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                // The first attached child is the partly scrolled-off item; its left edge is zero
                // or negative.
                int firstLeft = timeLineView.getChildAt(0).getLeft();
                // Convert the pixels scrolled past the first visible item into seconds. One item
                // is screenWidth / visibleItemCount pixels wide and spans minutesPerItem minutes.
                // Multiplying before dividing keeps integer precision. Example: width 1080, 6
                // visible, 10 minutes per item, left = -90 gives 90*6*10*60/1080 = 300 s, so
                // selectedMinute = firstPosition*10 + 5 and selectedSecond = 0.
                int offset = (-firstLeft * mPlayState.visibleItemCount) * mPlayState.minutesPerItem * 60 / screenWidth;
                mPlayState.selectedMinute = firstPosition * mPlayState.minutesPerItem + offset / 60;
                mPlayState.selectedSecond = offset % 60;
                if (mPlaybackListener != null) {
                    // Packs the state's date and the selected time into one int; Calendar months
                    // are zero-based, hence the +1.
                    int time = FunSDK.ToTimeType(new int[]{mPlayState.date.get(Calendar.YEAR)
                            , mPlayState.date.get(Calendar.MONTH) + 1
                            , mPlayState.date.get(Calendar.DAY_OF_MONTH)
                            , mPlayState.selectedMinute / 60, mPlayState.selectedMinute % 60, mPlayState.selectedSecond});
                    if (Math.abs(lastTime - time) >= 60) {
                        lastTime = time;
                        // Only user drags are reported, not settling flings or programmatic
                        // scrolls.
                        if (isDragging && mPlaybackListener != null) {
                            mPlaybackListener.onTimeChanged(lastTime);
                        }
                    }
                }
            }


        });
    }

    /**
     * 传递时间选择动作的通知
     */
    private void notifyTimeSelected() {
        if (mPlayCtrl != null) {
            mPlayCtrl.onTimeSelected(getClass(), getSelectedSecondsOfDay());
        }
    }

    public void setViewVisible(final boolean isShowSelectDate) {
        rootView.setVisibility(isShowSelectDate ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 滚动到指定时间
     *
     * @param time 时间s
     */
    public void scrollToTime(long time) {
        // Inverse of the onScrolled conversion. Example: time 3930, width 1080, 6 visible, 10
        // minutes per item gives second 30, minutes 65, item 6, offset (0.5 + 5) * 180 / 10 = 99
        // px.
        int second = (int) (time % 60);
        mPlayState.selectedSecond = second;
        int minutes = (int) (time / 60);
        int firstPosition = minutes / mPlayState.minutesPerItem;  //第几个item
        // screenWidth / visibleItemCount is integer division, so the item width is truncated
        // before scaling.
        int offset = (int) ((second / 60.0f + minutes % mPlayState.minutesPerItem) * (screenWidth / mPlayState.visibleItemCount) / mPlayState.minutesPerItem);
        linearLayoutManager.scrollToPositionWithOffset(firstPosition, -offset);
    }


    /**
     * Expects hour, minute and second strings; only the first two characters of the third are
     * parsed, and only selectedSecond is stored here.
     */
    public void scrollToTimeString(String[] times) {
        String hour = times[0];
        String minute = times[1];
        String sec = times[2].substring(0, 2);
        mPlayState.selectedSecond = Integer.parseInt(sec);
        int minutes = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
        int firstPosition = minutes / mPlayState.minutesPerItem;  //第几个item
        // Same pixel offset formula as scrollToTime, applied to the parsed hour and minute.
        int offset = (int) ((minutes % mPlayState.minutesPerItem + mPlayState.selectedSecond / 60.0f) * (screenWidth / mPlayState.visibleItemCount) / mPlayState.minutesPerItem);
        linearLayoutManager.scrollToPositionWithOffset(firstPosition, -offset);
    }

    public void selectTime(int position) {
        // The state is updated for the new position first so the adapter receives its new items
        // and visible count.
        mPlayState.update(position);
        mPlaybackAdapter.setData(mPlayState.items, mPlayState.visibleItemCount, position);
        mPlaybackAdapter.notifyDataSetChanged();
    }


    /**
     * 刷新数据
     */
    public void refreshTimeline() {
        mPlayState.refresh();
        mPlaybackAdapter.notifyDataSetChanged();
    }

    /**
     * 寻找最近时间轴录像 赋给mPlayState
     *
     * @return 是否找到
     */
    public final boolean findNearestRecord() {
        //找到录像
        if (AccountInfo.getInstance().recordMap != null && AccountInfo.getInstance().recordMap.containsKey(mPlayState.selectedMinute) &&
                Boolean.TRUE.equals(AccountInfo.getInstance().recordMap.get(mPlayState.selectedMinute))) {
            // An exact record at the selected minute keeps the selection unchanged.
            return true;
        }
        if (AccountInfo.getInstance().recordMap == null) {
            return false;
        }
        boolean isPre = false;
        boolean isNext = false;
        //找距离最近的录像
        int curTime = mPlayState.selectedMinute;
        int pre = curTime;
        int next = curTime + 1;
        pre -= 1;
        // Searches upward for a record while the minute is below the map's size, then downward to
        // minute zero.
        while (next < AccountInfo.getInstance().recordMap.size()) {
            if (Boolean.TRUE.equals(AccountInfo.getInstance().recordMap.get(next))) {
                isNext = true;
                break;
            }
            next++;
        }
        while (pre >= 0) {
            if (Boolean.TRUE.equals(AccountInfo.getInstance().recordMap.get(pre))) {
                isPre = true;
                break;
            }
            pre--;
        }
        if (isPre && isNext) {
            int nextLen = Math.abs(next - mPlayState.selectedMinute);
            int preLen = Math.abs(pre - mPlayState.selectedMinute);
            // A tie goes to the earlier record. Example: selected 100 with records at 97 and 103
            // gives 97, second 0.
            mPlayState.selectedMinute = nextLen >= preLen ? pre : next;
            mPlayState.selectedSecond = 0;
        } else {
            if (isNext) {
                mPlayState.selectedMinute = next;
                mPlayState.selectedSecond = 0;
            } else if (isPre) {
                mPlayState.selectedMinute = pre;
                mPlayState.selectedSecond = 0;
            }
        }
        // When neither search finds a record the selection is left as it was.
        return isPre || isNext;
    }


    /**
     * Client obtains selected time in seconds of one day.
     * 用户获取当天中选择时间的秒数。
     *
     * @return Seconds count.
     */
    public int getSelectedSecondsOfDay() {
        // Example: minute 65 and second 30 give 3930.
        int index = mPlayState.selectedMinute * 60 + mPlayState.selectedSecond;
        return index;
    }

    public PlaybackState getPlayState() {
        return mPlayState;
    }

    /**
     * 点击item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns the tapped item into a minute, after removing half the visible items. Example: 6
        // visible, 10 minutes per item, position 9 gives (9 - 3) * 10 = 60.
        int realPosition = (position - mPlayState.visibleItemCount / 2) * mPlayState.minutesPerItem;
        if (AccountInfo.getInstance().recordMap == null || AccountInfo.getInstance().recordMap.isEmpty()) {
            return;
        }
        // Jumps to the first recorded minute at or after that point; if there is none, nothing
        // changes.
        for (int i = realPosition; i < AccountInfo.getInstance().recordMap.size(); i++) {
            if (AccountInfo.getInstance().recordMap.get(i) != null && AccountInfo.getInstance().recordMap.get(i)) {
                //滚动坐标
                position = i / mPlayState.minutesPerItem;
                int rem = i % mPlayState.minutesPerItem;
                // Pixel offset of minute i inside its item; the same width formula as
                // scrollToTime, without the seconds term.
                int offset = screenWidth / mPlayState.visibleItemCount * rem / mPlayState.minutesPerItem;
                mPlayState.selectedMinute = i;
                mPlayState.selectedSecond = 0;
                linearLayoutManager.scrollToPositionWithOffset(position, -offset);
                notifyTimeSelected();
                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false, so long presses are not consumed.
        return false;
    }

    /**
     * Moves the selection back to midnight and cancels any record image download still pending.
     */
    public void resetPlayState() {
        mPlayState.selectedMinute = 0;
        mPlayState.selectedSecond = 0;
        if (recordImageHandle != 0) {
            FunSDK.CancelDownloadRecordImage(AccountInfo.getInstance().currentDevId, recordImageHandle);
            recordImageHandle = 0;
        }
    }

    public void setController(PlaybackController controller) {
        this.mPlayCtrl = controller;
    }

    public void setListener(PlaybackListener listener) {
        this.mPlaybackListener = listener;
    }

    @Override
    public void initData() {
    }

    public void setSelectedSecond(int sec) {
        mPlayState.selectedSecond = sec;
    }

    /**
     * Calendar months are zero-based, so one is added before formatting.
     */
    public void setDateText(Calendar calendar) {
        dateView.setText(JalaliDate.format(calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH) + 1
                , calendar.get(Calendar.DAY_OF_MONTH)));
    }

    public void updateDate(Calendar calendar, char[][] recordData) {
        // Replaces the date that onScrolled feeds to ToTimeType and the state's record data; the
        // adapter is not notified here.
        mPlayState.date = calendar;
        mPlayState.setRecordData(recordData);
        dateView.setText(JalaliDate.format(calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH) + 1
                , calendar.get(Calendar.DAY_OF_MONTH)));
    }
}

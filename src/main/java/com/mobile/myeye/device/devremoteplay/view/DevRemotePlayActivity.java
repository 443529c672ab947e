/*
 * Plays back recorded video for one or more device channels, or from cloud storage, on a
 * scrollable timeline with a file list, a speed menu, HD/SD stream switching, snapshots, local
 * recording and an optional fish-eye control. Setup runs in onInit, which builds one player per
 * play entry and wires every player and view listener to a single presenter; the presenter then
 * calls back into the view methods here. Replies from the native SDK come back through
 * OnFunSDKResult and the CallBack object, and they start each window's file search.
 * Window-specific requests carry a sequence number equal to the window index plus 10000, and every
 * handler maps it back the same way. Most actions apply to the window that multiWinLayout reports
 * as selected.
 */
package com.mobile.myeye.device.devremoteplay.view;

import timeline.TimelineAdapter;

import app.dialog.ErrorManager;
import app.dialog.LoadingDialogHelper;

import app.dialog.PlaybackSnapshotDialog;
import app.dialog.DialogHelper;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.bean.HandleConfigData;
import com.lib.bean.SystemFunctionBean;
import com.lib.bean.cloudmedia.CloudMediaFileInfoBean;
import com.lib.bean.cloudmedia.CloudMediaFilesBean;
import com.lib.entity.PlayInfo;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.lib.sdk.struct.H264_DVR_FINDINFO;
import com.mobile.myeye.MyEyeApplication;
import com.mobile.myeye.R;
import com.mobile.myeye.base.BaseActivity;
import com.mobile.myeye.dialog.DeviceListDialog;
import com.mobile.myeye.fragment.PlayBackByFileFragment;
import com.mobile.myeye.widget.HorizontalListView;
import com.mobile.myeye.widget.NewMultiWinLayout;
import com.mobile.myeye.widget.SwitchFishEyeView;
import com.ui.controls.XTitleBar;
import com.ui.controls.dialog.ProgressDialogHelper;
import com.xm.device.idr.entity.CallBack;
import com.xm.device.idr.entity.IDRStateResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.util.PreferenceHelper;
import app.util.MediaSaver;
import app.util.JalaliDate;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import callback.DeviceSettingCallback;
import playctrl.ScreenOrientationHelper;

import contract.PlaybackPresenter;
import contract.PlaybackView;
import presenter.PlaybackTimelinePresenter;
import model.PlaybackState;
import player.PlayerBase;
import player.CloudPlayer;
import player.DevicePlayer;
import playerapi.PlayerInterface;
import account.AccountInfo;
import devicetype.DeviceTypeChecker;
import wakeup.DeviceAlarmHelper;
import timeutil.TimeFormatter;
import image.ImageLoader;
import bus.EventBusHelper;

/**
 * Screen that drives the playback UI. It answers the presenter's view callbacks, the date picker,
 * the password dialog and orientation changes, and keeps the players array in step with the
 * presenter's play list.
 */
public class DevRemotePlayActivity extends BaseActivity implements PlaybackView, PlaybackSnapshotDialog.OnDateSelectedListener, DeviceSettingCallback, ScreenOrientationHelper.OrientationListener {

    /**
     * Timeline strip, created in code and inserted behind the other children of fContent. Its
     * scroll position is converted to a play time and back again.
     */
    public HorizontalListView hlv;
    public LinearLayout fileListLayout;
    /**
     * Fragment listing the recorded files. It is searched in parallel with the players and is kept
     * scrolled to the current play time.
     */
    public PlayBackByFileFragment lsf;
    public ScrollView svContent;
    public LinearLayout menuPanel;
    public RelativeLayout previewLayout;
    /**
     * Row shown only when at least one player reports support for the extra stream.
     * onWindowSelected hides it again for windows that lack that support.
     */
    public LinearLayout extTrackLayout;
    public TextView tvDate;
    public TextView hdLabel;
    public ImageButton hdButton;
    public ImageView shotButton;
    public ImageButton speedButton;
    public TimelineAdapter hlvAdapter;
    public PlaybackPresenter mPresenter;
    public ImageView preview;
    public int screenWidth;
    public Calendar calendar;
    public FrameLayout fHead;
    public FrameLayout fContent;
    /**
     * Layout params of the video frame. Portrait mode sets the height from the screen width and
     * landscape mode sets both dimensions to MATCH_PARENT, so the params must be fetched in
     * initPlayback before either layout runs.
     */
    public RelativeLayout.LayoutParams fHeadParams;   	//调节播放画面控件
    /**
     * True while the landscape layout is shown. It decides whether the return button has to
     * restore the portrait layout and whether the system bars follow the controls.
     */
    public boolean fullScreen;
    public TextView tvTimeMini;  //全屏模式下的时间
    public XTitleBar titleBar;
    /**
     * Sequence number, window index plus 10000, of the login that last failed. onPasswordEntered
     * uses it to search files again for that same window.
     */
    public int lastSeq;
    public DeviceListDialog dialog;
    public NewMultiWinLayout multiWinLayout;

    /**
     * Path of the last snapshot or recording offered in the preview. It is cleared once saved to
     * the gallery, so a second tap on the preview saves nothing.
     */
    public String lastCapturePath;
    public ImageView helpButton;
    public SwitchFishEyeView fishEyeView;
    /**
     * One player per visible window, indexed by window position. switchWindowMode replaces the
     * whole array, so callers must never keep a reference to an old element.
     */
    public PlayerBase[] mediaPlayers;
    public FrameLayout.LayoutParams fishEyeParams;
    public WindowManager.LayoutParams lp;
    public ScreenOrientationHelper orientationHelper;

    /**
     * Read once from the intent. It selects cloud players instead of device players, hides the
     * device file list and skips the sleep-device wake-up.
     */
    public boolean isCloud;

    public SettingsRotationObserver rotationObserver;

    /**
     * Reads the system auto-rotate switch and returns 1 when it is on. When the setting cannot be
     * found it returns 0, so the screen is treated as portrait-locked.
     */
    private int getAutoRotateSetting() {
        int autoRotation = 0;
        try {
            autoRotation = Settings.System.getInt(getApplicationContext()
                    .getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoRotation;
    }

    /**
     * Set in onStop and never reset in the code shown here.
     */
    public boolean stopped;

    /**
     * When true, onDestroy puts a sleeping device back to sleep and logs out. This only applies
     * when a wake-up helper exists.
     */
    public boolean destroySleepDev;
    public List<PlayInfo> playInfoList;
    /**
     * Main-thread handler used as the recording stopwatch, and also as the handler for the
     * rotation observer.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 111) {
                // 录像时长计时
                int time = (int) mediaPlayers[multiWinLayout.getSelectedId()].getRecordDuration();
                mediaPlayers[multiWinLayout.getSelectedId()].setRecordDuration(time + 1000);

                handler.sendEmptyMessageDelayed(111, 1000);
            }
        }
    };

    public TextView tvDateMiniShadow;

    public HashMap extraMap;
    /**
     * Receives the outcome of waking a sleeping device. Only after a successful wake-up does it
     * send the per-window capability queries that initPlayback skipped, and those replies start
     * the file search.
     */
    public CallBack callBack = new CallBack() {

        // On true, sends both capability queries for every player, using the window index as the
        // sequence number so OnFunSDKResult can find the player again. On false, nothing happens
        // and no file search starts.
        public void handleResult(Boolean b) {
            if (b) {
                if (mediaPlayers != null) {
                    for (int i = 0; i < mediaPlayers.length; i++) {
                        FunSDK.DevCmdGeneral(getHandleId(), mediaPlayers[i].getDevId(), 1360, "SupportExtRecord", -1, 5000, null, 1, i);
                        FunSDK.DevGetConfigByJson(getHandleId(), mediaPlayers[i].getDevId(), "SystemFunction", 0x1000, -1, 5000, i);
                    }
                }
            }

        }


        @Override
        public void onSuccess(Object data) {
            // The wake-up counts as successful only when the result data equals the Integer 1; any
            // other value, including null, gives false.
            handleResult(Integer.valueOf(1).equals(data));
        }

        @Override
        public void onError(Message msg, MsgContent ex) {
            LoadingDialogHelper.dismiss();
            int errId = msg.arg1;
            if (errId == FunSDK.ERR_PWD || errId == -11318) {
                showRetryDialog(msg, 2);
            } else if (errId == FunSDK.ERR_USER) {
                showRetryDialog(msg, 3);
            } else {
                finish();
            }
        }

        @Override
        public void onFail(int errId) {
            // Only failure code 3 closes the screen; other codes leave it open with nothing
            // playing.
            if (errId == 3) {
                finish();
            }
        }

        @Override
        public void onStartWakeUp() {

        }
    };

    @Override
    public void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_remote_play);
        useDefaultSetup = false;
        calendar = Calendar.getInstance();
        initViews();

        if (getIntent() == null) {
            finish();
            return;
        }
        isCloud = getIntent().getBooleanExtra("isCloud", false);
        SDBDeviceInfo deviceInfo = AccountInfo.getInstance().getDeviceInfo(AccountInfo.getInstance().currentDevId);
        // A wake-up is needed only for local playback of a known device whose type is a sleep
        // device. Cloud playback and unknown devices go straight to file search.
        if (!isCloud && deviceInfo != null && DeviceTypeChecker.isSleepDevice(deviceInfo.st_7_nType)) {
            alarmHelper = new DeviceAlarmHelper(this, DeviceTypeChecker.TYPE_SLEEPING, deviceInfo.getSN());
        }
        initPlayback();
        if (alarmHelper != null) {
            alarmHelper.wakeUp(callBack);
        }
    }


    /**
     * Present only for sleeping devices. Every use of it is null-checked, except onWakeUpConfirm,
     * which is reached only from the retry dialog opened by callBack.
     */
    public DeviceAlarmHelper alarmHelper;

    /**
     * Builds the playback state from the intent. It sets the date, picks the channel, creates the
     * presenter and one player per play entry, then hooks the timeline and file list to the
     * presenter. Cloud players start searching at once. Device players wait for the
     * SupportExtRecord reply, or for the wake-up to finish first.
     */
    private void initPlayback() {
        destroySleepDev = getIntent().getBooleanExtra("is_activity_destroy_sleep_dev", false);
        orientationHelper = new ScreenOrientationHelper(this);
        orientationHelper.setListener(this);
        orientationHelper.setAutoHide(true);
        orientationHelper.bindView(findViewById(R.id.rl_playback_fullscreen_menu), 3);
        // The observer shares the activity's handler so that its onChange callbacks run on the
        // main thread.
        rotationObserver = new SettingsRotationObserver(handler);
        // 时间初始化
        int year = getIntent().getIntExtra("year", calendar.get(Calendar.YEAR));
        int month = getIntent().getIntExtra("month", calendar.get(Calendar.MONTH));
        int day = getIntent().getIntExtra("day", calendar.get(Calendar.DAY_OF_MONTH));
        int hour = getIntent().getIntExtra("hour", calendar.get(Calendar.HOUR_OF_DAY));
        int min = getIntent().getIntExtra("min", calendar.get(Calendar.MINUTE));
        int second = getIntent().getIntExtra("sec", calendar.get(Calendar.SECOND));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, second);

        // 传入设备信息
        String mDevId = getIntent().getStringExtra("devId");
        int channel = getIntent().getIntExtra("chn", -1);
        if (isCloud) {
            String sTitle;
            // Pads single-digit channel numbers. Channel 0 gives "CH-01", channel 8 gives "CH-09"
            // and channel 9 gives "CH-10".
            if (channel < 9)
                sTitle = FunSDK.TS("CloudVideo") + "-CH-0" + (channel + 1);
            else
                sTitle = FunSDK.TS("CloudVideo") + "-CH-" + (channel + 1);
            titleBar.setTitleText(sTitle);
        }
        playInfoList = new ArrayList<>();
        // An intent that names both a device and a channel also overwrites the shared current
        // device and channel. Without both, the shared values are used unchanged.
        if (mDevId != null && channel != -1) {
            AccountInfo.getInstance().currentDevId = mDevId;
            AccountInfo.getInstance().currentChannel = channel;
            playInfoList.add(new PlayInfo(channel, mDevId));
        } else {
            playInfoList.add(new PlayInfo(AccountInfo.getInstance().currentChannel, AccountInfo.getInstance().currentDevId));
        }
        //创建播放模型器
        String playbackFile = getIntent().getStringExtra("startTime");
        mPresenter = new PlaybackTimelinePresenter(playbackFile, this, calendar, playInfoList);
        // 注册滚动监听器
        hlv.setOnScrollListener((PlaybackTimelinePresenter) mPresenter);
        dialog.setPresenter(mPresenter);
        mPresenter.start();

        //初始化日期显示
        tvDate.setText(JalaliDate.format(mPresenter.getCalendar().get(Calendar.YEAR), mPresenter.getCalendar().get(Calendar.MONTH) + 1, mPresenter.getCalendar().get(Calendar.DAY_OF_MONTH)));
        tvDateMiniShadow.setText(tvDate.getText());
        // getViewCount maps 1 entry to a single window and 2 to 4 entries to a four-window grid.
        multiWinLayout.setViewCount(getViewCount(mPresenter.getCount()));
        multiWinLayout.setMultiWinClickListener(mPresenter);
        // The players array is sized by the presenter's count, while the loop below fills slots
        // from getPlayInfos(). Slots the loop does not reach stay null.
        mediaPlayers = new PlayerBase[mPresenter.getCount()];
        List<PlayInfo> diffChannel = mPresenter.getPlayInfos();
        if (diffChannel != null && diffChannel.size() > 0) {
            // 搜索录像数据
            LoadingDialogHelper.init(this);

            showLoading(true, FunSDK.TS("Search_File"));

            for (int i = 0; i < diffChannel.size(); i++) {
                // Search descriptor for the chosen day with stream type 0. The month is one-based
                // here.
                H264_DVR_FINDINFO info = new H264_DVR_FINDINFO();
                info.st_2_startTime.st_0_dwYear = mPresenter.getCalendar().get(Calendar.YEAR);
                info.st_2_startTime.st_1_dwMonth = mPresenter.getCalendar().get(Calendar.MONTH) + 1;
                info.st_2_startTime.st_2_dwDay = mPresenter.getCalendar().get(Calendar.DATE);
                info.st_6_StreamType = 0;
                info.st_0_nChannelN0 = diffChannel.get(i).getChannel();
                if (isCloud) {
                    lsf.initCloud(diffChannel.get(i).getDevId(), diffChannel.get(i).getChannel(), 1);
                    mediaPlayers[i] = new CloudPlayer(this, 1, new CloudMediaFilesBean(calendar), diffChannel.get(i).getDevId(), diffChannel.get(i).getChannel());
                    // Cloud players search immediately. Device players search only after the
                    // SupportExtRecord reply, which also decides their stream type first.
                    refreshPlayer(i);
                } else {
                    mediaPlayers[i] = new DevicePlayer(this, 1, null, info, diffChannel.get(i).getDevId(), diffChannel.get(i).getChannel());
                    // With a wake-up helper these queries are sent from callBack after the device
                    // wakes. Sending them now could reach a device that is still asleep.
                    if (alarmHelper == null) {
                        FunSDK.DevCmdGeneral(getHandleId(), mediaPlayers[i].getDevId(), 1360, "SupportExtRecord", -1, 5000, null, 1, i);
                        FunSDK.DevGetConfigByJson(getHandleId(), mediaPlayers[i].getDevId(), "SystemFunction", 0x1000, -1, 5000, i);
                    }
                }
                mediaPlayers[i].setOnPlayStateListener(mPresenter);
                mediaPlayers[i].setOnFileSearchListener(mPresenter);
                mediaPlayers[i].setOnTimeListener(mPresenter);
                mediaPlayers[i].setOnRecordListener(mPresenter);
                mediaPlayers[i].setOnErrorListener(mPresenter);
            }
        }
        multiWinLayout.initPlayers(mediaPlayers);
        multiWinLayout.setOnMultiWndListener(mPresenter);
        multiWinLayout.setOnPageChangeListener(mPresenter);

        //初始化时间轴
        hlvAdapter = new TimelineAdapter(this, mPresenter.getModel().timeData, screenWidth, mPresenter.getModel().cellCount, mPresenter.getModel().unitMinutes, isCloud);
        hlv.setAdapter(hlvAdapter);
        hlv.setScrollParameter(mPresenter.getScrollParameter());
        lsf.setOnFileClickListener(mPresenter);
        lsf.setOnFileSelectListener(mPresenter);

        fHeadParams = (RelativeLayout.LayoutParams) fHead.getLayoutParams();
        // Keeps the video frame's proportions fixed in portrait. For example, a 1080-pixel-wide
        // screen gives a height of 1080 / 1.7778 = 607 pixels.
        fHeadParams.height = (int) ((screenWidth) / 1.7777777777777778f);
        titleBar.setTitleIconVisible(!isCloud);
        titleBar.setTitleMarginEnd(isCloud ? 50 : 10);
        titleBar.setIvTitleRightResId(R.drawable.icon_contrast);
    }

    /**
     * Measures the screen width used by all timeline maths, caches the window attributes for the
     * brightness change, and binds the views. Every click not handled by an anonymous listener is
     * sent to this activity and ends up in onViewClicked.
     */
    private void initViews() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;

        lp = getWindow().getAttributes();

        titleBar = findViewById(R.id.remote_title);
        multiWinLayout = findViewById(R.id.multiWinLayout);
        // Toggles between a single window (mode 1) and a four-window grid (mode 4). The fish-eye
        // control is removed in the grid and shown again in single-window mode.
        titleBar.setIvTitleRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter.getScreenMode() == 1) {
                    switchWindowMode(mPresenter.getPlayInfos(), 4);
                    titleBar.setIvTitleRightResId(R.drawable.icon_screen_quarter);
                    mPresenter.setScreenMode(4);
                    hideFishEye();
                } else {
                    switchWindowMode(mPresenter.getPlayInfos(), 1);
                    titleBar.setIvTitleRightResId(R.drawable.icon_contrast);
                    mPresenter.setScreenMode(1);
                    refreshFishEye();
                }
            }
        });

        fContent = findViewById(R.id.fra_video);
        tvDateMiniShadow = findViewById(R.id.tv_mini_date_shadow);
        tvDateMiniShadow.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvDateMiniShadow.getPaint().setAntiAlias(true);//抗锯齿

        fHead = findViewById(R.id.frag_head);
        tvTimeMini = findViewById(R.id.tv_mini_time);
        tvTimeMini.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvTimeMini.getPaint().setAntiAlias(true);//抗锯齿

        menuPanel = findViewById(R.id.ly_speed_menu);

        // The timeline is added at index 0 so it sits beneath the other children of fContent.
        hlv = new HorizontalListView(this, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        hlv.setLayoutParams(params);
        fContent.addView(hlv, 0);

        dialog = new DeviceListDialog();

        speedButton = findViewById(R.id.ib_speed_control);

        fileListLayout = findViewById(R.id.file_list_layout);
        lsf = (PlayBackByFileFragment) getSupportFragmentManager().findFragmentById(R.id.playback_list_fragment);

        svContent = findViewById(R.id.sv_content);
        extTrackLayout = findViewById(R.id.ll_ext_track);

        hdButton = findViewById(R.id.ib_hd);
        hdLabel = findViewById(R.id.tv_hd);
        helpButton = findViewById(R.id.iv_help);
        shotButton = findViewById(R.id.iv_shot);

        tvDate = findViewById(R.id.tv_date);
        previewLayout = findViewById(R.id.rl_shot);
        preview = findViewById(R.id.iv_shot_preview);
        previewLayout.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        shotButton.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        findViewById(R.id.iv_fullscreen_return).setOnClickListener(this);
        tvDateMiniShadow.setOnClickListener(this);
        findViewById(R.id.iv_fullscreen_play).setOnClickListener(this);
        findViewById(R.id.iv_fullscreen_voice).setOnClickListener(this);
        findViewById(R.id.iv_fullscreen_capture).setOnClickListener(this);
        findViewById(R.id.iv_fullscreen_record).setOnClickListener(this);
        findViewById(R.id.iv_record).setOnClickListener(this);
        findViewById(R.id.iv_capture).setOnClickListener(this);
        findViewById(R.id.iv_play).setOnClickListener(this);
        findViewById(R.id.ib_speed_control).setOnClickListener(this);
        findViewById(R.id.iv_voice).setOnClickListener(this);
        findViewById(R.id.ib_hd).setOnClickListener(this);
        findViewById(R.id.tv_hd).setOnClickListener(this);
        findViewById(R.id.iv_full).setOnClickListener(this);
        findViewById(R.id.iv_zip).setOnClickListener(this);
        findViewById(R.id.tv_speed_n_3).setOnClickListener(this);
        findViewById(R.id.tv_speed_n_2).setOnClickListener(this);
        findViewById(R.id.tv_speed_n_1).setOnClickListener(this);

        findViewById(R.id.tv_speed_0).setOnClickListener(this);
        findViewById(R.id.tv_speed_1).setOnClickListener(this);
        findViewById(R.id.tv_speed_2).setOnClickListener(this);
        findViewById(R.id.tv_speed_3).setOnClickListener(this);

        titleBar.setLeftClick(new XTitleBar.OnBackClickListener() {
            @Override
            public void onBackClick() {
                finish();
            }
        });

        // Forces landscape at once. If auto-rotate is on, the request returns to sensor
        // orientation after 3 seconds, so turning the phone back can undo it. If auto-rotate is
        // off, the screen stays landscape until the return button is pressed.
        titleBar.setRightIvClick(new XTitleBar.OnRightClickListener() {
            @Override
            public void onRightClick() {
                //横屏幕
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (getAutoRotateSetting() == 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 3000);
                }
            }
        });
    }


    @Override
    public void onViewClicked(int id) {
        switch (id) {
            case R.id.iv_capture:
            case R.id.iv_fullscreen_capture: {
                String currentId = mediaPlayers[multiWinLayout.getSelectedId()].getDevId();
                // The progress dialog appears only when the capture call returns a value. It is
                // dismissed in onSnapshotSaved.
                if (mediaPlayers[multiWinLayout.getSelectedId()].capture(0, MyEyeApplication.getCapturePath(currentId)) != null) {
                    ProgressDialogHelper.getInstance(this).show();
                }
                break;
            }
            case R.id.iv_play:
            case R.id.iv_fullscreen_play:
                // Without timeline data there is nothing to play, so the button does nothing. Any
                // recording is stopped before pausing, because pausing and recording cannot run
                // together here.
                if (!mPresenter.getModel().hasData) {
                    return;
                }
                stopRecording(multiWinLayout.getSelectedId());
                // When pause or resume succeeds, the icons follow the new state, and sound is
                // closed on pause. When it fails, play restarts from the reset play time through
                // seekToNow.
                if (mediaPlayers[multiWinLayout.getSelectedId()].pauseOrResume(0)) {
                    if (mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) == PlayerBase.STATE_PAUSED) {
                        if (mediaPlayers[multiWinLayout.getSelectedId()].isSoundOpen(0)) {
                            mediaPlayers[multiWinLayout.getSelectedId()].closeSound(0);
                            setImageRes(R.id.iv_voice, R.drawable.icon_voice_close);
                            setImageRes(R.id.iv_fullscreen_voice, R.drawable.icon_fullscreen_voice_close);
                        }
                        setPlayIcons(false);
                        break;
                    }
                    setPlayIcons(true);
                    break;
                }
                mPresenter.getModel().resetPlayTime();
                seekToNow();
                break;
            case R.id.ib_speed_control:
                if (menuPanel.getVisibility() == View.GONE) {
                    menuPanel.setVisibility(View.VISIBLE);
                } else {
                    menuPanel.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_fullscreen_return:
                //竖屏幕
                if (fullScreen) {
                    showPortraitLayout();
                }
                if (AppUtils.isLandscape(this)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (getAutoRotateSetting() == 1) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }, 3000);
                }
                break;
            case R.id.iv_shot:
            case R.id.tv_mini_date_shadow:
            case R.id.tv_date: {
                // The NVR/DVR flag is stored per device under the key "is_nvr_or_dvr" plus the
                // device id. It defaults to false when the key is absent.
                boolean isNVRProduct = PreferenceHelper.getInstance(this).getBoolean("is_nvr_or_dvr" + AccountInfo.getInstance().currentDevId, false);
                PlaybackSnapshotDialog dialog = new PlaybackSnapshotDialog(this, mPresenter.getCalendar(), "h264", isCloud ? 1 : 0,
                        mediaPlayers[multiWinLayout.getSelectedId()].getStreamType(), isNVRProduct, AccountInfo.getInstance().currentChannel);
                dialog.setOnDateSelectedListener(this);
                dialog.showDialog();
                break;
            }
            case R.id.iv_full: {
                PlaybackState model = mPresenter.getModel();
                // Zooming in is allowed only from the 60-minute scale to the 10-minute scale.
                // updateTimeUi then scrolls back to the same play time, because the pixel position
                // changes with the scale.
                if (model.timeData.size() == 0) {
                    return;
                }
                if (model.unitMinutes == 60) {
                    setTimeScale(10);
                    updateTimeUi(model.getPlaySeconds());
                }
                break;
            }
            // The mirror of the zoom-in case: it switches from 10 to 60 minutes and keeps the play
            // position.
            case R.id.iv_zip: {  //缩略视图 时间缩放
                PlaybackState model = mPresenter.getModel();
                if (model.timeData.size() == 0) {
                    return;
                }
                if (model.unitMinutes == 10) {
                    setTimeScale(60);
                    updateTimeUi(model.getPlaySeconds());
                }
                break;
            }
            case R.id.iv_help: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View helpDialog = View.inflate(this, R.layout.dialog_help, null);
                BaseActivity.setupViewGroup((ViewGroup) helpDialog);
                builder.setView(helpDialog);
                AlertDialog alertDialog = builder.create();
                helpDialog.findViewById(R.id.iv_dia_close)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                            }
                        });
                alertDialog.show();
                break;
            }
            // Speed indices run from -3 (slowest) to 3 (fastest), with 0 as normal. Each choice
            // also updates the button icon and closes the menu.
            case R.id.tv_speed_n_1:
                setSpeed(-1);
                speedButton.setImageResource(R.drawable.play_back_very_menu_mini1);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.tv_speed_n_2:
                setSpeed(-2);
                speedButton.setImageResource(R.drawable.play_back_very_menu_mini2);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.tv_speed_n_3:
                setSpeed(-3);
                speedButton.setImageResource(R.drawable.play_back_very_menu_mini3);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.tv_speed_0:
                setSpeed(0);
                speedButton.setImageResource(R.drawable.play_back_menu_normal);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.tv_speed_1:
                setSpeed(1);
                speedButton.setImageResource(R.drawable.play_back_menu_quick1);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.tv_speed_2:
                setSpeed(2);
                speedButton.setImageResource(R.drawable.play_back_menu_quick2);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.tv_speed_3:
                setSpeed(3);
                speedButton.setImageResource(R.drawable.play_back_menu_quick3);
                menuPanel.setVisibility(View.GONE);
                break;
            case R.id.ib_hd:
            case R.id.tv_hd:
                //顺便停止下录像 暂时强处理
                stopRecording(multiWinLayout.getSelectedId());
                if (mediaPlayers[multiWinLayout.getSelectedId()].getStreamType() == 1) {
                    //主码流
                    mediaPlayers[multiWinLayout.getSelectedId()].setStreamType(0);
                    hdButton.setImageResource(R.drawable.icon_hd_click);
                    hdLabel.setText(FunSDK.TS("TR_HD"));
                } else {
                    mediaPlayers[multiWinLayout.getSelectedId()].setStreamType(1);
                    hdButton.setImageResource(R.drawable.icon_hd_un_click);
                    hdLabel.setText(FunSDK.TS("TR_SD"));
                }
                mediaPlayers[multiWinLayout.getSelectedId()].resetStream();
                showLoading(true, FunSDK.TS("Search_File"));
                refreshPlayer(multiWinLayout.getSelectedId());
                mPresenter.getModel().minute = 0;
                mPresenter.getModel().second = 0;
                setSpeed(0);
                speedButton.setImageResource(R.drawable.play_back_menu_normal);

                break;
            case R.id.iv_record:
            case R.id.iv_fullscreen_record:
                toggleRecording();
                break;
            case R.id.iv_shot_preview:
            case R.id.rl_shot:
            case R.id.tv_shot_tip:
                //存入系统相册
                if (lastCapturePath != null) {
                    // The file type is judged only by the ".jpg" suffix, so every other path is
                    // saved as a video.
                    if (lastCapturePath.endsWith(".jpg")) {
                        MediaSaver.getInstance(this).saveImage(lastCapturePath);
                    } else {
                        MediaSaver.getInstance(this).saveVideo(lastCapturePath);
                    }
                    lastCapturePath = null;
                }
                break;
            case R.id.iv_voice:
            case R.id.iv_fullscreen_voice:
                // Sound can be toggled only while the player is playing. In any other state a
                // toast is shown and the icons stay unchanged.
                if (mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) != PlayerBase.STATE_PLAYING) {
                    Toast.makeText(this, FunSDK.TS("TR_Need_Video_Play_Can_Operation"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mediaPlayers[multiWinLayout.getSelectedId()].isSoundOpen(0)) {
                    mediaPlayers[multiWinLayout.getSelectedId()].closeSound(0);
                    setImageRes(R.id.iv_voice, R.drawable.icon_voice_close);
                    setImageRes(R.id.iv_fullscreen_voice, R.drawable.icon_fullscreen_voice_close);
                    break;
                }
                mediaPlayers[multiWinLayout.getSelectedId()].openSound(0);
                setImageRes(R.id.iv_voice, R.drawable.icon_voice_open);
                setImageRes(R.id.iv_fullscreen_voice, R.drawable.icon_fullscreen_voice_open);
                break;
            default:
                break;
        }
    }

    /**
     * 录像
     */
    private void toggleRecording() {
        // Stopping a recording shorter than 4000 ms is refused with a toast, and the recording
        // keeps running. For example, a recording of 3000 ms keeps going until a later tap.
        if (mediaPlayers[multiWinLayout.getSelectedId()].isRecording(0)) {
            // 已经开始录像
            if (mediaPlayers[multiWinLayout.getSelectedId()].getRecordDuration() < 4 * 1000) {
                Toast.makeText(this, FunSDK.TS("Record_Time_Too_Short"), Toast.LENGTH_SHORT).show();
                return;
            }
            mediaPlayers[multiWinLayout.getSelectedId()].setRecordTiming(false);
            handler.removeMessages(111);
            stopRecording(multiWinLayout.getSelectedId());
            orientationHelper.setAutoHide(true);
        } else {
            // 开始录像
            // 先确认码流的播放状态
            if (mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) == PlayerBase.STATE_PLAYING) {
                String currentId = mediaPlayers[multiWinLayout.getSelectedId()].getDevId();
                // 保存文件路径
                if (mediaPlayers[multiWinLayout.getSelectedId()].startRecord(0, MyEyeApplication.getRecordPath(currentId))) {
                    // 监测录像时长是否少于4秒
                    mediaPlayers[multiWinLayout.getSelectedId()].setRecordTiming(true);
                    handler.sendEmptyMessageDelayed(111, 1000);
                    orientationHelper.setAutoHide(false);
                }
            } else if (mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) == PlayerBase.STATE_PAUSED) {
                Toast.makeText(this, FunSDK.TS("record_failure_pause"), Toast.LENGTH_SHORT).show();
            } else if ((mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0)) != PlayerBase.STATE_PLAYING) {
                Toast.makeText(this, FunSDK.TS("waiting_buffering"), Toast.LENGTH_SHORT).show();
            }
        }
        // Runs on every path, so the buttons reflect whatever state the player ended in.
        updateRecordButtons(mediaPlayers[multiWinLayout.getSelectedId()]);
    }

    @Override
    public void onDevLoginError(Message msg, MsgContent msgContent) {
        int errId = msg.arg1;
        if (errId != FunSDK.ERR_PWD && errId != -11318) {
            if (errId == FunSDK.ERR_USER) {
                PlayInfo info = mPresenter.getPlayInfos().get(msgContent.seq - 10000);
                SDBDeviceInfo deviceInfo = AccountInfo.getInstance().getDeviceInfo(info.getDevId());
                if (deviceInfo == null) {
                    return;
                }
                lastSeq = msgContent.seq;
                DialogHelper.showDevicePasswordDialog(this, deviceInfo, msg.what, this, false, 3);
            } else {
                ErrorManager.getInstance().showError(msg.what, msg.arg1, msgContent.str, true);
            }
        } else {
            PlayInfo info = mPresenter.getPlayInfos().get(msgContent.seq - 10000);
            SDBDeviceInfo deviceInfo = AccountInfo.getInstance().getDeviceInfo(info.getDevId());
            if (deviceInfo == null) {
                return;
            }
            lastSeq = msgContent.seq;
            // Whether the dialog offers the extra verification option depends on a per-device
            // value stored under the device MAC: 1 or any value above 2 turns it on, while the
            // default -1, 0 and 2 leave it off.
            DialogHelper.showDevicePasswordDialog(this, deviceInfo, msg.what, this,
                    PreferenceHelper.getInstance(this).getInt(com.basic.BytesUtils.bytesToString(deviceInfo.st_0_Devmac) + "QuestionORVerifyQRCode", -1) == 1
                            || PreferenceHelper.getInstance(this).getInt(com.basic.BytesUtils.bytesToString(deviceInfo.st_0_Devmac) + "QuestionORVerifyQRCode", -1) > 2,
                    2);
        }
    }

    @Override
    public void pausePlayers() {
        for (PlayerBase player : mediaPlayers) {
            if (player.getPlayState(0) == PlayerBase.STATE_PLAYING) {
                player.pauseOrResume(0);
            }
        }
    }

    @Override
    public void onPasswordEntered(int what, String sn) {
        if (alarmHelper != null) {
            alarmHelper.wakeUp(callBack);
        } else {
            int[] times = new int[3];
            times[0] = calendar.get(Calendar.YEAR);
            times[1] = calendar.get(Calendar.MONTH) + 1;
            times[2] = calendar.get(Calendar.DATE);
            mediaPlayers[lastSeq - 10000].searchFiles(times, lastSeq);
        }
    }

    @Override
    public void onTimelineScrollStart() {
        if (lsf != null) {
            lsf.cancelAutoScroll();
        }
        svContent.setSmoothScrollingEnabled(true);
    }

    @Override
    public void onTimelineScrolling() {
        PlaybackState m = mPresenter.getModel();
        if (hlv.getChildCount() == 0)
            return;
        // Marks the presenter as scrolling, so onFileInfoReceived stops moving the timeline while
        // the user is dragging it.
        mPresenter.setScrolling(true);
        int selectTime = hlv.getFirstVisiblePosition();
        //当前的分割线开始在屏幕上的位置偏移量
        int offsetPixsOfScreen = hlv.getChildAt(0).getLeft() * -1;
        int scale = m.cellCount;
        //得到时间轴位置的偏移像素
        offsetPixsOfScreen *= scale;
        //当前的分割线开始在屏幕上的时间偏移量(以秒为单位)
        int offsetSeconds = offsetPixsOfScreen * m.unitMinutes * 60 / (screenWidth);
        int minute = offsetSeconds / 60;
        int second = offsetSeconds % 60;
        m.minute = selectTime * m.unitMinutes + minute;
        m.second = second;
        tvTimeMini.setText(TimeFormatter.formatTime(m.getPlaySeconds()));
    }


    @Override
    public void onTimelineScrolled() {
        PlaybackState m = mPresenter.getModel();
        if (hlv.getChildCount() == 0)
            return;
        if (!m.hasData)
            return;
        int selectTime = hlv.getFirstVisiblePosition();
        //当前的分割线开始在屏幕上的位置偏移量
        int offsetPixsOfScreen = hlv.getChildAt(0).getLeft() * -1;
        int scale = m.cellCount;
        //得到时间轴位置的偏移像素
        offsetPixsOfScreen *= scale;
        //当前的分割线开始在屏幕上的时间偏移量(以秒为单位)
        int offsetSeconds = offsetPixsOfScreen * m.unitMinutes * 60 / (screenWidth);
        int minute = offsetSeconds / 60;

        m.minute = selectTime * m.unitMinutes + minute;
        m.second = offsetSeconds % 60;

        if (lsf != null) {
            int[] startTimes = new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE), 0, 0, 0};
            lsf.scrollToTime(FunSDK.ToTimeType(startTimes) + m.getPlaySeconds());
        }
        svContent.setSmoothScrollingEnabled(false);
    }

    /**
     * One-shot flag that makes the next onTimelineSeek return without seeking. onFileListUpdated
     * sets it after seeking cloud playback itself.
     */
    public boolean suppressSeek;

    @Override
    public void onTimelineSeek(int seq) {
        if (suppressSeek) {
            suppressSeek = false;
            return;
        }
        Calendar calendar = mPresenter.getCalendar();
        PlaybackState m = mPresenter.getModel();
        int[] startTimes = new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), 0, 0, 0};
        if (mPresenter.getStartTime() != null) {
            startTimes[3] = calendar.get(Calendar.HOUR_OF_DAY);
            startTimes[4] = calendar.get(Calendar.MINUTE);
            startTimes[5] = calendar.get(Calendar.SECOND);
        }
        int endTimes = FunSDK.ToTimeType(startTimes) + m.getPlaySeconds();


        for (int i = 0; i < mediaPlayers.length; i++) {
            if (seq == i + 10000) {
                mediaPlayers[i].seekToTime(m.getPlaySeconds(), endTimes);
            }
        }
        updateTimeUi(m.getPlaySeconds());


    }

    @Override
    public void onDateSelected(int position, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        if (mPresenter.getCalendar().get(Calendar.YEAR) != year
                || mPresenter.getCalendar().get(Calendar.MONTH) != month
                || mPresenter.getCalendar().get(Calendar.DATE) != day) {
            // 停止录像
            stopRecording(multiWinLayout.getSelectedId());

            mediaPlayers[multiWinLayout.getSelectedId()].stopMedia(0);
            // 监测时间发生改变
            mPresenter.getCalendar().set(year, month, day);
            tvDate.setText(JalaliDate.format(year, month + 1, day));
            tvDateMiniShadow.setText(tvDate.getText());
            reloadFiles();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setFishEyeMode(1);
            mPresenter.sendMessageDelayed(2, 1000);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)// 竖屏
        {
            showPortraitLayout();
        } else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)// 横屏
        {
            showLandscapeLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the title bar, menus and file list again and restores the proportional video height.
     * It also clears the fullscreen flag, puts the fish-eye control back at the bottom and keeps
     * the controls visible. On API 35 and later the navigation bar colour and system bars are
     * restored as well.
     */
    private void showPortraitLayout() {
        if (Build.VERSION.SDK_INT >= 35) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.color_bottom_nav));
            showSystemBars();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.iv_fullscreen_return).setVisibility(View.GONE);
        findViewById(R.id.rl_playback_fullscreen_menu).setVisibility(View.GONE);
        titleBar.setVisibility(View.VISIBLE);
        findViewById(R.id.sv_content).setVisibility(View.VISIBLE);
        findViewById(R.id.linear_half_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_playback_bottom).setVisibility(View.VISIBLE);
        fHeadParams.height = (int) ((screenWidth) / 1.7777777777777778f);
        fHeadParams.width = screenWidth;
        setFishEyeMode(1);
        fullScreen = false;
        orientationHelper.isLandscape = false;
        orientationHelper.show();
    }

    /**
     * Hides every portrait panel, including the speed menu, and fills the screen with the video.
     * Controls are then hidden, with auto-hide enabled; on API 35 and later the system bars are
     * hidden too.
     */
    private void showLandscapeLayout() {
        if (Build.VERSION.SDK_INT >= 35) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            hideSystemBars();
        }
        findViewById(R.id.iv_fullscreen_return).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_playback_fullscreen_menu).setVisibility(View.VISIBLE);
        titleBar.setVisibility(View.GONE);
        findViewById(R.id.sv_content).setVisibility(View.GONE);
        findViewById(R.id.linear_half_menu).setVisibility(View.GONE);
        findViewById(R.id.ll_playback_bottom).setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
        fHeadParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        fHeadParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullScreen = true;
        orientationHelper.isLandscape = true;
        orientationHelper.hide(false, 10);
        orientationHelper.setAutoHide(true);
    }


    /**
     * A recording is kept when the player is no longer playing or has run for at least 4000 ms.
     * For example, a playing window stopped at 2000 ms passes false to stopRecord. The buttons are
     * reset only when the window is the selected one, while the presenter is told about every
     * stop.
     */
    private void stopRecording(int windowId) {
        boolean recordTimeSufficient = mediaPlayers[windowId].getPlayState(0) != PlayerBase.STATE_PLAYING
                || mediaPlayers[windowId].getRecordDuration() >= 1000 * 4;
        mediaPlayers[windowId].stopRecord(recordTimeSufficient);
        mediaPlayers[windowId].setRecordTiming(false);

        // 重置界面
        handler.removeMessages(111);
        if (windowId == multiWinLayout.getSelectedId()) {
            setBackgroundRes(R.id.iv_record, R.drawable.icon_record_click);
            setImageRes(R.id.iv_fullscreen_record, R.drawable.icon_record_un_click);
            orientationHelper.setAutoHide(true);
        }
        mPresenter.onRecordStopped(windowId, multiWinLayout.getSelectedId(), false);
    }

    /**
     * 根据录像状态，设置录像按钮状态
     */
    private void updateRecordButtons(PlayerInterface player) {
        // Chooses the record button images from the player's current recording state.
        if (player.isRecording(0)) {
            setBackgroundRes(R.id.iv_record, R.drawable.icon_recording);
            setImageRes(R.id.iv_fullscreen_record, R.drawable.icon_recording_un);
        } else {
            setBackgroundRes(R.id.iv_record, R.drawable.icon_record_click);
            setImageRes(R.id.iv_fullscreen_record, R.drawable.icon_record_un_click);
        }
    }

    @Override
    public void onResume() {
        Log.e("dbg", "DevRemoteActivity onResume");
        super.onResume();

        //检测自动旋转状态
        rotationObserver.startObserving();
        if (getAutoRotateSetting() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        AccountInfo.getInstance().refresh();
        // 恢复暂停的播放
        for (int i = 0; i < mediaPlayers.length; i++) {
            PlayerBase player = mediaPlayers[i];
            if (player.getPlayState(0) == PlayerBase.STATE_PAUSED) {
                if (player.isRecording(0)) {
                    // 先停止录像
                    stopRecording(i);
                }
                player.pauseOrResume(0);
            }
        }

        if (multiWinLayout.isSingleWnd() && fishEyeView != null) {
            fishEyeView.setFishShow(mediaPlayers[multiWinLayout.getSelectedId()].getDevId(), mediaPlayers[multiWinLayout.getSelectedId()].getChannel());
        }

        // With auto-brightness on, the window brightness is raised 0.10 above the system value and
        // capped at 1. For example, a system value of 204 gives 0.9, while 250 gives 1.08, which
        // becomes 1.
        if (PreferenceHelper.getInstance(this).getBoolean("is_auto_brightest", false)) {
            float f = (AppUtils.getScreenBrightness(this) / 255f) + 0.10f;
            lp.screenBrightness = Math.min(f, 1);
            getWindow().setAttributes(lp);
        }

        if (alarmHelper != null) {
            alarmHelper.resume();
        }
    }

    @Override
    public void onDestroy() {
        Log.e("dbg", "DevRemoteActivity onDestroy");
        rotationObserver.stopObserving();
        //各种资源的注销
        int size = mediaPlayers.length;
        for (int i = 0; i < size; i++) {
            PlayerInterface player = mediaPlayers[i];
            player.stopPlay(0);
            player.onDestroy();
        }
        if (alarmHelper != null) {
            if (destroySleepDev) {
                DeviceTypeChecker.setDeviceSleep(AccountInfo.getInstance().currentDevId);
                FunSDK.DevLogout(getHandleId(), AccountInfo.getInstance().currentDevId, 0);
                // Posts a state event for the current device with the value 10004, for other
                // screens to react to.
                EventBusHelper.getInstance().post(new IDRStateResult(AccountInfo.getInstance().currentDevId, 10004));
            }
            alarmHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.e("dbg", "DevRemoteActivity onPause");
        if (mediaPlayers[multiWinLayout.getSelectedId()].isRecording(0)) {
            // 录像状态
            stopRecording(multiWinLayout.getSelectedId());
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.e("dbg", "DevRemoteActivity onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.e("dbg", "DevRemoteActivity onStop");
        for (PlayerBase player : mediaPlayers) {
            if (player.getPlayState(0) == PlayerBase.STATE_PLAYING) {
                player.pauseOrResume(0);
            }
        }
        super.onStop();
        stopped = true;
        if (alarmHelper != null) {
            alarmHelper.pause();
        }
    }

    /**
     * Applies the speed index only to the selected window.
     */
    public void setSpeed(int index) {
        mediaPlayers[multiWinLayout.getSelectedId()].setPlaySpeed(index);
    }

    /**
     * 设置时间轴刻度
     */
    public void setTimeScale(int scale) {
        PlaybackState m = mPresenter.getModel();
        m.setUnitMinutes(scale);

        hlvAdapter.updateScale(m.timeData, m.cellCount, scale);
        hlv.setScrollParameter(mPresenter.getScrollParameter());
        hlvAdapter.notifyDataSetChanged();
    }


    public void refreshFishEye() {
        showFishEye();
    }

    /**
     * Creates a fish-eye control bound to the selected window's player, placed at the bottom left.
     * It is not added to the layout here; showFishEye adds it.
     */
    public void createFishEye() {
        fishEyeView = new SwitchFishEyeView(this, mediaPlayers[multiWinLayout.getSelectedId()]);
        fishEyeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        fishEyeView.setLayoutParams(fishEyeParams);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent msgContent) {
        switch (msg.what) {
            case FunSDK.EMSG_DEV_GET_CONFIG_JSON:
                // A reply is used only when it succeeded, carries data and names an existing
                // window. Out-of-range sequence numbers are ignored.
                if (msg.arg1 > 0 && msgContent.pData != null && msgContent.pData.length > 0
                        && msgContent.seq < mediaPlayers.length) {
                    if ("SystemFunction".equals(msgContent.str)) {
                        HandleConfigData result = new HandleConfigData<SystemFunctionBean>();
                        if (result.getDataObj(com.basic.BytesUtils.bytesToString(msgContent.pData), SystemFunctionBean.class)) {
                            SystemFunctionBean bean = (SystemFunctionBean) result.getObj();
                            if (bean.OtherFunction != null) {
                                if (bean.OtherFunction.SupportExtPlayBack) {
                                    mediaPlayers[msgContent.seq].setSupportExtStream(true);
                                    mediaPlayers[msgContent.seq].setStreamType(1);
                                    extTrackLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                break;
            case FunSDK.EMSG_DEV_CMD_GENERAL:
                if (msgContent.str.equals("SupportExtRecord")) {
                    // A failed query still starts the file search, using whatever stream type the
                    // player already has.
                    if (msg.arg1 < 0) {
                        refreshPlayer(msgContent.seq);
                    } else {
                        if (msgContent.pData != null && msgContent.pData.length > 0) {
                            String result = com.basic.BytesUtils.bytesToString(msgContent.pData);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("SupportExtRecord")) {
                                    JSONObject optsObj = jsonObject.getJSONObject("SupportExtRecord");
                                    if (optsObj.has("AbilityPram")) {
                                        String ability = optsObj.getString("AbilityPram");

                                        // Only the two listed ability values turn on the extra
                                        // stream. Any other value leaves the player on its current
                                        // stream but still searches its files.
                                        if (msgContent.seq <= mediaPlayers.length - 1
                                                && (ability.equals("0x00000001") || ability.equals("0x00000002"))) {
                                            mediaPlayers[msgContent.seq].setSupportExtStream(true);
                                            mediaPlayers[msgContent.seq].setStreamType(1);
                                            extTrackLayout.setVisibility(View.VISIBLE);

                                        }
                                    }
                                }
                                refreshPlayer(msgContent.seq);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Searches every window for the presenter's date and clears the presenter's record cache. It
     * also resets the speed to normal and closes the menu. Device mode searches the file list with
     * the selected window's stream type, while cloud mode hides the file list.
     */
    public final void reloadFiles() {
        showLoading(true, FunSDK.TS("Search_File"));
        setSpeed(0);
        speedButton.setImageResource(R.drawable.play_back_menu_normal);
        menuPanel.setVisibility(View.GONE);

        int[] times = new int[]{mPresenter.getCalendar().get(Calendar.YEAR), mPresenter.getCalendar().get(Calendar.MONTH) + 1,
                mPresenter.getCalendar().get(Calendar.DATE)};
        for (int i = 0; i < mediaPlayers.length; i++) {
            mediaPlayers[i].searchFiles(times, i + 10000);
        }
        mPresenter.getRecordCache().clear();

        if (!isCloud) {
            lsf.setStreamType(mediaPlayers[multiWinLayout.getSelectedId()].getStreamType());
            lsf.searchFiles(times, mPresenter.getPlayInfos());
        } else {
            fileListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新播放器
     */
    public final void refreshPlayer(int pos) {
        int[] times = new int[]{mPresenter.getCalendar().get(Calendar.YEAR), mPresenter.getCalendar().get(Calendar.MONTH) + 1,
                mPresenter.getCalendar().get(Calendar.DATE)};
        mediaPlayers[pos].searchFiles(times, pos + 10000);
        mPresenter.getRecordCache().clear();
        if (!isCloud) {
            lsf.setStreamType(mediaPlayers[multiWinLayout.getSelectedId()].getStreamType());
            lsf.searchFiles(times, mPresenter.getPlayInfos());
        } else {
            fileListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置播放按钮状态，播放/暂停
     *
     * @param isPlaying 正在播放时为true，显示暂停按钮；否则显示播放按钮
     */
    public final void setPlayIcons(boolean isPlaying) {
        // Updates both the portrait and the fullscreen play buttons.
        if (isPlaying) {
            setImageRes(R.id.iv_play, R.drawable.icon_pause);
            setImageRes(R.id.iv_fullscreen_play, R.drawable.icon_fullscreen_pause);
        } else {
            setImageRes(R.id.iv_play, R.drawable.icon_play);
            setImageRes(R.id.iv_fullscreen_play, R.drawable.icon_fullscreen_play);
        }
    }

    public void hideFishEye() {
        menuPanel.setVisibility(View.GONE);
        // Also closes the speed menu, so both overlays disappear together.
        fHead.removeView(fishEyeView);
    }

    /**
     * Removes the control before adding it back, because a view that already has a parent cannot
     * be added again. It is recreated when its player is no longer the selected one, and is then
     * pointed at the selected device and channel. It does nothing until initFishEye has run.
     */
    private void showFishEye() {
        if (fishEyeView == null) {
            return;
        }
        fHead.removeView(fishEyeView);
        boolean isSingleScreen = fishEyeView.getPlayer().equals(mediaPlayers[multiWinLayout.getSelectedId()]);
        if (!isSingleScreen) {
            createFishEye();
            fHead.addView(fishEyeView);
        } else {
            fHead.addView(fishEyeView);
        }
        fishEyeView.setFishShow(mediaPlayers[multiWinLayout.getSelectedId()].getDevId(), mediaPlayers[multiWinLayout.getSelectedId()].getChannel());
    }

    @Override
    public boolean isPlayingAt(int index) {
        boolean playing = false;
        for (int i = 0; i < mediaPlayers.length; i++) {
            if (index == i + 10000) {
                playing = mediaPlayers[i].getStreamType() == 1 && mediaPlayers[i].isExtStreamReady();
            }
        }
        return playing;
    }

    @Override
    public void seekPlayers(int startTime, int endTime) {
        mediaPlayers[multiWinLayout.getSelectedId()].seekToTime(startTime, endTime);
        updateTimeUi(startTime);
    }

    /**
     * Converts a play time in seconds into a timeline pixel position. For example, 3330 seconds
     * with a screen width of 1080, cellCount 6 and unitMinutes 10 gives minutes 55, second 30,
     * cell 5 and floatMinute 5.5. The offset is 5.5 × 180 / 10 = 99, so the target is 180 × 5 + 99
     * = 999. It then updates the time label and the file list.
     */
    public void updateTimeUi(long time) {
        PlaybackState m = mPresenter.getModel();
        int minutes = (int) (time / 60);
        int hour = (int) (time / 3600);
        int minute = (int) ((time % 3600) / 60);
        m.second = (int) (time % 60);
        m.setPlayTime((int) time);
        //根据当前播放时间 调整时间轴
        int selectTime = minutes / m.unitMinutes;            //计算选中的区域索引下标
        // 调整floatMinute的时间，应该在选中区域内，同时还要考虑秒
        float floatMinute = minutes % m.unitMinutes + m.second / 60f;
        int offset = (int) ((floatMinute * (screenWidth / m.cellCount)) / m.unitMinutes);
        int toPosition = (screenWidth / m.cellCount) * selectTime + offset;

        hlv.scrollToPosition(toPosition);
        //更新时间显示
        tvTimeMini.setText(TimeFormatter.formatHms(hour, minute, m.second));
        if (lsf != null) {
            lsf.updatePlayTime((int) TimeFormatter.toSeconds(hour, minute, m.second));

        }
    }

    @Override
    public void onFileInfoReceived(String[] split, String[] lasttime, MsgContent msgContent) {
        if (!mPresenter.isScrolling() && lasttime.length >= 3) {
            if (msgContent.sender == mediaPlayers[multiWinLayout.getSelectedId()].getPlayerHandle()) {
                //update UI
                onTimeSelected(lasttime);
            }
        }
    }

    /**
     * Parses hour, minute and second strings, taking only the first two characters of the seconds
     * part. For example, "14", "05" and "30" followed by anything give minute 845 and play time
     * 50730. The timeline is then positioned with the same maths as updateTimeUi; at the 10-minute
     * scale with 1080 px and cellCount 6, that is cell 84 plus an offset of 99. It also syncs the
     * HD label with the stream type.
     */
    public void onTimeSelected(String[] lasttime) {
        if (mediaPlayers[multiWinLayout.getSelectedId()].getStreamType() == 0) {
            hdButton.setImageResource(R.drawable.icon_hd_click);
            hdLabel.setText(FunSDK.TS("TR_HD"));
        } else {
            hdButton.setImageResource(R.drawable.icon_hd_un_click);
            hdLabel.setText(FunSDK.TS("TR_SD"));
        }

        String hour = lasttime[0];
        String minute = lasttime[1];
        String second = lasttime[2].substring(0, 2);
        PlaybackState m = mPresenter.getModel();
        m.second = Integer.parseInt(second);
        m.minute = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
        m.setPlayTime(m.minute * 60 + m.second);
        //根据当前播放时间 调整时间轴
        int selectTime = m.minute / m.unitMinutes;            //计算选中的区域索引下标
        // 调整floatMinute的时间，应该在选中区域内，同时还要考虑秒
        float floatMinute = m.minute % m.unitMinutes + m.second / 60f;
        int offset = (int) ((floatMinute * (screenWidth / m.cellCount)) / m.unitMinutes);
        int toPosition = (screenWidth / m.cellCount) * selectTime + offset;

        hlv.scrollToPosition(toPosition);
        //更新时间显示
        tvTimeMini.setText(TimeFormatter.formatHmsText(hour, minute, second));
        if (lsf != null) {
            lsf.updatePlayTime((int) TimeFormatter.textToSeconds(hour, minute, second));

        }
    }


    /**
     * A count of 1 gives 1 window. Any count up to 4, including 0 or negatives, gives 4. Counts
     * above 4 give 0.
     */
    public final int getViewCount(int count) {
        if (count == 1) {
            return 1;
        } else if (count <= 4) {
            return 4;
        }
        return 0;
    }

    //拍照之后的回调
    @Override
    public void onSnapshotSaved(int seq, String ret, int type) {
        ProgressDialogHelper.getInstance(this).dismiss();
        if (ret != null) {
            lastCapturePath = ret;
            ImageLoader.load(this, preview, ret);
            previewLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    @Override
    public void onFileListUpdated(int index) {
        if (index == multiWinLayout.getSelectedId()) {
            lsf.getFileAdapter().setWindowIndex(index);
            lsf.refreshList(index);
            if (lsf.getFileAdapter().fileList.size() > 0) {
                fileListLayout.setVisibility(View.VISIBLE);
                int startTime = 0;
                if (isCloud) {
                    suppressSeek = true;
                    int lastFileTime = (int) ((H264_DVR_FILE_DATA) lsf.getFileAdapter().fileList.get(lsf.getFileAdapter().fileList.size() - 1)).getLongStartTime();
                    if (lastFileTime > 3600) {
                        startTime = lastFileTime - 3600;
                    }
                    seekPlayers(startTime, FunSDK.ToTimeType(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), 0, 0, 0}) + startTime);
                }
            } else {
                fileListLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onExtRecordFailed(int seq) {
        for (int i = 0; i < mediaPlayers.length; i++) {
            if (seq == i + 10000) {
                mediaPlayers[i].setStreamType(0);
                mediaPlayers[i].setExtRecordEnable(false);
                if (i == multiWinLayout.getSelectedId()) {
                    hdButton.setImageResource(R.drawable.icon_hd_click);
                    hdLabel.setText(FunSDK.TS("TR_HD"));
                }
                refreshPlayer(i);
            }
        }
    }

    public HashMap getExtraMap() {
        return extraMap;
    }

    @Override
    public void seekToNow() {
        int[] startTimes = new int[6];
        Calendar calendar = mPresenter.getCalendar();
        PlaybackState playbackState = mPresenter.getModel();
        startTimes[0] = calendar.get(Calendar.YEAR);
        startTimes[1] = calendar.get(Calendar.MONTH) + 1;
        startTimes[2] = calendar.get(Calendar.DATE);
        startTimes[3] = 0;
        startTimes[4] = 0;
        startTimes[5] = 0;
        if (playbackState.getPlaySeconds() >= 24 * 60 * 60) {
            playbackState.minute = 1439;
            playbackState.second = 58;
        }
        //seekPlay
        int endTimes = FunSDK.ToTimeType(startTimes) + playbackState.getPlaySeconds();
        mediaPlayers[multiWinLayout.getSelectedId()].seekToTime(playbackState.getPlaySeconds(), endTimes);
        menuPanel.setVisibility(View.GONE);
        updateTimeUi(playbackState.getPlaySeconds());
    }

    public void setExtraMap(HashMap extraMap) {
        this.extraMap = extraMap;
    }


    @Override
    public void loadPrepared(boolean prepared) {

    }

    @Override
    public void showDeviceListDialog() {
        if (!dialog.isAdded()) {
            dialog.show(getSupportFragmentManager(), "mDeviceListDialog");
            for (PlayerBase player : mediaPlayers) {
                if (player.getPlayState(0) == PlayerBase.STATE_PLAYING) {
                    player.pauseOrResume(0);
                }
            }
        }
    }

    @Override
    public void onDeviceDisconnected(String currentId) {
        for (final PlayerBase player : mediaPlayers) {
            if (currentId.equals(player.getDevId())) {
                player.stopMedia(0);
                player.clearPlayState(0);
            }
        }
    }

    /**
     * Rebuilds the players for a new play list. Every recording is stopped and every old player
     * stopped first. Mode 0 sizes the grid from the list, mode 1 uses a single window and mode 4
     * uses four. Only mode 1 limits the player count to 1. The new players are device players, and
     * they search once their SupportExtRecord reply arrives.
     */
    public void switchWindowMode(List<PlayInfo> playInfos, int mode) {
        mPresenter.setPlayInfos(playInfos);
        for (int i = 0; i < mediaPlayers.length; i++) {
            PlayerInterface player = mediaPlayers[i];
            if (player.isRecording(0)) {
                stopRecording(i);
            }
            player.stopPlay(0);
        }
        if (mode == 0) {
            multiWinLayout.setViewCount(getViewCount(playInfos.size()));
        } else if (mode == 1) {
            multiWinLayout.setViewCount(1);
        } else if (mode == 4) {
            multiWinLayout.setViewCount(4);
        }
        int count;
        if (mode == 1) {
            count = 1;
        } else {
            count = playInfos.size();
        }
        // A play list with one entry in automatic mode is treated as single-window mode, so the
        // title icon and presenter mode stay consistent.
        if (mode == 0 && count == 1) {
            titleBar.setIvTitleRightResId(R.drawable.icon_contrast);
            mPresenter.setScreenMode(1);
        }
        mediaPlayers = new PlayerBase[count];
        mPresenter.setPlayerCount(count);
        mPresenter.setWindowCount(count);
        showLoading(true, FunSDK.TS("Search_File"));
        for (int i = 0; i < count; i++) {
            H264_DVR_FINDINFO info = new H264_DVR_FINDINFO();
            info.st_2_startTime.st_0_dwYear = mPresenter.getCalendar().get(Calendar.YEAR);
            info.st_2_startTime.st_1_dwMonth = mPresenter.getCalendar().get(Calendar.MONTH) + 1;
            info.st_2_startTime.st_2_dwDay = mPresenter.getCalendar().get(Calendar.DATE);
            info.st_6_StreamType = 0;
            info.st_0_nChannelN0 = playInfos.get(i).getChannel();
            mediaPlayers[i] = new DevicePlayer(this, 1, null, info, playInfos.get(i).getDevId(), playInfos.get(i).getChannel());
            mediaPlayers[i].setOnPlayStateListener(mPresenter);
            mediaPlayers[i].setOnFileSearchListener(mPresenter);
            mediaPlayers[i].setOnTimeListener(mPresenter);
            mediaPlayers[i].setOnRecordListener(mPresenter);
            mediaPlayers[i].setOnErrorListener(mPresenter);
            FunSDK.DevCmdGeneral(getHandleId(), mediaPlayers[i].getDevId(), 1360, "SupportExtRecord", -1, 5000, null, 1, i);
            FunSDK.DevGetConfigByJson(getHandleId(), mediaPlayers[i].getDevId(), "SystemFunction", 0x1000, -1, 5000, i);
        }
        multiWinLayout.resetPlayers(mediaPlayers, !isCloud);
        multiWinLayout.setOnMultiWndListener(mPresenter);
    }

    @Override
    public void onCloudFilesLoaded() {
        hlvAdapter.notifyDataSetChanged();
        if (isCloud) {
            CloudPlayer cloudPlayer = (CloudPlayer) mediaPlayers[0];
            CloudMediaFilesBean cloudBean = cloudPlayer.getCloudMediaFiles();
            List<CloudMediaFileInfoBean> cloudMediaFileInfoBeans = cloudBean.fileList;
            if (null != cloudMediaFileInfoBeans && cloudMediaFileInfoBeans.size() > 0) {
                lsf.setCloudFiles(cloudBean.cloudMediaInfoToH264FileData());
                lsf.setCloudMode(true);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onControlsShown() {
        // The system bars follow the controls only in fullscreen on API 35 and later;
        // showLandscapeLayout and showPortraitLayout handle the other cases.
        if (fullScreen && Build.VERSION.SDK_INT >= 35) {
            showSystemBars();
        }
    }

    @Override
    public void onControlsHidden() {
        if (fullScreen && Build.VERSION.SDK_INT >= 35) {
            hideSystemBars();
        }
    }

    /**
     * Retries the wake-up after the password dialog. The loading message appears only when the
     * helper reports that a wake-up was started.
     */
    public final void onWakeUpConfirm(int what, String sn) {
        if (alarmHelper.wakeUp(callBack)) {
            LoadingDialogHelper.show(FunSDK.TS("Search_File"));
        }
    }

    /**
     * Opens the dialog on whatever activity is on top. Confirming it goes to onWakeUpConfirm, not
     * onPasswordEntered.
     */
    public final void showRetryDialog(Message msg, int type) {
        DialogHelper.showDevicePasswordDialog(LoadingDialogHelper.getTopActivity(), AccountInfo.getInstance().getDeviceInfo(AccountInfo.getInstance().currentDevId), msg.what,
                (what, sn) -> onWakeUpConfirm(what, sn), false, type);
    }

    @Override
    public void onHideControls() {
        if (fishEyeView != null && fishEyeView.isShown()) {
            fishEyeView.hideMenu();
        }

        if (!multiWinLayout.isSingleWnd()) {
            menuPanel.setVisibility(View.GONE);
            fHead.removeView(fishEyeView);
        } else {
            showFishEye();
        }
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void showLoading(boolean b, String msg) {
        if (b) {
            LoadingDialogHelper.setCancelable(true);
            LoadingDialogHelper.show(msg);
        } else {
            LoadingDialogHelper.dismiss();
        }
    }

    @Override
    public void initFishEye() {
        fishEyeView = new SwitchFishEyeView(this);
        fishEyeView.setCurrentPlayer(mediaPlayers[multiWinLayout.getSelectedId()]);
        fishEyeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        fHead.addView(fishEyeView, fishEyeParams);
    }


    /**
     * Mode 0 centres the control vertically on the left side and mode 1 puts it at the bottom
     * left. Other modes, or a control not yet created, leave it unchanged.
     */
    public void setFishEyeMode(int mode) {
        if (fishEyeView != null) {
            switch (mode) {
                case 0:
                    fishEyeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
                    fishEyeView.setLayoutParams(fishEyeParams);
                    break;
                case 1:
                    fishEyeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
                    fishEyeView.setLayoutParams(fishEyeParams);
                    break;
            }
        }
    }

    @Override
    public void onPlayStateChanged(String devId, int channel, int videoType, final int state) {
        if (state == PlayerBase.STATE_PLAYING) {
            if (mediaPlayers[multiWinLayout.getSelectedId()].isFishEye(videoType)) {
                fishEyeView.showSwitch();
            } else if (mediaPlayers[multiWinLayout.getSelectedId()].isNotFishEye(videoType)) {
                fishEyeView.hideSwitch();
            }
            setPlayIcons(true);
        } else if (state != PlayerBase.STATE_BUFFERING && state != PlayerBase.STATE_SOUND_OFF) {
            setPlayIcons(false);
            stopRecording(multiWinLayout.getSelectedId());
        }

        if (state == PlayerBase.STATE_SOUND_OFF) {
            setBackgroundRes(R.id.iv_voice, R.drawable.icon_voice_close);
            setImageRes(R.id.iv_fullscreen_voice, R.drawable.icon_fullscreen_voice_close);
        }
    }

    @Override
    public void onWindowSelected(int index, boolean selected) {
        if (selected) {
            if (mediaPlayers[index].getPlayState(0) == PlayerBase.STATE_PLAYING) {
                if (mediaPlayers[index].isSoundOpen(0)) {
                    setBackgroundRes(R.id.iv_voice, R.drawable.icon_voice_open);
                    setImageRes(R.id.iv_fullscreen_voice, R.drawable.icon_fullscreen_voice_open);
                } else {
                    // Sound is closed again even though it is reported closed, so the player and
                    // the icon agree.
                    mediaPlayers[index].closeSound(0);
                    setBackgroundRes(R.id.iv_voice, R.drawable.icon_voice_close);
                    setImageRes(R.id.iv_fullscreen_voice, R.drawable.icon_fullscreen_voice_close);
                }
                setPlayIcons(true);
            } else {
                setPlayIcons(false);
            }
            if (mPresenter.getRecordCache().get(index) != null) {
                System.out.println(BaseActivity.TAG + multiWinLayout.getSelectedId());
                mPresenter.getModel().setData((char[][]) mPresenter.getRecordCache().get(index));
                mPresenter.getModel().hasData = true;
                hlvAdapter.notifyDataSetChanged();
            } else {
                mPresenter.getModel().clear();
                mPresenter.getModel().setData(mPresenter.getModel().getEmptyData());
                mPresenter.getModel().hasData = false;
                hlvAdapter.notifyDataSetChanged();
            }
            if (mediaPlayers[index].isSupportExtStream()) {
                if (mediaPlayers[index].getStreamType() == 0) {
                    hdButton.setImageResource(R.drawable.icon_hd_click);
                    hdLabel.setText(FunSDK.TS("TR_HD"));
                } else {
                    hdButton.setImageResource(R.drawable.icon_hd_un_click);
                    hdLabel.setText(FunSDK.TS("TR_SD"));
                }
                extTrackLayout.setVisibility(View.VISIBLE);
            } else {
                extTrackLayout.setVisibility(View.GONE);
            }
            updateRecordButtons(mediaPlayers[index]);
            if (lsf != null) {
                lsf.getFileAdapter().setWindowIndex(index);
                lsf.refreshList(index);
                if (lsf.getFileAdapter().fileList.size() > 0) {
                    fileListLayout.setVisibility(View.VISIBLE);
                } else {
                    fileListLayout.setVisibility(View.GONE);
                }
            }
        } else {
            mediaPlayers[index].closeSound(0);
        }
    }

    @Override
    public void onVideoClick() {
        if (mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) == PlayerBase.STATE_PAUSED) {
            if (mediaPlayers[multiWinLayout.getSelectedId()].pauseOrResume(0)) {
                setPlayIcons(true);
            } else {
                mPresenter.getModel().resetPlayTime();
                seekToNow();
            }
        } else if (mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) == PlayerBase.STATE_STOPPED
                || mediaPlayers[multiWinLayout.getSelectedId()].getPlayState(0) == PlayerBase.STATE_FAILED) {
            mPresenter.getModel().resetPlayTime();
            seekToNow();
        }
        orientationHelper.toggle();
    }

    @Override
    public void onPlayerStateChanged() {
        PlayerBase playerBase = mediaPlayers[multiWinLayout.getSelectedId()];
        if (playerBase.getPlayState(0) == PlayerBase.STATE_PAUSED) {
            setPlayIcons(false);
        } else {
            setPlayIcons(true);
        }
        if (multiWinLayout.isSingleWnd()) {
            showFishEye();
        } else {
            fHead.removeView(fishEyeView);
        }
    }

    @Override
    public void onPlayerPlayStateChanged() {
        if (lsf != null) {
            lsf.cancelAutoScroll();
        }
    }

    /**
     * Follows the system auto-rotate switch while it is registered, from onResume until onDestroy.
     * Turning auto-rotate on hands orientation to the sensor. Turning it off forces portrait and
     * rebuilds the portrait layout, because no configuration change arrives when the screen is
     * already portrait.
     */
    public class SettingsRotationObserver extends ContentObserver {


        public ContentResolver mResolver;

        public SettingsRotationObserver(Handler handler) {
            super(handler);
            mResolver = getContentResolver();
        }

        public void startObserving() {
            mResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        public void stopObserving() {
            mResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The handler post makes sure the orientation and layout calls run on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getAutoRotateSetting() == 1) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        return;
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    showPortraitLayout();

                }
            });
        }
    }


}

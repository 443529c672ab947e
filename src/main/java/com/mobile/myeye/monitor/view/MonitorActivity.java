/*
 * Opened through startMonitor with a list of channels in the intent. onInit builds one text tile
 * per channel and three playback buttons, stores the first channel as the account's current device
 * and channel, and logs in each device with the tile index as seq. OnFunSDKResult uses that seq:
 * after a login it starts real play with the same seq, and on play start or any error it updates
 * that tile's text. onDestroy stops every player, then logs out every device.
 */
package com.mobile.myeye.monitor.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.AccountInfo;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.entity.PlayInfo;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.base.BaseActivity;
import com.mobile.myeye.device.devremoteplay.view.DevRemotePlayActivity;
import com.mobile.myeye.setting.faceremoteplay.PlayBackActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Live view of the chosen channels: a tile per channel with the device's name, the channel and
 * its state. Each device is logged in with its login from the account, then each channel is
 * started; the devices here send no pictures, so a tile shows the state only. Below them, the
 * first channel's records open: on the device, in its cloud storage, or by time.
 */
public class MonitorActivity extends BaseActivity {
    private List<PlayInfo> playInfos;
    private final List<TextView> tiles = new ArrayList<>();
    /**
     * Holds the handles MediaRealPlay returned, so onDestroy can stop them.
     */
    private final List<Integer> players = new ArrayList<>();

    public static void startMonitor(Activity activity, ArrayList<PlayInfo> playInfos, boolean fromIcon) {
        Intent intent = new Intent(activity, MonitorActivity.class);
        intent.putExtra("playInfos", playInfos);
        intent.putExtra("fromIcon", fromIcon);
        activity.startActivity(intent);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        // The extra must hold a non-empty list, because the first entry is read below for the
        // current device and for playback.
        playInfos = (List<PlayInfo>) getIntent().getSerializableExtra("playInfos");
        LinearLayout root = titledPage(FunSDK.TS("TR_Live_View"));
        GridLayout grid = new GridLayout(this);
        // One channel gets 1 column, 2 to 4 get 2, and more get 4. For example, 3 tiles on a 1080
        // px wide screen use 2 columns of 540 px, each tile 536 px wide and 540*9/16 = 303 px high
        // after integer division.
        int columns = playInfos.size() == 1 ? 1 : playInfos.size() <= 4 ? 2 : 4;
        grid.setColumnCount(columns);
        int size = getResources().getDisplayMetrics().widthPixels / columns;
        for (int i = 0; i < playInfos.size(); i++) {
            TextView tile = new TextView(this);
            tile.setBackgroundColor(Color.BLACK);
            tile.setTextColor(Color.WHITE);
            tile.setGravity(Gravity.CENTER);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Subtracting 4 leaves room for the 2 px margins on both sides, so the columns fit the
            // screen width.
            params.width = size - 4;
            params.height = size * 9 / 16;
            params.setMargins(2, 2, 2, 2);
            tile.setLayoutParams(params);
            grid.addView(tile);
            tiles.add(tile);
            // The tile is added to tiles before show runs, because show looks it up by index.
            show(i, FunSDK.TS("TR_Connecting"));
        }
        root.addView(grid);
        LinearLayout playback = new LinearLayout(this);
        // -2 is WRAP_CONTENT, and weight 1 on every button splits the row's width into equal
        // thirds.
        playback.addView(button(FunSDK.TS("TR_Remote_Playback"), () -> startPlayback(false)), new LinearLayout.LayoutParams(0, -2, 1));
        playback.addView(button(FunSDK.TS("CloudVideo"), () -> startPlayback(true)), new LinearLayout.LayoutParams(0, -2, 1));
        playback.addView(button(FunSDK.TS("TR_Time_Playback"), () -> startActivity(new Intent(this, PlayBackActivity.class))),
                new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(playback);
        setContentView(root);
        PlayInfo first = playInfos.get(0);
        AccountInfo.getInstance().currentDevId = first.getDevId();
        AccountInfo.getInstance().currentChannel = first.getChannel();
        for (int i = 0; i < playInfos.size(); i++) {
            SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(playInfos.get(i).getDevId());
            // The seq i ties the login result to tile i. A device missing from the account falls
            // back to empty login strings.
            FunSDK.DevLogin(getHandleId(), playInfos.get(i).getDevId(), device == null ? "" : BytesUtils.bytesToString(device.st_4_loginName),
                    device == null ? "" : BytesUtils.bytesToString(device.st_5_loginPsw), i);
        }
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** Plays today's records of the first channel from the day's start. */
    private void startPlayback(boolean cloud) {
        // Playback always covers today's first channel, starting from the day's start.
        Calendar today = Calendar.getInstance();
        Intent intent = new Intent(this, DevRemotePlayActivity.class);
        intent.putExtra("isCloud", cloud);
        intent.putExtra("devId", playInfos.get(0).getDevId());
        intent.putExtra("chn", playInfos.get(0).getChannel());
        intent.putExtra("year", today.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, and that value is passed unchanged, so March goes out as
        // 2.
        intent.putExtra("month", today.get(Calendar.MONTH));
        intent.putExtra("day", today.get(Calendar.DATE));
        intent.putExtra("hour", 0);
        intent.putExtra("min", 0);
        intent.putExtra("sec", 0);
        startActivity(intent);
    }

    private void show(int index, String state) {
        PlayInfo info = playInfos.get(index);
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(info.getDevId());
        String name = device == null ? info.getDevId() : device.getDeviceName();
        // Channels are shown from 1, so channel 0 becomes CAM01. A device missing from the account
        // is shown by its id.
        tiles.get(index).setText(String.format("%s  CAM%02d\n%s", name, info.getChannel() + 1, state));
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        // Results with a seq outside the tile range, such as the logout results, are dropped here.
        if (ex.seq < 0 || ex.seq >= playInfos.size()) return 0;
        if (msg.arg1 < 0) {
            // Any negative code shows the text looked up under "EE_" plus the code, e.g. -5 looks
            // up "EE_-5".
            show(ex.seq, FunSDK.TS("EE_" + msg.arg1));
        } else if (msg.what == FunSDK.EMSG_DEV_LOGIN) {
            // A successful login starts real play of that tile's channel, again with the tile
            // index as seq, so the play start updates the same tile. The returned handle is kept
            // for onDestroy.
            players.add(FunSDK.MediaRealPlay(getHandleId(), ex.str, playInfos.get(ex.seq).getChannel(), 0, ex.seq));
        } else if (msg.what == FunSDK.EMSG_START_PLAY) {
            show(ex.seq, FunSDK.TS("TR_Live"));
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        for (int player : players) {
            // Players are stopped before the devices are logged out below.
            FunSDK.MediaStop(player);
        }
        players.clear();
        for (PlayInfo info : playInfos) {
            FunSDK.DevLogout(getHandleId(), info.getDevId(), 0);
        }
        super.onDestroy();
    }
}

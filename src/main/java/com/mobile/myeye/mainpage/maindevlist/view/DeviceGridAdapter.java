/*
 * Shows the device list as tiles instead of rows. It reuses DeviceListAdapter's state colours,
 * state text, dp conversion and menu button. Each tile is a coloured preview area tileHeight dp
 * high, with a name bar and the menu below it. hasChecks returns false, so the channel rows from
 * the inherited getChildView have no preview checkboxes.
 */
package com.mobile.myeye.mainpage.maindevlist.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import callback.DeviceListCallback;

import com.lib.FunSDK;
import com.lib.sdk.entity.SDBDeviceInfo;

import java.util.List;

/**
 * The device list as large tiles (tileHeight dp high, coloured by state); a tap on a tile opens
 * the device, a tap on a channel opens that channel. The preview checks are the list's only.
 */
public class DeviceGridAdapter extends DeviceListAdapter {
    private final int tileHeight;

    public DeviceGridAdapter(Context context, List devices, DeviceListCallback callback, boolean showDetail, int tileHeight) {
        super(context, devices, callback, showDetail);
        // tileHeight is in dp and becomes pixels through dp() when each tile is laid out.
        this.tileHeight = tileHeight;
    }

    @Override
    protected boolean hasChecks() {
        return false;
    }

    @Override
    public View getGroupView(final int group, boolean expanded, View convertView, ViewGroup parent) {
        final SDBDeviceInfo device = device(group);
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(12), dp(8), dp(12), dp(8));
        FrameLayout preview = new FrameLayout(context);
        preview.setBackgroundColor(stateColor(device));
        TextView state = new TextView(context);
        state.setTextColor(Color.WHITE);
        state.setTextSize(18);
        state.setGravity(Gravity.CENTER);
        // With showDetail set, the state text (online, sleeping or offline) goes on a second line
        // under the play label.
        state.setText(showDetail ? FunSDK.TS("TR_Play") + "\n" + stateText(device) : FunSDK.TS("TR_Play"));
        preview.addView(state, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        preview.setOnClickListener(v -> {
            // The use is reported first. Then an online device opens, and an offline one only asks
            // the callback for its details.
            callback.onDeviceUsed(group);
            if (device.isOnline) callback.onDeviceRowClick(group, device.getSN());
            else callback.onDetailRequested();
        });
        // The preview fills the tile's width, and its height is tileHeight converted from dp.
        tile.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tileHeight)));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(context);
        name.setText(device.getDeviceName() + "   " + device.getSN());
        // The name takes weight 1, so it fills the space the fixed 48×40 dp menu button leaves.
        bar.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(menuButton(group), new LinearLayout.LayoutParams(dp(48), dp(40)));
        tile.addView(bar);
        return tile;
    }
}

/*
 * Adapts the device list for an ExpandableListView: one group per device and one child per
 * channel, with the channel count taken from the device's channel info. The colour of each row
 * comes from stateColor, which also decides the state text, so both always agree. Preview checks
 * live in playInfoMap, one PlayInformation per serial, and each checkbox writes straight into its
 * device's map. Taps go to the DeviceListCallback: the state mark, the menu actions and each
 * checkbox change.
 */
package com.mobile.myeye.mainpage.maindevlist.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

import callback.DeviceListCallback;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.bean.PlayInformation;
import com.lib.sdk.entity.SDBDeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wakeup.WakeUpManager;

/**
 * The device list: a row per device (its state mark, which opens it; its name, with its serial and
 * state when showDetail is set; and a menu to edit, rename, delete, share or set it up), and under
 * an expanded device a row per channel, whose box checks it for the multi-channel preview.
 */
public class DeviceListAdapter extends BaseExpandableListAdapter {
    /** The wake-up state of a device (WakeUpManager's states). */
    public interface PlayStateProvider {
        int getState(String sn);
    }

    /**
     * These are ARGB colours, and stateText tells the states apart by comparing against these
     * exact values.
     */
    static final int ONLINE = 0xFF43A047, OFFLINE = 0xFF9E9E9E, ASLEEP = 0xFF3949AB;
    protected final Context context;
    protected final DeviceListCallback callback;
    protected final boolean showDetail;
    protected List devices;
    /**
     * Keyed by serial. Entries are created lazily and are kept when updateDevices replaces the
     * list.
     */
    private final Map<String, PlayInformation> playInfoMap = new HashMap<>();
    /**
     * While no provider is set, every online device is shown as ONLINE.
     */
    private PlayStateProvider playStateProvider;

    public DeviceListAdapter(Context context, List devices, DeviceListCallback callback, boolean showDetail) {
        this.context = context;
        this.devices = devices;
        this.callback = callback;
        this.showDetail = showDetail;
    }

    public void setPlayStateProvider(PlayStateProvider provider) {
        playStateProvider = provider;
    }

    /** The checked channels of each device, by serial; every listed device has an entry. */
    public Map<String, PlayInformation> getPlayInfoMap() {
        // Missing entries are added before the map is returned, so a lookup by any listed serial
        // never returns null. Entries for devices no longer listed remain.
        for (Object item : devices) {
            String sn = ((SDBDeviceInfo) item).getSN();
            if (!playInfoMap.containsKey(sn)) playInfoMap.put(sn, new PlayInformation(sn));
        }
        return playInfoMap;
    }

    public int getCheckedCount() {
        int count = 0;
        for (Object item : devices) {
            // Only listed devices are counted. For example, {0: true, 1: false} on one device and
            // {0: true} on another give 2.
            for (Boolean checked : getPlayInfoMap().get(((SDBDeviceInfo) item).getSN()).getHashMap().values()) {
                if (checked) count++;
            }
        }
        return count;
    }

    /** The device's row shows its state afresh. */
    public void resetPlayState(String sn) {
        // Every row is redrawn, and each one reads its state again through stateColor.
        notifyDataSetChanged();
    }

    public void updateDevices(List devices) {
        // Only the list reference is replaced; checked channels stored by serial survive the
        // update.
        this.devices = devices;
        notifyDataSetChanged();
    }

    protected SDBDeviceInfo device(int position) {
        return (SDBDeviceInfo) devices.get(position);
    }

    protected int stateColor(SDBDeviceInfo device) {
        // Offline comes first, so an offline device shows grey even if the provider reports it
        // asleep.
        if (!device.isOnline) return OFFLINE;
        return playStateProvider != null && playStateProvider.getState(device.getSN()) == WakeUpManager.ASLEEP ? ASLEEP : ONLINE;
    }

    protected String stateText(SDBDeviceInfo device) {
        int color = stateColor(device);
        // For example, an online device that the provider reports as WakeUpManager.ASLEEP gets the
        // ASLEEP colour, and so the "TR_Sleeping" text.
        return FunSDK.TS(color == OFFLINE ? "TR_Offline" : color == ASLEEP ? "TR_Sleeping" : "TR_Online");
    }

    protected int dp(int value) {
        return AppUtils.dpToPx(context, value);
    }

    @Override
    public int getGroupCount() {
        return devices.size();
    }

    @Override
    public int getChildrenCount(int group) {
        SDBDeviceInfo device = device(group);
        // A device without channel info has no child rows, so expanding it shows nothing.
        return device.getChannel() == null ? 0 : device.getChannel().nChnCount;
    }

    @Override
    public Object getGroup(int group) {
        return devices.get(group);
    }

    @Override
    public Object getChild(int group, int child) {
        // A child is identified only by its channel index.
        return child;
    }

    @Override
    public long getGroupId(int group) {
        return group;
    }

    @Override
    public long getChildId(int group, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change whenever the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int group, int child) {
        return true;
    }

    @Override
    public View getGroupView(final int group, boolean expanded, View convertView, ViewGroup parent) {
        final SDBDeviceInfo device = device(group);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(10), dp(4), dp(10));
        TextView icon = new TextView(context);
        icon.setBackgroundColor(stateColor(device));
        icon.setTextColor(Color.WHITE);
        icon.setGravity(Gravity.CENTER);
        icon.setText(FunSDK.TS("TR_Play"));
        // Only the state mark opens the device through iconClick; the rest of the row is left to
        // the list's own click handling.
        icon.setOnClickListener(v -> callback.iconClick(group));
        row.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(44)));
        TextView text = new TextView(context);
        text.setPadding(dp(12), 0, 0, 0);
        text.setText(showDetail ? device.getDeviceName() + "\n" + device.getSN() + "   " + stateText(device) : device.getDeviceName());
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(menuButton(group), new LinearLayout.LayoutParams(dp(48), dp(44)));
        return row;
    }

    protected TextView menuButton(final int group) {
        TextView menu = new TextView(context);
        // A vertical ellipsis glyph used as the menu icon.
        menu.setText("⋮");
        menu.setTextSize(22);
        menu.setGravity(Gravity.CENTER);
        menu.setOnClickListener(v -> showMenu(group));
        return menu;
    }

    /** The device's actions: edit (the page's edit panel), rename, delete, share, settings. */
    protected void showMenu(final int group) {
        final SDBDeviceInfo device = device(group);
        // Offline devices get no menu, and the callback is asked for their details instead.
        if (!device.isOnline) {
            callback.onDetailRequested();
            return;
        }
        String[] items = {FunSDK.TS("TR_Edit"), FunSDK.TS("TR_Rename"), FunSDK.TS("Delete"), FunSDK.TS("Share_Device"), FunSDK.TS("TR_Settings")};
        // which is an index into items in their order (0 edit, 1 rename, 2 delete, 3 share, 4
        // settings). Reordering items means reordering these branches, and any index above 3 opens
        // settings.
        new AlertDialog.Builder(context).setTitle(device.getDeviceName()).setItems(items, (dialog, which) -> {
            if (which == 0) {
                callback.onEditDevice(group);
            } else if (which == 1) {
                callback.onRenameDevice(group);
            } else if (which == 2) {
                callback.onDeleteDevice(group);
            } else if (which == 3) {
                callback.onSharePermissionRequest(device);
            } else {
                callback.onDeviceSetting(device.getSN());
            }
        }).show();
    }

    /** The list's channel rows carry the preview checks. */
    protected boolean hasChecks() {
        return true;
    }

    @Override
    public View getChildView(final int group, final int child, boolean last, View convertView, ViewGroup parent) {
        SDBDeviceInfo device = device(group);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(72), dp(6), dp(12), dp(6));
        TextView title = new TextView(context);
        // The row shows the channel's title, read from its byte array at index child.
        title.setText(BytesUtils.bytesToString(device.getChannel().st_channelTitle[child]));
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (hasChecks()) {
            // This is the live map inside playInfoMap, so checking a box changes getCheckedCount
            // at once.
            final Map<Integer, Boolean> checked = getPlayInfoMap().get(device.getSN()).getHashMap();
            CheckBox box = new CheckBox(context);
            // The box is not focusable so it does not take focus from the list, and the child row
            // stays clickable.
            box.setFocusable(false);
            box.setChecked(checked.get(child));
            box.setOnCheckedChangeListener((view, isChecked) -> {
                // The state is stored before the callback runs, so a getCheckedCount call in the
                // callback already counts the change.
                checked.put(child, isChecked);
                callback.onSwitchChanged(isChecked);
            });
            row.addView(box);
        }
        return row;
    }
}

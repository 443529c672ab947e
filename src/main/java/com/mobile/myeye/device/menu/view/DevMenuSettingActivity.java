/*
 * Looks up the current device once in onInit and shows its name, serial and channel count as text.
 * When no device is found, the text stays empty and the reboot button is disabled. The reboot
 * itself goes through a confirmation dialog.
 */
package com.mobile.myeye.device.menu.view;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.AccountInfo;

import app.dialog.DialogHelper;

import com.lib.FunSDK;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.base.BaseActivity;

/**
 * The settings of the current device (AccountInfo.currentDevId): what it is, and a reboot. It has
 * one part, so the part asked for (setting_page_jump_tag) is not read.
 */
public class DevMenuSettingActivity extends BaseActivity {
    @Override
    public void onInit(Bundle savedInstanceState) {
        // The device is read once, so later changes to the current device do not refresh this
        // page.
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(AccountInfo.getInstance().currentDevId);
        LinearLayout root = titledPage(FunSDK.TS("TR_Settings"));
        TextView info = new TextView(this);
        info.setPadding(32, 32, 32, 32);
        info.setTextSize(16);
        if (device != null) {
            info.setText(device.getDeviceName() + "\n" + device.getSN() + "\n" + FunSDK.TS("TR_Channels") + ": "
                    + FunSDK.GetDevChannelCount(device.getSN()));
        }
        root.addView(info);
        Button reboot = new Button(this);
        reboot.setText(FunSDK.TS("TR_Reboot"));
        reboot.setOnClickListener(v -> DialogHelper.showRebootDialog(this, FunSDK.TS("TR_Reboot_Confirm")));
        // Disabling the button keeps the reboot dialog from opening when no device was found.
        reboot.setEnabled(device != null);
        root.addView(reboot);
        setContentView(root);
    }
}

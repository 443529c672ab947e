/*
 * Lists every channel of every device in the account as a row "name  CAMnn" and passes the tapped
 * row's PlayInfo to the presenter. infos and names are filled together, so a row index is also an
 * index into infos. setPresenter must be called before a row can be tapped.
 */
package com.mobile.myeye.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lib.FunSDK;
import com.lib.entity.PlayInfo;
import com.lib.sdk.entity.SDBDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import account.AccountInfo;
import contract.PlaybackPresenter;

/** Picks one of the account's devices' channels for an empty playback window. */
public class DeviceListDialog extends DialogFragment {
    public interface OnDeviceSelectListener {
        void onDeviceSelected(PlayInfo playInfo);
    }

    private PlaybackPresenter presenter;

    public void setPresenter(PlaybackPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<PlayInfo> infos = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Object item : AccountInfo.getInstance().getDeviceList()) {
            SDBDeviceInfo device = (SDBDeviceInfo) item;
            // Math.max(1, …) gives each device at least one row even when its channel count comes
            // back as 0 or below. Channels count from 0 but are shown from 1, so c = 0 becomes
            // CAM01.
            for (int c = 0; c < Math.max(1, FunSDK.GetDevChannelCount(device.getSN())); c++) {
                infos.add(new PlayInfo(c, device.getSN()));
                names.add(String.format(Locale.US, "%s  CAM%02d", device.getDeviceName(), c + 1));
            }
        }
        // which is the tapped row's index, and it picks the PlayInfo that was added in the same
        // loop step.
        return new AlertDialog.Builder(getActivity()).setTitle(FunSDK.TS("Device"))
                .setItems(names.toArray(new String[0]), (dialog, which) -> presenter.onDeviceSelected(infos.get(which)))
                .create();
    }
}

/*
 * Builds a dialog whose QR code shares one device: onCreateDialog puts the device's id, type,
 * login, the permission text and the share time into JSON, encodes it with
 * FunSDK.EncGeneralDevInfo, appends it to the share link and draws that as a 600-pixel bitmap.
 * setDevId and setPermission must be called before the dialog is shown, because onCreateDialog
 * reads both fields. If any step throws, the dialog still opens with an empty image that carries a
 * failure description.
 */
package com.mobile.myeye.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.util.AppUtils;

import com.basic.BytesUtils;
import com.google.zxing.EncodeHintType;
import com.lib.FunSDK;
import com.lib.sdk.entity.SDBDeviceInfo;

import account.AccountInfo;

import org.json.JSONObject;

import java.util.Hashtable;

/** The QR code that shares a device with its permissions, in the share-link form the scanner reads. */
public class DevQrCodeDlg extends DialogFragment {
    private String devId, permission;

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        try {
            // A device missing from the account gives null here, and the JSON then falls back to
            // type 0 and login "admin" instead of failing.
            SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(devId);
            // shareTimes is whole seconds, since integer division drops the milliseconds, e.g.
            // 5123 ms becomes 5.
            JSONObject json = new JSONObject().put("devId", devId).put("userId", FunSDK.GetFunStrAttr(12))
                    .put("devType", device == null ? 0 : device.st_7_nType).put("permissions", permission)
                    .put("loginName", device == null ? "admin" : BytesUtils.bytesToString(device.st_4_loginName))
                    .put("pwd", device == null ? "" : BytesUtils.bytesToString(device.st_5_loginPsw))
                    .put("shareTimes", System.currentTimeMillis() / 1000L);
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // The UTF-8 hint sets the character set the QR encoder uses for the link text.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            Bitmap qr = AppUtils.createQrCode("https://share.example/app?shareInfo=" + FunSDK.EncGeneralDevInfo(json.toString()), 600, hints);
            image.setImageBitmap(qr);
        } catch (Exception e) {
            // A JSONException from put or a failure while drawing the code ends up here, leaving
            // the image blank but described.
            image.setContentDescription(FunSDK.TS("TR_Get_Code_Failed"));
        }
        // The positive button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(FunSDK.TS("Share_Device")).setView(image)
                .setPositiveButton(FunSDK.TS("OK"), null).create();
    }
}

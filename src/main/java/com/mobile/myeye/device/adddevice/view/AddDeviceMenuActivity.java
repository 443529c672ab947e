/*
 * A single-field form. The trimmed serial is checked with AppUtils.isValidSn, and an invalid one
 * only shows an error. A valid one is returned with RESULT_OK and the screen closes.
 */
package com.mobile.myeye.device.adddevice.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.util.AppUtils;

import com.lib.FunSDK;
import com.mobile.myeye.base.BaseActivity;

/** Adds a device by its serial number: the serial goes back as the result extra core_result, as a scan's would. */
public class AddDeviceMenuActivity extends BaseActivity {
    private EditText serial;

    @Override
    public void onInit(Bundle savedInstanceState) {
        LinearLayout root = titledPage(FunSDK.TS("TR_Add_Device"));
        serial = new EditText(this);
        serial.setHint(FunSDK.TS("TR_Serial_Number"));
        serial.setSingleLine(true);
        root.addView(serial);
        Button add = new Button(this);
        add.setText(FunSDK.TS("TR_Add"));
        add.setOnClickListener(v -> {
            // Trimming comes before validation, so surrounding spaces neither fail the check nor
            // reach the result.
            String sn = serial.getText().toString().trim();
            if (!AppUtils.isValidSn(sn)) {
                serial.setError(FunSDK.TS("Invaild_SerialNum"));
                return;
            }
            // core_result is the same key ScanQRCodeActivity returns, so a caller can read both
            // screens' results the same way.
            setResult(RESULT_OK, new Intent().putExtra("core_result", sn));
            finish();
        });
        root.addView(add);
        setContentView(root);
    }
}

/*
 * Collects the code's text in a field prefilled from the incoming core_result extra. OK returns
 * the trimmed text with RESULT_OK and finishes, while an empty field only shows an error. Leaving
 * by back returns no extra.
 */
package com.mobile.myeye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lib.FunSDK;
import com.mobile.myeye.base.BaseActivity;

/**
 * The QR scanner. No camera picture can be decoded here, so the code's text is typed (or handed in
 * as the extra core_result) and returned, as a scan would be, in the result extra core_result.
 * jump_code tells which screen asked.
 */
public class ScanQRCodeActivity extends BaseActivity {
    private EditText code;

    @Override
    public void onInit(Bundle savedInstanceState) {
        LinearLayout root = titledPage(FunSDK.TS("TR_Scan"));
        code = new EditText(this);
        code.setHint(FunSDK.TS("TR_Enter_Code"));
        // A missing extra leaves the field empty.
        code.setText(getIntent().getStringExtra("core_result"));
        root.addView(code);
        Button ok = new Button(this);
        ok.setText(FunSDK.TS("OK"));
        ok.setOnClickListener(v -> {
            // Trimming first means a field of only spaces counts as empty.
            String text = code.getText().toString().trim();
            if (text.isEmpty()) {
                code.setError(FunSDK.TS("TR_Enter_Code"));
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("core_result", text));
            finish();
        });
        root.addView(ok);
        setContentView(root);
    }
}

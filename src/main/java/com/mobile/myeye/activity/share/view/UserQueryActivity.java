/*
 * Sends the share request through FunSDK on this screen's handle and waits for the
 * EMSG_SYS_SHARE_TO_USER reply in OnFunSDKResult. A negative arg1 is shown as an error and the
 * page stays open. Any other value shows a success toast and closes the page.
 */
package com.mobile.myeye.activity.share.view;

import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.dialog.ErrorManager;

import com.lib.FunSDK;
import com.lib.MsgContent;
import com.mobile.myeye.base.BaseActivity;

/** Shares a device (extras devId, permissions) with the user whose account name is typed. */
public class UserQueryActivity extends BaseActivity {
    private EditText account;

    @Override
    public void onInit(Bundle savedInstanceState) {
        LinearLayout root = titledPage(FunSDK.TS("TR_Share_To_User"));
        account = new EditText(this);
        account.setHint(FunSDK.TS("TR_User_Name"));
        account.setSingleLine(true);
        root.addView(account);
        Button share = new Button(this);
        share.setText(FunSDK.TS("Share_Device"));
        // Each tap sends a new request with the trimmed account and the permissions extra passed
        // on unchanged.
        share.setOnClickListener(v -> FunSDK.SysShareDevToUser(getHandleId(), getIntent().getStringExtra("devId"),
                account.getText().toString().trim(), getIntent().getStringExtra("permissions"), 0));
        root.addView(share);
        setContentView(root);
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        // Replies to other requests are ignored, and the method returns 0 in every case.
        if (msg.what != FunSDK.EMSG_SYS_SHARE_TO_USER) return 0;
        if (msg.arg1 < 0) {
            ErrorManager.getInstance().showError(msg.what, msg.arg1, ex.str, false);
        } else {
            Toast.makeText(this, FunSDK.TS("TR_Share_S"), Toast.LENGTH_SHORT).show();
            finish();
        }
        return 0;
    }
}

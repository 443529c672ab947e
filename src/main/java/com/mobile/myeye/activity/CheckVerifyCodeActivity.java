/*
 * A read-only page built in code. launch packs the serial and the code as extras, and onInit shows
 * them on two lines under a translated title.
 */
package com.mobile.myeye.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lib.FunSDK;
import com.mobile.myeye.base.BaseActivity;

/** Shows the device and the security code that resets its password (empty when it went to the user's phone or mail). */
public class CheckVerifyCodeActivity extends BaseActivity {
    public static void launch(Activity activity, String devSn, String securityCode) {
        activity.startActivity(new Intent(activity, CheckVerifyCodeActivity.class).putExtra("devSn", devSn).putExtra("code", securityCode));
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        LinearLayout root = titledPage(FunSDK.TS("code"));
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setTextSize(18);
        // A missing extra shows as the word null, because string concatenation turns null into
        // that text.
        text.setText(getIntent().getStringExtra("devSn") + "\n" + getIntent().getStringExtra("code"));
        root.addView(text);
        setContentView(root);
    }
}

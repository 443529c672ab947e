/*
 * launch passes the serial, a comma-separated permission list and a share type as extras. onInit
 * makes one checked box per permission, tagged with its raw key and labelled with its translation,
 * then adds the two buttons. Either button joins the keys of the checked boxes in list order,
 * posts them with its own type and closes the screen, so the choice reaches whoever subscribes to
 * ShareDevPermission.
 */
package com.mobile.myeye.activity.share.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lib.FunSDK;
import com.mobile.myeye.base.BaseActivity;
import com.mobile.myeye.data.ShareDevPermission;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses what a share of a device allows (a box per permission, all checked at first), then
 * shares it as a QR code (type 1) or with a user (type 2): the choice goes on the event bus as
 * a ShareDevPermission. The caller's type comes first.
 */
public class ShareDevSetPermissionActivity extends BaseActivity {
    private final List<CheckBox> boxes = new ArrayList<>();

    public static void launch(Context context, String sn, String permissions, int type) {
        Intent intent = new Intent(context, ShareDevSetPermissionActivity.class);
        intent.putExtra("devId", sn);
        intent.putExtra("permissions", permissions);
        intent.putExtra("shareType", type);
        context.startActivity(intent);
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        LinearLayout root = titledPage(FunSDK.TS("Share_Device"));
        // A missing permissions extra makes split throw inside onInit, and the base class then
        // closes the screen. An empty string still gives one box, with an empty key.
        for (String permission : getIntent().getStringExtra("permissions").split(",")) {
            CheckBox box = new CheckBox(this);
            box.setText(FunSDK.TS(permission));
            box.setTag(permission);
            box.setChecked(true);
            boxes.add(box);
            root.addView(box);
        }
        // Any type other than 2 counts as 1, and 3 - first gives the other button, so both types
        // appear once; type 2 gives buttons 2 then 1.
        int first = getIntent().getIntExtra("shareType", 1) == 2 ? 2 : 1;
        root.addView(button(first));
        root.addView(button(3 - first));
        setContentView(root);
    }

    private Button button(final int type) {
        Button button = new Button(this);
        button.setText(FunSDK.TS(type == 1 ? "TR_Share_By_QR" : "TR_Share_To_User"));
        button.setOnClickListener(v -> {
            StringBuilder chosen = new StringBuilder();
            for (CheckBox box : boxes) {
                // A comma goes before every key but the first, so with nothing checked the posted
                // list is empty.
                if (box.isChecked()) chosen.append(chosen.length() > 0 ? "," : "").append(box.getTag());
            }
            EventBus.getDefault().post(new ShareDevPermission(type, getIntent().getStringExtra("devId"), chosen.toString()));
            finish();
        });
        return button;
    }
}

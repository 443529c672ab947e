/*
 * Gives subclasses a shared lifecycle. The SDK handle lives from onCreate to onDestroy, and onInit
 * builds the UI before the translation and click passes walk the finished content. Subclasses
 * override onInit, onViewClicked and OnFunSDKResult rather than onCreate. Helpers build titled
 * pages, set images and backgrounds by id, and show or hide the system bars.
 */
package com.mobile.myeye.base;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.ui.controls.XTitleBar;

/**
 * Base of the app's screens. onCreate gets the screen a FunSDK handle whose replies reach
 * OnFunSDKResult, then calls onInit. With useDefaultSetup left true, the texts of the content are
 * then translated and the clicks of its clickable views (lists aside) that have no listener go to onViewClicked. If onInit fails,
 * onLaunchFailed runs, which closes the screen.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, IFunSDKResult {
    public static String TAG = "MyEye";
    /**
     * Set it to false inside onInit to skip translation and click binding; it is read only after
     * onInit returns.
     */
    public boolean useDefaultSetup = true;
    private int handleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GetId receives the field's initial 0, and the value it returns becomes this screen's
        // handle.
        handleId = FunSDK.GetId(handleId, this);
        try {
            onInit(savedInstanceState);
        } catch (RuntimeException e) {
            Log.e(TAG, "launch failed", e);
            onLaunchFailed(savedInstanceState);
            return;
        }
        // android.R.id.content is the frame that holds what setContentView set, so both passes see
        // the whole layout.
        View content = findViewById(android.R.id.content);
        if (useDefaultSetup && content instanceof ViewGroup) {
            setupViewGroup((ViewGroup) content);
            // Both passes see only the views present now, so views added later are neither
            // translated nor bound.
            bindClicks(content);
        }
    }

    @Override
    protected void onDestroy() {
        // The handle obtained in onCreate is given back here.
        FunSDK.UnRegUser(handleId);
        super.onDestroy();
    }

    public void onInit(Bundle savedInstanceState) {
    }

    public void onLaunchFailed(Bundle savedInstanceState) {
        finish();
    }

    public void onViewClicked(int viewId) {
    }

    @Override
    public void onClick(View view) {
        onViewClicked(view.getId());
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        return 0;
    }

    /** The FunSDK handle of this screen. */
    public int getHandleId() {
        return handleId;
    }

    /** A page that is built in code: a column under a title bar whose back control closes the screen. */
    public LinearLayout titledPage(String title) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        XTitleBar titleBar = new XTitleBar(this);
        titleBar.setTitleText(title);
        // The back control calls finish, so it closes the screen.
        titleBar.setLeftClick(this::finish);
        root.addView(titleBar);
        return root;
    }

    public void setImageRes(int viewId, int drawableId) {
        ((ImageView) findViewById(viewId)).setImageResource(drawableId);
    }

    public void setBackgroundRes(int viewId, int drawableId) {
        findViewById(viewId).setBackgroundResource(drawableId);
    }

    public void showSystemBars() {
        systemBars().show(WindowInsetsCompat.Type.systemBars());
    }

    public void hideSystemBars() {
        systemBars().hide(WindowInsetsCompat.Type.systemBars());
    }

    private WindowInsetsControllerCompat systemBars() {
        // The controller is fetched fresh on each call from the window's decor view.
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }

    /** Translates, through FunSDK.TS, the texts and hints of a view tree whose layouts hold translation keys. */
    public static void setupViewGroup(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                // Hints are translated on every TextView, EditText included, but text only on
                // non-editable views, so an EditText's content is left as it is.
                if (text.getHint() != null) text.setHint(FunSDK.TS(text.getHint().toString()));
                if (!(text instanceof EditText) && text.getText().length() > 0) text.setText(FunSDK.TS(text.getText().toString()));
            }
            // The recursion reaches nested layouts at any depth.
            if (child instanceof ViewGroup) setupViewGroup((ViewGroup) child);
        }
    }

    private void bindClicks(View view) {
        // A view is bound only if it is clickable, has an id to report, has no listener of its own
        // and is not an AdapterView, on which setOnClickListener throws.
        if (view.isClickable() && view.getId() != View.NO_ID && !view.hasOnClickListeners() && !(view instanceof AdapterView)) {
            view.setOnClickListener(this);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) bindClicks(group.getChildAt(i));
        }
    }
}

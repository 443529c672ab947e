/*
 * Base for fragments that receive FunSDK results and ask for runtime permissions. onCreateView
 * registers the funUserId handle, calls initRequestHandler, builds the view with createContentView
 * and, for a ViewGroup root, passes it to BaseActivity.setupViewGroup. onDestroy unregisters the
 * handle. requestPermission either reports a grant at once or asks the system and keeps the tip
 * for a denial toast. onRequestPermissionsResult then calls onPermissionGranted or
 * onPermissionDenied.
 */
package com.mobile.myeye.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.MsgContent;
import com.mobile.myeye.base.BaseActivity;

/**
 * A page that asks for runtime permissions. Its view comes from createContentView, after
 * initRequestHandler, with its texts translated; funUserId is its FunSDK handle.
 */
public abstract class BasePermissionFragment extends Fragment implements IFunSDKResult {
    /**
     * Only results that carry this code are handled; results for other codes are ignored.
     */
    private static final int REQUEST_PERMISSION = 0x7002;
    public Activity activity;
    public View rootView;
    public int funUserId;
    private String permissionTip;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity, and any other context throws
        // ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handle obtained here is the one unregistered in onDestroy, and subclasses can use it
        // in their FunSDK calls.
        funUserId = FunSDK.GetId(funUserId, this);
        initRequestHandler();
        rootView = createContentView(inflater, container, savedInstanceState);
        // setupViewGroup runs only for a ViewGroup root, so a single-view root is returned
        // unchanged.
        if (rootView instanceof ViewGroup) BaseActivity.setupViewGroup((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        FunSDK.UnRegUser(funUserId);
        super.onDestroy();
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void initRequestHandler() {
    }

    @Override
    public int OnFunSDKResult(Message msg, MsgContent ex) {
        return 0;
    }

    public void requestPermission(String tip, String permission) {
        // When the permission is already held, the callback runs at once, no system dialog appears
        // and the tip is not stored.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(permission);
        } else {
            // Only one pending tip is kept, so a second request made before the first result
            // arrives replaces it.
            permissionTip = tip;
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request can arrive with empty arrays, and it is dropped here before any
        // index is read.
        if (requestCode != REQUEST_PERMISSION || permissions.length == 0) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(permissions[0]);
        } else {
            Toast.makeText(activity, permissionTip, Toast.LENGTH_LONG).show();
            // After a denial, shouldShowRequestPermissionRationale returns false when the system
            // will not show the request again, and that becomes neverAsk = true.
            onPermissionDenied(!shouldShowRequestPermissionRationale(permissions[0]), permissions[0]);
        }
    }

    /**
     * Empty hook; subclasses override it to act on a grant.
     */
    public void onPermissionGranted(String permission) {
    }

    /** neverAsk is true when the system will not ask again. */
    public void onPermissionDenied(boolean neverAsk, String permission) {
    }
}

/*
 * Lets the user recover a device password in two ways: pick a device found on the local network,
 * or scan a QR code. For a tapped device, the device's safety abilities are asked for without
 * logging in. The answer is turned into a status that is stored per serial number, and
 * RetrievePasswordActivity opens only for some statuses. A scanned or device-supplied QR text is
 * sent to a web service by HTTP GET. The JSON reply goes to a main-thread Handler, which shows
 * where a code was sent or shows the security code itself. Search and config replies both come
 * back through OnFunSDKResult, which shares the devices list with the adapter.
 */
package com.mobile.myeye.activity;

import app.adapter.DeviceAdapter;

import app.dialog.ErrorManager;
import app.dialog.LoadingDialogHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.bean.GetSafetyAbility;
import com.lib.bean.HandleConfigData;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;
import com.mobile.myeye.R;
import com.mobile.myeye.base.BasePermissionActivity;
import com.mobile.myeye.view.MyListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.PreferenceHelper;
import app.util.AppUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen logic depends on BasePermissionActivity delivering FunSDK results, click ids and
 * permission outcomes to the overrides below.
 */
public class RetrievePasswordByScanActivity extends BasePermissionActivity {

    public RelativeLayout scanLayout;
    /**
     * Shared with the adapter, so any change here must be followed by
     * adapter.notifyDataSetChanged; list index i matches list row i + 1 because row 0 is a header.
     */
    public List<SDK_CONFIG_NET_COMMON_V2> devices;
    public MyListView listView;
    public DeviceAdapter adapter;

    /**
     * Bound to the main looper because requestSecurityInfo's HTTP callback runs on an OkHttp
     * worker thread, and toasts and dialogs must be shown on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RetrievePasswordActivity.NotifyInfo notifyInfo = (RetrievePasswordActivity.NotifyInfo) msg.obj;
            // Every message is checked first: if the reply carried no usable serial number, the
            // reply is reported as an illegal QR code whatever its type.
            if (AppUtils.isInvalidText(notifyInfo.getSn())) {
                Toast.makeText(RetrievePasswordByScanActivity.this, FunSDK.TS("Illegal_QR_code"), Toast.LENGTH_LONG).show();
                return;
            }
            // The what codes 0, 1 and 2 are set in requestSecurityInfo for a phone, an email and a
            // security code. Phone and email give the same toast naming the contact, and a
            // security code is shown in a dialog.
            switch (msg.what) {
                case 0: {
                    Toast.makeText(RetrievePasswordByScanActivity.this, FunSDK.TS("code_send_to") + notifyInfo.getNotifyContact() + "  " + FunSDK.TS("pls_check"), Toast.LENGTH_LONG).show();
                }
                break;
                case 1: {
                    Toast.makeText(RetrievePasswordByScanActivity.this, FunSDK.TS("code_send_to") + notifyInfo.getNotifyContact() + "  " + FunSDK.TS("pls_check"), Toast.LENGTH_LONG).show();
                }
                break;
                case 2: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RetrievePasswordByScanActivity.this);
                    builder.setTitle(FunSDK.TS("code"));
                    builder.setMessage(notifyInfo.getNotifyContact());
                    builder.setPositiveButton(FunSDK.TS("OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                }
                break;
                default: {
                }
                break;
            }
        }
    };

    @Override
    public int OnFunSDKResult(Message msg, MsgContent msgContent) {
        // A negative arg1 marks a failed SDK call; the loading dialog is closed first so the
        // screen never stays blocked.
        if (msg.arg1 < 0) {
            LoadingDialogHelper.dismiss();
            // A failed GetSafetyAbility request means the tapped device could not report its
            // abilities, so it is shown as unable to reset its password instead of as a generic
            // error.
            if ("GetSafetyAbility".equals(msgContent.str)) {
                Toast.makeText(this, FunSDK.TS("dev_not_support_reset_devPwd"), Toast.LENGTH_SHORT).show();
                return 0;
            }
            ErrorManager.getInstance().showError(msg.what, msg.arg1, msgContent.str, false);
            return 0;
        }
        switch (msg.what) {
            case FunSDK.EMSG_DEV_SEARCH: { // 设备搜索,设备信息返回
                // arg2 holds the number of devices found, and pData holds that many packed
                // structs.
                if (msg.arg2 == 0) {
                    // 搜索到设备个数为0
                    Toast.makeText(this, FunSDK.TS("No_device"), Toast.LENGTH_SHORT).show();
                } else {
                    // The array is filled with empty structs before bytesToStructs, which unpacks
                    // the bytes into existing objects.
                    SDK_CONFIG_NET_COMMON_V2[] pSearchInfo = new SDK_CONFIG_NET_COMMON_V2[msg.arg2];
                    for (int i = 0; i < pSearchInfo.length; i++) {
                        pSearchInfo[i] = new SDK_CONFIG_NET_COMMON_V2();
                    }
                    // 解析搜索设备信息
                    BytesUtils.bytesToStructs(pSearchInfo, msgContent.pData);
                    for (int i = 0; i < pSearchInfo.length; i++) {
                        SDK_CONFIG_NET_COMMON_V2 commonV2 = pSearchInfo[i];
                        // searchDevices clears the list before each search, so this only drops
                        // entries already present according to the struct's equals, such as
                        // repeats within one result.
                        if (!devices.contains(commonV2)) {
                            devices.add(commonV2);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // Ends the pull-to-refresh animation started by onRefresh; this also runs when
                // nothing was found.
                if (listView != null) {
                    if (listView.isRefreshing()) {
                        listView.stopRefresh();
                    }
                }
                LoadingDialogHelper.dismiss();
            }
            break;
            case FunSDK.EMSG_DEV_CONFIG_JSON_NOT_LOGIN: {
                LoadingDialogHelper.dismiss();
                if ("GetSafetyAbility".equals(msgContent.str)) {
                    HandleConfigData<GetSafetyAbility> configData = new HandleConfigData<>();
                    if (configData.getDataObj(BytesUtils.payloadToString(msgContent.pData), GetSafetyAbility.class)) {
                        GetSafetyAbility mGetSafetyAbility = configData.getObj();
                        // seq echoes the last argument passed to DevConfigJsonNotLogin in the item
                        // click handler, which is the tapped device's index in devices.
                        SDK_CONFIG_NET_COMMON_V2 xmDevice = devices.get(msgContent.seq);
                        if (xmDevice != null) {
                            // Status encoding: 3 is added when VerifyQRCode is 1, then Question (0
                            // to 2) is added. For example, VerifyQRCode 1 and Question 1 store 4,
                            // VerifyQRCode 2 and Question 2 store 2, and both fields at 0 store 0.
                            if ((mGetSafetyAbility.getQuestion() > 0) || (mGetSafetyAbility.getVerifyQRCode() > 0)) {
                                if ((mGetSafetyAbility.getVerifyQRCode() == 0) || (mGetSafetyAbility.getVerifyQRCode() == 2)) {
                                    if (mGetSafetyAbility.getQuestion() == 0) {
                                        PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 0);
                                    } else if (mGetSafetyAbility.getQuestion() == 1) {
                                        PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 1);
                                    } else if (mGetSafetyAbility.getQuestion() == 2) {
                                        PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 2);
                                    }
                                } else if (mGetSafetyAbility.getVerifyQRCode() == 1) {
                                    if (mGetSafetyAbility.getQuestion() == 0) {
                                        PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 3);
                                    } else if (mGetSafetyAbility.getQuestion() == 1) {
                                        PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 4);
                                    } else if (mGetSafetyAbility.getQuestion() == 2) {
                                        PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 5);
                                    }
                                }
                            } else {
                                // When neither ability is reported, 0 is stored.
                                PreferenceHelper.getInstance(getApplicationContext()).putInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 0);
                            }
                            // Read back from preferences, not from a local variable. When Question
                            // or VerifyQRCode lies outside the handled values nothing is written,
                            // and this returns the value stored by an earlier lookup for this
                            // serial, or 0.
                            int status = PreferenceHelper.getInstance(this).getInt(BytesUtils.bytesToString(xmDevice.st_14_sSn) + "QuestionORVerifyQRCode", 0);
                            // Statuses 1, 3, 4 and 5 mean Question is 1 or VerifyQRCode is 1, so
                            // only those open the reset screen. For example, 4 opens it, while 0
                            // and 2 show the unsupported message.
                            if (status == 1 || status > 2) {
                                Intent mIntent = new Intent(RetrievePasswordByScanActivity.this, RetrievePasswordActivity.class);
                                mIntent.putExtra("DevSN", BytesUtils.bytesToString(xmDevice.st_14_sSn));
                                startActivity(mIntent);
                            } else {
                                Toast.makeText(this, FunSDK.TS("dev_not_support_reset_devPwd"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else if ("GetVerifyQRCode".equals(msgContent.str)) {
                    // The reply nests the QR text under GetVerifyQRCode, then VerifyQRCode, then
                    // Text, and that text is sent to the same web lookup as a scanned code.
                    byte[] pData = msgContent.pData;
                    if (pData != null && pData.length > 0) {
                        // 主要是获取二维码的text信息
                        try {
                            JSONObject jsonObject = new JSONObject(BytesUtils.bytesToString(msgContent.pData));
                            JSONObject verifyObject = jsonObject.optJSONObject("GetVerifyQRCode");
                            JSONObject object = verifyObject.optJSONObject("VerifyQRCode");
                            String text = object.optString("Text");
                            if (text != null) {
                                requestSecurityInfo(text);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public void onLaunchFailed(Bundle arg0) {
        finish();
    }

    @Override
    public void onPermissionGranted(String permission) {
        // Only the camera grant is acted on; request code 0x0001 is matched again in
        // onActivityResult.
        if (Manifest.permission.CAMERA.equals(permission)) {
            Intent intent = new Intent(this, ScanQRCodeActivity.class);
            startActivityForResult(intent, 0x0001);
        }
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public void onPermissionResult(boolean b, String permission) {

    }

    @Override
    public void onViewClicked(int id) {
        switch (id) {
            case R.id.img_back:
                finish();
                break;
            // Both the scan row and the loading bar only ask for the camera permission; the
            // scanner opens from onPermissionGranted once it is granted.
            case R.id.rLayout_scan: {
                requestPermission(FunSDK.TS("TR_No_Permission_CAMERA"), Manifest.permission.CAMERA);
            }
            break;
            case R.id.add_loading_bar: {
                requestPermission(FunSDK.TS("TR_No_Permission_CAMERA"), Manifest.permission.CAMERA);
            }
            default: {
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or any result other than RESULT_OK, is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x0001: {
                    // The scanner returns the decoded text under core_result, and blank text is
                    // not sent to the server.
                    String string = data.getStringExtra("core_result");
                    if (!AppUtils.isInvalidText(string)) {
                        requestSecurityInfo(string);
                    }
                }
                break;
                default: {
                }
                break;
            }
        }
    }

    @Override
    public void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_retrieve_password_by_scan);
        init();
    }

    private void searchDevices() {
        // Cleared first so the list shows only the latest search; the dialog cannot be cancelled
        // and is dismissed when the EMSG_DEV_SEARCH result arrives.
        devices.clear();
        // The dialog helper is set up here. Because init calls this before any list item can be
        // tapped, the later show call in the click handler finds it ready.
        LoadingDialogHelper.init(this);
        LoadingDialogHelper.setCancelable(false);
        LoadingDialogHelper.show(FunSDK.TS("LOADING"));
        // Results come back through OnFunSDKResult as message EMSG_DEV_SEARCH.
        FunSDK.DevSearchDevice(getHandleId(), 0, 0);
    }

    private void init() {
        ((TextView) findViewById(R.id.textView_way1)).setText(FunSDK.TS("way") + " 1" + ":" + FunSDK.TS("skill_dev_code_reset_pwd"));
        ((TextView) findViewById(R.id.textView_way2)).setText(FunSDK.TS("way") + " 2" + ":" + FunSDK.TS("resetPwdByIP"));
        findViewById(R.id.rLayout_tip).setVisibility(View.VISIBLE);
        scanLayout = findViewById(R.id.rLayout_scan);
        scanLayout.setOnClickListener(this);
        listView = findViewById(R.id.add_devid_list);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        // Created before the adapter and before the first search, because both the adapter and
        // OnFunSDKResult read this same list.
        devices = new ArrayList<>();
        adapter = new DeviceAdapter(this, devices);
        adapter.setShowDetail(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if (position <= 0) {
                    return;
                }
                // Subtracting 1 skips the header row: tapping row 3 selects devices.get(2).
                SDK_CONFIG_NET_COMMON_V2 xmDevice = devices.get(position - 1);
                // Dismissed when the EMSG_DEV_CONFIG_JSON_NOT_LOGIN reply (or an error) arrives.
                LoadingDialogHelper.show(FunSDK.TS("Waiting2"));
                // The final argument, position - 1, comes back as msgContent.seq in OnFunSDKResult
                // and ties the reply to the tapped device.
                FunSDK.DevConfigJsonNotLogin(getHandleId(), BytesUtils.bytesToString(xmDevice.st_14_sSn), "GetSafetyAbility", "", 1650, -1, 0, 5000, position - 1);
            }
        });
        listView.setXListViewListener(new MyListView.PullRefreshListener() {
            @Override
            public void onRefresh() {
                // searchDevices empties the list, and the notify call then shows the empty list at
                // once until new results arrive.
                searchDevices();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoadMore() {

            }
        });
        // Runs last so that devices, adapter and listView already exist when search results
        // arrive.
        searchDevices();
    }

    public void requestSecurityInfo(String qrText) {
        try {
            // The QR text is URL-encoded as UTF-8 so that its characters survive as a query value
            // in the URL built by AppUtils.
            String requestUrl = AppUtils.buildSuperPasswordUrl(this, URLEncoder.encode(qrText, "UTF-8"));
            // A new client is built for each request, with a 10-second connect timeout and a
            // 20-second read timeout.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().get()
                    .url(requestUrl)
                    .build();
            Call call = client.newCall(request);
            // enqueue runs the GET asynchronously; its callbacks do not run on the UI thread, so
            // results reach the screen only through handler.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once as a string; a body that is not JSON ends in the
                    // JSONException catch and shows nothing.
                    String jsonResult = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonResult);
                        // The keys are checked in a fixed order: notifyPhone wins over
                        // notifyEmail, which wins over securityCode. A reply with none of the
                        // three posts no message.
                        if (object.has("notifyPhone")) {
                            String notifyContact = object.optString("notifyPhone");
                            String sn = object.optString("sn");
                            Message message = new Message();
                            message.what = 0;
                            message.obj = new RetrievePasswordActivity.NotifyInfo(sn, notifyContact);
                            handler.sendMessage(message);
                        } else if (object.has("notifyEmail")) {
                            String notifyContact = object.optString("notifyEmail");
                            String sn = object.optString("sn");
                            Message message = new Message();
                            message.what = 1;
                            message.obj = new RetrievePasswordActivity.NotifyInfo(sn, notifyContact);
                            handler.sendMessage(message);
                        } else if (object.has("securityCode")) {
                            String notifyContact = object.optString("securityCode");
                            String sn = object.optString("sn");
                            Message message = new Message();
                            message.what = 2;
                            message.obj = new RetrievePasswordActivity.NotifyInfo(sn, notifyContact);
                            handler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}

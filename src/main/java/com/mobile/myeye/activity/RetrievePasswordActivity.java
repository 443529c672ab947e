/*
 * Runs the device password reset screen for one device serial, talking to the device without login
 * through FunSDK.DevConfigJsonNotLogin and handling each reply in OnFunSDKResult by the command
 * name in msgContent.str. Startup asks the device for its safety abilities and sets its language.
 * The language reply requests the safety questions, the reset button sends the answers as
 * CheckSafetyAnswer, and a successful check then sends SetNewPassword. A second path gets a QR
 * text, from the device or from a scan, and sends it to a web service with OkHttp; the JSON reply
 * becomes a Message for the main-thread handler, which opens CheckVerifyCodeActivity. devSn,
 * securityQuestions and questionMode are the state these steps share.
 */
package com.mobile.myeye.activity;

import app.dialog.ErrorManager;
import app.dialog.LoadingDialogHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.MsgContent;
import com.lib.bean.GetSafetyAbility;
import com.lib.bean.HandleConfigData;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.R;
import com.mobile.myeye.base.BasePermissionActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.AppUtils;
import util.PasswordChecker;
import app.util.PreferenceHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountInfo;

/**
 * Fills in the BasePermissionActivity hooks onInit, onViewClicked, OnFunSDKResult and the
 * permission and launch callbacks.
 */
public class RetrievePasswordActivity extends BasePermissionActivity {

    /**
     * Carries a serial number and a contact string from the HTTP reply to the handler; for message
     * 2 the contact field holds the security code rather than a phone number or email.
     */
    public static class NotifyInfo {
        public String sn;
        public String notifyContact;
        public NotifyInfo(String sn, String notifyContact) {
            this.sn = sn;
            this.notifyContact = notifyContact;
        }

        public String getNotifyContact() {
            return notifyContact;
        }

        public String getSn() {
            return sn;
        }
    }

    /**
     * Serial of the device being reset, taken from the DevSN extra; it also prefixes the
     * per-device preference keys SetReSetUser and QuestionORVerifyQRCode.
     */
    public String devSn;
    /**
     * Raw list of question strings from the GetSafetyQuestion reply; it stays null until that
     * reply arrives, which the reset button checks before sending answers.
     */
    public List securityQuestions;
    public EditText answer1Input, answer2Input, passwordInput, confirmInput;

    /**
     * Recovery mode read back from the QuestionORVerifyQRCode preference after a GetSafetyAbility
     * reply; -1 when nothing has been stored for this serial.
     */
    public int questionMode;

    public TextView tipView;
    public TextView rulesText;

    /**
     * Bound to the main looper because fetchSecurityCodeByUrl posts to it from OkHttp's callback
     * thread, and toasts and activity launches need the UI thread. msg.what 0 and 1 (phone or
     * email) toast where the code went and open the verify screen with no code, 2 opens it with
     * the received code, and 3 reports a failed send.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NotifyInfo notifyInfo = (NotifyInfo)msg.obj;
            // The serial check runs before the switch, so an invalid sn shows the illegal-QR toast
            // for every message kind, including the failed-send one.
            if (AppUtils.isInvalidText(notifyInfo.getSn())) {
                Toast.makeText(getApplicationContext(), FunSDK.TS("Illegal_QR_code"), Toast.LENGTH_LONG).show();
                return;
            }

            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), FunSDK.TS("code_send_to") + notifyInfo.getNotifyContact() + "  " + FunSDK.TS("pls_check"), Toast.LENGTH_LONG).show();
                    CheckVerifyCodeActivity.launch(RetrievePasswordActivity.this, devSn, "");
                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), FunSDK.TS("code_send_to") + notifyInfo.getNotifyContact() + "  " + FunSDK.TS("pls_check"), Toast.LENGTH_LONG).show();
                    CheckVerifyCodeActivity.launch(RetrievePasswordActivity.this, devSn, "");
                    break;
                case 2:
                    CheckVerifyCodeActivity.launch(RetrievePasswordActivity.this, devSn, notifyInfo.getNotifyContact());
                    break;
                case 3:
                    Toast.makeText(RetrievePasswordActivity.this, FunSDK.TS("TR_Get_Code_Failed"), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Warns that only the admin account may reset the device password, unless GetSafetyAbility
     * stored 1 under the SetReSetUser key for this serial. The login name comes from the account's
     * device record; when the device is not in the account, a blank record with a null name is
     * used. OK only closes the dialog, while Cancel leaves the screen.
     */
    public void showAdminOnlyDialog() {
        SDBDeviceInfo deviceInfo = AccountInfo.getInstance().getDeviceInfo(devSn);
        if (null == deviceInfo) {
            deviceInfo = new SDBDeviceInfo();
            deviceInfo.st_4_loginName = null;
        }
        // The default of 0 applies when the key was never stored, so the check runs unless the
        // device reported SetResetUser 1.
        if (PreferenceHelper.getInstance(this).getInt(devSn + "SetReSetUser", 0) == 0) {
            if (!BytesUtils.bytesToString(deviceInfo.st_4_loginName).equals("admin")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RetrievePasswordActivity.this);
                builder.setTitle(FunSDK.TS("Warm_prompt"));
                builder.setMessage(FunSDK.TS("only_admin_support_reset_devPwd"));
                builder.setPositiveButton(FunSDK.TS("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setNegativeButton(FunSDK.TS("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            }
        }
    }

    /**
     * Opens for the device of the extra DevSN: asks it what resets it allows, and sets its language,
     * whose reply asks for its questions.
     */
    @Override
    public void onInit(Bundle savedInstanceState) {
        setContentView(R.layout.activity_retrieve_password);
        devSn = getIntent().getStringExtra("DevSN");
        LoadingDialogHelper.init(this);
        initViews();
        // Both requests go out together; OnFunSDKResult receives their replies by name, and only
        // the SetLanguage reply goes on to request GetSafetyQuestion.
        FunSDK.DevConfigJsonNotLogin(getHandleId(), devSn, "GetSafetyAbility", "", 1650, -1, 0, 5000, 0);
        String setLanguageJson = HandleConfigData.getSendData("SetLanguage", "0x1", "{\"Language\":\"" + AppUtils.getLanguageName(this) + "\"}");
        FunSDK.DevConfigJsonNotLogin(getHandleId(), devSn, "SetLanguage", setLanguageJson, 1650, -1, 0, 5000, 0);
    }

    /**
     * Binds the input fields, the rule hint and the QR link. The password field gets a watcher
     * that keeps it free of spaces and multi-byte characters, and PasswordChecker.bindTip ties the
     * tip view to that field.
     */
    private void initViews() {
        answer1Input = findViewById(R.id.rp_answer1_et);
        answer2Input = findViewById(R.id.rp_answer2_et);
        rulesText = findViewById(R.id.tv_rules_detail);
        rulesText.setText("*" + FunSDK.TS("TR_Rules_Of_Dev_Pwd"));
        passwordInput = findViewById(R.id.rp_password_et);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Strips spaces and drops the last character when it is not single-byte
            @Override
            public void afterTextChanged(Editable editable) {
                // Removing spaces sets the text again, which fires this watcher once more; the
                // second pass finds no space and goes to the byte check. The cursor is moved to
                // the end each time.
                if (getPasswordInput(RetrievePasswordActivity.this).getText().toString().contains(" ")) {
                    getPasswordInput(RetrievePasswordActivity.this).setText(getPasswordInput(RetrievePasswordActivity.this).getText().toString().replace(" ", ""));
                    getPasswordInput(RetrievePasswordActivity.this).setSelection(getPasswordInput(RetrievePasswordActivity.this).getText().toString().length());
                } else {
                    // A string whose default-charset byte count exceeds its char count holds a
                    // multi-byte character. For example, "ab" plus one accented letter is 3 chars
                    // but more than 3 bytes, so the last char is cut. Only the last character is
                    // removed, which is the one just typed when input arrives one character at a
                    // time.
                    if (getPasswordInput(RetrievePasswordActivity.this).getText().toString().length() < getPasswordInput(RetrievePasswordActivity.this).getText().toString().getBytes().length) {
                        if (getPasswordInput(RetrievePasswordActivity.this).getText().toString().length() == 1){
                            getPasswordInput(RetrievePasswordActivity.this).setText("");
                        } else {
                            getPasswordInput(RetrievePasswordActivity.this).setText(getPasswordInput(RetrievePasswordActivity.this).getText().toString().substring(0, getPasswordInput(RetrievePasswordActivity.this).getText().toString().length() - 1));
                        }
                        getPasswordInput(RetrievePasswordActivity.this).setSelection(getPasswordInput(RetrievePasswordActivity.this).getText().toString().length());
                    }
                }
            }
        });
        confirmInput = findViewById(R.id.rp_confirm_et);
        tipView = findViewById(R.id.rp_reset_password_tip_tv);
        PasswordChecker.bindTip(this, passwordInput, tipView);
        findViewById(R.id.rp_qr_tv).setOnClickListener(this);
    }

    /**
     * Static accessors that the inner callbacks use to reach the handler, the password field and
     * the serial.
     */
    public static Handler getHandler(RetrievePasswordActivity retrievePasswordActivity) {
        return retrievePasswordActivity.handler;
    }

    public static EditText getPasswordInput(RetrievePasswordActivity retrievePasswordActivity) {
        return retrievePasswordActivity.passwordInput;
    }

    public static String getDevSn(RetrievePasswordActivity retrievePasswordActivity) {
        return retrievePasswordActivity.devSn;
    }

    /**
     * Encodes the QR text, sends it to the address built by AppUtils.buildSuperPasswordUrl, and
     * turns the JSON reply into at most one handler message. A new client with 10 s connect and 20
     * s read timeouts is made on each call. The loading dialog is dismissed on every outcome; a
     * network failure dismisses it and shows nothing else.
     */
    private void fetchSecurityCodeByUrl(String url) {
        try {
            // The whole scanned text is percent-encoded before AppUtils.buildSuperPasswordUrl turns it
            // into the request URL. UTF-8 is a charset every Java platform must support.
            String encodeUrl = URLEncoder.encode(url, "UTF-8");
            String requestUrl = AppUtils.buildSuperPasswordUrl(getApplicationContext(), encodeUrl);
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient = okHttpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .get()
                    .url(requestUrl)
                    .build();
            // enqueue runs the request on OkHttp's own thread, so the callbacks below reach the UI
            // only through the handler.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LoadingDialogHelper.dismiss();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LoadingDialogHelper.dismiss();
                    // Reads the whole body into one string; an OkHttp body can be read only once.
                    String json = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A false sendStatus ends the handling with message 3; a true or missing
                        // sendStatus falls through to the contact checks.
                        if (jsonObject.has("sendStatus")) {
                            boolean sendOk = jsonObject.optBoolean("sendStatus");
                            String sn = jsonObject.optString("sn");
                            if (!sendOk) {
                                Message message = new Message();
                                message.what = 3;
                                message.obj = new NotifyInfo(sn, "");
                                getHandler(RetrievePasswordActivity.this).sendMessage(message);
                                return;
                            }
                        }

                        // Only the first key found among notifyPhone, notifyEmail and securityCode
                        // counts, in that order. A reply with none of them sends no message, and
                        // malformed JSON is only logged.
                        if (jsonObject.has("notifyPhone")) {
                            String notifyPhone = jsonObject.optString("notifyPhone");
                            String sn = jsonObject.optString("sn");

                            Message message = new Message();
                            message.what = 0;
                            message.obj = new NotifyInfo(sn, notifyPhone);
                            getHandler(RetrievePasswordActivity.this).sendMessage(message);

                        } else if (jsonObject.has("notifyEmail")) {
                            String notifyEmail = jsonObject.optString("notifyEmail");
                            String sn = jsonObject.optString("sn");

                            Message message = new Message();
                            message.what = 1;
                            message.obj = new NotifyInfo(sn, notifyEmail);
                            getHandler(RetrievePasswordActivity.this).sendMessage(message);
                        } else if (jsonObject.has("securityCode")) {
                            String securityCode = jsonObject.optString("securityCode");
                            String sn = jsonObject.optString("sn");

                            Message message = new Message();
                            message.what = 2;
                            message.obj = new NotifyInfo(sn, securityCode);
                            getHandler(RetrievePasswordActivity.this).sendMessage(message);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LoadingDialogHelper.dismiss();
        }
    }

    /**
     * Once the permission is granted, opens the scanner with request code 1, whose result
     * onActivityResult reads.
     */
    @Override
    public void onPermissionGranted(String permission) {
        Intent intent = new Intent(getApplicationContext(), ScanQRCodeActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    /**
     * Dispatches the no-login config replies by command name in msgContent.str; a message.arg1
     * below 0 marks a failed request.
     */
    @Override
    public int OnFunSDKResult(Message message, MsgContent msgContent) {
        // Only replies with what == EMSG_DEV_CONFIG_JSON_NOT_LOGIN are handled; every path returns 0.
        if (message.what == FunSDK.EMSG_DEV_CONFIG_JSON_NOT_LOGIN) {
            if ("SetLanguage".equals(msgContent.str)) {
                // The questions are requested once the SetLanguage reply arrives, whether it
                // reports success or failure, since arg1 is not checked here.
                FunSDK.DevConfigJsonNotLogin(getHandleId(), devSn, "GetSafetyQuestion", "", 1650, -1, 0, 5000, 0);
            } else if ("GetSafetyQuestion".equals(msgContent.str)) {
                if (message.arg1 < 0) {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("Get_F"), Toast.LENGTH_SHORT).show();
                } else {
                    // A success reply with null or empty pData does nothing, so the screen stays
                    // without questions.
                    if (null != msgContent.pData) {
                        if (msgContent.pData.length > 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(BytesUtils.bytesToString(msgContent.pData));
                                JSONObject pwdObject = jsonObject.optJSONObject("GetSafetyQuestion");
                                JSONArray questionArray = pwdObject.optJSONArray("Question");

                                // Each array item is cast to String. A non-string item, or a
                                // missing GetSafetyQuestion object or Question array, throws into
                                // the catch below, which closes the screen just as an empty list
                                // does.
                                securityQuestions = new ArrayList();
                                for (int i = 0; i < questionArray.length(); i++) {
                                    securityQuestions.add((String) questionArray.get(i));
                                }
                                if (securityQuestions.size() > 0) {
                                    showSecurityQuestions();
                                } else {
                                    Toast.makeText(getApplicationContext(), FunSDK.TS("EE_ACCOUNT_PARMA_ABNORMAL"), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), FunSDK.TS("EE_ACCOUNT_PARMA_ABNORMAL"), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }

                }
            } else if ("CheckSafetyAnswer".equals(msgContent.str)) {
                if (message.arg1 < 0) {
                    if (null != msgContent.pData && msgContent.pData.length > 0) {
                        try {
                            JSONObject object = new JSONObject(BytesUtils.bytesToString(msgContent.pData));
                            // Ret 219 asks for a device restart and 220 means a wrong answer. Any
                            // other code, or a body that does not parse, goes to ErrorManager.
                            int errorCode = object.optInt("Ret");

                            if (errorCode == 219) {
                                Toast.makeText(getApplicationContext(), FunSDK.TS("pls_dev_Restart"), Toast.LENGTH_SHORT).show();
                                return 0;
                            }
                            if (errorCode == 220) {
                                Toast.makeText(getApplicationContext(), FunSDK.TS("answer_error"), Toast.LENGTH_SHORT).show();
                                return 0;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ErrorManager.getInstance().showError(message.what, message.arg1, msgContent.str, false);
                } else {

                    // The answers passed, so the new password is sent. It is read from the field
                    // again here and trimmed, so the value sent is whatever the field holds when
                    // this reply arrives.
                    JSONObject json = new JSONObject();

                    try {
                        json.put("Name", "SetNewPassword");
                        json.put("SessionId", "0x1");
                        JSONObject password = new JSONObject();
                        json.put("SetNewPassword", password);
                        // Same user-name rule as the reset button: the account's login name for a
                        // known device, otherwise "admin".
                        String loginName = AccountInfo.getInstance().hasDevice(devSn) ? BytesUtils.bytesToString(AccountInfo.getInstance().getDeviceInfo(devSn).st_4_loginName) : "admin";
                        password.put("UserName", loginName);
                        password.put("NewPassword", passwordInput.getText().toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FunSDK.DevConfigJsonNotLogin(getHandleId(), devSn, "SetNewPassword", json.toString(), 1650, -1, 0, 5000, 0);
                }
            } else if ("SetNewPassword".equals(msgContent.str)) {
                // Success shows a toast and closes the screen; failure keeps it open for another
                // try.
                if (message.arg1 < 0) {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("reset_pwd_fail"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("Reset_S"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if ("GetVerifyQRCode".equals(msgContent.str)) {
                // On success the loading dialog shown by the QR link stays up while
                // fetchSecurityCodeByUrl runs, and that method dismisses it. Each failure path
                // here dismisses the dialog itself.
                if (message.arg1 < 0) {
                    LoadingDialogHelper.dismiss();
                    Toast.makeText(getApplicationContext(), FunSDK.TS("Get_F"), Toast.LENGTH_SHORT).show();
                } else {
                    if (null != msgContent.pData && msgContent.pData.length > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(BytesUtils.bytesToString(msgContent.pData));
                            JSONObject qrCodeObj = jsonObject.optJSONObject("GetVerifyQRCode");
                            // A missing GetVerifyQRCode or VerifyQRCode object throws and reaches
                            // the catch, which then acts as it does for empty text.
                            JSONObject txtObj = qrCodeObj.optJSONObject("VerifyQRCode");
                            String text = txtObj.optString("Text");
                            if (!TextUtils.isEmpty(text)) {
                                fetchSecurityCodeByUrl(text);
                            } else {
                                LoadingDialogHelper.dismiss();
                                Toast.makeText(getApplicationContext(), FunSDK.TS("EE_ACCOUNT_PARMA_ABNORMAL"), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoadingDialogHelper.dismiss();
                            Toast.makeText(getApplicationContext(), FunSDK.TS("EE_ACCOUNT_PARMA_ABNORMAL"), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        LoadingDialogHelper.dismiss();
                    }
                }
            } else if ("GetSafetyAbility".equals(msgContent.str)) {
                // Parses the abilities into GetSafetyAbility; showAdminOnlyDialog runs after this
                // block whether or not parsing worked.
                HandleConfigData<GetSafetyAbility> getSafety = new HandleConfigData<>();
                if (getSafety.getDataObj(BytesUtils.payloadToString(msgContent.pData), GetSafetyAbility.class)) {
                    GetSafetyAbility data = getSafety.getObj();

                    //获取SetResetUser
                    if (data.getSetResetUser() == 1) {
                        // SetResetUser values other than 0 and 1 leave any stored value unchanged.
                        PreferenceHelper.getInstance(this).putInt(devSn + "SetReSetUser", 1);
                    } else if (data.getSetResetUser() == 0) {
                        PreferenceHelper.getInstance(this).putInt(devSn + "SetReSetUser", 0);
                    }

                    if (devSn != null) {
                        // Mode encoding: VerifyQRCode 0 or 2 stores the Question value (0 to 2),
                        // and VerifyQRCode 1 stores 3 plus Question. For example, Question 2 with
                        // VerifyQRCode 1 stores 5. When both are at or below 0, 0 is stored. Any
                        // other combination writes nothing, so the last stored value is kept.
                        if (data.getQuestion() > 0 || data.getVerifyQRCode() > 0) {
                            if (data.getVerifyQRCode() == 0 || data.getVerifyQRCode() == 2) {
                                if (data.getQuestion() == 0) {
                                    PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 0);
                                } else if (data.getQuestion() == 1) {
                                    PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 1);
                                } else if (data.getQuestion() == 2) {
                                    PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 2);
                                }
                            } else if (data.getVerifyQRCode() == 1) {
                                if (data.getQuestion() == 0) {
                                    PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 3);
                                } else if (data.getQuestion() == 1) {
                                    PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 4);
                                } else if (data.getQuestion() == 2) {
                                    PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 5);
                                }
                            }
                        } else {
                            PreferenceHelper.getInstance(getApplicationContext()).putInt(devSn + "QuestionORVerifyQRCode", 0);
                        }
                        // The QR-code recovery option is shown only for modes above 2
                        questionMode = PreferenceHelper.getInstance(getApplicationContext()).getInt(devSn + "QuestionORVerifyQRCode", -1);
                        if (questionMode > 2) {
                            findViewById(R.id.rp_qr_ly).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.rp_qr_ly).setVisibility(View.GONE);
                        }
                    }
                }
                showAdminOnlyDialog();
            }
        }
        return 0;
    }

    /**
     * With one question or none, the second answer row is hidden and the local-network way is
     * labelled way 1. With two, the questions become the hints of the answer fields and the
     * local-network way becomes way 2. Hints are set only in the two-question branch.
     */
    public final void showSecurityQuestions() {
        if (securityQuestions.size() <= 1) {
            findViewById(R.id.rp_answer2_ly).setVisibility(View.GONE);
            TextView textView = findViewById(R.id.rp_dev_safety_tv);
            textView.setText(FunSDK.TS("way") + " 1:" + FunSDK.TS("resetPwdByIP"));
        } else {
            findViewById(R.id.rp_answer2_ly).setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.rp_safety_question_tv);
            textView.setText(FunSDK.TS("way") + " 1:" + FunSDK.TS("resetPwd_answer_devQuestion"));

            TextView textView2 = findViewById(R.id.rp_dev_safety_tv);
            textView2.setText(FunSDK.TS("way") + " 2:" + FunSDK.TS("resetPwdByIP"));

            String question1 = null;
            String question2 = null;

            question1 = (String) securityQuestions.get(0);
            if (securityQuestions.size() > 1) {
                question2 = (String) securityQuestions.get(1);
            }
            answer1Input.setHint(question1);
            answer2Input.setHint(question2);
        }
    }

    @Override
    public void onPermissionResult(boolean isAllow, String permission) {

    }


    /**
     * Handles the cancel button, the reset button, the local-network link and the QR link by view
     * id.
     */
    @Override
    public void onViewClicked(int viewId) {
        switch (viewId) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.rp_reset_btn:
                AppUtils.hideKeyboard(this, passwordInput);
                // Nothing is sent until the questions have arrived.
                if (null == securityQuestions || securityQuestions.size() == 0) {
                    return;
                }
                if (AppUtils.isInvalidText(answer1Input.getText().toString())) {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("pls_input_answer"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (securityQuestions.size() > 1) {
                    if (AppUtils.isInvalidText(answer2Input.getText().toString())) {
                        Toast.makeText(getApplicationContext(), FunSDK.TS("pls_input_answer"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The new password is trimmed but the confirmation is not, so "abc" against "abc "
                // fails the match check below.
                String newPassword = passwordInput.getText().toString().trim();
                String newConfirm = confirmInput.getText().toString();

                // The Password_empty toast shows only when both fields are blank; if just one is
                // blank, the checks below decide.
                if (AppUtils.isInvalidText(newPassword) && AppUtils.isInvalidText(newConfirm)) {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("Password_empty"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!PasswordChecker.isValid(newPassword)) {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("TR_Dev_Pwd_Edit_Error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPassword.equals(newConfirm)) {
                    Toast.makeText(getApplicationContext(), FunSDK.TS("Password_not_same"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The password may not equal the device login name, which is taken from the
                // account for a known device and is "admin" otherwise.
                String loginUserName = AccountInfo.getInstance().hasDevice(devSn) ? BytesUtils.bytesToString(AccountInfo.getInstance().getDeviceInfo(devSn).st_4_loginName) : "admin";
                if (newPassword.equals(loginUserName)) {
                    Toast.makeText(this, FunSDK.TS("TR_Pwd_Same_Username"), Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject json = new JSONObject();

                try {
                    json.put("Name", "CheckSafetyAnswer");
                    json.put("SessionId", "0x1");
                    JSONObject check = new JSONObject();
                    json.put("CheckSafetyAnswer", check);
                    JSONArray answer = new JSONArray();
                    check.put("Answer", answer);
                    // The answers go in the order of the questions; with one question only the
                    // first field is sent.
                    if (securityQuestions.size() > 1) {
                        answer.put(answer1Input.getText().toString().trim());
                        answer.put(answer2Input.getText().toString().trim());
                    } else {
                        answer.put(answer1Input.getText().toString().trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The reply arrives in OnFunSDKResult under CheckSafetyAnswer, which sends
                // SetNewPassword on success.
                FunSDK.DevConfigJsonNotLogin(getHandleId(), devSn, "CheckSafetyAnswer", json.toString(), 1650, -1, 0, 5000, 0);
                break;
            case R.id.rp_dev_safety_tv:
                // The way by the local network: the devices found there, each reset on its own.
                startActivity(new Intent(this, RetrievePasswordByScanActivity.class));
                break;
            case R.id.rp_qr_tv:
                // Repeat taps close together are ignored, so one tap starts only one request and
                // one loading dialog.
                if (!AppUtils.isFastRepeatClick()) {
                    LoadingDialogHelper.show(FunSDK.TS("Waiting2"));
                    FunSDK.DevConfigJsonNotLogin(getHandleId(), devSn, "GetVerifyQRCode", null, 1650, -1, 0, 5000, 0);
                }
                break;
        }
    }

    /**
     * Request code 1 is the scanner opened from onPermissionGranted. Its text, under the
     * core_result extra, goes straight to fetchSecurityCodeByUrl when the scan returns RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String qrCodeText = data.getStringExtra("core_result");
                fetchSecurityCodeByUrl(qrCodeText);
            }
        }
    }

    /**
     * Leaves the screen when the base class reports that the launch failed.
     */
    @Override
    public void onLaunchFailed(Bundle bundle) {
        finish();
    }
}

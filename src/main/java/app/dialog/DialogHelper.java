/*
 * Shows the app's modal dialogs: agreement, confirm, confirm/cancel, custom-button, reboot and
 * device-password prompts, each built on CommonDialog or PasswordDialogBuilder. Every show method
 * first checks the shared static flag dialogShowing and returns at once while it is set, so only
 * one of these dialogs is shown at a time and later requests are dropped, not queued. Each method
 * clears the flag again from its button handlers and from a dismiss or close listener. Nothing is
 * shown, and the flag is left unchanged, when LocaleStore.isContextValid rejects the context.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lib.FunSDK;
import com.lib.bean.HandleConfigData;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.basic.BytesUtils;
import com.mobile.myeye.MyEyeApplication;
import com.mobile.myeye.activity.RetrievePasswordActivity;
import com.mobile.myeye.mainpage.menu.view.MainPageActivity;
import com.mobile.myeye.view.CommonDialog;

import passworddialog.PasswordDialogBuilder;

import callback.DeviceSettingCallback;

import utils.LocaleStore;

import account.AccountInfo;

/**
 * 对话框统一调用方法
 */
public abstract class DialogHelper extends BaseDialogHelper {
    /**
     * 是否正在显示
     */
    public static boolean dialogShowing = false;

    /**
     * 设置正在显示状态
     *
     * @param dialogShowing 是否正在显示
     */
    public static void setDialogShowing(boolean dialogShowing) {
        // Also called from every button, dismiss and close listener below, so any path that closes
        // a dialog lets the next show call through.
        DialogHelper.dialogShowing = dialogShowing;
    }

    /**
     * 同意消息对话框
     *
     * @param context         上下文
     * @param text            内容
     * @param left_button     左边按钮
     * @param right_button    右边按钮w
     * @param leftListener    左边事件
     * @param rightListener   右边事件
     * @param canceledOnTouch 是否触摸取消
     */
    public static final void showAgreementDialog(Context context, final Spanned text,
                                                 final String left_button, final String right_button,
                                                 final View.OnClickListener leftListener,
                                                 final View.OnClickListener rightListener,
                                                 boolean canceledOnTouch) {
        // A request made while another dialog is showing is silently dropped; the caller gets no
        // signal that nothing appeared.
        if (dialogShowing)
            return;
        try {
            // Only this method catches exceptions; any failure while building or showing the
            // dialog is printed and the flag stays false, so later dialogs are not blocked.
            if (LocaleStore.isContextValid(context)) {
                final CommonDialog dialog = new CommonDialog(context);
                // A null text falls back to the translated AAS_Agreement_Text string, parsed as
                // HTML into a Spanned.
                dialog.setSpannedMessage(text != null ? text : Html.fromHtml(FunSDK.TS("AAS_Agreement_Text")));
                // The caller's listener, when given, runs before the dismiss. Unlike the other
                // methods, the click handlers here do not clear the flag themselves; that happens
                // only through the dismiss listener set below.
                View.OnClickListener myLeftListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (leftListener != null) {
                            leftListener.onClick(v);
                        }
                        dialog.dismiss();
                    }
                };
                dialog.setNegativeButton(left_button, myLeftListener);
                dialog.setPositiveButton(right_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rightListener != null) {
                            rightListener.onClick(v);
                        }
                        dialog.dismiss();
                    }
                });
                // Resets the flag on every kind of dismissal, including an outside touch when
                // canceledOnTouch is true, which runs neither button handler.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setDialogShowing(false);
                    }
                });
                // The flag is raised only after show returns, so if show throws, the catch leaves
                // the flag false.
                dialog.show(canceledOnTouch);
                dialogShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 系统基本确认消息框
     *
     * @param context 上下文
     * @param text    消息
     * @param event   确认事件
     */
    public static final void showConfirmDialog(Context context, String text, final View.OnClickListener event) {
        // Same single-dialog guard as above: returns with no effect while dialogShowing is true.
        if (dialogShowing)
            return;
        if (LocaleStore.isContextValid(context)) {
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setMessage(text);
            dialog.setPositiveButton(FunSDK.TS("Confirm"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared before the caller's event runs, so that event can itself
                    // open another dialog from this class; with the flag still set, that call
                    // would return at once.
                    setDialogShowing(false);
                    if (event != null) {
                        event.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            // Covers dismissal by back press or outside touch, which show(true) allows and which
            // runs no button handler.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialogShowing(false);
                }
            });
            // Shown with true, so the dialog can be closed by touching outside it, and only the
            // dismiss listener then clears the flag.
            dialog.show(true);
            dialogShowing = true;
        }
    }

    /**
     * 系统取消确认消息框
     *
     * @param context       上下文
     * @param text          消息
     * @param confirm_event 确认事件
     * @param cancel_event  取消事件
     */
    public static final void showConfirmCancelDialog(Context context, String text,
                                                     final View.OnClickListener confirm_event,
                                                     final View.OnClickListener cancel_event) {
        // Returns at once while another dialog from this class is showing.
        if (dialogShowing) return;
        if (LocaleStore.isContextValid(context)) {
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setMessage(text);
            dialog.setPositiveButton(FunSDK.TS("Confirm"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (confirm_event != null) {
                        confirm_event.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            // The cancel handler mirrors confirm: clear the flag, run the optional caller event,
            // then dismiss, which clears the flag a second time through the listener below.
            dialog.setNegativeButton(FunSDK.TS("Cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (cancel_event != null) {
                        cancel_event.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialogShowing(false);
                }
            });
            dialog.show(true);
            dialogShowing = true;
        }
    }

    /**
     * 系统可控取消确认消息框
     *
     * @param context         上下文
     * @param text            消息
     * @param confirm_event   确认事件
     * @param cancel_event    取消事件
     * @param canceledOnTouch 是否触碰取消
     */
    public static final void showCancelableConfirmDialog(Context context, String text,
                                                         final View.OnClickListener confirm_event,
                                                         final View.OnClickListener cancel_event, boolean canceledOnTouch) {
        // Same flow as showConfirmCancelDialog, except that the caller picks whether an outside
        // touch can close the dialog.
        if (dialogShowing) return;
        if (LocaleStore.isContextValid(context)) {
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setMessage(text);
            // The labels are looked up with the keys confirm and cancel, not the capitalised keys
            // used by the other methods, so the translated text comes from whatever FunSDK.TS
            // returns for those keys.
            dialog.setPositiveButton(FunSDK.TS("confirm"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (confirm_event != null) {
                        confirm_event.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(FunSDK.TS("cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (cancel_event != null) {
                        cancel_event.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialogShowing(false);
                }
            });
            // With canceledOnTouch false the dialog closes only through its buttons, or another
            // path the CommonDialog allows.
            dialog.show(canceledOnTouch);
            dialogShowing = true;
        }
    }

    /**
     * 系统仅单个确认消息框
     *
     * @param context         上下文
     * @param text            文字消息
     * @param event           确认事件
     * @param canceledOnTouch 是否触碰取消
     */
    public static final void showConfirmOnlyDialog(Context context, String text,
                                                   final View.OnClickListener event, boolean canceledOnTouch) {
        // Single-button variant; returns at once while another dialog is showing.
        if (dialogShowing) return;
        if (LocaleStore.isContextValid(context)) {
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setMessage(text);
            dialog.setPositiveButton(FunSDK.TS("confirm"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (event != null) {
                        event.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialogShowing(false);
                }
            });
            // When canceledOnTouch is true, an outside touch closes the dialog without running
            // event; the dismiss listener still clears the flag.
            dialog.show(canceledOnTouch);
            dialogShowing = true;
        }
    }

    /**
     * 系统特别指定的消息框
     *
     * @param context          上下文
     * @param text             文字内容
     * @param right_button     确认按钮
     * @param left_button      取消按钮
     * @param confirm_listener 确认事件
     * @param cancel_listener  取消事件
     */
    public static final void showCustomButtonsDialog(Context context, String text,
                                                     final String right_button,
                                                     final String left_button,
                                                     final View.OnClickListener confirm_listener,
                                                     final View.OnClickListener cancel_listener) {
        // Returns at once while another dialog from this class is showing.
        if (dialogShowing) return;
        if (LocaleStore.isContextValid(context)) {
            final CommonDialog dialog = new CommonDialog(context);
            dialog.setMessage(text);
            // The right_button label goes on the negative button and runs confirm_listener, while
            // left_button goes on the positive button and runs cancel_listener; callers choose
            // labels and listeners to match that layout.
            dialog.setNegativeButton(right_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (confirm_listener != null) {
                        confirm_listener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            // Like the other handlers, it clears the flag, runs the optional caller listener, then
            // dismisses.
            dialog.setPositiveButton(left_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    if (cancel_listener != null) {
                        cancel_listener.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialogShowing(false);
                }
            });
            // Outside touches can close this dialog, which then runs neither listener.
            dialog.show(true);
            dialogShowing = true;
        }
    }

    /**
     * 系统重启确认
     *
     * @param activity 页面
     * @param msg      文字提示
     */
    public static final void showRebootDialog(final Activity activity, String msg) {
        // Needs an Activity, not just a Context, because confirming finishes activities and starts
        // MainPageActivity.
        if (dialogShowing) return;
        if (LocaleStore.isContextValid(activity)) {
            final CommonDialog dialog = new CommonDialog(activity);
            dialog.setMessage(msg);
            // Confirming sends the reboot command and then leaves the current screens, all from
            // within this one click handler.
            dialog.setPositiveButton(FunSDK.TS("Confirm"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    //重启设备。
                    JSONObject jsonObject = new JSONObject();
                    // The JSON body is built with fastjson and handed to
                    // HandleConfigData.getSendData together with the OPMachine name and the 0x01
                    // value; the resulting string's bytes are the command payload.
                    jsonObject.put("Action", "Reboot");
                    // The target is AccountInfo's currentDevId at the moment of the click, not a
                    // device passed in by the caller. The call's return value is not used, so a
                    // failed send still leads on to the navigation below.
                    FunSDK.DevCmdGeneral(0, AccountInfo.getInstance().currentDevId, 1450, "OPMachine", 1024, 5000, HandleConfigData.getSendData("OPMachine", "0x01", jsonObject).getBytes(), -1, 0);
                    //返回主界面
                    ((MyEyeApplication) activity.getApplication()).finishActivitiesExcept(MainPageActivity.class.getSimpleName());
                    // Every activity except MainPageActivity (matched by simple class name) is
                    // finished first, this one too, and then the main page is started.
                    Intent intent = new Intent(activity, MainPageActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    dialog.dismiss();
                }
            });
            // Cancel only clears the flag and dismisses; nothing is sent to the device.
            dialog.setNegativeButton(FunSDK.TS("Cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setDialogShowing(false);
                }
            });
            // Passing false keeps an outside touch from closing the dialog, so the user has to
            // choose one of the two buttons.
            dialog.show(false);
            dialogShowing = true;
        }
    }

    /**
     * 显示设备密码对话框
     *
     * @param activity       上下文
     * @param deviceInfo     设备信息
     * @param requestTag     调用方的标识，原样交给回调
     * @param callback       回调
     * @param allowFindPassword 是否可找回密码
     * @param errorType      密码错误类型
     */
    public static final void showDevicePasswordDialog(final Activity activity,
                                                      final SDBDeviceInfo deviceInfo, final int requestTag,
                                                      final DeviceSettingCallback callback,
                                                      boolean allowFindPassword, int errorType) {
        // A null deviceInfo returns before anything is built, because every branch below reads its
        // byte fields.
        if (dialogShowing || deviceInfo == null) return;
        if (LocaleStore.isContextValid(activity)) {
            final PasswordDialogBuilder dialog = PasswordDialogBuilder.create(activity);
            // Unlike the CommonDialog methods, the flag is raised before any setup runs and before
            // show.
            dialogShowing = true;
            dialog.setErrorType(errorType);
            dialog.setInputEnabled(true);
            // errorType picks the initial state. For 2, the title asks for a password, the user
            // name is the one the SDK has saved for this device, or admin when that is empty, and
            // the password field is cleared. For 3, the title reports a wrong user or password and
            // the user name is set to null. Any other value sets neither title nor user name here.
            if (errorType == 2) {
                dialog.setTitle(FunSDK.TS("TR_INPUT_PASSWORD"));
                // The st_0_Devmac bytes, turned into a string, are the key for the SDK's local
                // user name lookup. The same string keys the saved credentials, the find-password
                // extra and the callback below.
                String saveName = FunSDK.DevGetLocalUserName(BytesUtils.bytesToString(deviceInfo.st_0_Devmac));
                if (LocaleStore.isEmpty(saveName)) {
                    dialog.setUserName("admin");
                } else {
                    dialog.setUserName(saveName);
                }
                dialog.setPassword("");
            } else if (errorType == 3) {
                dialog.setTitle(FunSDK.TS("TR_Dlg_User_Pwd_Error_Title"));
                dialog.setUserName(null);
            }
            // Shows the device name from st_1_Devname next to the translated forget-password hint.
            dialog.setDeviceTip(BytesUtils.bytesToString(deviceInfo.st_1_Devname), FunSDK.TS("forget_password_error_dialog_tip"));
            View.OnClickListener findPasswordListener = null;
            // The find-password button gets a working listener only when the caller allows it and
            // deviceInfo.hasPermissionModifyPwd() returns true.
            if (allowFindPassword && deviceInfo.hasPermissionModifyPwd()) {
                // Opens RetrievePasswordActivity with the device string as the DevSN extra, then
                // closes the dialog with true.
                findPasswordListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity.getApplicationContext(), RetrievePasswordActivity.class);
                        intent.putExtra("DevSN", BytesUtils.bytesToString(deviceInfo.st_0_Devmac));
                        activity.startActivity(intent);
                        dialog.dismiss(true);
                    }
                };
                dialog.setFindPasswordButton(findPasswordListener, FunSDK.TS("find_pass"));
            } else {
                dialog.setDeviceTip(BytesUtils.bytesToString(deviceInfo.st_1_Devname), FunSDK.TS("forget_password_error_dialog_tip"));
                dialog.setFindPasswordButton(findPasswordListener, FunSDK.TS("find_pass"));
            }

            dialog.setCancelText(FunSDK.TS("Cancel"));
            dialog.setConfirmText(FunSDK.TS("OK"));
            // Cancel closes the dialog with false, which is what the close listener below checks.
            dialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    dialog.dismiss(false);
                }
            });
            // The dialog is dismissed before getUserName and getPassword are read, so the builder
            // has to keep the entered text after dismissal.
            dialog.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    dialog.dismiss(true);
                    String deviceUsername = dialog.getUserName();
                    String devicePassword = dialog.getPassword();
                    // The entered credentials are stored locally by the SDK, keyed by the
                    // st_0_Devmac string. They are also written into the deviceInfo byte fields,
                    // so later uses of this same deviceInfo object carry them. The callback then
                    // gets the requestTag and that same string.
                    FunSDK.DevSetLocalPwd(BytesUtils.bytesToString(deviceInfo.st_0_Devmac), deviceUsername, devicePassword);
                    BytesUtils.setString(deviceInfo.st_5_loginPsw, devicePassword);
                    BytesUtils.setString(deviceInfo.st_4_loginName, deviceUsername);
                    if (callback != null) {
                        callback.onPasswordEntered(requestTag, BytesUtils.bytesToString(deviceInfo.st_0_Devmac));
                    }
                }
            });
            // Reached on dismissal; it clears the flag and decides whether the hosting activity
            // stays open.
            dialog.setOnCloseListener(new PasswordDialogBuilder.OnCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, boolean keepHost) {
                    setDialogShowing(false);
                    // The hosting activity is finished whenever the close callback reports
                    // keepHost false, as Cancel does.
                    if (!keepHost) {
                        activity.finish();
                    }
                }
            });
            // The dialog is made cancelable and its view refreshed so the settings above are
            // applied before show.
            dialog.setCancelable(true);
            dialog.refreshView();
            dialog.show();
        }
    }

    /**
     * 显示设备密码对话框
     *
     * @param activity       上下文
     * @param deviceInfo     设备信息
     * @param requestTag     调用方的标识，原样交给回调
     * @param callback       回调
     * @param allowFindPassword 是否可找回密码
     * @param errorType      密码错误类型
     */
    public static final void showDevicePasswordDialogLegacy(final Activity activity,
                                                            final SDBDeviceInfo deviceInfo, final int requestTag,
                                                            final DeviceSettingCallback callback,
                                                            boolean allowFindPassword, int errorType) {
        // Same setup and checks as showDevicePasswordDialog; the two differ only in the
        // find-password condition and in what Cancel passes to dismiss.
        if (dialogShowing || deviceInfo == null) return;
        if (LocaleStore.isContextValid(activity)) {
            final PasswordDialogBuilder dialog = PasswordDialogBuilder.create(activity);
            dialogShowing = true;
            dialog.setErrorType(errorType);
            dialog.setInputEnabled(true);
            // errorType 2 preloads the saved user name, or admin when none is saved, and an empty
            // password. errorType 3 sets the error title and a null user name. Other values leave
            // both unset.
            if (errorType == 2) {
                dialog.setTitle(FunSDK.TS("TR_INPUT_PASSWORD"));
                String saveName = FunSDK.DevGetLocalUserName(BytesUtils.bytesToString(deviceInfo.st_0_Devmac));
                if (LocaleStore.isEmpty(saveName)) {
                    dialog.setUserName("admin");
                } else {
                    dialog.setUserName(saveName);
                }
                dialog.setPassword("");
            } else if (errorType == 3) {
                dialog.setTitle(FunSDK.TS("TR_Dlg_User_Pwd_Error_Title"));
                dialog.setUserName(null);
            }
            dialog.setDeviceTip(BytesUtils.bytesToString(deviceInfo.st_1_Devname), FunSDK.TS("forget_password_error_dialog_tip"));
            View.OnClickListener findPasswordListener = null;
            // Only allowFindPassword is checked here; the device's password-modification
            // permission is not consulted.
            if (allowFindPassword) {
                // Opens RetrievePasswordActivity with the device string as DevSN and closes the
                // dialog with true.
                findPasswordListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity.getApplicationContext(), RetrievePasswordActivity.class);
                        intent.putExtra("DevSN", BytesUtils.bytesToString(deviceInfo.st_0_Devmac));
                        activity.startActivity(intent);
                        dialog.dismiss(true);
                    }
                };
                dialog.setFindPasswordButton(findPasswordListener, FunSDK.TS("find_pass"));
            } else {
                dialog.setDeviceTip(BytesUtils.bytesToString(deviceInfo.st_1_Devname), FunSDK.TS("forget_password_error_dialog_tip"));
                dialog.setFindPasswordButton(findPasswordListener, FunSDK.TS("find_pass"));
            }

            dialog.setCancelText(FunSDK.TS("Cancel"));
            dialog.setConfirmText(FunSDK.TS("OK"));
            // Cancel here passes true to dismiss, where showDevicePasswordDialog passes false; the
            // close listener below finishes the activity only when it is handed false.
            dialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    dialog.dismiss(true);
                }
            });
            // Stores the entered credentials in the SDK and in deviceInfo, then reports the device
            // string to the callback together with requestTag, in the same order as the method
            // above.
            dialog.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShowing(false);
                    dialog.dismiss(true);
                    String deviceUsername = dialog.getUserName();
                    String devicePassword = dialog.getPassword();
                    FunSDK.DevSetLocalPwd(BytesUtils.bytesToString(deviceInfo.st_0_Devmac), deviceUsername, devicePassword);
                    BytesUtils.setString(deviceInfo.st_5_loginPsw, devicePassword);
                    BytesUtils.setString(deviceInfo.st_4_loginName, deviceUsername);
                    if (callback != null) {
                        callback.onPasswordEntered(requestTag, BytesUtils.bytesToString(deviceInfo.st_0_Devmac));
                    }
                }
            });
            // Clears the flag; the hosting activity is finished only when keepHost is false.
            dialog.setOnCloseListener(new PasswordDialogBuilder.OnCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, boolean keepHost) {
                    setDialogShowing(false);
                    if (!keepHost) {
                        activity.finish();
                    }
                }
            });
            // The builder is made cancelable and refreshed before show, as in
            // showDevicePasswordDialog.
            dialog.setCancelable(true);
            dialog.refreshView();
            dialog.show();
        }
    }
}

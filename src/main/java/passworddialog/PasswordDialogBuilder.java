/*
 * Builds the dialog's views in code once, in the private constructor reached through create, and
 * offers setters for texts, listeners and the error type; callers set these, call refreshView,
 * then show. Two ways of closing reach the close listener: a cancel by the back key, and dismiss
 * with the caller's keepHost.
 */
package passworddialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppUtils;

/**
 * The device login dialog: title, the device's name and a tip, user name and password, an
 * optional find-password button, cancel and confirm. dismiss(keepHost) closes it and hands
 * keepHost to the close listener; closing it with the back key hands true.
 */
public class PasswordDialogBuilder {
    public interface OnCloseListener {
        void onClose(DialogInterface dialog, boolean keepHost);
    }

    private final Dialog dialog;
    private final TextView title, tip;
    private final EditText userName, password;
    private final Button findPassword, cancel, confirm;
    private OnCloseListener closeListener;
    private int errorType;

    private PasswordDialogBuilder(Activity activity) {
        dialog = new Dialog(activity);
        // 16 dp, converted to pixels, pads all four sides.
        int pad = AppUtils.dpToPx(activity, 16);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        title = new TextView(activity);
        title.setTextSize(18);
        root.addView(title);
        tip = new TextView(activity);
        root.addView(tip);
        userName = new EditText(activity);
        userName.setSingleLine(true);
        root.addView(userName);
        password = new EditText(activity);
        password.setSingleLine(true);
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(password);
        findPassword = new Button(activity);
        // Hidden until setFindPasswordButton gives it a listener.
        findPassword.setVisibility(View.GONE);
        root.addView(findPassword);
        LinearLayout buttons = new LinearLayout(activity);
        cancel = new Button(activity);
        buttons.addView(cancel);
        confirm = new Button(activity);
        buttons.addView(confirm);
        root.addView(buttons);
        dialog.setContentView(root);
        // Only cancelling fires this; Dialog.dismiss does not, so dismiss(keepHost) reports the
        // close itself and each close is heard once.
        dialog.setOnCancelListener(d -> {
            if (closeListener != null) closeListener.onClose(d, true);
        });
    }

    public static PasswordDialogBuilder create(Activity activity) {
        return new PasswordDialogBuilder(activity);
    }

    /** 2 asks for the password, 3 for user name and password. */
    public void setErrorType(int type) {
        // Only stored here; the view changes when refreshView reads it.
        errorType = type;
    }

    public void setInputEnabled(boolean enabled) {
        userName.setEnabled(enabled);
        password.setEnabled(enabled);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setUserName(String text) {
        userName.setText(text);
    }

    public void setPassword(String text) {
        password.setText(text);
    }

    public void setDeviceTip(String name, String text) {
        // The name and the tip text share one TextView, on two lines.
        tip.setText(name + "\n" + text);
    }

    /** A null listener hides the button. */
    public void setFindPasswordButton(View.OnClickListener listener, String text) {
        findPassword.setText(text);
        findPassword.setOnClickListener(listener);
        // The text and listener are set even for a null listener; only the visibility changes.
        findPassword.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    public void setConfirmText(String text) {
        confirm.setText(text);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancel.setOnClickListener(listener);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        confirm.setOnClickListener(listener);
    }

    public String getUserName() {
        // Returns the field's text even while the field is hidden.
        return userName.getText().toString();
    }

    public String getPassword() {
        return password.getText().toString();
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        // With false the back key no longer cancels, so the close listener hears only dismiss
        // calls.
        dialog.setCancelable(cancelable);
    }

    /** Shows the user name field only when the user name is asked for too (type 3) or already filled. */
    public void refreshView() {
        // With errorType left at 0 and no user name, the field is hidden; errorType 2 with a name
        // already filled shows it.
        userName.setVisibility(errorType == 3 || userName.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss(boolean keepHost) {
        // Dismissed before the listener runs, so the listener sees a closed dialog.
        dialog.dismiss();
        if (closeListener != null) closeListener.onClose(dialog, keepHost);
    }
}

/*
 * Checks device passwords and shows, under the field as the user types, whether the text meets the
 * rules.
 */
package util;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.FunSDK;

/** Device password rules: 8 to 64 characters of at least two kinds (letters, digits, others). */
public class PasswordChecker {
    public static boolean isValid(String password) {
        // Both length bounds are inclusive.
        if (password == null || password.length() < 8 || password.length() > 64) return false;
        // Each kind counts at most once: "abcdefgh" scores 1 and fails, while "abcdefg1" scores 2
        // and passes.
        int letters = password.matches(".*[A-Za-z].*") ? 1 : 0;
        int digits = password.matches(".*[0-9].*") ? 1 : 0;
        // Spaces and non-ASCII characters count as others.
        int others = password.matches(".*[^A-Za-z0-9].*") ? 1 : 0;
        return letters + digits + others >= 2;
    }

    /** Shows under the field, as the user types, whether the password keeps the rules. */
    public static void bindTip(Activity activity, EditText input, final TextView tip) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit; the tip is empty when the password is valid.
                tip.setText(isValid(s.toString()) ? "" : FunSDK.TS("TR_Rules_Of_Dev_Pwd"));
            }
        });
    }
}

/*
 * One shared instance shows each failure as a long toast over the application context. The toast
 * text is FunSDK.TS of "EE_" followed by the error number, so an error of -1 looks up "EE_-1".
 */
package app.dialog;

import android.widget.Toast;

import com.lib.FunSDK;
import com.mobile.myeye.MyEyeApplication;

/** Tells the user that a request failed, in the words the language file has for the error ("EE_<code>"). */
public class ErrorManager {
    private static final ErrorManager INSTANCE = new ErrorManager();

    public static ErrorManager getInstance() {
        return INSTANCE;
    }

    /** what is the reply code, error the result (below 0) and name the request's name; the flag is not used here. */
    public void showError(int what, int error, String name, boolean flag) {
        Toast.makeText(MyEyeApplication.getInstance(), FunSDK.TS("EE_" + error), Toast.LENGTH_LONG).show();
    }
}

/*
 * Sets RESULT_OK with the given intent; the activity is not finished here, so the result is
 * delivered when it closes.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;

/** Hands a page's result to the screen that opened it. */
public class PageNavigator {
    public static void notifyResult(Activity activity, Intent data) {
        activity.setResult(Activity.RESULT_OK, data);
    }
}

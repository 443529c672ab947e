/*
 * Test helpers that start the app the way the launcher does and then look at what it shows. launch
 * turns the package's launch intent into its activity class, takes that activity through
 * Robolectric to the resumed state and drains the main looper. screenshot draws the activity's
 * window into a PNG. views, find and visibleTexts walk the view tree depth-first in child order,
 * either to locate views or to collect the texts a user would see.
 */
package com.mobile.myeye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does: the application from the manifest, then its launcher activity. */
public final class AppStart {
    private AppStart() {}

    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity, so no activity class is
        // written into the test.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume; idling the main looper afterwards runs the work
        // those callbacks posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Writes a PNG of the activity's window. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never measured has zero size, which createBitmap rejects, so 1080 by
        // 1920 is used in that case.
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes into a target folder relative to the working directory, and that folder
        // must already exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The views of this type under view (view itself too), in view order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order walk: a parent comes before its children, so the list follows the order in
        // which the views are drawn.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first text view under view, in view order, that shows this text; null when none does. */
    public static TextView find(View view, String text) {
        // The whole text must match exactly; an empty text matches the first text view that shows
        // nothing, and the scan helpers use this to find an empty input field.
        for (TextView shown : views(view, TextView.class)) if (text.equals(shown.getText().toString())) return shown;
        return null;
    }

    /** The texts that are shown on the screen, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also checks the ancestors, so returning here skips a hidden subtree as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Views with empty text are left out so that blank labels do not pad the list.
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}

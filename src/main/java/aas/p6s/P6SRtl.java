/*
 * Applies right-to-left layout and a replacement font across the app. wrap returns a context whose
 * configuration carries the Farsi locale and layout direction, for callers to use as a base
 * context. install runs its work once: it swaps the font, then registers lifecycle callbacks that
 * force each activity's decor view to RTL on start and resume. lightStatusBar is a separate helper
 * that activities call for a colored status bar with dark icons.
 */
package aas.p6s;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Right-to-left support with a Vazirmatn font.
 *
 * Layout: contexts can be wrapped with a Farsi (fa) configuration, and install()
 * flips every activity's decor view RTL.
 *
 * Font: the static default Typefaces and the system font map are replaced via
 * reflection with vazirmatn loaded from the font resource.
 */
public final class P6SRtl {
    private P6SRtl() {}

    private static final Locale FA = new Locale("fa");
    /**
     * Set before any work starts, so a second install call does nothing even if the font swap
     * failed.
     */
    private static boolean installed;

    /** Returns a context configured for Farsi with right-to-left layout. */
    public static Context wrap(Context base) {
        if (base == null) return null;
        try {
            // The current configuration is copied so settings such as density and night mode are
            // kept, and only the locale and direction change.
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(FA);
            config.setLayoutDirection(FA);
            return base.createConfigurationContext(config);
        } catch (Throwable t) {
            // On any failure the original context is returned and the device locale stays in
            // effect.
            return base;
        }
    }

    public static void install(final Application app) {
        if (installed || app == null) return;
        installed = true;
        installFont(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            // Applied on both start and resume because the decor view may not exist yet when the
            // activity is created.
            @Override public void onActivityStarted(Activity a) { apply(a); }
            @Override public void onActivityResumed(Activity a) { apply(a); }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private static void installFont(Application base) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // below API 26: keep default font
        try {
            int id = base.getResources().getIdentifier("vazirmatn", "font", base.getPackageName());
            // Without the font resource nothing is replaced.
            if (id == 0) return;
            Typeface regular = base.getResources().getFont(id);
            // Bold is synthesised from the regular face by Typeface.create rather than loaded from
            // a separate file.
            Typeface bold = Typeface.create(regular, Typeface.BOLD);
            Typeface medium;
            if (Build.VERSION.SDK_INT >= 28) {
                medium = Typeface.create(regular, 500, false);
            } else {
                medium = regular; // weight-based create needs API 28
            }
            // replace the static default Typefaces
            setStatic("DEFAULT", regular);
            setStatic("SANS_SERIF", regular);
            setStatic("DEFAULT_BOLD", bold);
            try {
                Field fSd = Typeface.class.getDeclaredField("sDefaults");
                fSd.setAccessible(true);
                // The array is indexed by style constant (NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC
                // 3), which is how Typeface.defaultFromStyle picks a face.
                fSd.set(null, new Typeface[]{ regular, bold,
                        Typeface.create(regular, Typeface.ITALIC),
                        Typeface.create(regular, Typeface.BOLD_ITALIC) });
            } catch (Throwable t) { Log.w("P6SFont", "sDefaults: " + t); }
            // system font map: the listed family names resolve to vazirmatn
            try {
                Field fMap = Typeface.class.getDeclaredField("sSystemFontMap");
                fMap.setAccessible(true);
                // The existing map is copied into a new HashMap so that families not listed keep
                // their faces, and the whole map is then written back.
                Map<String, Typeface> map = new HashMap<>((Map<String, Typeface>) fMap.get(null));
                String[] regularFamilies = {"sans-serif", "sans-serif-light", "sans-serif-thin",
                        "sans-serif-condensed", "roboto", "google-sans", "arial", "helvetica", "tahoma", "verdana"};
                for (String k : regularFamilies) map.put(k, regular);
                map.put("sans-serif-medium", medium);
                map.put("google-sans-medium", medium);
                map.put("sans-serif-black", bold);
                fMap.set(null, map);
            } catch (Throwable t) { Log.w("P6SFont", "sSystemFontMap: " + t); }
        } catch (Throwable t) { Log.w("P6SFont", "font install failed: " + t); }
    }

    private static void setStatic(String name, Typeface tf) {
        try {
            Field f = Typeface.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, tf);
        } catch (Throwable t) { Log.w("P6SFont", name + ": " + t); }
    }

    /** Forces the activity's decor view to right-to-left. */
    private static void apply(Activity a) {
        try {
            // peekDecorView returns null instead of creating the decor, so a window not yet set up
            // is skipped and left for the next callback.
            View v = a.getWindow().peekDecorView();
            if (v != null && v.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        } catch (Throwable ignored) {}
    }

    /** Give the status bar a light background with dark icons. */
    public static void lightStatusBar(Activity a, int color) {
        try {
            android.view.Window w = a.getWindow();
            // Translucent status has to be cleared and system bar backgrounds enabled, or
            // setStatusBarColor shows no effect.
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(color);
            View decor = w.getDecorView();
            int ui = decor.getSystemUiVisibility();
            // The OR keeps the visibility flags already set on the decor.
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(ui);
        } catch (Throwable ignored) {}
    }
}

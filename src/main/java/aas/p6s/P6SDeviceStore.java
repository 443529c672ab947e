/*
 * Persists the device list as one JSON array string under a single key in private
 * SharedPreferences. Every read goes through load, which parses the whole array into fresh Device
 * objects. Every write goes through save, which rewrites the whole array. put, remove, setChannels
 * and find are load-modify-save or load-search helpers on top, and they match ids ignoring case.
 * Because find returns a new copy, changing a Device affects storage only once it is passed to
 * put.
 */
package aas.p6s;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * فهرست دستگاه‌های P6S (با اعتبارنامه دستگاه) در SharedPreferences.
 */
public final class P6SDeviceStore {

    private static final String PREFS = "aas_p6s_device_store";
    private static final String KEY = "devices";

    /**
     * Record mirrored field for field by the JSON that save writes. Its defaults match the values
     * load uses for missing keys.
     */
    public static class Device {
        public String did = "";
        public String name = "";
        public String username = "admin";
        public String password = "";
        public int channels = 0; // تعداد کانال‌ها
        /** شناسهٔ دستگاه در قالب SDK */
        public String sdkDid() { return toSdkDid(did); }
        /**
         * An empty name falls back to the raw id.
         */
        public String displayName() { return TextUtils.isEmpty(name) ? did : name; }
    }

    private P6SDeviceStore() {}

    /**
     * شناسهٔ نقطه‌دار بدون پیشوند به شکل «p6s---ID:6060» تبدیل می‌شود؛
     * بقیه بدون تغییر برمی‌گردند.
     */
    public static String toSdkDid(String did) {
        // "abc.def" becomes "p6s---abc.def:6060". An id with no dot, an already prefixed id, and
        // null are returned unchanged.
        if (did != null && did.contains(".") && !did.startsWith("p6s---")) {
            return "p6s---" + did + ":6060";
        }
        return did;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<Device> load(Context ctx) {
        List<Device> out = new ArrayList<>();
        // A missing key reads as an empty array, giving an empty list.
        String raw = prefs(ctx).getString(KEY, "[]");
        // On malformed JSON or a non-object element, the devices parsed before the error are
        // returned and the rest are dropped.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Device d = new Device();
                d.did = o.optString("did");
                d.name = o.optString("name");
                d.username = o.optString("username", "admin");
                d.password = o.optString("password");
                d.channels = o.optInt("channels");
                out.add(d);
            }
        } catch (JSONException ignored) {}
        return out;
    }

    public static void save(Context ctx, List<Device> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Device d : list) {
                JSONObject o = new JSONObject();
                o.put("did", d.did);
                o.put("name", d.name);
                o.put("username", d.username);
                o.put("password", d.password);
                o.put("channels", d.channels);
                arr.put(o);
            }
        } catch (JSONException ignored) {}
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load sees the new list.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    /** افزودن/بروزرسانی یک دستگاه (با تشخیص تکراری بر اساس شناسه). */
    public static void put(Context ctx, Device d) {
        List<Device> list = load(ctx);
        for (int i = 0; i < list.size(); i++) {
            // Only the first case-insensitive match is replaced, and the stored id takes the
            // spelling of the new object.
            if (list.get(i).did.equalsIgnoreCase(d.did)) {
                list.set(i, d);
                save(ctx, list);
                return;
            }
        }
        list.add(d);
        save(ctx, list);
    }

    public static void remove(Context ctx, String did) {
        List<Device> list = load(ctx);
        // Iterating backwards keeps the indices of unvisited entries valid after a removal, so
        // every matching duplicate is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).did.equalsIgnoreCase(did)) list.remove(i);
        }
        save(ctx, list);
    }

    /** به‌روزرسانی تعداد کانال یک دستگاه */
    public static void setChannels(Context ctx, String did, int n) {
        // Non-positive counts are ignored, and the list is rewritten only when the count actually
        // changes.
        if (n <= 0) return;
        Device d = find(ctx, did);
        if (d != null && d.channels != n) { d.channels = n; put(ctx, d); }
    }

    public static Device find(Context ctx, String did) {
        for (Device d : load(ctx)) {
            // A null did never matches, because equalsIgnoreCase returns false for null, so find
            // returns null.
            if (d.did.equalsIgnoreCase(did)) return d;
        }
        return null;
    }

    /**
     * مسیر فایل بندانگشت ذخیره‌شده برای یک دستگاه.
     */
    public static java.io.File thumbFile(Context ctx, String did) {
        // Creates the thumbnail directory on demand. Any character outside ASCII letters and
        // digits becomes "_": "abc.def:1" maps to "abc_def_1.jpg" and a null id to "none.jpg".
        java.io.File dir = new java.io.File(ctx.getFilesDir(), "p6s_thumbs");
        if (!dir.exists()) dir.mkdirs();
        // نویسه‌های غیر حرف/عدد → _
        String safe = did == null ? "none"
            : did.replaceAll("[^A-Za-z0-9]", "_");
        return new java.io.File(dir, safe + ".jpg");
    }
}

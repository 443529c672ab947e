/*
 * Keeps every alarm system in one JSON array string, [{"name":…,"phone":…}, …], under a single key
 * of a private preferences file. load parses it into {name, phone} pairs. put rewrites the whole
 * array with the new entry last. add turns each pair into a rounded card and appends it to a
 * LinearLayout.
 */
package aas.dozdgir;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The alarm systems (name and SIM number), kept in SharedPreferences, and their cards in the device band. */
public final class DozdgirCards {
    private static final String PREFS = "aas_dozdgir_store";
    private static final String KEY = "alarms";

    private DozdgirCards() {}

    /** Each entry is {name, phone}. */
    public static List<String[]> load(Context ctx) {
        List<String[]> out = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list; text that fails to parse gives
            // the entries read before the failure.
            JSONArray arr = new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                // optString yields "" for a missing name or phone.
                out.add(new String[]{arr.getJSONObject(i).optString("name"), arr.getJSONObject(i).optString("phone")});
            }
        } catch (JSONException ignored) {}
        return out;
    }

    public static void put(Context ctx, String name, String phone) {
        JSONArray arr = new JSONArray();
        try {
            for (String[] alarm : load(ctx)) arr.put(new JSONObject().put("name", alarm[0]).put("phone", alarm[1]));
            arr.put(new JSONObject().put("name", name).put("phone", phone));
        } catch (JSONException ignored) {}
        // apply writes to disk later, but the preferences in memory change at once, so a load
        // right after this sees the new entry.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
    }

    /** Appends a card per stored alarm system to the band. */
    public static void add(Activity act, LinearLayout band) {
        for (String[] alarm : load(act)) {
            TextView card = new TextView(act);
            card.setText("دزدگیر: " + alarm[0] + "\n" + alarm[1]);
            card.setTextColor(0xFFFFFFFF);
            card.setTextSize(16);
            int pad = dp(act, 16);
            card.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF8E2430);
            bg.setCornerRadius(dp(act, 20));
            card.setBackground(bg);
            // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.leftMargin = lp.rightMargin = lp.topMargin = dp(act, 12);
            band.addView(card, lp);
        }
    }

    /**
     * Converts dp to pixels and truncates: 16 dp at density 1.33 gives 21.28, which becomes 21 px.
     */
    private static int dp(Activity act, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }
}

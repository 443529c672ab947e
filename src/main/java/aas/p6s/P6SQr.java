package aas.p6s;

import android.text.TextUtils;

import org.json.JSONObject;

/** Extracts the device serial (DID) from a scanned QR.
 *
 * Handles a JSON object (keys "did", "sn", "serial" or "id"),
 * a key=value blob (did=... or sn=...), or a bare serial string.
 */
public final class P6SQr {
    private P6SQr() {}

    public static String extractDid(String raw) {
        // Null or empty input gives an empty string, never null.
        if (TextUtils.isEmpty(raw)) return "";
        String s = raw.trim();

        // JSON object
        if (s.startsWith("{")) {
            try {
                JSONObject o = new JSONObject(s);
                String d = firstNonEmpty(o.optString("did"), o.optString("sn"),
                        o.optString("serial"), o.optString("id"));
                if (!TextUtils.isEmpty(d)) return d.trim();
            } catch (Exception ignored) {}
        }

        // key=value query  (did=XXX&...)
        int i = s.indexOf("did=");
        // did= is checked first, so it wins when both keys appear.
        if (i < 0) i = s.indexOf("sn=");
        if (i >= 0) {
            // The value runs from after '=' up to the first &, ?, space, tab or line break. For
            // example, "x?did=AB12&t=1" gives "AB12".
            int b = s.indexOf('=', i) + 1;
            int e = b;
            while (e < s.length() && "&? \n\r\t".indexOf(s.charAt(e)) < 0) e++;
            String v = s.substring(b, e).trim();
            if (!TextUtils.isEmpty(v)) return v;
        }

        // otherwise: a bare serial string, return as-is
        return s;
    }

    private static String firstNonEmpty(String... xs) {
        for (String x : xs) if (!TextUtils.isEmpty(x)) return x;
        return "";
    }
}

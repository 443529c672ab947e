/*
 * Stand-in for the vendor's tools server (https://tools.vendor.example), which can't be had: its
 * deviceSuperPassword query, which the password-recovery screens send with the text of a device's
 * verify QR code (AppUtils.buildSuperPasswordUrl), on this machine's loopback. The app's setting
 * "tools_server" points at it.
 * The text is read as key=value pairs joined by '&': devId (or sn) is the device's serial; phone or
 * email, when given, is where the code goes. The answer is JSON: "sendStatus" and "sn", then
 * "notifyPhone" or "notifyEmail" (where the code went) or else "securityCode", six digits computed
 * from the serial and the app key. A text without a serial answers sendStatus false with an empty
 * serial and code.
 */
package tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ToolsServer {
    private final HttpServer server;

    /** Starts on the given port of the loopback; 0 takes a free one. */
    public ToolsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/deviceSuperPassword", this::answer);
        server.start();
    }

    /** Scheme, host and port: the value of the setting tools_server. */
    public String getAddress() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        Map<String, String> text = params(query.get("text"));
        String sn = text.containsKey("devId") ? text.get("devId") : text.getOrDefault("sn", "");
        JSONObject out = new JSONObject();
        try {
            out.put("sendStatus", !sn.isEmpty()).put("sn", sn);
            if (!sn.isEmpty() && text.containsKey("phone")) {
                out.put("notifyPhone", text.get("phone"));
            } else if (!sn.isEmpty() && text.containsKey("email")) {
                out.put("notifyEmail", text.get("email"));
            } else {
                out.put("securityCode", sn.isEmpty() ? "" : String.format("%06d", Math.floorMod((sn + "/" + query.get("appkey")).hashCode(), 1000000)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The decoded key=value pairs of a query; null gives none. */
    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}

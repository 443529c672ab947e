/*
 * Stand-in for the cloud servers that the camera core's cloud playback talks to, which can't be
 * had: the user centre (login, third-login), the index server (auth, resource-channel, iFreamAll,
 * calendar, and ObsDevice's resource and iFream queries, which answer for channel 1) and the OBS
 * object store (ranged GETs), all on one port on this machine's loopback, served from a folder:
 *   <deviceId>/<channel>/<name>  the cloud records of each channel (1-based), in the stream
 *                                format of the ObsStreamParse stand-in; the path is the object key.
 * Record times, sizes and I-frame offsets are read from the frame heads of the files; times are
 * epoch milliseconds, days are those of this machine's time zone. Sign-in is a plain stand-in:
 * any login answers with a new token (a random id, so it holds "-") in its "token" header, and
 * no request's token or signature is checked. The store holds the folder as bucket BUCKET,
 * addressed path style (/bucket/key, as the OBS SDK does for an IP endpoint) or virtual-host
 * style (Host bucket.…).
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CloudServer {
    public static final String BUCKET = "records";
    /** Records (of any channel) less than this far apart make one span of channelMerge. */
    private static final long MERGE_GAP = 1000;
    private final File folder;
    private final HttpServer server;
    private final String accessKey = UUID.randomUUID().toString();
    private final String secretKey = UUID.randomUUID().toString();

    /** One record file: its object key, channel, size, times and I-frames ({time, offset}). */
    private static class Record {
        String key;
        int channel;
        long size, begin = -1, end;
        List<long[]> iFrames = new ArrayList<>();

        JSONObject json(long pos) throws JSONException {
            return new JSONObject().put("duration", (end - begin) / 1000).put("size", size).put("stream", 0)
                    .put("beginTime", begin).put("endtime", end).put("fileUrl", key).put("type", 1).put("pos", pos);
        }
    }

    /** Serves folder on port (0: a free one) until stop. */
    public CloudServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new CloudServer(new File(args[0]), Integer.parseInt(args[1])).url());
    }

    /** "http://address:port", what ObsDevice.serverUrl is set to. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
            }
            if (path.startsWith("/users-center-server/")) {
                login(exchange);
            } else if (path.startsWith("/indexes-server/")) {
                index(exchange, path.substring(path.lastIndexOf('/') + 1), query);
            } else {
                object(exchange, path);
            }
        } catch (JSONException | RuntimeException e) {
            // Any parse failure ends here, such as an unnumbered query value or a malformed Range
            // header. On object-store paths too, this stub answers with this JSON 400, whereas OBS
            // reports errors as XML.
            send(exchange, 400, "application/json", reply("400", null));
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("token", UUID.randomUUID().toString());
        send(exchange, 200, "application/json", reply("200", null));
    }

    private void index(HttpExchange exchange, String name, Map<String, String> query) throws IOException, JSONException {
        if (name.equals("auth")) {
            String endpoint = "http://" + exchange.getLocalAddress().getAddress().getHostAddress() + ":"
                    + exchange.getLocalAddress().getPort();
            send(exchange, 200, "application/json", reply("200", new JSONObject().put("endpoint", endpoint)
                    .put("bucket", BUCKET).put("accesskey", accessKey).put("secretkey", secretKey)));
            return;
        }
        List<Record> records = records(query.get("deviceId"));
        long begin = number(query, "beginTime"), end = number(query, "endTime");
        long min = number(query, "astrictMinTime"), max = query.containsKey("astrictMaxTime") ? number(query, "astrictMaxTime") : Long.MAX_VALUE;
        JSONObject data = new JSONObject();
        if (name.equals("resource-channel")) {
            JSONArray merge = new JSONArray(), channels = new JSONArray();
            Map<Integer, JSONArray> files = new HashMap<>();
            for (int c : channels(records)) {
                files.put(c, new JSONArray());
                channels.put(new JSONObject().put("channel", c).put("channelFiles", files.get(c)));
            }
            long[] span = null;
            for (Record record : records) {
                if (record.end < begin || record.begin > end) {
                    continue;
                }
                files.get(record.channel).put(record.json(0));
                if (span == null || record.begin > span[1] + MERGE_GAP) {
                    span = new long[]{record.begin, record.end};
                    merge.put(new JSONObject().put("type", 1).put("beginTime", span[0]));
                }
                span[1] = Math.max(span[1], record.end);
                merge.getJSONObject(merge.length() - 1).put("endtime", span[1]);
            }
            data.put("channelMerge", merge).put("channes", channels);
        } else if (name.equals("resource")) {
            JSONArray entries = new JSONArray();
            for (Record record : records) {
                if (record.channel == 1 && record.end >= begin && record.begin <= end) {
                    entries.put(record.json(0));
                }
            }
            data.put("entries", entries);
        } else if (name.equals("iFream")) {
            JSONObject file = iFrame(records, 1, number(query, "time"), min, max);
            send(exchange, 200, "application/json", reply(file == null ? "404" : "200", file));
            return;
        } else if (name.equals("iFreamAll")) {
            JSONArray entries = new JSONArray();
            for (int c : channels(records)) {
                JSONObject file = iFrame(records, c, number(query, "time"), min, max);
                if (file != null) {
                    entries.put(new JSONObject().put("channel", c).put("iFrameObject", file));
                }
            }
            data.put("entries", entries);
        } else if (name.equals("calendar")) {
            Set<String> days = new TreeSet<>();
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            for (Record record : records) {
                days.add(day.format(new Date(record.begin)));
                days.add(day.format(new Date(record.end)));
            }
            JSONArray entries = new JSONArray();
            for (String d : days) {
                if (d.startsWith(query.get("time") + "-")) {
                    entries.put(new JSONObject().put("time", d));
                }
            }
            data.put("entries", entries);
        } else {
            send(exchange, 404, "application/json", reply("404", null));
            return;
        }
        send(exchange, 200, "application/json", reply("200", data));
    }

    private static long number(Map<String, String> query, String name) {
        return Long.parseLong(query.getOrDefault(name, "0"));
    }

    private static Set<Integer> channels(List<Record> records) {
        Set<Integer> channels = new TreeSet<>();
        for (Record record : records) {
            channels.add(record.channel);
        }
        return channels;
    }

    /**
     * The channel's I-frame to play time from: the last one at or before it in the record that
     * holds it, else the first of the first record after it; null when that is outside min..max.
     */
    private static JSONObject iFrame(List<Record> records, int channel, long time, long min, long max) throws JSONException {
        for (Record record : records) {
            if (record.channel != channel || record.end < time || record.iFrames.isEmpty()) {
                continue;
            }
            long[] found = record.iFrames.get(0);
            for (long[] iFrame : record.iFrames) {
                if (iFrame[0] <= time) {
                    found = iFrame;
                }
            }
            return found[0] >= min && found[0] <= max ? record.json(found[1]) : null;
        }
        return null;
    }

    /** The records of a device, read from their frame heads, in order of their start. */
    private List<Record> records(String deviceId) throws IOException {
        List<Record> records = new ArrayList<>();
        File[] channels = new File(folder, String.valueOf(deviceId)).listFiles(File::isDirectory);
        for (File channel : channels == null ? new File[0] : channels) {
            File[] files = channel.listFiles(File::isFile);
            for (File file : files == null ? new File[0] : files) {
                Record record = new Record();
                record.key = deviceId + "/" + channel.getName() + "/" + file.getName();
                record.channel = Integer.parseInt(channel.getName());
                ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                record.size = bytes.capacity();
                for (int at = 0; at + 28 <= record.size; at += 28 + bytes.getInt(at + 24)) {
                    int type = bytes.get(at + 4);
                    long time = bytes.getInt(at + 16) * 1000L + bytes.getInt(at + 20) / 1000;
                    if (type == 1 || type == 2) {
                        record.begin = record.begin < 0 ? time : record.begin;
                        record.end = time;
                    }
                    if (type == 1) {
                        record.iFrames.add(new long[]{time, at});
                    }
                }
                if (record.begin >= 0) {
                    records.add(record);
                }
            }
        }
        records.sort(Comparator.comparingLong(record -> record.begin));
        return records;
    }

    private void object(HttpExchange exchange, String path) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String key = path.startsWith("/" + BUCKET + "/") ? path.substring(BUCKET.length() + 2)
                : host.startsWith(BUCKET + ".") ? path.substring(1) : null;
        File file = key == null || key.contains("..") ? null : new File(folder, key);
        // Only GET is served. A HEAD on an existing object gets 404 NoSuchKey in this stub,
        // whereas OBS answers HEAD with the object's headers.
        if (file == null || !file.isFile() || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "application/xml", error(key == null ? "NoSuchBucket" : "NoSuchKey"));
        } else {
            long size = file.length(), first = 0, last = size - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // A suffix range such as "bytes=-500" has an empty first end, so parsing throws
                // and the request gets a 400. An S3-style store like OBS would instead send the
                // last 500 bytes with 206.
                String[] ends = range.substring(6).split("-", 2);
                first = Long.parseLong(ends[0]);
                last = ends[1].isEmpty() ? last : Math.min(last, Long.parseLong(ends[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + size);
            }
            // A start past the end of the file gives an empty body with status 206 here, where OBS
            // refuses the range with 416 InvalidRange.
            byte[] body = new byte[(int) Math.max(0, last - first + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(first);
                in.readFully(body);
            }
            send(exchange, range == null ? 200 : 206, "application/octet-stream", body);
        }
    }

    private static byte[] reply(String code, JSONObject data) {
        try {
            return new JSONObject().put("code", code).put("data", data == null ? new JSONObject() : data)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}

// Stand-in for the vendor's device and account SDK: the Java face of a native library that can't be had
// here. It does the work itself on a small in-memory account instead of talking to devices and a cloud.
package com.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.basic.BytesUtils;
import com.lib.bean.cloudmedia.CloudMediaFileInfoBean;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.lib.sdk.entity.SDK_ChannelNameConfigAll;
import com.lib.sdk.struct.H264_DVR_FINDINFO;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device and account SDK. Init starts a session: one account (user id {@link #USER_ID}, not
 * signed in to a cloud) holding a few devices, kept in memory across calls until the next Init.
 * Each request answers later, on the main looper, through the IFunSDKResult that GetId registered
 * for the caller's handle: Message.what is the reply code, arg1 the result (0 or more succeeds,
 * below 0 is one of the ERR_ codes), MsgContent.str the request's name and seq the caller's number.
 * Login, wake-up and live view check the user name and password against the device's own ones.
 * TS(key) reads the key=value lines of the language file given to InitLanguage; a missing key
 * gives the key itself.
 */
public class FunSDK {
    /** Reply codes: the account's calls, then the device calls the screens expect. */
    public static final int EMSG_SYS_GET_DEV_LIST = 5000, EMSG_SYS_ADD_DEVICE = 5001, EMSG_SYS_CHANGE_DEVINFO = 5002,
            EMSG_SYS_DELETE_DEV = 5003, EMSG_DEV_LOGIN = 5004, EMSG_DEV_WAKE_UP = 5005, EMSG_DEV_LOGOUT = 5006,
            EMSG_SYS_SHARE_LIST = 5007, EMSG_SYS_SHARE_ANSWER = 5008, EMSG_SYS_ADD_SHARED_DEV = 5009,
            EMSG_START_PLAY = 5010, EMSG_MPS_UNLINK = 5011, EMSG_SYS_SHARE_TO_USER = 5012, EMSG_DEV_SEARCH = 5126, EMSG_DEV_GET_CONFIG_JSON = 5128,
            EMSG_DEV_CMD_GENERAL = 5131, EMSG_DEV_CONFIG_JSON_NOT_LOGIN = 5150;
    /** Error results (arg1). */
    public static final int ERR_PARAM = -10002, ERR_OFFLINE = -10005, ERR_ASLEEP = -10006, ERR_PWD = -11301,
            ERR_USER = -11302, ERR_EXIST = -604101, ERR_NOT_FOUND = -604102, ERR_SELF = -604103, ERR_REFUSED = -1;
    public static final String USER_ID = "10001", USER_NAME = "demo";
    /** Share states of an account's device: its own, or shared by another user and pending, accepted or rejected. */
    public static final int SHARE_OWN = -1, SHARE_PENDING = 0, SHARE_ACCEPTED = 1, SHARE_REJECTED = 2;

    /** A device of the account, with what the device itself knows (its password, sleep, safety questions). */
    static final class Dev {
        final String sn;
        String name, user = "admin", pwd, devUser = "admin", devPwd;
        int type, channels, share = SHARE_OWN, question, verifyQr;
        boolean online = true, asleep, answered;
        String[] questions = {}, answers = {};

        Dev(String sn, String name, int type, int channels, String pwd) {
            this.sn = sn;
            this.name = name;
            this.type = type;
            this.channels = channels;
            this.pwd = pwd;
            this.devPwd = pwd;
        }
    }

    private static final Map<Integer, IFunSDKResult> handlers = new HashMap<>();
    private static final Map<String, String> language = new HashMap<>();
    private static final Map<String, Dev> account = new LinkedHashMap<>();
    private static final Map<String, String[]> localLogins = new HashMap<>();
    private static final Map<String, Integer> knownChannels = new HashMap<>();
    private static final Set<String> sessions = new HashSet<>();
    private static int nextHandle = 1;
    private static Context context;

    /** Starts a session: forgets handles, local passwords and logins, and loads the account's devices. */
    public static int Init(Context ctx) {
        context = ctx.getApplicationContext();
        handlers.clear();
        localLogins.clear();
        knownChannels.clear();
        sessions.clear();
        account.clear();
        Dev door = add(new Dev("3b8f0a1c2d4e6f70", "Front door", 0, 1, ""));
        door.question = 1;
        door.verifyQr = 1;
        door.questions = new String[]{"First pet?", "Home town?"};
        door.answers = new String[]{"rex", "tabriz"};
        Dev nvr = add(new Dev("7c21e9d0a5b34f18", "Warehouse NVR", 1, 4, ""));
        nvr.devPwd = "1234";
        nvr.question = 1;
        nvr.questions = new String[]{"Install year?"};
        nvr.answers = new String[]{"2021"};
        add(new Dev("a0f4c3e2b1d09876", "Garage", 0, 1, "")).online = false;
        add(new Dev("5e6d7c8b9a0f1e2d", "Doorbell", 21, 1, "")).asleep = true;
        add(new Dev("c4d5e6f708192a3b", "Shop", 0, 1, "")).share = SHARE_PENDING;
        return 0;
    }

    private static Dev add(Dev d) {
        account.put(d.sn, d);
        return d;
    }

    /** The application context given to Init, for the stand-in's stored tables. */
    public static Context getContext() {
        return context;
    }

    /** Registers the result callback of a handle; a handle of 0 or less gets a new one. */
    public static int GetId(int user, IFunSDKResult result) {
        if (user <= 0) user = nextHandle++;
        handlers.put(user, result);
        return user;
    }

    /** Drops the result callback of a handle; later replies to it go nowhere. */
    public static void UnRegUser(int user) {
        handlers.remove(user);
    }

    /** Posts a reply to the handle's callback on the main looper; the stand-in's other classes use it too. */
    public static int reply(int user, int what, int arg1, int arg2, String name, byte[] data, int seq, Object obj) {
        post(user, user, what, arg1, arg2, name, data, seq, obj);
        return 0;
    }

    /** A reply to the handle's callback that comes from one of its playing records (MsgContent.sender). */
    static void replyFrom(int user, int sender, int what, int arg1, String name, int seq) {
        post(user, sender, what, arg1, 0, name, null, seq, null);
    }

    private static void post(final int user, int sender, int what, int arg1, int arg2, String name, byte[] data, int seq, Object obj) {
        final Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        final MsgContent ex = new MsgContent();
        ex.sender = sender;
        ex.seq = seq;
        ex.str = name;
        ex.pData = data;
        new Handler(Looper.getMainLooper()).post(() -> {
            IFunSDKResult result = handlers.get(user);
            if (result != null) result.OnFunSDKResult(msg, ex);
        });
    }

    private static int reply(int user, int what, int result, String name, Object json, int seq) {
        return reply(user, what, result, 0, name, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8), seq, null);
    }

    // ---- language

    public static void InitLanguage(AssetManager assets, String path) {
        language.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(path), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    language.put(line.substring(0, eq).trim(), line.substring(eq + 1).replace("\\n", "\n"));
                }
            }
        } catch (Exception e) {
            Log.w("FunSDK", "language file " + path + ": " + e);
        }
    }

    public static String TS(String key) {
        if (key == null) return "";
        String text = language.get(key);
        return text == null ? key : text;
    }

    public static void Log(String text) {
        Log.i("FunSDK", text);
    }

    public static String GetFunStrAttr(int attr) {
        return attr == 12 ? USER_ID : "";
    }

    /** Seconds since 1970 of {year, month 1-12, day, hour, minute, second} in local time. */
    public static int ToTimeType(int[] time) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(time[0], time[1] - 1, time[2], time[3], time[4], time[5]);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /** No record image is ever downloading here, so there is nothing to cancel. */
    public static int CancelDownloadRecordImage(String devId, int handle) {
        return 0;
    }

    public static String EncGeneralDevInfo(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The reverse of EncGeneralDevInfo, or null for text it did not make. */
    public static String DecGeneralDevInfo(String text) {
        try {
            return new String(Base64.decode(text, Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- local passwords and the devices' state

    public static void DevSetLocalPwd(String sn, String user, String pwd) {
        localLogins.put(sn, new String[]{user, pwd});
    }

    public static String DevGetLocalPwd(String sn) {
        String[] login = localLogins.get(sn);
        return login == null ? "" : login[1];
    }

    public static String DevGetLocalUserName(String sn) {
        String[] login = localLogins.get(sn);
        return login == null ? "" : login[0];
    }

    /** Channel count known from an earlier login, or 0. */
    public static int GetDevChannelCount(String sn) {
        Integer count = knownChannels.get(sn);
        return count == null ? 0 : count;
    }

    /** 1 when a device of that serial answers on the local network, else 0. */
    public static int DevIsSearched(String sn, byte[] info) {
        Dev d = account.get(sn);
        return d != null && d.online ? 1 : 0;
    }

    /** 0 offline or unknown, 1 awake and logged in, 2 awake, 3 asleep. */
    public static int DevGetState(String sn) {
        Dev d = account.get(sn);
        if (d == null || !d.online) return 0;
        return d.asleep ? 3 : sessions.contains(sn) ? 1 : 2;
    }

    // ---- the account

    public static int SysGetDevList(int user, int seq) {
        List<SDBDeviceInfo> list = new ArrayList<>();
        for (Dev d : account.values()) list.add(info(d));
        return reply(user, EMSG_SYS_GET_DEV_LIST, list.size(), 0, "GetDevList", null, seq, list.toArray(new SDBDeviceInfo[0]));
    }

    /** A device's record; a login stored on this phone (DevSetLocalPwd) comes before the account's. */
    private static SDBDeviceInfo info(Dev d) {
        SDBDeviceInfo info = new SDBDeviceInfo();
        String[] local = localLogins.get(d.sn);
        BytesUtils.setString(info.st_0_Devmac, d.sn);
        BytesUtils.setString(info.st_1_Devname, d.name);
        BytesUtils.setString(info.st_4_loginName, local == null ? d.user : local[0]);
        BytesUtils.setString(info.st_5_loginPsw, local == null ? d.pwd : local[1]);
        info.st_7_nType = d.type;
        info.isOnline = d.online;
        return info;
    }

    /** Adds a device by serial; a new device is online with the password given, 4 channels for type 1, else 1. */
    public static int SysAddDevice(int user, SDBDeviceInfo info, int seq) {
        String sn = info.getSN();
        int result = sn.isEmpty() ? ERR_PARAM : account.containsKey(sn) ? ERR_EXIST : 0;
        if (result == 0) {
            Dev d = add(new Dev(sn, info.getDeviceName(), info.st_7_nType, info.st_7_nType == 1 ? 4 : 1,
                    BytesUtils.bytesToString(info.st_5_loginPsw)));
            d.user = d.devUser = BytesUtils.bytesToString(info.st_4_loginName);
        }
        return reply(user, EMSG_SYS_ADD_DEVICE, result, 0, sn, null, seq, null);
    }

    /** Stores a device's name and login in the account (in place of one stored on this phone); an empty name is refused. */
    public static int SysChangeDevInfo(int user, SDBDeviceInfo info, int seq) {
        Dev d = account.get(info.getSN());
        int result = d == null ? ERR_NOT_FOUND : info.getDeviceName().trim().isEmpty() ? ERR_PARAM : 0;
        if (result == 0) {
            d.name = info.getDeviceName();
            d.user = BytesUtils.bytesToString(info.st_4_loginName);
            d.pwd = BytesUtils.bytesToString(info.st_5_loginPsw);
            localLogins.remove(d.sn);
        }
        return reply(user, EMSG_SYS_CHANGE_DEVINFO, result, 0, info.getSN(), null, seq, null);
    }

    public static int SysDeleteDev(int user, String sn, int seq) {
        int result = account.remove(sn) == null ? ERR_NOT_FOUND : 0;
        sessions.remove(sn);
        return reply(user, EMSG_SYS_DELETE_DEV, result, 0, sn, null, seq, null);
    }

    /** The devices that other users shared with the account: [{"sn", "name", "state"}]. */
    public static int SysGetShareList(int user, int seq) {
        JSONArray list = new JSONArray();
        try {
            for (Dev d : account.values()) {
                if (d.share != SHARE_OWN) list.put(new JSONObject().put("sn", d.sn).put("name", d.name).put("state", d.share));
            }
        } catch (Exception ignored) {
        }
        return reply(user, EMSG_SYS_SHARE_LIST, list.length(), "GetShareList", list, seq);
    }

    /** Accepts or rejects a pending share; anything not pending is refused. */
    public static int SysAnswerShare(int user, String sn, boolean accept, int seq) {
        Dev d = account.get(sn);
        int result = d != null && d.share == SHARE_PENDING ? 0 : ERR_REFUSED;
        if (result == 0) d.share = accept ? SHARE_ACCEPTED : SHARE_REJECTED;
        return reply(user, EMSG_SYS_SHARE_ANSWER, result, accept ? 1 : 2, sn, null, seq, null);
    }

    /** Adds a device that another user shares by QR code; a share of one's own device is refused. */
    public static int SysAddShareDev(int user, String sn, String fromUserId, String login, String pwd, int type, String permissions, int seq) {
        int result = USER_ID.equals(fromUserId) ? ERR_SELF : account.containsKey(sn) ? ERR_EXIST : 0;
        if (result == 0) {
            Dev d = add(new Dev(sn, sn, type, 1, pwd));
            d.user = d.devUser = login;
            d.share = SHARE_ACCEPTED;
        }
        return reply(user, EMSG_SYS_ADD_SHARED_DEV, result, 0, sn, null, seq, null);
    }

    /** Shares one of the account's own devices with another user, named by account name. */
    public static int SysShareDevToUser(int user, String sn, String account, String permissions, int seq) {
        Dev d = FunSDK.account.get(sn);
        int result = d == null || d.share != SHARE_OWN ? ERR_NOT_FOUND : account == null || account.isEmpty() ? ERR_PARAM
                : USER_NAME.equals(account) ? ERR_SELF : 0;
        return reply(user, EMSG_SYS_SHARE_TO_USER, result, 0, sn, null, seq, null);
    }

    // ---- devices

    private static int check(Dev d, String user, String pwd) {
        if (d == null) return ERR_NOT_FOUND;
        if (!d.online) return ERR_OFFLINE;
        if (!d.devUser.equals(user)) return ERR_USER;
        return d.devPwd.equals(pwd) ? 0 : ERR_PWD;
    }

    /** Logs in to a device and answers its channels (an SDK_ChannelNameConfigAll in obj, the count in arg2). */
    public static int DevLogin(int user, String sn, String userName, String pwd, int seq) {
        Dev d = account.get(sn);
        int result = check(d, userName, pwd);
        if (result == 0 && d.asleep) result = ERR_ASLEEP;
        SDK_ChannelNameConfigAll channels = null;
        if (result == 0) {
            sessions.add(sn);
            knownChannels.put(sn, d.channels);
            channels = new SDK_ChannelNameConfigAll();
            channels.nChnCount = d.channels;
            for (int i = 0; i < d.channels; i++) BytesUtils.setString(channels.st_channelTitle[i], String.format("CAM%02d", i + 1));
        }
        return reply(user, EMSG_DEV_LOGIN, result, result == 0 ? d.channels : 0, sn, null, seq, channels);
    }

    /** Wakes a sleeping device, which needs its login. */
    public static int DevWakeUp(int user, String sn, String userName, String pwd, int seq) {
        Dev d = account.get(sn);
        int result = check(d, userName, pwd);
        if (result == 0) {
            d.asleep = false;
            sessions.add(sn);
        }
        return reply(user, EMSG_DEV_WAKE_UP, result, 0, sn, null, seq, null);
    }

    public static int DevLogout(int user, String sn, int seq) {
        sessions.remove(sn);
        return reply(user, EMSG_DEV_LOGOUT, 0, 0, sn, null, seq, null);
    }

    /** Starts live view of a channel of a logged-in device. No picture comes: the devices are not here. */
    public static int MediaRealPlay(int user, String sn, int channel, int stream, int seq) {
        Dev d = account.get(sn);
        int result = d == null ? ERR_NOT_FOUND : !d.online ? ERR_OFFLINE : d.asleep ? ERR_ASLEEP
                : !sessions.contains(sn) ? ERR_PWD : channel < 0 || channel >= d.channels ? ERR_PARAM : 0;
        return reply(user, EMSG_START_PLAY, result, channel, sn, null, seq, null);
    }

    /** Finds the online devices on the local network: their structs in pData, their count in arg1 and arg2. */
    public static int DevSearchDevice(int user, int timeout, int seq) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int count = 0;
        for (Dev d : account.values()) {
            if (!d.online) continue;
            SDK_CONFIG_NET_COMMON_V2 found = new SDK_CONFIG_NET_COMMON_V2();
            BytesUtils.setString(found.st_0_HostName, d.name);
            BytesUtils.setString(found.st_14_sSn, d.sn);
            byte[] bytes = BytesUtils.structToBytes(found);
            data.write(bytes, 0, bytes.length);
            count++;
        }
        return reply(user, EMSG_DEV_SEARCH, count, count, "DevSearchDevice", data.toByteArray(), seq, null);
    }

    /** Configuration a device gives before login: safety questions, the reset of its password, its verify QR code. */
    public static int DevConfigJsonNotLogin(int user, String sn, String name, String json, int cmd, int channel, int x, int timeout, int seq) {
        Dev d = account.get(sn);
        int result = d == null ? ERR_NOT_FOUND : !d.online ? ERR_OFFLINE : 0;
        JSONObject out = new JSONObject();
        try {
            JSONObject in = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
            if (result < 0 || "SetLanguage".equals(name)) {
                out = null;
            } else if ("GetSafetyAbility".equals(name)) {
                out.put(name, new JSONObject().put("Question", d.question).put("VerifyQRCode", d.verifyQr)
                        .put("SetResetUser", d.devUser.equals("admin") ? 1 : 0));
            } else if ("GetSafetyQuestion".equals(name)) {
                out.put(name, new JSONObject().put("Question", new JSONArray(d.questions)));
            } else if ("CheckSafetyAnswer".equals(name)) {
                // Each answer is checked against the question at its place.
                JSONArray answers = in.getJSONObject(name).getJSONArray("Answer");
                d.answered = answers.length() == d.answers.length && d.answers.length > 0;
                for (int i = 0; d.answered && i < d.answers.length; i++) d.answered = d.answers[i].equals(answers.getString(i));
                result = d.answered ? 0 : ERR_REFUSED;
                out.put("Ret", d.answered ? 100 : 220);
            } else if ("SetNewPassword".equals(name)) {
                JSONObject set = in.getJSONObject(name);
                result = d.answered && d.devUser.equals(set.optString("UserName")) ? 0 : ERR_REFUSED;
                if (result == 0) d.devPwd = set.optString("NewPassword");
                d.answered = false;
                out.put("Ret", result == 0 ? 100 : 103);
            } else if ("GetVerifyQRCode".equals(name) && d.verifyQr > 0) {
                out.put(name, new JSONObject().put("VerifyQRCode", new JSONObject().put("Text", "devId=" + sn)));
            } else {
                result = ERR_REFUSED;
            }
        } catch (Exception e) {
            result = ERR_PARAM;
        }
        return reply(user, EMSG_DEV_CONFIG_JSON_NOT_LOGIN, result, name, out, seq);
    }

    /**
     * General commands: "SupportExtRecord" answers 1 for a recorder (type 1), which records an extra
     * stream, with {"SupportExtRecord": {"AbilityPram": "0x00000001"}} in pData (0x00000000 for
     * others); "OPMachine" reboots (ends the login).
     */
    public static int DevCmdGeneral(int user, String sn, int cmd, String name, int channel, int timeout, byte[] data, int x, int seq) {
        Dev d = account.get(sn);
        int result = d == null ? ERR_NOT_FOUND : !d.online ? ERR_OFFLINE : 0;
        if (result == 0 && "SupportExtRecord".equals(name)) result = d.type == 1 ? 1 : 0;
        if (result == 0 && "OPMachine".equals(name)) sessions.remove(sn);
        byte[] out = result >= 0 && "SupportExtRecord".equals(name)
                ? ("{\"SupportExtRecord\":{\"AbilityPram\":\"0x0000000" + result + "\"}}").getBytes(StandardCharsets.UTF_8) : null;
        return reply(user, EMSG_DEV_CMD_GENERAL, result, 0, name, out, seq, null);
    }

    /** A logged-in device's configuration as {"Name": name, name: {...}}. */
    public static int DevGetConfigByJson(int user, String sn, String name, int channel, int x, int timeout, int seq) {
        Dev d = account.get(sn);
        int result = d == null ? ERR_NOT_FOUND : !sessions.contains(sn) ? ERR_PWD : 0;
        JSONObject out = null;
        try {
            if (result == 0) {
                JSONObject config = new JSONObject();
                if ("SystemFunction".equals(name)) {
                    config.put("OtherFunction", new JSONObject().put("SupportExtPlayBack", d.type == 1));
                }
                out = new JSONObject().put("Name", name).put(name, config);
            }
        } catch (Exception ignored) {
        }
        return reply(user, EMSG_DEV_GET_CONFIG_JSON, result, name, out, seq);
    }

    // ---- records and their playback (the media player itself is RecordPlayer)

    /**
     * Reply codes of records: a search on a device or in its cloud storage; then, from a playing
     * record (MsgContent.sender is its handle), its time ("yyyy-MM-dd HH:mm:ss" in str), its state
     * (arg1: 0 playing, 1 paused, 19 ended, below 0 an error) and the files it saved (path in str).
     */
    public static final int EMSG_DEV_FIND_FILE = 5101, EMSG_CLOUD_FIND_FILE = 5102, EMSG_ON_PLAY_INFO = 5103,
            EMSG_ON_PLAY_STATE = 5104, EMSG_SAVE_IMAGE_FILE = 5105, EMSG_SAVE_RECORD_FILE = 5106;

    /**
     * The records of a device's channel on a day, [start, end) in seconds since 1970: ten minutes
     * from minute 10 x channel of every even hour, on every day up to today. A recorder (type 1)
     * records its extra stream (1) as well, other devices only the main one (0). The cloud storage
     * keeps the first two minutes of each.
     */
    static List<int[]> records(Dev d, int channel, int stream, boolean cloud, int[] ymd) {
        List<int[]> spans = new ArrayList<>();
        int day = ToTimeType(new int[]{ymd[0], ymd[1], ymd[2], 0, 0, 0});
        if (day * 1000L > System.currentTimeMillis() || stream == 1 && d.type != 1) return spans;
        for (int h = 0; h < 24; h += 2) {
            int start = day + h * 3600 + channel * 600;
            spans.add(new int[]{start, start + (cloud ? 120 : 600)});
        }
        return spans;
    }

    /** The SDK logs in to a device for its media itself, with the login stored on this phone or else the account's. */
    static int mediaLogin(Dev d, int channel) {
        if (d == null) return ERR_NOT_FOUND;
        if (!d.online) return ERR_OFFLINE;
        if (d.asleep) return ERR_ASLEEP;
        if (channel < 0 || channel >= d.channels) return ERR_PARAM;
        String[] login = localLogins.get(d.sn);
        int result = login == null ? check(d, d.user, d.pwd) : check(d, login[0], login[1]);
        if (result == 0) {
            sessions.add(d.sn);
            knownChannels.put(d.sn, d.channels);
        }
        return result;
    }

    /** Searches a day's records on a device: the files (H264_DVR_FILE_DATA[]) in obj, their count in arg1. */
    public static int FindFile(int user, String sn, H264_DVR_FINDINFO info, int max, int timeout, int seq) {
        Dev d = account.get(sn);
        int result = mediaLogin(d, info.st_0_nChannelN0);
        List<H264_DVR_FILE_DATA> files = new ArrayList<>();
        if (result == 0) {
            H264_DVR_FINDINFO.SDK_TIME t = info.st_2_startTime;
            for (int[] span : records(d, info.st_0_nChannelN0, info.st_6_StreamType, false, new int[]{t.st_0_dwYear, t.st_1_dwMonth, t.st_2_dwDay})) {
                if (files.size() < max) files.add(H264_DVR_FILE_DATA.of(info.st_0_nChannelN0, info.st_6_StreamType, span[0], span[1]));
            }
            result = files.size();
        }
        return reply(user, EMSG_DEV_FIND_FILE, result, 0, sn, null, seq, files.toArray(new H264_DVR_FILE_DATA[0]));
    }

    /** Searches a day's records in a device's cloud storage: CloudMediaFileInfoBean[] in obj, their count in arg1. */
    public static int CloudFindFile(int user, String sn, int channel, int[] ymd, int seq) {
        Dev d = account.get(sn);
        List<CloudMediaFileInfoBean> files = new ArrayList<>();
        if (d != null) {
            for (int[] span : records(d, channel, 0, true, ymd)) {
                CloudMediaFileInfoBean file = new CloudMediaFileInfoBean();
                file.startTime = span[0];
                file.endTime = span[1];
                files.add(file);
            }
        }
        return reply(user, EMSG_CLOUD_FIND_FILE, d == null ? ERR_NOT_FOUND : files.size(), 0, sn, null, seq, files.toArray(new CloudMediaFileInfoBean[0]));
    }

    /**
     * Plays a channel's records (or its cloud records) from a time, drawing the frames in surface
     * (an ImageView). Gives the play handle; its time, state and errors come as replies.
     */
    public static int MediaRecordPlay(int user, String sn, int channel, int stream, boolean cloud, int absTime, Object surface, int seq) {
        return RecordPlayer.start(user, account.get(sn), channel, stream, cloud, absTime, surface, seq);
    }

    public static int MediaSeekToTime(int handle, int absTime) {
        RecordPlayer p = RecordPlayer.get(handle);
        if (p != null) p.seek(absTime);
        return p == null ? ERR_PARAM : 0;
    }

    public static int MediaPause(int handle, boolean pause) {
        RecordPlayer p = RecordPlayer.get(handle);
        if (p != null) p.pause(pause);
        return p == null ? ERR_PARAM : 0;
    }

    /** Speed -3..3: from 1/8 to 8 times the normal one. */
    public static int MediaSetPlaySpeed(int handle, int speed) {
        RecordPlayer p = RecordPlayer.get(handle);
        if (p != null) p.speed = Math.max(-3, Math.min(3, speed));
        return p == null ? ERR_PARAM : 0;
    }

    /** Turns the sound on or off; the devices here record no sound, so nothing is heard. */
    public static int MediaSetSound(int handle, boolean on) {
        RecordPlayer p = RecordPlayer.get(handle);
        if (p != null) p.sound = on;
        return p == null ? ERR_PARAM : 0;
    }

    /** Saves the frame shown as a JPEG file; the reply's str is the path. */
    public static int MediaSnapImage(int handle, String path, int seq) {
        RecordPlayer p = RecordPlayer.get(handle);
        return p == null ? ERR_PARAM : p.snap(path, seq);
    }

    /** Starts writing the frames played to an MP4 file. */
    public static int MediaStartRecord(int handle, String path) {
        RecordPlayer p = RecordPlayer.get(handle);
        return p == null ? ERR_PARAM : p.startRecord(path);
    }

    /** Ends the file; a file not kept is deleted. The reply's str is the path of a kept one. */
    public static int MediaStopRecord(int handle, boolean keep) {
        RecordPlayer p = RecordPlayer.get(handle);
        return p == null ? ERR_PARAM : p.stopRecord(keep);
    }

    public static int MediaStop(int handle) {
        RecordPlayer p = RecordPlayer.get(handle);
        if (p != null) p.stop();
        return 0;
    }

    /** Sends a sleeping-type device back to sleep, which ends its login. */
    public static void DevSleep(String sn) {
        Dev d = account.get(sn);
        if (d != null && d.type == 21) {
            d.asleep = true;
            sessions.remove(sn);
        }
    }
}

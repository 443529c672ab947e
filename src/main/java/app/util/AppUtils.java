/*
 * Static helpers for an Android client: text and input validation, unit and duration formatting,
 * QR bitmap rendering, names for recordings, network and process checks, and switching the app's
 * language. The language path shares static state. initLanguage, or setLanguageByIndex through
 * setLocale, picks a Locale, and applyLocale pushes it into the process default and the given
 * Resources. initLanguage also stores languageFile, which getLanguageIndex reads back and
 * getLanguageName uses for the automatic case. The stored preference "is_language_auto" (0 to
 * follow the system, 1 to 14 for a fixed language) drives getLanguageName and isAutoChineseLocale,
 * so getLanguageName reports English for the automatic case until initLanguage has run.
 * Translations go through FunSDK.TS, and the other methods are independent apart from shared
 * validators such as matchesRegex.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lib.FunSDK;
import com.lib.entity.RemoteDeviceInfo;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.struct.H264_DVR_FINDINFO;
import com.mobile.myeye.MyEyeApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountInfo;
import utils.LocaleStore;

/**
 * Declared abstract and holds only static members, so it is used through the class name and never
 * instantiated.
 */
public abstract class AppUtils {

    /**
     * configuration is captured by initLanguage and languageFile is chosen there. appContext is
     * the last context given to initLanguage or setLocale, and locales is set only by applyLocale
     * when rememberLocale is true.
     */
    public static Configuration configuration;
    public static Context appContext;
    public static String languageFile;
    public static LocaleList locales;

    /**
     * Returns null until applyLocale has run with rememberLocale true.
     */
    public static LocaleList getLocales() {
        return locales;
    }


    /**
     * Prefers the shared external storage root and falls back to the app's external files
     * directory when that root cannot be read and written, then to its internal files directory.
     */
    public static String getExternalDirPath(Context context) {
        String path = "";
        File dir = Environment.getExternalStorageDirectory();
        // Both canWrite and canRead must hold for the shared root to be used; a root that exists
        // but fails either check still drops to the app-specific external directory.
        if (dir == null || !dir.canWrite() || !dir.canRead()) {
            dir = context.getExternalFilesDir(null);
        }
        // getExternalFilesDir returns null when shared storage is not available, and that is the
        // only case that reaches the internal files directory.
        if (dir == null) {
            path = context.getFilesDir().getAbsolutePath();
        } else {
            path = dir.getAbsolutePath();
        }
        return path == null ? "" : path;
    }

    /**
     * Asks for the mobile network by type (TYPE_MOBILE), not for the active network, so the result
     * can be true while another network such as Wi-Fi carries the traffic. A network that is still
     * connecting counts as connected, and a missing ConnectivityManager or no mobile network info
     * gives false.
     */
    public static boolean isMobileDataConnected(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        // 流量
        if (networkInfo != null) {
            return networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * 解析报警消息的设备列表
     */
    public static List parseDeviceList(String msg) {
        // Expects an object with key "Consumer.AddedAlarmDev" holding an array
        // "ConsumerAlarmDevList" whose items carry "DevID", "DevName" and "DevType". Malformed
        // JSON or any missing key ends parsing in the catch. The list returned then holds only the
        // entries read before the failure, so bad input gives an empty or partial list, never an
        // exception.
        List<RemoteDeviceInfo> devList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject jsonObject2 = jsonObject.getJSONObject("Consumer.AddedAlarmDev");
            JSONArray jsonArray = jsonObject2.getJSONArray("ConsumerAlarmDevList");
            for (int i = 0; i < jsonArray.length(); i++) {
                RemoteDeviceInfo info = new RemoteDeviceInfo();
                JSONObject object = jsonArray.getJSONObject(i);
                info.setDevId(object.getString("DevID"));
                info.setDevName(object.getString("DevName"));
                info.setDevType(object.getString("DevType"));
                devList.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devList;
    }

    /**
     * APP_UUID and APP_KEY come from the manifest meta-data. A missing key is formatted as the
     * text "null", and a missing package gives "". The server is the setting "tools_server"
     * (scheme and host), https://tools.vendor.example unless it is set.
     */
    public static String buildSuperPasswordUrl(Context context, String devId) {
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // The placeholders are filled in order: server, devId, APP_UUID, APP_KEY. devId is
            // inserted exactly as passed, with no URL encoding.
            return String.format("%s/deviceSuperPassword?text=%s&uuid=%s&appkey=%s",
                    PreferenceHelper.getInstance(context).getString("tools_server", "https://tools.vendor.example"), devId, appInfo.metaData.getString("APP_UUID"), appInfo.metaData.getString("APP_KEY")
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";

    }

    public static String getLanguageName(Context context) {
        // A stored 0 means the language follows the system, so the index is recovered from
        // languageFile through getLanguageIndex. That value reflects the last initLanguage run and
        // is 3 (English) before any run. Any other stored value is read again and used directly.
        int language_index = PreferenceHelper.getInstance(context).getInt("is_language_auto", 0);

        if (language_index == 0) {
            language_index = AppUtils.getLanguageIndex();
        } else {
            language_index = PreferenceHelper.getInstance(context).getInt("is_language_auto", 0);
        }

        // The numbering matches setLanguageByIndex and getLanguageIndex, and anything outside 1–14
        // falls to English. Example: stored 0 with languageFile "ja.txt" gives index 12 and
        // "Japanese".
        if (language_index == 1) {
            return "SimpChinese";
        } else if (language_index == 2) {
            return "TradChinese";
        } else if (language_index == 3) {
            return "English";
        } else if (language_index == 4) {
            return "Korean";
        } else if (language_index == 5) {
            return "Portugal";
        } else if (language_index == 6) {
            return "French";
        } else if (language_index == 7) {
            return "Turkey";
        } else if (language_index == 8) {
            return "Spanish";
        } else if (language_index == 9) {
            return "Russian";
        } else if (language_index == 10) {
            return "Italian";
        } else if (language_index == 11) {
            return "German";
        } else if (language_index == 12) {
            return "Japanese";
        } else if (language_index == 13) {
            return "Thai";
        } else if (language_index == 14) {
            return "Vietnamese";
        } else {
            return "English";
        }
    }

    public static String formatBitrate(int bytes) {
        // Input is bytes, converted to bits first. Under 1024 bits it prints whole bits. Below
        // 1024 × 1024 bits it divides by 1024 and by 8 again, so that figure is kilobytes. Below
        // 50 × 1024 × 1024 bits it prints megabits. Examples: 100 bytes is 800 bits and gives
        // "800b/s"; 500 bytes is 4000 bits and gives "0.5KB/s"; 200000 bytes is 1600000 bits and
        // gives "1.5Mb/s". At 50 × 1024 × 1024 bits or more no branch matches and the result is
        // "". "%.1f" uses the default locale's decimal separator.
        double bitrate = bytes * 8.0;
        String rate = "";
        if (bitrate < 1024) {
            rate = (int) bitrate + "b/s";
        } else if (bitrate < 1024 * 1024) {
            rate = String.format("%.1f", bitrate / 1024 / 8) + "KB/s";
        } else if (bitrate < 1024 * 1024 * 50) {
            rate = String.format("%.1f", bitrate / 1024 / 1024) + "Mb/s";
        }

        return rate;
    }

    /**
     * 获取屏幕亮度
     */
    public static int getScreenBrightness(Context context) {
        // Reads the system-wide brightness setting, not any override on the current window. If the
        // setting is absent, the exception is printed and 0 is returned.
        int nowBrightnessValue = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    /**
     * Returns the text before the first ';', or the whole string when there is none: "cam1;extra"
     * gives "cam1", and null gives "".
     */
    public static String getFirstToken(String loginDevName) {
        if (loginDevName == null) {
            return "";
        }
        String[] split = loginDevName.split(";");
        if (split != null) {
            return split[0];
        }
        return "";
    }

    public static void hideKeyboard(Activity context, EditText inputView) {
        // The window token of the given view tells the input method service which window's
        // keyboard to hide. Flag 0 adds no conditions, so the keyboard is hidden whether it was
        // opened implicitly or explicitly.
        InputMethodManager manager = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        manager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    public static boolean isPhoneNumber(String telphoneNum) {
        // Exactly eleven digits with a leading 1 and nothing else, so a leading '+' or country
        // code, spaces or a tenth-digit short number all fail.
        String regex = "^1[0-9]{10}$";
        return matchesRegex(telphoneNum, regex);
    }

    public static boolean isEmail(String email) {
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|"
                + "(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";

        return matchesRegex(email, regex);
    }

    public static boolean containsEmoji(String source) {
        String regEx = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|"
                + "[\ud83e\udc00-\ud83e\udfff]|[\u2100-\u3001]|[\u3003-\u32ff]|[0-\u007f][\u20d0-\u20ff]|[\u0080-\u00ff]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(source);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isInvalidText(String text) {
        // The exact negation of isValidText, so null, blank text and the literal words rejected
        // there all count as invalid.
        return !isValidText(text);
    }

    /**
     * Time in milliseconds of the last click that isFastRepeatClick accepted. Being static, it is
     * shared by every caller, so two different buttons pressed within the window also count as a
     * repeat.
     */
    public static long lastClickTime;

    public static boolean isFastRepeatClick() {
        long time = System.currentTimeMillis();
        // A click within 500 ms of the last accepted one is reported as a repeat and leaves
        // lastClickTime unchanged, so the window is measured from the accepted click. Clicks at 0,
        // 300 and 600 ms give false, true, false. A negative gap, as after the clock is set back,
        // is treated as a fresh click.
        if (time - lastClickTime < 500 && time - lastClickTime >= 0) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    public static long getFileSize(String filePath) {
        // A missing path and an existing empty file both give 0, so callers cannot tell them apart
        // from the result.
        File file = new File(filePath);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * 验证IP
     */
    public static boolean isIpAddress(String ip) {
        String regex = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        return matchesRegex(ip, regex);
    }

    public static boolean isNumeric(String string) {
        // Accepts whatever Long.parseLong does: an optional sign and decimal digits within the
        // long range. "+5" and "-12" pass; " 5", "1.5", the overflowing "9223372036854775808" and
        // null all fail because each throws.
        try {
            // 如果这里可以转成long，则说明是数字，如果这里转出错，则说明不是数字
            Long.parseLong(string);
        } catch (Exception e) {
            // 进入这里面说明不是数字
            return false;
        }
        return true;
    }

    /**
     * 判断是否位于横屏状态
     */
    public static boolean isLandscape(Activity activity) {
        // Only ORIENTATION_LANDSCAPE counts, so portrait, undefined orientation and a null
        // activity all give false.
        if (activity != null) {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * Unlike isMobileDataConnected, any active network counts. isAvailable is checked rather than
     * isConnected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取NetworkInfo对象
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        // Reports the app-level notification switch as the system holds it; individual
        // notification channels are not looked at.
        if (context == null) return false;
        NotificationManagerCompat notification = NotificationManagerCompat.from(context);
        return notification.areNotificationsEnabled();
    }

    /**
     * 判断一个字符串是否满足某个正则表达式
     */
    public static boolean matchesRegex(String text, String regex) {
        // The pattern is compiled on each call, and matches() requires the whole text to match,
        // unlike the find() in containsEmoji. For that reason the ^ and $ anchors in the callers'
        // patterns change nothing.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }


    public static boolean isAutoChineseLocale(Context context) {
        // && binds tighter than ||. The result is true when the stored choice is 1 (Simplified
        // Chinese), or when the choice is 0 (follow the system) and the default locale is Chinese
        // with a country other than TW or HK. It reads Locale.getDefault(), which applyLocale
        // overwrites, so after a forced locale it reflects that locale rather than the device
        // setting.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        return PreferenceHelper.getInstance(context).getInt("is_language_auto", 0) == 1
                || language.compareToIgnoreCase("zh") == 0
                && country.compareToIgnoreCase("TW") != 0 && country.compareToIgnoreCase("HK") != 0
                && PreferenceHelper.getInstance(context).getInt("is_language_auto", 0) == 0;
    }

    /**
     * 是否为16位十六进制或20位小写字母数字字符串
     */
    public static boolean isValidDeviceId(String text) {
        // Only lowercase matches: an uppercase hex id or a 17-character id fails. Null is rejected
        // here before matchesRegex is reached.
        if (text == null) {
            return false;
        }
        return matchesRegex(text, "^[a-f0-9]{16}$") || matchesRegex(text, "^[a-z0-9]{20}$");
    }

    /**
     * A device serial as the cloud knows it: the same forms as isValidDeviceId.
     */
    public static boolean isValidSn(String sn) {
        return isValidDeviceId(sn);
    }

    /**
     * Alarms are pushed through the cloud, which reaches a device by its serial, so a device
     * added by an IP address or domain gets no push.
     */
    public static boolean isSupportPush(String sn) {
        return isValidSn(sn);
    }

    /**
     * 是否是合法的URL地址
     */
    public static boolean isValidUrl(String text) {
        return matchesRegex(text, "^(https?:\\/\\/)?([\\da-z|_\\.-]+)\\.([a-z\\.]{2,6})([\\/\\w \\.-]*)\\/?$");
    }

    /**
     * 是否是合法的字符串
     */
    public static boolean isValidText(String text) {
        // Besides null and "", the exact strings "null" and "undefined" and whitespace-only text
        // are rejected. The comparison is exact, so " null " with spaces passes.
        return text != null && !"".equals(text) && !"null".equals(text) && !"undefined".equals(text) && text.trim().length() > 0;
    }

    public static String translate(String text) {
        // A thin wrapper over FunSDK.TS, the same lookup showConsumptionWarning calls directly.
        // translateAlarmName passes its keys through here.
        return FunSDK.TS(text);
    }

    /**
     * 解析url参数
     *
     * @return 参数map集合
     */
    public static Map parseUrlParams(String strURL) {
        // Keeps only what follows the first '?', splits on '&', and splits each piece at its first
        // '='. Pieces without '=' and pieces with an empty key are skipped. Keys and values are
        // trimmed but not URL-decoded, and a repeated key keeps its last value. Example:
        // "x?a=1&b=&=3&c&d=e=f&a=2" gives {a=2, b=, d=e=f}. Null input returns the empty map.
        Map mapRequest = new HashMap();

        try {
            String strUrlParam = strURL;
            if (strUrlParam == null) {
                return mapRequest;
            }

            strUrlParam = strUrlParam.trim();
            if (strUrlParam.contains("?")) {
                strUrlParam = strUrlParam.substring(strUrlParam.indexOf("?") + 1);
                strUrlParam = strUrlParam.trim();
            }

            String[] arrSplit = strUrlParam.split("[&]");
            for (String strSplit : arrSplit) {
                if (strSplit.contains("=") == false) {
                    continue;
                }
                String strKey = strSplit.substring(0, strSplit.indexOf("=")).trim();
                String strValue = strSplit.substring(strSplit.indexOf("=") + 1).trim();
                if (strKey != null && strKey.length() > 0) {
                    mapRequest.put(strKey, strValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapRequest;
    }

    public static String translateAlarmName(String messageName) {
        // Several device-side spellings share one translation key. "MotionDetect",
        // "Motion_detection" and "VideoMotion" all become "Motion_detection", and both
        // "StorageLowSpace" and "StorrageLowSpace" become "Storage_LowSpace". A name with no
        // mapping is passed to translate unchanged, so the raw name itself is tried as a key.
        // equals is called on messageName, so it must not be null.
        if (messageName.equals("MotionDetect") || messageName.equals("Motion_detection")
                || messageName.equals("VideoMotion")) {
            return translate("Motion_detection");
        } else if (messageName.equals("BlindDetect") || messageName.equals("VideoBlind")) {
            return translate("Video_block");
        } else if (messageName.equals("StorageNotExist")) {
            return translate("Storage_NotExist");
        } else if (messageName.equals("StorageFailure")) {
            return translate("Storage_Failure");
        } else if (messageName.equals("StorageLowSpace") || messageName.equals("StorrageLowSpace")) {
            return translate("Storage_LowSpace");
        } else if (messageName.equals("VideoAnalyze")) {
            return translate("Video_Analyze");
        } else if (messageName.equals("IPCAlarm")) {
            return translate("IPC_Alarm");
        } else if (messageName.equals("LocalAlarm") || messageName.equals("LocalIO")) {
            return translate("Local_Alarm");
        } else if (messageName.equals("appEventHumanDetectAlarm")) {
            return translate("appEventHumanDetectAlarm");
        } else if (messageName.equals("FaceDetect") || messageName.equals("FDR")) {
            return translate("Face_Detection");
        } else if (messageName.equals("FaceRecognition")) {
            return translate("FaceRecognition");
        } else if (messageName.equals("IDR_MSG_LOITERING") || messageName.equals("PIRAlarm")) {
            return translate("IDR_MSG_LOITERING");
        } else if (messageName.equals("LowBatteryAlarm") || messageName.equals("Alarm_Low_Battery")) {
            return translate("LowBatteryAlarm");
        } else if (messageName.equals("IOTAlarm")) {
            return translate("TR_Alarm_Cons_Sensor");
        } else if (messageName.equals("CarShapeDetect")) {
            return translate("TR_CarShapeDetect");
        }
        return translate(messageName);
    }

    /**
     * Indexes 1 to 14 go to setLocale with the matching short code, in the same order as
     * getLanguageName and getLanguageIndex. Any other value, including 0, hands over to
     * initLanguage, which follows the system language and returns before the asset loading at the
     * end of this method.
     */
    public static void setLanguageByIndex(Context context, int language, boolean loadLanguageFile, boolean rememberLocale) {
        String name = "en.txt";
        if (language == 1) {
            // rememberLocale is passed on to setLocale, so it decides whether applyLocale records
            // the locale.
            AppUtils.setLocale(context, "zh-rCN",rememberLocale);
            name = "zh_CN.txt";

        } else if (language == 2) {
            AppUtils.setLocale(context, "zh-rTW",rememberLocale);
            name = "zh_TW.txt";

        } else if (language == 3) {
            AppUtils.setLocale(context, "en",rememberLocale);
            name = "en.txt";
        } else if (language == 4) {
            AppUtils.setLocale(context, "kr",rememberLocale);
            name = "ko_KR.txt";

        } else if (language == 5) {
            AppUtils.setLocale(context, "pt",rememberLocale);
            name = "pt.txt";
        } else if (language == 6) {
            AppUtils.setLocale(context, "fr",rememberLocale);
            name = "fr.txt";
        } else if (language == 7) {
            AppUtils.setLocale(context, "tr",rememberLocale);
            name = "tr_TR.txt";
        } else if (language == 8) {
            AppUtils.setLocale(context, "es",rememberLocale);
            name ="es.txt";
        } else if (language == 9) {
            AppUtils.setLocale(context, "ru",rememberLocale);
            name = "ru.txt";
        } else if (language == 10) {
            AppUtils.setLocale(context, "ita",rememberLocale);
            name = "ita.txt";
        } else if (language == 11) {
            AppUtils.setLocale(context, "ge",rememberLocale);
            name = "ge.txt";
        } else if (language == 12) {
            AppUtils.setLocale(context, "ja",rememberLocale);
            name = "ja.txt";
        } else if (language == 13) {
            AppUtils.setLocale(context, "th",rememberLocale);
            name = "th.txt";
        } else if (language == 14) {
            AppUtils.setLocale(context, "vi",rememberLocale);
            name = "vi.txt";
        }else{
            AppUtils.initLanguage(context,loadLanguageFile,rememberLocale);
            return;
        }
        // loadLanguageFile decides whether FunSDK re-initialises its translation table from the
        // app assets under the "language" folder.
        if (loadLanguageFile) {
            AssetManager assetManager = context.getAssets();
            FunSDK.InitLanguage(assetManager, "language" + File.separator + "fa.txt");
        }
    }

    public static String twoDigits(int numb) {
        // Pads a one-character result with a leading zero: 5 gives "05" and 12 stays "12". -5 is
        // already two characters as "-5" and is left as it is.
        String val = String.valueOf(numb);
        if (val.length() <= 1) {
            val = "0" + val;
        }
        return val;
    }

    public static void setHighlightText(Context context, TextView textView, String str1, String str2, String str3, int colorId, float proportion) {
        // Only str2, the middle piece, gets the colour and the relative size; both spans run from
        // str1.length() to str1.length() + str2.length(). With "Used ", "12", " GB" that covers
        // characters 5 to 7, and proportion 1.5 draws them 50% larger. SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either edge out of the span.
        SpannableString spannableString = new SpannableString(str1 + str2 + str3);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)), str1.length(), str1.length() + str2.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(proportion), str1.length(), str1.length() + str2.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    public static void showConsumptionWarning(Context context) {
        // The warning is shown only while on mobile data, as reported by isMobileDataConnected.
        if (isMobileDataConnected(context)) {
            Toast.makeText(context, FunSDK.TS("Consumption_Warning"), Toast.LENGTH_LONG).show();
        }
    }

    public static final int spToPx(Context context, float sp) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 sp at
        // scaledDensity 2.75 is 27.5, and adding 0.5 gives 28. dpToPx, by contrast, truncates.
        return (int) (sp * r.getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * 按系统语言初始化语言设置
     */
    public static void initLanguage(Context context, boolean loadLanguageFile, boolean rememberLocale) {
        // From here on, getAppContext returns this context and configuration is this context's
        // resource configuration, until setLocale or another initLanguage call replaces them.
        AppUtils.appContext = context;
        Resources resources = context.getResources();
        configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        // The device language is read from the system resources, not from this context, so an
        // earlier applyLocale on the app's resources does not hide what the user chose for the
        // device.
        String language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        languageFile = "en.txt";
        // The country also comes from the system resources. applyLocale replaces the process
        // default locale, so Locale.getDefault() may report an earlier forced locale with no
        // country.
        String country = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
        // English is applied first as the default, and the branches below override it. A language
        // with no branch, or Korean outside KR, therefore stays on English with languageFile
        // "en.txt".
        applyLocale(configuration, dm, Locale.ENGLISH, context, resources, rememberLocale);
        Log.e("wwww", language);
        // Chinese is split by country: TW and HK get traditional, and every other country gets
        // simplified.
        if (language.compareToIgnoreCase("zh") == 0) {
            if ((country.compareToIgnoreCase("TW") == 0) || (country.compareToIgnoreCase("HK") == 0)) {
                languageFile = "zh_TW.txt";
                applyLocale(configuration, dm, Locale.TRADITIONAL_CHINESE, context, resources, rememberLocale);
            } else {
                languageFile = "zh_CN.txt";
                applyLocale(configuration, dm, Locale.SIMPLIFIED_CHINESE, context, resources, rememberLocale);
            }
        } else if (language.compareToIgnoreCase("ko") == 0) {
            if ((country.compareToIgnoreCase("KR") == 0)) {
                languageFile = "ko_KR.txt";
                applyLocale(configuration, dm, Locale.KOREAN, context, resources, rememberLocale);
            }
        } else if (language.compareToIgnoreCase("de") == 0) {
            languageFile = "ge.txt";
            applyLocale(configuration, dm, Locale.GERMAN, context, resources, rememberLocale);

        } else if (language.compareToIgnoreCase("tr") == 0) {
            languageFile = "tr_TR.txt";
            applyLocale(configuration, dm, new Locale("tr", "TR"), context, resources, rememberLocale);
        } else if (language.compareToIgnoreCase("es") == 0) {
            languageFile = "es.txt";
            applyLocale(configuration, dm, new Locale("es", "ES"), context, resources, rememberLocale);

        } else if (language.compareToIgnoreCase("pt") == 0) {
            languageFile = "pt.txt";
            applyLocale(configuration, dm, new Locale("pt", "PT"), context, resources, rememberLocale);
        } else if (language.compareToIgnoreCase("fr") == 0) {
            languageFile = "fr.txt";
            applyLocale(configuration, dm, new Locale("fr", "FR"), context, resources, rememberLocale);
        } else if (language.compareToIgnoreCase("ru") == 0) {
            languageFile = "ru.txt";
            applyLocale(configuration, dm, new Locale("ru", "RU"), context, resources, rememberLocale);

        } else if (language.compareToIgnoreCase("ja") == 0) {
            languageFile = "ja.txt";
            applyLocale(configuration, dm, Locale.JAPANESE, context, resources, rememberLocale);
        } else if (language.compareToIgnoreCase("it") == 0) {
            languageFile = "ita.txt";
            applyLocale(configuration, dm, Locale.ITALIAN, context, resources, rememberLocale);
        } else if (language.compareToIgnoreCase("th") == 0) {
            languageFile = "th.txt";
            applyLocale(configuration, dm, new Locale("th", "TH"), context, resources, rememberLocale);
        } else if (language.compareToIgnoreCase("vi") == 0) {
            languageFile = "vi.txt";
            applyLocale(configuration, dm, new Locale("vi", "VI"), context, resources, rememberLocale);
        }

        // A failure while loading the language assets is printed and swallowed, so the locale
        // already applied above stays in place.
        if (loadLanguageFile) {
            try {
                AssetManager assetManager = context.getAssets();
                FunSDK.InitLanguage(assetManager, "language" + File.separator + "fa.txt");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取文字字节长度，非单字节字符按2计
     */
    public static int getByteLength(String str) {
        // Each char outside U+0000–U+00FF is replaced by two asterisks before counting. "ab中"
        // becomes "ab**" and measures 4, while Latin-1 text measures its plain length.
        int length = str.replaceAll("[^\\x00-\\xff]", "**").length();
        return length;
    }

    /**
     * The bitmap takes its size from the encoded matrix, not from size. Set modules become opaque
     * black 0xff000000 and unset ones opaque white 0xffffffff. Pixels are written row by row at
     * index y × width + x, which matches the stride of matrixW passed to setPixels. hintMap
     * carries zxing options such as character set and error correction.
     */
    public static Bitmap createQrCode(String message, int size, Hashtable<EncodeHintType, Object> hintMap) throws WriterException {
        MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(message, BarcodeFormat.QR_CODE, size, size, hintMap);
        int matrixW = bitMatrix.getWidth();
        int matrixH = bitMatrix.getHeight();
        int[] pixels = new int[matrixW * matrixH];
        for (int y = 0; y < matrixH; y++) {
            for (int x = 0; x < matrixW; x++) {
                if (bitMatrix.get(x, y))
                    pixels[y * matrixW + x] = 0xff000000;
                else
                    pixels[y * matrixW + x] = 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixW, matrixH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixW, 0, 0, matrixW, matrixH);
        return bitmap;
    }

    /**
     * The codes are this app's own shorthand: "kr" for Korean, "ge" for German, "ita" for Italian,
     * and "zh-rCN" or "zh-rTW" for the Chinese variants. An unknown code keeps the English
     * default. config is the configuration returned by this context's resources, which applyLocale
     * then updates.
     */
    public static void setLocale(Context context, String language, boolean rememberLocale) {
        AppUtils.appContext = context;
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Locale locale = Locale.ENGLISH;
        switch (language) {
            case "zh-rCN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "zh-rTW":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "en":
                locale = Locale.ENGLISH;
                break;
            case "kr":
                locale = Locale.KOREAN;
                break;
            case "ja":
                locale = Locale.JAPANESE;
                break;
            case "ita":
                locale = Locale.ITALIAN;
                break;
            case "ge":
                locale = Locale.GERMAN;
                break;
            case "pt":
                locale = new Locale("pt", "PT");
                break;
            case "fr":
                locale = new Locale("fr", "FR");
                break;
            case "tr":
                locale = new Locale("tr", "TR");
                break;
            case "es":
                locale = new Locale("es", "ES");
                break;
            case "ru":
                locale = new Locale("ru", "RU");
                break;
            case "th":
                locale = new Locale("th", "TH");
                break;
            case "vi":
                locale = new Locale("vi", "VI");
                break;
        }
        Log.e("AppLocale", "config.locale:" + config.locale);
        applyLocale(config, dm, locale, context, resources, rememberLocale);
    }

    /**
     * 生成中间带logo图片的二维码
     */
    public static Bitmap createQrCodeWithLogo(String content, Bitmap qrBitmap, int size, Hashtable<EncodeHintType, Object> hintMap) throws WriterException {
        Matrix m = new Matrix();
        // The logo is scaled to 80 × 80 pixels (sx = 80 / width, sy = 80 / height) whatever its
        // original proportions, so a non-square logo is stretched.
        float sx = (float) 80 / qrBitmap.getWidth();
        float sy = (float) 80 / qrBitmap.getHeight();//设置缩放比例
        m.setScale(sx, sy);//设置缩放比例
        Bitmap bitmap2 = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), m, false);
        MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, size, size, hintMap);
        int matrixW = bitMatrix.getWidth();
        int matrixH = bitMatrix.getHeight();
        int halfW = matrixW / 2;
        int halfH = matrixH / 2;
        int[] pixels = new int[matrixW * matrixH];
        for (int y = 0; y < matrixH; y++) {
            for (int x = 0; x < matrixW; x++) {
                // The strict comparisons make the logo window 79 pixels square, from half − 39 to
                // half + 39 on each axis. It is filled from the scaled logo at offsets 1 to 79,
                // and every other pixel is black or white from the matrix, as in createQrCode.
                if (x > halfW - 40
                        && x < halfW + 40
                        && y > halfH - 40
                        && y < halfH + 40) {
                    pixels[y * matrixW + x] = bitmap2.getPixel(x - halfW + 40,
                            y - halfH + 40);
                } else {
                    if (bitMatrix.get(x, y))
                        pixels[y * matrixW + x] = 0xff000000;
                    else
                        pixels[y * matrixW + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixW, matrixH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixW, 0, 0, matrixW, matrixH);
        return bitmap;
    }

    public static void applyLocale(Configuration config, DisplayMetrics dm, Locale targetLocale, Context context, Resources resources, boolean rememberLocale) {

        // The steps run in a fixed order. The target goes into config and then becomes the
        // process-wide default LocaleList, which also changes what Locale.getDefault() returns. It
        // is recorded only when asked, then config's list is replaced. Last, updateConfiguration
        // applies config and dm to resources, which is the step that changes what lookups through
        // this Resources object return.
        config.setLocale(targetLocale);

        // A one-element list, so the locale is exposed with no fallback locales after it.
        LocaleList localeList = new LocaleList(targetLocale);
        LocaleList.setDefault(localeList);
        // Only when rememberLocale is true is the locale kept in locales and LocaleStore; otherwise it is
        // applied without being recorded.
        if (rememberLocale) {
            locales = localeList;
            LocaleStore.setLocale(targetLocale);
        }
        config.setLocales(localeList);
        resources.updateConfiguration(config, dm);
    }

    /**
     * 生成二维码
     * <p>
     * content    二维码内容
     * format     条码格式
     * pixelSize  二维码大小
     * qrBitmap   中间logo图片
     */
    public static Bitmap createStyledQrCode(String content, Bitmap qrBitmap, BarcodeFormat format, int pixelSize) throws WriterException {
        Matrix m = new Matrix();
        // Same 80 × 80 logo scaling as createQrCodeWithLogo, with the same 79-pixel centre window
        // in the loop below.
        float sx = (float) 80 / qrBitmap.getWidth();
        float sy = (float) 80 / qrBitmap.getHeight();//设置缩放比例
        m.setScale(sx, sy);//设置缩放比例
        Bitmap bitmap2 = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), m, false);

        MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
        // Here the hints are fixed rather than passed in: UTF-8 so non-ASCII content is encoded,
        // and level H, zxing's highest error correction. Level H leaves the most room for the
        // centre area that the logo overwrites.
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
        // 设置字符集编码类型
        hintMap.put(EncodeHintType.CHARACTER_SET, CharacterSetECI.UTF8);
        // 设置误差校正
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // 根据content生成二维码
        BitMatrix bitMatrix = qrCodeWriter.encode(content, format, pixelSize, pixelSize, hintMap);
        int matrixW = bitMatrix.getWidth();
        int matrixH = bitMatrix.getHeight();
        int halfW = matrixW / 2;
        int halfH = matrixH / 2;
        int[] pixels = new int[matrixW * matrixH];
        for (int y = 0; y < matrixH; y++) {
            for (int x = 0; x < matrixW; x++) {
                if (x > halfW - 40
                        && x < halfW + 40
                        && y > halfH - 40
                        && y < halfH + 40) {
                    pixels[y * matrixW + x] = bitmap2.getPixel(x - halfW + 40,
                            y - halfH + 40);
                } else {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * matrixW + x] = 0xff000000;
                    } else {
                        pixels[y * matrixW + x] = 0xffffffff;
                    }
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(matrixW, matrixH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixW, 0, 0, matrixW, matrixH);
        return bitmap;
    }

    /**
     * 格式化时间
     */
    public static String formatDate(String formatter, Date date) {
        // A new SimpleDateFormat with the default locale is built on each call, so no formatter is
        // shared between threads. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(formatter).format(date);
    }

    /**
     * 安装屏蔽emoji表情输入法
     */
    public static void installEmojiFilter(EditText edt) {
        if (edt != null) {
            edt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count − before ≥ 1 means the change grew the text, and only the part beyond
                    // the replaced length is checked. Typing one char at position 3 gives start 3,
                    // before 0, count 1, so 3–4 is checked. An input method replacing 2 chars with
                    // 3 at position 0 gets 2–3 checked. If that piece contains any emoji the whole
                    // piece is deleted. The deletion fires the watcher again, but that nested
                    // change shrinks the text and is skipped.
                    if (count - before >= 1) {
                        int cursor = before + start;// 光标开始位置
                        int selection = start + count;// 光标结束位置
                        // 光标开始位置到结束位置之间的字符串，检测到表情符号就删除
                        CharSequence input = s.subSequence(cursor, selection);
                        // The cast relies on the EditText holding its text as a
                        // SpannableStringBuilder, which is the Editable an EditText normally uses.
                        if (containsEmoji(input.toString())) {
                            ((SpannableStringBuilder) s).delete(cursor, selection);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // applyDimension multiplies by the display density, and the int cast truncates, so 3 dp at
        // density 2.625 is 7.875 and becomes 7.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public static void logFrame(byte[] data) {
        String frame = "";
        // Masking with 0xFF turns the signed byte into 0–255 before formatting, so -1 prints as
        // "ff" and not as a sign-extended value. Each byte is followed by a space, and the line is
        // logged at debug level under tag "test".
        for (int i = 0; i < data.length; i++) {
            frame += String.format("%02x ", 0xFF & data[i]);
        }
        Log.d("test", "--> Frame : " + frame);
    }

    public static String formatDuration(int durationSec) {
        int totalMinutes = durationSec / 60;
        // Minutes are printed as totalMinutes - hours*60.
        // 3725 s gives "01:02:05" and 125 s gives "00:02:05". Hours above 99 print with more
        // digits.
        int hours = totalMinutes / 60;
        int seconds = durationSec % 60;
        String str;
        // Under one minute, hours and totalMinutes are both 0 and the last branch prints
        // "00:00:ss", so 45 s gives "00:00:45".
        if ((hours != 0) || (totalMinutes != 0)) {
            if (hours == 0) {
                str = "00:" + String.format("%02d:%02d", totalMinutes, seconds);
            } else {
                str = String.format("%02d:%02d:%02d", hours, totalMinutes - hours * 60, seconds);
            }
        } else {
            str = "00:00:" + String.format("%02d", seconds);
        }
        return str;
    }

    /**
     * 获取本应用进程的重要性
     */
    public static int getAppImportance(Context context) {
        // Scans the running processes for one whose name equals the package name exactly, so a
        // secondary process named with a ':' suffix is not matched. The importance is returned
        // only when it is FOREGROUND, BACKGROUND or SERVICE. Any other level, a missing
        // ActivityManager, a null list or no match gives 0, and the break stops at the first
        // matching process.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return 0;
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        if (appList == null) {
            return 0;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appList) {
            if (runningAppProcessInfo.processName.equals(context.getPackageName())) {
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                } else if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
                } else if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    return ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * 获取颜色
     */
    public static int getAppColor(int color) {
        // Goes through the application instance's context, so callers need no context of their
        // own.
        return MyEyeApplication.getInstance().getApplicationContext().getResources().getColor(color);
    }

    public static Context getAppContext() {
        // Null until initLanguage or setLocale has run at least once.
        return AppUtils.appContext;
    }

    public static String buildRecordFilePath(String chnName, H264_DVR_FILE_DATA file) {
        // Without a channel name, the name is the begin time as yyyyMMddHHmmss, then '-', the end
        // time as HHmmss and ".mp4"; the end date is never written. With a name it becomes
        // "name,chN_sd_s-yyyyMMddHHmmss_e-HHmmss.mp4", where N is the zero-based st_0_ch plus 1,
        // and stream type 1 picks "_sd" while any other value picks "_hd". The year is appended as
        // it is, and every other field goes through twoDigits. Example: "Door", channel 0, stream
        // 1 starts "Door,ch1_sd_s-". A null file leaves the name empty, so the result is videoPath
        // followed by the separator.
        StringBuffer sb = new StringBuffer();
        if (file != null) {
            if (chnName == null) {
                sb.append(file.st_3_beginTime.st_0_year);
                sb.append(twoDigits(file.st_3_beginTime.st_1_month));
                sb.append(twoDigits(file.st_3_beginTime.st_2_day));
                sb.append(twoDigits(file.st_3_beginTime.st_4_hour));
                sb.append(twoDigits(file.st_3_beginTime.st_5_minute));
                sb.append(twoDigits(file.st_3_beginTime.st_6_second));
                sb.append("-");
                sb.append(twoDigits(file.st_4_endTime.st_4_hour));
                sb.append(twoDigits(file.st_4_endTime.st_5_minute));
                sb.append(twoDigits(file.st_4_endTime.st_6_second));
                sb.append(".mp4");
            } else {
                sb.append(chnName).append(",ch");
                sb.append(String.valueOf(file.st_0_ch + 1));
                sb.append(file.st_6_StreamType == 1 ? "_sd" : "_hd");
                sb.append("_s-").append(file.st_3_beginTime.st_0_year);
                sb.append(twoDigits(file.st_3_beginTime.st_1_month));
                sb.append(twoDigits(file.st_3_beginTime.st_2_day));
                sb.append(twoDigits(file.st_3_beginTime.st_4_hour));
                sb.append(twoDigits(file.st_3_beginTime.st_5_minute));
                sb.append(twoDigits(file.st_3_beginTime.st_6_second)).append("_e");
                sb.append("-");
                sb.append(twoDigits(file.st_4_endTime.st_4_hour));
                sb.append(twoDigits(file.st_4_endTime.st_5_minute));
                sb.append(twoDigits(file.st_4_endTime.st_6_second));
                sb.append(".mp4");
            }
        }
        return MyEyeApplication.videoPath + File.separator + sb.toString();
    }

    public static String buildRecordFileName(String chnName, H264_DVR_FILE_DATA file) {
        // Builds the same name as buildRecordFilePath without the videoPath prefix; a null file
        // gives "".
        StringBuffer sb = new StringBuffer();
        if (file != null) {
            if (chnName == null) {
                sb.append(file.st_3_beginTime.st_0_year);
                sb.append(twoDigits(file.st_3_beginTime.st_1_month));
                sb.append(twoDigits(file.st_3_beginTime.st_2_day));
                sb.append(twoDigits(file.st_3_beginTime.st_4_hour));
                sb.append(twoDigits(file.st_3_beginTime.st_5_minute));
                sb.append(twoDigits(file.st_3_beginTime.st_6_second));
                sb.append("-");
                sb.append(twoDigits(file.st_4_endTime.st_4_hour));
                sb.append(twoDigits(file.st_4_endTime.st_5_minute));
                sb.append(twoDigits(file.st_4_endTime.st_6_second));
                sb.append(".mp4");
            } else {
                sb.append(chnName).append(",ch");
                sb.append(String.valueOf(file.st_0_ch + 1));
                sb.append(file.st_6_StreamType == 1 ? "_sd" : "_hd");
                sb.append("_s-").append(file.st_3_beginTime.st_0_year);
                sb.append(twoDigits(file.st_3_beginTime.st_1_month));
                sb.append(twoDigits(file.st_3_beginTime.st_2_day));
                sb.append(twoDigits(file.st_3_beginTime.st_4_hour));
                sb.append(twoDigits(file.st_3_beginTime.st_5_minute));
                sb.append(twoDigits(file.st_3_beginTime.st_6_second)).append("_e");
                sb.append("-");
                sb.append(twoDigits(file.st_4_endTime.st_4_hour));
                sb.append(twoDigits(file.st_4_endTime.st_5_minute));
                sb.append(twoDigits(file.st_4_endTime.st_6_second));
                sb.append(".mp4");
            }
        }
        return sb.toString();
    }

    public static String buildFindFilePath(String chnName, H264_DVR_FINDINFO findInfo) {
        // Like buildRecordFilePath, but built from a search request. The channel is
        // st_0_nChannelN0 + 1, and no _sd/_hd part is written, so a named entry looks like
        // "name,chN_s-yyyyMMddHHmmss_e-HHmmss.mp4".
        StringBuffer sb = new StringBuffer();
        if (findInfo != null) {
            if (chnName == null) {
                sb.append(findInfo.st_2_startTime.st_0_dwYear);
                sb.append(twoDigits(findInfo.st_2_startTime.st_1_dwMonth));
                sb.append(twoDigits(findInfo.st_2_startTime.st_2_dwDay));
                sb.append(twoDigits(findInfo.st_2_startTime.st_3_dwHour));
                sb.append(twoDigits(findInfo.st_2_startTime.st_4_dwMinute));
                sb.append(twoDigits(findInfo.st_2_startTime.st_5_dwSecond));
                sb.append("-");
                sb.append(twoDigits(findInfo.st_3_endTime.st_3_dwHour));
                sb.append(twoDigits(findInfo.st_3_endTime.st_4_dwMinute));
                sb.append(twoDigits(findInfo.st_3_endTime.st_5_dwSecond));
                sb.append(".mp4");
            } else {
                sb.append(chnName).append(",ch");
                sb.append(String.valueOf(findInfo.st_0_nChannelN0 + 1));
                sb.append("_s-").append(findInfo.st_2_startTime.st_0_dwYear);
                sb.append(twoDigits(findInfo.st_2_startTime.st_1_dwMonth));
                sb.append(twoDigits(findInfo.st_2_startTime.st_2_dwDay));
                sb.append(twoDigits(findInfo.st_2_startTime.st_3_dwHour));
                sb.append(twoDigits(findInfo.st_2_startTime.st_4_dwMinute));
                sb.append(twoDigits(findInfo.st_2_startTime.st_5_dwSecond)).append("_e");
                sb.append("-");
                sb.append(twoDigits(findInfo.st_3_endTime.st_3_dwHour));
                sb.append(twoDigits(findInfo.st_3_endTime.st_4_dwMinute));
                sb.append(twoDigits(findInfo.st_3_endTime.st_5_dwSecond));
                sb.append(".mp4");
            }
        }
        return MyEyeApplication.videoPath + File.separator + sb.toString();
    }

    public static String buildFindFileName(H264_DVR_FINDINFO findInfo) {
        // Always the unnamed form: start time as yyyyMMddHHmmss, '-', end time as HHmmss, then
        // ".mp4". A null findInfo gives "".
        StringBuffer sb = new StringBuffer();
        if (findInfo != null) {
            sb.append(findInfo.st_2_startTime.st_0_dwYear);
            sb.append(twoDigits(findInfo.st_2_startTime.st_1_dwMonth));
            sb.append(twoDigits(findInfo.st_2_startTime.st_2_dwDay));
            sb.append(twoDigits(findInfo.st_2_startTime.st_3_dwHour));
            sb.append(twoDigits(findInfo.st_2_startTime.st_4_dwMinute));
            sb.append(twoDigits(findInfo.st_2_startTime.st_5_dwSecond));
            sb.append("-");
            sb.append(twoDigits(findInfo.st_3_endTime.st_3_dwHour));
            sb.append(twoDigits(findInfo.st_3_endTime.st_4_dwMinute));
            sb.append(twoDigits(findInfo.st_3_endTime.st_5_dwSecond));
            sb.append(".mp4");
        }
        return sb.toString();
    }

    /**
     * 格式化存储容量
     */
    public static String formatStorageSize(int size) {
        String retSize = "";
        // The thresholds use a strict >, and each step uses integer division on an input in the
        // unit labelled K. 1024 gives "1024K", 1025 and 1536 both give "1M", and 3 × 1024 × 1024 +
        // 1 gives "3G". 0 gives an empty string, and a negative value falls through to the K
        // branch, for example "-5K".
        if (size > 1024 * 1024 * 1024) {
            retSize = size / (1024 * 1024 * 1024) + "T";
        } else if (size > 1024 * 1024) {
            retSize = size / (1024 * 1024) + "G";
        } else if (size > 1024) {
            retSize = size / 1024 + "M";
        } else if (size == 0) {
            retSize = "" + "";
        } else {
            retSize = size + "K";
        }
        return retSize;
    }

    public static String formatStorageSizeMb(int size) {
        String retSize = "0M";
        // The input is in megabytes. Above 1024 it is shown in G with two decimals, above 1024 ×
        // 1024 in T, and otherwise as whole M. 1024 stays "1024M", 1536 gives "1.50G", and 0 or
        // any negative value gives "0M". "%.2f" follows the default locale's decimal separator.
        if (size > 0) {
            if (size > 1024 * 1024) {
                retSize = String.format("%.2f", size / 1024.0 / 1024.0) + "T";
            } else if (size > 1024) {
                retSize = String.format("%.2f", size / 1024.0) + "G";
            } else {
                retSize = size + "M";
            }
        } else {
            retSize = "0M";
        }
        return retSize;
    }

    /**
     * The returned InputFilter measures length by weight: a char in U+4E00–U+9FA5 counts 2 and
     * every other char counts 1. It weighs the whole incoming source string, not only the
     * start–end range the framework passes.
     */
    public static InputFilter createLengthLimitFilter(final int maxLength) {
        InputFilter limitFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned spanned,
                                       int dstart, int dend) {
                // 原字符串长度，中文字符按2计
                int sourceLen = spanned.toString().length() + countChineseChars(spanned.toString());
                int index = 0;
                if (dstart != dend) {
                    // 替换时只计算替换位置之前的长度
                    sourceLen = spanned.subSequence(0, dstart).length() + countChineseChars(spanned.subSequence(0, dstart).toString());
                }

                // 要增加的字符串长度
                int destLen = source.toString().length() + countChineseChars(source.toString());
                if (sourceLen + destLen > maxLength) {// 超过最大字数了, 就应该截取了
                    int consume = maxLength - sourceLen; // 计算还可以输入多少个字符
                    // Example with maxLength 10: existing "abcdef" weighs 6 and a pasted "中中中"
                    // weighs 6. 12 > 10 leaves consume at 4, so two 中 are taken and "中中" is
                    // returned. With existing "abcdefghi" (9) and an input "中", consume drops from
                    // 1 to −1 and "" is returned, which rejects the input. If the existing text
                    // already exceeds maxLength, consume starts negative and "" is returned at
                    // once.
                    String retText = "";
                    while (consume > 0) {// 如果还可以继续输入
                        char str = source.charAt(index);
                        if (isChineseChar(str + "")) {
                            consume = consume - 2;  // 一个中文字符按2计, 一个英文字符按1计
                            if (consume < 0) {
                                return retText;
                            } else {
                                if (destLen >= 2) {
                                    retText += str;
                                }
                            }
                        } else {
                            retText += str;
                            consume = consume - 1;
                        }
                        index++;
                    }
                    return retText;
                } else {
                    // 未超过最大长度
                    return source;// 则返回源字符串
                }
            }

            /**
             * 是否是中文字符
             */
            private boolean isChineseChar(String str) {
                // Pattern.matches requires the one-char string to be exactly one char of the
                // range, the same range that countChineseChars counts.
                return Pattern.matches("[\\u4E00-\\u9FA5]", str);
            }

            /**
             * 统计中文字符个数
             */
            private int countChineseChars(String str) {
                int counts = 0;
                String regex = "[\\u4e00-\\u9fa5]";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(str);
                while (m.find()) {
                    // The pattern has no groups, so groupCount() is 0 and the inner loop adds
                    // exactly 1 per match. The result is the number of chars in the range, so
                    // "a中b中" gives 2.
                    for (int i = 0; i <= m.groupCount(); i++) {
                        counts++;
                    }
                }
                return counts;
            }
        };
        return limitFilter;
    }

    /**
     * 添加设备后缀
     */
    public static String appendDeviceSuffix(String dataKey) {
        StringBuilder sb = new StringBuilder();
        // The key "Consumer.ConsSensorAlarm" is returned unchanged. Any other key gets ".[n]",
        // with n from AccountInfo.getInstance().index, so "Detect.MotionDetect" with index 2
        // becomes "Detect.MotionDetect.[2]".
        if (dataKey.equals("Consumer.ConsSensorAlarm")) {
            sb.append(dataKey);
        } else {
            sb.append(dataKey);
            sb.append(".");
            sb.append("[");
            sb.append(AccountInfo.getInstance().index);
            sb.append("]");
        }
        return sb.toString();
    }

    public static String appendIndexSuffix(String dataKey, int index) {
        // Builds the same ".[n]" suffix as appendDeviceSuffix, but with the caller's index and no
        // excepted key: ("Alarm", 0) gives "Alarm.[0]".
        StringBuilder sb = new StringBuilder();
        sb.append(dataKey);
        sb.append(".");
        sb.append("[");
        sb.append(index);
        sb.append("]");
        return sb.toString();
    }

    /**
     * en.txt(English)->index
     *
     * @return index
     */
    public static int getLanguageIndex() {

        // The inverse of the file names chosen in initLanguage, on the same 1–14 numbering as
        // getLanguageName. equals is called on the constant, so a null languageFile before
        // initLanguage runs does not throw. Like an unrecognised name, it gives 3, English.
        if ("zh_CN.txt".equals(languageFile)) {
            return 1;
        } else if ("zh_TW.txt".equals(languageFile)) {
            return 2;
        } else if ("en.txt".equals(languageFile)) {
            return 3;
        } else if ("ko_KR.txt".equals(languageFile)) {
            return 4;
        } else if ("pt.txt".equals(languageFile)) {
            return 5;
        } else if ("fr.txt".equals(languageFile)) {
            return 6;
        } else if ("tr_TR.txt".equals(languageFile)) {
            return 7;
        } else if ("es.txt".equals(languageFile)) {
            return 8;
        } else if ("ru.txt".equals(languageFile)) {
            return 9;
        } else if ("ita.txt".equals(languageFile)) {
            return 10;
        } else if ("ge.txt".equals(languageFile)) {
            return 11;
        } else if ("ja.txt".equals(languageFile)) {
            return 12;
        } else if ("th.txt".equals(languageFile)) {
            return 13;
        } else if ("vi.txt".equals(languageFile)) {
            return 14;
        } else {
            return 3;
        }
    }
}

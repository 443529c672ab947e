/*
 * Exercises AppUtils' static helpers under Robolectric with native graphics, so that bitmaps carry
 * real pixel values. Each check pairs accepted input with a refused or edge case.
 * blackAndWhiteOnly checks that QR images contain only pure black and white outside an optional
 * centre square. time fills an SDK time struct that the record-name builders then format.
 * formatters fixes the default locale first, so decimals come out with a point.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.lib.FunSDK;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.struct.H264_DVR_FINDINFO;
import com.mobile.myeye.MyEyeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/** AppUtils' jobs, each with good input and with a mistake it checks for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void languageSetUpLoadsFaTxtAndTheChosenLocale() {
        // FunSDK's language is set up from an asset first; then index 10 sets the default locale
        // to Italian, while the text returned for "OK" is the one asserted below.
        FunSDK.InitLanguage(context.getAssets(), "language/none.txt");
        AppUtils.setLanguageByIndex(context, 10, true, true);
        assertEquals("باشه", FunSDK.TS("OK"));
        assertEquals(Locale.ITALIAN, Locale.getDefault());
        // An index that names no language follows the system's, English here.
        AppUtils.setLanguageByIndex(context, 99, true, true);
        assertEquals(Locale.ENGLISH, Locale.getDefault());
        // After the fallback, the stored index reads 3 and the name reads English.
        assertEquals(3, AppUtils.getLanguageIndex());
        assertEquals("English", AppUtils.getLanguageName(context));
    }

    /**
     * This returns true only when every pixel checked is exactly black or white and both colours
     * appear at least once. Pixels whose x and y both lie less than skipAround from the centre are
     * skipped. For example, 41 skips a square 81 pixels wide where the logo sits, and 0 skips
     * nothing.
     */
    private static boolean blackAndWhiteOnly(Bitmap bitmap, int skipAround) {
        boolean black = false, white = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Math.abs(x - bitmap.getWidth() / 2) < skipAround && Math.abs(y - bitmap.getHeight() / 2) < skipAround) continue;
                int pixel = bitmap.getPixel(x, y);
                black |= pixel == Color.BLACK;
                white |= pixel == Color.WHITE;
                if (pixel != Color.BLACK && pixel != Color.WHITE) return false;
            }
        }
        return black && white;
    }

    @Test
    public void qrImagesPlainWithALogoAndStyled() throws Exception {
        Bitmap plain = AppUtils.createQrCode("3b8f0a1c2d4e6f70", 200, null);
        assertEquals(200, plain.getWidth());
        // The plain code is built at the requested 200-pixel width.
        assertTrue(blackAndWhiteOnly(plain, 0));

        Bitmap logo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        Bitmap withLogo = AppUtils.createQrCodeWithLogo("3b8f0a1c2d4e6f70", logo, 400, null);
        // The centre pixel of the 400-pixel image is the logo's red, and everything outside the
        // skipped centre square is still only black and white.
        assertEquals(Color.RED, withLogo.getPixel(200, 200));
        assertTrue(blackAndWhiteOnly(withLogo, 41));
        Bitmap styled = AppUtils.createStyledQrCode("3b8f0a1c2d4e6f70", logo, BarcodeFormat.QR_CODE, 300);
        assertEquals(Color.RED, styled.getPixel(150, 150));
        assertTrue(blackAndWhiteOnly(styled, 41));
    }

    @Test
    public void validatorsAcceptGoodInputAndRefuseMistakes() {
        assertTrue(AppUtils.isEmail("user@example.com"));
        assertFalse(AppUtils.isEmail("user@example"));
        assertTrue(AppUtils.isPhoneNumber("13812345678"));
        // An 11-digit number beginning with 1 passes, while a 10-digit one beginning with 2 is
        // refused.
        assertFalse(AppUtils.isPhoneNumber("2381234567"));
        assertTrue(AppUtils.isIpAddress("192.168.1.10"));
        assertFalse(AppUtils.isIpAddress("192.168.1.256"));
        assertTrue(AppUtils.isValidSn("3b8f0a1c2d4e6f70"));
        // The same serial in upper case is refused as a device id, even though the lower-case form
        // passes as a serial.
        assertFalse(AppUtils.isValidDeviceId("3B8F0A1C2D4E6F70"));
        assertTrue(AppUtils.isValidUrl("https://tools.example.com/a"));
        // A bare domain with no scheme is accepted.
        assertTrue(AppUtils.isValidUrl("example.com"));
        assertFalse(AppUtils.isValidUrl("not a url"));
        assertTrue(AppUtils.isValidText("a"));
        // The literal text "undefined" is treated as not valid.
        assertFalse(AppUtils.isValidText("undefined"));
        assertTrue(AppUtils.isInvalidText("  "));
        assertTrue(AppUtils.containsEmoji("hi \ud83d\ude00"));
        assertFalse(AppUtils.containsEmoji("hi"));
        // Each of a and b counts 1 and 中 counts 2, giving 4.
        assertEquals(4, AppUtils.getByteLength("ab中"));
        // "k=a=b" splits at its first '=', so k maps to "a=b". "bad" has no '=' and is dropped,
        // which leaves 2 entries.
        Map params = AppUtils.parseUrlParams("https://x/y?devId=1&k=a=b&bad");
        assertEquals("1", params.get("devId"));
        assertEquals("a=b", params.get("k"));
        assertEquals(2, params.size());
        assertEquals("cam1", AppUtils.getFirstToken("cam1;admin"));
        assertEquals("", AppUtils.getFirstToken(null));

        // Chinese characters count twice: replacing all of "中中" (4) with "abc" (3) fits in 3.
        InputFilter limit = AppUtils.createLengthLimitFilter(3);
        SpannableStringBuilder text = new SpannableStringBuilder("中中");
        assertEquals("abc", limit.filter("abc", 0, 3, text, 0, 2).toString());
        // Inserting into "中" (2) leaves room for 1 more under the limit of 3, so only "a" of "abc"
        // is kept.
        assertEquals("a", limit.filter("abc", 0, 3, new SpannableStringBuilder("中"), 1, 1).toString());

        EditText field = new EditText(context);
        AppUtils.installEmojiFilter(field);
        field.append("ok");
        // The filter drops the appended emoji and keeps the earlier text.
        field.append("\ud83d\ude00");
        assertEquals("ok", field.getText().toString());
    }

    private static void time(H264_DVR_FILE_DATA.SDK_SYSTEM_TIME t, int... v) {
        // The six values go to year, month, day, hour, minute and second in that order; the
        // struct's st_3 field is left alone.
        t.st_0_year = v[0];
        t.st_1_month = v[1];
        t.st_2_day = v[2];
        t.st_4_hour = v[3];
        t.st_5_minute = v[4];
        t.st_6_second = v[5];
    }

    @Test
    public void recordAndFileNames() {
        H264_DVR_FILE_DATA file = new H264_DVR_FILE_DATA();
        time(file.st_3_beginTime, 2024, 1, 2, 3, 4, 5);
        time(file.st_4_endTime, 2024, 1, 2, 4, 5, 6);
        file.st_0_ch = 1;
        file.st_6_StreamType = 1;
        String dir = MyEyeApplication.videoPath + File.separator;
        // With a null name, the path is the video folder plus the begin time as yyyyMMddHHmmss, a
        // dash, the end time as HHmmss, and .mp4.
        assertEquals(dir + "20240102030405-040506.mp4", AppUtils.buildRecordFilePath(null, file));
        // st_0_ch 1 appears as ch2 and stream type 1 adds "_sd", with the begin and end times
        // after "_s-" and "_e-".
        assertEquals("cam,ch2_sd_s-20240102030405_e-040506.mp4", AppUtils.buildRecordFileName("cam", file));

        H264_DVR_FINDINFO find = new H264_DVR_FINDINFO();
        find.st_2_startTime.st_0_dwYear = 2024;
        find.st_2_startTime.st_1_dwMonth = 12;
        find.st_2_startTime.st_2_dwDay = 31;
        find.st_3_endTime.st_3_dwHour = 23;
        // Fields left unset print as zeros, so the end hour of 23 gives 230000.
        assertEquals("20241231000000-230000.mp4", AppUtils.buildFindFileName(find));
        // With no channel set, the find path reads ch1 and has no stream part.
        assertEquals(dir + "cam,ch1_s-20241231000000_e-230000.mp4", AppUtils.buildFindFilePath("cam", find));
        // Without a file there is no name, only the folder.
        assertEquals(dir, AppUtils.buildRecordFilePath("cam", null));
        assertEquals("", AppUtils.buildFindFileName(null));
    }

    @Test
    public void formatters() {
        Locale.setDefault(Locale.US);
        // 100 gives 800b/s, so the input is multiplied by 8. 200000 × 8 = 1,600,000, and 1,600,000
        // / 1,048,576 ≈ 1.53, which shows as 1.5Mb/s. A value as large as 50 × 1024 × 1024 gives
        // an empty string.
        assertEquals("800b/s", AppUtils.formatBitrate(100));
        assertEquals("1.5Mb/s", AppUtils.formatBitrate(200000));
        assertEquals("", AppUtils.formatBitrate(50 * 1024 * 1024));
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", AppUtils.formatDuration(3725));
        assertEquals("00:00:05", AppUtils.formatDuration(5));
        // 1536 gives "1M" with no fraction, while 0 gives an empty string.
        assertEquals("1M", AppUtils.formatStorageSize(1536));
        assertEquals("", AppUtils.formatStorageSize(0));
        // 1536 / 1024 = 1.5, shown with two decimals; a negative input gives "0M".
        assertEquals("1.50G", AppUtils.formatStorageSizeMb(1536));
        assertEquals("0M", AppUtils.formatStorageSizeMb(-1));
        assertEquals("07", AppUtils.twoDigits(7));
        // Short numbers are padded to two digits, but longer ones are not cut.
        assertEquals("123", AppUtils.twoDigits(123));
        // GregorianCalendar months start at 0, so 2 here is March.
        assertEquals("2024-03-20", AppUtils.formatDate("yyyy-MM-dd", new GregorianCalendar(2024, 2, 20).getTime()));
        assertEquals("X.[3]", AppUtils.appendIndexSuffix("X", 3));
    }
}

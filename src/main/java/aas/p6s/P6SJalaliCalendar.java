/*
 * Shows a Persian (Jalali) month calendar as a bottom-sheet dialog and reports the tapped day,
 * converted back to Gregorian, through OnPick. show builds an instance whose constructor converts
 * the seed and today's date to Jalali. open lays out the sheet, render draws the shown month, and
 * queryRecordDays asks DevicesManage for the recording days of each Gregorian month the Jalali
 * month touches. Answers arrive as broadcasts on a receiver that is registered once and removed on
 * dismiss, and onMonthResult stores the marked days in recordDays and redraws. Dates cross between
 * the two calendars through toGregorian and toJalali.
 */
package aas.p6s;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * تقویم شمسی بومی در قالب دیالوگ پایین صفحه.
 * روز انتخاب‌شده = قرمز، روز دارای ضبط = صورتی، روز آینده غیرفعال.
 */
public final class P6SJalaliCalendar {
    private static final String TAG = "P6SCalendar";
    /**
     * Colors as ARGB: TEXT for ordinary days and weekday names, DIM for future days, RED for the
     * selection, arrows and labels, PINK for days with recordings, and BG for the weekday header
     * and the arrow circles.
     */
    private static final int TEXT = 0xFF1B1D21, DIM = 0xFFB5BAC2, RED = 0xFFE30613,
            PINK = 0xFFF4B4B9, BG = 0xFFF4F5F8;

    /**
     * Weekday names start at Saturday, matching the column order render uses when it counts blank
     * cells before day 1.
     */
    private static final String[] WEEK = {"شنبه","یکشنبه","دوشنبه","سه\u200cشنبه","چهارشنبه","پنجشنبه","جمعه"};
    /**
     * Indexed by Jalali month minus one in render.
     */
    private static final String[] MONTHS = {"فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور",
            "مهر","آبان","آذر","دی","بهمن","اسفند"};

    /**
     * Receives the picked day as Gregorian year, 1-based month and day, because pick converts the
     * date before calling.
     */
    public interface OnPick { void onPick(int y, int m, int d); }

    private final Activity act; private final Dialog dlg; private final OnPick onPick;
    private final String sdkDid; private final int channel, channelSize;

    /**
     * selY/selM/selD is the Jalali date drawn in red, shownY/shownM is the month on screen, and
     * todayY/todayM/todayD is the device's current Jalali date, all with 1-based months;
     * pendingYear/pendingMonth are the Gregorian year and month of the latest request.
     */
    private int selY, selM, selD, shownY, shownM, todayY, todayM, todayD, pendingYear, pendingMonth;
    private TextView monthLabel;
    private LinearLayout grid;
    /**
     * Days with recordings as unpadded Gregorian keys "year-month-day", e.g. "2024-4-5", the same
     * format cell builds for its lookup. Entries are never removed, so days from months visited
     * earlier stay marked.
     */
    private final Set<String> recordDays = new HashSet<>();
    private final Set<String> recordedMonths = new HashSet<>();
    /**
     * Created on the first query and reused by later ones, so shifting months never registers it
     * twice; the dismiss listener unregisters it.
     */
    private BroadcastReceiver monthReceiver;
    /** The second Gregorian month of the shown month, asked once the first has answered. */
    private int[] nextMonth;

    private P6SJalaliCalendar(Activity act, Calendar seed, String sdkDid, int ch, int size, OnPick op) {
        this.act = act; this.sdkDid = sdkDid; this.channel = ch; this.channelSize = size; this.onPick = op;
        // Calendar.MONTH is 0-based, hence the +1, since toJalali expects 1-based months.
        int[] sj = toJalali(seed.get(Calendar.YEAR), seed.get(Calendar.MONTH) + 1, seed.get(Calendar.DAY_OF_MONTH));
        selY = sj[0]; selM = sj[1]; selD = sj[2];
        Calendar now = Calendar.getInstance();
        int[] tj = toJalali(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        todayY = tj[0]; todayM = tj[1]; todayD = tj[2];
        shownY = selY; shownM = selM;
        dlg = new Dialog(act);
    }

    public static void show(Activity act, Calendar seed, String sdkDid, int ch, int size, OnPick op) {
        // Callers keep no reference; the instance stays reachable through the dialog's listeners.
        new P6SJalaliCalendar(act, seed, sdkDid, ch, size, op).open();
    }

    private void open() {
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        // RTL puts the first child of each horizontal row on the right, so Saturday appears
        // rightmost and the ▶ arrow, added first, sits on the right as the previous-month button.
        root.setLayoutDirection(android.util.LayoutDirection.RTL);
        GradientDrawable rbg = new GradientDrawable(); rbg.setColor(Color.WHITE);
        // The eight radii come in pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded for a sheet resting on the bottom edge.
        float cr = dp(22); rbg.setCornerRadii(new float[]{cr,cr,cr,cr,0,0,0,0});
        root.setBackground(rbg); root.setPadding(0, dp(10), 0, dp(16));

        android.view.View handle = new android.view.View(act);
        GradientDrawable hg = new GradientDrawable(); hg.setColor(0xFFDFE2E7); hg.setCornerRadius(dp(3));
        handle.setBackground(hg);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(44), dp(5));
        hp.gravity = Gravity.CENTER_HORIZONTAL; hp.bottomMargin = dp(10);
        root.addView(handle, hp);

        LinearLayout nav = new LinearLayout(act);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(20), dp(4), dp(20), dp(10));
        nav.addView(arrow("▶", new Runnable() { public void run(){ shift(-1);} })); // قبلی (راست در RTL)
        monthLabel = new TextView(act);
        monthLabel.setTextColor(RED); monthLabel.setTextSize(18); monthLabel.getPaint().setFakeBoldText(true);
        monthLabel.setGravity(Gravity.CENTER);
        nav.addView(monthLabel, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(arrow("◀", new Runnable() { public void run(){ shift(+1);} })); // بعدی (چپ در RTL)
        root.addView(nav, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout hdr = new LinearLayout(act);
        hdr.setOrientation(LinearLayout.HORIZONTAL); hdr.setBackgroundColor(BG);
        hdr.setPadding(dp(8), dp(10), dp(8), dp(10));
        for (String w : WEEK) {
            TextView t = new TextView(act); t.setText(w); t.setTextColor(TEXT);
            t.setTextSize(12); t.setGravity(Gravity.CENTER);
            hdr.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(hdr, new LinearLayout.LayoutParams(-1, -2));

        grid = new LinearLayout(act);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(8), dp(8), dp(8), 0);
        root.addView(grid, new LinearLayout.LayoutParams(-1, -2));

        TextView today = new TextView(act);
        today.setText("امروز"); today.setTextColor(RED); today.setTextSize(15);
        today.setGravity(Gravity.CENTER); today.setPadding(0, dp(12), 0, dp(4));
        // Picks the current date directly, even while another month is shown.
        today.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ pick(todayY, todayM, todayD); } });
        root.addView(today, new LinearLayout.LayoutParams(-1, -2));

        // Tapping the grab handle closes the sheet without a pick, so OnPick is not called.
        handle.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ dlg.dismiss(); } });

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        // The transparent window background lets the rounded corners show, and bottom gravity with
        // full width makes the dialog a bottom sheet.
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM); w.setLayout(-1, -2); }
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface di) {
                // Runs however the dialog closes, so no month result is handled after it is gone;
                // unregister errors are ignored.
                if (monthReceiver != null) try { act.unregisterReceiver(monthReceiver); } catch (Throwable ig) {}
            }
        });
        // render needs monthLabel and grid already built, and the query follows so its results
        // redraw a grid that exists.
        render();
        queryRecordDays();
        dlg.show();
    }

    private TextView arrow(String s, final Runnable r) {
        TextView t = new TextView(act);
        t.setText(s); t.setTextColor(RED); t.setTextSize(14); t.setGravity(Gravity.CENTER);
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL); c.setColor(BG);
        t.setBackground(c);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v){ r.run(); } });
        return t;
    }

    private void shift(int delta) {
        shownM += delta;
        // Wraps the month within 1..12 and carries the year: month 1 with delta -1 becomes month
        // 12 of the previous year. There is no upper bound, so future months can be shown, with
        // their days left unclickable by cell.
        if (shownM < 1) { shownM = 12; shownY -= 1; }
        if (shownM > 12) { shownM = 1; shownY += 1; }
        render();
        queryRecordDays();
    }

    private void render() {
        monthLabel.setText(MONTHS[shownM - 1] + " " + P6SDeviceMenu.faDigits(shownY));
        grid.removeAllViews();
        int[] g1 = toGregorian(shownY, shownM, 1);
        Calendar c = Calendar.getInstance();
        // clear() drops the current time and other fields, so only the date set here counts.
        c.clear(); c.set(g1[0], g1[1] - 1, g1[2]);
        // Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so the blanks before day 1 equal
        // dow, except that Saturday needs none. Example: 1 Farvardin 1403 is Gregorian 2024-03-20,
        // a Wednesday (4), so day starts at -3 and cells -3..0 stay empty under Saturday to
        // Tuesday.
        int dow = c.get(Calendar.DAY_OF_WEEK); // شنبه=7
        int toSat = (dow == Calendar.SATURDAY) ? 0 : dow; // شکاف‌ها قبل از شنبه
        int len = monthLength(shownY, shownM);
        int day = 1 - toSat;
        // Stops as soon as the last day is drawn; six rows cover the worst case of six blanks plus
        // 31 days.
        for (int week = 0; week < 6 && day <= len; week++) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 7; i++, day++) {
                row.addView(cell(day, len), new LinearLayout.LayoutParams(0, dp(46), 1));
            }
            grid.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private View cell(final int d, int len) {
        LinearLayout cell = new LinearLayout(act);
        cell.setGravity(Gravity.CENTER);
        // An out-of-range day number gets an empty, unclickable cell that still takes its column.
        if (d < 1 || d > len) return cell; // خانه خالی

        TextView t = new TextView(act);
        t.setText(P6SDeviceMenu.faDigits(d));
        t.setTextSize(15); t.setGravity(Gravity.CENTER);

        boolean future = compare(shownY, shownM, d, todayY, todayM, todayD) > 0;
        boolean selected = (shownY == selY && shownM == selM && d == selD);
        int[] g = toGregorian(shownY, shownM, d);
        // Looks up by Gregorian date because recordDays is filled from Gregorian month results.
        boolean recorded = recordDays.contains(g[0] + "-" + g[1] + "-" + g[2]);

        GradientDrawable bg = null;
        // Selection wins over the recording mark, and a future day with a recording is still drawn
        // pink but gets no click listener.
        if (selected) {
            bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); bg.setColor(RED);
            t.setTextColor(Color.WHITE); t.getPaint().setFakeBoldText(true);
        } else if (recorded) {
            bg = new GradientDrawable(); bg.setCornerRadius(dp(10)); bg.setColor(PINK);
            t.setTextColor(Color.WHITE);
        } else {
            t.setTextColor(future ? DIM : TEXT);
        }
        if (bg != null) t.setBackground(bg); // پس‌زمینه فقط برای روز انتخاب‌شده یا دارای ضبط
        if (shownY == todayY && shownM == todayM && d == todayD && !selected) {
            t.getPaint().setUnderlineText(true); // زیرخط برای امروز
        }
        cell.addView(t, new LinearLayout.LayoutParams(dp(40), dp(40)));
        // Only today and earlier days get a click listener.
        if (!future) cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){ pick(shownY, shownM, d); } });
        return cell;
    }

    private void pick(int y, int m, int d) {
        int[] g = toGregorian(y, m, d);
        // Dismissing first also unregisters the month receiver before the caller reacts to the
        // pick.
        dlg.dismiss();
        onPick.onPick(g[0], g[1], g[2]);
    }

    private void queryRecordDays() {
        // Without a device id no request goes out and the calendar shows no recording marks.
        if (TextUtils.isEmpty(sdkDid)) return;
        try {
            if (monthReceiver == null) {
                monthReceiver = new BroadcastReceiver() {
                    public void onReceive(Context c, Intent i) {
                        onMonthResult(i);
                        // Sends the second Gregorian month only after the first answer, clearing
                        // nextMonth before asking so that it goes out once. The chain continues
                        // even when the first answer was empty, because onMonthResult returns
                        // without touching nextMonth.
                        if (nextMonth != null) { int[] n = nextMonth; nextMonth = null; ask(n[0], n[1]); }
                    }
                };
                IntentFilter f = new IntentFilter("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
                // Not exported: the results come from this app's own SDK.
                if (android.os.Build.VERSION.SDK_INT >= 33) {
                    act.registerReceiver(monthReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    act.registerReceiver(monthReceiver, f);
                }
            }
            // ماه شمسی ممکن است روی دو ماه میلادی بیفتد؛
            // در این صورت برای هر دو ماه میلادی درخواست فرستاده می‌شود.
            int[] g1 = toGregorian(shownY, shownM, 1);
            int len = monthLength(shownY, shownM);
            int[] g2 = toGregorian(shownY, shownM, len);
            // Example: Farvardin 1403 runs from 2024-03-20 to 2024-04-19, so March 2024 is asked
            // now and April 2024 is kept in nextMonth.
            ask(g1[0], g1[1]);
            // A second request goes out only when the first and last day fall in different
            // Gregorian months, and only after the first has answered: the results carry no month,
            // so they are told apart by their order.
            nextMonth = (g1[1] == g2[1] && g1[0] == g2[0]) ? null : new int[]{g2[0], g2[1]};
        } catch (Throwable th) { Log.w(TAG, "month query failed", th); }
    }

    private void ask(int gY, int gM) {
        // Fallback year and month for a result that carries none. Only those of the latest request
        // are kept.
        pendingYear = gY;
        pendingMonth = gM;
        // The month is zero-padded with Locale.US so it stays in ASCII digits whatever the default
        // locale, e.g. 4 becomes "04".
        DevicesManage.getInstance().getRecordinfoByMonth(sdkDid, channel, channelSize,
                "all", String.valueOf(gY), String.format(Locale.US, "%02d", gM));
    }

    private void onMonthResult(Intent intent) {
        String query = intent.getStringExtra("queryResult");
        String extraMonth = intent.getStringExtra("month");
        Log.i(TAG, "month result=" + intent.getStringExtra("result") + " query=" + query);
        // An empty result adds nothing and triggers no redraw.
        if (TextUtils.isEmpty(query)) return;
        int year = pendingYear;
        int month = -1;
        String dayStr;
        try {
            JSONObject jo = new JSONObject(query);
            year = jo.optInt("year", year);
            month = jo.optInt("month", -1);
            // The day string comes from the first present key of day, days and record, else the
            // whole result text; text that is not JSON is used whole.
            dayStr = jo.optString("day", jo.optString("days", jo.optString("record", query)));
        } catch (Throwable th) {
            dayStr = query;
        }
        // The month comes from the JSON month, then the month extra, then the latest request.
        if (month < 0 && extraMonth != null) try { month = Integer.parseInt(extraMonth); } catch (Throwable ig) {}
        // No month was reported, so assume the month of the latest request. Requests go out one
        // at a time, so this is the month that answered.
        if (month < 0) {
            month = pendingMonth; year = pendingYear;
        }
        recordedMonths.add(year + "-" + month);
        boolean changed = false;
        String s = dayStr.trim();
        // A string of zeros and ones, where the character at index i marks day i+1: P2P devices
        // send one per day of the month, IP devices their day bits from day 1 up to the last day
        // recorded (for example "011" for days 2 and 3). Only the first 31 are read.
        if (s.matches("[01]{1,32}")) {
            for (int i = 0; i < s.length() && i < 31; i++) {
                if (s.charAt(i) == '1') { recordDays.add(year + "-" + month + "-" + (i + 1)); changed = true; }
            }
        } else if (s.matches("[0-9]{1,10}")) {
            // Otherwise a decimal number of up to ten digits is a bit mask with bit d-1 for day d:
            // "6" is binary 110 and marks days 2 and 3. Strings of only 0 and 1 never reach this
            // branch, so "11" is read as days 1 and 2, not as the number eleven.
            long bits = Long.parseLong(s);
            for (int d = 1; d <= 31; d++) {
                if ((bits & (1L << (d - 1))) != 0) { recordDays.add(year + "-" + month + "-" + d); changed = true; }
            }
        }
        // The redraw is posted to the UI thread and skipped if the dialog has closed meanwhile.
        if (changed) act.runOnUiThread(new Runnable() {
            public void run() { if (dlg.isShowing()) render(); }
        });
    }

    /* ===== تبدیل شمسی ⇔ میلادی ===== */

    private static int compare(int y, int m, int d, int y2, int m2, int d2) {
        // Orders dates by year, then month, then day, and returns 1, 0 or -1.
        if (y != y2) return y > y2 ? 1 : -1;
        if (m != m2) return m > m2 ? 1 : -1;
        if (d == d2) return 0; return d > d2 ? 1 : -1;
    }

    /** طول ماه شمسی. */
    static int monthLength(int y, int m) {
        // The first six Jalali months have 31 days and the next five have 30.
        if (m <= 6) return 31;
        if (m <= 11) return 30;
        // اسفند: تعداد روزها تا فروردین سال بعد
        int[] a = toGregorian(y, 12, 1), b = toGregorian(y + 1, 1, 1);
        Calendar c1 = Calendar.getInstance(); c1.clear(); c1.set(a[0], a[1] - 1, a[2]);
        Calendar c2 = Calendar.getInstance(); c2.clear(); c2.set(b[0], b[1] - 1, b[2]);
        // Esfand has 29 or 30 days depending on the year, so it is counted as the gap from 1
        // Esfand to the next 1 Farvardin. Rounding the millisecond difference absorbs an hour
        // gained or lost to a daylight-saving change in the default time zone.
        return (int) Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / 86400000.0);
    }

    /** میلادی → [jy, jm, jd] */
    public static int[] toJalali(int gy, int gm, int gd) {
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = (gm > 2) ? gy + 1 : gy;
        // Counts days on a fixed scale: 365 per year plus the leap days so far, where gy2 is the
        // next year once February is past so that this year's leap day counts, plus the day of
        // year from the cumulative month table gdm.
        long days = 365L * gy + 355666L + (long) ((gy2 + 3) / 4) - (long) ((gy2 + 99) / 100)
                + (long) ((gy2 + 399) / 400) + gd + gdm[gm - 1];
        // 12053 is the length in days of a 33-year Jalali cycle (33×365+8) and 1461 that of a
        // 4-year span. Trace for 2024-03-20: days is 1094997, which gives year 1375 after the
        // cycles and 1399 after the 4-year spans, and the remainder 1460 adds 4 years with day
        // index 0, so 1403-1-1.
        long y = -1595 + 33 * (days / 12053);
        days %= 12053;
        y += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) { y += (days - 1) / 365; days = (days - 1) % 365; }
        int m, d;
        // Day indexes 0..185 fall in the six 31-day months; later ones count 30-day months from
        // month 7.
        if (days < 186) { m = (int) (days / 31) + 1; d = (int) (days % 31) + 1; }
        else { m = (int) ((days - 186) / 30) + 7; d = (int) ((days - 186) % 30) + 1; }
        return new int[]{(int) y, m, d};
    }

    /** شمسی → [gy, gm, gd] */
    static int[] toGregorian(int jy, int jm, int jd) {
        long jy2 = jy + 1595;
        // Counts days from the Jalali date with 8 leap years per 33-year cycle, then splits them
        // into Gregorian 400-year, 100-year and 4-year spans. Trace for 1403-1-1: days is 739330,
        // giving year 2000 after five 400-year spans and 2024 after six 4-year spans with 79 days
        // left, so gd is 80, which the month loop turns into March 20.
        long days = -355668L + 365L * jy2 + (jy2 / 33) * 8 + ((jy2 % 33 + 3) / 4) + jd
                + ((jm < 7) ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        long gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            // The decrement and the later days++ account for a century year that has no leap day.
            gy += 100 * (--days / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) { gy += (days - 1) / 365; days = (days - 1) % 365; }
        long gd = days + 1;
        // sal[gm] is the length of 1-based month gm, with February set by the Gregorian leap rule;
        // index 0 is padding.
        int[] sal = {0, 31, ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0)) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 1;
        while (gm <= 12 && gd > sal[gm]) { gd -= sal[gm]; gm++; }
        return new int[]{(int) gy, gm, (int) gd};
    }

    private int dp(int v) {
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // Converts dp to pixels for this activity's display and truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, dm);
    }
}

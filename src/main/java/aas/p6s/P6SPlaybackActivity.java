/*
 * Runs playback in a fixed order. onCreate reads the extras, builds the screen, registers a
 * receiver for the device-state and login broadcasts, and asks for the device state. An online
 * state sends the login once. An "ok" login answer sets loggedIn and queries the picked day, whose
 * records become tappable rows; a tap starts the chosen record in the monitor. Every SDK call uses
 * sdkDid, and close runs once and undoes the playback, the listener and the receiver.
 */
package aas.p6s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.oy.p2pdemo.view.LiveMonitor;
import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.entity.RecordListVO;
import com.welteren.gcd10000.core.global.DevicesManage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Recordings of one channel of a device (started by the live view with did, name, username, password and
 * channel): it logs in as the live view does, lists the records of a day picked on P6SJalaliCalendar (today at
 * first) and plays the one tapped into a LiveMonitor.
 */
public class P6SPlaybackActivity extends Activity {

    private static final int C_TEXT = 0xFF222222;
    private static final int C_RED = 0xFFE30613;

    private String did;
    /**
     * The device id in the form the SDK uses, taken from P6SDeviceStore.toSdkDid; broadcasts for
     * any other id are ignored.
     */
    private String sdkDid;
    private String username;
    private String password;
    private int channel;
    private int channelSize;
    /**
     * The picked day as a Gregorian Calendar; it is shown as a Jalali date but sent to the SDK as
     * Gregorian year, month and day.
     */
    private final Calendar day = Calendar.getInstance();

    /**
     * Set once by close; late broadcasts and record answers are ignored after that.
     */
    private boolean destroyed;
    /**
     * Stays true for the life of the screen, so the login goes out at most once however many
     * online states arrive.
     */
    private boolean authSent;
    private boolean loggedIn;
    /**
     * True from the first playbackStart, which tells play and close that a playbackClose is due.
     */
    private boolean playing;

    private TextView dayText;
    private TextView statusText;
    private LinearLayout recordList;
    private LiveMonitor monitor;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (destroyed || !sdkDid.equals(intent.getStringExtra("DID"))) return;
            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(intent.getAction())) {
                // A missing status reads as 2, so only an explicit 1 counts as online.
                if (intent.getIntExtra("status", 2) != 1) {
                    setStatus("دستگاه آفلاین است");
                } else if (!authSent) {
                    authSent = true;
                    DevicesManage.getInstance().verification(sdkDid, username, password);
                }
            } else if ("ok".equals(intent.getStringExtra("result"))) {
                loggedIn = true;
                loadDay();
            } else {
                setStatus("اتصال به دستگاه ناموفق بود");
            }
        }
    };

    @Override protected void attachBaseContext(Context b) { super.attachBaseContext(P6SRtl.wrap(b)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        did = getIntent().getStringExtra("did");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        if (username == null) username = "admin";
        if (password == null) password = "";
        channel = getIntent().getIntExtra("channel", 0);
        sdkDid = P6SDeviceStore.toSdkDid(did);
        // find may give null. channelSize never drops below channel + 1: channel 5 with 4 stored
        // channels gives max(6, 4) = 6.
        P6SDeviceStore.Device d = P6SDeviceStore.find(this, did);
        // As in the live view, an unknown channel count is taken as 4.
        channelSize = Math.max(channel + 1, (d == null || d.channels <= 0) ? 4 : d.channels);
        String name = getIntent().getStringExtra("name");

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFF2F3F5);
        TextView title = text((TextUtils.isEmpty(name) ? did : name) + " — کانال " + P6SDeviceMenu.faDigits(channel + 1), 18, C_TEXT);
        title.setBackgroundColor(0xFFFFFFFF);
        col.addView(title, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout video = new FrameLayout(this);
        video.setBackgroundColor(0xFF000000);
        monitor = new LiveMonitor(this);
        video.addView(monitor, new FrameLayout.LayoutParams(-1, -1));
        // The video area is 16:9 across the screen: 1080 px wide gives 1080 × 9 / 16 = 607.5,
        // which is cut to 607 px.
        col.addView(video, new LinearLayout.LayoutParams(-1, (int) (getResources().getDisplayMetrics().widthPixels * 9f / 16f)));

        dayText = text("", 16, C_RED);
        // The calendar gives a 1-based month, so m - 1 sets Calendar's 0-based one; set keeps the
        // time of day.
        dayText.setOnClickListener(v -> P6SJalaliCalendar.show(this, day, sdkDid, channel, channelSize, (y, m, dd) -> {
            day.set(y, m - 1, dd);
            loadDay();
        }));
        col.addView(dayText, new LinearLayout.LayoutParams(-1, -2));
        statusText = text("در حال اتصال…", 14, 0xFF9AA0A8);
        col.addView(statusText, new LinearLayout.LayoutParams(-1, -2));
        recordList = new LinearLayout(this);
        recordList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(recordList);
        // Height 0 with weight 1 lets the list take the space left below the other rows.
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(col);
        showDay();

        IntentFilter f = new IntentFilter("com.welteren.gcd10000.GET_DEVICES_STATE");
        f.addAction("com.welteren.gcd10000.RET_AUTH");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, f);
        }
        P6SSdk.ensureInit(getApplicationContext());
        // The receiver was registered above, before checkStatus, so it is already in place when
        // the state answer comes.
        if (DevicesManage.getInstance().cachedThreadPool != null) DevicesManage.getInstance().checkStatus(sdkDid);
    }

    private TextView text(String s, int size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        return t;
    }

    private void showDay() {
        // Calendar.MONTH is 0-based, hence the + 1; j holds the Jalali year, month and day in that
        // order.
        int[] j = P6SJalaliCalendar.toJalali(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        dayText.setText("روز: " + P6SDeviceMenu.faDigits(j[0]) + "/" + P6SDeviceMenu.faDigits(j[1]) + "/" + P6SDeviceMenu.faDigits(j[2]));
    }

    private void setStatus(final String s) {
        // SDK callbacks may call this off the main thread, but the text change itself always runs
        // on the UI thread.
        runOnUiThread(() -> statusText.setText(s));
    }

    /** Lists the records of the picked day. */
    private void loadDay() {
        // Runs before login too, showing the date and clearing old rows, then returns; the
        // receiver calls it again once logged in.
        showDay();
        recordList.removeAllViews();
        if (!loggedIn) return;
        setStatus("در حال جستجوی ضبط‌ها…");
        // Month and day go as zero-padded text: month 3 and day 5 are sent as "03" and "05".
        DevicesManage.getInstance().getRecordInfoByDay(sdkDid, channel, channelSize, "all",
                String.valueOf(day.get(Calendar.YEAR)), String.format(Locale.US, "%02d", day.get(Calendar.MONTH) + 1),
                String.format(Locale.US, "%02d", day.get(Calendar.DAY_OF_MONTH)),
                new DevRetCallback.GetRecordInfoByDayListener() {
                    @Override public void onSuccess(final ArrayList<RecordListVO> list) {
                        runOnUiThread(() -> showRecords(list));
                    }

                    @Override public void onFail(String error) {
                        setStatus("جستجوی ضبط‌ها ناموفق بود");
                    }
                });
    }

    private void showRecords(ArrayList<RecordListVO> list) {
        if (destroyed) return;
        recordList.removeAllViews();
        setStatus(list.isEmpty() ? "در این روز ضبطی نیست" : "");
        // substring(9) skips the eight-digit date and the space, leaving "HH:mm:ss" for both ends
        // of the record.
        for (final RecordListVO r : list) {
            // times come as "yyyyMMdd HH:mm:ss"
            TextView row = text(r.getStart_time().substring(9) + " — " + r.getEnd_time().substring(9), 16, C_TEXT);
            row.setBackgroundColor(0xFFFFFFFF);
            row.setOnClickListener(v -> play(r));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = 2;
            recordList.addView(row, lp);
        }
    }

    /** Plays a record from its start to its end into the monitor. */
    private void play(RecordListVO r) {
        DevicesManage dm = DevicesManage.getInstance();
        if (playing) dm.playbackClose(sdkDid, channel);
        // The live view below opens its stream again on this screen's login answer; its frames would share the monitor.
        dm.closeVideoStream(sdkDid, "" + channel);
        // The monitor is bound and listening before playbackStart is called.
        monitor.bind(sdkDid, channel);
        dm.regAVListener(sdkDid, channel, monitor);
        dm.playbackStart(sdkDid, channel, channelSize, "all", r.getStart_time(), r.getEnd_time(), null);
        playing = true;
        setStatus("پخش " + r.getStart_time().substring(9));
    }

    /** A screen that is left ends its play at once: the live view below opens its stream again before this one is destroyed. */
    @Override protected void onPause() {
        super.onPause();
        // A pause that is not a finish, such as another screen opening on top, leaves the playback
        // running.
        if (isFinishing()) close();
    }

    @Override protected void onDestroy() {
        // After a finishing pause this call does nothing, because close has already run.
        close();
        super.onDestroy();
    }

    private void close() {
        if (destroyed) return;
        destroyed = true;
        DevicesManage dm = DevicesManage.getInstance();
        if (playing) dm.playbackClose(sdkDid, channel);
        dm.unregAVListener(sdkDid, channel, monitor);
        try { unregisterReceiver(receiver); } catch (Throwable ignored) { }
    }
}

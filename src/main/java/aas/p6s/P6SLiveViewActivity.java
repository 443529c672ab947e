/*
 * Shows live video from one networked camera through the DevicesManage SDK singleton, with
 * snapshot, recording, live audio, two-way talk, quality, PTZ, multi-cell grid and channel
 * controls. Connecting runs in a fixed order: onCreate registers a broadcast receiver and polls
 * the device state every 3000 ms, the first state-1 report sends credential verification once, and
 * an ok auth reply opens the video stream into a LiveMonitor. The fields channel, viewCells,
 * monitor and streaming are shared by the actions and decide which SDK streams are open, and
 * applyView tears down and rebuilds the video area when the view mode changes. Streams are closed
 * in onStop, rebuilt in onRestart and closed again in onDestroy, which also drops every pending
 * handler callback.
 */
package aas.p6s;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welteren.gcd10000.core.global.DevicesManage;
import com.example.oy.p2pdemo.view.LiveMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ========================================================================================
 * P6SLiveViewActivity — LIVE VIEW (RTL)
 * ========================================================================================
 *
 * PORTRAIT layout (top → bottom):
 *   white top bar: back │ title │ fullscreen
 *   black bandwidth strip "0.00KB/S"
 *   video, 16:9 (single monitor or a 4/9 cell grid)
 *   white panel: settings │ snapshot │ record │ sound │ talk
 *   option tiles: 1 view │ 4 view │ 9 view │ quality (SD/HD) │ playback │ PTZ
 *   channel bar "⌃ channel management"
 *
 * LANDSCAPE: hide the top bar + panels and use ONLY the video.
 */
public class P6SLiveViewActivity extends Activity {

    // ---------------------------------------------------------------- theme ----
    private static final int C_PAGE     = 0xFFF2F3F5;   // page background

    /**
     * These are ARGB ints with full alpha; C_WHITE also colours the status bar in onCreate, while
     * grid cells, the status text and overlays use their own literal colours.
     */
    private static final int C_TEXT     = 0xFF222222;
    private static final int C_TEXT_DIM = 0xFF9AA0A8;
    private static final int C_ICON     = 0xFF5A5F66;
    private static final int C_BLACK    = 0xFF000000;
    private static final int C_WHITE    = 0xFFFFFFFF;

    // ----------------------------------------------------------------------- state ----
    private String did;
    /**
     * Derived from did by P6SDeviceStore.toSdkDid in onCreate; every SDK call and the receiver's
     * id match use it, while did stays the key for the local device store, the thumbnail file and
     * the playback intent.
     */
    private String sdkDid;          // key passed to the SDK
    private String name;
    /**
     * Username and password are sent once by the receiver for verification and passed on to
     * playback; openSettings refreshes them from the stored device.
     */
    private String username;
    private String password;

    /**
     * Set first in onDestroy; the receiver, both repeating runnables, startStream, saveThumb and
     * the quality timer check it, so nothing touches the SDK or views after teardown.
     */
    private boolean destroyed;
    /**
     * Limits verification to a single request: set when state 1 first arrives, and it also stops
     * pollStatus. Nothing clears it, so a later state change does not verify again.
     */
    private boolean authSent;
    /**
     * True once startStream has asked for video; it gates sound, talk, quality, multi-cell views
     * and the bandwidth readout. Only onStop clears it, and onRestart sets it back.
     */
    private boolean streaming;
    /**
     * Only set when onStop ran with streaming true and the activity not finishing.
     */
    private boolean streamsPaused;       // stream stopped in onStop, restart in onRestart
    /**
     * Mirrors whether microphone talk is running; stopStream ends talk and clears it.
     */
    private boolean talking;
    /**
     * Set as soon as recording is requested; the conversion onFail callback, a failed start, the
     * stop tap and stopStream clear it.
     */
    private boolean recording;
    private boolean isHd;                // false = SD (stream 5), true = HD (stream 1)
    /**
     * Records whether toggleSound opened live audio; toggleTalk reopens the audio stream after
     * talk only when this is set.
     */
    private boolean soundOn;
    /**
     * Flipped by toggleFullscreen, then overwritten in onConfigurationChanged from the reported
     * orientation; onBackPressed reads it.
     */
    private boolean fullscreen;

    /**
     * Used both as the SDK channel number and, in grid views, as the selected cell index;
     * buildGrid resets it to 0 when it is not below the cell count.
     */
    private int channel  = 0;            // active channel (0-based)
    /**
     * applyView assigns it before rebuilding the video area; updateTitle chooses its title format
     * from it and toggleRecord accepts only 1.
     */
    private int viewCells = 1;           // 1 / 4 / 9

    // ------------------------------------------------------------------------- views ----
    private FrameLayout root;            // contains content + exitFull overlay
    /**
     * These five containers are hidden together in landscape by onConfigurationChanged and shown
     * again in portrait.
     */
    private LinearLayout topBar;
    private LinearLayout gridWrap;
    /**
     * Set by buildGrid and nulled by closeGrid; the view itself leaves the screen when applyView
     * empties videoContainer.
     */
    private LinearLayout gridView;       // multi-cell grid inside videoContainer
    private LinearLayout panelCard;
    private LinearLayout channelBar;

    /**
     * Holds the single monitor or the grid, plus the progress spinner, status text, flash and PTZ
     * pad; applyView empties and refills it.
     */
    private FrameLayout videoContainer;
    /**
     * Single-view monitor, null whenever no single-view stream is bound; stopStream, setView,
     * takeSnapshot, toggleRecord and saveThumb test it.
     */
    private LiveMonitor monitor;
    private ProgressBar progress;
    /**
     * Status line under the spinner; setStatus writes it and an empty string clears it while
     * hiding progress.
     */
    private TextView statusText;
    private TextView bandwidth;
    private TextView title;

    /**
     * Lives on root rather than videoContainer, so it keeps its place when applyView removes the
     * video area's children.
     */
    private ImageView exitFull;          // fullscreen icon "back_full_screen" (top-start corner)

    /**
     * Icons returned by the panel and tile builders, kept so the toggles can swap their drawables.
     */
    private ImageView icSound;           // these toggle between turned-on/off
    private ImageView icRecord;
    private ImageView icQuality;         // toggles SD/HD icon
    private ImageView icTalk;
    /**
     * White overlay shown and faded out by playFlash after each snapshot.
     */
    private View flash;
    /**
     * Null until the PTZ tile is first tapped, and null again after applyView clears the
     * container.
     */
    private View ptzPad;                 // simplified PTZ control overlay

    // ---------------------------------------------------------------- grid ----
    private final List<LiveMonitor> gridMons = new ArrayList<>();     // grid monitors, kept for closing
    /**
     * One transparent overlay per cell, indexed by cell number, which equals the channel shown;
     * selectCell strokes only the entry at the selected index. buildGrid clears it before filling.
     */
    private final List<View> gridCells = new ArrayList<>();           // overlay per cell for border/tap

    /**
     * Main-thread handler for status polling, the bandwidth readout, the delayed thumbnail and the
     * quality status timer; onDestroy removes all its callbacks and messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---------------------------------------------------------------- receiver ----
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Drives the connection: a state-1 report sends verification, device info stores the
        // channel count, and an ok auth reply starts the stream.
        @Override public void onReceive(Context ctx, Intent intent) {
            // Ignores any broadcast handled once onDestroy has begun.
            if (destroyed) return;
            String action = intent.getAction();
            if (action == null) return;

            String did = intent.getStringExtra("DID");
            // A broadcast belongs to this screen when its DID equals sdkDid or did ignoring case,
            // or when sdkDid and the broadcast id contain one another; a null DID never matches.
            boolean mine = did != null && (
                    did.equalsIgnoreCase(sdkDid) || did.equalsIgnoreCase(P6SLiveViewActivity.this.did)
                    || (sdkDid != null && (sdkDid.contains(did) || did.contains(sdkDid))));
            if (!mine) return;

            if ("com.welteren.gcd10000.GET_DEVICES_STATE".equals(action)) {
                // A missing status extra reads as 2, so it falls into the not-online branch and
                // only refreshes the connecting message.
                int state = intent.getIntExtra("status", 2);
                // Verification goes out only on the first state-1 report; repeated state-1
                // broadcasts are ignored once authSent is set.
                if (state == 1 && !authSent) {
                    // Set before the call so pollStatus stops at its next run even if verification
                    // takes time.
                    authSent = true;
                    setStatus("در حال احراز هویت…");
                    DevicesManage.getInstance().verification(sdkDid, username, password);
                } else if (state != 1) {
                    // Any other state just shows the connecting status; polling keeps running
                    // while authSent is false.
                    setStatus("در حال اتصال…");
                }
            } else if ("com.welteren.gcd10000.RET_DEVICEINFO".equals(action)) {
                // Store the channel count reported by the device.
                try {
                    // P2P devices send the count as text, IP devices as a number. A missing or
                    // non-numeric channel extra throws and is swallowed, so the stored count stays
                    // as it was.
                    String ch = String.valueOf(intent.getExtras().get("channel"));
                    // Stored under did, not sdkDid, so channelCount reads it back with the same
                    // key.
                    P6SDeviceStore.setChannels(P6SLiveViewActivity.this, P6SLiveViewActivity.this.did, Integer.parseInt(ch.trim()));
                } catch (Throwable ignored) { }
            } else if ("com.welteren.gcd10000.RET_AUTH".equals(action)
                    || "com.welteren.gcd10000.RET_AUTHV2".equals(action)) {
                // Both auth reply actions are handled alike; any result other than ok, including a
                // missing one, ends in a failure status with no retry.
                if ("ok".equals(intent.getStringExtra("result"))) {
                    setStatus("در حال دریافت تصویر…");
                    // Its reply comes back through the device-info branch above; a failure here is
                    // swallowed so the stream still starts.
                    try { DevicesManage.getInstance().getDeviceInfo(sdkDid); } catch (Throwable ignored) { }
                    // Registers the monitor and opens video on the UI thread, since startStream
                    // posts itself there.
                    startStream();
                } else {
                    setStatus("اتصال به دستگاه ناموفق بود");
                }
            }
        }
    };

    // ======================================================================= lifecycle ====

    @Override protected void attachBaseContext(Context b) { super.attachBaseContext(P6SRtl.wrap(b)); }

    /**
     * Reads the device id, name and credentials from the launching intent, builds the UI,
     * registers the receiver and starts the two repeating runnables.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Stops the display from turning off while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        did = getIntent().getStringExtra("did");
        name = getIntent().getStringExtra("name");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        // A missing username falls back to admin; a missing password becomes an empty string so
        // verification never receives null.
        if (username == null) username = "admin";
        if (password == null) password = "";
        // Must be set before the receiver is registered and the runnables are posted, because all
        // of them use sdkDid.
        sdkDid = P6SDeviceStore.toSdkDid(did);

        // Initialises the SDK before any DevicesManage call; pollStatus repeats this for when
        // initialisation has not finished.
        P6SSdk.ensureInit(getApplicationContext());
        P6SRtl.lightStatusBar(this, C_WHITE);
        // buildUI must run before setStatus and the runnables, which write statusText, progress
        // and bandwidth.
        setContentView(buildUI());

        IntentFilter f = new IntentFilter();
        f.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        f.addAction("com.welteren.gcd10000.RET_AUTH");
        f.addAction("com.welteren.gcd10000.RET_AUTHV2");
        f.addAction("com.welteren.gcd10000.RET_DEVICEINFO");
        // From API 33 the receiver is registered not exported, so broadcasts from other apps do
        // not reach it; older levels use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, f);
        }

        setStatus("در حال اتصال…");
        // Both runnables run on the next main-loop turn; each then reposts itself.
        handler.post(pollStatus);
        handler.post(showBandwidth);
    }

    /** Shows the rate the current channel comes in at once a second; the SDK counts kbit/s. */
    private final Runnable showBandwidth = new Runnable() {
        // Example: a code rate of 800 from the SDK becomes 800 / 8 = 100.00KB/S. Until streaming
        // starts the strip keeps its initial 0.00KB/S.
        @Override public void run() {
            if (destroyed) return;
            // Locale.US keeps a dot as the decimal mark whatever the device language.
            if (streaming) bandwidth.setText(String.format(Locale.US, "%.2fKB/S",
                    DevicesManage.getInstance().getCodeRateByChannel(sdkDid, channel) / 8f));
            // Reposts every 1000 ms until destroyed; onDestroy also removes the pending post.
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable pollStatus = new Runnable() {
        @Override public void run() {
            // Polling stops once verification has been sent or the activity is destroyed. Until
            // then the SDK is asked for the device state every 3000 ms, and the first check runs
            // straight away from onCreate. While the SDK has not started, it is started again
            // and the check waits for the next round.
            if (destroyed || authSent) return;
            P6SSdk.ensureInit(getApplicationContext());
            if (DevicesManage.getInstance().cachedThreadPool != null) DevicesManage.getInstance().checkStatus(sdkDid);
            handler.postDelayed(this, 3000);
        }
    };

    // ============================================================================= UI ====

    private int drawableResId(String name) {
        // Looks a drawable up by name at run time and returns 0 when none exists; every caller
        // checks for 0 before setting an image.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /**
     * Rounds dp to the nearest pixel; for example 44 dp at density 2.75 gives 121 px.
     */
    private int dpToPx(int dip) {
        return Math.round(dip * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the whole view tree in code: a FrameLayout root holding a vertical column plus the
     * exit-fullscreen button above it. It assigns the view fields that the actions and
     * onConfigurationChanged use, so it must run before any of them.
     */
    private View buildUI() {
        root = new FrameLayout(this);
        root.setBackgroundColor(C_PAGE);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // ---------- top bar ----------
        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(C_WHITE);
        topBar.setPadding(dpToPx(8), dpToPx(10), dpToPx(12), dpToPx(10));

        ImageView back = new ImageView(this);
        setImg(back, "back_black_selector");
        back.setColorFilter(C_TEXT);
        back.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Goes through onBackPressed so a tap in fullscreen leaves fullscreen instead of closing
        // the screen.
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onBackPressed(); }});
        topBar.addView(back, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));

        title = new TextView(this);
        title.setTextColor(C_TEXT);
        title.setTextSize(18);
        title.getPaint().setFakeBoldText(true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        // Zero width with weight 1 lets the title fill the space between the two 40 dp buttons.
        topBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Title reads channel 0 and a single cell here, since nothing has changed them yet.
        updateTitle();

        ImageView fsTop = new ImageView(this);
        setImg(fsTop, "btn_fullscreen_black");
        fsTop.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        fsTop.setContentDescription("تمام‌صفحه");
        fsTop.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleFullscreen(); }});
        topBar.addView(fsTop, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));

        col.addView(topBar, new LinearLayout.LayoutParams(-1, -2));

        // ---------- black bandwidth strip ----------
        bandwidth = new TextView(this);
        bandwidth.setText("0.00KB/S");
        bandwidth.setTextColor(C_WHITE);
        bandwidth.setTextSize(13);
        bandwidth.setGravity(Gravity.CENTER);
        bandwidth.setBackgroundColor(C_BLACK);
        bandwidth.setPadding(0, dpToPx(8), 0, dpToPx(8));
        col.addView(bandwidth, new LinearLayout.LayoutParams(-1, -2));

        // ---------- video (16:9) ----------
        videoContainer = new FrameLayout(this);
        videoContainer.setBackgroundColor(C_BLACK);
        // Height is 9/16 of the screen width for a 16:9 area; a 1080 px wide screen gives 607 px,
        // the .5 dropped by the int cast. onConfigurationChanged recomputes it when leaving
        // landscape.
        int videoH = (int) (getResources().getDisplayMetrics().widthPixels * 9f / 16f);
        col.addView(videoContainer, new LinearLayout.LayoutParams(-1, videoH));

        progress = new ProgressBar(this);
        videoContainer.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        statusText = new TextView(this);
        statusText.setTextColor(0xFFCFD3DA);
        statusText.setTextSize(14);
        statusText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lpStatus = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        // The 46 dp top margin puts the status text below the centred spinner rather than over it.
        lpStatus.topMargin = dpToPx(46);
        videoContainer.addView(statusText, lpStatus);

        // Added after the spinner and status so it draws above them; startStream later inserts the
        // monitor at index 0, beneath all three.
        flash = new View(this);
        flash.setBackgroundColor(C_WHITE);
        flash.setVisibility(View.GONE);
        videoContainer.addView(flash, new FrameLayout.LayoutParams(-1, -1));

        exitFull = new ImageView(this); setImg(exitFull, "back_full_screen");
        exitFull.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        GradientDrawable gc = new GradientDrawable(); gc.setShape(GradientDrawable.OVAL); gc.setColor(0x66000000);
        exitFull.setBackground(gc);
        exitFull.setContentDescription("خروج از تمام‌صفحه");
        exitFull.setVisibility(View.GONE);
        exitFull.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { toggleFullscreen(); }});
        // Starts hidden; onConfigurationChanged shows it only in landscape, when the top bar with
        // the other fullscreen button is gone.
        root.addView(exitFull, exitFullLp());

        // ---------- white panel + grid + channel bar ----------
        panelCard = new LinearLayout(this);
        panelCard.setOrientation(LinearLayout.HORIZONTAL);
        panelCard.setBackgroundColor(C_WHITE);
        panelCard.setPadding(dpToPx(6), dpToPx(14), dpToPx(6), dpToPx(12));
        LinearLayout.LayoutParams lpPanel = new LinearLayout.LayoutParams(-1, -2);
        // Controls are added to panelCard in call order, each taking an equal weighted share of
        // the width.
        circleCtrl("btn_menu_selector", "تنظیمات", new Runnable() { @Override public void run() { openSettings(); } });
        circleCtrl("btn_camera_selector", "عکس", new Runnable() { @Override public void run() { takeSnapshot(); } });
        // Record, sound and talk keep their icons so the toggles can update them; settings and
        // snapshot need no state icon.
        icRecord = circleCtrl("btn_record_new", "ضبط", new Runnable() { @Override public void run() { toggleRecord(); } });
        icSound = circleCtrl("btn_voice_close_selector", "صدا", new Runnable() { @Override public void run() { toggleSound(); } });
        icTalk = circleCtrl("talk_image_selector", "مکالمه", new Runnable() { @Override public void run() { toggleTalk(); } });
        col.addView(panelCard, lpPanel);

        gridWrap = new LinearLayout(this);
        gridWrap.setOrientation(LinearLayout.VERTICAL);
        gridWrap.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(14));
        LinearLayout.LayoutParams lpGrid = new LinearLayout.LayoutParams(-1, -2);

        LinearLayout r1 = optionRow();
        LinearLayout r2 = optionRow();
        LinearLayout r3 = optionRow();
        // Tiles fill the three rows two at a time, each pair splitting its row evenly.
        addTile(r1, "btn_one_selector", "۱ تصویر", new Runnable() { @Override public void run() { setView(1); } });
        addTile(r1, "btn_four_selector", "۴ تصویر", new Runnable() { @Override public void run() { setView(4); } });
        addTile(r2, "btn_nine_selector", "۹ تصویر", new Runnable() { @Override public void run() { setView(9); } });
        // Only the quality tile's icon is kept, because toggleQuality swaps it between SD and HD.
        icQuality = addTile(r2, "btn_sd_selector", "کیفیت", new Runnable() { @Override public void run() { toggleQuality(); } });
        addTile(r3, "btn_playback_selector", "پخش ضبط‌شده", new Runnable() { @Override public void run() { openPlayback(); } });
        addTile(r3, "btn_ptz_selector", "کنسول", new Runnable() { @Override public void run() { togglePtz(); } });

        gridWrap.addView(r1); gridWrap.addView(r2); gridWrap.addView(r3);
        col.addView(gridWrap, lpGrid);

        // ---------- spacer pushes channel bar to bottom ----------
        col.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));

        // ----------- channel bar ----------
        channelBar = new LinearLayout(this);
        channelBar.setOrientation(LinearLayout.VERTICAL);
        channelBar.setGravity(Gravity.CENTER);
        channelBar.setBackgroundColor(0xFFF7F8FA);
        channelBar.setPadding(0, dpToPx(8), 0, dpToPx(14));
        TextView caret = new TextView(this);
        caret.setText("⌃");
        caret.setTextColor(C_TEXT_DIM);
        caret.setTextSize(18);
        caret.setGravity(Gravity.CENTER);
        channelBar.addView(caret, new LinearLayout.LayoutParams(-1, -2));
        TextView ch = new TextView(this);
        ch.setText("مدیریت کانال");
        ch.setTextColor(C_TEXT);
        ch.setTextSize(14);
        ch.setGravity(Gravity.CENTER);
        channelBar.addView(ch, new LinearLayout.LayoutParams(-1, -2));
        // The whole bar, caret and label included, opens the channel picker.
        channelBar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickChannel(); } });
        col.addView(channelBar, new LinearLayout.LayoutParams(-1, -2));

        return root;
    }

    /** Adds an icon + label control to the panel and returns the icon view. */
    private ImageView circleCtrl(String iconRes, String label, final Runnable action) {
        // Each control is an icon over a label; the click listener sits on the group so label taps
        // count too.
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);

        ImageView iv = new ImageView(this);
        int rid = drawableResId(iconRes);
        // A missing drawable leaves the icon empty rather than failing.
        if (rid != 0) iv.setImageResource(rid);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setContentDescription(label);
        b.addView(iv, new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));

        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(C_TEXT);
        t.setTextSize(12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dpToPx(7);
        b.addView(t, lp);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null action makes the control do nothing on tap.
                if (action != null) action.run();
            }
        });

        // Zero width with weight 1 gives every panel control the same width.
        panelCard.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        return iv;
    }

    /**
     * Plain horizontal row; addTile gives each tile weight 1 so tiles share it evenly.
     */
    private LinearLayout optionRow() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    /** Adds a weighted tile with icon and label to the row; returns the icon view. */
    private ImageView addTile(LinearLayout row, String iconRes, String label, final Runnable action) {
        // Fixed 56 dp height; zero width with weight 1 splits the row equally among its tiles.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dpToPx(56), 1);
        p.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        // The tile background is applied only when that named drawable exists.
        int tid = drawableResId("aas_tile_row");
        if (tid != 0) tile.setBackgroundResource(tid);
        // Adds the theme's touch ripple as a foreground, on API 23 and above only.
        Ripple.apply(this, tile);
        // Relative padding, so start and end follow the layout direction.
        tile.setPaddingRelative(dpToPx(14), 0, dpToPx(12), 0);

        ImageView ic = new ImageView(this);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int rid = drawableResId(iconRes);
        if (rid != 0) ic.setImageResource(rid);
        tile.addView(ic, new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30)));

        TextView t = new TextView(this);
        t.setText(label);
        t.setTextColor(C_TEXT);
        t.setTextSize(14);
        t.setSingleLine(true);
        // Long labels stay on one line and are cut with an ellipsis at the end.
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.setMarginStart(dpToPx(12));
        tile.addView(t, tp);

        // Tiles without an action get no click listener.
        if (action != null) {
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        }

        row.addView(tile, p);
        return ic;
    }

    /** Sets a drawable by name, if it exists. */
    private void setImg(ImageView iv, String name) {
        // Same lookup rule as the other builders: a missing drawable leaves the view empty but
        // still sets the scale type.
        int id = drawableResId(name);
        if (id != 0) iv.setImageResource(id);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private FrameLayout.LayoutParams exitFullLp() {
        // START is resolved against the root's layout direction, so the button follows the start
        // corner in either direction.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44), Gravity.START | Gravity.TOP);
        lp.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        return lp;
    }

    // ============================================================= actions ====

    private void openSettings() {
        // The callback runs after the settings dialog: it reloads the stored device and closes
        // this screen when find returns null.
        P6SDeviceMenu.showSettings(this, did, new Runnable() {
            @Override
            public void run() {
                P6SDeviceStore.Device d = P6SDeviceStore.find(P6SLiveViewActivity.this, did);
                if (d == null) {
                    finish();
                    return;
                }
                // Later verification and playback use these values; a verification already sent is
                // not repeated.
                name = d.name;
                username = d.username;
                password = d.password;
                updateTitle();
            }
        });
    }

    private void updateTitle() {
        // Uses the name, or did when the name is empty.
        String base = TextUtils.isEmpty(name) ? did : name;
        if (viewCells == 1) {
            // Single view shows the base plus the 1-based channel padded to two digits; channel 2
            // gives base-CH-03.
            title.setText(base + "-CH-" + String.format(Locale.US, "%02d", channel + 1));
        } else {
            // Grid views show the selected channel and the cell count in digits from faDigits.
            title.setText("‏" + base + "‏ — کانال " + P6SDeviceMenu.faDigits(channel + 1) + " از " + P6SDeviceMenu.faDigits(viewCells));
        }
    }

    private void setStatus(final String s) {
        // Posts to the UI thread, so broadcast and SDK callbacks can call it; empty text hides the
        // spinner, any other text shows it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (statusText != null) {
                    statusText.setText(s);
                }
                if (progress != null) {
                    progress.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    private void startStream() {
        // Creates the single-view monitor on first use and reuses it otherwise; either way it
        // registers the monitor as the AV listener and opens the channel's video as type 1 for HD
        // or 5 for SD.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The post may run after onDestroy has begun, so it is checked again here.
                if (destroyed) return;
                if (monitor == null) {
                    monitor = new LiveMonitor(P6SLiveViewActivity.this);
                    // Index 0 puts the video beneath the spinner, status text and flash.
                    videoContainer.addView(monitor, 0, new FrameLayout.LayoutParams(-1, -1));
                    monitor.setDID(sdkDid);
                    monitor.setMchannel(channel);
                    monitor.bind(sdkDid, channel);
                    monitor.setOnFrameListener(new LiveMonitor.OnFrameListener() {
                        @Override
                        public void onFirstFrame() {
                            // The first decoded frame clears the status text and hides the
                            // spinner.
                            setStatus("");
                            // The thumbnail is grabbed 1200 ms later; saveThumb checks monitor and
                            // destroyed again when it runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    saveThumb();
                                }
                            }, 1200);
                        }
                    });
                }
                DevicesManage dm = DevicesManage.getInstance();
                dm.regAVListener(sdkDid, channel, monitor);
                dm.openVideoStream(sdkDid, "" + channel, isHd ? "1" : "5", null);
                // Set right after the open request, before any frame arrives, which enables the
                // toggles and the bandwidth readout.
                streaming = true;
            }
        });
    }

    private void setView(final int cells) {
        // Multi-cell views need a running stream, so tapping 4 or 9 before auth has succeeded only
        // shows a toast; single view is always allowed.
        if (!streaming && cells != 1) {
            toast("ابتدا تصویر را باز کنید");
            return;
        }
        // Already in single view with a live monitor: returns without tearing down or reopening
        // the stream.
        if (cells == viewCells && cells == 1 && monitor != null) return;
        applyView(cells);
    }

    private void applyView(final int cells) {
        // viewCells is set first because updateTitle reads it. The grid streams are closed before
        // the single stream, and removeAllViews also detaches progress, statusText, flash and any
        // PTZ pad, which the PTZ tile then builds again.
        viewCells = cells;
        closeGrid();
        stopStream();
        monitor = null;
        ptzPad = null;
        videoContainer.removeAllViews();

        // Single view puts the overlays back before startStream inserts the monitor beneath them;
        // statusText keeps its earlier layout params with the 46 dp margin.
        if (cells == 1) {
            videoContainer.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            videoContainer.addView(statusText);
            videoContainer.addView(flash, new FrameLayout.LayoutParams(-1, -1));
            setStatus("در حال دریافت تصویر…");
            startStream();
            // Title is refreshed here; the grid path refreshes it through selectCell.
            updateTitle();
        } else {
            buildGrid(cells);
        }
    }

    /** Builds a 2×2 (4 cell) or 3×3 (9 cell) grid of live monitors. */
    private void buildGrid(final int cells) {
        // n is the side of the square grid: 9 cells gives 3 by 3, any other value 2 by 2.
        final int n = (cells == 9) ? 3 : 2;   // row/column
        gridView = new LinearLayout(this);
        gridView.setOrientation(LinearLayout.VERTICAL);
        // Forced left-to-right so CH1 is the top-left cell and numbers run across each row.
        gridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); // channels run left to right

        gridCells.clear();
        // ch counts cells row by row; in a 3 by 3 grid, row 1 column 2 is channel 5, labelled CH6.
        int ch = 0;
        for (int row = 0; row < n; row++) {
            LinearLayout hrow = new LinearLayout(this);
            hrow.setOrientation(LinearLayout.HORIZONTAL);
            for (int col2 = 0; col2 < n; col2++, ch++) {
                FrameLayout cell = new FrameLayout(this);
                cell.setBackgroundColor(0xFF050608);
                // The 1 px padding lets the dark cell background show as a separator between
                // monitors.
                cell.setPadding(1, 1, 1, 1);

                LiveMonitor lm = new LiveMonitor(this);
                lm.setDID(sdkDid);
                lm.setMchannel(ch);
                lm.bind(sdkDid, ch);
                cell.addView(lm, new FrameLayout.LayoutParams(-1, -1));

                TextView t = new TextView(this);
                t.setText("CH" + (ch + 1));
                t.setTextColor(0xCCFFFFFF);
                t.setTextSize(10);
                t.setShadowLayer(3, 0, 1, 0xAA000000);
                FrameLayout.LayoutParams plb = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
                plb.leftMargin = dpToPx(4); plb.topMargin = dpToPx(3);
                cell.addView(t, plb);

                // transparent overlay: tap selects the cell, double tap opens it in single view
                final int cellCh = ch;

                final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    // Returning true from onDown makes the detector keep the rest of the gesture,
                    // so taps are recognised.
                    @Override public boolean onDown(MotionEvent e) { return true; }
                    // A single tap is confirmed only after the double-tap window has passed, so a
                    // double tap never also selects.
                    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                        selectCell(cellCh); return true;
                    }
                    @Override public boolean onDoubleTap(MotionEvent e) {
                        // Opening single view goes through applyView, which closes every grid
                        // stream before starting the chosen channel.
                        channel = cellCh; setView(1); return true;
                    }
                });
                View ovlView = new View(this);
                ovlView.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent e) { return gd.onTouchEvent(e); }
                });
                // Added last so it lies above the monitor and label and receives the touches.
                cell.addView(ovlView, new FrameLayout.LayoutParams(-1, -1));
                gridCells.add(ovlView);

                hrow.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));

                // gridMons is filled in channel order, so closeGrid can use the list index as the
                // channel to close.
                gridMons.add(lm);
                DevicesManage dm = DevicesManage.getInstance();
                dm.regAVListener(sdkDid, ch, lm);
                // Grid cells always open stream type 5, whatever isHd holds.
                dm.openVideoStream(sdkDid, "" + ch, "5", null);
            }
            gridView.addView(hrow, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        videoContainer.addView(gridView, new FrameLayout.LayoutParams(-1, -1));
        // For example, channel 6 picked in single view and then a 4 view resets the selection to
        // channel 0.
        if (channel >= cells) channel = 0;
        selectCell(channel);
    }

    private void selectCell(int ch) {
        // The selected cell becomes the current channel used by sound, talk, quality, PTZ and
        // playback.
        channel = ch;
        // draw a border only around the overlay of the selected tile
        for (int i = 0; i < gridCells.size(); i++) {
            // This works because each overlay's index equals its cell's channel.
            if (i == ch) {
                // A 2 dp red stroke with transparent fill, drawn on the overlay so it sits above
                // the video.
                GradientDrawable b = new GradientDrawable();
                b.setColor(0x00000000);
                b.setStroke(dpToPx(2), 0xFFE30613);
                gridCells.get(i).setBackground(b);
            } else {
                gridCells.get(i).setBackground(null);
            }
        }
        updateTitle();
    }

    private int channelCount() {
        P6SDeviceStore.Device d = P6SDeviceStore.find(this, did);
        // Falls back to 4 channels when the device is not stored or holds no positive count, as
        // before device info has arrived.
        return (d == null || d.channels <= 0) ? 4 : d.channels;
    }

    private void pickChannel() {
        int n = channelCount();
        // Builds one label and one action per channel, ticking the current one.
        String[] labels = new String[n];
        Runnable[] acts = new Runnable[n];
        for (int i = 0; i < n; i++) {
            labels[i] = "کانال " + P6SDeviceMenu.faDigits(i + 1) + (i == channel ? "  ✓" : "");
            final int ch = i;
            // Another channel in single view: the stream of the current one is closed first, so
            // that setView opens the picked one.
            acts[i] = new Runnable() { @Override public void run() {
                // In single view on another channel, the current stream is closed and monitor
                // cleared, so setView does not return early and applyView opens the picked
                // channel.
                if (viewCells == 1 && ch != channel) { stopStream(); monitor = null; }
                channel = ch; setView(1); } };
        }
        // The subtitle is the device name, or did when the name is empty.
        P6SDeviceMenu.list(this, "انتخاب کانال", TextUtils.isEmpty(name) ? did : name, labels, acts);
    }

    private void closeGrid() {
        // close the streams that were opened for the grid
        for (int i = 0; i < gridMons.size(); i++) {
            // Each stream is closed inside its own try, so one failure does not stop the rest.
            try {
                DevicesManage.getInstance().unregAVListener(sdkDid, i, gridMons.get(i));
                DevicesManage.getInstance().closeVideoStream(sdkDid, "" + i);
            } catch (Throwable ignored) { }
        }
        // Clearing the list makes a second call a no-op, as when onStop and then onDestroy both
        // call it.
        gridMons.clear();
        gridView = null;
    }

    /** Toggles live audio of the current channel. */
    private void toggleSound() {
        // Does nothing before streaming starts.
        if (!streaming) return;
        soundOn = !soundOn;
        if (soundOn) {
            // On: the channel's audio stream is opened before decoding starts; off closes them in
            // the reverse order.
            DevicesManage.getInstance().openAudioStream(sdkDid, "" + channel);
            DevicesManage.getInstance().openAudioDecode(sdkDid);
        } else {
            DevicesManage.getInstance().closeAudioDecode(sdkDid);
            DevicesManage.getInstance().closeAudioStream(sdkDid, "" + channel);
        }
        // The icon follows the new state only when the drawable exists.
        int res = drawableResId(soundOn ? "btn_voice_open_selector" : "btn_voice_close_selector");
        if (res != 0) icSound.setImageResource(res);
    }

    /** Toggles two-way talk through the phone microphone. */
    private void toggleTalk() {
        // Talk needs a running stream, like sound and quality.
        if (!streaming) return;
        // Without the microphone permission the tap only asks for it and returns with talking
        // unchanged, so the user taps again after granting.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1000);
            return;
        }
        // The flag flips before the SDK calls, and any error from them is swallowed.
        talking = !talking;
        try {
            if (talking) {
                // Mute live audio and start sending microphone audio to the device
                DevicesManage.getInstance().closeAudioStream(sdkDid, "" + channel);
                DevicesManage.getInstance().startTalkByChannel(sdkDid, 0);
                DevicesManage.getInstance().speak(sdkDid, "start");
                DevicesManage.getInstance().openRemoteSpeakStream(sdkDid, 1, false);
                toast("مکالمه شروع شد");
            } else {
                DevicesManage.getInstance().stopTalkByChannel(sdkDid, 0);
                DevicesManage.getInstance().speak(sdkDid, "stop");
                DevicesManage.getInstance().closeRemoteSpeakStream(sdkDid, false);
                // Live audio comes back after talk only if sound had been switched on.
                if (soundOn) DevicesManage.getInstance().openAudioStream(sdkDid, "" + channel);
            }
        } catch (Throwable ignored) { }
    }

    // -------------------------------------------------------------------------- snapshot ----

    private void takeSnapshot() {
        // Needs a single-view monitor; in grid views monitor is null, so the no-image toast shows.
        if (monitor == null) {
            toast("تصویری موجود نیست");
            return;
        }

        android.graphics.Bitmap bmp = null;
        // A failed grab is treated like having no frame.
        try { bmp = monitor.grabFrame(); } catch (Throwable ignored) { }
        if (bmp == null) {
            toast("تصویری موجود نیست");
            return;
        }
        // The flash plays before the file is written, as feedback for the capture.
        playFlash();
        try {
            // Saves into the app's own pictures directory, in a P6S subfolder created on demand.
            File dir = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "P6S");
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp gives each snapshot its own file name.
            File f = new File(dir, "snap_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush(); fos.close();
            // Scanning the file makes the picture show up in gallery apps.
            android.media.MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null, null);
            toast("عکس ذخیره شد");
        } catch (Throwable e) {
            toast("ذخیره‌ی عکس ناموفق بود");
        }
    }

    // ------------------------------------------------------------------------ record ----

    // Records the single-view stream into a .prv file; the SDK converts it to .mp4 and reports the result.
    private void toggleRecord() {
        // Only single view with a bound monitor can record.
        if (viewCells != 1 || monitor == null) {
            toast("برای ضبط، حالت ۱ تصویر را انتخاب کنید");
            return;
        }
        if (!streaming) {
            toast("تصویری موجود نیست");
            return;
        }
        if (!recording) {
            try {
                File dir = new File(getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), "P6S");
                if (!dir.exists()) dir.mkdirs();
                // raw is the .prv path the SDK writes.
                final String raw = new File(dir, "rec_" + System.currentTimeMillis() + ".prv").getAbsolutePath();
                // Swaps the four-character .prv suffix for .mp4, so rec_123.prv gives rec_123.mp4;
                // it is used when the SDK reports no output path.
                final String path = raw.substring(0, raw.length() - 4) + ".mp4";
                // Set before startRecord so the record icon changes at once.
                recording = true;
                setRecordUi(true);
                DevicesManage.getInstance().startRecord(sdkDid, channel, raw, true, new com.welteren.gcd10000.core.P2PInterface.OnMp4ConvertOver() {
                    @Override public void onFail() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recording = false;
                                setRecordUi(false);
                                toast("ضبط ناموفق بود");
                            }
                        });
                    }

                    @Override public void onSuccess(final String outPath) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String out = TextUtils.isEmpty(outPath) ? path : outPath;
                                // The .prv file is deleted only after a successful conversion.
                                try { new File(raw).delete(); } catch (Throwable e2) { }
                                android.media.MediaScannerConnection.scanFile(P6SLiveViewActivity.this, new String[]{out}, null, null);
                                toast("ویدیو ذخیره شد");
                            }
                        });
                    }

                    @Override public void onProgress(int p) { }
                });
                // Request a key frame so the recording starts with a decodable frame.
                forceKeyFrame();
                toast("شروع ضبط");
            } catch (Throwable e) {
                recording = false;
                setRecordUi(false);
                toast("ضبط ناموفق بود");
            }
        } else {
            // Stopping resets the flag and icon first; the saving toast shows only when stopRecord
            // returned true, and onSuccess reports the finished file.
            recording = false;
            setRecordUi(false);
            boolean stopped = false;
            try { stopped = DevicesManage.getInstance().stopRecord(sdkDid); } catch (Throwable ignored) { }
            if (stopped) toast("در حال ذخیره‌ی ویدیو…");
        }
    }

    /** Asks the device for an I-frame.
     * For "p6s---" ids: P2PNewDevProtocol.remoteForceIFrame.
     * Otherwise: cmd902 with "PUT /System/%d/RemoteForceIFrame" (1-based channel). */
    private void forceKeyFrame() {
        // Any error is swallowed here, so toggleRecord goes on to its start toast; channel 0 on
        // the command path gives PUT /System/1/RemoteForceIFrame.
        try {
            if (sdkDid.startsWith("p6s---")) {
                com.welteren.gcd10000.core.device.P2PNewDevProtocol.getInstance()
                        .remoteForceIFrame(sdkDid, channel);
            } else {
                String cmd = String.format(Locale.US, "PUT /System/%d/RemoteForceIFrame", channel + 1);
                DevicesManage.getInstance().cmd902(sdkDid, cmd, "");
            }
        } catch (Throwable ignored) { }
    }

    private void setRecordUi(boolean on) {
        // Guards against a call before the panel has created the record icon.
        if (icRecord == null) return;
        int res = drawableResId(on ? "btn_recording" : "btn_record_new");
        if (res != 0) icRecord.setImageResource(res);
    }

    private void toggleQuality() {
        // Only acts while streaming; it flips isHd, swaps the icon and reopens the current
        // channel.
        if (!streaming) return;
        isHd = !isHd;
        int res = drawableResId(isHd ? "btn_hd_selector" : "btn_sd_selector");
        if (res != 0 && icQuality != null) icQuality.setImageResource(res);

        // Reopen the current channel with the new stream type (SD=5 / HD=1)
        setStatus("در حال تغییر کیفیت…");
        try {
            // The stream is closed before being reopened with the new type; the registered AV
            // listener is left in place.
            DevicesManage.getInstance().closeVideoStream(sdkDid, "" + channel);
            DevicesManage.getInstance().openVideoStream(sdkDid, "" + channel, isHd ? "1" : "5", null);
        } catch (Throwable ignored) { }
        // The status clears after 1500 ms whether or not new frames have arrived.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) setStatus("");
            }
        }, 1500);
    }

    // -------------------------------------------------------------- playback ----

    private void openPlayback() {
        // Started by component class name; the receiving screen gets the device, credentials and
        // current channel.
        Intent i = new Intent();
        i.setComponent(new android.content.ComponentName(this, "aas.p6s.P6SPlaybackActivity"));
        i.putExtra("did", did);
        i.putExtra("name", name);
        i.putExtra("username", username);
        i.putExtra("password", password);
        i.putExtra("channel", channel);
        startActivity(i);
    }

    private void togglePtz() {
        // simplified PTZ: toggle the arrow cross in the centre of the video
        if (ptzPad == null) {
            ptzPad = buildPtzPad();
            videoContainer.addView(ptzPad, new FrameLayout.LayoutParams(dpToPx(150), dpToPx(150), Gravity.CENTER));
        } else {
            ptzPad.setVisibility(ptzPad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** PTZ cross of four arrows. */
    private View buildPtzPad() {
        // The pad is a translucent black oval with one arrow at each edge.
        FrameLayout pad = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x66000000);
        pad.setBackground(bg);

        // The third argument is the direction code sent to the SDK, 0 to 3 for up, down, left and
        // right.
        pad.addView(ptzArrow("▲", Gravity.TOP | Gravity.CENTER_HORIZONTAL, "0"));   // up
        pad.addView(ptzArrow("▼", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, "1")); // down
        pad.addView(ptzArrow("◀", Gravity.CENTER_VERTICAL | Gravity.LEFT, "2"));      // left
        pad.addView(ptzArrow("▶", Gravity.CENTER_VERTICAL | Gravity.RIGHT, "3"));     // right
        return pad;
    }

    private TextView ptzArrow(String sign, int gravity, final String direction) {
        TextView t = new TextView(this);
        t.setText(sign);
        t.setTextColor(C_WHITE);
        t.setTextSize(20);
        t.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44), gravity);
        t.setLayoutParams(lp);
        // Pressing an arrow starts movement and release or cancel stops it; returning true keeps
        // the later events of the touch, so ACTION_UP reaches this arrow.
        t.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) sendPtz(direction, "0");
                else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) sendPtz(direction, "1");
                return true;
            }
        });
        return t;
    }

    // direction: 0..3 up down left right. moveOrStop: "0" move, "1" stop
    private void sendPtz(String direction, String moveOrStop) {
        try {
            // Moves on the current channel; only direction and move-or-stop vary between calls.
            DevicesManage.getInstance().ptzNormal(sdkDid, "" + channel, direction, "5", "500", moveOrStop);
        } catch (Throwable ignored) { }
    }

    // ---------------------------------------------------------------- fullscreen ----

    private void toggleFullscreen() {
        // Only requests an orientation; the layout changes are made in onConfigurationChanged, not
        // here.
        fullscreen = !fullscreen;
        setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // fullscreen is taken from the new orientation, not from the toggle, so the UI follows the
        // actual rotation.
        fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int hideUi = fullscreen ? View.GONE : View.VISIBLE;
        exitFull.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        // Brought to the front so the button draws above the column that fills root.
        exitFull.bringToFront();
        if (fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        topBar.setVisibility(hideUi);
        bandwidth.setVisibility(hideUi);
        panelCard.setVisibility(hideUi);
        gridWrap.setVisibility(hideUi);
        channelBar.setVisibility(hideUi);
        // Occupy the entire screen in full screen mode.
        LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        // Landscape fills the parent; portrait recomputes 9/16 of the current screen width.
        vp.height = fullscreen ? -1 : (int) (getResources().getDisplayMetrics().widthPixels * 9f / 16f);
        videoContainer.setLayoutParams(vp);
    }

    // ----------------------------------------------------------------------- helpers ----

    private void playFlash() {
        // Shows the flash at 0.8 alpha, fades it to 0 over 260 ms, then hides it so it stops
        // covering the video.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flash.setVisibility(View.VISIBLE);
                flash.setAlpha(0.8f);
                flash.animate().alpha(0f).setDuration(260).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        flash.setVisibility(View.GONE);
                    }
                }).start();
            }
        });
    }

    private void saveThumb() {
        // Called 1200 ms after the first frame and from stopStream, so the stored thumbnail shows
        // the latest picture.
        if (monitor == null || destroyed) return;
        try {
            android.graphics.Bitmap bmp = monitor.grabFrame();
            if (bmp == null) return;
            File f = P6SDeviceStore.thumbFile(this, did);
            FileOutputStream out = new FileOutputStream(f);
            // JPEG at quality 70, written to the file P6SDeviceStore gives for did; every error is
            // ignored.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, out);
            out.flush(); out.close();
        } catch (Throwable ignored) { }
    }

    private void toast(final String s) {
        // Posts to the UI thread, so SDK callbacks can show messages.
        runOnUiThread(new Runnable() { @Override public void run() {
            android.widget.Toast.makeText(P6SLiveViewActivity.this, s, android.widget.Toast.LENGTH_SHORT).show();
        }});
    }

    @Override public void onBackPressed() {
        // In fullscreen, back first returns to portrait instead of leaving the screen.
        if (fullscreen) { toggleFullscreen(); return; }
        super.onBackPressed();
    }

    private void stopStream() {
        // Does nothing without a single-view monitor; callers set monitor to null afterwards.
        if (monitor == null) return;
        // The thumbnail is grabbed first, while the monitor still holds a frame.
        saveThumb();
        try {
            // Recording and talk are ended before the video and audio streams close.
            if (recording) { DevicesManage.getInstance().stopRecord(sdkDid); recording = false; }
            if (talking) { DevicesManage.getInstance().stopTalkByChannel(sdkDid, 0); DevicesManage.getInstance().speak(sdkDid, "stop"); DevicesManage.getInstance().closeRemoteSpeakStream(sdkDid, false); talking = false; }
            DevicesManage dm = DevicesManage.getInstance();
            dm.unregAVListener(sdkDid, channel, monitor);
            dm.closeVideoStream(sdkDid, "" + channel);
            dm.closeAudioStream(sdkDid, "" + channel);
            dm.closeAudioDecode(sdkDid);
        } catch (Throwable ignored) { }
    }

    @Override protected void onStop() {
        super.onStop();
        // Pause the streams while in the background; onRestart resumes them.
        if (isFinishing() || !streaming) return;
        // Marks the pause so onRestart knows to rebuild; a finishing activity skips this because
        // onDestroy closes everything.
        streamsPaused = true;
        closeGrid();
        stopStream();
        // Cleared so applyView later creates a fresh monitor.
        monitor = null;
        streaming = false;
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Nothing to resume when onStop did not pause a stream.
        if (!streamsPaused) return;
        streamsPaused = false;
        // Set here because the grid path never calls startStream, which would otherwise set it.
        streaming = true;
        // Rebuilds the same mode with the same channel, reopening every stream it needs.
        applyView(viewCells);   // Recreate the same grid + stream
    }

    @Override protected void onDestroy() {
        // Set first so queued UI runnables and late broadcasts stop acting.
        destroyed = true;
        // Drops the polling, bandwidth, thumbnail and quality callbacks still queued.
        handler.removeCallbacksAndMessages(null);
        closeGrid();
        stopStream();
        // Wrapped because unregisterReceiver throws when the receiver is not registered.
        try { unregisterReceiver(receiver); } catch (Throwable ignored) { }
        super.onDestroy();
    }

    // Ripple foreground from the theme's selectableItemBackground (API 23+).
    private static final class Ripple {
        /**
         * A failed theme lookup, or an API level below 23, leaves the view without a ripple.
         */
        static void apply(Activity a, View v) {
            if (Build.VERSION.SDK_INT >= 23) {
                android.util.TypedValue tv = new android.util.TypedValue();
                if (a.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
                    v.setForeground(a.getDrawable(tv.resourceId));
                }
            }
        }
    }
}

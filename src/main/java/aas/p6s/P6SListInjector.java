/*
 * Builds a vertical band of cards, one per device returned by P6SDeviceStore.load, and places it
 * in the fragment's root between the ad view and the rl_device_list view, followed by the
 * DozdgirCards entries. inject finds or creates the band by its tag, rebuilds its contents with
 * populate, then queues delayed status polls. Each card stores its status dot and text in the
 * shared pills map under the SDK form of its DID. When a state broadcast arrives, statusReceiver
 * looks up that map and recolors the matching pill on the main thread, while edit and settings
 * actions get REFRESH, which re-runs inject on the last fragment.
 */
package aas.p6s;

import aas.dozdgir.DozdgirCards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welteren.gcd10000.core.global.DevicesManage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Injects a band of H-series device cards into the device-list fragment,
 * with online/offline status shown on each card.
 *
 * Status: DevicesManage.checkStatus(did) is called for each device; the result comes
 * back via a broadcast (action com.welteren.gcd10000.GET_DEVICES_STATE, extras
 * "DID" + "status" 1=Online). We repoll a few times so it appears without leaving
 * the screen. Clicking a card opens the live view.
 */
public final class P6SListInjector {
    private P6SListInjector() {}

    /**
     * Tag used to find a band already added to this root, so later injections reuse it instead of
     * adding another.
     */
    private static final String BAND_TAG = "p6s_band";
    /**
     * Main-thread handler used both for the delayed status polls and for the pill updates posted
     * from the receiver.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    // live status pills: sdkDid -> views
    private static final Map<String, Pill> pills = new HashMap<>();
    /**
     * Weak so this static field does not keep a destroyed fragment alive; reInject does nothing
     * once the referent has been cleared.
     */
    private static WeakReference<Fragment> lastFrag;
    private static boolean receiverReg = false;

    private static final int COLOR_ONLINE = 0xFF1FB141;   // green
    private static final int COLOR_OFFLINE = 0xFF9AA0A8;  // gray
    private static final int COLOR_TEXT = 0xFF282828;
    private static final int COLOR_SUB = 0xFF9AA0A8;
    private static final int COLOR_RED = 0xFFE30613;

    /** Adds the band below the ad view and above the device list, then fills it. */
    public static void inject(final Fragment frag) {
        // Any exception ends the injection silently, so a missing view or a layout mismatch does
        // not crash the fragment.
        try {
            final Activity act = frag.getActivity();
            final View root = frag.getView();
            // The band is given RelativeLayout parameters, so the root is expected to be a
            // RelativeLayout, although only a ViewGroup check is made here.
            if (act == null || !(root instanceof ViewGroup)) return;
            lastFrag = new WeakReference<>(frag);
            ViewGroup vg = (ViewGroup) root;
            String pkg = act.getPackageName();
            // Ids are resolved by name at run time and getIdentifier returns 0 when none exists; a
            // missing list aborts, but a missing ad view only drops the BELOW rule for the band.
            int listId = act.getResources().getIdentifier("rl_device_list", "id", pkg);
            int adsId = act.getResources().getIdentifier("adView", "id", pkg);
            if (listId == 0) return;
            final View list = vg.findViewById(listId);
            if (list == null) return;

            // Reusing an existing band means repeated injects, including those triggered through
            // REFRESH, only rebuild its children.
            LinearLayout band = (LinearLayout) vg.findViewWithTag(BAND_TAG);
            if (band == null) {
                band = new LinearLayout(act);
                band.setTag(BAND_TAG);
                band.setOrientation(LinearLayout.VERTICAL);
                // A generated id is needed so the list can be anchored BELOW the band.
                band.setId(View.generateViewId());
                RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (adsId != 0) bp.addRule(RelativeLayout.BELOW, adsId);
                band.setLayoutParams(bp);
                vg.addView(band);
                ViewGroup.LayoutParams lp = list.getLayoutParams();
                // Anchoring the list below the band stops the two from overlapping; a list with
                // other layout parameters is left where it is.
                if (lp instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.BELOW, band.getId());
                    list.setLayoutParams(lp);
                }
            }
            // populate runs on every call, so the cards follow whatever the store currently holds.
            populate(act, band);
            scheduleStatusCheck(act);
        } catch (Throwable t) { }
    }

    /**
     * Reached through REFRESH; it re-runs inject on the fragment last injected, if that fragment
     * still exists.
     */
    private static void reInject() { if (lastFrag != null) { Fragment f = lastFrag.get(); if (f != null) inject(f); } }

    private static void populate(final Activity act, LinearLayout band) {
        // The pills map is cleared together with the views, so entries for removed devices
        // disappear and the receiver cannot touch views that are no longer shown.
        band.removeAllViews();
        pills.clear();
        List<P6SDeviceStore.Device> devices = P6SDeviceStore.load(act);
        // Cards follow the order returned by load; if two devices map to the same SDK DID they
        // share one map key, and only the later card gets status updates.
        for (P6SDeviceStore.Device d : devices) band.addView(card(act, d));
        aas.dozdgir.DozdgirCards.add(act, band); // dozdgir cards right after H cards
    }

    /**
     * Builds one 170 dp card as layered FrameLayout children: optional thumbnail with dim overlay,
     * centered play button, name at top start, status and action pills at top end, and series
     * label at bottom start. Later children draw above earlier ones.
     */
    private static View card(final Activity act, final P6SDeviceStore.Device d) {
        FrameLayout card = new FrameLayout(act);
        // background: gradient + rounded corners (clip)
        GradientDrawable grad = new GradientDrawable();
        grad.setColors(new int[]{0xFF2B2F3A, 0xFF15171D});
        grad.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        grad.setCornerRadius(dp(act, 20));
        card.setBackground(grad);
        // Clipping to the outline of the rounded background keeps the thumbnail inside the 20 dp
        // corners.
        card.setClipToOutline(true);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 170));
        clp.leftMargin = dp(act, 12); clp.rightMargin = dp(act, 12); clp.topMargin = dp(act, 12);
        card.setLayoutParams(clp);

        // saved thumbnail as background, dimmed
        try {
            // Any thumbnail problem is swallowed, so a missing or undecodable file just leaves the
            // gradient background.
            java.io.File thumb = P6SDeviceStore.thumbFile(act, d.did);
            if (thumb.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(thumb.getAbsolutePath());
                if (bmp != null) {
                    ImageView iv = new ImageView(act);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setImageBitmap(bmp);
                    card.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                    // A translucent black layer over the image keeps the white name and pill text
                    // readable.
                    View dim = new View(act); dim.setBackgroundColor(0x44000000);
                    card.addView(dim, new FrameLayout.LayoutParams(-1, -1));
                }
            }
        } catch (Throwable ignored) {}

        // big play button
        ImageView play = new ImageView(act);
        // Drawables are looked up by name and may be absent; an id of 0 skips that part, so the
        // button is still added without that background or icon.
        int circle = res(act, "p6s_play_circle"), tri = res(act, "dev_list_play_icon");
        if (circle != 0) play.setBackgroundResource(circle);
        if (tri != 0) play.setImageResource(tri);
        play.setScaleType(ImageView.ScaleType.FIT_CENTER);
        play.setPadding(dp(act, 14), dp(act, 14), dp(act, 14), dp(act, 14));
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(dp(act, 58), dp(act, 58), Gravity.CENTER);
        card.addView(play, plp);

        // device name (bold white, top-start, big)
        TextView name = new TextView(act);
        // Falls back to the DID when the stored name is null or empty.
        name.setText(TextUtils.isEmpty(d.name) ? d.did : d.name);
        name.setTextColor(0xFFFFFFFF); name.setTextSize(18); name.getPaint().setFakeBoldText(true);
        name.setSingleLine(true);
        name.setShadowLayer(dp(act, 4), 0, dp(act, 1), 0xAA000000);
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        nlp.setMarginStart(dp(act, 16)); nlp.topMargin = dp(act, 12);
        card.addView(name, nlp);

        // top-end pills: [dot+status] [edit] [settings]
        LinearLayout pills = new LinearLayout(act);
        pills.setOrientation(LinearLayout.HORIZONTAL);
        pills.setGravity(Gravity.CENTER_VERTICAL);
        int pillBg = res(act, "p6s_status_pill");
        if (pillBg != 0) pills.setBackgroundResource(pillBg);
        pills.setPaddingRelative(dp(act, 10), dp(act, 5), dp(act, 6), dp(act, 5));
        View dot = new View(act);
        GradientDrawable dg = new GradientDrawable(); dg.setShape(GradientDrawable.OVAL); dg.setColor(0xFF9AA0A8);
        dot.setBackground(dg);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(act, 8), dp(act, 8));
        dlp.setMarginEnd(dp(act, 6));
        pills.addView(dot, dlp);
        final TextView status = new TextView(act);
        // The ellipsis and the gray dot stay until a status broadcast for this device arrives; a
        // device that never answers keeps them.
        status.setText("\u2026");
        status.setTextColor(0xFFFFFFFF); status.setTextSize(12);
        LinearLayout.LayoutParams stlp = new LinearLayout.LayoutParams(-2, -2); stlp.setMarginEnd(dp(act, 8));
        pills.addView(status, stlp);
        // The key is the SDK form of the DID, the same value passed to checkStatus and matched
        // against the broadcast's DID extra.
        P6SListInjector.pills.put(P6SDeviceStore.toSdkDid(d.did), new Pill(dot, status));
        // Both menu actions are handed REFRESH, the shared callback that leads back into reInject.
        pills.addView(pillIcon(act, "p6s_ic_edit_white", "ویرایش", new View.OnClickListener() {
            @Override public void onClick(View v) { aas.p6s.P6SDeviceMenu.showEdit(act, d.did, REFRESH); }
        }));
        pills.addView(pillIcon(act, "p6s_ic_setting_white", "تنظیمات", new View.OnClickListener() {
            @Override public void onClick(View v) { aas.p6s.P6SDeviceMenu.showSettings(act, d.did, REFRESH); }
        }));
        FrameLayout.LayoutParams plp2 = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        plp2.setMarginEnd(dp(act, 12)); plp2.topMargin = dp(act, 12);
        card.addView(pills, plp2);

        // tiny series label (bottom-start, faint)
        TextView series = new TextView(act);
        series.setText("H Series");
        series.setTextColor(0xCCEAEAEA);
        series.setTextSize(12);
        series.setShadowLayer(dp(act, 3), 0, dp(act, 1), 0xAA000000);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        slp.setMarginStart(dp(act, 16)); slp.bottomMargin = dp(act, 14);
        card.addView(series, slp);

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The SDK is initialised before the live view is opened. That activity is started
                // by class name, with the device's DID, name and credentials as extras.
                P6SSdk.ensureInit(act.getApplicationContext());
                Intent i = new Intent();
                i.setComponent(new ComponentName(act, "aas.p6s.P6SLiveViewActivity"));
                i.putExtra("did", d.did); i.putExtra("name", d.name);
                i.putExtra("username", d.username); i.putExtra("password", d.password);
                act.startActivity(i);
            }
        });
        return card;
    }

    /**
     * Holds the two views the receiver recolors and relabels for one device.
     */
    private static class Pill { View dot; TextView text; Pill(View a, TextView b){dot=a; text=b;} }

    /**
     * Shared callback given to the device menus; running it re-injects into the last fragment.
     */
    private static final Runnable REFRESH = new Runnable() { @Override public void run() { reInject(); } };

    /**
     * Builds a 5 dp padded icon button; if the drawable is missing it still carries the content
     * description and click listener.
     */
    private static ImageView pillIcon(Activity act, String resName, String desc, View.OnClickListener l) {
        ImageView iv = new ImageView(act);
        int id = res(act, resName);
        if (id != 0) iv.setImageResource(id);
        iv.setPadding(dp(act,5), dp(act,5), dp(act,5), dp(act,5));
        iv.setContentDescription(desc);
        iv.setOnClickListener(l);
        return iv;
    }

    /**
     * Returns the drawable id for a name in the app package, or 0 when there is none.
     */
    private static int res(Activity act, String name) {
        return act.getResources().getIdentifier(name, "drawable", act.getPackageName());
    }

    /**
     * Queues five polls at 3500 + i·3000 ms, which is 3500, 6500, 9500, 12500 and 15500, so status
     * appears while the screen stays open. Every inject call queues its own five.
     */
    private static void scheduleStatusCheck(final Activity act) {
        // Only the application context is captured, so the runnables hold no reference to the
        // activity.
        final android.content.Context app = act.getApplicationContext();
        for (int i = 0; i < 5; i++) {
            long delay = 3500 + i * 3000;
            H.postDelayed(new Runnable() { @Override public void run() {
                try {
                    // ensureInit returns at once after a successful init, so calling it on each
                    // poll costs little and covers polls that run before any card was clicked.
                    P6SSdk.ensureInit(app);
                    // Registered once on the application context, not exported (the status comes
                    // from this app's own SDK). The flag stops repeated injections from
                    // registering the receiver again.
                    if (!receiverReg) {
                        android.content.IntentFilter f = new android.content.IntentFilter("com.welteren.gcd10000.GET_DEVICES_STATE");
                        // The overload with an export flag exists from API 33 on; older versions
                        // use the two-argument call.
                        if (android.os.Build.VERSION.SDK_INT >= 33) {
                            app.registerReceiver(statusReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            app.registerReceiver(statusReceiver, f);
                        }
                        receiverReg = true;
                    }
                    // Devices are reloaded on each poll, so devices stored after inject are polled
                    // too; the answers arrive later through statusReceiver.
                    for (P6SDeviceStore.Device d : P6SDeviceStore.load(app)) {
                        DevicesManage.getInstance().checkStatus(P6SDeviceStore.toSdkDid(d.did));
                    }
                } catch (Throwable ignored) {}
            }}, delay);
        }
    }

    /**
     * Handles replies to checkStatus: the DID extra selects a pill, and only status 1 counts as
     * online. Any other value, including the default 2 when the extra is absent, shows offline,
     * and DIDs with no card are ignored.
     */
    private static final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            try {
                String did = intent.getStringExtra("DID");
                final int status = intent.getIntExtra("status", 2);
                if (did == null) return;
                final Pill p = pills.get(did);
                if (p == null) return;
                // The view changes are posted to the main handler because they touch views.
                H.post(new Runnable() { @Override public void run() {
                    boolean online = (status == 1);
                    GradientDrawable g = new GradientDrawable();
                    g.setShape(GradientDrawable.OVAL);
                    g.setColor(online ? COLOR_ONLINE : COLOR_OFFLINE);
                    p.dot.setBackground(g);
                    p.text.setText(online ? "آنلاین" : "آفلاین");
                }});
            } catch (Throwable ignored) {}
        }
    };

    /**
     * Converts dp to pixels with the display density and truncates; at density 2.75, dp(12) gives
     * 33 px and dp(58) gives 159 (from 159.5).
     */
    private static int dp(Activity act, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics());
    }
}

/*
 * Builds the device dialogs entirely in code. Each dialog method gets a title-less dialog from
 * base, a rounded right-to-left card from card and a header, then adds rows from item or input
 * fields plus a bottom bar from buttons, and finally shows the dialog. Device data comes from
 * P6SDeviceStore.find, and edits are written back through P6SDeviceStore.put or remove. After a
 * write, the caller's onChanged callback runs if it is not null. Menu rows dismiss their own
 * dialog before opening the follow-up dialog.
 */
package aas.p6s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class P6SDeviceMenu {

    /**
     * Packed ARGB colors stored as signed ints, shared by the widgets below for main text,
     * accents, secondary text and divider lines.
     */
    private static final int TEXT = -15000287;
    private static final int RED = -1898989;
    private static final int SUB = -6643541;
    private static final int LINE = -1578514;

    private P6SDeviceMenu() {}

    /**
     * Returns silently if the id is not stored. Both rows close this menu first, then open rename
     * or delete with the same Device object. onChanged fires only after that follow-up dialog
     * saves or removes.
     */
    public static void showEdit(final Activity act, String did, final Runnable onChanged) {
        final P6SDeviceStore.Device d = P6SDeviceStore.find(act, did);
        if (d == null) return;
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, d.displayName(), d.did);
        item(act, root, "ویرایش نام دستگاه", TEXT, new Runnable() {
            @Override public void run() { dlg.dismiss(); rename(act, d, onChanged); }
        }, true);
        item(act, root, "حذف", RED, new Runnable() {
            @Override public void run() { dlg.dismiss(); delete(act, d, onChanged); }
        }, false);
        dlg.show();
    }

    /**
     * Four-row settings menu with the same lookup and silent return as showEdit. The last row
     * passes false, so no divider is drawn under it.
     */
    public static void showSettings(final Activity act, String did, final Runnable onChanged) {
        final P6SDeviceStore.Device d = P6SDeviceStore.find(act, did);
        if (d == null) return;
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, "تنظیمات دستگاه", d.displayName());
        item(act, root, "نام دستگاه", TEXT, new Runnable() {
            @Override public void run() { dlg.dismiss(); rename(act, d, onChanged); }
        }, true);
        item(act, root, "نام کاربری و رمز عبور", TEXT, new Runnable() {
            @Override public void run() { dlg.dismiss(); credentials(act, d, onChanged); }
        }, true);
        item(act, root, "اشتراک\u200cگذاری (کد QR)", TEXT, new Runnable() {
            @Override public void run() { dlg.dismiss(); share(act, d); }
        }, true);
        item(act, root, "حذف دستگاه", RED, new Runnable() {
            @Override public void run() { dlg.dismiss(); delete(act, d, onChanged); }
        }, false);
        dlg.show();
    }

    /**
     * Generic menu where actions[i] runs for labels[i] after the dialog is dismissed, so actions
     * needs at least labels.length entries. Only the last row gets no divider: three labels give
     * dividers after rows 0 and 1.
     */
    public static void list(final Activity act, String title, String subtitle,
                            String[] labels, final Runnable[] actions) {
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, title, subtitle);
        for (int i = 0; i < labels.length; i++) {
            final Runnable action = actions[i];
            item(act, root, labels[i], TEXT, new Runnable() {
                @Override public void run() { dlg.dismiss(); action.run(); }
            }, i < labels.length - 1);
        }
        dlg.show();
    }

    /**
     * Edits the Device passed in and stores it with put, which replaces the stored entry whose id
     * matches ignoring case. The field is prefilled with the current name and uses the id as its
     * hint.
     */
    public static void rename(final Activity act, final P6SDeviceStore.Device d, final Runnable onChanged) {
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, "ویرایش نام دستگاه", null);
        final EditText et = field(act, root, d.name, d.did, false);
        buttons(act, root, dlg, "ذخیره", new Runnable() {
            @Override public void run() {
                // The name is trimmed and an empty result is stored as is. displayName then falls
                // back to the id: a name of two spaces becomes "" and the did is shown.
                d.name = et.getText().toString().trim();
                P6SDeviceStore.put(act, d);
                dlg.dismiss();
                if (onChanged != null) onChanged.run();
            }
        });
        dlg.show();
    }

    public static void credentials(final Activity act, final P6SDeviceStore.Device d, final Runnable onChanged) {
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, "نام کاربری و رمز عبور", d.displayName());
        final EditText eu = field(act, root, d.username, "نام کاربری (پیش\u200cفرض admin)", false);
        // pass=true masks this field as a password.
        final EditText ep = field(act, root, d.password, "رمز عبور", true);
        buttons(act, root, dlg, "ذخیره", new Runnable() {
            @Override public void run() {
                String u = eu.getText().toString().trim();
                // A blank or whitespace-only username becomes "admin", matching the Device
                // default. The password is not trimmed, so leading or trailing spaces are kept.
                d.username = TextUtils.isEmpty(u) ? "admin" : u;
                d.password = ep.getText().toString();
                P6SDeviceStore.put(act, d);
                dlg.dismiss();
                if (onChanged != null) onChanged.run();
            }
        });
        dlg.show();
    }

    /**
     * Confirmation dialog; nothing is removed unless the confirm button is pressed. remove then
     * deletes every stored entry whose id matches ignoring case.
     */
    public static void delete(final Activity act, final P6SDeviceStore.Device d, final Runnable onChanged) {
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, "حذف دستگاه", null);
        TextView msg = new TextView(act);
        // U+200F right-to-left marks around the quoted name keep the quotation marks placed
        // correctly when the name itself is left-to-right text.
        msg.setText("\u200f«" + d.displayName() + "»\u200f حذف شود؟");
        msg.setTextColor(TEXT);
        msg.setTextSize(15);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(dp(act, 20), dp(act, 18), dp(act, 20), dp(act, 18));
        root.addView(msg, new LinearLayout.LayoutParams(-1, -2));
        buttons(act, root, dlg, "حذف", new Runnable() {
            @Override public void run() {
                P6SDeviceStore.remove(act, d.did);
                dlg.dismiss();
                if (onChanged != null) onChanged.run();
            }
        });
        dlg.show();
    }

    public static void share(final Activity act, final P6SDeviceStore.Device d) {
        final android.app.Dialog dlg = base(act);
        final LinearLayout root = card(act, dlg);
        header(act, root, "اشتراک\u200cگذاری دستگاه", d.displayName());
        // If encoding or bitmap creation throws, the image is skipped and the dialog still shows
        // the id text and the send button.
        try {
            // The QR side length is 220dp in pixels, e.g. 440 at density 2. The matrix is
            // requested at exactly this size, so each matrix cell maps to one bitmap pixel.
            int s = dp(act, 220);
            com.google.zxing.common.BitMatrix m =
                new com.google.zxing.MultiFormatWriter()
                    .encode(d.did, com.google.zxing.BarcodeFormat.QR_CODE, s, s);
            final Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            // Copies the matrix cell by cell with setPixel: set cells become opaque black and
            // clear cells opaque white, for s*s calls in total.
            for (int x = 0; x < s; x++)
                for (int y = 0; y < s; y++)
                    bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            ImageView qr = new ImageView(act);
            qr.setImageBitmap(bmp);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = dp(act, 16);
            root.addView(qr, lp);
        } catch (Throwable ignored) {
        }
        TextView did = new TextView(act);
        did.setText(d.did);
        did.setTextColor(SUB);
        did.setTextSize(13);
        did.setGravity(Gravity.CENTER);
        did.setPadding(0, dp(act, 8), 0, dp(act, 14));
        root.addView(did, new LinearLayout.LayoutParams(-1, -2));
        // The send button dismisses first, then opens the system chooser with a plain-text message
        // holding the display name and raw id.
        buttons(act, root, dlg, "ارسال شناسه", new Runnable() {
            @Override public void run() {
                dlg.dismiss();
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT,
                    "شناسه دوربین Contoso Cam (" + d.displayName() + "):\n" + d.did);
                act.startActivity(Intent.createChooser(send, "اشتراک\u200cگذاری"));
            }
        });
        dlg.show();
    }

    /**
     * Replaces each ASCII digit with the Extended Arabic-Indic digit at the same offset from
     * U+06F0 and leaves other characters alone. For example, -42 gives "-" followed by the digits
     * for four and two.
     */
    public static String faDigits(int n) {
        String s = String.valueOf(n);
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') c = (char) (0x06F0 + (c - '0'));
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Title-less dialog that also closes on a tap outside it; closing it that way runs no save
     * callback.
     */
    private static android.app.Dialog base(Activity act) {
        android.app.Dialog dlg = new android.app.Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    /**
     * Creates the vertical right-to-left content layout with a white 12dp-rounded background and
     * installs it as the dialog content before returning it for children to be added.
     */
    private static LinearLayout card(Activity act, android.app.Dialog dlg) {
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFFFFFFFF);
        cardBg.setCornerRadius(dp(act, 12));
        root.setBackground(cardBg);
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets only the rounded card show.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 74% of the screen width, truncated, e.g. 1080 px gives 799. The height
            // of -2 wraps content.
            int width = (int) (act.getResources().getDisplayMetrics().widthPixels * 0.74f);
            w.setLayout(width, -2);
        }
        return root;
    }

    /**
     * Adds a centered single-line title, an optional subtitle, and a 2dp accent rule under them. A
     * null sub skips the subtitle entirely.
     */
    private static void header(Activity act, LinearLayout root, String title, String sub) {
        TextView t = new TextView(act);
        t.setText(title);
        t.setTextColor(RED);
        t.setTextSize(20);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // With no subtitle the title gets 14dp bottom padding. Otherwise it gets 2dp, so the
        // subtitle sits right under it.
        t.setPadding(dp(act, 16), dp(act, 16), dp(act, 16), sub == null ? dp(act, 14) : dp(act, 2));
        root.addView(t, new LinearLayout.LayoutParams(-1, -2));
        if (sub != null) {
            TextView s = new TextView(act);
            s.setText(sub);
            s.setTextColor(SUB);
            s.setTextSize(16);
            s.setGravity(Gravity.CENTER);
            s.setSingleLine(true);
            // Middle ellipsis keeps both ends of a long id or name visible.
            s.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            s.setPadding(dp(act, 16), 0, dp(act, 16), dp(act, 12));
            root.addView(s, new LinearLayout.LayoutParams(-1, -2));
        }
        View rule = new View(act);
        rule.setBackgroundColor(RED);
        root.addView(rule, new LinearLayout.LayoutParams(-1, dp(act, 2)));
    }

    /**
     * Full-width clickable row whose action runs on click; the action is responsible for
     * dismissing the dialog. divider adds a 1px line, inset 16dp on each side, below the row.
     */
    private static void item(Activity act, LinearLayout root, String label, int color,
                             final Runnable action, boolean divider) {
        TextView row = new TextView(act);
        row.setText(label);
        row.setTextColor(color);
        row.setTextSize(16);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(act, 16), dp(act, 15), dp(act, 16), dp(act, 15));
        row.setBackgroundResource(selectable(act));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (divider) {
            View div = new View(act);
            div.setBackgroundColor(LINE);
            LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-1, 1);
            dp2.leftMargin = dp(act, 16);
            dp2.rightMargin = dp(act, 16);
            root.addView(div, dp2);
        }
    }

    /**
     * Adds a single-line input with a rounded bordered background, 16dp side margins and a 14dp
     * top margin, and returns it so the caller can read it on save.
     */
    private static EditText field(Activity act, LinearLayout root, String text, String hint, boolean pass) {
        EditText et = new EditText(act);
        et.setText(text);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setTextSize(15);
        et.setTextColor(TEXT);
        et.setHintTextColor(SUB);
        // The text reads right-to-left if it contains any strong right-to-left character,
        // otherwise left-to-right, so Latin usernames are not reversed.
        et.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        et.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        if (pass) et.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        GradientDrawable eb = new GradientDrawable();
        eb.setColor(0xFFF4F5F8);
        eb.setCornerRadius(dp(act, 10));
        eb.setStroke(1, LINE);
        et.setBackground(eb);
        et.setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(act, 16), dp(act, 14), dp(act, 16), 0);
        root.addView(et, lp);
        // Moves the cursor to the end of the prefilled text; skipped when the initial value is
        // null.
        if (text != null) et.setSelection(et.getText().length());
        return et;
    }

    /**
     * Appends a separator and a row of two equal-width buttons (weight 1 each) split by a 1px
     * line. Cancel dismisses the dialog itself, but the confirm button only runs onOk, so onOk
     * must dismiss.
     */
    private static void buttons(Activity act, LinearLayout root, final android.app.Dialog dlg,
                                String okLabel, final Runnable onOk) {
        View line = new View(act);
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.topMargin = dp(act, 16);
        root.addView(line, lp);
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView ok = button(act, okLabel, RED);
        ok.getPaint().setFakeBoldText(true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onOk.run(); }
        });
        TextView cancel = button(act, "انصراف", TEXT);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        row.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
        View mid = new View(act);
        mid.setBackgroundColor(LINE);
        row.addView(mid, new LinearLayout.LayoutParams(1, -1));
        row.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private static TextView button(Activity act, String label, int color) {
        TextView b = new TextView(act);
        b.setText(label);
        b.setTextColor(color);
        b.setTextSize(16);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, dp(act, 14), 0, dp(act, 14));
        b.setBackgroundResource(selectable(act));
        return b;
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable resource id, so rows
     * and buttons show the platform's press feedback.
     */
    private static int selectable(Activity act) {
        android.util.TypedValue tv = new android.util.TypedValue();
        act.getTheme().resolveAttribute(
            android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /**
     * Converts dp to pixels for this activity's display and truncates toward zero, e.g. 16dp at
     * density 2.75 gives 44.
     */
    private static int dp(Activity act, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            act.getResources().getDisplayMetrics());
    }
}

/*
 * Builds a form in code whose saved values become a P6SDeviceStore.Device. The scan button starts
 * this app's scanner activity by class name and waits for a result. The scanned text in
 * core_result goes through P6SQr.extractDid into the id field, where it can still be edited before
 * saving. Saving carries over the channel count of a stored device with the same id.
 */
package aas.p6s;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adds an H camera, or edits the stored one of the same id: id (typed, or scanned and read by
 * P6SQr), name, user name (admin when left empty) and password go into P6SDeviceStore. An empty
 * id is refused. With the extra autoscan the scanner opens at once.
 */
public class P6SAddDeviceActivity extends Activity {
    /**
     * Request code that onActivityResult matches against the scanner's answer.
     */
    private static final int SCAN = 1;
    /**
     * Resolved in this app's own package, since the ComponentName is built from this context.
     */
    private static final String SCANNER = "com.mobile.myeye.activity.ScanQRCodeActivity";
    private EditText did, name, username, password;

    @Override protected void attachBaseContext(Context b) { super.attachBaseContext(P6SRtl.wrap(b)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setText("افزودن دوربین H");
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        did = field(root, "شناسه دستگاه", false);
        name = field(root, "نام دستگاه", false);
        username = field(root, "نام کاربری (پیش\u200cفرض admin)", false);
        password = field(root, "رمز عبور", true);
        Button scan = new Button(this);
        scan.setText("اسکن کد QR");
        scan.setOnClickListener(v -> scan());
        root.addView(scan);
        Button save = new Button(this);
        save.setText("ذخیره");
        save.setOnClickListener(v -> save());
        root.addView(save);
        setContentView(root);
        // Only on first creation: a screen recreated with saved state does not open the scanner a
        // second time.
        if (savedInstanceState == null && getIntent().getBooleanExtra("autoscan", false)) scan();
    }

    /**
     * Adds a one-line field with the hint to root and returns it; the order of the calls sets the
     * order on screen.
     */
    private EditText field(LinearLayout root, String hint, boolean secret) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setSingleLine(true);
        if (secret) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(et);
        return et;
    }

    private void scan() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(this, SCANNER));
        startActivityForResult(i, SCAN);
    }

    private void save() {
        String id = did.getText().toString().trim();
        if (TextUtils.isEmpty(id)) {
            did.setError("شناسه دستگاه را وارد کنید");
            return;
        }
        P6SDeviceStore.Device d = new P6SDeviceStore.Device();
        d.did = id;
        d.name = name.getText().toString().trim();
        String u = username.getText().toString().trim();
        d.username = TextUtils.isEmpty(u) ? "admin" : u;
        // The id, name and user name are trimmed, but the password is kept exactly as typed.
        d.password = password.getText().toString();
        P6SDeviceStore.Device old = P6SDeviceStore.find(this, id);
        // Editing an existing id keeps its stored channel count instead of whatever a new Device
        // holds.
        if (old != null) d.channels = old.channels;
        P6SDeviceStore.put(this, d);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a missing result leaves the id field as it was.
        if (requestCode == SCAN && resultCode == RESULT_OK && data != null) {
            did.setText(P6SQr.extractDid(data.getStringExtra("core_result")));
        }
    }
}

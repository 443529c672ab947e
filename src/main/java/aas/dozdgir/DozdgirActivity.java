/*
 * Builds a form in code with a name field, a phone-type field and a save button. Saving trims both
 * values. A name that is empty or only spaces puts an error on the name field and keeps the screen
 * open. Any other name is appended through DozdgirCards.put together with the phone, which may be
 * empty, and the screen finishes with RESULT_OK.
 */
package aas.dozdgir;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import aas.p6s.P6SRtl;

/** Adds an alarm system: its name (needed) and the number of its SIM card; DozdgirCards shows it. */
public class DozdgirActivity extends Activity {
    private EditText name, phone;

    /**
     * The base context goes through P6SRtl.wrap, as on the camera screens.
     */
    @Override protected void attachBaseContext(Context b) { super.attachBaseContext(P6SRtl.wrap(b)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        TextView title = new TextView(this);
        title.setText("افزودن دزدگیر");
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        name = new EditText(this);
        name.setHint("نام دزدگیر");
        root.addView(name);
        phone = new EditText(this);
        phone.setHint("شماره سیم\u200cکارت");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(phone);
        Button save = new Button(this);
        save.setText("ذخیره");
        save.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            if (TextUtils.isEmpty(n)) {
                name.setError("نام را وارد کنید");
                return;
            }
            // put appends without checking for an existing name, so saving the same name twice
            // stores two entries.
            DozdgirCards.put(this, n, phone.getText().toString().trim());
            setResult(RESULT_OK);
            finish();
        });
        root.addView(save);
        setContentView(root);
    }
}

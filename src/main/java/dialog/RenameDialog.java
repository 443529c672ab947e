/*
 * Builds a dialog in code with a single-line name field, then cancel and OK buttons; OK trims the
 * text and, when any remains, closes the dialog and hands the trimmed name to the listener.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lib.FunSDK;

/** Asks for a new name; an empty name is refused and the dialog stays. */
public class RenameDialog extends Dialog {
    public interface OnConfirmListener {
        void onConfirm(String name);
    }

    private final EditText input;
    private OnConfirmListener listener;

    public RenameDialog(Context context, String name) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setText(name);
        root.addView(input);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(FunSDK.TS("Cancel"));
        // Cancel only closes; the listener hears nothing.
        cancel.setOnClickListener(v -> dismiss());
        buttons.addView(cancel);
        Button ok = new Button(context);
        ok.setText(FunSDK.TS("OK"));
        ok.setOnClickListener(v -> confirm());
        buttons.addView(ok);
        root.addView(buttons);
        setContentView(root);
    }

    private void confirm() {
        // Trimming makes a name of only spaces count as empty; "  cam " is passed on as "cam".
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            input.setError(FunSDK.TS("Please_enter_name"));
            return;
        }
        // The dialog closes first and then reports; with no listener set, the new name goes
        // nowhere.
        dismiss();
        if (listener != null) listener.onConfirm(name);
    }

    public void setInputFilters(InputFilter[] filters) {
        // setFilters replaces every filter the field had, so callers pass the full set, e.g. a
        // length limit.
        input.setFilters(filters);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}

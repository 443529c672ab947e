package com.mobile.myeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import aas.dozdgir.DozdgirActivity;
import aas.dozdgir.DozdgirCards;
import aas.p6s.P6SAddDeviceActivity;
import aas.p6s.P6SDeviceStore;

import com.mobile.myeye.activity.ScanQRCodeActivity;
import com.mobile.myeye.device.adddevice.view.AddDeviceMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The add screens that the device list's add and scan buttons open (through P6SRouter's choices). */
@RunWith(RobolectricTestRunner.class)
public class AddScreensTest {
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static EditText field(Activity activity, int index) {
        return views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(index);
    }

    /** Clicks the button whose text is the one given. */
    private static void press(Activity activity, String text) {
        for (Button button : views(activity.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (text.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void xRouteAddScreenReturnsATypedSerialAndRefusesOthers() {
        AddDeviceMenuActivity screen = Robolectric.buildActivity(AddDeviceMenuActivity.class).setup().get();
        field(screen, 0).setText("12-34");
        press(screen, com.lib.FunSDK.TS("TR_Add"));
        assertFalse(screen.isFinishing());
        assertNotNull(field(screen, 0).getError());
        field(screen, 0).setText("3b8f0a1c2d4e6f71");
        press(screen, com.lib.FunSDK.TS("TR_Add"));
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("3b8f0a1c2d4e6f71", shadow.getResultIntent().getStringExtra("core_result"));
    }

    @Test
    public void hCameraTypedIsStoredAndAnEmptyIdIsRefused() {
        P6SAddDeviceActivity screen = Robolectric.buildActivity(P6SAddDeviceActivity.class).setup().get();
        press(screen, "ذخیره");
        assertFalse(screen.isFinishing());
        assertTrue(P6SDeviceStore.load(screen).isEmpty());
        field(screen, 0).setText("192.168.1.20");
        field(screen, 1).setText("Yard");
        field(screen, 3).setText("secret");
        press(screen, "ذخیره");
        P6SDeviceStore.Device stored = P6SDeviceStore.find(screen, "192.168.1.20");
        assertEquals("Yard", stored.name);
        assertEquals("admin", stored.username);
        assertEquals("secret", stored.password);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hCameraScannedWithAutoscanTakesTheIdFromTheCode() {
        Intent intent = new Intent().putExtra("autoscan", true);
        P6SAddDeviceActivity screen = Robolectric.buildActivity(P6SAddDeviceActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScanQRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        ScanQRCodeActivity scanner = Robolectric.buildActivity(ScanQRCodeActivity.class, scan.intent).setup().get();
        field(scanner, 0).setText("{\"did\":\"HXA-123456-ABCDE\",\"name\":\"x\"}");
        press(scanner, com.lib.FunSDK.TS("OK"));
        shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("HXA-123456-ABCDE", field(screen, 0).getText().toString());
        press(screen, "ذخیره");
        assertNotNull(P6SDeviceStore.find(screen, "HXA-123456-ABCDE"));
    }

    @Test
    public void alarmSystemAddedShowsAsACard() {
        DozdgirActivity screen = Robolectric.buildActivity(DozdgirActivity.class).setup().get();
        press(screen, "ذخیره");
        assertTrue(DozdgirCards.load(screen).isEmpty());
        field(screen, 0).setText("Shop alarm");
        field(screen, 1).setText("09120000000");
        press(screen, "ذخیره");
        LinearLayout band = new LinearLayout(screen);
        DozdgirCards.add(screen, band);
        assertEquals(1, band.getChildCount());
        assertEquals("دزدگیر: Shop alarm\n09120000000", ((TextView) band.getChildAt(0)).getText().toString());
    }
}

/*
 * One callback that carries the caller's request tag and the device serial.
 */
package callback;

/** Hears that the user entered a device's login (already stored) in the password dialog. */
public interface DeviceSettingCallback {
    void onPasswordEntered(int requestTag, String sn);
}

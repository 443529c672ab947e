/*
 * One shared instance, created at class load, that passes refresh requests to the AccountInfo
 * singleton.
 */
package refresh;

import account.AccountInfo;

/** Refreshes the account's devices (their names, logins and online state). */
public class DeviceRefresher {
    private static final DeviceRefresher INSTANCE = new DeviceRefresher();

    public static DeviceRefresher getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        AccountInfo.getInstance().refresh();
    }
}

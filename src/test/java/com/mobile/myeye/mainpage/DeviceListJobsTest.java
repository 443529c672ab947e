/*
 * Tests each job of the main page's device list, every test starting from a fresh launch: listing,
 * refresh, search, sorting and grid view, custom order, live view, the row menu's actions, adding
 * devices, share codes, incoming shares, waking a device and login errors. start takes the
 * DeviceListFragment as the launched activity's first fragment. The helpers find rows by serial
 * through page.deviceList, drive the list adapter and its dialogs, and read the next started
 * intent from the activity. idle drains the main looper on both sides of a 1 ms clock step, so
 * posts delayed by up to that step also run.
 */
package com.mobile.myeye.mainpage;

import static com.mobile.myeye.AppStart.find;
import static com.mobile.myeye.AppStart.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.util.AppUtils;

import com.lib.FunSDK;
import com.lib.entity.PlayInfo;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.mobile.myeye.AppStart;
import com.mobile.myeye.device.adddevice.view.AddDeviceMenuActivity;
import com.mobile.myeye.device.menu.view.DevMenuSettingActivity;
import com.mobile.myeye.mainpage.maindevlist.view.DeviceGridAdapter;
import com.mobile.myeye.mainpage.maindevlist.view.DeviceListFragment;
import com.mobile.myeye.monitor.view.MonitorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The device list's jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListJobsTest {
    private static final String DOOR = "3b8f0a1c2d4e6f70", NVR = "7c21e9d0a5b34f18", GARAGE = "a0f4c3e2b1d09876",
            BELL = "5e6d7c8b9a0f1e2d", SHOP = "c4d5e6f708192a3b";
    private FragmentActivity activity;
    private DeviceListFragment page;

    @Before
    public void start() throws Exception {
        DialogHelper.setDialogShowing(false);
        activity = (FragmentActivity) AppStart.launch();
        page = (DeviceListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        idle();
    }

    /**
     * SystemClock.sleep moves the test clock forward 1 ms; the second idle then runs the posts
     * that came due.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        SystemClock.sleep(1);
        ShadowLooper.idleMainLooper();
    }

    private List<String> serials() {
        List<String> serials = new ArrayList<>();
        // The order follows page.deviceList, which is the order shown after any sort or search
        // filter.
        for (Object device : page.deviceList) serials.add(((SDBDeviceInfo) device).getSN());
        return serials;
    }

    /**
     * Gives -1 for a serial that is not listed; callers only pass listed serials.
     */
    private int position(String sn) {
        return serials().indexOf(sn);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static PlayInfo firstPlayInfo(Intent intent) {
        // The playInfos extra holds a list of PlayInfo; the first entry is the device or channel
        // that was opened.
        return ((List<PlayInfo>) intent.getSerializableExtra("playInfos")).get(0);
    }

    /** Clicks the first view under root whose text is the translation of key. */
    private static void click(View root, String key) {
        View view = find(root, FunSDK.TS(key));
        // The key is the assert message, so a failure names the label that was not found.
        assertNotNull(key, view);
        view.performClick();
        idle();
    }

    private static EditText field(View view, int index) {
        // Counts EditTexts in view order, so 0 is the first field under view and 1 the second.
        return views(view, EditText.class).get(index);
    }

    private static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** A tap on a control that ignores taps 500 ms after another. */
    private static void tap(View view) {
        // With lastClickTime at 0 the previous tap looks long past, so the 500 ms guard lets this
        // tap through.
        AppUtils.lastClickTime = 0;
        view.performClick();
        idle();
    }

    /** Taps the state mark of a device's row, which opens it (the 500 ms guard against double taps is let pass). */
    private void open(String sn) {
        AppUtils.lastClickTime = 0;
        // getGroupView builds a fresh row for the device with no view to reuse; clicking its play
        // mark acts as the shown row would.
        View row = page.listAdapter.getGroupView(position(sn), false, null, page.refreshListView);
        find(row, FunSDK.TS("TR_Play")).performClick();
        idle();
    }

    /** Taps a device's row in the list, or one of its channels (child 0 and up). */
    private void tapRow(String sn, int child) {
        ExpandableListView list = page.refreshListView;
        // A child below 0 selects the device row itself. The packed position is turned into a flat
        // one because performItemClick takes the flat index, and that index shifts when groups are
        // expanded.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(position(sn))
                : ExpandableListView.getPackedPositionForChild(position(sn), child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        idle();
    }

    /** Picks an item of the row menu of a device. */
    private void menu(String sn, int item) {
        View row = page.listAdapter.getGroupView(position(sn), false, null, page.refreshListView);
        // The row's menu opens as an alert dialog whose items are picked by index; in these tests
        // 0 edits, 1 renames, 2 deletes, 3 shares and 4 opens the settings.
        find(row, "⋮").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void mainPageShowsTheAccountsDevicesOnlineFirst() {
        // Online devices are listed before offline ones, which is why the garage comes last.
        assertEquals(List.of(DOOR, BELL, NVR, SHOP, GARAGE), serials());
        // A row's text is the name, a line break, the serial, three spaces and the translated
        // status.
        assertTrue(AppStart.visibleTexts(activity).contains("Front door\n" + DOOR + "   " + FunSDK.TS("TR_Online")));
    }

    @Test
    public void pullToRefreshShowsADeviceAddedElsewhere() {
        SDBDeviceInfo added = new SDBDeviceInfo();
        com.basic.BytesUtils.setString(added.st_0_Devmac, "0011223344556677");
        com.basic.BytesUtils.setString(added.st_1_Devname, "Porch");
        // The device is added only through the SDK, so only a refresh of the list can make it
        // appear.
        FunSDK.SysAddDevice(FunSDK.GetId(0, (msg, ex) -> 0), added, 0);
        long now = SystemClock.uptimeMillis();
        // A touch down at y 10 followed 50 ms later by a move to y 400 is a 390-pixel downward
        // pull, which starts the list's refresh.
        page.refreshListView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        page.refreshListView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        idle();
        assertTrue(serials().contains("0011223344556677"));
    }

    @Test
    public void searchMatchesNamesAndSerialsIgnoringCase() {
        page.searchButton.performClick();
        // The uppercase DOOR matches two devices and 7C21 matches the NVR's lowercase serial, so
        // names and serials are both matched ignoring case.
        page.searchInput.setText("DOOR");
        assertEquals(List.of(DOOR, BELL), serials());
        page.searchInput.setText("7C21");
        assertEquals(List.of(NVR), serials());
        // Back closes the search and all five devices return.
        activity.onBackPressed();
        assertEquals(5, serials().size());
    }

    @Test
    public void sortModesAndGridViewAreKept() {
        page.editToggleIcon.performClick();
        // Sorting by serial gives the serials in ascending string order.
        page.sortByMacCheck.performClick();
        assertEquals(List.of(DOOR, BELL, NVR, GARAGE, SHOP), serials());
        page.sortByUsageCheck.performClick();
        // Opening the NVR counts as one use; choosing usage sort again re-sorts the list with that
        // use, which puts the NVR first.
        open(NVR);
        page.sortByUsageCheck.performClick();
        assertEquals(NVR, serials().get(0));
        page.sortByOnlineCheck.performClick();
        // Sorting by online state puts the offline garage last, at index 4.
        assertEquals(GARAGE, serials().get(4));
        page.gridModeCheck.performClick();
        assertTrue(page.refreshListView.getExpandableListAdapter() instanceof DeviceGridAdapter);
        // recreate rebuilds the activity and its fragment, so page must be fetched again; the
        // chosen sort mode (read back as 1) and the grid adapter both survive the rebuild.
        activity.recreate();
        page = (DeviceListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(1, page.sortMode);
        assertTrue(page.refreshListView.getExpandableListAdapter() instanceof DeviceGridAdapter);
    }

    @Test
    public void customOrderIsSavedAndRestored() throws Exception {
        page.editToggleIcon.performClick();
        page.sortByCustomCheck.performClick();
        assertEquals(View.VISIBLE, page.dragRecyclerView.getVisibility());
        // Moving index 4 to 0 drags the garage, last in online order, to the top; saving the order
        // applies it.
        page.dragCallback.onMove(4, 0);
        page.saveOrderText.performClick();
        assertEquals(GARAGE, serials().get(0));
        // A second launch shows the garage first too, so the custom order is stored and not only
        // kept in memory.
        DeviceListFragment again = (DeviceListFragment) ((FragmentActivity) AppStart.launch()).getSupportFragmentManager().getFragments().get(0);
        idle();
        assertEquals(GARAGE, ((SDBDeviceInfo) again.deviceList.get(0)).getSN());
    }

    @Test
    public void opensLiveViewOfADeviceAChannelAndSeveralChannels() {
        open(DOOR);
        assertEquals(DOOR, firstPlayInfo(nextStarted()).getDevId());

        // With the local password set and the list refreshed, login succeeds, so tapping the row
        // expands its channels instead of asking for a password as in the login-error tests.
        FunSDK.DevSetLocalPwd(NVR, "admin", "1234");
        page.onRefresh();
        idle();
        tapRow(NVR, -1);
        assertTrue(page.refreshListView.isGroupExpanded(position(NVR)));
        // Child 2 is the third channel row, and its PlayInfo carries channel 2.
        tapRow(NVR, 2);
        Intent channel = nextStarted();
        assertEquals(2, firstPlayInfo(channel).getChannel());

        // Marking channels 1 and 3 in the adapter's selection map makes the preview button start
        // one monitor with two PlayInfos.
        page.listAdapter.getPlayInfoMap().get(NVR).getHashMap().put(1, true);
        page.listAdapter.getPlayInfoMap().get(NVR).getHashMap().put(3, true);
        page.previewButton.performClick();
        Intent preview = nextStarted();
        assertEquals(2, ((List<?>) preview.getSerializableExtra("playInfos")).size());
        MonitorActivity monitor = Robolectric.buildActivity(MonitorActivity.class, preview).setup().get();
        idle();
        assertTrue(AppStart.visibleTexts(monitor).contains("Warehouse NVR  CAM04\n" + FunSDK.TS("TR_Live")));
    }

    @Test
    public void renameRefusesAnEmptyNameEditSavesAndDeleteRemoves() {
        menu(DOOR, 1);
        Dialog rename = ShadowDialog.getLatestDialog();
        // A name of only a space counts as empty, so OK leaves the dialog open.
        field(content(rename), 0).setText(" ");
        click(content(rename), "OK");
        assertTrue(rename.isShowing());
        field(content(rename), 0).setText("Gate");
        click(content(rename), "OK");
        assertEquals("Gate", ((SDBDeviceInfo) page.deviceList.get(position(DOOR))).getDeviceName());

        menu(DOOR, 0);
        // The user name guest is refused and the edit panel stays open; admin saves and closes it,
        // and a refresh reads the new name back.
        page.userNameInput.setText("guest");
        page.saveButton.performClick();
        idle();
        assertEquals(View.VISIBLE, page.editPanel.getVisibility());
        page.userNameInput.setText("admin");
        page.deviceNameInput.setText("Gate 2");
        page.saveButton.performClick();
        idle();
        assertEquals(View.GONE, page.editPanel.getVisibility());
        page.onRefresh();
        idle();
        assertEquals("Gate 2", ((SDBDeviceInfo) page.deviceList.get(position(DOOR))).getDeviceName());

        menu(DOOR, 2);
        // Delete asks for confirmation; Yes removes the row.
        click(content(ShadowDialog.getLatestDialog()), "Yes");
        assertFalse(serials().contains(DOOR));
    }

    @Test
    public void addsThroughTheXRouteAndTheScanButton() {
        // tap resets the click guard, since the add button ignores taps that come soon after
        // another.
        tap(page.addDeviceButton);
        // The option text of the X-protocol route in the add dialog.
        click(content(ShadowDialog.getLatestDialog()), "پروتکل X — دوربین XMEye");
        Intent add = nextStarted();
        assertEquals(AddDeviceMenuActivity.class.getName(), add.getComponent().getClassName());
        AddDeviceMenuActivity screen = Robolectric.buildActivity(AddDeviceMenuActivity.class, add).setup().get();
        EditText serial = field(screen.getWindow().getDecorView(), 0);
        // 12-34 is not an accepted serial, so the field shows an error and the screen stays open.
        serial.setText("12-34");
        click(screen.getWindow().getDecorView(), "TR_Add");
        assertNotNull(serial.getError());
        assertFalse(screen.isFinishing());
        serial.setText("0011223344556677");
        click(screen.getWindow().getDecorView(), "TR_Add");
        // The add screen was built by hand, so its result is handed to the page under request code
        // 5 directly.
        page.onActivityResult(5, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertTrue(serials().contains("0011223344556677"));

        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        tap(page.scanButton);
        click(content(ShadowDialog.getLatestDialog()), "پروتکل X — دوربین XMEye");
        assertEquals("com.mobile.myeye.activity.ScanQRCodeActivity", nextStarted().getComponent().getClassName());
        // Request code 1 carries the scanned text in core_result: text that is not a code gives
        // the invalid-serial toast, and an already listed serial gives the device-exists message.
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("core_result", "not a code"));
        idle();
        assertEquals(FunSDK.TS("Invaild_SerialNum"), ShadowToast.getTextOfLatestToast());
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("core_result", NVR));
        idle();
        assertNotNull(find(content(ShadowDialog.getLatestDialog()), FunSDK.TS("Device") + ":" + NVR + " " + FunSDK.TS("TR_Device_Exist")));
    }

    @Test
    public void aScannedShareCodeNeedsAnAccountAndExpires() {
        // Seconds since the epoch; share embeds this value as shareTimes.
        long now = System.currentTimeMillis() / 1000L;
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("core_result", share(now)));
        idle();
        // A fresh code gives the toast that needs an account, while one stamped 3600 seconds
        // earlier is reported as expired, so expiry is checked before the account.
        assertEquals(FunSDK.TS("TR_Add_Shared_Dev_QrCode_For_Account"), ShadowToast.getTextOfLatestToast());
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("core_result", share(now - 3600)));
        idle();
        assertEquals(FunSDK.TS("TR_QRCode_Is_Expired"), ShadowToast.getTextOfLatestToast());
    }

    private static String share(long time) {
        // The share JSON, with an empty password, is encoded by EncGeneralDevInfo and passed as
        // the shareInfo parameter of the link.
        return "https://share.example/app?shareInfo=" + FunSDK.EncGeneralDevInfo("{\"devId\":\"0011223344556677\",\"userId\":\"20002\","
                + "\"loginName\":\"admin\",\"pwd\":\"\",\"shareTimes\":" + time + "}");
    }

    @Test
    public void sharesADeviceAsAQrImage() {
        menu(DOOR, 3);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing writes a JPEG named after the serial under picturePath before the chooser
        // starts.
        assertTrue(new java.io.File(com.mobile.myeye.MyEyeApplication.picturePath + DOOR + ".jpg").length() > 0);
    }

    @Test
    public void acceptsAnIncomingShare() {
        // The shop is an incoming share: opening it first asks to accept or reject, and only after
        // accepting does opening start live view.
        open(SHOP);
        click(content(ShadowDialog.getLatestDialog()), "TR_Accpet");
        assertEquals(FunSDK.TS("TR_Accpet_Share_S"), ShadowToast.getTextOfLatestToast());
        open(SHOP);
        assertEquals(SHOP, firstPlayInfo(nextStarted()).getDevId());
    }

    @Test
    public void rejectsAnIncomingShare() {
        open(SHOP);
        click(content(ShadowDialog.getLatestDialog()), "TR_Reject");
        assertEquals(FunSDK.TS("TR_Reject_Share_S"), ShadowToast.getTextOfLatestToast());
        open(SHOP);
        // After a reject, opening the shop shows the cannot-access message instead of live view.
        assertTrue(find(content(ShadowDialog.getLatestDialog()), FunSDK.TS("TR_Dev_Share_Reject_Can_Not_Access")) != null);
    }

    @Test
    public void opensTheDeviceSettings() {
        menu(DOOR, 4);
        Intent settings = nextStarted();
        assertEquals(DevMenuSettingActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is started with jump tag 1 and shows the device's name and serial.
        assertEquals(1, settings.getIntExtra("setting_page_jump_tag", 0));
        DevMenuSettingActivity screen = Robolectric.buildActivity(DevMenuSettingActivity.class, settings).setup().get();
        assertTrue(AppStart.visibleTexts(screen).stream().anyMatch(text -> text.startsWith("Front door\n" + DOOR)));
    }

    @Test
    public void wakesASleepingDeviceAndOpensIt() {
        // Opening the sleeping bell wakes it: its state then reads 1 and live view starts.
        open(BELL);
        assertEquals(1, FunSDK.DevGetState(BELL));
        assertEquals(BELL, firstPlayInfo(nextStarted()).getDevId());
    }

    @Test
    public void aLoginErrorAsksForThePasswordAndRetries() {
        // With no local password stored, the NVR's login fails and a password dialog appears; its
        // second field takes the password, and OK stores it and retries, which expands the row.
        tapRow(NVR, -1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        field(content(dialog), 1).setText("1234");
        click(content(dialog), "OK");
        assertTrue(page.refreshListView.isGroupExpanded(position(NVR)));
        assertEquals("1234", FunSDK.DevGetLocalPwd(NVR));
    }

    @Test
    public void aLoginErrorOffersToFindThePassword() {
        tapRow(NVR, -1);
        // The same login-error dialog's find-password button starts the reset screen with the
        // serial under DevSN.
        click(content(ShadowDialog.getLatestDialog()), "find_pass");
        Intent reset = nextStarted();
        assertEquals("com.mobile.myeye.activity.RetrievePasswordActivity", reset.getComponent().getClassName());
        assertEquals(NVR, reset.getStringExtra("DevSN"));
    }
}

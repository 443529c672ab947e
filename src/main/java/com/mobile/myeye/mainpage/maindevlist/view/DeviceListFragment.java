/*
 * Runs the device-list page: it shows the account's devices in a pull-to-refresh expandable list,
 * as rows or as a grid, and turns taps into wake-ups, channel loads and live monitor screens. One
 * deviceList object is shared by the list, grid and drag adapters and by DevicePresenterImpl, so
 * it is changed in place, and AccountInfo's account-wide list is sorted and edited alongside it.
 * The presenter does the loading, saving, adding and deleting, and answers through the
 * DeviceListView callbacks. ShareRequestHandler and ShareManager report share requests and
 * shared-device adds. createContentView binds the views, builds wakeUpManager and wires the
 * listeners before initData, which needs shareRequestHandler to exist already; the EventBus
 * registration made there is undone in onDestroy.
 */
package com.mobile.myeye.mainpage.maindevlist.view;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import aas.p6s.P6SListInjector;
import aas.p6s.P6SRouter;

import account.AccountInfo;

import adlistener.BannerAdListener;

import ads.AdConfig;
import ads.BannerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import callback.DeviceListCallback;
import callback.DeviceSettingCallback;

import com.basic.BytesUtils;
import com.lib.FunSDK;
import com.lib.IFunSDKResult;
import com.lib.Mps.MpsClient;
import com.lib.MsgContent;
import com.lib.bean.PlayInformation;
import com.lib.bean.devlist.EventBusDevListUpdateInfo;
import com.lib.entity.PlayInfo;
import com.lib.entity.PushDeviceInfo;
import com.lib.entity.UseFrequency;
import com.lib.entity.WiFiDevice;
import com.lib.sdk.bean.share.DevShareQrCodeInfo;
import com.lib.sdk.bean.share.OtherShareDevUserBean;
import com.lib.sdk.entity.SDBDeviceInfo;
import com.lib.sdk.entity.SDK_ChannelNameConfigAll;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;
import com.mobile.myeye.MyEyeApplication;
import com.mobile.myeye.activity.RetrievePasswordActivity;
import com.mobile.myeye.activity.share.view.ShareDevSetPermissionActivity;
import com.mobile.myeye.activity.share.view.UserQueryActivity;
import com.mobile.myeye.adapter.DeviceListRecyclerAdapter;
import com.mobile.myeye.base.BaseActivity;
import com.mobile.myeye.data.ShareDevPermission;
import com.mobile.myeye.device.menu.view.DevMenuSettingActivity;
import com.mobile.myeye.dialog.DevQrCodeDlg;
import com.mobile.myeye.fragment.BasePermissionFragment;
import com.mobile.myeye.monitor.view.MonitorActivity;
import com.mobile.myeye.service.push.PushService;
import com.mobile.myeye.view.PullToRefreshExpandableListView;
import com.mobile.myeye.view.sweetAlert.SweetAlertDialog;
import com.mobile.myeye.widget.DragRecyclerView;
import com.ui.controls.dialog.ProgressDialogHelper;
import com.xm.device.idr.entity.CallBack;
import com.xm.device.idr.entity.IDRStateResult;
import com.xm.device.idr.entity.WeakUp;

import app.dialog.ErrorManager;
import app.dialog.LoadingDialogHelper;

import contract.DeviceListView;
import contract.DevicePresenter;

import deviceevent.AddDeviceEvent;
import deviceevent.DeleteDeviceEvent;

import wakeup.DeviceAlarmHelper;

import devicetype.DeviceTypeChecker;

import app.dialog.DialogHelper;
import dialog.RenameDialog;

import helper.ClickLimiter;
import helper.DeviceSafetyChecker;
import helper.ShareRequestHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import navigation.PageNavigator;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import presenter.DevicePresenterImpl;

import refresh.DeviceRefresher;

import result.ShareResultEvent;

import shareevent.ShareActionEvent;

import sharing.ShareManager;

import utils.LocaleStore;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import app.util.AppUtils;
import util.DeviceSupportChecker;
import util.FeatureSwitch;
import util.FileCacheHelper;
import app.util.PreferenceHelper;
import util.StringHelper;

import wakeup.WakeUpManager;

public class DeviceListFragment extends BasePermissionFragment implements View.OnClickListener, DeviceListView,
        PullToRefreshExpandableListView.RefreshListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, DeviceSettingCallback, DeviceListCallback,
        ShareRequestHandler.Listener, ShareManager.Listener {
    public ImageView cancelSearchIcon;
    public LinearLayout bottomBar;
    public TextView deviceCountText;
    public CheckedTextView sortByMacCheck;
    public CheckedTextView sortByOnlineCheck;
    public CheckedTextView sortByCustomCheck;
    public CheckedTextView sortByUsageCheck;
    public LinearLayout editPanel;
    public TextView editTitleText;
    public EditText deviceNameInput;
    public EditText userNameInput;
    public EditText passwordInput;
    public Button saveButton;
    public Button cancelEditButton;
    /**
     * Built in initData over deviceList. It carries out the device operations and answers through
     * this fragment's DeviceListView callbacks, such as onChannelLoaded, onSaveDeviceResult and
     * onDeleteResult.
     */
    public DevicePresenter devicePresenter;
    /**
     * The shown devices, which may be a search-filtered subset of AccountInfo's list. The same
     * object is given to listAdapter, gridAdapter, recyclerAdapter and the presenter, so every
     * change is made with clear, add or remove rather than by assigning a new list. Indexes into
     * it are the group positions of refreshListView.
     */
    public List deviceList;
    /**
     * Serials in the user's custom order, read from the file cache under userKey and rewritten by
     * saveDeviceOrder. DeviceComparator uses a serial's index here in sort mode 2; while this is
     * null, getCustomOrderIndex returns -1 for every device.
     */
    public List customOrderList;
    public DeviceListAdapter listAdapter;
    public DeviceListRecyclerAdapter recyclerAdapter;
    /**
     * Set when a tap must open the monitor as soon as channels arrive. onChannelLoaded opens it
     * unless MonitorActivity is running and then clears the flag; a failed load also clears it.
     */
    public boolean waitingForMonitor;
    /**
     * Time in milliseconds of the last pull-to-refresh that reached the presenter; onRefresh drops
     * pulls that come within 8000 ms of it.
     */
    public long lastRefreshTime;
    /**
     * The delete confirmation dialog, kept after the user confirms so that onDeleteResult can turn
     * it from a progress dialog into a success or error one.
     */
    public SweetAlertDialog deleteDialog;
    /**
     * Device being renamed or edited. editPosition holds its index in deviceList, and both are
     * passed to presenter.saveDevice.
     */
    public SDBDeviceInfo editingDevice;
    /**
     * Device built from the scanned code in onActivityResult and handed to presenter.addDevice.
     * onAddDeviceResult reads it again, so it must stay unchanged until that callback.
     */
    public SDBDeviceInfo newDevice;
    public int editPosition;
    /**
     * True once a drag has moved any row in the sort panel. Saving the order writes it only when
     * this is set, and leaving the panel clears it.
     */
    public boolean orderChanged;
    /**
     * File-cache key of customOrderList: the stored "user_username", or, when that is empty, the
     * stored "user_id" int as text, which is "-1" if it was never stored.
     */
    public String userKey;
    public AlertDialog detailDialog;
    /**
     * onRefreshResult builds this only while it is null and never resets it, so one fragment
     * instance shows the notification prompt at most once.
     */
    public SweetAlertDialog notificationDialog;
    public ShareRequestHandler shareRequestHandler;
    public ShareManager shareManager;
    public FrameLayout adContainer;
    public AdConfig adConfig;
    /**
     * Created lazily by loadBannerAd and reused for later loads.
     */
    public BannerAd m_banner_Ad;
    public ImageView scanButton;
    public TextView editToggleText;
    public ImageView editToggleIcon;
    public TextView scanText;
    public ImageView searchButton;
    public DeviceGridAdapter gridAdapter;
    /**
     * Height in dp of a device's tile in the grid view, handed to DeviceGridAdapter.
     */
    public int adapterExtra = 160;
    public ImageView addDeviceButton;
    public CheckedTextView gridModeCheck;
    public RelativeLayout searchBar;
    public CheckedTextView listModeCheck;
    public ImageView closeSearchButton;
    /**
     * Tracks wake-up state for devices whose type needs waking. It is built in initWakeUpManager
     * with their serials and extended with registerDevice as such devices are added or changed.
     */
    public WakeUpManager wakeUpManager;
    public EditText searchInput;
    /**
     * Device picked for sharing. shareDeviceQrCode and openSharePermission read it, so
     * onSharePermissionRequest sets it before calling either.
     */
    public SDBDeviceInfo pendingShareDevice;
    public RelativeLayout addDeviceLayout;
    /**
     * Share details that the presenter parsed from the last scanned code; onShareResult fills
     * sharedUserBean from it after a shared add succeeds.
     */
    public DevShareQrCodeInfo qrCodeInfo;
    public RelativeLayout deviceListLayout;
    public OtherShareDevUserBean sharedUserBean;
    public PullToRefreshExpandableListView refreshListView;
    public Button previewButton;
    public RelativeLayout sortPanel;
    public TextView finishSortText;
    public TextView saveOrderText;
    public DragRecyclerView dragRecyclerView;
    /**
     * 0 sorts by serial, 1 puts online devices first and then sorts by serial, 2 follows
     * customOrderList, and 3 puts the most used first. The value is stored under "Sort_mode" and
     * read by DeviceComparator at every comparison.
     */
    public int sortMode = 1;
    /**
     * 4 shows listAdapter in refreshListView and 5 shows gridAdapter. initData overwrites this
     * from "dev_list_show_type", with 4 as the default.
     */
    public int showType = 5;
    /**
     * Reorders deviceList while rows are dragged in the sort panel; swipes do nothing.
     */
    public DragRecyclerView.OnItemDragCallBack dragCallback = new DragRecyclerView.OnItemDragCallBack() {
        @Override
        public void onSwiped(int pos) {

        }

        @Override
        public boolean onMove(int from, int to) {
            // Removes and then inserts at the target index. On [A, B, C], a move from 0 to 2
            // removes A, leaving [B, C], and inserts it at 2, giving [B, C, A]. The shared list
            // changes at once, so the other adapters see the new order too.
            SDBDeviceInfo movedDevice = (SDBDeviceInfo) deviceList.get(from);
            deviceList.remove(from);
            deviceList.add(to, movedDevice);
            recyclerAdapter.notifyItemMoved(from, to);
            // Marks the order as unsaved so that a click on saveOrderText writes it with
            // saveDeviceOrder.
            orderChanged = true;
            return true;
        }
    };
    /**
     * Runs on the main looper because it shows toasts and dialogs. message.obj must be a
     * RetrievePasswordActivity.NotifyInfo, and an invalid serial in it stops with a toast before
     * what is read.
     */
    public Handler codeMessageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            RetrievePasswordActivity.NotifyInfo info = (RetrievePasswordActivity.NotifyInfo) message.obj;
            if (AppUtils.isInvalidText(info.getSn())) {
                Toast.makeText(activity, FunSDK.TS("TR_Invalid_QR_Code"), Toast.LENGTH_LONG).show();
                return;
            }
            // what 0 and 1 show the same toast with the contact the code went to, 2 shows the
            // contact text in a dialog, 3 reports that getting the code failed, and other values
            // do nothing.
            switch (message.what) {
                case 0:
                    Toast.makeText(activity, FunSDK.TS("code_send_to") + info.getNotifyContact() + "  " + FunSDK.TS("pls_check"), Toast.LENGTH_LONG).show();
                    return;
                case 1:
                    Toast.makeText(activity, FunSDK.TS("code_send_to") + info.getNotifyContact() + "  " + FunSDK.TS("pls_check"), Toast.LENGTH_LONG).show();
                    return;
                case 2:
                    SweetAlertDialog dialog = new SweetAlertDialog(activity).setTitleText(FunSDK.TS("code")).setConfirmText(FunSDK.TS("OK")).setContentText(info.getNotifyContact()).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                    dialog.setCancelable(true);
                    dialog.show();
                    return;
                case 3:
                    Toast.makeText(activity, FunSDK.TS("TR_Get_Code_Failed"), Toast.LENGTH_LONG).show();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Filters deviceList by name or serial on each change of searchInput. Text that is empty after
     * trimming puts every account device back.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int i, int i1, int i2) {
            if (text.toString().trim().length() != 0) {
                List<SDBDeviceInfo> filterList = new ArrayList<>();
                // Matching runs over AccountInfo's full list rather than deviceList, so deleting
                // letters widens the result again instead of filtering a list that is already
                // filtered.
                for (int j = 0; j < AccountInfo.getInstance().getDeviceList().size(); j++) {
                    SDBDeviceInfo device = (SDBDeviceInfo) AccountInfo.getInstance().getDeviceList().get(j);
                    // Names and serials are lowercased before comparing with the lowercased text, so
                    // both matches ignore case.
                    String searchKey = text.toString().toLowerCase();
                    if (BytesUtils.bytesToString(device.st_1_Devname).toLowerCase().contains(searchKey) ||
                            BytesUtils.bytesToString(device.st_0_Devmac).toLowerCase().contains(searchKey)) {
                        // Matches start collapsed because their group positions change with the
                        // new list.
                        device.isGroupExpanded = false;
                        filterList.add(device);
                    }
                }
                // Cleared and refilled in place so that the adapters and the presenter, which hold
                // this object, see the result.
                deviceList.clear();
                deviceList.addAll(filterList);
            } else {
                deviceList.clear();
                deviceList.addAll(AccountInfo.getInstance().getDeviceList());
            }
            updatePreviewButton();
            // Reapplies expansion by position, because rows now sit at other indexes.
            refreshSortedList();
        }

        @Override
        public void afterTextChanged(Editable canEdit) {

        }

        @Override
        public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

        }
    };
    /**
     * Gives the list and grid adapters the wake-up state of a serial, or 0 before wakeUpManager
     * exists.
     */
    public DeviceListAdapter.PlayStateProvider playStateProvider = new DeviceListAdapter.PlayStateProvider() {
        @Override
        public int getState(String sn) {
            return wakeUpManager == null ? 0 : wakeUpManager.getWakeUpState(sn);
        }
    };

    /**
     * Stops PushService and starts it again with pushFlag false. startService can throw on newer
     * Android when the app may not start a background service, so the exception is caught and
     * printed.
     */
    private void restartPushService() {
        Intent intent = new Intent(activity, PushService.class);
        activity.stopService(intent);
        intent.putExtra("pushFlag", false);
        try {
            activity.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads saved settings, builds the three adapters on one shared deviceList, creates the
     * presenter, and starts the first refresh and the share request handler. It needs the views
     * from bindViews and shareRequestHandler from initRequestHandler.
     */
    private void initData() {
        this.userKey = PreferenceHelper.getInstance(activity).getString("user_username", "");
        if (TextUtils.isEmpty(this.userKey)) {
            this.userKey = "" + PreferenceHelper.getInstance(activity).getInt("user_id", -1);
        }
        // The stored custom order for this user, which DeviceComparator reads when sortMode is 2.
        this.customOrderList = (List) FileCacheHelper.readObject(activity, this.userKey);
        this.sortMode = PreferenceHelper.getInstance(getContext()).getInt("Sort_mode", 1);
        this.showType = PreferenceHelper.getInstance(getContext()).getInt("dev_list_show_type", 4);
        // A new list filled from the account list, so that search filtering can shrink it without
        // touching AccountInfo.
        this.deviceList = new ArrayList<>();
        this.deviceList.addAll(AccountInfo.getInstance().getDeviceList());
        this.recyclerAdapter = new DeviceListRecyclerAdapter(this.activity, this.deviceList);
        this.dragRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        this.dragRecyclerView.addItemDecoration(new DividerItemDecoration(this.activity, DividerItemDecoration.VERTICAL));
        this.dragRecyclerView.setAdapter(this.recyclerAdapter);
        // Drags in the sort panel go to dragCallback, which moves items in deviceList.
        this.dragRecyclerView.setOnItemDragCallBackListener(this.dragCallback);
        this.listAdapter = new DeviceListAdapter(getContext(), this.deviceList, this, true);
        // Both adapters read play state through the same provider, so a row and a grid tile show
        // the same wake-up state.
        this.listAdapter.setPlayStateProvider(this.playStateProvider);
        this.gridAdapter = new DeviceGridAdapter(getContext(), this.deviceList, this, true, this.adapterExtra);
        this.gridAdapter.setPlayStateProvider(this.playStateProvider);
        // 4 shows rows; any other value shows the grid.
        if (this.showType == 4) {
            this.refreshListView.setAdapter(this.listAdapter);
        } else {
            this.refreshListView.setAdapter(this.gridAdapter);
        }
        this.refreshListView.setGroupIndicator(null);
        this.refreshListView.setPullLoadEnable(false);
        this.refreshListView.setPullRefreshEnable(true);
        // The presenter gets the same list object, so devices it adds or removes appear in every
        // adapter.
        this.devicePresenter = new DevicePresenterImpl(this, this.deviceList);
        this.devicePresenter.setView(this);
        LoadingDialogHelper.init(getActivity());
        this.devicePresenter.refreshDevices();
        LoadingDialogHelper.show(FunSDK.TS("Waiting2"));
        // Closes the loading dialog after a delay that grows with the device count
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The dialog stays 100 ms per device, capped at 8000 ms: 25 devices give 2500
                    // ms and 120 devices give 8000 ms. The sleep runs on the new thread, so the UI
                    // thread is not held.
                    Thread.sleep(Math.min(deviceList.size() * 100, 8000));
                    LoadingDialogHelper.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // The fragment receives both share requests and shared-device news from the handler, and
        // start is called only after both listeners are set.
        this.shareRequestHandler.setRequestListener(this);
        this.shareRequestHandler.setSharedDeviceListener(this);
        this.shareRequestHandler.start();
        // ShareManager reports shared-device adds to onShareResult.
        this.shareManager = new ShareManager(this.activity, this);
    }

    /**
     * Every view click goes to onClick, which tells the views apart by id. Pulls, group taps and
     * child taps go to onRefresh, onGroupClick and onChildClick.
     */
    private void bindListeners() {
        this.scanButton.setOnClickListener(this);
        this.editToggleText.setOnClickListener(this);
        this.editToggleIcon.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        this.addDeviceButton.setOnClickListener(this);
        this.closeSearchButton.setOnClickListener(this);
        // Each edit of searchInput filters deviceList again through searchWatcher.
        this.searchInput.addTextChangedListener(this.searchWatcher);
        this.refreshListView.setXListViewListener(this);
        this.refreshListView.setOnGroupClickListener(this);
        this.refreshListView.setOnChildClickListener(this);
        this.previewButton.setOnClickListener(this);
        this.finishSortText.setOnClickListener(this);
        this.saveOrderText.setOnClickListener(this);
        this.cancelSearchIcon.setOnClickListener(this);
        this.sortByMacCheck.setOnClickListener(this);
        this.sortByOnlineCheck.setOnClickListener(this);
        this.sortByCustomCheck.setOnClickListener(this);
        this.sortByUsageCheck.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.cancelEditButton.setOnClickListener(this);
        this.scanText.setOnClickListener(this);
        this.gridModeCheck.setOnClickListener(this);
        this.listModeCheck.setOnClickListener(this);
        this.addDeviceLayout.setOnClickListener(this);
    }

    /**
     * Looks up every view of the layout inflated in createContentView. onClick switches on these
     * same ids, so an id changed here must change there too.
     */
    private void bindViews(View view) {
        this.scanButton = (ImageView) view.findViewById(2131363151);
        this.editToggleText = (TextView) view.findViewById(2131364894);
        this.editToggleIcon = (ImageView) view.findViewById(2131363155);
        this.searchButton = (ImageView) view.findViewById(2131363152);
        this.addDeviceButton = (ImageView) view.findViewById(2131363149);
        this.searchBar = (RelativeLayout) view.findViewById(2131364052);
        this.closeSearchButton = (ImageView) view.findViewById(2131363153);
        this.searchInput = (EditText) view.findViewById(2131362604);
        this.addDeviceLayout = (RelativeLayout) view.findViewById(2131363986);
        this.deviceListLayout = (RelativeLayout) view.findViewById(2131363991);
        this.refreshListView = (PullToRefreshExpandableListView) view.findViewById(2131361805);
        this.previewButton = (Button) view.findViewById(2131362270);
        this.sortPanel = (RelativeLayout) view.findViewById(2131364057);
        this.finishSortText = (TextView) view.findViewById(2131365066);
        this.saveOrderText = (TextView) view.findViewById(2131365067);
        this.dragRecyclerView = (DragRecyclerView) view.findViewById(2131362535);
        this.cancelSearchIcon = (ImageView) view.findViewById(2131363154);
        this.bottomBar = (LinearLayout) view.findViewById(2131363449);
        this.deviceCountText = (TextView) view.findViewById(2131364901);
        this.sortByMacCheck = (CheckedTextView) view.findViewById(2131362418);
        this.sortByOnlineCheck = (CheckedTextView) view.findViewById(2131362417);
        this.sortByCustomCheck = (CheckedTextView) view.findViewById(2131362420);
        this.sortByUsageCheck = (CheckedTextView) view.findViewById(2131362419);
        this.editPanel = (LinearLayout) view.findViewById(2131363383);
        this.editTitleText = (TextView) view.findViewById(2131364946);
        this.deviceNameInput = (EditText) view.findViewById(2131362617);
        this.userNameInput = (EditText) view.findViewById(2131362631);
        this.passwordInput = (EditText) view.findViewById(2131362619);
        this.cancelEditButton = (Button) view.findViewById(2131362205);
        this.saveButton = (Button) view.findViewById(2131362213);
        this.scanText = (TextView) view.findViewById(2131365002);
        this.gridModeCheck = (CheckedTextView) view.findViewById(2131362414);
        this.listModeCheck = (CheckedTextView) view.findViewById(2131362415);
    }

    /**
     * Posts the account's pending push object on the default EventBus and then clears it, so later
     * calls do not post it again. postPendingPush schedules this only when the object is non-null.
     */
    public static void notifyDeviceListChanged() {
        EventBus.getDefault().post(AccountInfo.getInstance().getPendingPush());
        AccountInfo.getInstance().setPendingPush(null);
    }

    /**
     * Result of presenter.addDevice for newDevice, which onActivityResult set. On failure what,
     * result and name go to ErrorManager, except that result values FunSDK.ERR_EXIST and -99992 are
     * handled as an already-added device.
     */
    @Override
    public void onAddDeviceResult(boolean success, int what, int result, String name) {
        // Closes the loading dialog opened by onActivityResult, whatever the outcome.
        LoadingDialogHelper.dismiss();
        if (success) {
            Toast.makeText(getActivity(), newDevice.getDeviceName() + FunSDK.TS("Add_dev_s"), Toast.LENGTH_SHORT).show();
            // The new device goes to the end of both deviceList and the account list and gets a
            // PlayInformation entry under its serial, which getCheckedPlayInfos and
            // findDefaultLoginDevName look up for every device.
            this.deviceList.add(this.newDevice);
            this.listAdapter.getPlayInfoMap().put(BytesUtils.bytesToString(this.newDevice.st_0_Devmac), new PlayInformation(BytesUtils.bytesToString(this.newDevice.st_0_Devmac)));
            AccountInfo.getInstance().getDeviceList().add(this.newDevice);
            // Wake-up devices are added to wakeUpManager so that taps on them can be answered.
            if (DeviceTypeChecker.isWakeUpType(newDevice.st_7_nType)) {
                wakeUpManager.registerDevice(newDevice.getSN());
            }
            refreshDeviceViews();
            // The index passed is size - 1 because the device was just appended.
            this.devicePresenter.notifyDeviceChanged(this.newDevice.getSN(), this.deviceList.size() - 1);
            return;
        }
        if (result == FunSDK.ERR_EXIST || result == -99992) {
            new SweetAlertDialog(activity).setTitleText(FunSDK.TS("Warm_prompt")).setContentText(FunSDK.TS("Device") + ":" + newDevice.getSN() + " " + FunSDK.TS("TR_Device_Exist")).setConfirmText(FunSDK.TS("OK")).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            }).show();
            // For a serial that already exists, the scanned name and login are copied into the
            // matching entry in deviceList, and that entry is saved at its own index. When
            // deviceList has no such serial, nothing is saved.
            SDBDeviceInfo sdbDeviceInfo = null;
            int deviceIndex = 0;
            for (int i3 = 0; i3 < this.deviceList.size(); i3++) {
                if (((SDBDeviceInfo) this.deviceList.get(i3)).getSN().equals(this.newDevice.getSN())) {
                    sdbDeviceInfo = (SDBDeviceInfo) this.deviceList.get(i3);
                    BytesUtils.copyBytes(sdbDeviceInfo.st_1_Devname, this.newDevice.st_1_Devname);
                    BytesUtils.copyBytes(sdbDeviceInfo.st_4_loginName, this.newDevice.st_4_loginName);
                    BytesUtils.copyBytes(sdbDeviceInfo.st_5_loginPsw, this.newDevice.st_5_loginPsw);
                    deviceIndex = i3;
                    break;
                }
            }
            if (sdbDeviceInfo != null) {
                this.devicePresenter.saveDevice(sdbDeviceInfo, deviceIndex);
            }
            return;
        }
        ErrorManager.getInstance().showError(what, result, name, false);
    }

    @Override
    public void onDeviceSetting(String sn) {
        // Unknown serials are ignored.
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        if (device == null) {
            return;
        }
        // DevMenuSettingActivity shows the account's current device.
        AccountInfo.getInstance().currentDevId = sn;
        // A wake-up device with wake-up enabled for its serial is woken before settings open. With
        // wake-up disabled, or for other device types, the settings page opens at once.
        if (DeviceTypeChecker.isWakeUpType(device.st_7_nType)) {
            if (DeviceAlarmHelper.isWakeUpEnabled(sn)) {
                // onStartWakeUp shows the loading dialog and every other callback closes it. Only
                // an Integer result of 1 opens settings; any other result, an error or a failure
                // shows the cannot-wake toast.
                wakeUpManager.wakeUp(sn, new CallBack() {
                    @Override
                    public void onError(Message message, MsgContent msgContent) {
                        Toast.makeText(DeviceListFragment.this.getContext().getApplicationContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                        DeviceListFragment.this.showLoading(false);
                    }

                    @Override
                    public void onFail(int errId) {
                        Toast.makeText(DeviceListFragment.this.getContext().getApplicationContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                        DeviceListFragment.this.showLoading(false);
                    }

                    @Override
                    public void onStartWakeUp() {
                        LoadingDialogHelper.show(FunSDK.TS("Waiting2"));
                    }

                    @Override
                    public void onSuccess(Object o) {
                        DeviceListFragment.this.showLoading(false);
                        if (o instanceof Integer) {
                            if (((Integer) o).intValue() == 1) {
                                Intent intent = new Intent(DeviceListFragment.this.getActivity(), DevMenuSettingActivity.class);
                                intent.putExtra("setting_page_jump_tag", 1);
                                DeviceListFragment.this.startActivity(intent);
                            } else {
                                Toast.makeText(DeviceListFragment.this.getContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(DeviceListFragment.this.getContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return;
            }
            Intent intent = new Intent(getActivity(), DevMenuSettingActivity.class);
            intent.putExtra("setting_page_jump_tag", 1);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(getActivity(), DevMenuSettingActivity.class);
        intent.putExtra("setting_page_jump_tag", 1);
        startActivity(intent);
    }

    /**
     * On API 28 and below the storage permission is asked for first, and a grant comes back
     * through onPermissionGranted to shareDeviceQrCode. Newer systems go straight to it.
     */
    public final void checkStoragePermission() {
        if (Build.VERSION.SDK_INT <= 28) {
            requestPermission(FunSDK.TS("TR_No_Permission_WRITE_EXTERNAL_STORAGE"), "android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            shareDeviceQrCode();
        }
    }

    /**
     * Makes a QR image that carries the pending device's encrypted login and offers it through the
     * system share sheet. Returns early when no device is pending.
     */
    public final void shareDeviceQrCode() {
        if (this.pendingShareDevice == null) {
            return;
        }
        // The payload holds the serial, type, stored local password and login name, the share time
        // in seconds and the account's user id. FunSDK.EncGeneralDevInfo encrypts it as a whole
        // before it goes into the code.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("devId", this.pendingShareDevice.getSN());
            jSONObject.put("devType", this.pendingShareDevice.st_7_nType);
            jSONObject.put("pwd", FunSDK.DevGetLocalPwd(this.pendingShareDevice.getSN()));
            // Whole seconds: 12345678 ms becomes 12345, because long division drops the remainder.
            jSONObject.put("shareTimes", System.currentTimeMillis() / 1000L);
            jSONObject.put("userId", FunSDK.GetFunStrAttr(12));
            jSONObject.put("loginName", FunSDK.DevGetLocalUserName(this.pendingShareDevice.getSN()));
        } catch (JSONException e) {
            // A JSONException leaves out the field that failed and any after it; the rest is still
            // encrypted and shared.
            e.printStackTrace();
        }
        String enc = FunSDK.EncGeneralDevInfo(jSONObject.toString());
        Hashtable hashtable = new Hashtable<>();
        // The hint table asks the QR writer for UTF-8 text, and AppUtils.createQrCode draws the
        // code at 800 pixels.
        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        try {
            Bitmap createQrCode = AppUtils.createQrCode("https://share.example/app?shareInfo=" + enc, 800, hashtable);
            // The image is written as a full-quality JPEG named after the serial under
            // MyEyeApplication.picturePath. FileOutputStream truncates, so an earlier share of the
            // same device is overwritten.
            File file = new File(MyEyeApplication.picturePath + this.pendingShareDevice.getSN() + ".jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            createQrCode.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            Uri parse;
            try {
                // The gallery insert returns a content URI that other apps can read. If it throws
                // FileNotFoundException, or stores nothing and returns null, the file goes through
                // this package's ".fileprovider" authority instead.
                String stored = MediaStore.Images.Media.insertImage(this.activity.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                if (stored == null) {
                    throw new FileNotFoundException(file.getName());
                }
                parse = Uri.parse(stored);
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                parse = FileProvider.getUriForFile(this.activity, LocaleStore.getPackageName(this.activity) + ".fileprovider", file);
                // A FileProvider URI needs the read grant so that the receiving app may open it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra("android.intent.extra.STREAM", parse);
            intent.putExtra("android.intent.extra.SUBJECT", FunSDK.TS("Share_Device"));
        } catch (WriterException | IOException e3) {
            // If the bitmap or the file cannot be made, the chooser below still opens, without an
            // image attached.
            e3.printStackTrace();
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.startActivity(Intent.createChooser(intent, FunSDK.TS("Share_Device")));
    }

    /**
     * Rows of wake-up devices go through wakeUpDevice, with 0 as the position used by its error
     * handling. Other rows load channels with both flags true, and the answer arrives in
     * onChannelLoaded.
     */
    @Override
    public void onDeviceRowClick(int position, String sn) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        if (DeviceTypeChecker.isWakeUpType(device.st_7_nType)) {
            wakeUpDevice(device.getSN(), 0);
        } else {
            this.devicePresenter.loadChannels(device, true, true);
        }
    }

    /**
     * hashCode identifies the device whose channels were loaded; a device no longer in deviceList
     * is ignored.
     */
    @Override
    public void onChannelLoaded(boolean success, boolean openDirectly, int hashCode) {
        if (success) {
            int index = -1;
            for (int i = 0; i < this.deviceList.size(); i++) {
                if (((SDBDeviceInfo) this.deviceList.get(i)).getHashCode() == hashCode) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }
            boolean monitorRunning = ((MyEyeApplication) activity.getApplication()).isActivityRunning(MonitorActivity.class);
            // A tap that iconClick left waiting opens channel 0 unless MonitorActivity is already
            // running. The flag is cleared either way, and the group is not expanded in this case.
            if (this.waitingForMonitor) {
                if (!monitorRunning) {
                    openMonitor(index, 0, false);
                }
                this.waitingForMonitor = false;
                return;
            }
            refreshDeviceViews();
            if (this.refreshListView != null) {
                SDBDeviceInfo device = (SDBDeviceInfo) this.deviceList.get(index);
                // The channel cache is a HashMap from serial to SDK_ChannelNameConfigAll; anything
                // else read back counts as no cache.
                Serializable serializable = FileCacheHelper.readObject(getContext(), "ChannelFile");
                HashMap hashMap;
                if (serializable instanceof HashMap) {
                    hashMap = (HashMap) serializable;
                } else {
                    hashMap = null;
                }
                // A cached single-channel device opens its only channel when the page is visible,
                // the caller asked for it and no monitor is running. Without a single cached
                // channel, or when the page is hidden, the group is expanded so the user can pick
                // a channel.
                if (hashMap != null && hashMap.get(BytesUtils.bytesToString(device.st_0_Devmac)) != null
                        && ((SDK_ChannelNameConfigAll) hashMap.get(BytesUtils.bytesToString(device.st_0_Devmac))).nChnCount == 1
                        && getUserVisibleHint()) {
                    if (openDirectly && !monitorRunning) {
                        openMonitor(index, 0, false);
                    }
                } else {
                    device.isGroupExpanded = true;
                    this.refreshListView.expandGroup(index);
                }
            }
        } else if (this.waitingForMonitor) {
            this.waitingForMonitor = false;
        }
        // Both adapters are notified even on failure, so the rows show the latest state.
        this.listAdapter.notifyDataSetChanged();
        this.gridAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the dialog that offline devices and onDetailRequested bring up, with one button that
     * closes it.
     */
    public void showDetailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        View inflate = View.inflate(this.activity, 2131558852, null);
        BaseActivity.setupViewGroup((ViewGroup) inflate);
        builder.setView(inflate);
        inflate.findViewById(2131362216).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceListFragment.this.detailDialog != null) {
                    DeviceListFragment.this.detailDialog.dismiss();
                }
            }
        });
        this.detailDialog = builder.create();
        this.detailDialog.show();
    }

    /**
     * isActive true is edit mode: the add, scan and search icons hide and the bottom bar with sort
     * and view choices shows. false restores the icons, showing search only when the
     * "Search_device" setting is on and the account has devices. Both then refresh the device
     * count and the checks.
     */
    public final void updateTopBar(boolean isActive) {
        editToggleIcon.setSelected(isActive);
        if (isActive) {
            scanButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            cancelSearchIcon.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
            addDeviceButton.setVisibility(View.VISIBLE);
            cancelSearchIcon.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            boolean searchEnabled = PreferenceHelper.getInstance(getContext()).getBoolean("Search_device", true);
            if (searchEnabled) {
                if (AccountInfo.getInstance().getDeviceList() == null || AccountInfo.getInstance().getDeviceList().size() <= 0) {
                    searchButton.setVisibility(View.GONE);
                } else {
                    searchButton.setVisibility(View.VISIBLE);
                }
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }
        // Highlights the account's full device count, not the filtered list's, between the two tip
        // texts.
        AppUtils.setHighlightText(activity, deviceCountText, FunSDK.TS("dev_num_tip_left") + " ", "" + AccountInfo.getInstance().getDeviceList().size(), " " + FunSDK.TS("dev_num_tip_right"), 2131100335, 1.0f);
        // The checks follow the stored settings rather than the fields. A sort value outside 0 to
        // 3, or a view value other than 4 or 5, leaves those checks as they were.
        int sortType = PreferenceHelper.getInstance(getContext()).getInt("Sort_mode", 1);
        int listMode = PreferenceHelper.getInstance(getContext()).getInt("dev_list_show_type", 4);
        if (sortType == 0) {
            sortByMacCheck.setChecked(true);
            sortByOnlineCheck.setChecked(false);
            sortByCustomCheck.setChecked(false);
            sortByUsageCheck.setChecked(false);
        } else if (sortType == 1) {
            sortByMacCheck.setChecked(false);
            sortByOnlineCheck.setChecked(true);
            sortByCustomCheck.setChecked(false);
            sortByUsageCheck.setChecked(false);
        } else if (sortType == 2) {
            sortByMacCheck.setChecked(false);
            sortByOnlineCheck.setChecked(false);
            sortByCustomCheck.setChecked(true);
            sortByUsageCheck.setChecked(false);
        } else if (sortType == 3) {
            sortByMacCheck.setChecked(false);
            sortByOnlineCheck.setChecked(false);
            sortByCustomCheck.setChecked(false);
            sortByUsageCheck.setChecked(true);
        }
        if (listMode == 4) {
            listModeCheck.setChecked(true);
            gridModeCheck.setChecked(false);
        } else if (listMode == 5) {
            listModeCheck.setChecked(false);
            gridModeCheck.setChecked(true);
        }
        // Account type 3 hides the adding, search and edit controls, whatever the branches above
        // set.
        if (AccountInfo.getInstance().getLoginState().getAccountType() == 3) {
            scanButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            editToggleIcon.setVisibility(View.GONE);
            addDeviceLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(2131558879, viewGroup, false);
        bindViews(view);
        // initWakeUpManager runs before initData because the adapters built there read
        // wakeUpManager through playStateProvider, and bindViews comes first because initData uses
        // the views.
        initWakeUpManager();
        bindListeners();
        initData();
        if (AccountInfo.getInstance().getLoginState().isLoggedIn()) {
            // Only a logged-in account restarts push.
            restartPushService();
        }
        // Update checks need the SUPPORT_CHECK_UPDATE switch and an account type other than 3.
        if (FeatureSwitch.isEnabled(getContext(), "SUPPORT_CHECK_UPDATE") && AccountInfo.getInstance().getLoginState().getAccountType() != 3) {
            devicePresenter.checkUpdate();
        }
        // Subscribes the @Subscribe methods below; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        // The ad container starts hidden. loadBannerAd's listener shows it when an ad becomes
        // visible.
        hideAdContainer(view);
        return view;
    }

    /**
     * Shows the loading dialog with an empty translated text, or closes it.
     */
    public void showLoading(boolean show) {
        if (show) {
            LoadingDialogHelper.show(FunSDK.TS(""));
        } else {
            LoadingDialogHelper.dismiss();
        }
    }

    /**
     * Closes the topmost open layer and returns false so that the caller keeps the page. It checks
     * the edit bar, then the search bar, then the edit panel, then the sort panel, and returns
     * true when none is open.
     */
    public boolean handleBackPressed() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            updateTopBar(false);
            return false;
        }
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            // Clearing the text makes searchWatcher put every device back.
            searchInput.setText("");
            return false;
        }
        if (editPanel.getVisibility() == View.VISIBLE) {
            editPanel.setVisibility(View.GONE);
            return false;
        }
        // Leaving the sort panel by back drops drag changes: both lists are sorted again with the
        // current mode and orderChanged is cleared, the same as finishSortText.
        if (sortPanel.getVisibility() == View.VISIBLE) {
            orderChanged = false;
            Collections.sort(deviceList, new DeviceComparator());
            Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
            setSortPanelVisible(false);
            refreshSortedList();
            return false;
        }
        return true;
    }

    /**
     * Handles a tap on a device icon. It checks access and online state and counts the use in mode
     * 3. It then wakes the device, opens it or loads channels, depending on what is already known
     * of its channels. An expanded group is collapsed and channel 0 opens.
     */
    @Override
    public void iconClick(int position) {
        Log.d("apple", "iconClick===devicefragment--" + position);
        // Quick repeated taps are dropped.
        if (AppUtils.isFastRepeatClick()) {
            return;
        }
        if (checkDeviceAccessible(position)) {
            SDBDeviceInfo device = (SDBDeviceInfo) this.deviceList.get(position);
            if (!device.isOnline) {
                showDetailDialog();
                return;
            }
            if (this.sortMode == 3) {
                recordUseFrequency(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(position)).st_0_Devmac));
            }
            // Wake-up devices, unless the account's device mode is 3, wait for the wake-up result,
            // and waitingForMonitor lets a later channel load open the monitor.
            if (DeviceTypeChecker.isWakeUpType(device.st_7_nType) && AccountInfo.getInstance().getDeviceMode(getContext()) != 3) {
                this.waitingForMonitor = true;
                handleDeviceClick(device, position);
                return;
            }
            if (!this.refreshListView.isGroupExpanded(position)) {
                if (this.devicePresenter != null) {
                    this.devicePresenter.prepareDevice(device.getSN());
                }
                // Channels known: a device found by the SDK's search has its "MultiChannel"
                // setting reset to 0. When that setting was never stored (-1), channels load in
                // the background with both flags false. Channel 0 opens at once either way.
                if (device.getChannel() != null) {
                    if (FunSDK.DevIsSearched(BytesUtils.bytesToString(device.st_0_Devmac),
                            BytesUtils.structToBytes(new SDK_CONFIG_NET_COMMON_V2())) == 1) {
                        PreferenceHelper.getInstance(activity).putInt(BytesUtils.bytesToString(device.st_0_Devmac) + "MultiChannel", 0);
                    }
                    Log.d("apple", "iconClick===1");
                    if (PreferenceHelper.getInstance(this.activity).getInt(BytesUtils.bytesToString(device.st_0_Devmac) + "MultiChannel", -1) == -1) {
                        if (this.devicePresenter != null) {
                            this.devicePresenter.loadChannels(device, false, false);
                        }
                    }
                    openMonitor(position, 0, true);
                } else if (this.devicePresenter.hasChannelInfo(getContext(), BytesUtils.bytesToString(device.st_0_Devmac))) {
                    Log.d("apple", "iconClick===2");
                    openMonitor(position, 0, true);
                } else {
                    // Neither is known, so the SDK's channel count is used to make default names.
                    // For 12 channels this gives CAM01 to CAM09, then CAM10, CAM11 and CAM12,
                    // because only indexes below 9 get a leading zero.
                    int channels = FunSDK.GetDevChannelCount(BytesUtils.bytesToString(device.st_0_Devmac));
                    if (channels > 0) {
                        SDK_ChannelNameConfigAll channelNameConfigAll = new SDK_ChannelNameConfigAll();
                        channelNameConfigAll.nChnCount = channels;
                        for (int i = 0; i < channels; i++) {
                            BytesUtils.setString(channelNameConfigAll.st_channelTitle[i], "CAM" + (i < 9 ? "0" + (i + 1) : (i + 1)));
                        }
                        HashMap hashMap;
                        // The names are merged into the ChannelFile cache under the serial.
                        // "is_nvr_or_dvr" for the serial records whether there is more than one
                        // channel, which openMonitor reads.
                        if (FileCacheHelper.hasObject(this.activity, "ChannelFile")) {
                            Serializable obj = FileCacheHelper.readObject(getContext(), "ChannelFile");
                            hashMap = obj instanceof HashMap ? (HashMap) obj : null;
                            if (hashMap == null) {
                                hashMap = new HashMap<>();
                            }
                        } else {
                            hashMap = new HashMap<>();
                        }
                        hashMap.put(BytesUtils.bytesToString(device.st_0_Devmac), channelNameConfigAll);
                        FileCacheHelper.writeObject(this.activity, hashMap, "ChannelFile");
                        PreferenceHelper.getInstance(this.activity).putBoolean("is_nvr_or_dvr" + BytesUtils.bytesToString(device.st_0_Devmac), channelNameConfigAll.nChnCount > 1);
                        device.setChannel(channelNameConfigAll);
                        Log.d("apple", "iconClick===3");
                        openMonitor(position, 0, true);
                    } else {
                        this.waitingForMonitor = true;
                        this.devicePresenter.loadChannels(device, true, true);
                    }
                }
            } else {
                device.isGroupExpanded = false;
                this.refreshListView.collapseGroup(position);
                Log.d("apple", "iconClick===4");
                openMonitor(position, 0, true);
            }
        }
    }

    /**
     * Updates both adapters and switches between the empty page and the list. The choice looks at
     * AccountInfo's full list, so a search with no match still shows the list layout.
     */
    public void refreshDeviceViews() {
        if (this.listAdapter != null) {
            Log.d("apple", "checkList==mDeviceListAdapter");
            this.listAdapter.notifyDataSetChanged();
        }
        if (this.gridAdapter != null) {
            Log.d("apple", "checkList==mDeviceListGridViewAdapter");
            this.gridAdapter.notifyDataSetChanged();
        }
        if (AccountInfo.getInstance().getDeviceList() != null && AccountInfo.getInstance().getDeviceList().size() > 0) {
            addDeviceLayout.setVisibility(View.GONE);
            deviceListLayout.setVisibility(View.VISIBLE);
            editToggleIcon.setVisibility(View.VISIBLE);
            // The search icon also depends on the "Search_device" setting, which defaults to true.
            if (PreferenceHelper.getInstance(getContext()).getBoolean("Search_device", true)) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        } else {
            if (AccountInfo.getInstance().getLoginState().getAccountType() == 3) {
                addDeviceLayout.setVisibility(View.GONE);
            } else {
                addDeviceLayout.setVisibility(View.VISIBLE);
            }
            deviceListLayout.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            editToggleIcon.setVisibility(View.GONE);
        }
        // Here account type 3 hides scan, add, search and edit, and any other type shows scan and
        // add.
        if (AccountInfo.getInstance().getLoginState().getAccountType() == 3) {
            scanButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            editToggleIcon.setVisibility(View.GONE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
            addDeviceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the presenter's delete result in deleteDialog and, on success, removes the device's
     * local records.
     */
    @Override
    public void onDeleteResult(boolean success, int position) {
        // The dialog loses its cancel button and listeners and gets an OK button before its title
        // and type are set.
        if (this.deleteDialog != null) {
            this.deleteDialog.showContentText(false).setConfirmText(FunSDK.TS("OK")).showCancelButton(false)
                    .setCancelClickListener(null).setConfirmClickListener(null);
        }
        // A negative position is not an index: the dialog closes, ShareManager reloads and
        // updateListView rebuilds the list.
        if (position < 0) {
            if (this.deleteDialog != null) {
                this.deleteDialog.dismiss();
            }
            this.shareManager.reload();
            updateListView();
            return;
        }
        if (!success) {
            if (this.deleteDialog != null) {
                this.deleteDialog.setTitleText(FunSDK.TS("Delete_dev_e")).changeAlertType(SweetAlertDialog.ERROR_TYPE);
            }
        } else {
            if (this.deleteDialog != null) {
                this.deleteDialog.setTitleText(FunSDK.TS("Delete_dev_s")).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
            }
            // The group is collapsed before the device leaves deviceList, while position still
            // points at it.
            this.refreshListView.collapseGroup(position);
            SDBDeviceInfo device = (SDBDeviceInfo) this.deviceList.get(position);
            device.isGroupExpanded = false;
            String sn = BytesUtils.bytesToString(device.st_0_Devmac);
            // Wi-Fi records and the update broadcast are handled only for a serial that
            // AppUtils.isValidSn accepts; the removal steps after this block run for any serial.
            if (AppUtils.isValidSn(sn)) {
                List<WiFiDevice> wifiDevices = WiFiDevice.findBySN(sn);
                if (wifiDevices != null && wifiDevices.size() > 0) {
                    for (WiFiDevice wifiDevice : wifiDevices) {
                        wifiDevice.delete();
                    }
                }
                if (AccountInfo.getInstance().getLoginState().isLoggedIn()) {
                    Intent intent = new Intent("com.mobile.myeye.update_device");
                    intent.putExtra("device_sn", sn);
                    intent.putExtra("device_update_flag", 1);
                    activity.sendBroadcast(intent);
                }
            }
            // Removed by object from both lists, so the device's index in the account list need
            // not equal position.
            this.deviceList.remove(device);
            Log.d("apple", "deleteDeviceResult-remove:" + device);
            AccountInfo.getInstance().getDeviceList().remove(device);
            // The local login that FunSDK keeps for the serial is overwritten, push is turned off
            // for it, and the account drops it.
            FunSDK.DevSetLocalPwd(sn, "", "");
            new PushDeviceInfo(sn, device).setPush(activity, false);
            AccountInfo.getInstance().removeDevice(sn);
            if (AccountInfo.getInstance().getLoginState().isLoggedIn()) {
                // A logged-in account also unlinks the serial through MpsClient; the callback
                // ignores the answer.
                MpsClient.UnlinkDev(FunSDK.GetId(funUserId, new IFunSDKResult() {
                    @Override
                    public int OnFunSDKResult(Message message, MsgContent msgContent) {
                        return 0;
                    }
                }), sn, 0);
            }
            refreshDeviceViews();
            // The use count goes to 0, so a device added again starts unranked in mode 3.
            resetUseFrequency(sn);
        }
    }

    /**
     * Camera opens the scanner with request code 1, whose result comes to onActivityResult;
     * storage leads to the QR share.
     */
    @Override
    public void onPermissionGranted(String permission) {
        if ("android.permission.CAMERA".equals(permission)) {
            P6SRouter.routeScan(this, 1);
        } else if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
            shareDeviceQrCode();
        }
    }

    /**
     * Keeps the UseFrequency row but sets its count to 0; does nothing when the serial has no row.
     */
    public final void resetUseFrequency(String devSn) {
        UseFrequency useFrequency = UseFrequency.findByDevSn(devSn);
        if (useFrequency != null) {
            useFrequency.times = 0;
            useFrequency.save();
        }
    }

    /**
     * A denied permission is ignored.
     */
    @Override
    public void onPermissionDenied(boolean neverAsk, String permission) {
    }

    /**
     * Preloads and prepares each non-null account device whose type or serial DeviceSupportChecker
     * accepts. Nothing runs while the presenter is null.
     */
    public final void syncDeviceStates() {
        if (this.devicePresenter != null) {
            for (SDBDeviceInfo device : (List<SDBDeviceInfo>) AccountInfo.getInstance().getDeviceList()) {
                if (device != null && (DeviceSupportChecker.isSupportedType(device.st_7_nType) || DeviceSupportChecker.isSupportedSn(activity, device.getSN()))) {
                    this.devicePresenter.preloadDevice(device);
                    this.devicePresenter.prepareDevice(device.getSN());
                }
            }
        }
    }

    /**
     * Acts on the wake-up state that wakeUpManager reports for the device. Only its four states do
     * anything; any other state leaves the tap unanswered.
     */
    public final void handleDeviceClick(final SDBDeviceInfo device, final int position) {
        // AWAKE opens the monitor, NOT_LOGGED_IN logs in through wakeUpDevice, ASLEEP wakes the
        // device first, and BUSY asks the user to try later.
        switch (wakeUpManager.getWakeUpState(device.getSN())) {
            case WakeUpManager.AWAKE:
                openDeviceMonitor(device, position);
                break;
            case WakeUpManager.NOT_LOGGED_IN:
                // wakeUpDevice takes the serial from st_0_Devmac, and the deviceList index for its
                // error dialog.
                wakeUpDevice(BytesUtils.bytesToString(device.st_0_Devmac), position);
                return;
            // A sleeping device that DeviceAlarmHelper reports as awake opens at once. Otherwise,
            // with wake-up enabled, wakeUpManager.wakeUp is tried and an Integer result of 1 opens
            // the monitor; with wake-up disabled, wakeUpDevice is used.
            case WakeUpManager.ASLEEP:
                if (!DeviceAlarmHelper.isAwake(device.getSN())) {
                    if (DeviceAlarmHelper.isWakeUpEnabled(device.getSN())) {
                        wakeUpManager.wakeUp(device.getSN(), new CallBack() {
                            @Override
                            public void onError(Message message, MsgContent msgContent) {
                                DeviceListFragment.this.showLoading(false);
                                Toast.makeText(DeviceListFragment.this.getContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail(int errId) {
                                DeviceListFragment.this.showLoading(false);
                                Toast.makeText(DeviceListFragment.this.getContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onStartWakeUp() {
                                LoadingDialogHelper.show(FunSDK.TS("Waiting2"));
                            }

                            @Override
                            public void onSuccess(Object o) {
                                DeviceListFragment.this.showLoading(false);
                                if (o instanceof Integer) {
                                    if (((Integer) o).intValue() == 1) {
                                        DeviceListFragment.this.openDeviceMonitor(device, position);
                                    } else {
                                        Toast.makeText(DeviceListFragment.this.getContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(DeviceListFragment.this.getContext(), FunSDK.TS("TR_Can_Not_Wake_Up"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    }
                    wakeUpDevice(BytesUtils.bytesToString(device.st_0_Devmac), position);
                    return;
                }
                openDeviceMonitor(device, position);
                break;
            case WakeUpManager.BUSY:
                Toast.makeText(getContext(), FunSDK.TS("TR_Wake_Up_Later"), Toast.LENGTH_SHORT).show();
                return;
            default:
                break;
        }
    }

    /**
     * Sorts both lists with the current mode, gives deviceList to each adapter and the drag list,
     * refreshes the page and preloads supported devices. A separate thread closes any loading
     * dialog 8000 ms later.
     */
    public final void updateListView() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(8000L);
                    LoadingDialogHelper.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        Log.d("apple", "updateListView" + this.deviceList.size() + "----" + AccountInfo.getInstance().getDeviceList().size());
        Collections.sort(this.deviceList, new DeviceComparator());
        Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
        this.listAdapter.updateDevices(this.deviceList);
        this.gridAdapter.updateDevices(this.deviceList);
        this.recyclerAdapter.updateDevices(this.deviceList);
        refreshDeviceViews();
        syncDeviceStates();
    }

    public void updatePreviewButton() {
        // With three checked channels the button reads start_preview(3); with none it shows
        // Please_check_channel and the other background.
        if (this.listAdapter.getCheckedCount() > 0) {
            previewButton.setBackgroundResource(2131231198);
            previewButton.setText(FunSDK.TS("start_preview") + "(" + listAdapter.getCheckedCount() + ")");
        } else {
            previewButton.setBackgroundResource(2131232526);
            previewButton.setText(FunSDK.TS("Please_check_channel"));
        }
    }

    /**
     * position indexes shareRequestHandler's list, which must line up with deviceList. A pending
     * share asks the user to accept or reject, and a rejected one refuses access; both return false
     * so the caller stops. Any other status allows access.
     */
    public final boolean checkDeviceAccessible(int position) {
        if (shareRequestHandler.getRequestStatus(position) == FunSDK.SHARE_PENDING) {
            // The dialog's first button rejects and the second accepts, in the same order as the
            // two texts.
            DialogHelper.showCustomButtonsDialog(getContext(),
                    String.format(FunSDK.TS("TR_Is_Accpet_Or_Reject"), shareRequestHandler.getRequestDevName(position)),
                    FunSDK.TS("TR_Reject"),
                    FunSDK.TS("TR_Accpet"),
                    view -> rejectDeviceRequest(position, view),
                    view -> acceptDeviceRequest(position, view));
            return false;
        }
        if (shareRequestHandler.getRequestStatus(position) == FunSDK.SHARE_REJECTED) {
            DialogHelper.showConfirmDialog(getContext(), FunSDK.TS("TR_Dev_Share_Reject_Can_Not_Access"), null);
            return false;
        }
        return true;
    }

    /**
     * Shows the loading dialog and asks wakeUpManager to log in to or wake the device. The
     * callback is built with the application context.
     */
    public final void wakeUpDevice(String deviceId, final int position) {
        LoadingDialogHelper.show(FunSDK.TS("Waiting2"));
        wakeUpManager.requestWakeUp(deviceId, new WakeUpManager.WakeUpCallback(getActivity().getApplicationContext()) {
            @Override
            public void onWakeUp(WeakUp weakUp) {
                // Play states are reset in both adapters before the monitor opens.
                listAdapter.resetPlayState(weakUp.getSN());
                gridAdapter.resetPlayState(weakUp.getSN());
                SDBDeviceInfo device = null;
                int index = 0;
                // The loop keeps the last entry with the serial. When deviceList no longer has it,
                // nothing more happens.
                for (int i = 0; i < deviceList.size(); i++) {
                    if (((SDBDeviceInfo) deviceList.get(i)).getSN().equals(weakUp.getSN())) {
                        device = (SDBDeviceInfo) deviceList.get(i);
                        index = i;
                    }
                }
                if (device == null) {
                    return;
                }
                LoadingDialogHelper.dismiss();
                openDeviceMonitor(device, index);
                super.onWakeUp(weakUp);
            }

            @Override
            public void onError(Message message, MsgContent msgContent) {
                LoadingDialogHelper.dismiss();
                WeakUp weakUp = (WeakUp) message.obj;
                int errorCode = message.arg1;
                // ERR_PWD and -11318 open the password dialog as type 2, and ERR_USER as type 3. A
                // retry from that dialog calls wakeUpDevice again through retryWakeUp.
                if (errorCode == FunSDK.ERR_PWD || errorCode == -11318) {
                    showWakeUpDialog(weakUp.getSN(), position, message, 2);
                }
                // Whatever the code, play states are then reset and the presenter is told about
                // the device at position.
                if (message.arg1 == FunSDK.ERR_USER) {
                    showWakeUpDialog(weakUp.getSN(), position, message, 3);
                }
                listAdapter.resetPlayState(weakUp.getSN());
                gridAdapter.resetPlayState(weakUp.getSN());
                devicePresenter.notifyDeviceChanged(weakUp.getSN(), position);
                super.onError(message, msgContent);
            }

            @Override
            public void onFail(int errId) {
                super.onFail(errId);
            }

            // A plain success result is taken as a WeakUp and handled like onWakeUp.
            @Override
            public void onSuccess(Object o) {
                onWakeUp((WeakUp) o);
            }
        });
    }

    /**
     * Closes the edit panel and the loading dialog, refreshes the adapters and writes the saved
     * device into AccountInfo by serial. For a logged-in account in push mode 2 or 3, a device
     * whose push is on gets openPush called again with its name.
     */
    @Override
    public void onSaveDeviceResult(boolean success, int hashCode) {
        LoadingDialogHelper.dismiss();
        editPanel.setVisibility(View.GONE);
        BaseExpandableListAdapter adapter = this.listAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        BaseExpandableListAdapter gridAdapter = this.gridAdapter;
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
        // Finds the first device with the given hashCode; the do-while leaves device null when the
        // list runs out.
        Iterator iterator = this.deviceList.iterator();
        SDBDeviceInfo device;
        do {
            if (!iterator.hasNext()) {
                device = null;
                break;
            }
            device = (SDBDeviceInfo) iterator.next();
        } while (device.getHashCode() != hashCode);
        if (device != null) {
            AccountInfo.getInstance().updateDevice(BytesUtils.bytesToString(device.st_0_Devmac), device);
            if (AccountInfo.getInstance().getLoginState().isLoggedIn() && (AccountInfo.getInstance().getPushMode() == 2 || AccountInfo.getInstance().getPushMode() == 3)) {
                Vector pushDevices = AccountInfo.getInstance().getPushDevices();
                // Without a push device list, nothing more is done.
                if (pushDevices == null) {
                    return;
                }
                if (AppUtils.isSupportPush(BytesUtils.bytesToString(device.st_0_Devmac))) {
                    Iterator pushIterator = pushDevices.iterator();
                    PushDeviceInfo pushDeviceInfo;
                    do {
                        if (!pushIterator.hasNext()) {
                            return;
                        }
                        // Same search for the push entry with this serial; when none is found the
                        // method ends.
                        pushDeviceInfo = (PushDeviceInfo) pushIterator.next();
                    } while (!pushDeviceInfo.getSn().equals(BytesUtils.bytesToString(device.st_0_Devmac)));
                    if (pushDeviceInfo.getPush(activity, false)) {
                        this.devicePresenter.openPush(pushDeviceInfo.getSn(), pushDeviceInfo.getInfo().getDeviceName(), 0);
                    }
                }
            }
        }
    }

    /**
     * Used after a wake-up. Known channels: the search setting reset, a background load, and an
     * immediate open only for one channel. Cached info: a single cached channel opens at once;
     * otherwise needUpdate is true when the SDK reports at most one channel and is passed as both
     * flags. Nothing known: both flags are true and onChannelLoaded does the rest.
     */
    public final void openDeviceMonitor(SDBDeviceInfo device, int position) {
        boolean needUpdate = false;
        if (device.getChannel() != null) {
            if (FunSDK.DevIsSearched(BytesUtils.bytesToString(device.st_0_Devmac),
                    BytesUtils.structToBytes(new SDK_CONFIG_NET_COMMON_V2())) == 1) {
                PreferenceHelper.getInstance(this.activity).putInt(BytesUtils.bytesToString(device.st_0_Devmac) + "MultiChannel", 0);
            }
            if (this.devicePresenter != null) {
                this.devicePresenter.loadChannels(device, false, false);
            }
            if (device.getChannel().nChnCount == 1) {
                openMonitor(position, 0, false);
            }
        } else if (this.devicePresenter.hasChannelInfo(getContext(), BytesUtils.bytesToString(device.st_0_Devmac))) {
            boolean singleChannel = FunSDK.GetDevChannelCount(BytesUtils.bytesToString(device.st_0_Devmac)) <= 1;
            Serializable obj = FileCacheHelper.readObject(getContext(), "ChannelFile");
            HashMap hashMap;
            if (obj instanceof HashMap) {
                hashMap = (HashMap) obj;
            } else {
                hashMap = null;
            }
            if (hashMap != null && hashMap.get(BytesUtils.bytesToString(device.st_0_Devmac)) != null
                    && ((SDK_ChannelNameConfigAll) hashMap.get(BytesUtils.bytesToString(device.st_0_Devmac))).nChnCount == 1) {
                Log.d("apple", "iconClick===5");
                openMonitor(position, 0, false);
            } else {
                needUpdate = singleChannel;
            }
            this.devicePresenter.loadChannels(device, needUpdate, needUpdate);
        } else {
            this.devicePresenter.loadChannels(device, true, true);
        }
    }

    /**
     * Handles ShareRequestHandler results by type. 1 rebuilds the list and tells the navigator to
     * refresh bound devices, 2 rebuilds and closes the request progress, 4 registers the serial in
     * data with wakeUpManager, 5 reports an accept (result 1) or a reject (result 2) and rebuilds,
     * and 6 rebuilds after 500 ms. Other types are ignored.
     */
    @Override
    public void onShareRequestResult(int type, int result, Object data) {
        if (type == 1) {
            updateListView();
            try {
                // The navigator is told only while the fragment has an activity; exceptions from
                // it are printed.
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    intent.putExtra("refreshBindDev", true);
                    PageNavigator.notifyResult(getActivity(), intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 2) {
            updateListView();
            LoadingDialogHelper.dismissRequestProgress();
        } else if (type == 4) {
            wakeUpManager.registerDevice((String) data);
        } else if (type == 5) {
            Log.d("apple", "device-list-arg0== SHARE_REJECT" + result);
            LoadingDialogHelper.dismissRequestProgress();
            if (result == 1) {
                // data is the success flag, and anything but Boolean true counts as failure. A
                // successful accept also posts SHARE_ACCEPT on the bus.
                if (data instanceof Boolean && (Boolean) data) {
                    Toast.makeText(getActivity(), FunSDK.TS("TR_Accpet_Share_S"), Toast.LENGTH_LONG).show();
                    EventBus.getDefault().post(new ShareActionEvent("", ShareActionEvent.Action.SHARE_ACCEPT, null));
                } else {
                    Toast.makeText(getActivity(), FunSDK.TS("TR_Accpet_Share_F"), Toast.LENGTH_LONG).show();
                }
            } else if (result == 2) {
                if (data instanceof Boolean && (Boolean) data) {
                    Toast.makeText(getActivity(), FunSDK.TS("TR_Reject_Share_S"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), FunSDK.TS("TR_Reject_Share_F"), Toast.LENGTH_LONG).show();
                }
            }
            updateListView();
        } else if (type == 6) {
            // Posted to the main looper because the list views must be touched there.
            new Handler(Looper.getMainLooper()).postDelayed(() -> onShareListChanged(), 500L);
        }
    }

    /**
     * new Handler() binds to the calling thread's looper. onResume calls this on the main thread,
     * and the post runs 500 ms later.
     */
    public final void postPendingPush() {
        if (AccountInfo.getInstance().getPendingPush() != null) {
            new Handler().postDelayed(() -> notifyDeviceListChanged(), 500L);
        }
    }

    /**
     * Validates the edit panel and saves editingDevice at editPosition; the result comes back in
     * onSaveDeviceResult.
     */
    public final void saveDeviceEdit() {
        AppUtils.hideKeyboard(activity, this.passwordInput);
        if (this.deviceList == null) {
            return;
        }
        if (this.editingDevice != null) {
            // Snapshot of the device before its fields are written.
            SDBDeviceInfo clone = (SDBDeviceInfo) this.editingDevice.clone();
            // The loading dialog cannot be cancelled while saving; each failed check closes it and
            // returns.
            LoadingDialogHelper.setCancelable(false);
            LoadingDialogHelper.show(FunSDK.TS("Saving2"));
            if (AppUtils.isInvalidText(this.deviceNameInput.getText().toString().trim())) {
                this.deviceNameInput.setError(FunSDK.TS("Please_enter_name"));
                LoadingDialogHelper.dismiss();
                return;
            }
            String userName = this.userNameInput.getText().toString();
            // Reserved user names are refused after trimming. " Guest " and "DEFAULT" match
            // because case is ignored, while "666666" must match exactly. A name that
            // AppUtils.isInvalidText rejects skips this check.
            if (!AppUtils.isInvalidText(userName) && ("default".equals(userName.trim().toLowerCase()) || "666666".equals(userName.trim())
                    || "guest".equals(userName.trim().toLowerCase()))) {
                this.userNameInput.setError(FunSDK.TS("UserName_illegal"));
                LoadingDialogHelper.dismiss();
                return;
            }
            // Serial and port are set from the snapshot, so only the name, user and password
            // change.
            this.editingDevice.st_0_Devmac = clone.st_0_Devmac;
            BytesUtils.setString(this.editingDevice.st_1_Devname, this.deviceNameInput.getText().toString());
            this.editingDevice.st_6_nDMZTcpPort = clone.st_6_nDMZTcpPort;
            BytesUtils.setString(this.editingDevice.st_4_loginName, this.userNameInput.getText().toString());
            BytesUtils.setString(this.editingDevice.st_5_loginPsw, this.passwordInput.getText().toString());
            this.devicePresenter.saveDevice(this.editingDevice, this.editPosition);
        }
    }

    /**
     * deviceList is refilled in place with the account's devices, so the adapters and the
     * presenter, which hold the same list object, see them; the account then holds a new sorted
     * copy. Any exception is logged, and whatever was already assigned stays.
     */
    @Override
    public void onDeviceListLoaded() {
        try {
            List sortedList = new ArrayList<>();
            this.deviceList.clear();
            this.deviceList.addAll(AccountInfo.getInstance().getDeviceList());
            sortedList.addAll(AccountInfo.getInstance().getDeviceList());
            Collections.sort(sortedList, new DeviceComparator());
            AccountInfo.getInstance().setDeviceList(sortedList);
            this.shareRequestHandler.refreshList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the PlayInfo list for the preview button. For each device in deviceList and each
     * channel from 0 to 63, a channel checked in the list adapter's map adds an entry, so a device
     * with channels 0 and 2 checked gives (0, serial) and (2, serial). Every device needs an entry
     * under its serial in the play info map.
     */
    public ArrayList getCheckedPlayInfos() {
        ArrayList playInfos = new ArrayList<>();
        for (int deviceIndex = 0; deviceIndex < this.deviceList.size(); deviceIndex++) {
            for (int channelIndex = 0; channelIndex < 64; channelIndex++) {
                if (this.listAdapter.getPlayInfoMap().get(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_0_Devmac)).getHashMap().get(channelIndex)) {
                    playInfos.add(new PlayInfo(channelIndex, BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_0_Devmac)));
                }
            }
        }
        return playInfos;
    }

    /**
     * -1 when there is no stored order or the serial is not in it.
     */
    public final int getCustomOrderIndex(SDBDeviceInfo device) {
        if (this.customOrderList != null) {
            return this.customOrderList.indexOf(BytesUtils.bytesToString(device.st_0_Devmac));
        }
        return -1;
    }

    /**
     * 0 for a serial without a UseFrequency row.
     */
    public final int getUseTimes(SDBDeviceInfo device) {
        UseFrequency useFrequency = UseFrequency.findByDevSn(BytesUtils.bytesToString(device.st_0_Devmac));
        return useFrequency == null ? 0 : useFrequency.times;
    }

    /**
     * Returns the name of the first device with a checked channel whose login is exactly
     * "default", "666666" or "guest", so that the preview can refuse it; null when there is none.
     * Case matters here.
     */
    public String findDefaultLoginDevName() {
        for (int deviceIndex = 0; deviceIndex < this.deviceList.size(); deviceIndex++) {
            for (int channelIndex = 0; channelIndex < 64; channelIndex++) {
                if (this.listAdapter.getPlayInfoMap().get(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_0_Devmac)).getHashMap().get(channelIndex)) {
                    if ("default".equals(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_4_loginName)) || "666666".equals(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_4_loginName)) || "guest".equals(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_4_loginName))) {
                        return BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(deviceIndex)).st_1_Devname);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The presenter's load-result and refresh-start notices need no action on this page.
     */
    @Override
    public void onLoadResult(boolean success, int count) {
    }

    @Override
    public void onRefreshStart() {
    }

    /**
     * position indexes deviceList, as everywhere in this page. The flag passed to the password
     * dialog is true when the stored QuestionORVerifyQRCode value for the serial is 1 or above 2.
     * Values 0 and 2, and the missing default -1, give false.
     */
    @Override
    public void onVerifyRequest(int position, int errorType) {
        SDBDeviceInfo deviceAt = (SDBDeviceInfo) this.deviceList.get(position);
        DialogHelper.showDevicePasswordDialogLegacy(LoadingDialogHelper.getTopActivity(), AccountInfo.getInstance().getDeviceInfo(deviceAt.getSN()), position, this, PreferenceHelper.getInstance(getContext()).getInt(deviceAt.getSN() + "QuestionORVerifyQRCode", -1) == 1 || PreferenceHelper.getInstance(getContext()).getInt(deviceAt.getSN() + "QuestionORVerifyQRCode", -1) > 2, errorType);
    }

    /**
     * The login entered in the password dialog of onVerifyRequest, already stored in the device's
     * fields, is tried at once by loading the device's channels again.
     */
    @Override
    public void onPasswordEntered(int requestTag, String sn) {
        SDBDeviceInfo device = AccountInfo.getInstance().getDeviceInfo(sn);
        if (device != null) {
            this.devicePresenter.loadChannels(device, true, true);
        }
    }

    /**
     * Collects the serials of wake-up devices. The array is sized for all devices and then
     * trimmed: 5 devices of which 2 are wake-up types fill 2 slots, and those 2 are copied into
     * the final array.
     */
    public final void initWakeUpManager() {
        List devices = AccountInfo.getInstance().getDeviceList();
        int size = devices.size();
        String[] wakeUpDevices = new String[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (DeviceTypeChecker.isWakeUpType(((SDBDeviceInfo) devices.get(i)).st_7_nType)) {
                wakeUpDevices[count] = BytesUtils.bytesToString(((SDBDeviceInfo) devices.get(i)).st_0_Devmac);
                count++;
            }
        }
        String[] validDevices = new String[count];
        System.arraycopy(wakeUpDevices, 0, validDevices, 0, count);
        wakeUpManager = new WakeUpManager(getActivity(), validDevices);
    }

    /**
     * finished ends the pull-to-refresh. Both lists are sorted and the account is saved after
     * every result anyway, and then the share list refreshes.
     */
    @Override
    public void onRefreshResult(boolean finished) {
        if (finished) {
            LoadingDialogHelper.dismiss();
            this.refreshListView.stopRefresh();
        }
        Collections.sort(this.deviceList, new DeviceComparator());
        Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
        AccountInfo.getInstance().saveAccount();
        refreshSortedList();
        this.shareManager.refresh();
        Log.d("apple", "refreshListResult: " + finished);
        // The notification prompt needs a logged-in account that should be prompted, notifications
        // switched off, a context, and no earlier prompt from this fragment.
        if (AccountInfo.getInstance().getLoginState().isLoggedIn() && AccountInfo.getInstance().shouldPromptNotification() && !AppUtils.isNotificationEnabled(getContext()) && this.notificationDialog == null && getContext() != null) {
            this.notificationDialog = new SweetAlertDialog(getContext());
            this.notificationDialog.setTitleText(FunSDK.TS("Warm_prompt")).setContentText(FunSDK.TS("TR_Open_Notification_Hint")).setCancelText(FunSDK.TS("Cancel")).setConfirmText(FunSDK.TS("set_now")).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Android 13 (API 33) and up ask for POST_NOTIFICATIONS at runtime. Otherwise the
                    // app's system settings page opens.
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(DeviceListFragment.this.getContext(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        DeviceListFragment.this.requestPermission(FunSDK.TS("TR_No_Permission_NOTIFICATIONS"), "android.permission.POST_NOTIFICATIONS");
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", DeviceListFragment.this.getContext().getPackageName(), null));
                        DeviceListFragment.this.startActivity(intent);
                    }
                    sweetAlertDialog.dismiss();
                }
            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            this.notificationDialog.show();
        }
    }

    /**
     * An index past the end of deviceList is ignored.
     */
    @Override
    public void onRenameDevice(final int position) {
        if (position >= this.deviceList.size()) {
            return;
        }
        this.editPosition = position;
        this.editingDevice = (SDBDeviceInfo) this.deviceList.get(position);
        RenameDialog renameDialog = new RenameDialog(this.activity, this.editingDevice.getDeviceName());
        // The rename field takes at most 25 characters.
        renameDialog.setInputFilters(new InputFilter[]{AppUtils.createLengthLimitFilter(25)});
        renameDialog.setOnConfirmListener(new RenameDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String deviceName) {
                LoadingDialogHelper.show(FunSDK.TS("Saving2"));
                // The new name's bytes, in the platform's default charset, are copied into the
                // device's name field before saving; onSaveDeviceResult closes the loading dialog.
                BytesUtils.copyBytes(DeviceListFragment.this.editingDevice.st_1_Devname, deviceName.getBytes());
                DeviceListFragment.this.devicePresenter.saveDevice(DeviceListFragment.this.editingDevice, position);
            }
        });
        renameDialog.show();
    }

    /**
     * Edit from the row menu: the edit panel shows the device's name and login, and saveButton
     * stores them through saveDeviceEdit.
     */
    @Override
    public void onEditDevice(int position) {
        this.editPosition = position;
        this.editingDevice = (SDBDeviceInfo) this.deviceList.get(position);
        this.deviceNameInput.setText(this.editingDevice.getDeviceName());
        this.userNameInput.setText(BytesUtils.bytesToString(this.editingDevice.st_4_loginName));
        this.passwordInput.setText(BytesUtils.bytesToString(this.editingDevice.st_5_loginPsw));
        this.editPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Empty body: delete events are received and dropped.
     */
    @Subscribe
    public void dealWithDeleteDevice(DeleteDeviceEvent deleteDeviceEvent) {
    }

    /**
     * State 5 adds a device or updates the one with the same serial, and state 8 only updates a
     * matching device. Other states, and a null device, are ignored.
     */
    @Subscribe
    public void dealWithDeviceListUpdate(EventBusDevListUpdateInfo eventBusDevListUpdateInfo) {
        int devListState = eventBusDevListUpdateInfo.getDevListState();
        if (devListState == 5) {
            SDBDeviceInfo sdbDeviceInfo = eventBusDevListUpdateInfo.getSdbDeviceInfo();
            if (sdbDeviceInfo != null) {
                SDBDeviceInfo existingDevice = null;
                for (Object item : this.deviceList) {
                    if (((SDBDeviceInfo) item).getSN().equals(sdbDeviceInfo.getSN())) {
                        existingDevice = (SDBDeviceInfo) item;
                        break;
                    }
                }
                if (existingDevice != null) {
                    BytesUtils.copyBytes(existingDevice.st_1_Devname, sdbDeviceInfo.st_1_Devname);
                    BytesUtils.copyBytes(existingDevice.st_4_loginName, sdbDeviceInfo.st_4_loginName);
                    BytesUtils.copyBytes(existingDevice.st_5_loginPsw, sdbDeviceInfo.st_5_loginPsw);
                    existingDevice.st_7_nType = sdbDeviceInfo.st_7_nType;
                } else {
                    // A new device is taken as online and gets a PlayInformation entry and an
                    // account list entry, as in onAddDeviceResult.
                    this.deviceList.add(sdbDeviceInfo);
                    sdbDeviceInfo.isOnline = true;
                    this.listAdapter.getPlayInfoMap().put(BytesUtils.bytesToString(sdbDeviceInfo.st_0_Devmac), new PlayInformation(BytesUtils.bytesToString(sdbDeviceInfo.st_0_Devmac)));
                    AccountInfo.getInstance().getDeviceList().add(sdbDeviceInfo);
                }
                refreshDeviceViews();
                if (DeviceTypeChecker.isWakeUpType(sdbDeviceInfo.st_7_nType)) {
                    wakeUpManager.registerDevice(sdbDeviceInfo.getSN());
                }
                // size - 1 is the new device's index when it was appended; for an update it is
                // still the last index of deviceList.
                this.devicePresenter.notifyDeviceChanged(sdbDeviceInfo.getSN(), this.deviceList.size() - 1);
            }
        } else if (devListState == 8) {
            Log.d("apple", "CHANGE_DEVICE_INFO");
            SDBDeviceInfo changedDevice = eventBusDevListUpdateInfo.getSdbDeviceInfo();
            if (changedDevice != null) {
                for (SDBDeviceInfo device : (List<SDBDeviceInfo>) this.deviceList) {
                    if (!device.getSN().equals(changedDevice.getSN())) {
                        continue;
                    }
                    BytesUtils.copyBytes(device.st_1_Devname, changedDevice.st_1_Devname);
                    BytesUtils.copyBytes(device.st_4_loginName, changedDevice.st_4_loginName);
                    BytesUtils.copyBytes(device.st_5_loginPsw, changedDevice.st_5_loginPsw);
                    device.st_7_nType = changedDevice.st_7_nType;
                    break;
                }
                refreshDeviceViews();
                if (DeviceTypeChecker.isWakeUpType(changedDevice.st_7_nType)) {
                    wakeUpManager.registerDevice(changedDevice.getSN());
                }
                // Passes the last index of deviceList together with the changed serial.
                this.devicePresenter.notifyDeviceChanged(changedDevice.getSN(), this.deviceList.size() - 1);
            }
        }
    }

    /**
     * The view argument is not read. The request progress shows until onShareRequestResult closes
     * it.
     */
    public final void rejectDeviceRequest(int position, View view) {
        LoadingDialogHelper.showRequestProgress();
        shareRequestHandler.rejectRequest(position);
    }

    /**
     * Only delegates to the fragment's own getContext.
     */
    @Override
    public Context getContext() {
        return super.getContext();
    }

    /**
     * A channel's preview check changed in the list.
     */
    @Override
    public void onSwitchChanged(boolean on) {
        updatePreviewButton();
    }

    public final void acceptDeviceRequest(int position, View view) {
        LoadingDialogHelper.showRequestProgress();
        shareRequestHandler.acceptRequest(position);
    }

    /**
     * A stopped play updates the channel in wakeUpManager and resets the play state in both
     * adapters.
     */
    @Override
    public void onDeviceStopped(String sn, int channel) {
        this.wakeUpManager.updateChannel(sn, channel);
        this.listAdapter.resetPlayState(sn);
        this.gridAdapter.resetPlayState(sn);
    }

    public final void onShareListChanged() {
        updateListView();
    }

    /**
     * Presenter progress: the cancelable flag is set first, then the text is shown.
     */
    @Override
    public void onProgressChanged(boolean cancelable, String text) {
        LoadingDialogHelper.setCancelable(cancelable);
        LoadingDialogHelper.show(text);
    }

    /**
     * Target of the wake-up password dialog's retry. state and s are not read; the wake-up runs
     * again for the same device and position.
     */
    public final void retryWakeUp(String deviceId, int position, int state, String s) {
        wakeUpDevice(deviceId, position);
    }

    /**
     * Loads a banner into adContainer. Hidden and error events hide the container, and the visible
     * event shows it.
     */
    public void loadBannerAd(int networkFirmId) {
        if (this.m_banner_Ad == null) {
            this.m_banner_Ad = new BannerAd();
        }
        this.m_banner_Ad.load(getActivity(), this.adContainer, "YOUR_BANNER_PLACEMENT_ID", networkFirmId, new BannerAdListener() {
            @Override
            public void onAdShown(int isAdIgnore) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed(int closeType) {
            }

            @Override
            public void onAdHidden(int hiddenReason) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdRefreshed(int networkFirmId) {
                FunSDK.Log("onBannerAdAutoRefreshed , NetworkFirmId : " + networkFirmId);
            }

            @Override
            public void onAdError(String msg) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdVisible() {
                adContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the live view of one channel of the device at position. Logins "default", "666666" and
     * "guest" are refused with a toast. A device marked multi-channel in "is_nvr_or_dvr" opens at
     * once; others first pass DeviceSafetyChecker, whose callback opens the monitor only when
     * passed is true.
     */
    public final void openMonitor(final int position, final int channel, final boolean fromIcon) {
        String sn = BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(position)).st_0_Devmac);
        if (!"default".equals(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(position)).st_4_loginName))
                && !"666666".equals(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(position)).st_4_loginName))
                && !"guest".equals(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(position)).st_4_loginName))) {
            boolean isMultiChannel = PreferenceHelper.getInstance(this.activity).getBoolean("is_nvr_or_dvr" + sn, false);
            try {
                if (!isMultiChannel) {
                    DeviceSafetyChecker.getInstance().check(getContext(), sn, new DeviceSafetyChecker.Callback() {
                        @Override
                        public void onChecked(boolean passed, boolean emptyPassword) {
                            if (passed) {
                                Log.d("apple", "---openMonitor--");
                                ArrayList playInfos = new ArrayList<>();
                                playInfos.add(new PlayInfo(channel, BytesUtils.bytesToString(((SDBDeviceInfo) DeviceListFragment.this.deviceList.get(position)).st_0_Devmac)));
                                MonitorActivity.startMonitor(DeviceListFragment.this.activity, playInfos, fromIcon);
                            }
                        }
                    });
                } else {
                    Log.d("apple", "---openMonitor--");
                    ArrayList playInfos = new ArrayList<>();
                    playInfos.add(new PlayInfo(channel, BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(position)).st_0_Devmac)));
                    MonitorActivity.startMonitor(this.activity, playInfos, fromIcon);
                }
            } catch (Exception e2) {
                // Exceptions from starting the monitor are printed, and the method still returns
                // without the toast.
                e2.printStackTrace();
            }
            return;
        }
        Toast.makeText(this.activity, sn + " " + FunSDK.TS("UserName_illegal"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Logged-in accounts share through the permission screen; other accounts share the QR image
     * after the storage check.
     */
    @Override
    public void onSharePermissionRequest(SDBDeviceInfo device) {
        this.pendingShareDevice = device;
        if (AccountInfo.getInstance().getLoginState().isLoggedIn()) {
            openSharePermission();
        } else {
            checkStoragePermission();
        }
    }

    /**
     * message.what goes to the dialog, and its retry calls retryWakeUp with the same serial and
     * position.
     */
    public final void showWakeUpDialog(String deviceId, int position, Message message, int dialogType) {
        DialogHelper.showDevicePasswordDialog(LoadingDialogHelper.getTopActivity(), AccountInfo.getInstance().getDeviceInfo(deviceId),
                message.what, (state, text) -> retryWakeUp(deviceId, position, state, text), false, dialogType);
    }

    /**
     * Scan result for request code 1 (routeScan), or the serial of the add screen for request
     * code 5 (routeAdd). The text comes in core_result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes 1 and 5 both carry their text in core_result; other codes and results
        // other than OK do nothing.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 5)) {
            String scanResult = intent.getStringExtra("core_result");
            if (scanResult != null) {
                // The presenter parses the text, and after isDeviceQrCode it exposes the scanned
                // serial, login, type and share info used below.
                if (this.devicePresenter.isDeviceQrCode(scanResult)) {
                    LoadingDialogHelper.setCancelable(false);
                    LoadingDialogHelper.show(FunSDK.TS("Adding_Device"));
                    this.qrCodeInfo = this.devicePresenter.getShareQrCodeInfo();
                    // A share code whose device id matches the scanned serial adds a shared device
                    // through ShareManager for a logged-in account, and the answer comes in
                    // onShareResult.
                    if (this.qrCodeInfo != null && StringHelper.isSame(this.devicePresenter.getScanSn(), this.qrCodeInfo.getDevId())) {
                        if (AccountInfo.getInstance().getLoginState().isLoggedIn()) {
                            this.shareManager.addSharedDevice(this.devicePresenter.getScanSn(), this.qrCodeInfo.getUserId(), this.qrCodeInfo.getLoginName(), this.qrCodeInfo.getPwd(), this.qrCodeInfo.getDevType(),
                                    this.qrCodeInfo.getPermissions());
                        } else {
                            Toast.makeText(this.activity, FunSDK.TS("TR_Add_Shared_Dev_QrCode_For_Account"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any other device code builds newDevice from the scan and adds it; the
                        // result returns in onAddDeviceResult.
                        this.newDevice = new SDBDeviceInfo();
                        BytesUtils.setString(this.newDevice.st_0_Devmac, this.devicePresenter.getScanSn());
                        BytesUtils.setString(this.newDevice.st_4_loginName, this.devicePresenter.getScanUserName());
                        BytesUtils.setString(this.newDevice.st_5_loginPsw, this.devicePresenter.getScanPassword());
                        BytesUtils.setString(this.newDevice.st_1_Devname, LocaleStore.getDeviceNameOf(this.devicePresenter.getScanSn()));
                        this.newDevice.st_7_nType = this.devicePresenter.getDeviceType();
                        this.devicePresenter.addDevice(this.newDevice);
                    }
                } else if (this.devicePresenter.isShareQrCode()) {
                    onShareScanResult(scanResult);
                } else if (this.devicePresenter.isExpired()) {
                    Toast.makeText(this.activity, FunSDK.TS("TR_QRCode_Is_Expired"), Toast.LENGTH_LONG).show();
                } else {
                    // A code with share info that matched none of the kinds above ends without a
                    // message.
                    if (this.devicePresenter.getShareQrCodeInfo() != null) {
                        AccountInfo.getInstance().getLoginState().isLoggedIn();
                        return;
                    }
                    Toast.makeText(this.activity, FunSDK.TS("Invaild_SerialNum"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this.activity, FunSDK.TS("Invaild_SerialNum"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the tapped channel of the group's device after the access check and counts the use in
     * mode 3. ClickLimiter counts taps under "TurnToMonitor" plus group and child, so group 2
     * child 3 uses "TurnToMonitor23", and only a count of 1 or less opens the monitor. Returning
     * false lets the list handle the click too.
     */
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        if (checkDeviceAccessible(groupPosition)) {
            if (this.sortMode == 3) {
                recordUseFrequency(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(groupPosition)).st_0_Devmac));
            }
            if (ClickLimiter.getInstance().getClickCount(getActivity(), "TurnToMonitor" + groupPosition + childPosition) <= 1) {
                Log.d("apple", "iconClick===6");
                openMonitor(groupPosition, childPosition, false);
            }
        }
        return false;
    }

    /**
     * Dispatches on the ids that bindViews binds to the fields named in each case below.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // cancelEditButton hides the keyboard, clears the name error and closes the edit panel
            // without saving.
            case 2131362205:
                AppUtils.hideKeyboard(this.activity, this.passwordInput);
                this.deviceNameInput.setError(null);
                this.editPanel.setVisibility(View.GONE);
                break;
            // saveButton validates and saves through saveDeviceEdit.
            case 2131362213:
                saveDeviceEdit();
                break;
            // previewButton starts one monitor with every checked channel when 1 to 32 are
            // checked, unless a checked device has a reserved login. 0 asks for a choice, and 33
            // or more report failure.
            case 2131362270: {
                int checkedCount = this.listAdapter.getCheckedCount();
                if (checkedCount <= 32 && checkedCount >= 1) {
                    if (findDefaultLoginDevName() != null) {
                        Toast.makeText(this.activity, findDefaultLoginDevName() + " " + FunSDK.TS("UserName_illegal"), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    MonitorActivity.startMonitor(this.activity, getCheckedPlayInfos(), false);
                    break;
                }
                if (checkedCount == 0) {
                    Toast.makeText(this.activity, FunSDK.TS("please_Choose_Channle_To_Play"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this.activity, FunSDK.TS("Check_channel_failed"), Toast.LENGTH_SHORT).show();
                break;
            }
            // gridModeCheck stores type 5, shows gridAdapter, building it with adapterExtra if it
            // is missing, and leaves edit mode.
            case 2131362414:
                this.showType = 5;
                Log.d("peach", "ctv_preview_big");
                PreferenceHelper.getInstance(getContext()).putInt("dev_list_show_type", 5);
                if (this.gridAdapter == null) {
                    this.gridAdapter = new DeviceGridAdapter(getContext(), this.deviceList, this, true, this.adapterExtra);
                }
                this.gridAdapter.notifyDataSetChanged();
                this.refreshListView.setAdapter(this.gridAdapter);
                this.gridModeCheck.setChecked(true);
                this.listModeCheck.setChecked(false);
                updateTopBar(false);
                refreshSortedList();
                break;
            // listModeCheck does the same for type 4 and listAdapter.
            case 2131362415:
                this.showType = 4;
                PreferenceHelper.getInstance(getContext()).putInt("dev_list_show_type", 4);
                if (this.listAdapter == null) {
                    this.listAdapter = new DeviceListAdapter(getContext(), this.deviceList, this, true);
                }
                this.refreshListView.setAdapter(this.listAdapter);
                this.gridModeCheck.setChecked(false);
                this.listModeCheck.setChecked(true);
                updateTopBar(false);
                refreshSortedList();
                break;
            // sortByOnlineCheck selects mode 1: it sets the checks, sorts both lists, saves the
            // account and leaves edit mode. The next two cases do the same for modes 0 and 3.
            case 2131362417:
                this.sortMode = 1;
                PreferenceHelper.getInstance(getContext()).putInt("Sort_mode", 1);
                this.sortByMacCheck.setChecked(false);
                this.sortByOnlineCheck.setChecked(true);
                this.sortByCustomCheck.setChecked(false);
                this.sortByUsageCheck.setChecked(false);
                Collections.sort(this.deviceList, new DeviceComparator());
                Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
                AccountInfo.getInstance().saveAccount();
                updateTopBar(false);
                refreshSortedList();
                break;
            // sortByMacCheck, mode 0.
            case 2131362418:
                this.sortMode = 0;
                PreferenceHelper.getInstance(getContext()).putInt("Sort_mode", 0);
                this.sortByMacCheck.setChecked(true);
                this.sortByOnlineCheck.setChecked(false);
                this.sortByCustomCheck.setChecked(false);
                this.sortByUsageCheck.setChecked(false);
                Collections.sort(this.deviceList, new DeviceComparator());
                Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
                AccountInfo.getInstance().saveAccount();
                updateTopBar(false);
                refreshSortedList();
                break;
            // sortByUsageCheck, mode 3.
            case 2131362419:
                this.sortMode = 3;
                PreferenceHelper.getInstance(getContext()).putInt("Sort_mode", 3);
                this.sortByMacCheck.setChecked(false);
                this.sortByOnlineCheck.setChecked(false);
                this.sortByCustomCheck.setChecked(false);
                this.sortByUsageCheck.setChecked(true);
                Collections.sort(this.deviceList, new DeviceComparator());
                Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
                AccountInfo.getInstance().saveAccount();
                refreshSortedList();
                updateTopBar(false);
                break;
            // sortByCustomCheck opens the drag panel with every group collapsed. sortMode stays
            // unchanged until saveOrderText is pressed.
            case 2131362420:
                hideKeyboard();
                setSortPanelVisible(true);
                this.sortByMacCheck.setChecked(false);
                this.sortByOnlineCheck.setChecked(false);
                this.sortByCustomCheck.setChecked(true);
                this.sortByUsageCheck.setChecked(false);
                updateTopBar(false);
                for (int i = 0; i < this.deviceList.size(); i++) {
                    ((SDBDeviceInfo) this.deviceList.get(i)).isGroupExpanded = false;
                    this.refreshListView.collapseGroup(i);
                }
                break;
            // addDeviceButton and addDeviceLayout open the add screen with request code 5.
            case 2131363149:
            case 2131363986:
                if (!AppUtils.isFastRepeatClick()) {
                    P6SRouter.routeAdd(this, 5);
                }
                break;
            // scanButton and scanText ask for the camera permission, and a grant opens the
            // scanner.
            case 2131363151:
            case 2131365002:
                if (!AppUtils.isFastRepeatClick()) {
                    requestPermission(FunSDK.TS("TR_No_Permission_CAMERA"), "android.permission.CAMERA");
                }
                break;
            // searchButton shows the search bar.
            case 2131363152:
                this.searchBar.setVisibility(View.VISIBLE);
                break;
            // closeSearchButton hides the bar; clearing the text makes searchWatcher restore the
            // full list.
            case 2131363153:
                this.searchBar.setVisibility(View.GONE);
                this.searchInput.setText("");
                break;
            // cancelSearchIcon leaves edit mode.
            case 2131363154:
                updateTopBar(false);
                break;
            // editToggleIcon and editToggleText flip edit mode only when the account has devices
            // and is not type 3.
            case 2131363155:
            case 2131364894:
                if (AccountInfo.getInstance().getDeviceList().size() > 0 && AccountInfo.getInstance().getLoginState().getAccountType() != 3) {
                    updateTopBar(!this.editToggleIcon.isSelected());
                    break;
                }
                return;
            // finishSortText drops drag changes by sorting again with the current mode.
            case 2131365066:
                this.orderChanged = false;
                Collections.sort(this.deviceList, new DeviceComparator());
                Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
                setSortPanelVisible(false);
                refreshSortedList();
                break;
            // saveOrderText switches to mode 2 and writes the dragged order when there is one;
            // without a drag, the stored order stays as it was.
            case 2131365067:
                this.sortMode = 2;
                PreferenceHelper.getInstance(getContext()).putInt("Sort_mode", 2);
                if (this.orderChanged) {
                    saveDeviceOrder();
                }
                this.orderChanged = false;
                setSortPanelVisible(false);
                refreshSortedList();
                break;
            default:
                break;
        }
    }

    /**
     * Matches the registration in createContentView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Group tap handler. It returns true in every branch, so the list does not expand or collapse
     * on its own and expansion is done here by hand.
     */
    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // Offline devices show the detail dialog before any access check.
        SDBDeviceInfo device = (SDBDeviceInfo) this.deviceList.get(groupPosition);
        if (!device.isOnline) {
            showDetailDialog();
            return true;
        }
        if (checkDeviceAccessible(groupPosition)) {
            if (this.sortMode == 3) {
                recordUseFrequency(BytesUtils.bytesToString(((SDBDeviceInfo) this.deviceList.get(groupPosition)).st_0_Devmac));
            }
            // Wake-up devices go to handleDeviceClick without setting waitingForMonitor.
            if (DeviceTypeChecker.isWakeUpType(device.st_7_nType) && AccountInfo.getInstance().getDeviceMode(getContext()) != 3) {
                handleDeviceClick(device, groupPosition);
            } else {
                boolean groupExpanded = this.refreshListView.isGroupExpanded(groupPosition);
                boolean needUpdate = false;
                if (!groupExpanded) {
                    if (this.devicePresenter != null) {
                        this.devicePresenter.preloadDevice(device);
                        this.devicePresenter.prepareDevice(device.getSN());
                    }
                    // Known channels: one channel opens at once and more expand the group, while a
                    // background load refreshes the channels.
                    if (device.getChannel() != null) {
                        if (FunSDK.DevIsSearched(BytesUtils.bytesToString(device.st_0_Devmac),
                                BytesUtils.structToBytes(new SDK_CONFIG_NET_COMMON_V2())) == 1) {
                            PreferenceHelper.getInstance(this.activity).putInt(BytesUtils.bytesToString(device.st_0_Devmac) + "MultiChannel", 0);
                        }
                        if (this.devicePresenter != null) {
                            this.devicePresenter.loadChannels(device, false, false);
                        }
                        if (device.getChannel().nChnCount == 1) {
                            openMonitor(groupPosition, 0, false);
                        } else {
                            device.isGroupExpanded = true;
                            this.refreshListView.expandGroup(groupPosition, false);
                        }
                    } else {
                        // Cached info: a single cached channel opens; otherwise the group expands
                        // and needUpdate is true when the SDK reports at most one channel.
                        boolean hasChannelInfo = this.devicePresenter.hasChannelInfo(getContext(), BytesUtils.bytesToString(device.st_0_Devmac));
                        HashMap hashMap = null;
                        if (hasChannelInfo) {
                            boolean singleChannel = FunSDK.GetDevChannelCount(BytesUtils.bytesToString(device.st_0_Devmac)) <= 1;
                            Serializable obj = FileCacheHelper.readObject(getContext(), "ChannelFile");
                            if (obj instanceof HashMap) {
                                hashMap = (HashMap) obj;
                            }
                            if (hashMap != null && hashMap.get(BytesUtils.bytesToString(device.st_0_Devmac)) != null
                                    && ((SDK_ChannelNameConfigAll) hashMap.get(BytesUtils.bytesToString(device.st_0_Devmac))).nChnCount == 1) {
                                openMonitor(groupPosition, 0, false);
                            } else {
                                device.isGroupExpanded = true;
                                this.refreshListView.expandGroup(groupPosition, false);
                                needUpdate = singleChannel;
                            }
                            this.devicePresenter.loadChannels(device, needUpdate, needUpdate);
                        } else {
                            // Nothing known: default names are made and cached as in iconClick,
                            // then one channel opens and more expand the group. A count of 0 skips
                            // that and, since 0 is at most 1, asks the presenter with both flags
                            // true.
                            int channels = FunSDK.GetDevChannelCount(BytesUtils.bytesToString(device.st_0_Devmac));
                            boolean singleChannel = channels <= 1;
                            if (channels > 0) {
                                SDK_ChannelNameConfigAll channelNameConfigAll = new SDK_ChannelNameConfigAll();
                                channelNameConfigAll.nChnCount = channels;
                                for (int i = 0; i < channels; i++) {
                                    BytesUtils.setString(channelNameConfigAll.st_channelTitle[i], "CAM" + (i < 9 ? "0" + (i + 1) : (i + 1)));
                                }
                                if (FileCacheHelper.hasObject(this.activity, "ChannelFile")) {
                                    Serializable obj = FileCacheHelper.readObject(getContext(), "ChannelFile");
                                    if (obj instanceof HashMap) {
                                        hashMap = (HashMap) obj;
                                    }
                                    if (hashMap == null) {
                                        hashMap = new HashMap<>();
                                    }
                                } else {
                                    hashMap = new HashMap<>();
                                }
                                hashMap.put(BytesUtils.bytesToString(device.st_0_Devmac), channelNameConfigAll);
                                FileCacheHelper.writeObject(this.activity, hashMap, "ChannelFile");
                                PreferenceHelper.getInstance(this.activity).putBoolean("is_nvr_or_dvr" + BytesUtils.bytesToString(device.st_0_Devmac), channelNameConfigAll.nChnCount > 1);
                                device.setChannel(channelNameConfigAll);
                                if (channelNameConfigAll.nChnCount == 1) {
                                    openMonitor(groupPosition, 0, false);
                                } else {
                                    device.isGroupExpanded = true;
                                    this.refreshListView.expandGroup(groupPosition);
                                    needUpdate = singleChannel;
                                }
                            } else {
                                needUpdate = singleChannel;
                            }
                            this.devicePresenter.loadChannels(device, needUpdate, needUpdate);
                        }
                    }
                } else {
                    // An expanded group collapses and the presenter releases the device.
                    device.isGroupExpanded = false;
                    this.refreshListView.collapseGroup(groupPosition);
                    if (this.devicePresenter != null) {
                        this.devicePresenter.releaseDevice(device.getSN());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Hiding the page closes the edit panel without saving.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (this.editPanel.getVisibility() == View.VISIBLE) {
            this.editPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Type 10, which onShareResult posts for a local share, reloads share requests and posts
     * ADD_DEV for the device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddDeviceEvent addDeviceEvent) {
        if (addDeviceEvent == null) {
            return;
        }
        if (addDeviceEvent.getType() == 10) {
            this.shareRequestHandler.reload();
            EventBus.getDefault().post(new ShareActionEvent(addDeviceEvent.getDevId(), ShareActionEvent.Action.ADD_DEV, null));
        }
    }

    @Override
    public void onRefresh() {
        Log.d("apple", "onRefresh: ");
        long currentTimeMillis = System.currentTimeMillis();
        // With the last refresh at 10000 ms and a pull at 15000 ms, the gap of 5000 is not above
        // 8000, so the refresh stops at once. A false from refreshDevices also stops it; on true
        // the time is kept.
        if (currentTimeMillis - this.lastRefreshTime > 8000L) {
            DeviceRefresher.getInstance().refresh();
            if (this.devicePresenter.refreshDevices()) {
                this.listAdapter.notifyDataSetChanged();
                this.gridAdapter.notifyDataSetChanged();
                this.lastRefreshTime = currentTimeMillis;
            } else {
                this.refreshListView.stopRefresh();
            }
        } else {
            this.refreshListView.stopRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // P6SListInjector.inject runs first, then both lists are sorted again and the page is
        // redrawn.
        P6SListInjector.inject(this);
        if (AccountInfo.getInstance().getDeviceList() != null) {
            Collections.sort(this.deviceList, new DeviceComparator());
            Collections.sort(AccountInfo.getInstance().getDeviceList(), new DeviceComparator());
            refreshSortedList();
            refreshDeviceViews();
        }
        updateTopBar(false);
        postPendingPush();
    }

    /**
     * Out-of-range positions are ignored, and uses are counted only in mode 3.
     */
    @Override
    public void onDeviceUsed(int position) {
        if (position < this.deviceList.size()) {
            SDBDeviceInfo device = (SDBDeviceInfo) this.deviceList.get(position);
            if (this.sortMode == 3) {
                recordUseFrequency(BytesUtils.bytesToString(device.st_0_Devmac));
            }
        }
    }

    /**
     * Adds one use: a serial without a row starts at 1, otherwise times grows by 1.
     */
    public final void recordUseFrequency(String devSn) {
        UseFrequency useFrequency = UseFrequency.findByDevSn(devSn);
        if (useFrequency == null) {
            useFrequency = new UseFrequency(devSn, 1);
        } else {
            useFrequency.times += 1;
        }
        useFrequency.save();
    }

    @Override
    public void onStopLoading() {
        LoadingDialogHelper.dismiss();
    }

    /**
     * index is not read; both adapters redraw.
     */
    @Override
    public void onDataChanged(int index) {
        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
        if (this.gridAdapter != null) {
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * ExpandableListView ties expansion to positions, so after sorting or filtering each group is
     * expanded or collapsed to match its device. Only devices flagged as expanded and online stay
     * open, and the flag of every other device is cleared.
     */
    public final void refreshSortedList() {
        for (int i = 0; i < this.deviceList.size(); i++) {
            if (((SDBDeviceInfo) this.deviceList.get(i)).isGroupExpanded && ((SDBDeviceInfo) this.deviceList.get(i)).isOnline) {
                this.refreshListView.expandGroup(i);
            } else {
                ((SDBDeviceInfo) this.deviceList.get(i)).isGroupExpanded = false;
                this.refreshListView.collapseGroup(i);
            }
        }
        if (this.listAdapter != null) {
            Log.d("peach", "refreshDevListAfterSort-mDeviceListAdapter");
            this.listAdapter.notifyDataSetChanged();
        }
        if (this.gridAdapter != null) {
            Log.d("peach", "refreshDevListAfterSort-mDeviceListGridViewAdapter");
            this.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On the main thread, a device that went to sleep has its play state reset. After the event's
     * delay the presenter refreshes it and the loading dialog closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiverIDRSleep(IDRStateResult event) {
        this.listAdapter.resetPlayState(event.getSN());
        this.gridAdapter.resetPlayState(event.getSN());
        final String sn = event.getSN();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // 0 is passed as the position.
                DeviceListFragment.this.devicePresenter.notifyDeviceChanged(sn, 0);
                DeviceListFragment.this.showLoading(false);
            }
        }, event.getDelayUpdateDevStateTimes());
    }

    /**
     * Type 1 shows a progress dialog and, after 150 ms, the device QR dialog with the permissions;
     * type 2 opens UserQueryActivity with them; other types do nothing.
     */
    @Subscribe
    public void shareDevSetPermission(final ShareDevPermission shareDevPermission) {
        if (shareDevPermission == null) {
            return;
        }
        int shareType = shareDevPermission.getShareType();
        if (shareType != 1) {
            if (shareType == 2) {
                Intent intent = new Intent(getActivity(), UserQueryActivity.class);
                intent.putExtra("devId", shareDevPermission.getDevId());
                intent.putExtra("permissions", shareDevPermission.getPermission());
                startActivity(intent);
            }
        } else {
            ProgressDialogHelper.getInstance(getActivity()).show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.getInstance(DeviceListFragment.this.getActivity()).dismiss();
                    DevQrCodeDlg devQrCodeDlg = new DevQrCodeDlg();
                    devQrCodeDlg.setDevId(shareDevPermission.getDevId());
                    devQrCodeDlg.setPermission(shareDevPermission.getPermission());
                    devQrCodeDlg.show(DeviceListFragment.this.getActivity().getSupportFragmentManager(), "DevQrCodeDlg");
                }
            }, 150L);
        }
    }

    /**
     * Type 3 accounts cannot delete. Confirming turns the same dialog into a progress one and
     * keeps it in deleteDialog before deleteDevice runs, so onDeleteResult finds it.
     */
    @Override
    public void onDeleteDevice(final int position) {
        if (AccountInfo.getInstance().getLoginState().getAccountType() == 3) {
            Toast.makeText(this.activity, FunSDK.TS("Direct_Delete_failed"), Toast.LENGTH_SHORT).show();
            return;
        }
        new SweetAlertDialog(this.activity, SweetAlertDialog.WARNING_TYPE).setTitleText(FunSDK.TS("Delete")).setContentText(FunSDK.TS("Delete_selected2"))
                .setConfirmText(FunSDK.TS("Yes")).setCancelText(FunSDK.TS("Cancel"))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                DeviceListFragment.this.deleteDialog = dialog;
                dialog.setTitleText(FunSDK.TS("Waiting2")).showCancelButton(false).showContentText(false)
                        .changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
                SDBDeviceInfo device = (SDBDeviceInfo) DeviceListFragment.this.deviceList.get(position);
                DeviceListFragment.this.devicePresenter.deleteDevice(device, position);
            }
        }).show();
    }

    /**
     * Writes the order of deviceList as serials under userKey and copies deviceList into the
     * account list, replacing its contents.
     */
    public void saveDeviceOrder() {
        if (TextUtils.isEmpty(this.userKey)) {
            this.userKey = "" + PreferenceHelper.getInstance(this.activity).getInt("user_id", -1);
        }
        if (this.customOrderList == null) {
            this.customOrderList = new ArrayList<>();
        }
        this.customOrderList.clear();
        for (SDBDeviceInfo device : (List<SDBDeviceInfo>) this.deviceList) {
            this.customOrderList.add(BytesUtils.bytesToString(device.st_0_Devmac));
        }
        // The account list is cleared and refilled rather than replaced, so holders of that list
        // object see the new order.
        AccountInfo.getInstance().getDeviceList().clear();
        AccountInfo.getInstance().getDeviceList().addAll(this.deviceList);
        FileCacheHelper.writeObject(this.activity, (Serializable) this.customOrderList, this.userKey);
    }

    @Override
    public void onDetailRequested() {
        showDetailDialog();
    }

    /**
     * Uses the window of rootView.
     */
    public final void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The drag list and the expandable list take turns, one visible at a time, and all three
     * adapters redraw.
     */
    public void setSortPanelVisible(boolean visible) {
        if (visible) {
            this.sortPanel.setVisibility(View.VISIBLE);
            this.refreshListView.setVisibility(View.GONE);
            this.dragRecyclerView.setVisibility(View.VISIBLE);
        } else {
            this.sortPanel.setVisibility(View.GONE);
            this.dragRecyclerView.setVisibility(View.GONE);
            this.refreshListView.setVisibility(View.VISIBLE);
        }
        this.listAdapter.notifyDataSetChanged();
        this.recyclerAdapter.notifyDataSetChanged();
        this.gridAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the handler that initData later sets up and starts.
     */
    @Override
    public void initRequestHandler() {
        this.shareRequestHandler = new ShareRequestHandler(this.activity);
    }

    /**
     * Opens the permission screen for the pending device with three permission names and mode 2.
     */
    public final void openSharePermission() {
        ShareDevSetPermissionActivity.launch(getContext(), this.pendingShareDevice.getSN(), "DP_PTZ,DP_Intercom,DP_LocalStorage", 2);
    }

    /**
     * Handles only ADD_DEVICE_FROM_SHARED results. A success with qrCodeInfo records a
     * shared-device bean with state 1, refreshes the list and posts AddDeviceEvent type 10 for a
     * local share or type 5 otherwise.
     */
    @Override
    public void onShareResult(ShareResultEvent shareResultEvent) {
        if (shareResultEvent != null && shareResultEvent.getAction() == ShareManager.Action.ADD_DEVICE_FROM_SHARED) {
            if (shareResultEvent.isSuccess()) {
                if (this.qrCodeInfo != null) {
                    this.sharedUserBean = new OtherShareDevUserBean();
                    this.sharedUserBean.setDevId(this.qrCodeInfo.getDevId());
                    this.sharedUserBean.setDevType("" + this.qrCodeInfo.getDevType());
                    this.sharedUserBean.setPassword(this.qrCodeInfo.getPwd());
                    this.sharedUserBean.setLoginName(this.qrCodeInfo.getLoginName());
                    this.sharedUserBean.setShareState(1);
                    this.sharedUserBean.setDevName(LocaleStore.getDeviceNameOf(this.devicePresenter.getScanSn()));
                    AccountInfo.getInstance().addSharedDevice(this.activity, this.sharedUserBean);
                    this.devicePresenter.refreshAfterShare();
                    EventBus.getDefault().post(new AddDeviceEvent(this.devicePresenter.isLocalShare() ? 10 : 5, this.devicePresenter.getScanSn(), this.devicePresenter.getDeviceType()));
                    Toast.makeText(this.activity, FunSDK.TS("Add_dev_s"), Toast.LENGTH_SHORT).show();
                }
            } else if (shareResultEvent.getErrorCode() == ShareManager.ErrorCode.CAN_NOT_ADD_DEV_FOR_YOURSELF) {
                // Adding one's own device shows a notice and posts AddDeviceEvent type 1 for the
                // code's device.
                DialogHelper.showConfirmDialog(this.activity, FunSDK.TS("CAN_NOT_ADD_DEV_FOR_YOURSELF"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                EventBus.getDefault().post(new AddDeviceEvent(1, this.qrCodeInfo.getDevId()));
            } else if (shareResultEvent.getErrorCode() == ShareManager.ErrorCode.DELETE_FROM_SHARED) {
                DialogHelper.showConfirmDialog(this.activity, FunSDK.TS("TR_Delete_From_Shared"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            } else {
                Toast.makeText(this.activity, FunSDK.TS("Add_dev_f"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the ad container, if the layout has one, and hides it.
     */
    public final void hideAdContainer(View view) {
        View findViewById = view.findViewById(2131361875);
        if (findViewById != null) {
            this.adContainer = (FrameLayout) findViewById;
            this.adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Empty: share codes found by the scanner end here.
     */
    public void onShareScanResult(String scanResult) {
    }

    // Orders devices according to the current sort mode
    public class DeviceComparator implements Comparator {
        public DeviceComparator() {
        }

        /**
         * sortMode is read at each comparison. Collections.sort is stable, so devices that compare
         * equal keep their previous order.
         */
        @Override
        public int compare(Object obj, Object obj2) {
            SDBDeviceInfo first = (SDBDeviceInfo) obj;
            SDBDeviceInfo second = (SDBDeviceInfo) obj2;
            if (DeviceListFragment.this.sortMode == 0) {
                return BytesUtils.bytesToString(first.st_0_Devmac).compareTo(BytesUtils.bytesToString(second.st_0_Devmac));
            }
            if (DeviceListFragment.this.sortMode == 1) {
                // Mode 1: an online device with serial "ZZ" comes before an offline one with
                // serial "AA", and two online devices compare by serial.
                if (first.isOnline && !second.isOnline) {
                    return -1;
                }
                if (!first.isOnline && second.isOnline) {
                    return 1;
                }
                return BytesUtils.bytesToString(first.st_0_Devmac).compareTo(BytesUtils.bytesToString(second.st_0_Devmac));
            }
            // Mode 2 with customOrderList [C, A]: C (0) comes before A (1), and B (-1) comes after
            // both. Devices missing from the list sort online first, then by serial.
            if (DeviceListFragment.this.sortMode == 2) {
                int firstIndex = DeviceListFragment.this.getCustomOrderIndex(first);
                int secondIndex = DeviceListFragment.this.getCustomOrderIndex(second);
                if (firstIndex < 0 && secondIndex < 0) {
                    if (first.isOnline && !second.isOnline) {
                        return -1;
                    }
                    if (!first.isOnline && second.isOnline) {
                        return 1;
                    }
                    return BytesUtils.bytesToString(first.st_0_Devmac).compareTo(BytesUtils.bytesToString(second.st_0_Devmac));
                }
                if (firstIndex >= 0 && secondIndex < 0) {
                    return -1;
                }
                if (firstIndex < 0 && secondIndex >= 0) {
                    return 1;
                }
                if (firstIndex < secondIndex) {
                    return -1;
                }
                if (firstIndex > secondIndex) {
                    return 1;
                }
                return 0;
            }
            // Mode 3: when neither device has any uses, online comes first, then serial. Otherwise
            // more uses come first, so A with 5 precedes B with 2 and a device with 3 precedes one
            // with 0. Equal counts above 0 return 0.
            if (DeviceListFragment.this.sortMode == 3) {
                int firstTimes = DeviceListFragment.this.getUseTimes(first);
                int secondTimes = DeviceListFragment.this.getUseTimes(second);
                if (firstTimes <= 0 && secondTimes <= 0) {
                    if (first.isOnline && !second.isOnline) {
                        return -1;
                    }
                    if (!first.isOnline && second.isOnline) {
                        return 1;
                    }
                    return BytesUtils.bytesToString(first.st_0_Devmac).compareTo(BytesUtils.bytesToString(second.st_0_Devmac));
                }
                if (firstTimes >= 0 && secondTimes < 0) {
                    return -1;
                }
                if (firstTimes < 0 && secondTimes >= 0) {
                    return 1;
                }
                if (firstTimes > secondTimes) {
                    return -1;
                }
                if (firstTimes < secondTimes) {
                    return 1;
                }
            }
            // Any other mode makes every pair equal, so the list keeps its order.
            return 0;
        }
    }
}

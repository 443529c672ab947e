/*
 * Shows each device of the given list as a single padded TextView. It shows the host name, or,
 * with details on, the name above the serial, both read from the byte fields of the SDK struct.
 * The adapter keeps the caller's list rather than a copy. Changes to that list, and to the detail
 * flag, appear once the list view redraws or notifyDataSetChanged is called.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.basic.BytesUtils;
import com.lib.sdk.struct.SDK_CONFIG_NET_COMMON_V2;

import java.util.List;

/** Devices found on the local network: their names, and their serials when details are shown. */
public class DeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<SDK_CONFIG_NET_COMMON_V2> devices;
    private boolean showDetail;

    public DeviceAdapter(Context context, List<SDK_CONFIG_NET_COMMON_V2> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when it is a TextView.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setPadding(32, 28, 32, 28);
        SDK_CONFIG_NET_COMMON_V2 device = devices.get(position);
        String name = BytesUtils.bytesToString(device.st_0_HostName);
        row.setText(showDetail ? name + "\n" + BytesUtils.bytesToString(device.st_14_sSn) : name);
        return row;
    }
}

/*
 * Builds each row in code as a padded TextView and fills it from the SDBDeviceInfo at that
 * position. updateDevices swaps the whole list and redraws every row. The list is raw, so every
 * element must be an SDBDeviceInfo or binding throws a ClassCastException.
 */
package com.mobile.myeye.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.lib.sdk.entity.SDBDeviceInfo;

import java.util.List;

/** The flat list of the drag-to-sort panel: one row per device, its name and serial. */
public class DeviceListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private List devices;

    public DeviceListRecyclerAdapter(Context context, List devices) {
        this.context = context;
        this.devices = devices;
    }

    public void updateDevices(List devices) {
        // The list is held by reference, not copied.
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        // Padding is given in dp and converted, so rows keep their size across screen densities.
        int pad = AppUtils.dpToPx(context, 14);
        row.setPadding(pad, pad, pad, pad);
        row.setTextSize(16);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SDBDeviceInfo device = (SDBDeviceInfo) devices.get(position);
        ((TextView) holder.itemView).setText(device.getDeviceName() + "   " + device.getSN());
    }

    @Override
    public int getItemCount() {
        // The count follows the held list, so changes to that list need a notify call before rows
        // are rebound.
        return devices.size();
    }
}

/*
 * Keeps every scanned device in devices, one entry per address, and a filtered copy in shown that
 * backs the list rows. Every change rebuilds shown through refresh and redraws the whole list: a
 * new or updated result, a clear, or a filter setting. Filter settings are written both here and
 * into the JYWebData singleton, so get_ble_devices uses the same filters. A tap on a row hands its
 * BluetoothDevice to the Listener.
 */
package cn.zenmerel.bleota.scan.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.bleota.R;

/**
 * The scanned devices, one row each, with the RSSI and name filters applied. The filter setters
 * also set JYWebData's filters, which get_ble_devices applies.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    public interface Listener {
        void onClick(BluetoothDevice device);
    }

    private static class Entry {
        final BluetoothDevice device;
        int rssi;

        Entry(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvAddress;
        final TextView tvRssi;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvRssi = itemView.findViewById(R.id.tvRssi);
        }
    }

    private final Context context;
    private final Listener listener;
    /**
     * All devices seen since the last clear. Row positions index shown, not this list.
     */
    private final List<Entry> devices = new ArrayList<>();
    private final List<Entry> shown = new ArrayList<>();
    private boolean rssiFilterEnabled;
    /**
     * Starts from the threshold stored in JYWebData, while both filters start off.
     */
    private int rssiThreshold = JYWebData.getInstance().bleDeviceRssiThreshold;
    private boolean nameFilterEnabled;
    private String nameFilterText = "";

    public DeviceAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Adds a row for the device, or refreshes the row with its address. */
    public void update(BluetoothDevice device, int rssi) {
        // Linear search by address, so a device scanned again keeps its row and only its RSSI
        // changes.
        for (Entry entry : devices) {
            if (entry.device.getAddress().equals(device.getAddress())) {
                entry.rssi = rssi;
                refresh();
                return;
            }
        }
        devices.add(new Entry(device, rssi));
        refresh();
    }

    public void clear() {
        devices.clear();
        refresh();
    }

    public void setRssiFilterEnabled(boolean enabled) {
        rssiFilterEnabled = enabled;
        JYWebData.getInstance().bleDeviceRssiFilterEnabled = enabled;
        refresh();
    }

    public void setRssiThreshold(int threshold) {
        rssiThreshold = threshold;
        JYWebData.getInstance().bleDeviceRssiThreshold = threshold;
        refresh();
    }

    public void setNameFilterEnabled(boolean enabled, String text) {
        nameFilterEnabled = enabled;
        nameFilterText = text == null ? "" : text;
        JYWebData.getInstance().bleDeviceNameFilterEnabled = enabled;
        JYWebData.getInstance().bleDeviceNameFilterText = nameFilterText;
        refresh();
    }

    /** The same rules as JYWebData.get_ble_devices: under the threshold, or a name without the text. */
    private void refresh() {
        shown.clear();
        for (Entry entry : devices) {
            // A device at exactly the threshold stays: with threshold -70, a device at -70 is
            // shown and one at -71 is hidden.
            if (rssiFilterEnabled && entry.rssi < rssiThreshold) {
                continue;
            }
            String name = entry.device.getName();
            // Case-insensitive substring match. A device with no name is hidden while the name
            // filter is on, and empty text shows every named device.
            if (nameFilterEnabled && (name == null || !name.toLowerCase().contains(nameFilterText.toLowerCase()))) {
                continue;
            }
            shown.add(entry);
        }
        // The whole list is redrawn, since any entry may have entered or left shown.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Entry entry = shown.get(position);
        String address = entry.device.getAddress();
        // The name shown is the one JYWebData.get_name returns for the address, not the advertised
        // device name.
        holder.tvName.setText(JYWebData.getInstance().get_name(address));
        holder.tvAddress.setText(address);
        holder.tvRssi.setText(entry.rssi + " dBm");
        // The listener is set on each bind, so a recycled row reports the device it now shows.
        holder.itemView.setOnClickListener(v -> listener.onClick(entry.device));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}

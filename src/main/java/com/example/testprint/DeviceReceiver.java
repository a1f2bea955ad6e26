/*
 * Turns each Bluetooth "device found" broadcast into a row of a list that the caller owns and an
 * adapter shows. A row is added only when no existing row ends with the device's address, and then
 * the adapter is told to redraw. Every other broadcast action is ignored.
 */
package com.example.testprint;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Fills the found-printers list while a Bluetooth scan runs: one row "name\naddress" for each device
 * not yet listed. The rows end in the 17-character address that the list's tap handler cuts off.
 */
public class DeviceReceiver extends BroadcastReceiver {
    private final ArrayList<String> deviceList;
    private final ArrayAdapter<String> adapter;

    /** The list view shows the adapter's rows; refreshing the adapter is all it needs. */
    public DeviceReceiver(ArrayList<String> deviceList, ArrayAdapter<String> adapter, ListView listView) {
        this.deviceList = deviceList;
        this.adapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The end of the scan (ACTION_DISCOVERY_FINISHED) leaves the list as it is.
        if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A device is matched by the address at the end of its row, not by its name. A device
        // found twice, even under a new name, keeps one row.
        for (String row : deviceList) {
            if (row.endsWith(device.getAddress())) {
                return;
            }
        }
        // If a device reports no name, getName() gives null and the row reads "null\n" plus the
        // address.
        deviceList.add(device.getName() + '\n' + device.getAddress());
        // This runs only after the list has changed, so a repeated device does not redraw the
        // view.
        adapter.notifyDataSetChanged();
    }
}

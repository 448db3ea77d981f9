/*
 * Lists the BLE devices that a scan finds while this screen is in the foreground, and turns a tap
 * into a saved pairing. The scan callback appends each new device to both the devices list and the
 * adapter, so a row's position indexes the same device in both. A tap stores that device's address
 * and name in preferences, asks the inherited bluetoothManager to schedule a connection, opens the
 * home screen and finishes. Scanning starts in onResume and stops in onPause, both with the same
 * callback object.
 */
package com.jaltelin.tnbo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for BLE devices; the one picked is saved, connected to, and the home screen opens.
 */
public class BluetoothScanActivity extends NavigationActivity {
    /**
     * Kept in step with the adapter's rows: items are only ever appended to both together, so
     * onItemClick can use the row position as an index here.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Repeated results for the same device are skipped, because BluetoothDevice equality
            // compares addresses; each device gets one row.
            if (!devices.contains(device)) {
                devices.add(device);
                // A device that reports no name shows as the text "null" above its address, since
                // string concatenation turns a null name into that word.
                adapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_scan_activity);
        ListView deviceList = (ListView) findViewById(R.id.deviceList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                // These are the keys DeviceMessageActivity reads back to show the paired device.
                Prefs.savePreference(BluetoothScanActivity.this, "DEVICE_ADDRESS", device.getAddress());
                Prefs.savePreference(BluetoothScanActivity.this, "DEVICE_NAME", device.getName());
                bluetoothManager.scheduleAutoConnect();
                openScreen(HomeScreenActivity.class);
                finish();
            }
        });
        BluetoothAdapter bluetoothAdapter =
                ((android.bluetooth.BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Without an adapter the scanner stays null, and onResume and onPause then skip scanning.
        // The scanner is also null when Bluetooth is switched off.
        if (bluetoothAdapter != null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onPause() {
        if (scanner != null) {
            // Stopped before super.onPause so no scan keeps running in the background. The same
            // callback instance is what identifies the scan to stop.
            scanner.stopScan(scanCallback);
        }
        super.onPause();
    }
}

/*
 * Shows the phone's Bluetooth name and a list of bonded devices. Once Scan is pressed, a broadcast
 * receiver fills a second list from discovery results. Both lists share one click listener. It
 * takes the address from the last line of the picked item, ignores items that hold no valid
 * address, and otherwise stops discovery and finishes with that address as the result. Every
 * device line is built by describe, so the click listener can split it again.
 */
package lt.vu.mif.av.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import lt.vu.mif.av.R;

/**
 * Lists this phone's paired Bluetooth devices and, after Scan, the devices that discovery finds.
 * Picking one ends the activity with RESULT_OK and the device's address in
 * {@link #EXTRA_DEVICE_ADDRESS}.
 */
public class DeviceScanActivity extends Activity {

    /**
     * Key under which the picked address is returned; the caller reads the result Intent with it.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter bluetoothAdapter;

    private ArrayAdapter<String> otherDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_scan);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        ((TextView) findViewById(R.id.ownerDeviceTextView)).setText(
                getString(R.string.ownerDeviceNameLabel, bluetoothAdapter.getName()));

        ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
        Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
        // With no bonded device the list gets a single label line, which the click listener later
        // ignores because it holds no address.
        if (bonded.isEmpty()) {
            pairedDevices.add(getString(R.string.noPairedDevicesLabel));
        }
        for (BluetoothDevice device : bonded) {
            pairedDevices.add(describe(device));
        }
        bindList(R.id.pairedDevicesListView, pairedDevices);

        otherDevices = new ArrayAdapter<String>(this, R.layout.device_name);
        bindList(R.id.otherDevicesListView, otherDevices);

        findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button hides itself, and nothing here shows it again, so a scan runs once
                // per visit to this screen.
                v.setVisibility(View.GONE);
                startScan();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver field is initialised when the activity is constructed, before onCreate, so
        // it is not null here; onDestroy unregisters it.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any discovery this screen still has running before its receiver is removed.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    private void startScan() {
        setTitle(R.string.scanningLabel);
        findViewById(R.id.otherDevicesTextView).setVisibility(View.VISIBLE);
        // Clearing drops earlier results and any not-found label before new results arrive.
        otherDevices.clear();
        // A discovery already in progress is cancelled so that the next call starts a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    private void bindList(int id, ArrayAdapter<String> devices) {
        ListView list = (ListView) findViewById(id);
        list.setAdapter(devices);
        list.setOnItemClickListener(deviceClickListener);
    }

    /**
     * A device's line: its name, then its address on a line of its own.
     */
    private static String describe(BluetoothDevice device) {
        return device.getName() + "\n" + device.getAddress();
    }

    private final AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String line = (String) parent.getItemAtPosition(position);
            // lastIndexOf returns -1 for a line with no line break, so a label line is taken
            // whole. For "Desk lamp\n66:77:88:99:AA:BB" the break is at index 9, and the address
            // is the text from index 10.
            String address = line.substring(line.lastIndexOf('\n') + 1);
            // The "no devices" lines hold no address and pick nothing.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                return;
            }
            // Discovery is stopped before finishing so it does not go on once a device is chosen.
            bluetoothAdapter.cancelDiscovery();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
            finish();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are listed already.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    otherDevices.add(describe(device));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setTitle(R.string.selectDeviceTitle);
                // A list still empty when discovery ends gets the not-found label; clicking that
                // label does nothing because it holds no address.
                if (otherDevices.isEmpty()) {
                    otherDevices.add(getString(R.string.noDevicesFoundLabel));
                }
            }
        }
    };
}

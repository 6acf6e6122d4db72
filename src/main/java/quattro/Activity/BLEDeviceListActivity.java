/*
 * Lists Bluetooth LE MIDI devices and runs the scan that finds them. onCreate builds the list UI,
 * registers a local receiver for GATT connect, disconnect and failure broadcasts, binds the
 * CoreMIDIBLEDriver service and gets the Bluetooth adapter. startScan clears the list and shows
 * connections the bound driver already has, marked with state 2. It then scans for devices that
 * advertise the MIDI service UUID and schedules a timeout 10 seconds later. scanState, the scan
 * button label and stopScanning stay in step; onStop and onDestroy stop any running scan, and
 * onDestroy also unregisters the receiver and unbinds the service.
 */
package quattro.Activity;

import app.work.Route;


import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;

import webview.ButtonClickListener;
import app.webview.DeviceListItem;
import webview.DeviceServiceConnection;
import webview.GattStateReceiver;
import webview.ItemClickListener;
import webview.ScanResultCallback;

import base.BaseActivity;

import broadcast.Broadcasts;

import util.ScanTimeout;

import midi.MidiConnection;

import java.util.ArrayList;
import java.util.HashSet;

import quattro.BLE.CoreMIDIBLEDriver;

public class BLEDeviceListActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;
    /**
     * 1 while an LE scan started by startScan is running, 0 otherwise; stopScanning calls stopScan
     * only when it is 1.
     */
    public int scanState = 0;

    /**
     * startScan lists existing connections only when this is non-null.
     */
    public CoreMIDIBLEDriver midiDriver = null;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Created lazily by the first startScan; its owner and callback supply the adapter and the
     * ScanResultCallback for both startScan and stopScan.
     */
    public Route scanner = null;
    public ArrayList devices = null;
    public ArrayAdapter deviceAdapter = null;
    public ListView deviceList = null;
    public Button scanButton = null;
    /**
     * The connection and the receiver both get this activity, so they can act on it when the
     * service binds or a GATT broadcast arrives.
     */
    public final DeviceServiceConnection serviceConnection = new DeviceServiceConnection(0, this);
    public final GattStateReceiver gattReceiver = new GattStateReceiver(0, this);
    /** Runs the scan timeout; stopScanning drops a pending one. */
    public final Handler timeoutHandler = new Handler();

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EdgeToEdge.enable(this);
        setContentView(2131427357);
        View rootView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsListener(2));

        // Must exist before the adapter is built, because the adapter wraps this same list;
        // clear() and add() on either one show in the ListView.
        devices = new ArrayList();

        ImageView backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new ButtonClickListener(this, 0));

        scanButton = findViewById(R.id.btnCancel);
        this.scanButton.setOnClickListener(new ButtonClickListener(this, 1));
        deviceList = findViewById(R.id.fileListView);
        deviceList.setOnItemClickListener(new ItemClickListener(0, this));

        deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, devices);
        deviceList.setAdapter(deviceAdapter);

        // Register GATT state receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECTED);
        filter.addAction(CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED);
        filter.addAction(CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED);
        // Registered with Broadcasts, so it only receives intents sent through that same instance;
        // onDestroy unregisters it there.
        Broadcasts.getInstance(this).registerReceiver(this.gattReceiver, filter);

        // Bind to MIDI driver service
        Intent serviceIntent = new Intent(this, CoreMIDIBLEDriver.class);
        // BIND_AUTO_CREATE starts the driver service if it is not already running.
        bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);

        // Initialize BLE (prepare system BT)
        BluetoothManager bMgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bMgr.getAdapter();
        // On a device without Bluetooth the activity shows a message and closes.
        if(bluetoothAdapter == null) {
            Toast.makeText(this, 2131689505, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops any scan before the receiver and service binding are released.
        this.stopScanning();
        try {
            Broadcasts.getInstance(this).unregisterReceiver(this.gattReceiver);
        } catch (Exception exc) {}
        // Pairs with the bindService call in onCreate.
        unbindService(this.serviceConnection);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Stopping here means no scan keeps running while the activity is not visible.
        this.stopScanning();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the enable-Bluetooth prompt from startScan: on RESULT_OK the scan
        // restarts, otherwise the activity closes.
        if(requestCode == 1) {
            if(resultCode != RESULT_OK) {
                finish();  // Activation cancelled
            } else {
                this.startScan();  // Start scan
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        // Request code 2 is the permission result; only the first grant result is checked, and a
        // grant starts the scan. An interrupted request brings no results and counts as refused.
        if(requestCode == 2) {
            if(grants.length == 0 || grants[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, 2131689503, Toast.LENGTH_SHORT).show();
            } else {
                this.startScan();  // Permission granted, start scan
            }
        } else {
            super.onRequestPermissionsResult(requestCode, perms, grants);
        }
    }

    public final void startScan() {
        Intent enableBTIntent;

        // Stops any running scan first, so a restart never leaves two scans on the same callback.
        this.stopScanning();
        this.devices.clear();

        // The list is refreshed empty before asking to enable Bluetooth; onActivityResult calls
        // startScan again once the user agrees.
        if(!this.bluetoothAdapter.isEnabled()) {  // Bluetooth adapter disabled
            this.deviceAdapter.notifyDataSetChanged();
            enableBTIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            this.startActivityForResult(enableBTIntent, 1);
            return;
        }

        if(this.midiDriver != null) {  // Check if service is bound
            HashSet<MidiConnection> connections = this.midiDriver.getConnections();

            for(MidiConnection connection: connections) {  // Display already connected devices
                DeviceListItem deviceItem = new DeviceListItem(connection.name(), connection.device.getAddress());
                // State 2 marks a device the driver is already connected to.
                deviceItem.state = 2;
                this.deviceAdapter.add(deviceItem);
            }
        }

        this.deviceAdapter.notifyDataSetChanged();

        // Scan timeout handler
        this.timeoutHandler.postDelayed(new ScanTimeout(11, this), 10000);

        // The LE scanner check runs only when the scanner is first created; returning here leaves
        // scanState at 0 and the button label set by stopScanning.
        if(this.scanner == null) {  // Instantiate scanner if necessary
            this.scanner = new Route(this);

            // Check if BLE scanner is available
            if(this.bluetoothAdapter.getBluetoothLeScanner() == null) {
                return;
            }
        }

        // Scan only for CoreMIDI (MIDI over Low Energy) advertised devices
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();
        ParcelUuid cmidiForSearch = new ParcelUuid(CoreMIDIBLEDriver.MIDI_SERVICE_UUID);
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(cmidiForSearch).build());

        // Init scanner settings
        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        ScanSettings scanSettings = settingsBuilder.build();

        // Call scanner
        BluetoothLeScanner bluetoothLeScanner = ((BLEDeviceListActivity) this.scanner.owner).bluetoothAdapter.getBluetoothLeScanner();
        if(bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(scanFilters, scanSettings, (ScanResultCallback) this.scanner.callback);
        }

        // Set even if no LE scanner was available, so the label and state show a scan as running.
        this.scanState = 1;  // Scanning started
        this.scanButton.setText(2131689507);
    }

    public final void stopScanning() {
        BluetoothLeScanner bluetoothLeScanner;

        // Calls stopScan only when a scan was marked as started and a scanner exists.
        if(this.scanState == 1) {
            if(this.scanner != null) {
                bluetoothLeScanner = ((BLEDeviceListActivity) this.scanner.owner).bluetoothAdapter.getBluetoothLeScanner();
                if(bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan((ScanResultCallback) this.scanner.callback);
                }
            }
        }
        // State and label are always reset, even when no scan was running.
        this.timeoutHandler.removeCallbacksAndMessages(null);
        this.scanState = 0;  // Scanning stopped

        this.scanButton.setText(2131689506);
    }
}

/*
 * Builds a list dialog fed by a BLE scan: onCreateDialog reads the UUID from the arguments, makes
 * the adapter and only then starts the scan, and the scan callback checks each advertisement with
 * ScannerServiceParser. mDevices and mAdapter grow together, one entry each per accepted device,
 * which is what lets a clicked row number index mDevices. mIsScanning guards stopScan, so the
 * click path and onDismiss can both call it.
 */
package com.renlania.ble.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import com.renlania.ble.utility.DebugLogger;
import com.renlania.demogame.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans while shown and lists, once each, the devices that advertise the service. Picking one
 * stops the scan, closes the dialog and hands the device to the activity.
 */
public class ScannerFragment extends DialogFragment {

    private static final String TAG = "ScannerFragment";
    private static final String PARAM_UUID = "param_uuid";

    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private UUID mUuid;
    /**
     * True only when startLeScan reported that the scan began; stopScan checks it, so stopLeScan
     * runs at most once per start.
     */
    private boolean mIsScanning = false;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    private final BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A device already in mDevices is skipped before any decoding, so a device that
            // advertises many times is listed once; null devices are ignored.
            if (device == null || mDevices.contains(device)) {
                return;
            }
            // The parser is one shared instance; its result is read back through isValidSensor
            // right after decoding.
            ScannerServiceParser parser = ScannerServiceParser.getParser();
            try {
                parser.decodeDeviceAdvData(scanRecord, mUuid);
            } catch (Exception e) {
                DebugLogger.e(TAG, "Invalid data in Advertisement packet " + e);
                // A record that fails to decode drops the device for this advertisement only; a
                // later well-formed one can still add it.
                return;
            }
            if (parser.isValidSensor()) {
                // Both lists get the device at the same moment, so adapter row n is mDevices entry
                // n.
                mDevices.add(device);
                // A device without a name is shown by its address.
                mAdapter.add(device.getName() != null ? device.getName() : device.getAddress());
            }
        }
    };

    /** The flag is passed on by the caller; nothing here depends on it. */
    public static ScannerFragment getInstance(Context context, UUID uuid, boolean flag) {
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();
        // The UUID travels in the arguments bundle as a ParcelUuid, so it is there again when the
        // fragment is recreated.
        args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The UUID and the adapter must be set before startLeScan below, because the scan callback
        // reads mUuid and adds to mAdapter.
        mUuid = ((ParcelUuid) getArguments().getParcelable(PARAM_UUID)).getUuid();
        mBluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scanner_title)
                .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The activity must implement OnDeviceSelectedListener, or this cast
                        // throws ClassCastException on the first click.
                        OnDeviceSelectedListener listener = (OnDeviceSelectedListener) getActivity();
                        // stopScan runs again from onDismiss; the mIsScanning flag makes that
                        // second call do nothing.
                        stopScan();
                        dismiss();
                        listener.onDeviceSelected(mDevices.get(which));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        // If the scan cannot start, startLeScan returns false and the dialog still shows, with a
        // list that stays empty.
        mIsScanning = mBluetoothAdapter.startLeScan(mLEScanCallback);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Covers every way the dialog closes, including cancel and back, so no scan outlives it.
        stopScan();
        super.onDismiss(dialog);
    }

    private void stopScan() {
        if (mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLEScanCallback);
            mIsScanning = false;
        }
    }
}

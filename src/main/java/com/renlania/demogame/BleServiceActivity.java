/*
 * Starts and binds BLEControlService in onCreate; when the binding arrives, mService is set,
 * mListener is installed and BLEServiceReady runs. Service events come back through mListener into
 * the hooks ready4Discover, dataReceived and DeviceDisconnected, which subclasses override.
 * mService stays null until then, so the helpers that call it need BLEServiceReady to have run
 * first; onDestroy detaches this screen's listener and unbinds.
 */
package com.renlania.demogame;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.renlania.ble.service.BLEControlService;

import java.util.UUID;

/**
 * A screen bound to BLEControlService. The service is also started, so that the link made on one
 * screen survives the hand-over to the next. The callbacks run on the main thread.
 */
public class BleServiceActivity extends BaseActivity {

    /**
     * Null until onServiceConnected, and again if the service's process goes away.
     */
    protected BLEControlService mService;
    /**
     * The address of the last device passed to ConnectDevice.
     */
    protected String mDeviceAddress;

    private final BLEControlService.BLEListener mListener = new BLEControlService.BLEListener() {
        public void onServicesDiscovered() {
            ready4Discover();
        }

        public void onDataReceived(String uuid, byte[] value) {
            dataReceived(uuid, value);
        }

        public void onDisconnected() {
            DeviceDisconnected();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder holds because the service runs in this process.
            mService = ((BLEControlService.LocalBinder) binder).getService();
            // Installed before BLEServiceReady, so any event that the hook sets off reaches this
            // screen.
            mService.setListener(mListener);
            BLEServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process ends, not on unbindService.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, BLEControlService.class);
        startService(intent);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            // Removes only this screen's listener; a screen that bound in the meantime keeps its
            // own.
            mService.removeListener(mListener);
        }
        // Unbinding does not stop the service, because it was also started.
        unbindService(mConnection);
        super.onDestroy();
    }

    protected void ConnectDevice(BluetoothDevice device) {
        mDeviceAddress = device.getAddress();
        // Requires mService, so call it only after BLEServiceReady.
        mService.connect(device);
    }

    protected BluetoothGattService discoverBLEService(UUID uuid) {
        // Null while unbound, without a link, or before discovery.
        return mService == null ? null : mService.getGattService(uuid);
    }

    protected void readBLECharacteristic(BluetoothGattCharacteristic characteristic) {
        mService.read(characteristic);
    }

    protected void writeBLECharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        mService.write(characteristic, value);
    }

    /** Indications of the HT measurement: the breath values. */
    protected void enableIndication() {
        // dataReceived then gets the descriptor's UUID once the write succeeds, and the
        // measurement UUID with each indication.
        mService.enableIndication(BLEControlService.HT_SERVICE_UUID, BLEControlService.HT_MEASUREMENT_CHARACTERISTIC_UUID);
    }

    /** Indications of the HT disconnect characteristic: the device's shutdown codes. */
    protected void enableHTDiscIndication() {
        mService.enableIndication(BLEControlService.HT_SERVICE_UUID, BLEControlService.HT_DISCONNECT_CHARACTERISTIC_UUID);
    }

    protected void disconnect() {
        mService.disconnect();
    }

    /**
     * Empty hooks: BLEServiceReady runs after binding and ready4Discover after service discovery.
     */
    protected void BLEServiceReady() {
    }

    protected void ready4Discover() {
    }

    protected void dataReceived(String uuid, byte[] value) {
    }

    protected void DeviceDisconnected() {
    }
}

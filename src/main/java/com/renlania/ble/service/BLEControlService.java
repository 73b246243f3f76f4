/*
 * Wraps one BluetoothGatt client: connect replaces any earlier link, a connected state starts
 * service discovery, and discovery, reads, indications and descriptor writes come back through
 * mGattCallback. Those callbacks arrive off the main thread, so each is posted to mHandler and
 * handed to mListener there, with report copying the bytes first. Activities bind through
 * LocalBinder, set their listener, and call read, write and enableIndication only after
 * onServicesDiscovered, because those need mGatt and its discovered services.
 */
package com.renlania.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renlania.ble.utility.DebugLogger;

import java.util.UUID;

/**
 * Holds the one GATT link to the breath device. It outlives the activities that bind it, so the
 * link made on the welcome screen is still there for the game and the settings screen. Every
 * event reaches the bound activity's listener on the main thread.
 */
public class BLEControlService extends Service {

    private static final String TAG = "BLEControlService";

    public static final UUID HT_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    public static final UUID HT_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID HT_PARAMS_CHARACTERISTIC_UUID = UUID.fromString("7e1a0002-3c2b-4d5e-9f60-a1b2c3d4e5f6");
    public static final UUID HT_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("7e1a0003-3c2b-4d5e-9f60-a1b2c3d4e5f6");
    public static final UUID HT_DISCONNECT_CHARACTERISTIC_UUID = UUID.fromString("7e1a0004-3c2b-4d5e-9f60-a1b2c3d4e5f6");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_VERSION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERIAL_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /** What the bound activity hears. */
    public interface BLEListener {
        /**
         * Sent once per successful discovery; the services can then be looked up with
         * getGattService.
         */
        void onServicesDiscovered();

        /**
         * uuid is the lower-case string form of the characteristic or descriptor UUID; value is
         * never null, and an empty array stands for no value.
         */
        void onDataReceived(String uuid, byte[] value);

        void onDisconnected();
    }

    /**
     * Gives a caller in the same process the service object itself.
     */
    public class LocalBinder extends Binder {
        public BLEControlService getService() {
            return BLEControlService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Bound to the main looper, so every listener call runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when there is no link; disconnect always leaves it null.
     */
    private BluetoothGatt mGatt;
    /**
     * One listener at a time; a later setListener replaces the earlier one.
     */
    private BLEListener mListener;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DebugLogger.e(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts on every connect; its result arrives in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // mListener is read when the runnable runs, not when it is posted, so an
                        // event posted before removeListener is dropped instead of reaching a
                        // screen that has left.
                        if (mListener != null) mListener.onDisconnected();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is dropped, so the listener never hears of it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    if (mListener != null) mListener.onServicesDiscovered();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful reads reach the listener.
                report(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Indications of every characteristic that has them turned on arrive here, with no
            // status to check.
            report(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // After enableIndication this reports the descriptor's UUID with the value
                // written, which tells a screen that indications are on.
                report(descriptor.getUuid(), descriptor.getValue());
            }
        }
    };

    private void report(final UUID uuid, byte[] value) {
        // Copied now: the characteristic's value may change before the main thread runs this.
        final byte[] copy = value == null ? new byte[0] : value.clone();
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener != null) mListener.onDataReceived(uuid.toString(), copy);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Closes any link, so the GATT client is released along with the service.
        disconnect();
        super.onDestroy();
    }

    public void setListener(BLEListener listener) {
        mListener = listener;
    }

    /** Only the listener that is current is removed: the next screen may have bound already. */
    public void removeListener(BLEListener listener) {
        // Compared by reference, so only the exact object passed to setListener clears it.
        if (mListener == listener) {
            mListener = null;
        }
    }

    public void connect(BluetoothDevice device) {
        // Any earlier link is closed first, so at most one GATT client exists.
        disconnect();
        // autoConnect false asks for a direct connection now; events come back to mGattCallback.
        mGatt = device.connectGatt(this, false, mGattCallback);
    }

    public BluetoothGattService getGattService(UUID uuid) {
        // Null with no link, or when discovery has not found that service.
        return mGatt == null ? null : mGatt.getService(uuid);
    }

    public void read(BluetoothGattCharacteristic characteristic) {
        // Needs a link, since mGatt is used without a null check; the result comes back through
        // onCharacteristicRead.
        mGatt.readCharacteristic(characteristic);
    }

    public void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set on the characteristic object, which carries it into the write.
        characteristic.setValue(value);
        mGatt.writeCharacteristic(characteristic);
    }

    /** Turns on indications of one characteristic; the descriptor write's result is reported. */
    public void enableIndication(UUID service, UUID characteristic) {
        // Needs discovery done; without the service only a log line is written.
        BluetoothGattService gattService = getGattService(service);
        if (gattService == null) {
            DebugLogger.e(TAG, "no service " + service);
            return;
        }
        BluetoothGattCharacteristic c = gattService.getCharacteristic(characteristic);
        // Routes this characteristic's indications to onCharacteristicChanged on this side, while
        // the descriptor write below asks the device to send them; both steps are needed.
        mGatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // Its completion arrives in onDescriptorWrite.
        mGatt.writeDescriptor(descriptor);
    }

    public void disconnect() {
        if (mGatt != null) {
            // disconnect ends the link and close releases the client; clearing mGatt makes a
            // repeat call do nothing.
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }
}

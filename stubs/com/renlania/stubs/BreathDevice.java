/*
 * Stand-in for the Bluetooth LE breath trainer, on Robolectric's Bluetooth shadows. It is not the
 * device's firmware: it advertises the HT service, offers its GATT table on connect, answers reads
 * from that table, keeps what is written, and sends breath values and disconnect codes as
 * indications.
 */
package com.renlania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.renlania.ble.service.BLEControlService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class BreathDevice {

    public final BluetoothDevice device;
    private final BluetoothAdapter mAdapter;
    private final BluetoothGattService[] mServices;
    private BluetoothGatt mGatt;

    public BreathDevice(BluetoothAdapter adapter, String address, String name, String version, String serial,
                        int battery, int dutyIndex, int frequency) {
        mAdapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        BluetoothGattService info = new BluetoothGattService(BLEControlService.DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(BLEControlService.DEVICE_INFO_VERSION_CHARACTERISTIC, version.getBytes()));
        info.addCharacteristic(readable(BLEControlService.DEVICE_INFO_SERIAL_CHARACTERISTIC, serial.getBytes()));
        BluetoothGattService batteryService = new BluetoothGattService(BLEControlService.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(readable(BLEControlService.BATTERY_LEVEL_CHARACTERISTIC, new byte[]{(byte) battery}));
        BluetoothGattService ht = new BluetoothGattService(BLEControlService.HT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ht.addCharacteristic(indicating(BLEControlService.HT_MEASUREMENT_CHARACTERISTIC_UUID));
        ht.addCharacteristic(readable(BLEControlService.HT_PARAMS_CHARACTERISTIC_UUID, new byte[]{(byte) dutyIndex, (byte) frequency}));
        ht.addCharacteristic(new BluetoothGattCharacteristic(BLEControlService.HT_CONTROL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ht.addCharacteristic(indicating(BLEControlService.HT_DISCONNECT_CHARACTERISTIC_UUID));
        mServices = new BluetoothGattService[]{info, batteryService, ht};

        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            for (BluetoothGattService s : mServices) {
                shadow.addDiscoverableService(s);
            }
            shadow.allowCharacteristicNotification(characteristic(BLEControlService.HT_MEASUREMENT_CHARACTERISTIC_UUID));
            shadow.allowCharacteristicNotification(characteristic(BLEControlService.HT_DISCONNECT_CHARACTERISTIC_UUID));
            // A real device answers later, not inside connectGatt.
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
        });
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic indicating(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BLEControlService.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : mServices) {
            if (s.getCharacteristic(uuid) != null) {
                return s.getCharacteristic(uuid);
            }
        }
        return null;
    }

    /** What the app last wrote to the control characteristic. */
    public byte[] control() {
        // Writes are only stored; nothing in this stub acts on what the app writes to the control
        // characteristic.
        return characteristic(BLEControlService.HT_CONTROL_CHARACTERISTIC_UUID).getValue();
    }

    /** Whether the app's GATT link to this device is open. */
    public boolean connected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** One advertisement to each scan in progress. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
            // Every advertisement here carries the same fixed signal strength of -50 and the same
            // scan record, while a real radio reports a strength that varies from packet to
            // packet.
            callback.onLeScan(device, -50, scanRecord(BLEControlService.HT_SERVICE_UUID));
        }
    }

    /** A scan record: the flags, then the complete list of 128-bit service UUIDs, little-endian. */
    public static byte[] scanRecord(UUID service) {
        ByteBuffer b = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        return b.array();
    }

    /** A breath value: 1 for a press, 255 for a release. */
    public void breathe(int value) {
        indicate(BLEControlService.HT_MEASUREMENT_CHARACTERISTIC_UUID, value);
    }

    /** The device's shutdown: 1 normal, 2 no water, 3 low power. */
    public void shutDown(int code) {
        indicate(BLEControlService.HT_DISCONNECT_CHARACTERISTIC_UUID, code);
    }

    private void indicate(UUID uuid, int value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        BluetoothGattDescriptor config = c.getDescriptor(BLEControlService.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (mGatt == null || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return; // indications not enabled: nothing is sent
        }
        byte[] bytes = {(byte) value};
        c.setValue(bytes);
        // The app's callback runs at once, on the thread that called breathe or shutDown, whereas
        // Android delivers characteristic changes on a Binder thread of its own.
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, c, bytes);
    }
}

/*
 * The host's part of a run under Robolectric, done as Android would do it on a phone: Bluetooth on
 * with LE, BLEControlService created and bound, media sources playable, the breath device in range.
 */
package com.renlania.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.renlania.ble.service.BLEControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {

    /** The service that every screen binds. */
    public static BLEControlService service;

    private Host() {
    }

    /** Sets up the host and returns the breath device: battery 85 %, duty index 2. */
    public static BreathDevice start() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Intent intent = new Intent(app, BLEControlService.class);
        service = Robolectric.buildService(BLEControlService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEControlService.class),
                service.onBind(intent));

        // Every media source reports a duration of 200 ms and no preparation delay, whatever its
        // real length, unlike a real MediaPlayer, which reports the length of the media it opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return new BreathDevice(adapter, "C0:FF:EE:00:00:01", "Breath trainer", "1.4.1", "BT2026001", 85, 2, 0x28);
    }
}

/*
 * Drives the welcome screen from launch to hand-over. It covers locale art and looping music, the
 * Bluetooth and BLE checks, the privacy tick and its stored value, connecting to a BreathDevice,
 * the location-permission auto-scan, and when the back key kills the process. Progress is read as
 * the level of the bar's drawable: 30 once a device is chosen, 90 after the reads, and 95 at
 * hand-over.
 */
package com.renlania.demogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlania.ble.service.BLEControlService;
import com.renlania.stubs.BreathDevice;
import com.renlania.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private BreathDevice device;
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity activity;

    @Before
    public void setUp() {
        // Each test starts with a fresh device from Host.start. Launch is kept separate so a test
        // can change adapter, feature or media settings before the activity exists.
        device = Host.start();
    }

    private void launch() {
        // setup runs create, start and resume; idling afterwards runs anything the activity posted
        // during them.
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int progress() {
        return ((ImageView) activity.findViewById(R.id.welcome_activity_main_layout_desc_bar)).getDrawable().getLevel();
    }

    private String tips() {
        return ((TextView) activity.findViewById(R.id.id_welcome_tips_txt)).getText().toString();
    }

    @Test
    public void launchShowsEnglishArtPlaysTheLoopAndListensToTheScreen() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every MediaPlayer the activity creates, so the count below proves
        // that only one is made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch();
        assertEquals(R.drawable.app_title_en,
                shadowOf(activity.findViewById(R.id.welcome_activity_main_layout_title).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_welcome_progress_desc_en,
                shadowOf(((ImageView) activity.findViewById(R.id.welcome_activity_main_layout_desc_txt)).getDrawable()).getCreatedFromResId());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        // The first-launch flag is cleared; the default true shows that false was actually
        // written.
        assertFalse(activity.getSharedPreferences("first", 0).getBoolean("status", true));
        // The back-key test relies on this registered screen-off receiver.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanLocalePicksGermanArtAndToasts() {
        // With Bluetooth off the activity asks to enable it, and answering OK gives the German
        // confirmation toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        assertEquals(R.drawable.welcome_boy_de,
                shadowOf(activity.findViewById(R.id.welcome_activity_main_layout_btnboy).getBackground()).getCreatedFromResId());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Bluetooth hat sich eingeschaltet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBleItToastsAndFinishes() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertEquals(activity.getString(R.string.no_ble), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is not turned on ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyTickTogglesAndIsKept() {
        launch();
        ImageView tick = activity.findViewById(R.id.id_privacy_link_check);
        assertEquals(R.drawable.ic_privacy_uncheck, shadowOf(tick.getDrawable()).getCreatedFromResId());
        tick.performClick();
        // Each getInt default is the opposite of the expected value, so a pass proves a write
        // happened: 1 against default 0 here, 0 against default 1 below.
        assertEquals(1, activity.getSharedPreferences("privacy_check", 0).getInt("privacy_check_value", 0));
        assertEquals(R.drawable.ic_privacy_checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
        // A set tick clears the tips text; clearing the tick shows a tip again.
        assertEquals("", tips());
        tick.performClick();
        assertEquals(0, activity.getSharedPreferences("privacy_check", 0).getInt("privacy_check_value", 1));
        assertFalse(tips().isEmpty());
        tick.performClick();
        // The third click sets the tick again, and after a full destroy and relaunch it must still
        // show as ticked, read back from preferences.
        controller.pause().stop().destroy();
        launch();
        tick = activity.findViewById(R.id.id_privacy_link_check);
        assertEquals(R.drawable.ic_privacy_checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modeButtonWaitsForThePrivacyTick() {
        launch();
        // Without the tick, the mode button shows a tip and opens no scanner.
        activity.findViewById(R.id.welcome_activity_main_layout_btnboy).performClick();
        idle();
        assertFalse(tips().isEmpty());
        assertNull(activity.getFragmentManager().findFragmentByTag("scan_fragment"));
    }

    /**
     * Shared by both mode buttons, this calls onDeviceSelected directly and skips the scanner
     * dialog. Progress jumps to 30 at once and reaches 90 once the queued device reads run.
     * Nothing starts until two seconds of main-looper time pass, after which progress is 95 and
     * the activity finishes.
     */
    private void connectAndHandOver(int button) {
        launch();
        activity.findViewById(R.id.id_privacy_link_check).performClick();
        activity.findViewById(button).performClick();
        activity.onDeviceSelected(device.device);
        assertEquals(30, progress());
        idle();
        assertEquals(90, progress());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing the looper clock runs the delayed hand-over without a real wait.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(95, progress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameButtonConnectsReadsAndHandsOverToTheGame() {
        connectAndHandOver(R.id.welcome_activity_main_layout_btnboy);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The game button hands over user type 0, the device address under the Bluetooth device
        // extra key, and the version and serial read from the device.
        assertEquals(0, next.getIntExtra("user_type", -1));
        assertEquals("C0:FF:EE:00:00:01", next.getStringExtra("android.bluetooth.device.extra.DEVICE"));
        assertEquals("1.4.1", next.getStringExtra("version"));
        assertEquals("BT2026001", next.getStringExtra("serialnum"));
        // Finishing by hand-over, unlike leaving with back, neither kills the process nor drops
        // the device connection.
        controller.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(device.connected());
    }

    @Test
    public void settingsButtonHandsOverToTheSettings() {
        // The settings button opens SettingActivity with the same version and serial.
        connectAndHandOver(R.id.welcome_activity_main_layout_btngirl);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.4.1", next.getStringExtra("version"));
        assertEquals("BT2026001", next.getStringExtra("serialnum"));
    }

    @Test
    public void autoScanAsksForLocationThenConnectsTheFirstAdvertiser() {
        launch();
        // The first result arrives while the permission is still missing, so the activity asks for
        // coarse location and starts no scan.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the same result starts an LE scan, whose callback is
        // taken from the adapter shadow.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
        // A truncated record, whose length byte 5 exceeds the bytes present, is ignored: no
        // exception escapes and progress stays 0.
        scan.onLeScan(device.device, -60, new byte[]{5, 0x07, 1});
        assertEquals(0, progress());
        // The device's advertisement connects the first advertiser at 30 and stops the scan;
        // idling then runs the reads up to 90.
        device.advertise();
        assertEquals(30, progress());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        idle();
        assertEquals(90, progress());
    }

    @Test
    public void backKillsTheProcessButNotAfterTheScreenWentOff() {
        launch();
        // Sending and idling lets the screen-off receiver run before teardown; destroy then leaves
        // the process alive.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        launch();
        // After a fresh launch, back followed by destroy kills the process.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

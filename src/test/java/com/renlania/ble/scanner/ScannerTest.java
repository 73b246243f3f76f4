/*
 * Exercises the device scanner opened from the welcome screen by feeding LE scan callbacks through
 * the adapter's shadow and a BreathDevice from Host.start. The listing, cancel and pick paths are
 * checked through the scanner's AlertDialog, and ScannerServiceParser is checked on raw
 * advertisement bytes.
 */
package com.renlania.ble.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.renlania.ble.service.BLEControlService;
import com.renlania.demogame.R;
import com.renlania.demogame.WelcomeActivity;
import com.renlania.stubs.BreathDevice;
import com.renlania.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * A service UUID other than the one the scanner filters for, used to build a record that must
     * be left out.
     */
    private static final UUID OTHER = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    /**
     * Idling the main looper lets the click's fragment transaction commit before the lookup by
     * tag; the result is null when no scanner was shown.
     */
    private ScannerFragment open(WelcomeActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ScannerFragment) activity.getFragmentManager().findFragmentByTag("scan_fragment");
    }

    @Test
    public void eitherModeButtonOpensTheScannerThatListsOnlyTheBreathDevice() {
        BreathDevice device = Host.start();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The privacy tick has to be set first, or the mode buttons show a tip instead of the
        // scanner.
        activity.findViewById(R.id.id_privacy_link_check).performClick();
        ScannerFragment scanner = open(activity, R.id.welcome_activity_main_layout_btngirl);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        // Every registered LE scan callback gets the foreign record, so whichever one the scanner
        // holds sees it.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(other, -40, BreathDevice.scanRecord(OTHER));
        }
        // Advertising twice checks that a repeated device stays a single list entry.
        device.advertise();
        device.advertise();
        ListView list = ((AlertDialog) scanner.getDialog()).getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Breath trainer", list.getAdapter().getItem(0));
        ((AlertDialog) scanner.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel stops the scan, and the scanner can then be opened again from the other button.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertNotNull(open(activity, R.id.welcome_activity_main_layout_btnboy));
    }

    @Test
    public void pickingTheDeviceConnectsItThroughTheWelcomeScreen() {
        BreathDevice device = Host.start();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        activity.findViewById(R.id.id_privacy_link_check).performClick();
        ScannerFragment scanner = open(activity, R.id.welcome_activity_main_layout_btnboy);
        device.advertise();
        ListView list = ((AlertDialog) scanner.getDialog()).getListView();
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the entry closes the scanner, stops scanning and lets the welcome screen connect
        // up to level 90.
        assertFalse(scanner.isAdded());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(90, ((ImageView) activity.findViewById(R.id.welcome_activity_main_layout_desc_bar)).getDrawable().getLevel());
        assertTrue(device.connected());
    }

    @Test
    public void parserFindsTheServiceAs16Or128BitAndRejectsTheRest() {
        ScannerServiceParser parser = ScannerServiceParser.getParser();
        UUID ht = BLEControlService.HT_SERVICE_UUID;
        // Each array is a run of length-prefixed structures; this one lists two 16-bit values and
        // is accepted.
        parser.decodeDeviceAdvData(new byte[]{2, 0x01, 0x06, 5, 0x03, 0x0d, 0x18, 0x09, 0x18}, ht);
        assertTrue(parser.isValidSensor());
        // Keeping only the first of those two values is rejected.
        parser.decodeDeviceAdvData(new byte[]{3, 0x03, 0x0d, 0x18, 0, 0}, ht);
        assertFalse(parser.isValidSensor());
        parser.decodeDeviceAdvData(BreathDevice.scanRecord(ht), ht);
        assertTrue(parser.isValidSensor());
        parser.decodeDeviceAdvData(BreathDevice.scanRecord(OTHER), ht);
        assertFalse(parser.isValidSensor());
        try {
            // The length byte 9 claims more bytes than the three that follow.
            parser.decodeDeviceAdvData(new byte[]{2, 0x01, 0x06, 9, 0x07, 1, 2}, ht);
            fail("a truncated structure must throw");
        } catch (IllegalArgumentException expected) {
            // The flag is false after the throw, so a failed parse does not keep the previous true
            // result.
            assertFalse(parser.isValidSensor());
        }
    }
}

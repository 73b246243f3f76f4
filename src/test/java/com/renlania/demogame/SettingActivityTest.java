/*
 * Tests the settings screen against a device already connected through Host.service. It checks the
 * hand-over extras the screen shows, the battery and mode it reads back, the control bytes that
 * update and power-off write, the type it stores in preferences, and the ways it disconnects.
 */
package com.renlania.demogame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renlania.stubs.BreathDevice;
import com.renlania.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private BreathDevice device;
    private SettingActivity activity;

    @Before
    public void setUp() {
        device = Host.start();
        Host.service.connect(device.device);
        idle();
        Intent intent = new Intent().putExtra("version", "1.4.1").putExtra("serialnum", "BT2026001");
        activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "ko")
    public void showsTheDeviceThenReadsBatteryAndMode() {
        assertEquals("BT2026001", text(R.id.id_setting_serial_num));
        assertEquals("1.4.1", text(R.id.id_setting_firm_version));
        // The ko qualifier selects the Korean title image.
        assertEquals(R.drawable.ic_setting_title_ko,
                shadowOf(((ImageView) activity.findViewById(R.id.id_setting_title)).getDrawable()).getCreatedFromResId());
        // Battery and mode come from reads on the connected device, not from the intent; the
        // device's mode decides which radio is checked.
        assertEquals("85%", text(R.id.id_setting_power_value));
        assertTrue(((RadioButton) activity.findViewById(R.id.id_setting_radio_pwm_btn3)).isChecked());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void updateWritesTheDutyAndStoresTheTypeAndPowerOffWritesThree() {
        // Updating without touching the radios writes command 1 with 0x28, the value for the mode
        // the device reported.
        activity.findViewById(R.id.id_setting_radio_pwm_update).performClick();
        assertArrayEquals(new byte[]{1, 0x28}, device.control());
        activity.findViewById(R.id.id_setting_radio_pwm_btn1).performClick();
        activity.findViewById(R.id.id_setting_radio_pwm_update).performClick();
        assertArrayEquals(new byte[]{1, 0x21}, device.control());
        // The stored type is the radio's position minus one, so the first button stores 0 and the
        // fifth stores 4; the -1 default exposes a missing write.
        assertEquals(0, activity.getSharedPreferences("atomation", 0).getInt("type", -1));
        activity.findViewById(R.id.id_setting_radio_pwm_btn5).performClick();
        activity.findViewById(R.id.id_setting_radio_pwm_update).performClick();
        assertArrayEquals(new byte[]{1, 0x32}, device.control());
        assertEquals(4, activity.getSharedPreferences("atomation", 0).getInt("type", -1));
        activity.findViewById(R.id.id_setting_power_off_btn).performClick();
        // Power-off writes the single byte 3.
        assertArrayEquals(new byte[]{3}, device.control());
    }

    @Test
    public void aDeviceInModeOneChecksTheSecondButtonAndUpdateKeepsIt() {
        // This device is built with mode 1 and 0x23 as its last two values; the checks below show
        // that mode 1 selects the second radio and that update writes 0x23 back unchanged.
        BreathDevice modeOne = new BreathDevice(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(),
                "C0:FF:EE:00:00:02", "Breath trainer", "1.4.1", "BT2026002", 85, 1, 0x23);
        // Disconnecting and connecting with an idle after each lets the service switch devices
        // before the new screen reads it; this screen is built without extras.
        Host.service.disconnect();
        idle();
        Host.service.connect(modeOne.device);
        idle();
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        assertTrue(((RadioButton) activity.findViewById(R.id.id_setting_radio_pwm_btn2)).isChecked());
        activity.findViewById(R.id.id_setting_radio_pwm_update).performClick();
        assertArrayEquals(new byte[]{1, 0x23}, modeOne.control());
    }

    @Test
    public void backKeyDisconnects() {
        // The back key alone is enough to drop the link.
        activity.onBackPressed();
        assertFalse(device.connected());
    }

    @Test
    public void backDisconnectsAndOpensTheWelcomeScreen() {
        activity.findViewById(R.id.id_setting_back_btn).performClick();
        assertFalse(device.connected());
        // After back, power-off is disabled as well, and the welcome screen starts while this one
        // finishes.
        assertFalse(activity.findViewById(R.id.id_setting_power_off_btn).isEnabled());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceShutdownCodeDisablesTheButtonsAndDisconnects() {
        // The device reports shutdown code 3; idling delivers it, after which both buttons turn
        // off and the link drops.
        device.shutDown(3);
        idle();
        assertFalse(activity.findViewById(R.id.id_setting_power_off_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.id_setting_radio_pwm_update).isEnabled());
        assertFalse(device.connected());
    }
}

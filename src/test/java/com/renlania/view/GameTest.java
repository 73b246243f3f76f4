/*
 * Plays GameFlabbyBird inside MainActivity with a device connected through Host.service. It covers
 * the switch from prepare to running, fish motion, scoring and losing driven by breath, the
 * time-up dialog's two answers, and the mode stored by the settings screen. Private state and the
 * logic and draw steps are reached by reflection, and ScreenSurface counts the frames drawn.
 */
package com.renlania.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.renlania.demogame.MainActivity;
import com.renlania.demogame.R;
import com.renlania.demogame.SettingActivity;
import com.renlania.stubs.BreathDevice;
import com.renlania.stubs.Host;
import com.renlania.stubs.ScreenSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The game on the stand-in display. After the first frames of the game's own thread, each test
 * stops that thread and runs the frames itself (logic, then draw, as the thread does), so that
 * a round does not take real minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenSurface.class)
public class GameTest {

    private BreathDevice device;
    /**
     * Filled by the MediaPlayer create listener in setUp, so players.get(0) is the first player
     * the game makes.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private GameFlabbyBird game;

    @Before
    public void setUp() {
        device = Host.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The device is connected and idled before launch, so the game starts with a live link.
        Host.service.connect(device.device);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() throws Exception {
        Intent handOver = new Intent().putExtra("user_type", 0).putExtra("version", "1.4.1").putExtra("serialnum", "BT2026001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, handOver).setup().get();
        idle();
        game = (GameFlabbyBird) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ScreenSurface screen = ScreenSurface.of(game);
        // Polls up to 200 times at 20 ms, about four seconds, for the game thread's first frame.
        for (int i = 0; i < 200 && screen.frames() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue("the game thread draws", screen.frames() > 0);
        // Destroying the surface ends the thread and join waits for it, so from here on only the
        // test calls logic and draw and no frame races the assertions.
        game.surfaceDestroyed(null);
        ((Thread) get("thread")).join();
    }

    private Object get(String name) throws Exception {
        Field f = GameFlabbyBird.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    private void frames(int n) throws Exception {
        Method logic = GameFlabbyBird.class.getDeclaredMethod("logic");
        Method draw = GameFlabbyBird.class.getDeclaredMethod("draw");
        logic.setAccessible(true);
        draw.setAccessible(true);
        for (int i = 0; i < n; i++) {
            logic.invoke(game);
            draw.invoke(game);
        }
    }

    private String status() throws Exception {
        return get("mStatus").toString();
    }

    @SuppressWarnings("unchecked")
    private List<Fish> lane(int lane) throws Exception {
        // The field name is built from the lane number: lane 2 reads mFish2s.
        return (List<Fish>) get("mFish" + lane + "s");
    }

    private void breath() {
        // A low reading then a high one, idled so both reach the game before the next frames.
        device.breathe(1);
        device.breathe(255);
        idle();
    }

    @Test
    public void afterThePrepareTipsTheRoundRunsAndLaneTwoFishSwim() throws Exception {
        launch();
        assertEquals("PREPARE", status());
        // 300 frames run out the three 100-frame prepare tips, after which the round is running.
        frames(300);
        assertEquals("RUNNING", status());
        Fish fish = lane(2).get(0);
        int x = fish.getX();
        frames(10);
        // Ten frames move the fish 30 px, 3 per frame: rightward when getmLeft is true, leftward
        // otherwise.
        assertEquals(fish.getmLeft() ? x + 30 : x - 30, fish.getX());
        frames(200);
        assertFalse(lane(2).contains(fish));
    }

    @Test
    public void breathFillsTheRingAndTheBirdScoresOnAFishAndLosesAtTheTop() throws Exception {
        launch();
        frames(300);
        device.breathe(1);
        idle();
        frames(20);
        // Twenty frames after the low reading, the ring value is full at 100.
        assertEquals(100, get("mRProgValue"));
        Fish fish = lane(2).get(0);
        // Moving the fish to the bird's x sets up the catch checked below.
        fish.setX(((Bird) get("mBird")).getX());
        device.breathe(255);
        idle();
        frames(15);
        assertEquals(1, game.mGrade);
        assertTrue(fish.getFrozen());
        assertTrue(players.get(0).isPlaying());
        frames(1);
        assertFalse(lane(2).contains(fish));

        // With lane two empty the bird has nothing to catch, so the next breath costs the point; a
        // second breath leaves the grade at 0 rather than below.
        lane(2).clear();
        breath();
        frames(30);
        assertEquals(0, game.mGrade);
        lane(2).clear();
        breath();
        frames(30);
        assertEquals(0, game.mGrade);
    }

    @Test
    public void timeUpShowsTheDialogThenContinueOrRestart() throws Exception {
        launch();
        // 1400 frames pass the 300 prepare frames and run out the round's timer, and the dialog
        // shows once the looper is idled.
        frames(1400);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DIALOG", status());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("RUNNING", status());
        // Continue resumes the round with the timer back at 100, the start of the alarm dial's
        // range.
        assertEquals(100, get("mTProgValue"));

        frames(1100);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("DIALOG", status());
        // The negative button restarts the round at gate 1, with one fish each in lanes one and
        // three.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("RUNNING", status());
        assertEquals(1, game.mGate);
        assertEquals(1, lane(1).size());
        assertEquals(1, lane(3).size());
    }

    @Test
    public void thePwmModeStoredOnTheSettingsScreenReachesTheGame() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Picking the fifth radio and updating stores type 4, which the game reads into
        // mAtomizationType.
        settings.findViewById(R.id.id_setting_radio_pwm_btn5).performClick();
        settings.findViewById(R.id.id_setting_radio_pwm_update).performClick();
        launch();
        assertEquals(4, get("mAtomizationType"));
    }
}

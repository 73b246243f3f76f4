/*
 * Sets up GameFlabbyBird as the whole content view, taking debug text and the user type from the
 * intent and the mode from shared preferences. Once the service is bound it turns on measurement
 * indications, and each indication's first byte goes to the game as an operation. The game calls
 * onDialogShow when time is up, and the dialog's two buttons either continue or restart.
 */
package com.renlania.demogame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renlania.view.GameFlabbyBird;
import com.renlania.view.GameRes;

/**
 * The game screen: the breath device's presses and releases drive GameFlabbyBird.
 */
public class MainActivity extends BleServiceActivity {

    private GameFlabbyBird mGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        mGame = new GameFlabbyBird(this);
        // Missing extras give null strings.
        mGame.setVersionDebug(intent.getStringExtra("version"));
        mGame.setSerialsDebug(intent.getStringExtra("serialnum"));
        // The PWM mode chosen on the settings screen; 2 is the game's own default.
        int index = getSharedPreferences("atomation", Context.MODE_PRIVATE).getInt("type", 2);
        // Before layout: onSizeChanged needs the bitmaps.
        mGame.init(new GameRes(), intent.getIntExtra("user_type", 0), index);
        setContentView(mGame);

        // One track, neither background nor looping, so it plays only through PlayMedia_Bomb.
        initMedia(new int[]{R.raw.bomb}, new boolean[]{false}, new boolean[]{false});
    }

    @Override
    protected void BLEServiceReady() {
        // No connect here: indications are asked for on the service's current link.
        enableIndication();
    }

    @Override
    protected void dataReceived(String uuid, byte[] value) {
        // The service sends UUID.toString, so the constant is compared in the same form;
        // descriptor results and other characteristics are ignored.
        if (uuid.equals(mService.HT_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
            // 1 is a press, 255 a release.
            mGame.onOperation(value[0] & 0xFF);
        }
    }

    @Override
    public void onDialogShow() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.time_up)
                .setCancelable(false)
                .setPositiveButton(R.string.go_on, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mGame.setContAfterDialog();
                    }
                })
                .setNegativeButton(R.string.restart, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mGame.setInitAfterDialog();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // The game is cleaned up before super.onDestroy releases the sounds and unbinds the
        // service.
        mGame.cleanup();
        super.onDestroy();
    }
}

/*
 * Shows a settings screen for a connected BLE device and sends control commands to it. The serial
 * number and firmware version come from the launching intent's extras, while the battery level and
 * current mode are read over GATT in a chain. BLEServiceReady enables indications, and then
 * dataReceived moves on step by step: the client configuration descriptor triggers a battery read,
 * the battery result updates the percentage and triggers a params read, and the params result
 * checks a radio button. Sending a mode also stores its index 0–4 in the "atomation" preferences.
 * Leaving disconnects once, guarded by mIsBack, and returns to WelcomeActivity.
 */
package com.renlania.demogame;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlania.ble.service.BLEControlService;

public class SettingActivity extends BleServiceActivity {

    private static final String TAG = "SettingActivity";
    /**
     * Both GATT service fields are overwritten by discoverBLEService on every read or write, so
     * they only hold the result of the latest lookup.
     */
    BluetoothGattService mBleBatteryService = null;
    BluetoothGattService mBleControlService = null;
    /**
     * Holds the first byte of the last disconnect characteristic value, assigned in dataReceived
     * just before DeviceDisconnected runs.
     */
    private int mErrorCode = 0;

    private int mBatteryValue = 0;
    /**
     * Once true, DeviceDisconnected returns at once, so the button disabling and disconnect()
     * happen a single time even when both the back key and a device disconnect arrive.
     */
    private boolean mIsBack = false;

    RelativeLayout mBackBtn;
    TextView mTxtSerialNum;
    TextView mTxtFirmVersion;
    Button mBtnPowerOff;
    Button mBtnRadioPWMUpdate;
    Button mBtnPWMUpdate;
    TextView mPowerValue;
    RadioGroup mRadioGrp_PWM;
    EditText mEdtPWMValue;
    String  mVersion;
    String  mSerialNum;

    RadioButton mRadioBtn1;
    RadioButton mRadioBtn2;
    RadioButton mRadioBtn3;
    RadioButton mRadioBtn4;
    RadioButton mRadioBtn5;

    private int mState;
    /**
     * View id of the checked PWM radio button, compared against each button's getId() when the
     * update button is pressed; it starts as button 3's id.
     */
    private int mRadioSel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mVersion = bundle.getString("version");
            mSerialNum = bundle.getString("serialnum");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);

        mTxtSerialNum = findViewById(R.id.id_setting_serial_num);
        mTxtSerialNum.setText(mSerialNum);

        mTxtFirmVersion = findViewById(R.id.id_setting_firm_version);
        mTxtFirmVersion.setText(mVersion);

        mBackBtn = findViewById(R.id.id_setting_back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWelcomeActivity();
            }
        });

        ImageView title = findViewById(R.id.id_setting_title);
        // The title image follows the language checks from the base class, and any language not
        // matched falls back to the English image.
        if(isZh()) {
            title.setImageResource(R.drawable.ic_setting_title);
        } else if (isDe()) {
            title.setImageResource(R.drawable.ic_setting_title_de);
        } else if (isKo()) {
            title.setImageResource(R.drawable.ic_setting_title_ko);
        } else {
            title.setImageResource(R.drawable.ic_setting_title_en);
        }

        mBtnPowerOff = findViewById(R.id.id_setting_power_off_btn);
        mBtnPowerOff.setEnabled(true);
        mBtnPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // command 3: power off
                writeParams((byte)3,(byte)0);
            }
        });

        mPowerValue = findViewById(R.id.id_setting_power_value);

        mRadioGrp_PWM = findViewById(R.id.id_setting_radio_pwm_grp);

        mRadioBtn1 = findViewById(R.id.id_setting_radio_pwm_btn1);
        mRadioBtn2 = findViewById(R.id.id_setting_radio_pwm_btn2);
        mRadioBtn3 = findViewById(R.id.id_setting_radio_pwm_btn3);
        mRadioBtn4 = findViewById(R.id.id_setting_radio_pwm_btn4);
        mRadioBtn5 = findViewById(R.id.id_setting_radio_pwm_btn5);

        mRadioGrp_PWM.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                mRadioSel = checkedId;
            }
        });

        // A press of the update button before any radio change therefore sends the same values as
        // button 3.
        mRadioSel = mRadioBtn3.getId();

        mBtnRadioPWMUpdate = findViewById(R.id.id_setting_radio_pwm_update);
        mBtnRadioPWMUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // command 1: set duty and frequency
                if (mRadioSel == mRadioBtn1.getId()) {
                    // Each button sends command 1 with its own second byte and stores the matching
                    // index, so for example button 4 writes 0x2d and saves type 3. These indexes
                    // are the same mode numbers that updateRadioGrp maps back to buttons.
                    writeParams((byte)1,(byte)0x21);
                    setAtomType(0);
                } else if (mRadioSel == mRadioBtn2.getId()) {
                    writeParams((byte)1,(byte)0x23);
                    setAtomType(1);
                } else if (mRadioSel == mRadioBtn3.getId()) {
                    writeParams((byte)1,(byte)0x28);
                    setAtomType(2);
                } else if (mRadioSel == mRadioBtn4.getId()) {
                    writeParams((byte)1,(byte)0x2d);
                    setAtomType(3);
                } else if (mRadioSel == mRadioBtn5.getId()) {
                    writeParams((byte)1,(byte)0x32);
                    setAtomType(4);
                } else {
                    writeParams((byte)1,(byte)0x28);
                    setAtomType(2);
                }
            }
        });

    }

    private void setAtomType(int type){
        // commit() writes synchronously on the UI thread, and its boolean result is ignored.
        SharedPreferences.Editor editor = SettingActivity.this.getSharedPreferences("atomation", Context.MODE_PRIVATE).edit();
        editor.putInt("type", type);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void startWelcomeActivity() {
        DeviceDisconnected();
        Intent intent = new Intent(this,WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void readBattery(){
        // mService and its UUID constants come from the base class, and a missing service only
        // logs an error.
        mBleBatteryService = discoverBLEService(mService.BATTERY_SERVICE);
        if (mBleBatteryService != null) {
            readBLECharacteristic(mBleBatteryService.getCharacteristic(mService.BATTERY_LEVEL_CHARACTERISTIC));
        } else {
            Log.e(TAG, "mBleVersionService is NULL");
        }
    }

    private void readParams(){
        mBleControlService = discoverBLEService(mService.HT_SERVICE_UUID);
        if (mBleControlService != null) {
            readBLECharacteristic(mBleControlService.getCharacteristic(mService.HT_PARAMS_CHARACTERISTIC_UUID));
        } else {
            Log.e(TAG, "mBleControlService is NULL");
        }
    }

    private void writeParams(byte index,byte value){
        // Only commands 1 and 3 write anything: command 1 sends [index, value], command 3 sends
        // just [index] so its value argument is dropped, and any other index is silently ignored.
        if (index == 1) {
            byte[] writeParams = new byte[]{index,value};
            mBleControlService = discoverBLEService(mService.HT_SERVICE_UUID);
            if (mBleControlService != null) {
                Log.e(TAG, "writeParams");
                writeBLECharacteristic(mBleControlService.getCharacteristic(mService.HT_CONTROL_CHARACTERISTIC_UUID), writeParams);
            } else {
                Log.e(TAG, "mBleControlService is NULL");
            }
        }

        if (index == 3) {
            byte[] writeParams = new byte[]{index};
            mBleControlService = discoverBLEService(mService.HT_SERVICE_UUID);
            if (mBleControlService != null) {
                Log.e(TAG, "writeParams");
                writeBLECharacteristic(mBleControlService.getCharacteristic(mService.HT_CONTROL_CHARACTERISTIC_UUID), writeParams);
            } else {
                Log.e(TAG, "mBleControlService is NULL");
            }
        }
    }

    @Override
    protected void BLEServiceReady(){
        Log.e(TAG,"BLEServiceReady");
        // The chain of reads in dataReceived starts only after this call, so battery and params
        // are never requested before the base class reports the service ready.
        enableHTDiscIndication();
    }

    /**
     * Modes 0 to 4 check buttons 1 to 5; other values leave the selection unchanged. setChecked
     * fires the group listener, which updates mRadioSel.
     */
    private void updateRadioGrp(int modeValue) {
        switch (modeValue)
        {
            case 0:
                if (mRadioBtn1 != null) {
                    mRadioBtn1.setChecked(true);
                }
                break;

            case 1:
                if (mRadioBtn2 != null) {
                    mRadioBtn2.setChecked(true);
                }
                break;

            case 2:
                if (mRadioBtn3 != null) {
                    mRadioBtn3.setChecked(true);
                }
                break;

            case 3:
                if (mRadioBtn4 != null) {
                    mRadioBtn4.setChecked(true);
                }
                break;

            case 4:
                if (mRadioBtn5 != null) {
                    mRadioBtn5.setChecked(true);
                }
                break;

            default:
                break;
        }
    }

    private void updatePowerValue(int value){
        // For example, a battery byte of 80 shows as "80%".
        mPowerValue.setText(String.valueOf(value)+"%");
    }

    @Override
    protected void dataReceived(String uuid, byte[] value) {

        Log.e(TAG,"dataReceived: "+ uuid);

        // The uuid checks are independent ifs, not else-ifs, so each incoming uuid is tested
        // against every branch.
        if (uuid.equals(mService.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString())) {
            readBattery();
        }

        if (uuid.equals(mService.HT_DISCONNECT_CHARACTERISTIC_UUID.toString())) {
            // This expects at least one byte, since an empty array would throw
            // ArrayIndexOutOfBoundsException here.
            byte num = value[0];
            Log.e(TAG, "dataReceived: code is " +num);
            if (num == 1)
                Log.e(TAG,"dataReceived: normal close");
            else if (num == 2)
                Log.e(TAG,"dataReceived: no watter");
            else if (num == 3)
                Log.e(TAG,"dataReceived: low power");
            mErrorCode = num;
            DeviceDisconnected();
        }

        if (uuid.equals(mService.BATTERY_LEVEL_CHARACTERISTIC.toString())) {
            // Java bytes are signed, so a raw level of 0x80 or above arrives here as a negative
            // number, for example 0xC8 becomes -56.
            byte num = value[0];
            Log.e(TAG, "dataReceived: battery value is " +num);
            mBatteryValue = num;
            updatePowerValue(mBatteryValue);
            // The params read is only started from here, after a battery result, which keeps the
            // two GATT reads from overlapping.
            readParams();
        }

        if (uuid.equals(mService.HT_PARAMS_CHARACTERISTIC_UUID.toString())) {
            // This needs at least two bytes: value[0] is the mode that selects a radio button and
            // value[1] is only logged.
            Log.e(TAG,"duty value: " + value[0] + "; frequence value: " + value[1]);
            updateRadioGrp(value[0]);
        }

        if (uuid.equals(mService.HT_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
            byte num = value[0];
        }
    }

    @Override
    protected void DeviceDisconnected(){
        if (mIsBack)
            return;
        mIsBack=true;
        // Disabling both command buttons stops further writes once the link is being torn down.
        mBtnPowerOff.setEnabled(false);
        mBtnRadioPWMUpdate.setEnabled(false);
        disconnect();
    }

    @Override
    public void onBackPressed(){
        // mIsBack is set after startWelcomeActivity, whose DeviceDisconnected call disables the
        // buttons and calls disconnect().
        mState = 5;
        startWelcomeActivity();
        mIsBack=true;
        super.onBackPressed();
    }
}

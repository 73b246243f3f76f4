/*
 * Runs the entry screen that gates Bluetooth LE pairing behind a stored privacy-consent flag,
 * connects to a sensor, reads its firmware version and serial number, and then opens MainActivity
 * or SettingActivity. A tap on either role button stores a user type (0 or 2) and opens
 * ScannerFragment, and the chosen device goes to ConnectDevice. After that the overridden
 * base-class callbacks drive the rest: ready4Discover reads the version characteristic,
 * dataReceived chains to the serial characteristic, a handler message 2000 ms later calls
 * enableIndication, and the first value from any other characteristic triggers navigation. The
 * progress image level follows these steps at 30, 60, 90 and 95. mExit decides whether onDestroy
 * kills the whole process, so each path that opens another activity and finishes this one clears
 * it first.
 */
package com.renlania.demogame;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlania.ble.scanner.ScannerFragment;
import com.renlania.ble.scanner.ScannerServiceParser;
import com.renlania.ble.service.BLEControlService;
import com.renlania.ble.utility.DebugLogger;
import com.renlania.utils.ScreenListener;

public class WelcomeActivity extends BleServiceActivity implements ScannerFragment.OnDeviceSelectedListener
{
    /**
     * User type chosen by the role buttons: 0 from btnBoy and 2 from btnGirl. startMainActivity
     * sends 2 to SettingActivity and any other value to MainActivity.
     */
    private int mType = 0;
    /**
     * Matches the enable-Bluetooth prompt started in showBLEDialog to its result in
     * onActivityResult.
     */
    protected static final int REQUEST_ENABLE_BT = 2;
    LinearLayout btnBoy;
    LinearLayout btnGirl;
    ScreenListener screen_listen;
    private final String FIRMVERSION = "1.4.1";

    /**
     * When true at onDestroy, the process is killed. onBackPressed sets it, while navigation and
     * screen-off clear it, so leaving for another activity or locking the screen does not end the
     * app.
     */
    private boolean mExit = true;
    private RelativeLayout mSetting;
    private ImageView mProgress;
    private ImageView mDescription;
    private LinearLayout mApptitle;
    /**
     * Mirrors the stored privacy consent. The role buttons open the scanner only while it is true.
     */
    private boolean mCheckStatus = false;

    /**
     * SharedPreferences file name and key for the consent flag; a stored value of 1 means checked,
     * and the default is 0.
     */
    protected final String privacyCheck = "privacy_check";
    protected final String privacyCheckValue = "privacy_check_value";

    private TextView mTips;
    private LinearLayout mGuideBtn;

   ///////////// below is for device scanner
    private static final int REQUEST_PERMISSION_REQ_CODE = 1;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Lets stopScan call stopLeScan only while a scan started by startScan is running.
     */
    private boolean mIsScanning = false;

    /**
     * Once set, the scan callback ignores further advertisements, so only the first matching
     * device is connected.
     */
    private BluetoothDevice mSelectedDevice = null;

   //LescanCallback
    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (device == null) {
                return;
            }

            if(mSelectedDevice == null)
            {
                final ScannerServiceParser parser = ScannerServiceParser.getParser();

                try {
                    // A malformed advertisement throws into the catch below, so that packet is
                    // logged and skipped and the scan goes on.
                    parser.decodeDeviceAdvData(scanRecord,mService.HT_SERVICE_UUID);


                    // connect to the first device that advertises the expected service
                    if (parser.isValidSensor()) {
                        mSelectedDevice = device;
                        Log.e( TAG,   device.getAddress() + ": bonded state[" + device.getBondState() + "]");
                        ConnectDevice(mSelectedDevice);
                        mTips.setVisibility(View.INVISIBLE);
                        mProgress.setImageLevel(30);
                        // Stopping here ends radio scanning; mSelectedDevice alone only blocks
                        // repeated connects, not further callbacks.
                        stopScan();
                       }
                }
                catch (final Exception e) {
                    DebugLogger.e(TAG, "Invalid data in Advertisement packet " + e.toString());
                }
            }

        }
    };

    private final static String TAG = "WelcomeActivity";


    /**
     * Called when Activity is being destroyed
     */
    public void onDestroy()
    {
        // The screen listener is unregistered before the superclass teardown, because this
        // activity registered it in onCreate.
        screen_listen.unregisterListener();
        super.onDestroy();
        // Kills the process only when the activity ends through back press or without having
        // navigated elsewhere.
        if (mExit) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back press finishes the activity, so onDestroy then sees mExit true and kills the
        // process.
        mExit = true;
        super.onBackPressed();
    }
    /**
     * Called when Activity is being restarted after stopping
     */
    protected void onResume()
    {
        super.onResume();


    }


    private void goMainActivity() {
        mExit = false;
        Bundle bundle = new Bundle();
        if(mType == 0) {
            bundle.putInt("user_type", mType);
        }
        else {
            bundle.putInt("user_type", mType);
        }
        // The key is the same string as BluetoothDevice.EXTRA_DEVICE, but it carries the address
        // as a String, not a BluetoothDevice.
        bundle.putString("android.bluetooth.device.extra.DEVICE", mDeviceAddress);
        bundle.putString("version", mFirmVersion);
        bundle.putString("serialnum", mSerialNum);

        Intent in = new Intent(WelcomeActivity.this, MainActivity.class);
        in.putExtras(bundle);
        startActivity(in);
        // Finishing removes this screen from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    private void startMainActivity(int type) {
        if (type == 2) {
            startSettingActivity();
        } else {
            goMainActivity();
        }
    }


    private void startSettingActivity() {
        mExit = false;
        Bundle bundle = new Bundle();
        // SettingActivity receives only the version and serial number, not the device address or
        // user type.
        bundle.putString("version",mFirmVersion);
        bundle.putString("serialnum", mSerialNum);
        Intent in = new Intent(WelcomeActivity.this, SettingActivity.class);
        in.putExtras(bundle);
        startActivity(in);
        finish();
    }

    private void startDfuActivity () {

    }



    /**
     * Ensures Bluetooth LE is supported on the device. If not,
     * shows a toast and finishes the activity.
     */
    private void ensureBLESupported() {
        // Devices without the BLE system feature get a toast and the activity is finished.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the prompt from showBLEDialog is handled; isDe picks the German toast
        // text, otherwise English.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                if(isDe())
                    Toast.makeText(this, "Bluetooth hat sich eingeschaltet", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "Bluetooth not enabled!");
                if(isDe())
                    Toast.makeText(this, "Bluetooth ist nicht sich eingeschaltet", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Bluetooth is not turned on ", Toast.LENGTH_SHORT).show();
            }
        }
    }


    protected void showBLEDialog() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    protected boolean isBLEEnabled() {
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A null adapter, meaning no Bluetooth hardware, counts as disabled.
        return adapter != null && adapter.isEnabled();

    }

    private void preBle() {
        // keep the screen on, full screen without title
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before setContentView, which is why onCreate calls preBle
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ensureBLESupported();
        // The system prompt is shown only when Bluetooth is off; its outcome arrives in
        // onActivityResult.
        if (!isBLEEnabled())
            showBLEDialog();
    }

    private void showGuideActivity()
    {
        mExit = false;
        Bundle bundle = new Bundle();

        Intent in = new Intent(WelcomeActivity.this, GuideActivity.class);
        in.putExtras(bundle);
        startActivity(in);

        finish();
    }

    private void goToPrivacyActivity() {
        mExit = false;
        Bundle bundle = new Bundle();

        Intent in = new Intent(WelcomeActivity.this, UserPrivacyActivity.class);
        in.putExtras(bundle);
        startActivity(in);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preBle();

        setContentView(R.layout.activity_welcome);
        btnBoy = findViewById(R.id.welcome_activity_main_layout_btnboy);
        btnGirl = findViewById(R.id.welcome_activity_main_layout_btngirl);
        mSetting = findViewById(R.id.welcome_activity_settingbtn);


        mProgress = findViewById(R.id.welcome_activity_main_layout_desc_bar);
        mDescription = findViewById(R.id.welcome_activity_main_layout_desc_txt);
        mApptitle = findViewById(R.id.welcome_activity_main_layout_title);

        // guide button opens the guide for new users
        mGuideBtn = findViewById(R.id.id_welcome_activity_guide_btn);
        mGuideBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showGuideActivity();
            }
        } );



        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // This adapter is shared by startScan and stopScan.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        btnBoy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Without consent the scanner is not opened and the fixed prompt appears in mTips
                // instead.
                if( mCheckStatus == true ) {
                    mType = 0;
                    // Click handlers already run on the UI thread, so runOnUiThread executes this
                    // runnable at once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The fragment is built for HT_SERVICE_UUID, and a picked device comes
                            // back through onDeviceSelected.
                            ScannerFragment.getInstance(WelcomeActivity.this, mService.HT_SERVICE_UUID, false).show(getFragmentManager(), "scan_fragment");
                        }
                    });
                }
                else {
                    needUserPrivacy("请先仔细阅读并勾选同意布咳乐用户政策和隐私协议");
                }

                }
        });

        btnGirl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( mCheckStatus == true ) {
                    // Type 2 later routes to SettingActivity once the device information has been
                    // read.
                    mType = 2;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ScannerFragment.getInstance(WelcomeActivity.this, mService.HT_SERVICE_UUID, false).show(getFragmentManager(), "scan_fragment");
                        }
                    });
                }
                else {
                    needUserPrivacy("请先仔细阅读并勾选同意布咳乐用户政策和隐私协议");
                }
            }
        });

        mTips = findViewById(R.id.id_welcome_tips_txt);

        // Chooses locale-specific drawables in the order Chinese, German, Korean, and falls back
        // to English.
        if(isZh()) {
            mDescription.setImageResource(R.drawable.ic_welcome_progress_desc);
            mApptitle.setBackgroundResource(R.drawable.app_title);
            btnBoy.setBackgroundResource( R.drawable.welcome_boy );
            btnGirl.setBackgroundResource( R.drawable.welcome_girl );
        }
        else if(isDe())
        {
            mDescription.setImageResource( R.drawable.ic_welcome_progress_desc_de);
            mApptitle.setBackgroundResource(R.drawable.app_title_de);
            btnBoy.setBackgroundResource( R.drawable.welcome_boy_de );
            btnGirl.setBackgroundResource( R.drawable.welcome_girl_de );
        }
        else if(isKo())
        {
            mDescription.setImageResource( R.drawable.ic_welcome_progress_desc_ko);
            mApptitle.setBackgroundResource(R.drawable.app_title_ko);
            btnBoy.setBackgroundResource( R.drawable.welcome_boy_ko );
            btnGirl.setBackgroundResource( R.drawable.welcome_girl_ko );
        }
        else{
            mDescription.setImageResource( R.drawable.ic_welcome_progress_desc_en);
            mApptitle.setBackgroundResource(R.drawable.app_title_en);
            btnBoy.setBackgroundResource( R.drawable.welcome_boy_en );
            btnGirl.setBackgroundResource( R.drawable.welcome_girl_en );
        }
        preMedia();



        // Resets the status flag in the "first" preferences to false each time this activity is
        // created.
        SharedPreferences sharedPreferences = this.getSharedPreferences("first", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("status",false);
        editor.commit();


        screen_listen = new ScreenListener(WelcomeActivity.this);
        screen_listen.begin(new ScreenListener.ScreenStateListener()
        {
            public void onUserPresent()
            {
                Log.e(TAG,"onUserPresent");
            }
            public void onScreenOn()
            {
                Log.e(TAG,"onScreenOn");
                mLockOff = false;
            }
            public void onScreenOff()
            {
                Log.e(TAG,"onScreenOff");
                // Screen-off clears mExit, so the process is not killed if the activity is
                // destroyed while the screen is off; mLockOff records the lock state.
                mExit = false;
                mLockOff = true;
            }
        });

        LinearLayout privacyLink = findViewById(R.id.id_privacy_link_grp);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToPrivacyActivity(); }
        });


        // Any stored value other than 1, including the default 0, shows the unchecked box.
        mPrivacyCheckbox = findViewById(R.id.id_privacy_link_check);
        //get from shared preferences first
        if( getPrivacyCheckValue() == 1 ) {
            mPrivacyCheckbox.setImageResource( R.drawable.ic_privacy_checked );
            mCheckStatus = true;
        }
        else {
            mPrivacyCheckbox.setImageResource( R.drawable.ic_privacy_uncheck );
            mCheckStatus = false;
        }

        mPrivacyCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The new value is written to preferences before mCheckStatus is flipped at the
                // end. Unchecking shows the prompt, and checking blanks the tip text.
                if( mCheckStatus == true ) {
                    updatePrivacyCheckValue(0); // set uncheck
                    mPrivacyCheckbox.setImageResource( R.drawable.ic_privacy_uncheck );
                    needUserPrivacy("请先仔细阅读并勾选同意布咳乐用户政策和隐私协议");
                }
                else {
                    updatePrivacyCheckValue(1); // set check
                    mPrivacyCheckbox.setImageResource( R.drawable.ic_privacy_checked );
                    needUserPrivacy("");
                }

                mCheckStatus = !mCheckStatus;
            }

        });



    }

    /**
     * Returns 0 when the key has never been written.
     */
    protected int getPrivacyCheckValue() {
        SharedPreferences sharedPreferences = getSharedPreferences(privacyCheck, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(privacyCheckValue, 0);
    }

    /**
     * commit writes synchronously, so a later getPrivacyCheckValue sees the new value; the
     * argument is returned unchanged.
     */
    protected int updatePrivacyCheckValue( int value) {
        SharedPreferences sharedPreferences= getSharedPreferences(privacyCheck, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();//获取编辑器
        editor.putInt(privacyCheckValue, value);
        editor.commit();//提交修改
        return value;
    }

    private ImageView mPrivacyCheckbox;



    /**
     * The tip stays visible after this; only a match in the scan callback hides it again.
     */
    private void needUserPrivacy(String tips) {
        mTips.setVisibility(View.VISIBLE);
        mTips.setText(tips);

    }

    /**
     * The three arrays are parallel, one entry per track, giving a single welcome track with
     * background music on and repeat on.
     */
    private void preMedia() {
        final int tracks[] = {R.raw.welcome};
        boolean isOpenBgm[] = {true};
        boolean isRepeat[] = {true};
        initMedia(tracks, isOpenBgm, isRepeat);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Only one permission is requested, so checking the first grant result is enough; a
            // grant re-enters startScan.
            case REQUEST_PERMISSION_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startScan();
                break;
        }
    }

    private void startScan() {
        // Coarse location permission is required for BLE scan results on Android 6.0 and later.
        // When a rationale is due, the method returns without scanning or requesting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // no rationale is shown; the scan is simply not started
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_REQ_CODE);
            }
            return;
        }

        // The flag is set before the scan starts, so stopScan can stop it from the callback.
        mIsScanning = true;
        mTips.setVisibility(View.VISIBLE);
        mBluetoothAdapter.startLeScan(mLEScanCallback);


    }

    private void stopScan() {
        if (mIsScanning) {
            mBluetoothAdapter.stopLeScan(mLEScanCallback);
            mIsScanning = false;
        }
    }


    @Override
    public void onDeviceSelected(final BluetoothDevice device) {
        mSelectedDevice = device;
        Log.e( TAG,   device.getAddress() + ": bonded state[" + device.getBondState() + "]");
        ConnectDevice(mSelectedDevice);
        mProgress.setImageLevel(30);
    }

    @Override
    protected void BLEServiceReady() {
        Log.e(TAG, "BLEServiceReady");
    }


    BluetoothGattService mBleVersionService = null;
    @Override
    protected void ready4Discover( ) {
        Log.e(TAG,"ready4Discover");
        mBleVersionService  = discoverBLEService(mService.DEVICE_INFO_SERVICE);

        if( mBleVersionService != null ) {
            //读特征值
            readBLECharacteristic(mBleVersionService.getCharacteristic(mService.DEVICE_INFO_VERSION_CHARACTERISTIC));
        }
        else
            Log.e(TAG,"mBleVersionService is NULL");
    }


    BluetoothGattService mBleTempService = null;
    private String mFirmVersion = "";
    private String mSerialNum = "";


    /**
     * Posted 2000 ms after the serial number arrives; the message it sends makes the handler call
     * enableIndication.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            mHandler.sendEmptyMessage(1);
        }
    };
    @Override
    protected void dataReceived(String uuid, byte[] value) {

        Log.e(TAG,"dataReceived: " + uuid );
        if( uuid.equals(mService.DEVICE_INFO_VERSION_CHARACTERISTIC.toString()) ){
            mFirmVersion = new String( value ) ;
            Log.e(  TAG,  "mFirmVersion: " +mFirmVersion );

            // The device information service is looked up again because the serial number
            // characteristic belongs to it too.
            mBleVersionService  = discoverBLEService(mService.DEVICE_INFO_SERVICE);

            if( mBleVersionService != null ) {
                //读特征值
                readBLECharacteristic(mBleVersionService.getCharacteristic(mService.DEVICE_INFO_SERIAL_CHARACTERISTIC));
            }
            else
                Log.e(TAG,"mBleVersionService is NULL");
            mProgress.setImageLevel(60);
        }
        else if( uuid.equals(mService.DEVICE_INFO_SERIAL_CHARACTERISTIC.toString()) ){
            mSerialNum = new String( value ) ;
            Log.e( TAG, "mSerialNum: " + mSerialNum );
            mHandler.postDelayed(mRunnable, 2000);
            mProgress.setImageLevel(90);

        }
        else {
            // minit lets only the first such value navigate; later values arrive with minit false
            // and are ignored.
            if(minit) {
                mProgress.setImageLevel(95);
                minit = false;
                startMainActivity(mType);
            }
    }
  }



    private boolean minit = true;
    private boolean m_firsttime = true;
    /**
     * Any message calls enableIndication whatever its what value. A Handler built without a Looper
     * uses the creating thread, so this runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            enableIndication();
        }

    };

}

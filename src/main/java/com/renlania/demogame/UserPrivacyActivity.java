/*
 * Shows a privacy policy page in a WebView and makes the user accept or refuse it. Agreeing opens
 * WelcomeActivity and finishes this screen, while disagreeing ends the whole process with
 * System.exit(0). mExit is cleared on agreement and set on back press.
 */
package com.renlania.demogame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

public class UserPrivacyActivity extends BaseActivity {

    private boolean mExit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_privacy);

        WebView webview = findViewById(R.id.id_privacy_webview);
        // The page is fetched over the network at creation, so without connectivity the WebView
        // shows its own error page while the buttons still work.
        webview.loadUrl("http://www.app-docs.example/privacy/cn/privacy_cn.html");

        Button agreeButton = findViewById(R.id.btn_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWelcomeActivity();
            }
        });

        Button disagreeButton = findViewById(R.id.btn_disagree);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // System.exit ends the process at once, without running the usual activity
                // teardown callbacks.
                System.exit(0);
            }
        });
    }

    private void startWelcomeActivity() {
        mExit = false;
        Intent intent = new Intent(this,WelcomeActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so the back key from WelcomeActivity
        // cannot return to the privacy page.
        finish();
    }

    @Override
    public void onBackPressed(){
        mExit = true;
        super.onBackPressed();
    }
}

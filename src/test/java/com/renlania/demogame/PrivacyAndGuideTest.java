/*
 * Checks the privacy and guide screens. It covers the page the privacy WebView loads, that
 * agreeing opens the welcome screen and finishes, that disagreeing exits the process with status
 * 0, and that the guide's back key returns to the welcome screen.
 */
package com.renlania.demogame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAndGuideTest {

    @Test
    public void privacyPageLoadsAndAgreeOpensTheWelcomeScreen() {
        UserPrivacyActivity activity = Robolectric.buildActivity(UserPrivacyActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.id_privacy_webview);
        // The shadow records the last URL handed to the WebView, so this pins the exact page
        // address.
        assertEquals("http://www.app-docs.example/privacy/cn/privacy_cn.html", shadowOf(page).getLastLoadedUrl());
        activity.findViewById(R.id.btn_agree).performClick();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void disagreeEndsTheProcess() {
        UserPrivacyActivity activity = Robolectric.buildActivity(UserPrivacyActivity.class).setup().get();
        // System.exit would end the test JVM: a security manager turns it into an exception.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission check lets installing and later removing this manager
            // succeed; only the exit check throws.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.btn_disagree).performClick();
            fail("Disagree must end the process");
        } catch (SecurityException e) {
            // The message carries the status, so this also proves that exit was called with 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager in finally keeps exit checks from leaking into later tests,
            // even when an assertion fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void guideShowsAndBackReturnsToTheWelcomeScreen() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The guide image is the first child of the content frame.
        ImageView guide = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.guide, shadowOf(guide.getDrawable()).getCreatedFromResId());
        activity.onBackPressed();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

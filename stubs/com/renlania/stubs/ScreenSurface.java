/*
 * Stand-in for the phone's screen surface. Robolectric's SurfaceView holder gives no canvas and
 * never creates the surface; this shadow gives a bitmap-backed canvas and reports the surface
 * created once the view is laid out, and destroyed when it leaves the window, as a phone would.
 */
package com.renlania.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ScreenSurface extends ShadowSurfaceView {

    private final Holder mHolder = new Holder();
    private volatile Bitmap mBitmap;
    private volatile Thread mDrawer;
    private volatile int mFrames;

    public static ScreenSurface of(SurfaceView view) {
        return Shadow.extract(view);
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        realView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (mBitmap == null && realView.getWidth() > 0) {
                mBitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
                for (SurfaceHolder.Callback c : mHolder.getCallbacks()) {
                    c.surfaceCreated(mHolder);
                    c.surfaceChanged(mHolder, PixelFormat.RGBA_8888, mBitmap.getWidth(), mBitmap.getHeight());
                }
            }
        });
        realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                destroy();
            }
        });
    }

    /** Reports the surface destroyed and waits for the drawing thread to leave its loop. */
    public void destroy() {
        if (mBitmap == null) {
            return;
        }
        for (SurfaceHolder.Callback c : mHolder.getCallbacks()) {
            c.surfaceDestroyed(mHolder);
        }
        mBitmap = null;
        try {
            if (mDrawer != null) {
                mDrawer.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int frames() {
        return mFrames;
    }

    private class Holder extends FakeSurfaceHolder {

        @Override
        public Canvas lockCanvas() {
            Bitmap bitmap = mBitmap;
            if (bitmap == null) {
                return null;
            }
            mDrawer = Thread.currentThread();
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Only the frame count changes; the canvas is shown nowhere, while a real holder posts
            // what was drawn to the screen.
            mFrames++;
        }
    }
}

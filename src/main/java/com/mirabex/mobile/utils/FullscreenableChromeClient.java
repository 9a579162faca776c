/*
 * WebChromeClient that shows HTML5 fullscreen content, such as video, by laying the page-supplied
 * view over the whole activity window. onShowCustomView wraps the view in a black holder that
 * takes all touches, adds the holder to the decor view, sets the window fullscreen flag and lets
 * the sensor choose the orientation. onHideCustomView undoes this and returns to portrait.
 * mCustomView, mFullscreenContainer and mCustomViewCallback are set together on show and used
 * together on hide, so a hide with nothing shown is ignored.
 */
package com.mirabex.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullscreenableChromeClient extends WebChromeClient
{
    private Activity mActivity = null;
    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private CustomViewCallback mCustomViewCallback;
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public FullscreenableChromeClient(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // A second request while one view is already shown is refused by telling the caller at
            // once that its view is hidden.
            if (mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }
            FrameLayout decorView = (FrameLayout)mActivity.getWindow().getDecorView();
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
            decorView.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
            mCustomView = view;

            setFullscreen(true);
            mCustomViewCallback = callback;
            // Sensor orientation lets fullscreen content rotate with the device.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, final CustomViewCallback callback)
    {
        // Delegates to the two-argument overload, so requestedOrientation has no effect.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView()
    {
        if (mCustomView == null) {
            return;
        }

        // This must run before mCustomView is cleared, because setFullscreen(false) resets system
        // UI visibility only while mCustomView is non-null.
        setFullscreen(false);
        FrameLayout decorView = (FrameLayout)mActivity.getWindow().getDecorView();
        decorView.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // Notifying the callback tells the WebView its custom view is gone, so it can restore its
        // own content.
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setFullscreen(boolean enabled) {
        Window win = mActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only the FLAG_FULLSCREEN bit is set or cleared, which leaves the window's other flags
        // intact. setAttributes below applies the change.
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        win.setAttributes(winParams);
    }

    /**
     * Holder that fills the window with black behind the custom view.
     */
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consuming every touch stops taps on the black margins from reaching the views
            // beneath.
            return true;
        }
    }
}

/*
 * Shows a spinning loading indicator while a page loads in the WebView and arms a 30-second
 * timeout on the supplied Handler. When a page starts, the spinner becomes visible and message 1
 * is queued. When it finishes, the spinner is hidden and any pending message 1 is cancelled, so
 * the Handler only receives it if loading stalls.
 */
package com.galdador.aop.faq;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.galdador.aop.debug.L;

public class FaqWebViewClient extends WebViewClient {
    private static final String TAG = FaqWebViewClient.class.getSimpleName() + "@FaqProject";
    /**
     * Either field may be null: without the ImageView the spinner is skipped with a warning, and
     * without the Handler no timeout is scheduled.
     */
    private ImageView mLoadingProgress = null;
    private Handler mHandler = null;

    public FaqWebViewClient(ImageView spinningProgress, Handler handler) {
        mLoadingProgress = spinningProgress;
        mHandler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Links load in this same WebView, and returning true tells the WebView that the app has
        // handled the URL itself.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        setLoadingProgressVisibility(View.GONE);
        if (null != mHandler) {
            // Removes every queued message 1, including any queued by earlier page starts that
            // never finished.
            mHandler.removeMessages(1);
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        setLoadingProgressVisibility(View.VISIBLE);
        if (null != mHandler) {
            // message 1 is sent if the page has not finished loading within 30 seconds
            mHandler.sendEmptyMessageDelayed(1, 30000L);
        }
    }

    private void setLoadingProgressVisibility(final int visibility) {
        if (null == mLoadingProgress) {
            L.w(TAG, "mLoadingProgress is null.");
            return;
        }

        mLoadingProgress.setVisibility(visibility);
        if (View.VISIBLE == visibility) {
            // The work is posted so the animation starts after the visibility change has taken
            // effect; the ImageView's drawable must be an AnimationDrawable or the cast throws.
            mLoadingProgress.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable spinningAnimation = (AnimationDrawable) mLoadingProgress
                            .getDrawable();
                    // An animation that is already running is left alone rather than restarted.
                    if (!spinningAnimation.isRunning()) {
                        spinningAnimation.stop();
                        spinningAnimation.start();
                    }
                }
            });
        }
    }
}

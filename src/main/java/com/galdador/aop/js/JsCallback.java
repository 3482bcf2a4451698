package com.galdador.aop.js;

import android.webkit.WebView;

/**
 * A JavaScript callback of the page in a WebView, held by its index in the page's callback table
 * under the injected object's name. apply() calls it with the given arguments (strings quoted);
 * it can be applied once, unless it is made permanent for repeated calls.
 */
public class JsCallback {
    /**
     * With name bridge, index 3, one-shot and args ("a", 5) this gives
     * javascript:bridge.callback(3, 0, "a", 5); the third value is 1 only for a permanent
     * callback.
     */
    private static final String CALLBACK_JS_FORMAT = "javascript:%s.callback(%d, %d%s);";

    private final WebView mWebView;
    private final String mInjectedName;
    private final int mIndex;
    private boolean mPermanent = false;
    private boolean mApplied = false;

    public JsCallback(WebView webView, String injectedName, int index) {
        mWebView = webView;
        mInjectedName = injectedName;
        mIndex = index;
    }

    public void setPermanent(boolean permanent) {
        mPermanent = permanent;
    }

    public void apply(Object... args) throws JsCallbackException {
        // A one-shot callback that already ran throws rather than call the page again; a permanent
        // one may run any number of times.
        if (mApplied && !mPermanent) {
            throw new JsCallbackException("callback " + mIndex + " has already been applied");
        }
        StringBuilder params = new StringBuilder();
        for (Object arg : args) {
            params.append(", ");
            if (arg instanceof String) {
                params.append('"').append(arg).append('"');
            } else {
                // A null argument is not a String, so it goes in as the bare JavaScript null.
                params.append(arg);
            }
        }
        // Marked before loadUrl, so a one-shot callback counts as applied even if loading throws.
        mApplied = true;
        mWebView.loadUrl(String.format(CALLBACK_JS_FORMAT, mInjectedName, mIndex, mPermanent ? 1 : 0, params));
    }

    public static class JsCallbackException extends Exception {
        public JsCallbackException(String message) {
            super(message);
        }
    }
}

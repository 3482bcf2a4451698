/*
 * Checks that a JsCallback answers the page by loading a javascript: URL that calls the named
 * object's callback with the callback's id, a middle value and the answer. A one-shot callback
 * must throw when it is applied a second time, and a permanent one can be applied again and again.
 */
package com.galdador.aop.js;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsCallbackTest {

    @Test
    public void thePageIsAnsweredThroughItsCallbackOnceUnlessPermanent() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JsCallback callback = new JsCallback(webView, "aop", 3);
        AopJsInterface.hasNetWork(webView, null, 0, callback);
        // Idling the main looper runs the work that hasNetWork queued there, so the URL has been
        // loaded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:aop.callback(3, 0, \"true\");", shadowOf(webView).getLastLoadedUrl());
        try {
            // The callback already answered once above, so this call must throw
            // JsCallbackException; reaching the AssertionError means it did not throw.
            callback.apply(1);
            throw new AssertionError("a one-shot callback was applied twice");
        } catch (JsCallback.JsCallbackException expected) {
        }

        callback.setPermanent(true);
        callback.apply("1");
        callback.apply(2);
        // Only the last of the two answers shows. The number 2 is unquoted where the string answer
        // above was quoted, and the middle value is 1 where the one-shot answer had 0.
        assertEquals("javascript:aop.callback(3, 1, 2);", shadowOf(webView).getLastLoadedUrl());
    }
}

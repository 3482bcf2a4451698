package com.galdador.aop.js;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsCallbackTest {

    @Test
    public void callsThePagesCallbackOnceUnlessPermanent() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        JsCallback once = new JsCallback(webView, "aop", 3);
        once.apply("{\\\"result\\\":0}");
        assertEquals("javascript:aop.callback(3, 0, \"{\\\"result\\\":0}\");", shadowOf(webView).getLastLoadedUrl());
        try {
            once.apply(1);
            throw new AssertionError("a one-shot callback was applied twice");
        } catch (JsCallback.JsCallbackException expected) {
        }

        JsCallback status = new JsCallback(webView, "aop", 4);
        status.setPermanent(true);
        status.apply("1");
        status.apply(2);
        assertEquals("javascript:aop.callback(4, 1, 2);", shadowOf(webView).getLastLoadedUrl());
    }
}

package com.galdador.aop.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PremiumServiceApi, which only the vendor's own apps may use: this app, signed in, is refused
 * before any request reaches the billing stand-in; CcdiClient's own upgrade status reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumServiceApiTest {
    @Test
    public void onlyTheVendorsOwnAppsMayAsk() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        try {
            // The same id is asked both ways, so only the route differs. This one is refused with
            // AcerCloudIllegalStateException before any request is sent.
            client.getPremiumServiceApi().getApplicationUpgradeStatus("0000000602000004");
            fail("the air monitor is not one of the vendor's apps");
        } catch (AcerCloudIllegalStateException expected) {
        }
        // the SDK's own call of the daemon, which any app may make: billing answers not upgraded
        assertEquals(0, client.getApplicationUpgradeStatus("0000000602000004").get(0).status);
    }
}

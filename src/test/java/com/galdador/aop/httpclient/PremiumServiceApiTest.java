package com.galdador.aop.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdPremium;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PremiumServiceApi, which only the vendor's own apps may use: here the music app (partner "acer",
 * its title id) on the daemon that this app signed in. The billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumServiceApiTest {
    private static final String EMAIL = "ann@example.com";
    private static final String MUSIC = "0000000602000004";

    private Application mApp;
    private CcdiClient mClient;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mClient = TestSupport.createAccount(EMAIL, "secret");
    }

    @After
    public void tearDown() {
        // PreferencesManager keeps its database across tests
        PreferencesManager.remove(mApp, "partner_id");
        PreferencesManager.remove(mApp, "title_id");
    }

    /** The SDK as the music app starts it. */
    private PremiumServiceApi musicApp() throws Exception {
        PreferencesManager.putString(mApp, "partner_id", "acer");
        PreferencesManager.putString(mApp, "title_id", MUSIC);
        CcdiClient music = new CcdiClient(mApp);
        assertEquals(0, TestSupport.initSdk(music));
        return music.getPremiumServiceApi();
    }

    @Test
    public void noUpgradeIsBoughtUntilAPurchaseIsMade() throws Exception {
        assertEquals(0, mClient.login(EMAIL, "secret", true));
        long userId = mClient.getUserId();
        PremiumServiceApi premium = musicApp();
        PremiumServiceApi.ApplicationUpgradeStatusDetail status = premium.getApplicationUpgradeStatus(MUSIC).get(0);
        assertEquals(CcdPremium.NOT_UPGRADED, status.status);

        assertTrue(premium.getPricingInformation(MUSIC, "US").isEmpty());
        CcdCloud cloud = CcdCloud.of(mApp);
        cloud.premium.offer(MUSIC, "music-premium-1y", "9.99", "USD", "TIME", 365);
        ArrayList<PremiumServiceApi.PricingInformation> pricing = premium.getPricingInformation(MUSIC, "US");
        assertEquals(1, pricing.size());
        assertEquals("music-premium-1y", pricing.get(0).productId);

        // the purchase waits for its payment, which no store makes here
        assertEquals(CcdPremium.REFUSED, premium.handleAppPurchase(pricing.get(0), MUSIC, "US"));
        assertEquals(Collections.singletonList(userId + "/" + MUSIC + "/music-premium-1y"), cloud.premium.unpaidOrders());
        assertEquals(CcdPremium.NOT_UPGRADED, premium.getApplicationUpgradeStatus(MUSIC).get(0).status);

        cloud.premium.recordPurchase(userId, MUSIC, "music-premium-1y", 1735689600000L);
        status = premium.getApplicationUpgradeStatus(MUSIC).get(0);
        assertEquals(CcdPremium.UPGRADED, status.status);
        assertEquals(1735689600000L, status.expirationDate);
        assertEquals("music-premium-1y", status.itemReferenceId);
    }

    @Test
    public void aStoreReceiptIsNotRedeemedAndTheNotificationGoesToTheDaemon() throws Exception {
        assertEquals(0, mClient.login(EMAIL, "secret", true));
        PremiumServiceApi premium = musicApp();
        assertEquals(CcdPremium.REFUSED, premium.redeemStoreReceipt("{\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl", "googleplay"));

        PremiumServiceApi.PurchaseNotificationDetail notification = new PremiumServiceApi.PurchaseNotificationDetail();
        notification.notifyId = "n1";
        notification.notifyTime = "2024-01-01 10:00:00";
        notification.notifyType = "trade_status_sync";
        notification.signType = "RSA";
        notification.sign = "c2lnbg";
        notification.tradeStatus = "TRADE_SUCCESS";
        CcdiClient.LocalHttpInfo local = new CcdiClient.LocalHttpInfo();
        assertEquals(0, mClient.getLocalHttpInfo(local));
        assertEquals(local.urlPrefix + "/ops/json/handlePurchaseNotification?notify_id=n1&notify_time=2024-01-01 10:00:00"
                + "&notify_type=trade_status_sync&sign_type=RSA&sign=c2lnbg&trade_status=TRADE_SUCCESS",
                premium.getPurchaseNotificationUrl(notification));
    }

    @Test
    public void onlyTheVendorsAppsOfASignedInUserMayAsk() throws Exception {
        try {
            mClient.getPremiumServiceApi().getApplicationUpgradeStatus(MUSIC);
            fail("the air monitor is not one of the vendor's apps");
        } catch (AcerCloudIllegalStateException expected) {
        }
        try {
            musicApp().getApplicationUpgradeStatus(MUSIC);
            fail("nobody signed in");
        } catch (AcerCloudAccountException expected) {
        }
    }
}

/*
 * Tests Purchasing against a fake in-app billing service, bound under the Play Store's package,
 * and a local HTTP server that answers the verification posts. startWithBilling registers the fake
 * service, makes Play services report available, starts the game, waits for the init line (130 1),
 * and declares products as "sku^price" pairs. Results are read from engine lines: 130 for init,
 * 132 for purchases, 136 for revenue and inventory messages. After each test, @After shuts
 * Purchasing down, clears the Play services answer, stops the server and restores the verify URL,
 * so no state leaks into the next test.
 */
package com.tortara.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.tortara.Render.Game;
import com.tortara.rome.MainAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {
    /** The Play Store's billing service as a test binds it. */
    static class FakeBilling extends IInAppBillingService.Stub {
        final List<String> owned = Collections.synchronizedList(new ArrayList<String>());
        final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            // The buy intent is an activity with action "buy"; nothing answers it, so the test
            // delivers the purchase result itself with paid().
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = new Bundle();
            // Copies are returned, so owned entries the test adds later leave a bundle already
            // handed out unchanged.
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "sig")));
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String token) {
            consumed.add(token);
            return 0;
        }
    }

    private final FakeBilling billing = new FakeBilling();
    /**
     * Verification request bodies in arrival order; the handler adds to this list from the HTTP
     * server's thread.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The configured verify URL, kept so that stop() can put it back.
     */
    private final String verifyUrl = NDKPlatform.PurchasingVerifyUrl;
    private HttpServer server;

    @Before
    public void verificationServer() throws IOException {
        // Port 0 makes the OS pick a free port, and the URL is then built from the port the server
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/verify", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            posts.add(body);
            // Any body that mentions "bad", such as a purchase of sku "bad", fails verification;
            // every other body passes.
            byte[] verdict = (body.contains("bad") ? "fail" : "succ").getBytes();
            ex.sendResponseHeaders(200, verdict.length);
            ex.getResponseBody().write(verdict);
            ex.close();
        });
        server.start();
        NDKPlatform.PurchasingVerifyUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
    }

    @After
    public void stop() {
        Purchasing.onDestroy();
        ShadowPlayServices.answer = null;
        server.stop(0);
        NDKPlatform.PurchasingVerifyUrl = verifyUrl;
    }

    private MainAct startWithBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        // The resolve info and bind mapping make a bind to the billing action in
        // com.android.vending resolve to, and connect with, the fake service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
        // 0 is ConnectionResult.SUCCESS, meaning Play services are available.
        ShadowPlayServices.answer = 0;
        MainAct act = Game.start();
        Game.await("SendToEngineSocialtoLua 130 1 succ|1");
        // Prices are in cents: gem at 499 is tracked as revenue 499.0 and logged as 4.99 USD.
        Purchasing.initPurchasing("gem^499|bad^99");
        return act;
    }

    private static String purchase(String order, String sku) {
        // The purchase token is "t-" plus the order id, which is what the consumed list is checked
        // against.
        return "{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + order + "\"}";
    }

    private static void paid(MainAct act, String order, String sku) {
        // The result carries RESPONSE_CODE 0 plus the purchase data and signature, in the form the
        // Play Store's buy screen returns them.
        act.onActivityResult(Purchasing.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(order, sku)).putExtra("INAPP_DATA_SIGNATURE", "sig"));
    }

    @Test
    public void withoutThePlayStoreBillingIsRefused() {
        // Without startWithBilling, the real Play services check answers, so init, buy and query
        // all fail and no 131 line is sent.
        Game.start();
        Purchasing.initPurchasing("gem^499");
        Purchasing.buyByProductId("gem", "uid=7");
        Purchasing.queryInventory("gem");
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 130 0 Can't find GooglePlayServices|1"));
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 132 0 no google|1"));
        assertTrue(Game.engine().stream().noneMatch(l -> l.startsWith("SendToEngineSocialtoLua 131")));
    }

    @Test
    public void aVerifiedPurchaseIsConsumedAndItsRevenueLoggedOnce() {
        MainAct act = startWithBilling();
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 130 1 succ|1"));
        Purchasing.buyByProductId("gem", "uid=7");
        // A second buy while the first is still pending is refused with "busy".
        Purchasing.buyByProductId("gem", "uid=7");
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 132 0 busy|1"));
        paid(act, "o1", "gem");
        Game.await("SendToEngineSocialtoLua 136 1 trackRevenue:499.0|1");
        // The verification post ends with the signature, gameid=1 and the payload "uid=7" that was
        // given to buyByProductId.
        assertTrue(posts.get(0), posts.get(0).endsWith("&signature=sig&gameid=1&uid=7"));
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 132 1 succ|1"));
        assertEquals("[t-o1]", billing.consumed.toString());
        assertEquals("", Purchasing.getCacheData(act, 0, "gem"));
        // Index 1 is the second AppEventsLogger message.
        assertEquals("logPurchase 4.99 USD", ShadowLog.getLogsForTag("AppEventsLogger").get(1).msg);
        // The same order o1 is reported as owned again; the query completes, yet only one
        // trackRevenue line exists overall.
        billing.owned.add(purchase("o1", "gem"));
        Purchasing.queryInventory("gem");
        Game.await("SendToEngineSocialtoLua 136 1 finished: Purchase:", 2);
        assertEquals(1, Game.engine().stream().filter(l -> l.contains("trackRevenue")).count());
    }

    @Test
    public void queryInventoryConsumesVerifiedPurchasesLeftOver() {
        startWithBilling();
        billing.owned.add(purchase("o2", "gem"));
        billing.owned.add(purchase("o3", "bad"));
        // The trailing "|" leaves an empty sku in the list. Both leftover purchases are posted,
        // but only o2 passes and is consumed; the engine is told of one missing purchase, of sku
        // gem.
        Purchasing.queryInventory("gem|bad|");
        Game.await("SendToEngineSocialtoLua 136 1 trackRevenue:499.0|1");
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 136 1 aMissingPurchase.size():1|1"));
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 136 1 aMissingPurchase:gem|1"));
        assertEquals("[t-o2]", billing.consumed.toString());
        assertEquals(2, posts.size());
    }

    @Test
    public void failedOrCancelledPurchasesAreReportedAsFailed() {
        MainAct act = startWithBilling();
        Purchasing.buyByProductId("bad", "uid=7");
        paid(act, "o4", "bad");
        // A failed verification is reported with response -1003 and a cancel with -1005; neither
        // purchase is consumed.
        Game.await("SendToEngineSocialtoLua 132 0 Signature verification failed for sku bad (response: -1003)|1");
        Purchasing.buyByProductId("gem", "uid=7");
        act.onActivityResult(Purchasing.RC_REQUEST, Activity.RESULT_CANCELED, new Intent());
        assertTrue(Game.engine().contains("SendToEngineSocialtoLua 132 0 User canceled. (response: -1005)|1"));
        assertTrue(billing.consumed.isEmpty());
    }
}

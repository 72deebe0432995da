/*
 * Tests Store, the bridge between the engine and the billing client: connecting, listing products
 * with prices, buying, finishing and consuming purchases, and which engine calls each path sends.
 * setUp clears Store's static state and the billing client's records so nothing leaks between
 * tests, then launches the activity and adds two products priced in micros. Billing answers arrive
 * as posted work, so checks of sent("Store.") come after idle.
 */
package com.evrevel;

import static com.evrevel.DialogTest.idle;
import static com.evrevel.DialogTest.sent;
import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    ActivityController<Activity> controller;
    Activity a;

    @Before
    public void setUp() {
        Engine.reset();
        BillingClient.reset();
        // Store keeps its client, pending SKU or SKUs and continuation in static fields, which
        // outlive a test, so each is cleared here.
        Store.billingClient = null;
        Store.purchasingSku = null;
        Store.purchasingSkus.clear();
        Store.purchaseContinuation = 0;
        controller = Launch.launch();
        a = controller.get();
        BillingClient.addProduct("gem", "$1.99", 1990000, "USD");
        BillingClient.addProduct("gold", "1,23 €", 1234567, "EUR");
    }

    static String last() {
        List<String> s = sent("Store.");
        // The most recent Store entry; with none sent, get(-1) throws.
        return s.get(s.size() - 1);
    }

    static ProductDetails started() {
        Store.start();
        idle();
        Store.getProducts(1, new String[] {"gem"});
        idle();
        // Argument 1 of onGetProducts is the ProductDetails array, and its first element is gem.
        return ((ProductDetails[]) Engine.last("Store.onGetProducts")[1])[0];
    }

    static String succeeded(Purchase p) {
        // The empty last argument after the JSON is part of the reported entry.
        return "Store.purchaseSucceeded(gem, " + p.getPurchaseToken() + ", " + p.getOrderId() + ", " + p.getOriginalJson() + ", )";
    }

    @Test
    public void startReportsAnOwnedPurchaseOnce() {
        Purchase p = BillingClient.purchaseOutsideFlow(a, "gem");
        Store.start();
        idle();
        controller.pause().resume();
        idle();
        // The purchase is seen on start and checked again on resume, yet reported once.
        assertEquals(List.of(succeeded(p)), sent("Store."));
    }

    @Test
    public void getProductsGivesPricesInThousandths() {
        Store.start();
        idle();
        Store.getProducts(5, new String[] {"gem", "none", "gold"});
        idle();
        // The unknown "none" is dropped, and micros become thousandths rounded: 1990000 gives 1990
        // and 1234567 gives 1235.
        assertEquals(List.of("Store.onGetProducts(5, [ProductDetails, ProductDetails], [gem, gold], [$1.99, 1,23 €], [1990, 1235], [USD, EUR])"), sent("Store."));
    }

    @Test
    public void getProductsWhenNotConnectedFails() {
        // A client that is built but never connected makes getProducts report error 2.
        Store.billingClient = BillingClient.newBuilder(a).setListener((r, p) -> {}).build();
        Store.getProducts(6, new String[] {"gem"});
        idle();
        assertEquals(List.of("Store.onGetProductsError(6, 2)"), sent("Store."));
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        // Without payNextFlow the flow ends unpaid and is reported as cancelled.
        Store.purchase(7, started());
        idle();
        assertEquals("Store.onPurchaseCancelled(7)", last());
    }

    @Test
    public void paidPurchaseAnswersTheFlowOnly() throws Exception {
        ProductDetails gem = started();
        BillingClient.payNextFlow();
        Store.purchase(7, gem);
        idle();
        controller.pause().resume();
        idle();
        Object[] r = Engine.last("Store.onPurchase");
        JSONObject json = new JSONObject((String) r[3]);
        assertEquals(List.of(7L, json.getString("purchaseToken"), json.getString("orderId"), "gem"), List.of(r[0], r[1], r[2], json.getString("productId")));
        // Only onGetProducts and onPurchase were sent, so the later resume does not also report
        // the purchase as succeeded.
        assertEquals(2, sent("Store.").size());
    }

    @Test
    public void purchaseOfAnOwnedProductFailsAtOnce() {
        BillingClient.purchaseOutsideFlow(a, "gem");
        ProductDetails gem = started();
        Store.purchase(8, gem);
        // The error is sent at once and idling adds nothing after it.
        assertEquals("Store.onPurchaseError(8, 2)", last());
        idle();
        assertEquals("Store.onPurchaseError(8, 2)", last());
    }

    @Test
    public void finishPurchaseConsumesSoItCanBeBoughtAgain() {
        ProductDetails gem = started();
        BillingClient.payNextFlow();
        Store.purchase(1, gem);
        idle();
        Store.finish();
        // Finishing by token consumes the purchase, which is why the second flow for gem succeeds
        // with id 2.
        Store.finishPurchase((String) Engine.last("Store.onPurchase")[1]);
        idle();
        BillingClient.payNextFlow();
        Store.purchase(2, gem);
        idle();
        assertEquals(2L, Engine.last("Store.onPurchase")[0]);
    }

    @Test
    public void finishSkuLetsALaterPurchaseBeReportedAgain() {
        Purchase p = BillingClient.purchaseOutsideFlow(a, "gem");
        Store.start();
        idle();
        Store.finishPurchase(p.getPurchaseToken());
        // The second outside purchase of gem goes unreported while gem is still held; after
        // finishSku, the third one is reported.
        Store.finishPurchase(BillingClient.purchaseOutsideFlow(a, "gem").getPurchaseToken());
        idle();
        Store.finishSku("gem");
        Purchase again = BillingClient.purchaseOutsideFlow(a, "gem");
        idle();
        assertEquals(List.of(succeeded(p), succeeded(again)), sent("Store."));
    }

    @Test
    public void getNameIsPlay() {
        assertEquals("Play", Store.getName());
    }

    @Test
    public void stopLeavesAPendingFlowUnanswered() {
        ProductDetails gem = started();
        BillingClient.payNextFlow();
        Store.purchase(3, gem);
        // After stop, neither the paid flow's answer nor the outside gold purchase reaches the
        // engine; only onGetProducts remains.
        Store.stop();
        BillingClient.purchaseOutsideFlow(a, "gold");
        idle();
        assertEquals(1, sent("Store.").size());
    }
}

/*
 * Connects native code to Google Play Billing for one-time in-app products, using continuation IDs
 * that native code passes in and gets back with each result. start builds the shared static
 * billingClient with one update listener and connects; each successful setup, and each onResume
 * while connected, runs resumePurchases so owned purchases get reported. getProducts and purchase
 * start async requests whose listeners answer a continuation at most once by reading and then
 * zeroing the stored ID. Products other than the one being bought go through purchaseSucceeded,
 * deduplicated by purchasingSkus until finishSku; finishPurchase consumes a purchase by its token,
 * and finish clears the product being bought.
 */
package com.evrevel;

import static com.evrevel.Activity.instance;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Store
{
    public static final String       TAG            = "Store";
    /**
     * Null before start and after stop; onResume and the reconnect task check for null before
     * using it.
     */
    static       BillingClient       billingClient;
    /**
     * Product whose billing flow purchase launched last. The update listener sends a purchase of
     * this product to onPurchase with the pending continuation, and resumePurchases skips it,
     * until finish sets it back to null.
     */
    static       String              purchasingSku;
    /**
     * Products already reported through purchaseSucceeded. A false result from add stops repeat
     * reports, whether they come from the update listener or from resumePurchases. finishSku
     * removes a product once the engine has handled it, so a later purchase is reported again.
     */
    static       HashSet<String>     purchasingSkus = new HashSet<>();
    /**
     * Continuation of the purchase flow awaiting a result, or 0 when none is pending. Each handler
     * copies it and then zeroes it, so a second update cannot answer the same continuation twice.
     */
    static       long                purchaseContinuation;

    /**
     * Error codes passed to the native error callbacks: BILLING_UNAVAILABLE maps to UNAVAILABLE
     * and every other failing response code maps to UNKNOWN.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Error
    {
        int UNAVAILABLE = 1;
        int UNKNOWN     = 2;
    }
    
    /**
     * Re-queries owned purchases only while the client is connected, so purchases completed while
     * the app was paused are reported; purchasingSkus keeps already reported products from
     * repeating.
     */
    public static void onResume()
    {
        if (billingClient != null  &&  billingClient.isReady()) resumePurchases();
    }

    /**
     * Reads the CHANNEL entry of the application meta-data. When it is set the result is that
     * channel with a fixed prefix, for example channel "x" gives the prefix followed by "x"; when
     * it is absent, or the package lookup fails, the result is "Play".
     */
    public static String getName()
    {
        try
        {
            PackageManager   manager = instance.getPackageManager();
            ApplicationInfo  info    = manager.getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            Bundle           data    = info.metaData;
            String           channel = data.getString("CHANNEL");
            return (channel != null) ? "Flexion-"+channel : "Play";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "Play";
        }
    }

    /**
     * Runs resumePurchases when setup reports OK. On a disconnect it posts a retry to the main
     * looper after 500 ms, and the retry only reconnects while the client still exists and is
     * still DISCONNECTED, so after stop sets billingClient to null the retry does nothing.
     */
    static void startConnection()
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "onBillingSetupFinished responseCode: "+responseCode+".");
                if (responseCode == BillingClient.BillingResponseCode.OK) resumePurchases();
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                final int reconnectMilliseconds = 500;
                new Handler(Looper.getMainLooper()).postDelayed(() ->
                {
                    if (billingClient != null  &&  billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) startConnection();
                }, reconnectMilliseconds);
            }
        });
    }

    /**
     * Must run before any other method here that uses billingClient. The listener built here
     * receives every purchase update for the client and resolves purchaseContinuation.
     */
    static void start()
    {
        PurchasesUpdatedListener purchasesUpdatedListener = (BillingResult billingResult, List<Purchase> purchases) ->
        {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "onPurchasesUpdated responseCode: "+responseCode+".");
            switch (responseCode)
            {
                // Any other response code fails the pending purchase, if there is one;
                // BILLING_UNAVAILABLE becomes Error.UNAVAILABLE, anything else Error.UNKNOWN.
                default: 
                {
                    long continuationID = purchaseContinuation;
                    if (continuationID != 0)
                    {
                        purchaseContinuation = 0;
                        instance.m_blockSplashScreen = true;
                        Store.onPurchaseError(continuationID, (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) ? Error.UNAVAILABLE : Error.UNKNOWN);
                    }
                }
                break;
                case BillingClient.BillingResponseCode.OK:
                {
                    for (Purchase purchase : purchases)
                    {
                        // Only completed purchases of quantity 1 for exactly one product count;
                        // pending purchases and multi-product purchases are skipped here and by
                        // resumePurchases alike.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED  &&  purchase.getQuantity() == 1)
                        {
                            List<String> skus = purchase.getProducts();
                            if (skus.size() == 1)
                            {
                                String sku = skus.get(0);
                                // The product being bought answers the waiting continuation
                                // through onPurchase; zeroing the ID first means a second matching
                                // purchase in the same list is not reported again.
                                if (sku.equals(purchasingSku))
                                {
                                    long continuationID = purchaseContinuation;
                                    if (continuationID != 0)
                                    {
                                        purchaseContinuation = 0;
                                        instance.m_blockSplashScreen = true;
                                        Store.onPurchase(continuationID, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                                    }
                                }
                                else
                                {
                                    // A purchase of any other product is reported without a
                                    // continuation, once per product until finishSku removes it.
                                    if (purchasingSkus.add(sku)) Store.purchaseSucceeded(sku, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                                }
                            }
                        }
                    }
                    // The pending purchase was not among the updated purchases.
                    long continuationID = purchaseContinuation;
                    // Zero here when onPurchase already answered the continuation in the loop, so
                    // one purchase never gets both a success and an error.
                    if (continuationID != 0)
                    {
                        purchaseContinuation = 0;
                        instance.m_blockSplashScreen = true;
                        Store.onPurchaseError(continuationID, Error.UNKNOWN);
                    }
                }
                break;
                // A cancel reads and clears the continuation and reports the cancellation to
                // native code.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                {
                    instance.m_blockSplashScreen = true;
                    long continuationID = purchaseContinuation;
                    purchaseContinuation = 0;
                    Store.onPurchaseCancelled(continuationID);
                }
                break;
            }
        };
        billingClient = BillingClient.newBuilder(instance).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
        startConnection();
    }
    /**
     * Closes the connection and drops the client, which also stops the reconnect retry and
     * onResume; clearing purchaseContinuation means a purchase still pending gets no answer from
     * the update listener.
     */
    static void stop()
    {
        billingClient.endConnection();
        billingClient = null;
        purchaseContinuation = 0;
    }

    /**
     * Queries details for the given IDs as in-app products and answers the continuation with
     * either the product arrays or an error code.
     */
    static void getProducts(long continuationID, String[] productIDs)
    {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>(productIDs.length);
        for (String id : productIDs) products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener()
            {
                // Keeps the continuation in a listener field so the first response can zero it and
                // any later call of the same listener is ignored.
                long getProductsContinuation = continuationID;
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList)
                {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "onSkuDetailsResponse responseCode: "+responseCode+".");
                    long continuationID = getProductsContinuation;
                    if (continuationID != 0)
                    {
                        getProductsContinuation = 0;
                        if (responseCode == BillingClient.BillingResponseCode.OK)
                        {
                            // The five arrays run in parallel: index i in each describes the same
                            // product, in the order of the returned details list.
                            int             productCount    = productDetailsList.size();
                            ProductDetails  productDetails[] = new ProductDetails[productCount];
                            String          ids[];
                            String          priceStrs[];
                            long            priceUnits[];
                            String          priceCurrencyCodes[];
                            ids                 = new String[productCount];
                            priceStrs           = new String[productCount];
                            priceUnits          = new long[productCount];
                            priceCurrencyCodes  = new String[productCount];
                            for (int i = 0;  i < productCount;  i++)
                            {
                                ProductDetails                             details = productDetailsList.get(i);
                                ProductDetails.OneTimePurchaseOfferDetails offer   = details.getOneTimePurchaseOfferDetails();
                                productDetails    [i] = details;
                                ids               [i] = details.getProductId();
                                priceStrs         [i] = offer.getFormattedPrice();
                                // Converts micro-units to thousandths of the currency unit with
                                // rounding, for example 1,990,000 micros (1.99) gives 1990 and
                                // 990,500 micros gives 991.
                                priceUnits        [i] = Math.round((double)offer.getPriceAmountMicros() / 1000);
                                priceCurrencyCodes[i] = offer.getPriceCurrencyCode();
                            }
                            // The ProductDetails objects go back to native code too, so one can be
                            // handed to purchase later.
                            Store.onGetProducts(continuationID, productDetails, ids, priceStrs, priceUnits, priceCurrencyCodes);
                        }
                        else
                        {
                            Store.onGetProductsError(continuationID, (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) ? Error.UNAVAILABLE : Error.UNKNOWN);
                        }
                    }
                }
            });
    }

    /**
     * Sets purchasingSku before launching so the update listener can match the result to this
     * product. The continuation is stored only when the flow launched; a failed launch is answered
     * at once with an error, and the listener then finds no pending continuation.
     */
    static void purchase(long continuationID, ProductDetails details)
    {
        purchasingSku = details.getProductId();
        // The flow takes a list of product parameters; SingleList wraps the one product being
        // bought.
        BillingResult   result       = billingClient.launchBillingFlow(instance, BillingFlowParams.newBuilder().setProductDetailsParamsList(SingleList.create(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build());
        int             responseCode = result.getResponseCode();
        Log.d(TAG, "purchase responseCode: "+responseCode+".");
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            purchaseContinuation = continuationID;
        }
        else
        {
            Store.onPurchaseError(continuationID, (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) ? Error.UNAVAILABLE : Error.UNKNOWN);
        }
    }

    /**
     * Asks for all owned in-app purchases and reports each qualifying product other than
     * purchasingSku through purchaseSucceeded, at most once until finishSku removes it; the
     * product being bought is left to the update listener.
     */
    static void resumePurchases()
    {
        PurchasesResponseListener listener = (BillingResult billingResult, List<Purchase> purchases) ->
        {
            Log.d(TAG, "onBillingSetupFinished responseCode: "+billingResult.getResponseCode()+".");
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED  &&  purchase.getQuantity() == 1)
                {
                    List<String> skus = purchase.getProducts();
                    if (skus.size() == 1)
                    {
                        String sku  = skus.get(0);
                        if (!sku.equals(purchasingSku)  &&  purchasingSkus.add(sku)) Store.purchaseSucceeded(sku, purchase.getPurchaseToken(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature());
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);
    }

    /**
     * Lets a later purchase of the same product be reported through purchaseSucceeded again.
     */
    static void finishSku(String id)
    {
        purchasingSkus.remove(id);
    }
    /**
     * Consumes the purchase with this token so the product can be bought again; the result is only
     * logged and nothing is reported back to native code.
     */
    static void finishPurchase(String token)
    {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
            (BillingResult billingResult, String purchaseToken) ->
            {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "onConsumeResponse responseCode: "+responseCode+".");
            });
    }
    /**
     * After this, purchases of the previously bought product go through purchaseSucceeded instead
     * of onPurchase.
     */
    static void finish()
    {
        purchasingSku = null;
    }

    /**
     * Native callbacks. Continuation values come back unchanged from the calls that received them,
     * and the array arguments of onGetProducts are parallel by index.
     */
    static native void onGetProducts        (long continuation, ProductDetails[] products, String[] ids, String[] priceStrs, long[] priceUnits, String[] priceCurrencyCodes);
    static native void onGetProductsError   (long continuation, @Error int errorCode);
    static native void onPurchase           (long continuation, String token, String orderId, String info, String signature);
    static native void onPurchaseCancelled  (long continuation);
    static native void onPurchaseError      (long continuation, @Error int errorCode);
    static native void purchaseSucceeded    (String productID, String token, String orderId, String info, String signature);
}

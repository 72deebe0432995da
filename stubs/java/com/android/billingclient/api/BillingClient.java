// Stand-in for the Play Billing library: there is no server or Play Store here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Holds the store's catalogue (static, filled only by addProduct) and the buyer's owned purchases
 * (in the application's SharedPreferences, so each fresh app starts with nothing owned). Every
 * listener answer is posted to the main thread.
 */
public final class BillingClient
{
    public interface BillingResponseCode
    {
        int SERVICE_DISCONNECTED = -1;
        int OK                   = 0;
        int USER_CANCELED        = 1;
        int BILLING_UNAVAILABLE  = 3;
        int ITEM_UNAVAILABLE     = 4;
        int ITEM_ALREADY_OWNED   = 7;
        int ITEM_NOT_OWNED       = 8;
    }

    public interface ConnectionState
    {
        int DISCONNECTED = 0;
        int CONNECTED    = 2;
        int CLOSED       = 3;
    }

    public interface ProductType
    {
        /**
         * Only INAPP is defined here, whereas the library also has SUBS, so the subscription flows
         * of the library cannot be tried against this stub.
         */
        String INAPP = "inapp";
    }

    private static final String                      PREFERENCES = "billing_standin";
    private static final String                      OWNED       = "owned";
    private static final Map<String, ProductDetails> catalogue   = new LinkedHashMap<>();
    private static final List<BillingClient>         clients     = new ArrayList<>();
    private static final Random                      random      = new Random();
    private static       boolean                     payNext;

    private final Context                  context;
    private final PurchasesUpdatedListener listener;
    private       int                      state = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener)
    {
        this.context  = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context.getApplicationContext()); }

    public static final class Builder
    {
        private final Context            context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }
        /**
         * Does nothing here, unlike the library, whose build() throws unless this was called.
         */
        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            if (listener == null) throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            BillingClient client = new BillingClient(context, listener);
            clients.add(client);
            return client;
        }
    }

    // Test hooks.

    /** Puts a one-time product in the catalogue, replacing any with the same id. */
    public static void addProduct(String id, String formattedPrice, long priceMicros, String currencyCode)
    {
        catalogue.put(id, new ProductDetails(id, formattedPrice, priceMicros, currencyCode));
    }

    /** Makes the next billing flow that launches with OK end in a payment instead of a cancel. */
    public static void payNextFlow() { payNext = true; }

    /**
     * A purchase completing outside any flow (a pending one, a restored one): it becomes owned and
     * is reported with OK to every connected client.
     */
    public static Purchase purchaseOutsideFlow(Context context, String productId)
    {
        Purchase purchase = addPurchase(context.getApplicationContext(), productId);
        for (BillingClient client : clients)
        {
            if (client.isReady()) client.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return purchase;
    }

    /** Empties the catalogue, clears payNextFlow and closes every live client. Owned purchases stay. */
    public static void reset()
    {
        catalogue.clear();
        payNext = false;
        for (BillingClient client : clients) client.state = ConnectionState.CLOSED;
        clients.clear();
    }

    // Client API.

    public void startConnection(BillingClientStateListener listener)
    {
        // A closed client is never answered again.
        if (state == ConnectionState.CLOSED) return;
        // The library passes through CONNECTING and calls back only once Play's service is bound;
        // here the state is CONNECTED before the answer is posted, so isReady is already true, and
        // onBillingServiceDisconnected is never called.
        state = ConnectionState.CONNECTED;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }
    public int getConnectionState() { return state; }

    public void endConnection()
    {
        state = ConnectionState.CLOSED;
        clients.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        List<ProductDetails> found = new ArrayList<>();
        if (isReady())
        {
            for (QueryProductDetailsParams.Product product : params.products)
            {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null  &&  ProductType.INAPP.equals(product.productType)) found.add(details);
            }
        }
        int responseCode = isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onProductDetailsResponse(new BillingResult(responseCode), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!isReady()) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!catalogue.containsKey(productId)) return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        for (Purchase purchase : owned(context))
        {
            if (purchase.getProducts().contains(productId)) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        // The library shows Play's purchase screen at this point; here no screen appears, and the
        // flow ends in a cancel unless payNextFlow was called before it.
        boolean pays = payNext;
        payNext = false;
        // The buyer pays in the Play UI, so a paid purchase becomes owned even if this client is
        // closed meanwhile; only the report is dropped then.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            Purchase purchase = pays ? addPurchase(context, productId) : null;
            if (state == ConnectionState.CLOSED) return;
            if (purchase != null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            else                  listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> purchases    = new ArrayList<>();
        int            responseCode = isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        // Every owned purchase here is INAPP.
        if (isReady()  &&  ProductType.INAPP.equals(params.productType)) purchases = owned(context);
        List<Purchase> answer = purchases;
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(responseCode), answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        int responseCode = isReady() ? consume(context, params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onConsumeResponse(new BillingResult(responseCode), params.purchaseToken));
    }

    // Internals.

    /** Posts an answer to the main thread, dropping it if the client is closed by then. */
    private void post(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (state != ConnectionState.CLOSED) answer.run();
        });
    }

    private static int consume(Context context, String token)
    {
        List<Purchase> owned = owned(context);
        for (Iterator<Purchase> i = owned.iterator();  i.hasNext(); )
        {
            if (i.next().getPurchaseToken().equals(token))
            {
                i.remove();
                save(context, owned);
                return BillingResponseCode.OK;
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    private static Purchase addPurchase(Context context, String productId)
    {
        String orderId = String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
        try
        {
            JSONObject json = new JSONObject()
                .put("orderId",       orderId)
                .put("packageName",   context.getPackageName())
                .put("productId",     productId)
                .put("purchaseTime",  System.currentTimeMillis())
                .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("quantity",      1);
            // The signature is empty here, whereas Play signs each purchase's JSON, so an app that
            // verifies signatures rejects these purchases.
            Purchase       purchase = new Purchase(json.toString(), "");
            List<Purchase> owned    = owned(context);
            owned.add(purchase);
            save(context, owned);
            return purchase;
        }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static SharedPreferences preferences(Context context) { return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); }

    /** The owned purchases, stored as a JSON array of their original JSON strings, in purchase order. */
    private static List<Purchase> owned(Context context)
    {
        List<Purchase> owned = new ArrayList<>();
        try
        {
            JSONArray stored = new JSONArray(preferences(context).getString(OWNED, "[]"));
            for (int i = 0;  i < stored.length();  i++) owned.add(new Purchase(stored.getString(i), ""));
        }
        catch (JSONException e) { throw new IllegalStateException(e); }
        return owned;
    }

    private static void save(Context context, List<Purchase> owned)
    {
        JSONArray stored = new JSONArray();
        for (Purchase purchase : owned) stored.put(purchase.getOriginalJson());
        preferences(context).edit().putString(OWNED, stored.toString()).apply();
    }
}

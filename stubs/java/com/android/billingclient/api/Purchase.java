// Stand-in for the Play Billing library: there is no server or Play Store here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase is its original JSON. Every getter reads that JSON, so a purchase reloaded from
 * storage is the same as the one first reported.
 */
public final class Purchase
{
    public interface PurchaseState
    {
        int PURCHASED = 1;
    }

    private final String     originalJson;
    private final String     signature;
    private final JSONObject json;

    Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature    = signature;
        this.json         = new JSONObject(originalJson);
    }

    public int getPurchaseState() { return json.optInt("purchaseState"); }
    public int getQuantity() { return json.optInt("quantity", 1); }
    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getOrderId() { return json.optString("orderId"); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
}

// Stand-in for the Play Billing library: there is no server or Play Store here.
package com.android.billingclient.api;

/**
 * A one-time (INAPP) product of the stand-in's catalogue.
 */
public final class ProductDetails
{
    /**
     * Unlike the library's ProductDetails, this one has no name, title, description or product
     * type.
     */
    private final String                      productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
    {
        this.productId = productId;
        this.offer     = new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode);
    }

    public String getProductId() { return productId; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;
        private final long   priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
        {
            this.formattedPrice    = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public long getPriceAmountMicros() { return priceAmountMicros; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }
}

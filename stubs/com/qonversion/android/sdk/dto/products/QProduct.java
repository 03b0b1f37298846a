// Stand-in for the Qonversion SDK's product.
package com.qonversion.android.sdk.dto.products;

public class QProduct {
    private final String prettyPrice;

    public QProduct(String prettyPrice) {
        this.prettyPrice = prettyPrice;
    }

    public String getPrettyPrice() {
        return prettyPrice;
    }
}

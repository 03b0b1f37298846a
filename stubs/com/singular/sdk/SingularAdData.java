// Stand-in for the Singular SDK's ad revenue record.
package com.singular.sdk;

public class SingularAdData {
    final String network;
    final String currency;
    final double revenue;

    public SingularAdData(String network, String currency, double revenue) {
        this.network = network;
        this.currency = currency;
        this.revenue = revenue;
    }
}

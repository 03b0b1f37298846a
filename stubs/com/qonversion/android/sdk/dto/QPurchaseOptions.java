// Stand-in for the Qonversion SDK's purchase options: the offer to buy, or none.
package com.qonversion.android.sdk.dto;

public class QPurchaseOptions {
    private final String offerId;

    private QPurchaseOptions(String offerId) {
        this.offerId = offerId;
    }

    public String getOfferId() {
        return offerId;
    }

    public static class Builder {
        private String offerId;

        public Builder setOfferId(String offerId) {
            this.offerId = offerId;
            return this;
        }

        public Builder removeOffer() {
            offerId = null;
            return this;
        }

        public QPurchaseOptions build() {
            return new QPurchaseOptions(offerId);
        }
    }
}

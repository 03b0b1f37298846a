// Stand-in for the Qonversion SDK's entitlement.
package com.qonversion.android.sdk.dto.entitlements;

import java.util.Date;

public class QEntitlement {
    private final String productId;
    private final boolean active;
    private final QEntitlementRenewState renewState;
    private final Date expirationDate;

    public QEntitlement(String productId, boolean active, QEntitlementRenewState renewState, Date expirationDate) {
        this.productId = productId;
        this.active = active;
        this.renewState = renewState;
        this.expirationDate = expirationDate;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isActive() {
        return active;
    }

    public QEntitlementRenewState getRenewState() {
        return renewState;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}

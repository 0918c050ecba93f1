// Stand-in for the Android Market's in-app billing service (billing API v2), which only the Market app provides and
// which cannot be had here. It answers unpaid: billing is reported supported, a purchase request is refused as not
// paid (no checkout, no purchase ever reported), a restore finds no purchase, and nothing is ever broadcast back.
package com.android.vending.billing;

import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub {

    /** The service every binding without a Market gets. */
    static final MarketBillingService UNPAID = new MarketBillingService();

    /** Response codes of billing API v2. */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private long requestId = 0;

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        String method = request.getString("BILLING_REQUEST");
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
        } else if ("REQUEST_PURCHASE".equals(method)) {
            // No checkout here: the purchase is not paid.
            response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            response.putLong("REQUEST_ID", ++requestId);
        } else if ("RESTORE_TRANSACTIONS".equals(method)
                || "GET_PURCHASE_INFORMATION".equals(method)
                || "CONFIRM_NOTIFICATIONS".equals(method)) {
            // Nothing was ever bought, so there is nothing to tell.
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putLong("REQUEST_ID", ++requestId);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return response;
    }
}

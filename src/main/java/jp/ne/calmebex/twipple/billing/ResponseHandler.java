/*
 * Keeps one static observer slot that screens fill with register and clear with unregister, and
 * forwards each billing result from BillingService to whatever observer is there. Every method is
 * synchronized on the class, so a register or unregister waits until any delivery in progress has
 * finished.
 */
package jp.ne.calmebex.twipple.billing;

import android.app.PendingIntent;
import android.content.Intent;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * Hands the billing results that BillingService receives on to the one registered observer.
 * Results that arrive while no observer is registered are only logged.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";
    private static PurchaseObserver sPurchaseObserver;

    /**
     * A later register replaces the earlier observer, which then receives nothing more.
     */
    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /** Only the observer that is registered is removed; another one stays registered. */
    public static synchronized void unregister(PurchaseObserver observer) {
        // E.g. screen A registers, then B registers, then A unregisters: B stays registered.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver == null) {
            MyLog.d(TAG, "UI is not running");
            return;
        }
        // Runs on the calling thread, not through the handler: the checkout page is started
        // directly from the observer's activity.
        sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload) {
        if (sPurchaseObserver == null) {
            MyLog.d(TAG, "no observer for " + productId + " " + purchaseState);
            return;
        }
        // purchaseResponse receives no quantity, so every state change is passed on with quantity
        // 1.
        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
    }

    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}

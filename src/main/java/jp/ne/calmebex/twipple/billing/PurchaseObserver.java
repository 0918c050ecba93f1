package jp.ne.calmebex.twipple.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * Receives the results of billing requests for one screen. ResponseHandler hands them on;
 * purchase state changes are posted to the screen's handler, so they run on its thread.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /** Called with the Market's answer to BillingService.checkBillingSupported(). */
    public abstract void onBillingSupported(boolean supported);

    /** Called when the Market reports a new state of a purchase. */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload);

    /** Called with the Market's response code to a purchase request. */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /** Called with the Market's response code to a restore request. */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /** Opens the Market's checkout page from the screen. */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            MyLog.e(TAG, "error starting activity " + e.getLocalizedMessage());
        }
    }

    /** Posts a purchase state change to the screen's handler. */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}

/*
 * Receives in-app billing callbacks through the PurchaseObserver base class and, when an item
 * reaches the PURCHASED state, hands its item ID to whichever screen registered itself through the
 * setters. At most one screen is notified per purchase, chosen in a fixed order: design list,
 * design table, agree page, then restore purchases. Every purchase-state change and
 * purchase-request response is turned into a log line first. A screen must be registered before
 * the purchase callback arrives, or the completed purchase reaches no screen.
 */
package jp.ne.calmebex.twipple.billing;

import android.app.Activity;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.widget.AdapterView;

import jp.ne.calmebex.twipple.AgreePageActivity;
import jp.ne.calmebex.twipple.setting.DesignSelectListActivity;
import jp.ne.calmebex.twipple.setting.DesignSelectTableActivity;
import jp.ne.calmebex.twipple.setting.RestoreInAppPurchasesActivity;

public class BillingPurchaseObserver extends PurchaseObserver {
    private static final String TAG = "Billing";
    /**
     * Each target field stays null until its setter is called; null means that screen is not
     * waiting for a purchase result.
     */
    private DesignSelectListActivity designSelectListActivity = null;
    private DesignSelectTableActivity designSelectTableActivity = null;
    private AgreePageActivity agreePageActivity = null;
    private RestoreInAppPurchasesActivity restoreInAppPurchasesActivity = null;
    
    public BillingPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
    }
    
    public DesignSelectListActivity getDesignSelectListActivity() {
        return designSelectListActivity;
    }
    
    public void setDesignSelectListActivity(final DesignSelectListActivity _designSelectListActivity) {
        this.designSelectListActivity = _designSelectListActivity;
    }
    
    public DesignSelectTableActivity getDesignSelectTableActivity() {
        return designSelectTableActivity;
    }
    
    public void setDesignSelectTableActivity(final DesignSelectTableActivity _designSelectTableActivity) {
        this.designSelectTableActivity = _designSelectTableActivity;
    }

    public AgreePageActivity getAgreePageActivity() {
        return agreePageActivity;
    }

    public void setAgreePageActivity(final AgreePageActivity _agreePageActivity) {
        this.agreePageActivity = _agreePageActivity;
    }

    public RestoreInAppPurchasesActivity getRestoreInAppPurchasesActivity() {
        return restoreInAppPurchasesActivity;
    }

    public void setRestoreInAppPurchasesActivity(final RestoreInAppPurchasesActivity _restoreInAppPurchasesActivity) {
        this.restoreInAppPurchasesActivity = _restoreInAppPurchasesActivity;
    }


    @Override
    public void onBillingSupported(boolean supported) {
    }
    
    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
            String developerPayload) {
        // With no payload the log text is just the state's string form; with payload "p1" it
        // becomes the state, a newline, a tab, then "p1".
        if (developerPayload == null) {
            logProductActivity(itemId, purchaseState.toString());
        } else {
            logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
        }
        
        // Only the PURCHASED state completes a purchase; every other state is logged and nothing
        // more.
        if (purchaseState == Consts.PurchaseState.PURCHASED) { // 成功
            // The else-if chain stops at the first registered screen, so if both the list and
            // table screens are set, only the list screen gets completePurchase.
            if (designSelectListActivity != null) {
                designSelectListActivity.completePurchase(itemId);
            } else if (designSelectTableActivity != null) {
                designSelectTableActivity.completePurchase(itemId);
            } else if (agreePageActivity != null) {
                agreePageActivity.completePurchase(itemId);
            } else if (restoreInAppPurchasesActivity != null) {
                restoreInAppPurchasesActivity.completePurchase(itemId);
            }
        }
    }
    
    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        // Only the response code chooses the log text; no screen is told about the request outcome
        // here.
        if (responseCode == Consts.ResponseCode.RESULT_OK) { // 成功
            logProductActivity(request.mProductId, "sending purchase request");
        } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            logProductActivity(request.mProductId, "dismissed purchase dialog");
        } else {
            logProductActivity(request.mProductId, "request purchase returned " + responseCode);
        }
    }
    
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        if (responseCode == Consts.ResponseCode.RESULT_OK) {
        }
    }
    
    // 組み立てたログは表示先がないため破棄される
    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
    }
    
    /**
     * Builds one line with the product ID in bold, e.g. product "item1" and activity "sending
     * purchase request" give a bold "item1" followed by ": sending purchase request".
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }
    
    public void onNothingSelected(AdapterView<?> parent) {
        
    }
}

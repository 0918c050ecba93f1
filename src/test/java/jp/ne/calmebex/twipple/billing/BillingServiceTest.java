/*
 * Both tests open RestoreInAppPurchasesActivity, confirm its dialog, then run by hand the service
 * intents queued for BillingService, because Robolectric records started services instead of
 * running them. In the first test nothing is bound in place of the billing service, so the
 * "design" preferences stay empty. The second registers PayingMarket for the com.android.vending
 * component. Its RESTORE_TRANSACTIONS answer broadcasts a purchase-state change for design_night,
 * after which the app has stored that flag.
 */
package jp.ne.calmebex.twipple.billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.ne.calmebex.twipple.setting.RestoreInAppPurchasesActivity;

/**
 * Purchases through the app's billing client: the Market stand-in never pays; only a Market that this
 * test puts in its place reports a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void restoreFindsNoPurchaseOnTheUnpaidMarket() {
        // The restore screen finishes itself once the dialog is confirmed.
        assertTrue(confirmRestore().isFinishing());
        runBillingCommands();
        // An empty map means no product of any kind was recorded.
        assertTrue(app.getSharedPreferences("design", 0).getAll().isEmpty());
    }

    @Test
    public void aPurchaseIsCompletedWhenTheMarketIsPaid() {
        // Robolectric returns PayingMarket's binder when the app binds a service under this
        // ComponentName; the class part PayingMarket serves only as the key.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "PayingMarket"), new PayingMarket());
        confirmRestore();
        runBillingCommands();
        assertTrue(app.getSharedPreferences("design", 0).getBoolean("design_night", false));
    }

    private RestoreInAppPurchasesActivity confirmRestore() {
        RestoreInAppPurchasesActivity a = Robolectric.buildActivity(RestoreInAppPurchasesActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Runs the commands BillingReceiver handed to BillingService, as the system would start it. */
    private void runBillingCommands() {
        ShadowLooper.idleMainLooper();
        Intent command;
        // The loop drains the queue. Running one command may queue more, so the looper is idled
        // after each one before the next is taken.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue but not run.
            if (command.getComponent() != null
                    && BillingService.class.getName().equals(command.getComponent().getClassName())) {
                // startCommand is called with flags 0 and start id 1, as a first start by the
                // system would have.
                Robolectric.buildService(BillingService.class, command).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Builds the broadcast that reports a purchase: signed data whose JSON holds the given nonce
     * and one order for productId with purchaseState 0, plus an empty signature.
     */
    static Intent purchaseStateChanged(long nonce, String productId) throws Exception {
        JSONObject order = new JSONObject().put("packageName", "jp.ne.calmebex.twipple")
                .put("productId", productId).put("purchaseState", 0).put("purchaseTime", 1L);
        JSONObject data = new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order));
        return new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                .putExtra(Consts.INAPP_SIGNED_DATA, data.toString()).putExtra(Consts.INAPP_SIGNATURE, "");
    }

    /** A Market that has taken the payment for "design_night": a restore reports it. */
    class PayingMarket extends IMarketBillingService.Stub {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle response = new Bundle();
            // Every request is answered with response code 0 and request id 7.
            response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
            response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, 7L);
            if ("RESTORE_TRANSACTIONS".equals(request.getString(Consts.BILLING_REQUEST_METHOD))) {
                try {
                    // The request's own nonce is echoed back in the broadcast. Any exception from
                    // building the JSON fails the test as an AssertionError.
                    app.sendBroadcast(purchaseStateChanged(request.getLong(Consts.BILLING_REQUEST_NONCE), "design_night"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return response;
        }
    }
}

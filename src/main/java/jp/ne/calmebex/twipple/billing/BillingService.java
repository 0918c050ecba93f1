/*
 * Talks to the Market's billing service through its AIDL binder. Each request is an inner
 * BillingRequest object: it runs at once if the binder is connected, otherwise it is queued and
 * run in order once the bind connects. Requests that wait for an asynchronous answer are stored by
 * request id in a static map. The RESPONSE_CODE broadcast, relayed by BillingReceiver to
 * handleCommand, removes the request from that map and reports the code. Purchase notifications
 * follow a fixed chain: a notify id starts GET_PURCHASE_INFORMATION, the returned purchase data is
 * parsed and passed to ResponseHandler, and the ids are then confirmed with CONFIRM_NOTIFICATIONS.
 */
package jp.ne.calmebex.twipple.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * The app's client of the Market in-app billing service (API version 2). A screen makes one with
 * the no-argument constructor and setContext; each request binds the Market's service when
 * needed and runs once it is connected. The Market's later broadcasts arrive through
 * BillingReceiver as commands to this service. Results go to ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";

    /** Requests sent to the Market and waiting for their response code, by request id. */
    private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * One SecureRandom shared by all instances supplies the nonces for RESTORE_TRANSACTIONS and
     * GET_PURCHASE_INFORMATION.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The binder to the Market's service. It is null until onServiceConnected, and null again
     * after a disconnect, unbind or RemoteException; runIfConnected tests exactly this.
     */
    private IMarketBillingService mService;
    /**
     * Requests waiting for the bind to finish, in the order they were made; each instance has its
     * own queue, drained by runPendingRequests.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /**
     * One request to the Market. It runs at once when the service is connected, otherwise after
     * the bind.
     */
    abstract class BillingRequest {
        /**
         * The id the Market returned for this request, or negative when no answer is awaited; set
         * by runIfConnected.
         */
        protected long mRequestId;

        /** Returns false only when the Market's service cannot be bound. */
        public boolean runRequest() {
            // If the binder is absent or has just failed, a bind is started and the request is
            // queued until onServiceConnected.
            if (runIfConnected()) {
                return true;
            }
            if (bindToMarketBillingService()) {
                // Queued only when bindService returned true; if it returned false, the caller
                // gets false and nothing is kept.
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        public boolean runIfConnected() {
            if (mService != null) {
                try {
                    mRequestId = run();
                    // Only ids of 0 or more are stored, so a request whose run returns -1, such as
                    // CHECK_BILLING_SUPPORTED or one refused with a non-OK code, waits for no
                    // broadcast.
                    if (mRequestId >= 0) {
                        // Locked because the map is static and also read by checkResponseCode,
                        // which may run in the instance started by BillingReceiver.
                        synchronized (sSentRequests) {
                            sSentRequests.put(mRequestId, this);
                        }
                    }
                    return true;
                } catch (RemoteException e) {
                    MyLog.e(TAG, "remote billing service crashed " + e.getLocalizedMessage());
                    // Dropping the binder makes this return false, so runRequest goes on to bind
                    // again and queue the request.
                    mService = null;
                }
            }
            return false;
        }

        /** Sends the request and returns its request id, or a negative value when none is awaited. */
        protected abstract long run() throws RemoteException;

        /**
         * Does nothing by default; only purchase and restore requests pass their code on to
         * ResponseHandler.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        /**
         * Every request carries the method name, API version 2 and this app's package name.
         */
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        /**
         * Reports a response code that is not RESULT_OK at once: no broadcast follows it.
         * Returns the request id to wait for, or the invalid id.
         */
        protected long awaitResponse(Bundle response) {
            // A missing code reads as RESULT_ERROR, and Consts.ResponseCode.valueOf also maps any
            // out-of-range number to RESULT_ERROR.
            Consts.ResponseCode code = Consts.ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
            // E.g. a RESULT_USER_CANCELED (1) reply is reported at once and -1 is returned, so the
            // request is never put in the sent map.
            if (code != Consts.ResponseCode.RESULT_OK) {
                responseCodeReceived(code);
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // On RESULT_OK the Market's request id is returned; if the bundle lacks it, -1 again
            // means nothing is awaited.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /** Asks whether the Market supports in-app billing; the answer goes to onBillingSupported. */
    class CheckBillingSupported extends BillingRequest {
        @Override
        protected long run() throws RemoteException {
            // Answered synchronously: the code in the returned bundle is the whole result, so no
            // request id is kept.
            Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
            int code = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            // Only RESULT_OK counts as supported, so a missing code, read as RESULT_ERROR, means
            // unsupported.
            ResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK.ordinal());
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /** Asks the Market to buy one product; the Market's checkout page is opened from the screen. */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            // The payload key is left out rather than sent as null.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            long requestId = awaitResponse(response);
            // A negative id means awaitResponse has already reported a non-OK code, so no checkout
            // page is opened.
            if (requestId < 0) {
                return requestId;
            }
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (pendingIntent != null) {
                // The checkout page opens at once. The response code arrives later through
                // checkResponseCode, and the purchase itself arrives as a purchase state change.
                ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            }
            return requestId;
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** Asks the Market for every purchase of this app; they come back as purchase state changes. */
    public class RestoreTransactions extends BillingRequest {
        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong(Consts.BILLING_REQUEST_NONCE, generateNonce());
            return awaitResponse(mService.sendBillingRequest(request));
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** Asks the Market for the purchase data of the notifications it sent. */
    class GetPurchaseInformation extends BillingRequest {
        private final String[] mNotifyIds;

        public GetPurchaseInformation(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(Consts.BILLING_REQUEST_NONCE, generateNonce());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return awaitResponse(mService.sendBillingRequest(request));
        }
    }

    /** Tells the Market that the purchase data of these notifications was received. */
    class ConfirmNotifications extends BillingRequest {
        private final String[] mNotifyIds;

        public ConfirmNotifications(String[] notifyIds) {
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            return awaitResponse(mService.sendBillingRequest(request));
        }
    }

    /**
     * Public no-argument constructor, which Android needs to create the service; screens also use
     * it and then call setContext.
     */
    public BillingService() {
        super();
    }

    public void setContext(Context context) {
        // Gives an instance made by hand a base context, so that getPackageName, bindService and
        // unbindService work; call it before any request.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored. START_NOT_STICKY means the system does not recreate the
        // service after killing it unless new commands arrive.
        if (intent != null) {
            handleCommand(intent);
        }
        return START_NOT_STICKY;
    }

    /** Runs a command that BillingReceiver made from a Market broadcast. */
    void handleCommand(Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            // Each notify broadcast gets its own GET_PURCHASE_INFORMATION request holding one id.
            String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
            new GetPurchaseInformation(new String[] { notifyId }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            // A missing extra gives null, which purchaseStateChanged ignores.
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // The defaults -1 and RESULT_ERROR match the ones BillingReceiver uses, so a missing
            // id finds no request.
            checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
                    Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                            Consts.ResponseCode.RESULT_ERROR.ordinal())));
        }
    }

    private boolean bindToMarketBillingService() {
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE_NAME);
            // BIND_AUTO_CREATE creates the Market's service if needed; the connection arrives
            // later in onServiceConnected, not here.
            if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            MyLog.e(TAG, "could not bind to the Market billing service");
        } catch (SecurityException e) {
            MyLog.e(TAG, "security exception: " + e.getLocalizedMessage());
        }
        return false;
    }

    public boolean checkBillingSupported() {
        // Each of these returns false only when the request could not run now and no bind could be
        // started; true does not mean the Market has answered.
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    private static long generateNonce() {
        return RANDOM.nextLong();
    }

    /** Reads the purchase data the Market sent. Orders that name another package change nothing. */
    private void purchaseStateChanged(String signedData) {
        // No data does nothing. JSON without an orders array reports and confirms nothing, because
        // count stays 0.
        if (signedData == null) {
            return;
        }
        List<String> notifyIds = new ArrayList<String>();
        try {
            JSONObject json = new JSONObject(signedData);
            JSONArray orders = json.optJSONArray("orders");
            int count = (orders == null) ? 0 : orders.length();
            for (int i = 0; i < count; i++) {
                JSONObject order = orders.getJSONObject(i);
                // An order without packageName is skipped too, since optString then never equals
                // the app's package name.
                if (!getPackageName().equals(order.optString("packageName"))) {
                    continue;
                }
                // The id is collected before purchaseResponse is called. If a later field is
                // missing, the JSONException aborts the whole batch, and none of the collected ids
                // are confirmed.
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                // purchaseState goes through Consts.PurchaseState.valueOf, which reads unknown
                // numbers as CANCELED. productId and purchaseState are required; purchaseTime
                // defaults to 0, and a missing payload becomes null.
                ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optLong("purchaseTime"),
                        order.has("developerPayload") ? order.getString("developerPayload") : null);
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "bad purchase data: " + e.getLocalizedMessage());
            return;
        }
        // Confirmed only after every order was handed on, in one request for all collected ids.
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        BillingRequest request;
        synchronized (sSentRequests) {
            // remove rather than get, so a response code reaches its request at most once, and a
            // repeated broadcast with the same id finds nothing. Because the map is static, this
            // works even in the instance started by BillingReceiver, which did not send the
            // request.
            request = sSentRequests.remove(requestId);
        }
        if (request != null) {
            request.responseCodeReceived(responseCode);
        }
    }

    private void runPendingRequests() {
        BillingRequest request;
        // peek before remove keeps a request queued until it has actually run. On failure the
        // binder is gone, so a new bind is started and the remaining requests wait for the next
        // onServiceConnected.
        while ((request = mPendingRequests.peek()) != null) {
            if (request.runIfConnected()) {
                mPendingRequests.remove();
            } else {
                bindToMarketBillingService();
                return;
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The queue is drained as soon as the binder arrives, in the order the requests were made.
        mService = IMarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Queued requests stay queued and run at the next connection.
        mService = null;
    }

    public void unbind() {
        try {
            // Clearing the binder afterwards makes the next request bind again.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // The service was never bound.
        }
        mService = null;
    }
}

/*
 * Turns each of the three Market billing broadcasts into an explicit Intent for BillingService,
 * copying over the extras it carries, and starts the service with that Intent. Any other action is
 * logged and dropped.
 */
package jp.ne.calmebex.twipple.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * Receives the Market's billing broadcasts and hands each on to BillingService as a command.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String TAG = "BillingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent command;
        if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            command = new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED);
            command.putExtra(Consts.INAPP_SIGNED_DATA, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            command.putExtra(Consts.INAPP_SIGNATURE, intent.getStringExtra(Consts.INAPP_SIGNATURE));
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            // A notify broadcast carries only a notification id, so it becomes a command to fetch
            // that notification's purchase information.
            command = new Intent(Consts.ACTION_GET_PURCHASE_INFORMATION);
            command.putExtra(Consts.NOTIFICATION_ID, intent.getStringExtra(Consts.NOTIFICATION_ID));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            command = new Intent(Consts.ACTION_RESPONSE_CODE);
            // The defaults keep the command well formed when extras are missing: request id -1
            // matches no sent request, because only ids of 0 or more are stored, and a missing
            // code becomes RESULT_ERROR.
            command.putExtra(Consts.INAPP_REQUEST_ID, intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
            command.putExtra(Consts.INAPP_RESPONSE_CODE,
                    intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            MyLog.d(TAG, "unexpected action: " + action);
            return;
        }
        // The explicit class makes the command reach BillingService whatever its action string is.
        command.setClass(context, BillingService.class);
        context.startService(command);
    }
}

/*
 * Asks the user to confirm restoring in-app purchases. On OK it builds a BillingPurchaseObserver
 * and a BillingService, registers the observer with ResponseHandler, requests restoreTransactions,
 * and then closes. Cancel just closes. completePurchase marks an item id as owned in the private
 * "design" preferences.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.billing.BillingPurchaseObserver;
import jp.ne.calmebex.twipple.billing.BillingService;
import jp.ne.calmebex.twipple.billing.ResponseHandler;
import jp.ne.calmebex.twipple.common.TrackingUtil;

public class RestoreInAppPurchasesActivity extends Activity {
	private Handler mHandler;
	private BillingService mBillingService;
	private BillingPurchaseObserver mPurchaseObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	  // The no-title feature is requested before the window is set up, as Android requires.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  super.onCreate(savedInstanceState);

	  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	  alertDialogBuilder.setMessage(getString(R.string.restore_app_in_purchases_confirm));
	  alertDialogBuilder.setPositiveButton(getString(R.string.option_button_ok), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	      // Billing objects are created only after OK, so cancelling never touches the billing
	      // service.
	      mHandler = new Handler();
	      mPurchaseObserver = new BillingPurchaseObserver(RestoreInAppPurchasesActivity.this, mHandler);
	      // The observer keeps a reference to this activity.
	      mPurchaseObserver.setRestoreInAppPurchasesActivity( RestoreInAppPurchasesActivity.this);
	      mBillingService = new BillingService();
	      mBillingService.setContext(RestoreInAppPurchasesActivity.this);
	      // The observer is registered before the restore request is issued, so it is in place for
	      // the responses.
	      ResponseHandler.register(mPurchaseObserver);
	      mBillingService.restoreTransactions();

	      // The activity closes right after issuing the request.
	      finish();
	   }
	  });

	  alertDialogBuilder.setNegativeButton(getString(R.string.option_button_cansel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
			  finish();
		  }
	  });

	  AlertDialog alert = alertDialogBuilder.create();
	  alert.show();

	}

	@Override
	protected void onStart() {
		// Records a view event on every start, before the superclass runs.
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	public void completePurchase(String itemID){
	  SharedPreferences sp = getSharedPreferences("design", MODE_PRIVATE);
	  boolean ret = sp.getBoolean(itemID, false);
	  // The write happens only when the item is not already true. Repeat calls with the same id
	  // change nothing, and no path here ever sets an item back to false.
	  if (ret == false) {
	    SharedPreferences.Editor e=sp.edit();
	    e.putBoolean(itemID, true);
	    e.commit();
	  }
	}


}

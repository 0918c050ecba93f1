/*
 * Entry screen that either forwards to the main timeline or shows the login agreement page.
 * onCreate picks a login URL by pro or free build. When the "twipple" preferences are empty, it
 * forwards to TwippleMainActivity if launched with exactly that URL and otherwise builds the
 * agreement page. In every case it then sets up billing and asks to restore transactions.
 * completePurchase records a bought product ID in the "design" preferences, and the observer gets
 * this activity through setAgreePageActivity.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.ne.calmebex.twipple.billing.BillingPurchaseObserver;
import jp.ne.calmebex.twipple.billing.BillingService;
import jp.ne.calmebex.twipple.billing.ResponseHandler;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleSharepres;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * ログイン方法選択画面
 */
public class AgreePageActivity extends Activity {

	/**
	 * Set in onCreate before any use, and compared by exact string with the launching Intent's
	 * data.
	 */
	public String loginUrl;
    
	private SharedPreferences sp;
	TextView txtlimit;
	private boolean neverShow = false;

    private Handler mHandler;
    /**
     * 課金レスポンス用のオブジェクト
     */
    private BillingPurchaseObserver mPurchaseObserver;
    /**
     * 課金サービスオブジェクト
     */
    private BillingService mBillingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AgreePageTheme);
		super.onCreate(savedInstanceState);
		
		if (TwippleUtils.isPro(this)) {
			loginUrl = "twipplepro:///login";
		} else {
			loginUrl = "twipple:///login";
		}

		sp = getSharedPreferences("twipple", MODE_PRIVATE);
		
		// The screen acts only when no key at all is stored. With any stored value, neither branch
		// runs and no content view is set here.
		if (sp==null||sp.getAll().size()==0) {
			// アカウントが登録されていない場合は遷移先に応じた処理をする
	        Uri uri = getIntent().getData();
	        if (uri != null && uri.toString().equals(loginUrl)) {
	            // ホーム画面へ遷移
	            startHomeTimeLine();
	        } else {
	            // 遷移先が指定されていない場合は同意画面を表示する
	            showAgreementPage();
	        }
		}
		
        // Runs after both branches, even when startHomeTimeLine has already called finish.
        mHandler = new Handler();
        mPurchaseObserver = new BillingPurchaseObserver(this, mHandler);
        mPurchaseObserver.setAgreePageActivity(this);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mPurchaseObserver);
        mBillingService.restoreTransactions();
	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		MyLog.d("Twipple" , "AgreePageActivity on Restart. neverShow:" + neverShow);
		super.onRestart();
		// Set by startHomeTimeLine. If this instance is restarted after launching the timeline,
		// the whole application is exited instead.
		if(neverShow){
			((MyApplication)getApplication()).exitApplication(this);
		}
	}

	/**
	 * ホーム画面へ遷移する
	 */
	private void startHomeTimeLine() {
		neverShow = true;
		MyLog.d("Twipple" , "set neverShow:" + neverShow);
		MyLog.d("Twipple" , "startHomeTimeLine");
		Intent intent = new Intent(getApplication(), TwippleMainActivity.class);
		// Only a URI read grant flag is set and no task flags, so the timeline starts in the
		// current task, and this activity finishes right after.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
		MyLog.d("Twipple" , "start TimelineHomeActivity, and finish(AgreePageActivity)");
		finish();
	}

	/**
	 * ログイン同意画面を表示する。
	 */
	private void showAgreementPage() {
		setContentView(R.layout.agree_page);
		    	
        //メッセージの上限個数取得
        txtlimit = (TextView) this.findViewById(R.id.txtlimit);
        // Anonymous subclass: showMsg gets the fetched limit text as HTML and, when it is not
        // null, renders it into txtlimit with links set up by LinkMaker.
        GetMsgUpperLimit t = new GetMsgUpperLimit(this){
			@Override
			protected void showMsg(String s) {
				if(s != null){
					txtlimit.setText(Html.fromHtml(s));
					LinkMaker.fixTextView(AgreePageActivity.this, txtlimit);
				}
			}
        };
        // From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool executor
        // lets this fetch run alongside other tasks. Older versions take the plain execute path.
        if (Build.VERSION.SDK_INT >= 11) {
	        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
        else {
        	t.execute(new Void[0]);
        }
        
        Button agreePageLoginButton = (Button)findViewById(R.id.agreePageLoginButton);
        
        agreePageLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(loginUrl));
                startActivity(intent);
            }
        });
        
        ImageView imageView = (ImageView)findViewById(R.id.agreePageBg);
        
        if (TwippleUtils.isPro(this)) {
        	imageView.setImageResource(R.drawable.welcome_pro);
        }else{
        	imageView.setImageResource(R.drawable.welcome);
        }
        
        // equals needs an exact match, so only a default locale of exactly "ja" or "ja_JP" gets
        // the Japanese button art. Every other locale gets the English art.
        if (Locale.getDefault().equals(Locale.JAPANESE) ||
        	Locale.getDefault().equals(Locale.JAPAN)) {
        	agreePageLoginButton.setBackgroundResource(R.drawable.agree_button_selector_ja);
        } else {
        	agreePageLoginButton.setBackgroundResource(R.drawable.agree_button_selector_en);
        }
        
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.welcome);
		Log.d("Agree", "org width=" + bmp.getWidth() + ",height="
				+ bmp.getHeight());

		// zoome is bitmap pixels per screen pixel across the width. Example: a 480x800 bitmap on a
		// 720x1280 display gives zoome 0.667 and a shown height of 1200. The margin is then
		// (1280-1200)/2 = 40, so the button's top margin drops by 40 and its bottom margin grows
		// by 40.
		float zoome = bmp.getWidth() / (float) disp.getWidth();

		if (disp.getHeight() > bmp.getHeight() / zoome) {
			// 空くマージンの量
			float margin = (disp.getHeight() - bmp.getHeight() / zoome) / 2;

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) agreePageLoginButton
					.getLayoutParams();

			// top/bottom それぞれにmarginを追加する
			params.setMargins(params.leftMargin, params.topMargin - (int) margin,
					params.rightMargin, params.bottomMargin + (int) margin);

		}

		
		if (Locale.getDefault().equals(Locale.JAPANESE) || 
			Locale.getDefault().equals(Locale.JAPAN)) {
		}

		Date in = new Date();
		SimpleDateFormat out = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		// First-boot tracking and StartupDialogTask run only when UpdateMessageUtils says the
		// welcome message is due.
		if(UpdateMessageUtils.isShowDialog(this, UpdateMessageUtils.UPDATE_MESSAGE_TYPE.WELCOME)){

			/**
			 * 初回起動日時が未記録の場合は記録する。
			 */
			SharedPreferences splocal = getSharedPreferences("tracking" , Context.MODE_PRIVATE);
			String firstBootYmd = splocal.getString("first_boot","");
			// An empty value means not yet recorded, so the NewInstall event fires once until this
			// preference is cleared. Both the event and the stored value use the same captured
			// Date.
			if(firstBootYmd.length() == 0){
				String ymd = out.format(in);
				TrackingUtil.trackEvent(this, "NewInstall", "FirstBoot",ymd);
				SharedPreferences.Editor e = splocal.edit();
				e.putString("first_boot",out.format(in));
				e.commit();
			}
			Log.d("AgreePageActivity" , "StartupDialogTask execute");
	        if (Build.VERSION.SDK_INT >= 11) {
	        	StartupDialogTask task = new StartupDialogTask(this,UpdateMessageUtils.UPDATE_MESSAGE_TYPE.WELCOME);
		        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UpdateMessageUtils.getAccessUrl(this, UpdateMessageUtils.UPDATE_MESSAGE_TYPE.WELCOME));
			}
	        else {
	        	StartupDialogTask task = new StartupDialogTask(this,UpdateMessageUtils.UPDATE_MESSAGE_TYPE.WELCOME);
	        	task.execute(UpdateMessageUtils.getAccessUrl(this, UpdateMessageUtils.UPDATE_MESSAGE_TYPE.WELCOME));
	        }
		}
		// Kept apart from the "tracking" value: this first boot time is written whether or not the
		// welcome message is due.
		if(TwippleSharepres.getInstance(this).getFirstBootTime().length() == 0){
			TwippleSharepres.getInstance(this).setFirstBootTime(out.format(in));
		}
	}

	@Override
	protected void onStop() {
		// Finishing whenever the screen stops being visible removes it from the back stack, so
		// returning to the app does not show it again.
		finish();
		super.onStop();
	}

	/**
	 * 購入済みの商品を記録する
	 * @param productId 商品ID
	 */
    public void completePurchase(String productId) {
		SharedPreferences designSP = getSharedPreferences("design", MODE_PRIVATE);
		
		// Writes only when the flag is not already true, so recording the same ID again does
		// nothing. commit writes synchronously.
		if (!designSP.getBoolean(productId, false)) {
			SharedPreferences.Editor editor = designSP.edit();
			editor.putBoolean(productId, true);
			editor.commit();
		}
    }
}

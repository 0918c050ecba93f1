/*
 * Offers two reward-offer screens, one per button, each from a reward SDK. Both click handlers
 * build an Intent to that SDK's promotion Activity and attach a media ID and a per-user identifier
 * made from the logged-in account ID. The Intent is handed to LinkMaker.showExternalLinkDialog
 * rather than started directly.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import net.adways.appdriver.sdk.AppDriverFactory;
import net.talveren.reward.sdk.GreeRewardFactory;

public class GetFullFeaturedVersion extends Activity {
	
	/** twipple pro URL */
	public static final String TWIPPLE_PRO_URL =
			"market://details?id=jp.ne.calmebex.twipple_pro";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_block);
		
		findViewById(R.id.adBlockButton1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logged-in account's numeric ID is read on every click, so after an account
				// switch the new account gets its own identifier.
				long loginUserId=TwitterHelper.getInstance().getId(GetFullFeaturedVersion.this);
				
				// 媒体ID
				int mediaId =getResources().getInteger(R.integer.appdriver_reward_mediaid);
				// ユーザーID
				String identifier = "APPDRIV_" + loginUserId + "_android";
				// AppDriverのActivityにIntentで媒体IDとユーザーIDを渡す
				Intent i = new Intent(GetFullFeaturedVersion.this, AppDriverFactory.getPromotionClass(GetFullFeaturedVersion.this));
				i.putExtra("MEDIA_ID", mediaId);
				i.putExtra("IDENTIFIER", identifier);
				
				LinkMaker.showExternalLinkDialog(GetFullFeaturedVersion.this, null, i);
				
				MyLog.d("Twipple", "media_id> " + mediaId + " identifier> " + identifier);
			}
		});
		
		findViewById(R.id.adBlockButton2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long loginUserId=TwitterHelper.getInstance().getId(GetFullFeaturedVersion.this);
				
				// 媒体ID
				int mediaId =Integer.valueOf(getString(R.string.gree_reward_mediaid));
				// ユーザーID
				String identifier = "GREE_" + loginUserId + "_android";
				// GREE RewardのActivityにIntentで媒体IDとユーザーIDを渡す
				Intent i = new Intent(GetFullFeaturedVersion.this, GreeRewardFactory.getPromotionClass(GetFullFeaturedVersion.this));
				i.putExtra("MEDIA_ID", mediaId);
				i.putExtra("IDENTIFIER", identifier);
				
				LinkMaker.showExternalLinkDialog(GetFullFeaturedVersion.this, null, i);
				
				MyLog.d("Twipple", "media_id> " + mediaId + " identifier> " + identifier);
			}
		});
	}
}

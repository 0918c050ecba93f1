/*
 * An abstract FragmentActivity base that puts an AdMob banner into the layout's R.id.adwhirl frame
 * and passes lifecycle events to an optional action menu. The banner is built only when the
 * ad-block check is off, the subclass returns a non-null mediation ID and Google Play services
 * report SUCCESS. The menu is created lazily on the first menuButtonClick. Pause, configuration
 * change, destroy and back press reach the menu only once it exists. onDestroy releases customView
 * when it is a YJAdView, then the AdMob view.
 */
package jp.ne.calmebex.twipple.advertisement;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import jp.co.weltalin.android.ads.YJAdView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleActionMenu;

public abstract class AdActivity extends FragmentActivity {

    /**
     * Null until the first menuButtonClick (or until a subclass sets it), so every forwarding
     * method checks for null first.
     */
    protected TwippleActionMenu mActionMenu;

    private LinearLayout adFrame;
    /**
     * onDestroy destroys this view only when it is a YJAdView, and then always clears the
     * reference.
     */
    protected View customView;
    /**
     * Stays null unless prepareAdvertisement passes all of its checks; onDestroy destroys it only
     * when it is set.
     */
    protected AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A null return turns the banner off in prepareAdvertisement; no other use of the value is
     * made here.
     */
    public abstract String getMedietionID();

    /**
     * Toggles the menu: the first call creates it and shows it, and each later call flips it
     * between shown and hidden.
     */
    public void menuButtonClick() {
        if (mActionMenu == null) {
            mActionMenu = new TwippleActionMenu(this);
        }
        if (mActionMenu.isShowing()) {
            mActionMenu.hide();
        } else {
            mActionMenu.show();
        }
    }

    /**
     * The content view must already contain R.id.adwhirl, otherwise adFrame is null and addView
     * throws. Each call that passes the checks creates and adds a new AdView and replaces the
     * adView field.
     */
    public void prepareAdvertisement() {
        if (!TwippleUtils.isAdBlock(this) && getMedietionID() != null) {
            float density = getResources().getDisplayMetrics().density;
            int height = (int) (Integer.valueOf(getString(R.string.adwhirl_frame_height)) * density);
            adFrame = (LinearLayout) this.findViewById(R.id.adwhirl);
            // AdMob用広告設定
            // ####### Google Mobile AdMob #######
            // 広告表示をする前に、Google Play services が使えるかチェック
            int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AdActivity.this);
            // 使えない場合は「何もしない」
            if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            } else {
                adView = new AdView(this);
                String adUnitId;
                // Locale.equals needs an exact match with ja_JP, so a plain "ja" locale, or ja_JP
                // with a variant, gets the English ad unit key.
                if (Locale.getDefault().equals(Locale.JAPAN)) {
                    adUnitId = getString(R.string.adwhirl_tweet_detail_jp_key);
                } else {
                    adUnitId = getString(R.string.adwhirl_tweet_detail_en_key);
                }
                Log.d("AdFragment", "adUnitId:" + adUnitId);
                // 広告ユニットを格納
                adView.setAdUnitId(adUnitId);
                // 広告のサイズを指定
                adView.setAdSize(AdSize.BANNER);
                // Add the AdView to the view hierarchy. The view will have no
                // size until the ad is loaded.
                adFrame.addView(adView);
                // Create an ad request. Check logcat output for the hashed device
                // ID to
                // get test ads on a physical device.
                AdRequest.Builder adRequest = new AdRequest.Builder();
                // Only the emulator is registered, so emulators get test ads and physical devices
                // get live ones.
                adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                // 広告リクエストを格納して、読み込みを開始
                adView.loadAd(adRequest.build());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mActionMenu != null) {
            mActionMenu.onPause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mActionMenu != null) {
            mActionMenu.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The menu is destroyed before the ad views are. customView is cleared whatever its type.
     */
    @Override
    protected void onDestroy() {
        MyLog.d("Twipple", getClass().getSimpleName() + " onDestoy start.");
        super.onDestroy();
        if (mActionMenu != null) {
            mActionMenu.onDestroy();
        }

        if (customView instanceof YJAdView) {
            ((YJAdView) customView).destroy();
        }
        customView = null;

        if(adView != null){
            adView.destroy();
        }

    }

    /**
     * While the menu is showing, back only hides it; the default back behaviour runs on a later
     * press, once the menu is hidden.
     */
    @Override
    public void onBackPressed() {
        if (mActionMenu != null && mActionMenu.isShowing()) {
            mActionMenu.hide();
        } else {
            super.onBackPressed();
        }
    }

}

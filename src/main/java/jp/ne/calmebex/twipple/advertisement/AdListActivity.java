/*
 * The ListActivity version of the ad base: it sets up the same AdMob banner, with the frame1 ad
 * unit keys, and also saves and restores the list's scroll position in SharedPreferences. Position
 * keys join the Twitter user id with ids supplied by the subclass. getKey picks the "timeline"
 * file when it returns null, and the "tmp" file with key-suffixed entries when it doesn't.
 * Pressing back while the action menu is open restores the saved position, then hides the menu.
 * savePositionBeforeActionMenu is the entry point that records the position before the menu opens.
 */
package jp.ne.calmebex.twipple.advertisement;

import android.app.Activity;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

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
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.menu.TwippleActionMenu;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

public abstract class AdListActivity extends ListActivity {

    protected TwippleActionMenu mActionMenu;

    private LinearLayout adFrame;
    protected View customView;
    protected AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returning null disables the banner in prepareAdvertisement.
     */
    public abstract String getMedietionID();

    /**
     * Same gating and setup as the FragmentActivity version, but it uses the frame1 keys. Each
     * successful call adds another AdView and replaces the field.
     */
    public void prepareAdvertisement() {
        if (!TwippleUtils.isAdBlock(this) && getMedietionID() != null) {
            float density = getResources().getDisplayMetrics().density;
            int height = (int) (Integer.valueOf(getString(R.string.adwhirl_frame_height)) * density);
            adFrame = (LinearLayout) this.findViewById(R.id.adwhirl);
            // AdMob用広告設定
            // ####### Google Mobile AdMob #######
            // 広告表示をする前に、Google Play services が使えるかチェック
            int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AdListActivity.this);
            // 使えない場合は「何もしない」
            if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            } else {
                adView = new AdView(this);
                String adUnitId;
                // Only an exact ja_JP default locale picks the Japanese key; every other locale
                // gets the English one.
                if (Locale.getDefault().equals(Locale.JAPAN)) {
                    adUnitId = getString(R.string.adwhirl_frame1_jp_key);
                } else {
                    adUnitId = getString(R.string.adwhirl_frame1_en_key);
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
                adRequest.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                // 広告リクエストを格納して、読み込みを開始
                adView.loadAd(adRequest.build());
            }
        }
    }

    @Override
    protected void onResume() {
        // Reinitialises the shared action data with this activity on every resume, before the
        // superclass resume runs.
        ActionDataStore.getInstance().initData(this);
        super.onResume();
    }

    /**
     * This is not an override of onConfigurationChanged, so the menu hears about a configuration
     * change only when a caller invokes this method.
     */
    public void onMenuConfigurationChanged(Configuration newConfig) {
        if (mActionMenu != null) {
            mActionMenu.onConfigurationChanged(newConfig);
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
     * Only the key code is tested, not the action. The back key's DOWN event therefore hides an
     * open menu and is consumed, and the matching UP then goes to the superclass because the menu
     * is already hidden.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mActionMenu != null && mActionMenu.isShowing()) {
                // The position is restored before hiding, so the list is back at its saved row
                // when the menu closes.
                resumePosition();
                mActionMenu.hide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Joined to the user id to form the key for the first visible row.
     */
    protected abstract String getListViewTopPositionSpId();

    /**
     * Joined to the user id to form the key for that row's top offset in pixels.
     */
    protected abstract String getListItemTopPositionSpId();

    /**
     * Example: user id 12345 and id "tl_pos" give the key "12345_tl_pos" in the "timeline" file.
     * With getKey() returning "abc" it becomes "12345_tl_pos_abc" in the "tmp" file.
     */
    protected void savePosition(int newPos, int newTop) {
        // リストの位置を保存
        long uid = TwitterHelper.getInstance().getId(this);
        String viewPosId = uid + "_" + getListViewTopPositionSpId();
        String itemPosId = uid + "_" + getListItemTopPositionSpId();
        ListView v = getListView();
        // String concatenation never yields null, so only a missing ListView or an empty list (no
        // child at index 0) skips the save.
        if (viewPosId != null && itemPosId != null && v != null && v.getChildAt(0) != null) {
            String key = getKey();
            // タイムラインか、個別のユーザかキーで分ける
            if (key == null) {
                SharedPreferences sp = getApplicationContext().getSharedPreferences("timeline", Activity.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                // 位置を保存
                e.putInt(viewPosId, newPos);
                e.putInt(itemPosId, newTop);
                // commit writes synchronously on the calling thread.
                e.commit();
            } else {
                viewPosId += "_" + key;
                itemPosId += "_" + key;
                SharedPreferences sp = getApplicationContext().getSharedPreferences("tmp", Activity.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                // 位置を保存
                e.putInt(viewPosId, newPos);
                e.putInt(itemPosId, newTop);
                e.commit();
            }
            // Logs the list's current position, which may differ from the newPos/newTop values
            // that were stored.
            MyLog.d("Twipple", "savePosition: POS=" + v.getFirstVisiblePosition() + ", Y=" + v.getChildAt(0).getTop());
        }
    }

    /**
     * Reads the keys written by savePosition. A key that was never saved reads as 0, which scrolls
     * to the top.
     */
    public void resumePosition() {
        // 前画面に戻る時に位置を復帰
        ListView lv = getListView();
        long uid = TwitterHelper.getInstance().getId(this);
        String viewPosId = uid + "_" + getListViewTopPositionSpId();
        String itemPosId = uid + "_" + getListItemTopPositionSpId();
        // 保存してある位置を呼び出す
        SharedPreferences sp;
        if (getKey() == null) {
            sp = getApplicationContext().getSharedPreferences("timeline", Activity.MODE_PRIVATE);
        } else {
            viewPosId += "_" + getKey();
            itemPosId += "_" + getKey();
            // タイムラインか、個別のユーザかキーで分ける
            sp = getApplicationContext().getSharedPreferences("tmp", Activity.MODE_PRIVATE);
        }
        int viewPos = sp.getInt(viewPosId, 0);
        int itemPos = sp.getInt(itemPosId, 0);

        // If the list view carries the tagkey_added_header_update tag, a saved (0, 0) becomes row
        // 1. If the tag is absent, a saved row 1 becomes row 0. The pixel offset is kept as saved
        // in both cases.
        if (viewPos == 0 && itemPos == 0 && lv.getTag(R.string.tagkey_added_header_update) != null) {
            viewPos = 1;
        } else if (viewPos == 1 && lv.getTag(R.string.tagkey_added_header_update) == null) {
            viewPos = 0;
        }
        // Logs the stored values, not the adjusted viewPos.
        MyLog.d("Twipple", "resumePosition: POS=" + sp.getInt(viewPosId, 0) + ", Y=" + sp.getInt(itemPosId, 0));
        // itemPos is applied as the pixel distance from the list's top edge to the selected row.
        getListView().setSelectionFromTop(viewPos, itemPos);
    }

    public void savePositionBeforeActionMenu() {
        // 復帰用にListViewの位置を保存
        int oldPos = getListView().getFirstVisiblePosition();
        // On an empty list getChildAt(0) is null, so this throws before savePosition's own check
        // can run.
        int oldTop = getListView().getChildAt(0).getTop();
        savePosition(oldPos, oldTop);
    }

    /**
     * Null selects the shared "timeline" store. Any other value selects "tmp" and is appended to
     * both position keys.
     */
    protected abstract String getKey();

}

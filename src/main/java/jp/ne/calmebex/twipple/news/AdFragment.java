/*
 * Base fragment that puts a banner ad into the R.id.adwhirl frame of a given parent view and frees
 * ad views when the fragment is destroyed. Subclasses supply getMedietionID. prepareAdvertisement
 * does nothing when TwippleUtils.isAdBlock is true or that id is null, and otherwise picks an ad
 * unit key by locale and starts loading.
 */
package jp.ne.calmebex.twipple.news;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import jp.co.weltalin.android.ads.YJAdView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;

/**
 *
 *
 * 広告表示基底Fragmentクラス
 *
 */
public abstract class AdFragment extends Fragment {
	
	/** AdViewのフレーム */
	private LinearLayout adFrame;
	
	/** 広告ビュー */
	protected AdView adView;
	
	/** 広告カスタムビュー */
	protected View customView;
	
	/**
	 * 広告ビュー準備.
	 * 
	 * @param parentView 親ビュー
	 */
	public void prepareAdvertisement(View parentView) {
		if(TwippleUtils.isAdBlock(getActivity()))
			return;
		
		// Only the null check on this value matters here; the ad unit id comes from string
		// resources below.
		if(getMedietionID() == null) {
			return;
		}

		int adviewHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.adwhirl_frame_height);
		
		adFrame = (LinearLayout)parentView.findViewById(R.id.adwhirl);
		
	    adView = new AdView(getActivity());
	    
	    String adUnitId;
	    // Locale.equals compares language, country and variant, so only ja_JP matches; plain "ja"
	    // or ja with another country gets the English key.
	    if(Locale.getDefault().equals(Locale.JAPAN)){
	    	adUnitId = getString(R.string.adwhirl_frame3_jp_key);//日本語設定時
	    }else{
	    	adUnitId = getString(R.string.adwhirl_frame3_en_key);//日本語以外
	    }
	    Log.d("AdFragment", "adUnitId:" + adUnitId);
		adView.setAdUnitId(adUnitId);
	    adView.setAdSize(AdSize.BANNER);
	    // The emulator is registered as a test device, so ads requested there are test ads.
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adFrame.addView(adView);

		adView.setAdListener(new AdListener() {
		});
		adView.loadAd(adRequest);
	}
	
	/**
	 * 広告ID取得.
	 * 
	 * @return 広告ID
	 */
	public abstract String getMedietionID();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//広告カスタムビューが生きてたら開放。
		if(customView instanceof YJAdView) 
			((YJAdView) customView).destroy();
		// Cleared after destroy so the fragment no longer holds the released view.
		customView = null;
		
		//広告のViewが生きてたら開放
		if(adView != null)
			adView.destroy();
	}
}

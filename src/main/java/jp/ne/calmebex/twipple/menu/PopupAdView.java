/*
 * Base for an overlay inflated from screen_container with a header, a content area and an ad
 * frame, which subclasses fill through the add*View methods. The overlay starts hidden. The first
 * show calls the subclass's preShow and attaches the root to the activity's content; later shows
 * and hides only toggle its visibility. On TimelineListActivity and TimelineSearchActivity, hide
 * detaches the root instead, and isShowing reports attachment. prepareAdvertisement places a
 * banner in the ad frame only when ads are not blocked and a subclass supplies an ad unit id, and
 * onDestroy releases it.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import jp.co.weltalin.android.ads.YJAdView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;

public abstract class PopupAdView {
	
    protected ViewGroup vContent;
    /**
     * True while vRoot is a child of the activity's content; show sets it, and only removeMenuView
     * clears it.
     */
    protected boolean isAttachToActivity = false;
    protected Activity mActivity;
    protected LayoutInflater mLayoutInflater;
    
    private View customView;
    private AdView adView;
    
    protected LinearLayout vRoot;
    private ViewGroup vHeader;
    private LinearLayout adFrame;
                   
    
    public PopupAdView(Activity activity) {
        mActivity = activity;
        mLayoutInflater
                = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs during construction, so vHeader, vContent and adFrame exist before any subclass
        // constructor body uses them.
        initView();
    }
    
    private void initView() {
        // Inflated with no parent, so the root stays detached until show.
        vRoot = (LinearLayout) mLayoutInflater.inflate(R.layout.screen_container, null);
            
        vHeader = (ViewGroup) vRoot.findViewById(R.id.layout_header);
        vContent = (ViewGroup) vRoot.findViewById(R.id.layout_content);
        adFrame = (LinearLayout) vRoot.findViewById(R.id.adwhirl);
        
        // Hidden until show; on hosts other than the list and search timelines it then stays
        // attached, and only its visibility changes.
        vRoot.setVisibility(View.GONE);
    }
    
    public void addHeaderView(View child) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addHeaderView(child,params);
    }
            
    public void addHeaderView(View child,ViewGroup.LayoutParams params) {
        vHeader.addView(child,params);
    }
            
    public void addContentView(View child) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(child,params);
    }
    
    public void addContentView(View child,ViewGroup.LayoutParams params) {
        vContent.addView(child, params);
    }
    
    public boolean isShowing() {
        // On these two hosts hide detaches the root, so attachment means showing; elsewhere the
        // root stays attached and visibility decides.
        if ( (mActivity instanceof TimelineListActivity) || (mActivity instanceof TimelineSearchActivity)) {
            return isAttachToActivity;
        }
        
        return vRoot.getVisibility() == View.VISIBLE;
    }
    
    public void show() {
        // preShow runs once per attachment, before the root is added, so margins it sets are in
        // place on first layout.
        if (isAttachToActivity == false) {
            preShow();
            mActivity.addContentView(vRoot,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            isAttachToActivity = true;
        }
        
        if (vRoot.getVisibility() != View.VISIBLE) {
            vRoot.setVisibility(View.VISIBLE);
        }
    }
    
    private void removeMenuView() {
        if (isAttachToActivity) {
            // Looks for vRoot among the direct children of android.R.id.content, where
            // addContentView placed it; the flag is cleared only when it is found.
            ViewGroup vg = (ViewGroup) mActivity.findViewById(android.R.id.content);
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v == vRoot) {
                    vg.removeView(vRoot);
                    isAttachToActivity = false;
                    break;
                }
            }
        }
    }
    
    public void hide() {
        if ( (mActivity instanceof TimelineListActivity) || (mActivity instanceof TimelineSearchActivity)) {
            removeMenuView();
            return ;
        }
        
        if (isAttachToActivity) {
            if (vRoot.getVisibility() != View.GONE) {
                vRoot.setVisibility(View.GONE);
            }
        }
    }
    
    protected abstract void preShow();
    
    /**
     * Arguments come in top, left, right, bottom order and are reordered for setMargins; the cast
     * needs the header's parent to be a LinearLayout.
     */
    protected void setMarginHeader(int top, int left, int right, int bottom) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vHeader.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        vHeader.setLayoutParams(lp);
    }
    
    protected void setMarginContent(int top, int left, int right, int bottom) {
        // Replaces the content's layout parameters with wrap-content ones, dropping whatever size
        // it had before.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                       LinearLayout.LayoutParams.WRAP_CONTENT,
                                       LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(left, top, right, bottom);
        vContent.setLayoutParams(lp);
    }
    
    /**
     * Same argument order as the other margin setters; the frame keeps its existing params and
     * only their margins change.
     */
    protected void setMarginFooter(int top, int left, int right, int bottom) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adFrame.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        adFrame.setLayoutParams(lp);
    }                
    
    /**
     * To use own ads ID, override this method
     * 
     *
     */
    protected String getMedietionID() {
        // The default null turns ads off, because prepareAdvertisement stops when no id is
        // returned.
        return null;
    }
    
    public void prepareAdvertisement() {
    	// 広告ブロック時は表示しない
		if(TwippleUtils.isAdBlock(mActivity)){
			return;
		}

        if (getMedietionID() == null) {
        	 return;
        }
       
        float density = mActivity.getResources()
                                   .getDisplayMetrics()
                                   .density;
        
        // adwhirl_frame_height is a string scaled by screen density; for example, 50 at density
        // 2.0 gives 100 pixels. A non-integer string throws NumberFormatException.
        int adWhirlFrameHeight = (int)((float)Integer.valueOf(
                mActivity.getResources().getString(R.string.adwhirl_frame_height))
                                       *density);

        adView = new AdView(mActivity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getMedietionID());
        adView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    adWhirlFrameHeight));
        // The emulator is registered as a test device, so runs on an emulator receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
									        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
									        .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        adFrame.addView(adView);
        adView.setAdListener(new AdListener() {
        } );
    }
    public void onDestroy() {
        // There is nothing to release when prepareAdvertisement returned before creating a banner.
        if (adView != null) {
            destroyAd();
        }
    }
    

    private void destroyAd() {
        if (customView instanceof YJAdView) {
            ((YJAdView) customView).destroy();
        } 
        customView = null;
            if (adView != null) {
            adView.destroy();
        }
    }
}

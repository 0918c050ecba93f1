/*
 * A single shared store holds the action menu items and the listeners that are told when one
 * changes. initData must run first because it creates both lists, fills the items through
 * ActionMenuCreator and then sets the login user's name and icon. Each update method finds the
 * first item with a given ID, changes it in place and calls notifyData with its index and event 0.
 * Item clicks are passed on to the same ActionMenuCreator.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

public class ActionDataStore
{
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static ActionDataStore INSTANCE = null;
	
	public Activity mActivity;
	private List<ActionMenuItem> mDatas;
	private List<ActionMenuChangeListener> mObservers;

	// メニューの生成処理を行うクラス
	private ActionMenuCreator mActionMenuCreator = new ActionMenuCreator();
	
	private ActionDataStore(){};
	
	/**
	 * Each call makes new lists, so observers registered before it are dropped and must register
	 * again.
	 */
	public void initData(Activity activity){
		mObservers = new ArrayList<ActionMenuChangeListener>();
		mDatas = new ArrayList<ActionMenuItem>();
		mActivity = activity;
		
		mActionMenuCreator.createTimelineActionMenu(mActivity, mDatas);
		
		updateActionMenuProfileItem(activity);
	}

	/**
	 * アクションボタンのプロフィール情報を更新する
	 * @param activity
	 */
	public void updateActionMenuProfileItem(Activity activity) {
		// Without a screen name or a cached user, the title and icon stay as the creator made
		// them.
		String loginUserName = TwitterHelper.getInstance().getScreenName(activity);
		// Without a screen name or a cached user, the title and icon stay as created.
		if (loginUserName != null) {

			UserBean loginUser = Dao.getInstance(activity).getUserInfo(loginUserName);
			if (loginUser == null) return;

			//ログイン中ユーザの名前と画像でプロフ画面情報を更新する
			getInstance().updateActionMenuItemTitle(17, loginUser.getName());
			String imageUrl = TwitterHelper.getInstance().getImageUrl(loginUser.getImageUrl(), ProfileImageSize.BIGGER);
    		// Only an image already in the cache is used; nothing is downloaded here, and
    		// otherwise the bundled noimage picture is shown.
    		if (ImageUtil.isExistCacheProfileImageFile(activity, imageUrl) == true) {
    			try {
        			getInstance().updateActionMenuItemIcon(activity, 17, ImageUtil.getImage(activity, imageUrl));
	    		} catch (Exception e) {
	    			// If the cached file can't be read, the same noimage fallback as the else
	    			// branch is used.
	    			InputStream is = activity.getResources().openRawResource(R.drawable.noimage);
	    			Bitmap image0 = BitmapFactory.decodeStream(is);
	    			try { is.close(); } catch (IOException ioe) { }
	    			getInstance().updateActionMenuItemIcon(activity, 17, image0);
	    			e.printStackTrace();
	    		}
    		}else{
    			InputStream is = activity.getResources().openRawResource(R.drawable.noimage);
    			Bitmap image0 = BitmapFactory.decodeStream(is);
    			try { is.close(); } catch (IOException ioe) { }
    			getInstance().updateActionMenuItemIcon(activity, 17, image0);
    		}
		}
	}
	
	public static ActionDataStore getInstance(){
	
		if(INSTANCE == null)
			INSTANCE = new ActionDataStore();
		return INSTANCE;
	}
	
	/**
	 * Returns the live list, not a copy; it is null until initData has run.
	 */
	public List<ActionMenuItem> getDatas(){
		return mDatas;
	}

	/**
	 * 指定したIDのメニューのバッジ値を数を更新する
	 * @param id
	 * @param badgeNumber
	 */
	public void updateBadgeNumber(int id, int badgeNumber) {

		// Only the first item with a matching ID is changed; with no match nothing changes and no
		// observer is told.
		int numMenu = mDatas.size();
		for (int i = 0; i < numMenu; i++) {
			if (mDatas.get(i).getId() == id) {
				ActionMenuItem newItem = mDatas.get(i);
				newItem.setBadgeNumber(badgeNumber);
				mDatas.set(i, newItem);
				// Observers get the item's index, the changed item and event 0.
				notifyData(i, newItem, 0);
				break;
			}
		}
	}
	
	/**
	 * 指定したIDのメニューのアイコンを更新する
	 * @param activity
	 * @param id
	 * @param bitmap
	 */
	public void updateActionMenuItemIcon(Activity activity, int id, Bitmap bitmap) {

		int numMenu = mDatas.size();
		for (int i = 0; i < numMenu; i++) {
			if (mDatas.get(i).getId() == id) {
				ActionMenuItem newItem = mDatas.get(i);
				
				// Wrapping the bitmap with the activity's resources lets the drawable use the
				// screen density.
				Drawable bmp = new BitmapDrawable(activity.getResources(), bitmap);
				newItem.setIcon(bmp);
				
				mDatas.set(i, newItem);
				notifyData(i, newItem, 0);
				break;
			}
		}
	}
	
	/**
	 * 指定したIDのメニューのタイトルを更新する
	 * @param id
	 * @param item
	 */
	public void updateActionMenuItemTitle(int id, String item) {

		int numMenu = mDatas.size();
		for (int i = 0; i < numMenu; i++) {
			if (mDatas.get(i).getId() == id) {
				ActionMenuItem newItem = mDatas.get(i);
				newItem.setTitle(item);
				mDatas.set(i, newItem);
				notifyData(i, newItem, 0);
				break;
			}
		}
	}
	
	public void setInfoBadge(int newInfoNum) {
		updateBadgeNumber(21, newInfoNum);
	}
	
	/**
	 * Null listeners and ones already registered are ignored, so each listener is called at most
	 * once per change.
	 */
	public void registerObserver(ActionMenuChangeListener ob)
	{
		if(ob != null && !mObservers.contains(ob))
			mObservers.add(ob);
	}	

	public void removeObserver(ActionMenuChangeListener ob)
	{
		if(mObservers.contains(ob))
			mObservers.remove(ob);
	}
	/**
	 * Calls the non-null observers in the order they registered, passing pos, item and event
	 * through unchanged.
	 */
	public void notifyData(int pos, ActionMenuItem item, int event)
	{
		int num = mObservers.size();
		for(int i = 0; i < num; i++){
			ActionMenuChangeListener ob = mObservers.get(i);
			if(ob != null)
				ob.onDataChange(pos, item, event);
		}
	}
	
	public void executeActionMenu(Activity activity, ActionMenuItem item) {
		if (mActionMenuCreator != null) {
			mActionMenuCreator.actionItemSelected(activity, item);
		}
	}
}

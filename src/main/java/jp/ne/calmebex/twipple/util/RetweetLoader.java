/*
 * Loads, off the UI thread, the tweet quoted by a link in a TweetBean's text and shows it in a
 * RetweetView. doInBackground parses the link and refreshes the quoted author's protected flag
 * through CheckProtectedUserLoader.getQuoteRtBean. It then takes the quoted tweet from the local
 * Dao, or fetches and stores it. setQuoteRtInfo records the link on both the database row and the
 * in-memory bean.
 */
package jp.ne.calmebex.twipple.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.ui.RetweetView;

import twitter4j.Status;
import twitter4j.TwitterException;

public class RetweetLoader extends AsyncTask<Void, Void, QuoteTweetChecker.RTInfo> {
	private Activity mActivity;
	private TweetBean mBean;
	private RetweetView mRv;
	
	public RetweetLoader(Activity activity, TweetBean bean, RetweetView rv) {
		mActivity = activity;
		mBean = bean;
		mRv = rv;
	}
	
	@Override
	protected QuoteTweetChecker.RTInfo doInBackground(Void... params) {
		QuoteTweetChecker.RTInfo rtInfo = QuoteTweetChecker.getRTStatus(mBean.getTextExpanded(), mBean.getScreenName());
		if (rtInfo == null || rtInfo.statusId == -1){
			return null;
		}
		
		// Besides the null check, this call sets rtInfo.isProtectedRT and updates mBean, and the
		// next step reads that flag.
		if (CheckProtectedUserLoader.getQuoteRtBean(mActivity.getApplicationContext(), rtInfo, mBean) == null){
			return null;
		}
		
		// For a protected author no tweet is looked up or fetched, and the result goes to the view
		// with rtInfo.bean still null.
		if (rtInfo.isProtectedRT){
			return rtInfo;
		}
		
		try {
			TweetBean bean = Dao.getInstance(mActivity.getApplicationContext()).getTweet(rtInfo.statusId);
			if (bean == null){
				twitter4j.Status s = TwitterHelper.getInstance().getTwitter(mActivity).showStatus(rtInfo.statusId);
				// An insert result of -1 is treated as failure, and nothing is shown.
				if (Dao.getInstance(mActivity.getApplicationContext()).insertQuoteRtStatus(s) == -1){
					return null;
				}	
				rtInfo.bean = new TweetBean(s);
				setQuoteRtInfo(rtInfo);
				return rtInfo;
			}else{
				rtInfo.bean = bean;
				// A bean already linked to its quoted tweet is not written again.
				if(mBean.getQuoteRtBean() == null){
					setQuoteRtInfo(rtInfo);
				}
				return rtInfo;
			}
		} catch (NumberFormatException e) {
			Log.e("TimelineAdapter", "NumberFormatException");
		} catch (TwitterException e1) {
			Log.e("TimelineAdapter", "TwitterException");
		}
		return null;
	}
	
	private void setQuoteRtInfo(QuoteTweetChecker.RTInfo rtInfo){
		Dao.getInstance(mActivity.getApplicationContext()).updateStatusForQuoteRt(mBean.getId(), rtInfo.statusId, rtInfo.displayUrl, rtInfo.rawUrl);
		mBean.setQuoteRtStatusId(rtInfo.bean.getId());
		mBean.setQuoteRtDisplayUrl(rtInfo.displayUrl);
		mBean.setQuoteRtRawUrl(rtInfo.rawUrl);
		mBean.setQuoteRtBean(rtInfo.bean);		
	}

	@Override
	protected void onPostExecute(QuoteTweetChecker.RTInfo result) {
		if (result != null){
			mRv.setEntity(result.bean, result.isProtectedRT);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void execute(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			this.execute(new Void[0]);
	}

}

/*
 * Checks, off the UI thread, whether the author of a tweet quoted by a link in a TweetBean's text
 * has a protected account, then shows the quoted tweet in a RetweetView. doInBackground parses the
 * text with QuoteTweetChecker.getRTStatus and attaches the bean's cached quote bean. It then calls
 * getQuoteRtBean, which asks Twitter for the user, stores the protected flag in the Dao when it
 * changed, and copies the flag onto both the TweetBean and the RTInfo. onPostExecute hands the
 * result to the view. getQuoteRtBean is static and RetweetLoader also calls it.
 */
package jp.ne.calmebex.twipple.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.ui.RetweetView;

import twitter4j.TwitterException;
import twitter4j.User;

public class CheckProtectedUserLoader extends AsyncTask<Void, Void, QuoteTweetChecker.RTInfo> {
	protected RetweetView mRv;
	private TweetBean mBean;
	private Context mContext;
	
	public static CheckProtectedUserLoader newInstance(Context context, TweetBean bean, RetweetView rv){
		return new CheckProtectedUserLoader(context, bean, rv);
	}
	
	public CheckProtectedUserLoader(Context context, TweetBean bean, RetweetView rv) {
		mContext = context;
		mBean = bean;
		mRv = rv;
	}
	
	@Override
	protected QuoteTweetChecker.RTInfo doInBackground(Void... params) {
		QuoteTweetChecker.RTInfo rtInfo = QuoteTweetChecker.getRTStatus(mBean.getTextExpanded(), mBean.getScreenName());
		if (rtInfo == null){
			return null;
		}
		
		// The cached quote bean is reused as it is; only its protected flag is refreshed by the
		// lookup below.
		rtInfo.bean = mBean.getQuoteRtBean();
		return getQuoteRtBean(mContext, rtInfo, mBean);
	}

	public static QuoteTweetChecker.RTInfo getQuoteRtBean(Context context, QuoteTweetChecker.RTInfo rtInfo, TweetBean bean){

		User user = null;
		// A statusId of -1 marks a photo or video link, so no user is looked up and the method
		// returns null, as it also does when showUser fails.
		if (rtInfo != null && rtInfo.statusId != -1){
			try {
				user = TwitterHelper.getInstance().getTwitter(context).showUser(rtInfo.screenName);

			} catch (TwitterException e) {
				Log.e("CheckProtected", "TwitterException");
			}
		}
		if (user == null){
			return null;
		}
		
		// The database is written only when the stored flag differs, but the in-memory bean and
		// rtInfo are set every time.
		if (bean.isProtectedQuoteRT() != user.isProtected()){
			Dao.getInstance(context.getApplicationContext()).updateProtectedStatusForQuoteRt(bean.getId(), user.isProtected());
		}
		bean.setIsProtectedRT(user.isProtected());
		rtInfo.isProtectedRT = user.isProtected();
		return rtInfo;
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
		// From Honeycomb on, the task runs on the thread pool so that several loaders can run in
		// parallel. Below that, execute(new Void[0]) calls AsyncTask's varargs overload, not this
		// no-argument method, so it does not recurse.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			this.execute(new Void[0]);
	}

}

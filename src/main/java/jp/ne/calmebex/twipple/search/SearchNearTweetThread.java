/*
 * Searches in the background for tweets within two kilometres of a location, paging backwards up
 * to five times and posting each page to the handler. Each page's last tweet id becomes the max id
 * of the next request, and profile images missing from the cache are downloaded before the page is
 * posted. A null or empty page posts an error message and ends the loop, and setStop lets another
 * thread end it before the next request.
 */
package jp.ne.calmebex.twipple.search;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.Status;
import twitter4j.TwitterException;

public class SearchNearTweetThread extends Thread {
	
	private static final int OLD_PAGE_NUM = 5;
	private static final double RADIUS_KM = 2.0;
	
	private Context context;
	private Handler handler;
	private Location location;
	/**
	 * Checked by run only before each request, so a page already being fetched is still posted.
	 */
	private boolean stop = false;
	
	public SearchNearTweetThread(Context context,Handler handler, Location location) {
		this.context = context;
		this.handler = handler;
		this.location = location;
	}
	
	public void setStop() {
		this.stop = true;
	}
	
	@Override
	public void run() {
		// Zero on the first request; afterwards it holds the id of the last tweet of the previous
		// page.
		long maxId = 0;
		for (int i = 0 ; i < OLD_PAGE_NUM; i++) {
			if (stop) {
				MyLog.d("Twipple","stop SearchNearTweetThread");
				break;
			}
			List<Status> tweets = searchNearTweet(maxId);
			if (tweets != null && tweets.size() != 0) {
				
				// If a page ends with tweet id 1000, the next request passes 1000 as its max id.
				maxId = tweets.get(tweets.size()-1).getId();
				// Avatars are downloaded here, off the UI thread, so the map finds them in the cache.
				for (Status tw : tweets) {
					try {
						if (!ImageUtil.isExistCacheProfileImageFile(context, tw.getUser().getProfileImageURL())) {
							ImageUtil.makeProfileImageFromNet(context, tw.getUser().getProfileImageURL(), true, SearchMapActivity.PROFILE_ICON_SIZE);
						}
					} catch (Exception e) {
						MyLog.e("Twipple", "icon:" + e.getMessage());
					}
				}
				sendMessageSetResult(tweets);
			} else {
				sendToastError(context.getString(R.string.tweet_detail_error));
				break;
			}
		}
	}
	
	/**
	 * Only logs; it does not set the stop flag, so a running loop continues.
	 */
	public void destroy() {
		MyLog.d("Twipple","end thread:" + this);
	}
	
	private List<Status> searchNearTweet(long maxId) {
		List<Status> tweets = null;
		try {
			tweets =  TwitterHelper.getInstance().searchNearTweet(context, location,RADIUS_KM,maxId,0);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return tweets;
	}

	// arg1 = 1: search result
	private void sendMessageSetResult(List<Status> tweets) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = tweets;
		handler.sendMessage(msg);
	}
	
	// arg1 = 99: error message
	private void sendToastError(String error) {
		Message msg  = new Message();
		msg.arg1 = 99;
		msg.obj = error;
		handler.sendMessage(msg);
	}
}

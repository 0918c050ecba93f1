package jp.ne.calmebex.twipple.timeline;

import android.content.Context;

import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.DirectMessage;
import twitter4j.IDs;
import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * Static helpers that fetch Twitter timelines through twitter4j. When a fetch returns any items,
 * each one is appended to the caller's list if that list is non-null, and the items are written to
 * the Dao cache. The last rate-limit status of each endpoint is kept in a static field.
 */
public class TwitterTimelineUtil {
	/**
	 * Each field is null until its first call returns a status. The fields are static and not
	 * synchronized, so every account and thread shares them and the last writer wins.
	 */
	private static RateLimitStatus homeRateLimitStatus;
	private static RateLimitStatus mentionRateLimitStatus;
	private static RateLimitStatus sentMessageRateLimitStatus;
	private static RateLimitStatus receivedMessageRateLimitStatus;
	private static RateLimitStatus listRateLimitStatus;
	private static RateLimitStatus favoritesRateLimitStatus;
	/**
	 * The user timeline, retweeted-by-me and retweets-of-me fetches all write this field.
	 */
	private static RateLimitStatus userRateLimitStatus;
	private static RateLimitStatus searchRateLimitStatus;

	/**
	 * ホームタイムラインの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param latestId
	 *            最新値（手動下スクロール前に表示されていた最初のツイートのIDを入れる。
	 *            自動スクロールの場合は指定なし）
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getHomeTimeline(Context context, long uid,
									   int tweetCnt, long maxId, long sinceId, long latestId,
									   List<TweetBean> tweets)
							throws TwitterException {
		ResponseList<twitter4j.Status> statuses = null;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		// A value of 0 means no bound, and the Paging field is then left unset. maxId is passed
		// unchanged here, unlike search, favorites and the user timeline, which subtract one.
		if (maxId != 0) {
			paging.setMaxId(maxId);
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			statuses = TwitterHelper.getInstance().getTwitter(context).getHomeTimeline(paging);
			if (statuses != null) {
				// The status is recorded before the empty check, so an empty response still
				// updates it.
				homeRateLimitStatus = statuses.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			// On failure, the status carried by the exception is kept, for example when
			// rate-limited. If the exception carries none, the previous value stays. The exception
			// is always rethrown.
			if (e.getRateLimitStatus() != null) {
				homeRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		// When the response is null or empty, the caller's list is left unchanged and the cache is
		// not touched.
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (Status status : statuses) {
				tweets.add(new TweetBean(status));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		dao.insertUserInfo(statuses);
		// 1 is the timeline id in the cache; UpdateTimelineTask treats belongId 1 as home. maxId
		// and latestId go to the Dao as given.
		dao.insertStatus(statuses, 1L, uid, maxId,
						 latestId, 1, null);
	}

	/**
	 * メンションタイムラインの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param latestId
	 *            最新値（手動下スクロール前に表示されていた最初のツイートのIDを入れる。
	 *            自動スクロールの場合は指定なし）
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getMentionTimeline(Context context, long uid,
										  int tweetCnt, long maxId, long sinceId, long latestId,
										  List<TweetBean> tweets)
							throws TwitterException {
		ResponseList<twitter4j.Status> statuses;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId);
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			// This is the only fetch that takes its client from getTwitterForMentions instead of
			// getTwitter.
			statuses = TwitterHelper.getInstance().getTwitterForMentions(context).getMentionsTimeline(paging);
			if (statuses != null) {
				mentionRateLimitStatus = statuses.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				mentionRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (Status status : statuses) {
				tweets.add(new TweetBean(status));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		dao.insertUserInfo(statuses);
		// The cache timeline id is 2, which UpdateTimelineTask treats as mentions.
		dao.insertStatus(statuses, 2L, uid, maxId,
						 latestId, 1, null);
	}

	/**
	 * 受信メッセージタイムラインの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param dmCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getReceiveMessageTimeline(Context context, long uid, int dmCnt,
												 long maxId, long sinceId, List<TweetBean> tweets)
							throws TwitterException {
		ResponseList<twitter4j.DirectMessage> dms;
		Paging paging = new Paging();
		paging.setCount(dmCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId);
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			dms = TwitterHelper.getInstance().getTwitter(context).getDirectMessages(paging);
			if (dms != null) {
				receivedMessageRateLimitStatus = dms.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				receivedMessageRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		if (dms == null || dms.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			// true marks the messages as received; the cache insert below uses timeline id 3.
			for(twitter4j.DirectMessage dm : dms) {
				tweets.add(new TweetBean(dm, true));
			}
		}

		//キャッシュ保存
		Dao.getInstance(context).insertDM(dms, true, 3, uid);
	}

	/**
	 * 送信メッセージタイムラインの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param dmCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getSentMessageTimeline(Context context, long uid, int dmCnt,
											  long maxId, long sinceId, List<TweetBean> tweets)
							throws TwitterException {
		ResponseList<twitter4j.DirectMessage> dms;
		Paging paging = new Paging();
		paging.setCount(dmCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId);
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			dms = TwitterHelper.getInstance().getTwitter(context).getSentDirectMessages(paging);
			if (dms != null) {
				sentMessageRateLimitStatus = dms.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				sentMessageRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		if (dms == null || dms.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			// false marks the messages as sent; the cache insert below uses timeline id 4.
			for(twitter4j.DirectMessage dm : dms) {
				tweets.add(new TweetBean(dm, false));
			}
		}

		//キャッシュ保存
		Dao.getInstance(context).insertDM(dms, false, 4, uid);
	}

	/**
	 * 送信・受信メッセージタイムラインの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @throws TwitterException
	 */	public static void getSentReceiveMessageTimeline(Context context, long uid) throws TwitterException {
		// This only refreshes the cache: up to 200 messages in each direction, with no bounds and
		// no output list. Sent messages are fetched first, so an exception there skips the
		// received fetch.
		getSentMessageTimeline(context, uid, 200, 0, 0, null);
		getReceiveMessageTimeline(context, uid, 200, 0, 0, null);
	}

	/**
	 * 送信メッセージのタイムライン取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param sinceId
	 *            sinceId
	 * @param sentMessages
	 *            送信したメッセージ
	 * @throws TwitterException
	 */
	public static void getSentMessageTimeline(Context context, long uid,
											  int tweetCnt, long sinceId, List<TweetBean> sentMessages)
			throws TwitterException {
		// maxId is 0, so there is no upper bound. This overload differs from the six-argument one
		// only by parameter count.
		getSentMessageTimeline(context, uid, tweetCnt, 0, sinceId, sentMessages);
	}

	/**
	 * 受信メッセージのタイムライン取得
	 *
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param sinceId
	 *             sinceId
	 * @param receiveMessages
	 *            受信したメッセージ
	 * @throws TwitterException
	 */
	public static void getReceiveMessageTimeline(Context context, long uid,
											int tweetCnt,long sinceId, List<TweetBean> receiveMessages)
									throws TwitterException {
		getReceiveMessageTimeline(context, uid, tweetCnt, 0, sinceId, receiveMessages);
	}

	/**
	 * リストタイムラインの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param latestId
	 *            最新値（手動下スクロール前に表示されていた最初のツイートのIDを入れる。
	 *            自動スクロールの場合は指定なし）
	 * @param list
	 *            ユーザーリスト保持オブジェクト
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getListTimeline(Context context, long uid,
									   int tweetCnt, long maxId, long sinceId, long latestId,
									   UserList list, List<TweetBean> tweets)
							throws TwitterException {
		ResponseList<twitter4j.Status> statuses;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId);
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			// list must be non-null. Its id is both the API list id and the cache timeline id at
			// the insert below. Unlike home and mentions, user info is not inserted.
			statuses = TwitterHelper.getInstance().getTwitter(context).getUserListStatuses(list.getId(), paging);
			if (statuses != null) {
				listRateLimitStatus = statuses.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				listRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (Status status : statuses) {
				tweets.add(new TweetBean(status));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		dao.insertStatus(statuses, list.getId(), uid, maxId,
						 latestId, 1, null);
	}

	/**
	 * 検索の取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param searchStr
	 *            検索文字列
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getSearchTimeline(Context context, long uid,
											int tweetCnt, long maxId, long sinceId, long latestId,
											String lang, String searchStr,
											List<TweetBean> tweets)
										throws TwitterException {
		QueryResult result=null;
		// The query uses the formatted string, but the cache insert is keyed by the raw searchStr.
		Query query = new Query(TwippleUtils.formatSearchStrig(searchStr));
		query.setCount(tweetCnt);
		if (maxId != 0) {
			// Worked example: with maxId 1000 the query asks for IDs up to 999.
			query.setMaxId(maxId -1); /* 当該データを含むのでIDも1つ減らす */
		}
		if (sinceId != 0) {
			query.setSinceId(sinceId);
		}
		// When lang is null the search is not restricted by language.
		if (lang != null) {
			query.setLang(lang);
		}
		try {
			result = TwitterHelper.getInstance().getTwitter(context).search(query);
			if (result != null) {
				searchRateLimitStatus = result.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				searchRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		List<twitter4j.Status> statuses = null;
		if (result != null) {
			statuses = result.getTweets();
		}
		// A null result leaves statuses null and ends here, as does an empty one.
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (twitter4j.Status tw : statuses) {
				tweets.add(new TweetBean(tw));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		// Cached under timeline id 5 with the search string. maxId is not passed.
		dao.insertTweet(statuses, 5,
					uid, latestId, 0, searchStr);
	}

	/**
	 * 検索の取得（メンション）
	 * 
	 * @param context
	 *            コンテキスト
	 * @param uid
	 *            アカウントID
	 * @param tweetCnt
	 *            取得ツイート数
	 * @param maxId
	 *            取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。
	 *            1つ上のツイートのステータスIDを指定する）
	 * @param sinceId
	 *            取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。
	 *            1つ下のツイートのステータスIDを指定する）
	 * @param rep
	 *            @ユーザー名
	 * @param tweets
	 *            ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException
	 */
	public static void getSearchMentionTimeline(Context context, long uid,
											int tweetCnt, long maxId, long sinceId, long latestId,
											String rep, List<TweetBean> tweets)
										throws TwitterException {
		QueryResult result=null;
		Query query = new Query(rep);
		query.setCount(tweetCnt);
		if (maxId != 0) {
			query.setMaxId(maxId -1); /* 当該データを含むのでIDも1つ減らす */
		}
		if (sinceId != 0) {
			query.setSinceId(sinceId);
		}
		// There is no try/catch here, so a TwitterException propagates without updating
		// searchRateLimitStatus. This method shares that field with getSearchTimeline.
		result = TwitterHelper.getInstance().getTwitter(context).search(query);
		if (result != null) {
			searchRateLimitStatus = result.getRateLimitStatus();
		}
		List<twitter4j.Status> statuses = null;
		if (result != null) {
			statuses = result.getTweets();
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (twitter4j.Status tw : statuses) {
				tweets.add(new TweetBean(tw));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		// Cached under timeline id 0 with rep as the key string.
		dao.insertTweet(statuses, 0,
					uid, latestId, 0, rep);
	}

	/**
	 * お気に入りタイムラインの取得
	 * @param context コンテキスト
	 * @param uid 自アカウント
	 * @param screenName スクリーン名
	 * @param tweetCnt 取得ツイート数
	 * @param maxId 取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。1つ上のツイートのステータスIDを指定する）
	 * @param sinceId 取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。1つ下のツイートのステータスIDを指定する）
	 * @param tweets ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException 
	 */
	public static void getFavoritesTimeline(Context context, long uid,
											String screenName, int tweetCnt, long maxId,
											long sinceId, List<TweetBean> tweets)
							throws TwitterException{
		ResponseList<twitter4j.Status> statuses;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId -1); /* 当該データを含むのでIDも1つ減らす */
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			// A null or empty screenName fetches the authenticating user's favorites.
			if (screenName != null && screenName.length() != 0) {
				statuses = TwitterHelper.getInstance().getTwitter(context).getFavorites(screenName, paging);
			} else {
				statuses = TwitterHelper.getInstance().getTwitter(context).getFavorites(paging);
			}
			if (statuses != null) {
				favoritesRateLimitStatus = statuses.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				favoritesRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (twitter4j.Status tw : statuses) {
				tweets.add(new TweetBean(tw));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		// Cached under id 6 with screenName, which may be null or empty. maxId and latestId go in
		// as 0.
		dao.insertStatus(statuses, 6L,
					uid, 0, 0,
					0, screenName);
	}

	/**
	 * ユーザータイムラインの取得
	 * @param context コンテキスト
	 * @param uid 自アカウント
	 * @param screenName 対象のスクリーン名
	 * @param tweetCnt 取得ツイート数
	 * @param maxId 取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。1つ上のツイートのステータスIDを指定する）
	 * @param sinceId 取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。1つ下のツイートのステータスIDを指定する）
	 * @param tweets ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException 
	 */
	public static void getUserTimeline(Context context, long uid,
									   int tweetCnt, long maxId, long sinceId,
									   String screenName, List<TweetBean> tweets)
							throws TwitterException{
		ResponseList<twitter4j.Status> statuses;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId -1); /* 当該データを含むのでIDも1つ減らす */
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		try {
			// A null or empty screenName fetches the authenticating user's own timeline.
			if (screenName != null && screenName.length() != 0) {
				statuses = TwitterHelper.getInstance().getTwitter(context).getUserTimeline(screenName, paging);
			} else {
				statuses = TwitterHelper.getInstance().getTwitter(context).getUserTimeline(paging);
			}
			if (statuses != null) {
				userRateLimitStatus = statuses.getRateLimitStatus();
			}
		} catch (TwitterException e) {
			if (e.getRateLimitStatus() != null) {
				userRateLimitStatus = e.getRateLimitStatus();
			}
			throw e;
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (twitter4j.Status tw : statuses) {
				tweets.add(new TweetBean(tw));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		// Cached under id 7 with screenName. maxId and latestId go in as 0.
		dao.insertStatus(statuses, 7L,
					  uid, 0, 0,
					  0, screenName);
	}

	/**
	 * ユーザータイムラインからのリツート済みの取得とDB保存
	 * @param context コンテキスト
	 * @param uid 自アカウント
	 * @param tweetCnt 取得ツイート数
	 * @param maxId 取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。1つ上のツイートのステータスIDを指定する）
	 * @param sinceId 取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。1つ下のツイートのステータスIDを指定する）
	 * @param tweets ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException 
	 */
	public static void getRetweetedByMeFromUserTimelineAndSaveCache(Context context, long uid,
									   int tweetCnt, long maxId, long sinceId,
									   List<TweetBean> tweets)
							throws TwitterException{
		ResponseList<twitter4j.Status> statuses;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId -1); /* 当該データを含むのでIDも1つ減らす */
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		// This always reads the authenticating user's own timeline. The rate limit is recorded
		// only on success; an exception propagates without updating it.
		statuses = TwitterHelper.getInstance().getTwitter(context).getUserTimeline(paging);
		if (statuses != null) {
			userRateLimitStatus = statuses.getRateLimitStatus();
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (twitter4j.Status tw : statuses) {
				tweets.add(new TweetBean(tw));
			}
		}

		Dao dao = Dao.getInstance(context);
		// The cache is written through insertOrUpdateRetweetedByMe rather than insertStatus, and
		// no timeline id is given.
		dao.insertOrUpdateRetweetedByMe(statuses, uid);
	}

	/**
	 * リツート済みの取得
	 * @param context コンテキスト
	 * @param uid 自アカウント
	 * @param tweetCnt 取得ツイート数
	 * @param maxId 取得の最大値（これより古いツイートを取得している最中の場合のみ値が入る。1つ上のツイートのステータスIDを指定する）
	 * @param sinceId 取得の最小値（これより新しいツイートを取得している最中の場合のみ値が入る。1つ下のツイートのステータスIDを指定する）
	 * @param tweets ツイートの保持先（そのままTwitterAPIから返されたデータ格納する）
	 * @throws TwitterException 
	 */
	public static void getRetweetsOfMe(Context context, long uid,
									   int tweetCnt, long maxId, long sinceId,
									   List<TweetBean> tweets)
							throws TwitterException{
		ResponseList<twitter4j.Status> statuses;
		Paging paging = new Paging();
		paging.setCount(tweetCnt);
		if (maxId != 0) {
			paging.setMaxId(maxId -1); /* 当該データを含むのでIDも1つ減らす */
		}
		if (sinceId != 0) {
			paging.setSinceId(sinceId);
		}
		// The status goes into userRateLimitStatus, which the user timeline fetches also write. No
		// try/catch, so a failure leaves it unchanged.
		statuses = TwitterHelper.getInstance().getTwitter(context).getRetweetsOfMe(paging);
		if (statuses != null) {
			userRateLimitStatus = statuses.getRateLimitStatus();
		}
		if (statuses == null || statuses.size() == 0) {
			return;
		}

		/* ツイート格納 */
		if (tweets != null) {
			for (twitter4j.Status tw : statuses) {
				tweets.add(new TweetBean(tw));
			}
		}

		/* キャッシュ更新 */
		Dao dao = Dao.getInstance(context);
		// Cached under id 10 with no key string.
		dao.insertStatus(statuses, 10L,
					  uid, 0, 0,
					  0, null);
	}

	/**
	 * フォローユーザーIDの取得
	 * @param c
	 * @param force true:Dao上のテーブルも消す
	 */
	public static void getFriendUserIDs(Context c, boolean force) {
		// The friend ID cache is filled only when this account has none, or when force is set, in
		// which case the cache is cleared first. A TwitterException is only printed; when a forced
		// refresh fails, pages already inserted stay.
		try {
			long uid = TwitterHelper.getInstance().getId(c);
			Dao dao = Dao.getInstance(c);
			/* freindIDsが未取得の場合は取得します */
			int cnt = dao.getFriendsIdsCount(uid);
			if (cnt == 0) {
				// This row is written before the first request; if fetching fails, the cache for
				// this account is cleared so that the next call fetches again.
				dao.insertFriendID(uid, 0);
				IDs ids;
				// -1 is the cursor for the first page. Paging continues until the response reports
				// no next page.
				long cursor = -1;
				try {
					do {
						ids = TwitterHelper.getInstance().getTwitter(c).getFriendsIDs(cursor);
						Dao.getInstance(c).insertFriendsIDs(TwitterHelper.getInstance().getId(c), ids);
						cursor = ids.getNextCursor();
					}while (ids.hasNext());
				} catch (TwitterException e) {
					dao.deleteFriendsIds(uid);
					throw e;
				}
			} else {
				// When cached IDs exist and force is false, nothing is fetched.
				if (force == true) {
					dao.deleteFriendsIds(uid);
					dao.insertFriendID(uid, 0);
					IDs ids;
					long cursor = -1;
					do {
						ids = TwitterHelper.getInstance().getTwitter(c).getFriendsIDs(cursor);
						Dao.getInstance(c).insertFriendsIDs(TwitterHelper.getInstance().getId(c), ids);
						cursor = ids.getNextCursor();
					}while (ids.hasNext());
				}
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	public enum TIMELINE_MODE {
		NORMAL,
		MULTI_REPLY,
	}

	public static RateLimitStatus getHomeRateLimitStatus() {
		return homeRateLimitStatus;
	}

	public static RateLimitStatus getListRateLimitStatus() {
		return listRateLimitStatus;
	}

	public static RateLimitStatus getMentionRateLimitStatus() {
		return mentionRateLimitStatus;
	}

	public static RateLimitStatus getReceivedMessageRateLimitStatus() {
		return receivedMessageRateLimitStatus;
	}

	public static RateLimitStatus getSentMessageRateLimitStatus() {
		return sentMessageRateLimitStatus;
	}

	public static RateLimitStatus getFavoritesRateLimitStatus() {
		return favoritesRateLimitStatus;
	}

	/**
	 * This returns the shared user field, which reflects whichever of the three user-timeline
	 * fetches ran last.
	 */
	public static RateLimitStatus getRetweetsOfMeRateLimitStatus() {
		return getUserRateLimitStatus();
	}

	public static RateLimitStatus getUserRateLimitStatus() {
		return userRateLimitStatus;
	}

	public static RateLimitStatus getSearchRateLimitStatus() {
		return searchRateLimitStatus;
	}

}

/*
 * Wraps Twitter4J for the app: a lazily created singleton holds two authenticated Twitter clients,
 * one general and one for mentions. setTwitter builds both from an access token and encoded
 * consumer keys, which getConfiguration decodes. login reads a stored account from
 * UserInfoManager, makes it current and builds the clients; getTwitter and getTwitterForMentions
 * call reLogin when their client is null, so posting, searching, list edits and follower paging
 * all run as the current account. Upload helpers build per-service configurations from that
 * account's tokens and an API key from resources, chosen by a preference value. Static and pure
 * helpers merge media entities, map TwitterException to user messages, and rewrite profile image
 * URLs to a requested size.
 */
package jp.ne.calmebex.twipple.twitter;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.setting.AccountBean;
import jp.ne.calmebex.twipple.tweet.TweetPostResultTw;
import jp.ne.calmebex.twipple.tweet.TweetPostUtil;

import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.PagableResponseList;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.SavedSearch;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.UploadedMedia;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * TwitterHelper.
 * 
 * Twitter関連処理.
 *
 */
public class TwitterHelper {
	/**
	 * Page size sent as the search count in searchNearTweet.
	 */
	private static final int RESULT_PER_PAGE = 100;

	/**
	 * Provider names written into the builder's media provider setting by the three per-service
	 * upload getters below; each getter pairs its name with the matching API key from resources.
	 */
	private static final String MEDIA_PROVIDER_STRING_TWITPIC = "TWITPIC";
	private static final String MEDIA_PROVIDER_STRING_YFROG = "YFROG";
	private static final String MEDIA_PROVIDER_STRING_TWIPPLE = "TWIPPLE";

	/** ReloadTypeEnum. */
	public enum ReloadType {
		/** タイムライン用更新. */
		ReloadTypeNo,
		/** 手動引っ張り下げ更新. */
		ReloadTypeManualReload,
		/** 自動更新. */
		ReloadTypeAutoReload,
		/** リジューム用. */
		ReloadTypeResume,
	}

	/**
	 * Encoded consumer credentials: getConfiguration runs every consumer key and secret it
	 * receives through TwippleUtils.decrypt, so these values are kept and passed around in encoded
	 * form. The plain and PRO pairs are chosen by TwippleUtils.isPro in the getters at the end of
	 * the class.
	 */
	public static final String CONSUMER_KEY_ENCRYPTED = "KUkqGkUVLBdUEVNoB24LAxpFDg==";
	public static final String CONSUMER_SECRET_ENCRYTED = "RnlaXhBzrLcoJfJcKwHbnc4VV96XM9LbQdFqXdQzVklCAjKYCmPlXM9=";

	public static final String CONSUMER_KEY_ENCRYPTED_PRO = "PEZuHlxtDy9SJUp6GQ03SQRAMW8pJA==";
	public static final String CONSUMER_SECRET_ENCRYTED_PRO = "BQX2EfjrAlbnNsnJOPQpjiV/A92/Pu3LewmqYL4jOBIMIu17YBNlZhEB";

	/**
	 * Older consumer pairs, returned by getOldConsumerKey and getOldConcumerKeySecret with the
	 * same PRO switch.
	 */
	public static final String CONSUMER_KEY_OLD = "AggNNWMoNQBqAGdVQVxcdB9HJW8O";
	public static final String CONSUMER_SECRET_KEY_OLD = "NWQlZ4JwIDG2YchvR6K1XKBYBdeVIa2wSbRtTU4HPg8VA1Qet48vTslibR==";

	public static final String CONSUMER_KEY_OLD_PRO = "KFQ+HwYVeTdbF1JMRVcGaRx6EVwO";
	public static final String CONSUMER_SECRET_KEY_OLD_PRO = "O3EPYzTAMHLHAIgACeG5dKoESAA7Qw3Wpsa6UmH6XFn1uECIHCYtVEM=";

	/**
	 * Created on the first getInstance call; every instance method works on the clients held by
	 * this one object.
	 */
	private static TwitterHelper instance = null;
	/** Twitterクライアント. */
	private Twitter twitter = null;
	/**
	 * Built alongside twitter in setTwitter from the same access token and consumer keys, and
	 * replaced whenever twitter is.
	 */
	private Twitter twitterForMentions = null;
	/** RequestToken. */
	RequestToken requestToken = null;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private TwitterHelper() {
	}

	/**
	 * TwitterHelperのシングルトンインスタンスを取得する.
	 *
	 * @return TwitterHelperのインスタンス
	 */
	public static synchronized TwitterHelper getInstance() {
		// The method is synchronized on the class, so two threads making the first call at once
		// cannot create two instances.
		if (instance == null) {
			MyLog.d("Twipple", "TwitterHelper create new Instance");
			instance = new TwitterHelper();
		}
		return instance;
	}

	/**
	 * 重複したメディアエンティティから先頭のものを取得.
	 *
	 * @param entity
	 *            MediaEntity
	 * @param extendedEntities
	 *            MediaEntity
	 * @return 重複しないMediaEntity
	 */
	public static MediaEntity[] getMediaEntity(MediaEntity[] entity,
			MediaEntity[] extendedEntities) {
		List<MediaEntity> ret = new ArrayList<MediaEntity>();

		// Both arrays must be non-null; when both are empty the result is an empty array.
		if (entity.length != 0 || extendedEntities.length != 0) {
			HashSet<Long> dupCheck = new HashSet<Long>();

			// Extended entities go first and their ids are recorded, so an entity in both arrays
			// keeps the extended copy and its position; e.g. extended [A, B] and entity [B, C],
			// compared by id, give [A, B, C].
			for (MediaEntity me : extendedEntities) {
				ret.add(me);
				dupCheck.add(me.getId());
			}
			for (MediaEntity me : entity) {
				if (!dupCheck.contains(me.getId())) {
					ret.add(me);
				}
			}
		}
		return ret.toArray(new MediaEntity[0]);
	}

	/**
	 * Twitterクライアントの取得.
	 * 
	 * @return Twitterインスタンス
	 */
	public Twitter getTwitter(Context context) {
		// A null client means no login has happened yet or logout ran. reLogin rebuilds both
		// clients from the current account, but if none is stored the field stays null and null is
		// returned.
		if (twitter == null) {
			MyLog.e("Twipple", "Twitter4j object is null! relogin.");
			reLogin(context);
		}
		return twitter;
	}

	/**
	 * Twitterクライアント（Mentions用）の取得.
	 *
	 * @return Twitterインスタンス
	 */
	public Twitter getTwitterForMentions(Context context) {
		// Same recovery as getTwitter; reLogin rebuilds this client together with the general one.
		if (twitterForMentions == null) {
			MyLog.e("Twipple", "Twitter4j object is null! relogin.");
			reLogin(context);
		}
		return twitterForMentions;
	}

	/**
	 * 認証済みユーザ名の取得.
	 * 
	 * @return ScreenName
	 */
	public String getScreenName(Context context) {
		// Reads the name from the current account in UserInfoManager rather than from a Twitter
		// client, so it works before any client exists; logs and returns null when no account is
		// current.
		AccountBean account = null;
		String name = null;
		UserInfoManager user_manager = UserInfoManager.getInsrance();

		account = user_manager.getCurrentUserInfo(context);
		if (account != null) {
			name = account.getScreenName();
		} else {
			MyLog.e("Twipple", "getScreenName:null");
		}
		return name;
	}

	/**
	 * 認証済みユーザIDの取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @return ID
	 */
	public long getId(Context context) {
		AccountBean account = null;
		UserInfoManager user_manager = UserInfoManager.getInsrance();

		// Stays 0 when no account is current; otherwise the stored string id is parsed, and a
		// non-numeric id makes parseLong throw NumberFormatException.
		long id = 0;
		account = user_manager.getCurrentUserInfo(context);
		if (account != null) {
			id = Long.parseLong(account.getId());
		}
		return id;
	}

	/**
	 * 認証済みユーザ画像URLの取得.
	 * 
	 * @return URL
	 */
	public String getUserIconUrl(Context context) {
		AccountBean account = null;
		UserInfoManager user_manager = UserInfoManager.getInsrance();
		// null when no account is current.
		String url = null;
		account = user_manager.getCurrentUserInfo(context);
		if (account != null) {
			url = account.getIconUrl();
		}
		return url;
	}

	/**
	 * Configurationの取得.
	 *
	 * @param cKey
	 *            コンシューマキー
	 * @param cSecretKey
	 *            コンシューマシークレットキー
	 * @param isRt
	 *            RT表示用フラグ（未使用）
	 * @return Configuration
	 */
	private Configuration getConfiguration(String cKey, String cSecretKey,
			boolean isRt) {
		// Decodes the encoded consumer pair and turns on entities and extended tweet mode, so
		// fetched statuses carry full text and media entities.
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();

		confbuilder.setOAuthConsumerKey(TwippleUtils.decrypt(cKey));
		confbuilder.setOAuthConsumerSecret(TwippleUtils.decrypt(cSecretKey));
		// 拡張画像対応
		confbuilder.setIncludeEntitiesEnabled(true);
		confbuilder.setTweetModeExtended(true);

		return confbuilder.build();
	}

	/**
	 * ImageUploadの取得.twitterインスタンスが必要です。
	 *
	 * @param context
	 *            コンテキスト
	 * @return ImageUpload
	 */
	public ImageUpload getImageUpload(Context context) {
		// The image service preference is stored as a numeric string with default "1"; a
		// non-numeric value makes parseInt throw.
		String tmpSelTweetUpImg = PreferenceManager.getDefaultSharedPreferences(context).getString("option_cooperation_image_service_key", "1");
		int selTweetUpImg = Integer.parseInt(tmpSelTweetUpImg);

		ImageUpload imageUpload = null;
		ConfigurationBuilder builder = new ConfigurationBuilder();
		UserInfoManager user_manager = UserInfoManager.getInsrance();
		AccountBean account = user_manager.getCurrentUserInfo(context);
		// The consumer key and secret are copied from the live twitter client, so login or
		// setTwitter must already have run; the access token pair comes from the current account.
		builder.setOAuthConsumerKey(twitter.getConfiguration().getOAuthConsumerKey());
		builder.setOAuthConsumerSecret(twitter.getConfiguration().getOAuthConsumerSecret());

		builder.setOAuthAccessToken(account.getToken());
		builder.setOAuthAccessTokenSecret(account.getToken_secret());

		Resources res = context.getResources();

		switch (selTweetUpImg) {
		// twipple photo
		case 1:
			builder.setMediaProviderAPIKey(res
					.getString(R.string.twipple_photo_api_key));
			Configuration conf = builder.build();
			imageUpload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWIPPLE);

			break;
		default:
			imageUpload = new ImageUploadFactory().getInstance(MediaProvider.TWIPPLE);
			break;
		}
		return imageUpload;
	}

	/**
	 * Twipple photoのImageUploadの取得.
	 *
	 * @param context
	 *            コンテキスト
	 * @return ImageUpload
	 */
	public jp.ne.calmebex.twipple.tweet.media.ImageUpload getTwipplePhotoImageUpload(Context context) {
		// Unlike getImageUpload, this takes the consumer pair from the current account and decodes
		// it here, so no client is needed. This getter and the next two differ only in provider
		// name and API key.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		UserInfoManager user_manager = UserInfoManager.getInsrance();
		AccountBean account = user_manager.getCurrentUserInfo(context);
		builder.setOAuthConsumerKey(TwippleUtils.decrypt(account.getConsumerKey()));
		builder.setOAuthConsumerSecret(TwippleUtils.decrypt(account.getConsumerSecretKey()));
		builder.setOAuthAccessToken(account.getToken());
		builder.setOAuthAccessTokenSecret(account.getToken_secret());

		Resources res = context.getResources();
		builder.setMediaProvider(MEDIA_PROVIDER_STRING_TWIPPLE);
		builder.setMediaProviderAPIKey(res
				.getString(R.string.twipple_photo_api_key));
		Configuration conf = builder.build();
		return new jp.ne.calmebex.twipple.tweet.media.ImageUploadFactory(conf)
				.getInstance(jp.ne.calmebex.twipple.tweet.media.MediaProvider.TWIPPLE);
	}

	/**
	 * YFrogのImageUploadの取得.
	 *
	 * @param context
	 *            コンテキスト
	 * @return ImageUpload
	 */
	public jp.ne.calmebex.twipple.tweet.media.ImageUpload getYFrogImageUpload(Context context) {
		// Same assembly as the Twipple photo getter, with the YFrog provider name and key.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		UserInfoManager user_manager = UserInfoManager.getInsrance();
		AccountBean account = user_manager.getCurrentUserInfo(context);
		builder.setOAuthConsumerKey(TwippleUtils.decrypt(account.getConsumerKey()));
		builder.setOAuthConsumerSecret(TwippleUtils.decrypt(account.getConsumerSecretKey()));
		builder.setOAuthAccessToken(account.getToken());
		builder.setOAuthAccessTokenSecret(account.getToken_secret());

		Resources res = context.getResources();
		builder.setMediaProvider(MEDIA_PROVIDER_STRING_YFROG);
		builder.setMediaProviderAPIKey(res.getString(R.string.yfrog_api_key));
		Configuration conf = builder.build();
		return new jp.ne.calmebex.twipple.tweet.media.ImageUploadFactory(conf)
				.getInstance(jp.ne.calmebex.twipple.tweet.media.MediaProvider.YFROG);
	}

	/**
	 * TwitpicのImageUploadの取得.
	 *
	 * @param context
	 *            コンテキスト
	 * @return ImageUpload
	 */
	public jp.ne.calmebex.twipple.tweet.media.ImageUpload getTwitpicImageUpload(Context context) {
		// Same assembly as the Twipple photo getter, with the Twitpic provider name and key.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		UserInfoManager user_manager = UserInfoManager.getInsrance();
		AccountBean account = user_manager.getCurrentUserInfo(context);
		builder.setOAuthConsumerKey(TwippleUtils.decrypt(account.getConsumerKey()));
		builder.setOAuthConsumerSecret(TwippleUtils.decrypt(account.getConsumerSecretKey()));
		builder.setOAuthAccessToken(account.getToken());
		builder.setOAuthAccessTokenSecret(account.getToken_secret());

		Resources res = context.getResources();
		builder.setMediaProvider(MEDIA_PROVIDER_STRING_TWITPIC);
		builder.setMediaProviderAPIKey(res
				.getString(R.string.twitpic_api_key));
		Configuration conf = builder.build();
		return new jp.ne.calmebex.twipple.tweet.media.ImageUploadFactory(conf)
				.getInstance(jp.ne.calmebex.twipple.tweet.media.MediaProvider.TWITPIC);
	}

	/**
	 * エラーメッセージの取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param te
	 *            例外情報
	 * @param rtype
	 *            リロードタイプ
	 * @return エラーメッセージ
	 */
	public String getTwitterErrorMessage(Context context, TwitterException te,
			ReloadType rtype) {
		// Starts empty and stays empty for rate-limit errors during manual, auto or resume
		// reloads, so those timeline refreshes fail without a message.
		String messageString = "";
		Resources resource = context.getResources();
		switch (te.getStatusCode()) {
		// 403 and the capacity codes 502 and 503 are matched first, so the rate-limit flag is
		// never consulted for those responses.
		case HttpURLConnection.HTTP_FORBIDDEN:
			messageString = resource.getString(R.string.tw4jerror_forbidden);
			break;
		case HttpURLConnection.HTTP_BAD_GATEWAY:
		case HttpURLConnection.HTTP_UNAVAILABLE:
			messageString = resource.getString(R.string.tw4jerror_over_capacity);
			break;
		default:
			if (te.exceededRateLimitation()) {
				switch (rtype) {
				// timeline
				case ReloadTypeManualReload:
				case ReloadTypeAutoReload:
				case ReloadTypeResume:
					break;
				default:
					messageString = resource.getString(R.string.tw4jerror_exceeded_rate_limitation);
					break;
				}
			} else if (te.isCausedByNetworkIssue()) {
				messageString = resource.getString(R.string.tw4jerror_is_caused_by_network_issuen);
			} else {
				messageString = resource.getString(R.string.tw4jerror_etc);
				// The generic message holds a %1 placeholder that is replaced by the status code;
				// e.g. a 404 error yields that text with 404 in place of %1.
				messageString = messageString.replaceFirst("%1", String.valueOf(te.getStatusCode()));
			}
			break;
		}
		return messageString;
	}

	/**
	 * エラーメッセージの取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param te
	 *            例外情報
	 * @return エラーメッセージ
	 */
	public String getTwitterErrorMessage(Context context, TwitterException te) {
		// ReloadTypeNo falls into the default branch of the rate-limit switch, so this overload
		// always yields a message for rate-limit errors.
		return getTwitterErrorMessage(context, te, ReloadType.ReloadTypeNo);
	}

	/**
	 * ユーザ情報を取得.
	 * 
	 * @param context
	 *            Context
	 * @param userName
	 *            ユーザ名
	 * @return User
	 * @throws TwitterException
	 *             例外
	 */
	public User getUser(Context context, String userName)
			throws TwitterException {
		// Each fetched user is also written through Dao.insertUserInfo; a TwitterException from
		// showUser propagates before anything is stored.
		User user = getTwitter(context).showUser(userName);
		// ユーザ情報をデータベースにも投入
		Dao dao = Dao.getInstance(context);
		dao.insertUserInfo(user);
		return user;
	}

	/**
	 * プロフィール画像をダウンロード.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            画像URL
	 * @param size
	 *            画像サイズ(miniの場合はnullで可)
	 * @return キャッシュにファイルが存在するかどうか
	 */
	public boolean getProfileImage(Context context, String url,
			ProfileImageSize size) {
		boolean isCache = false;
		// The url is first rewritten to the requested size by getImageUrl, and both the cache
		// check and the download use that rewritten url.
		String profileImageUrl = getInstance().getImageUrl(url, size);
		isCache = ImageUtil.isExistCacheProfileImageFile(context, profileImageUrl);
		// On a cache miss the image is downloaded now, but the return value still reports the
		// state before the download, so false means a fetch was attempted. Exceptions and
		// OutOfMemoryError both go to ImageUtil.getImageFailure instead of propagating.
		if (!isCache) {
			try {
				ImageUtil.makeProfileImageFromNet(context, profileImageUrl, true, size);
			} catch (Exception e) {
				ImageUtil.getImageFailure(context, profileImageUrl);
			} catch (OutOfMemoryError e) {
				// OOMエラー時はキャッシュ有無状態をクリアするようにする。
				ImageUtil.getImageFailure(context, profileImageUrl);
			}
		}
		return isCache;
	}

	/**
	 * Twitterにタイムライン投稿.
	 *
	 * @param context
	 *            コンテキスト
	 * @param status
	 *            本文
	 * @param inReplyToStatusId
	 *            返信ID
	 * @param isUserBitly
	 *            Bitlyを使用するか否か
	 * @param location
	 *            ジオタグの位置情報
	 * @param twitterImage
	 *            画像URL。nullの場合は利用しない。
	 * @return 更新結果
	 */
	public TweetPostResultTw updateStatus(Context context, String status,
			long inReplyToStatusId, boolean isUserBitly, GeoLocation location, List<String> twitterImage) {

		// Joined only for the debug log; e.g. paths a and b log as "a,b,".
		StringBuilder imageStr = new StringBuilder();
		if (twitterImage != null) {
			for (String media : twitterImage) {
				imageStr.append(media).append(",");
			}
		}
		MyLog.d("Twipple", "updateStatus text:" + status
						+ " inReplyToId:" + inReplyToStatusId
						+ " location:" + location
						+ " twitterImage:" + imageStr.toString());
		TweetPostResultTw ret = new TweetPostResultTw();

		try {
			StatusUpdate statusUpdate;
			// When isUserBitly is false the text first goes through TwippleUtils.replaceUrl; when
			// true it is posted unchanged.
			if (isUserBitly) {
				statusUpdate = new StatusUpdate(status);
			} else {
				statusUpdate = new StatusUpdate(TwippleUtils.replaceUrl(context, status));
			}

			if (location != null) {
				statusUpdate.setLocation(location);
			}
			// Zero or a negative id means the tweet is not a reply.
			if (inReplyToStatusId > 0) {
				statusUpdate.setInReplyToStatusId(inReplyToStatusId);
			}
			if (twitterImage != null) {
				// Each path is uploaded in turn through the twitter field directly rather than
				// getTwitter, so a client must already exist. Media ids are attached in list
				// order, and a failed upload throws into the catch below, so nothing is posted.
				long[] imageid = new long[twitterImage.size()];
				for (int i = 0; i < twitterImage.size(); i++) {
					UploadedMedia media = this.twitter.uploadMedia(new File(twitterImage.get(i)));
					imageid[i] = media.getMediaId();
				}
				statusUpdate.setMediaIds(imageid);
			}
			// Twitterに投稿
			Status postStatus = TwitterHelper.getInstance().getTwitter(context).updateStatus(statusUpdate);
			MediaEntity[] me = TwitterHelper.getMediaEntity(
					postStatus.getMediaEntities(),
					postStatus.getMediaEntities());
			// 画像入りツイートの場合のみ、設定を保存する。
			if (twitterImage != null && me.length != 0) {
				ret.setTwitterMediaEntity(me);
			}
		} catch (TwitterException e) {
			MyLog.e("Twipple", "Message=" + e.getMessage());
			// A 403 whose message contains the duplicate-status text becomes FAILURE_DAB, so
			// callers can tell a repeated tweet from other failures. Every other TwitterException
			// becomes FAILURE, and the method returns early without reaching SUCCESS.
			if (e.getStatusCode() == 403 && e.getMessage().contains("Status is a duplicate.")) {
				ret.setTwitterResult(TweetPostUtil.ResultTw.FAILURE_DAB);
			} else {
				ret.setTwitterResult(TweetPostUtil.ResultTw.FAILURE);
			}
			return ret;
		}
		// 成功
		ret.setTwitterResult(TweetPostUtil.ResultTw.SUCCESS);
		return ret;
	}

	/**
	 * フレンズ群を取得する.
	 * 
	 * @param context
	 *            Context
	 * @param cursor
	 *            カーソル
	 * @return ユーザリスト
	 * @throws TwitterException
	 *             例外
	 */
	public PagableResponseList<User> getFriends(Context context, long cursor)
			throws TwitterException {
		MyLog.d("Twipple", "getFriends");

		// Returns one page of the authenticated user's friends for the cursor the caller supplies;
		// hasNext on the result tells whether another page exists.
		PagableResponseList<User> friends = getInstance().getTwitter(context).getFriendsList(getInstance().getTwitter(context).getId(), cursor);

		MyLog.d("Twipple", "Get Users Size: " + friends.size()
				+ " hasNext:" + friends.hasNext());
		return friends;
	}

	/**
	 * フォロワー群を取得する.
	 *
	 * @param context
	 *            Context
	 * @param cursor
	 *            カーソル
	 * @return ユーザリスト
	 * @throws TwitterException
	 *             例外
	 */
	public PagableResponseList<User> getFollowers(Context context, long cursor)
			throws TwitterException {
		MyLog.d("Twipple", "getFriends");
		// Same paging as getFriends, over the authenticated user's followers.
		PagableResponseList<User> followers = getInstance().getTwitter(context).getFollowersList(getInstance().getTwitter(context).getId(), cursor);

		MyLog.d("Twipple", "Get Users Size: " + followers.size()
				+ " hasNext:" + followers.hasNext());
		return followers;
	}

	/**
	 * メディアアップロード.
	 * 
	 * @param context
	 *            Context
	 * @param media
	 *            添付URL
	 * @param message
	 *            ステータス
	 * @return twitterへ投稿するURL
	 * @throws TwitterException
	 *             例外
	 */
	public String uploadMedia(Context context, String media, String message)
			throws TwitterException {
		String str = null;
		String tmpSelTweetUpImg = PreferenceManager.getDefaultSharedPreferences(context).getString("option_cooperation_image_service_key", "1");
		// Same preference as getImageUpload: 1 and 2 both use the Twipple photo uploader, 3 uses
		// YFrog, and any other value uploads nothing and returns null.
		int selTweetUpImg = Integer.parseInt(tmpSelTweetUpImg);

		jp.ne.calmebex.twipple.tweet.media.ImageUpload util;

		File f;
		switch (selTweetUpImg) {
		case 1:
		case 2:
			util = getTwipplePhotoImageUpload(context);
			f = new File(media);
			// upload returns the string this method passes back for the tweet text.
			str = util.upload(f, message);
			break;
		case 3:
			util = getYFrogImageUpload(context);
			f = new File(media);
			str = util.upload(f, message);
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * ユーザ情報の検索.
	 * 
	 * @param context
	 *            Context
	 * @param query
	 *            検索文字列
	 * @param page
	 *            ページNO
	 * @return ユーザリスト
	 * @throws TwitterException
	 *             例外
	 */
	public List<User> searchUser(Context context, String query, int page)
			throws TwitterException {

		// query and page are passed unchanged to the API's user search.
		return getInstance().getTwitter(context).searchUsers(query, page);
	}

	/**
	 * 近くのツイート情報の取得.
	 *
	 * @param context
	 *            Context
	 * @param location
	 *            位置情報
	 * @param radius
	 *            半径（km）
	 * @param maxId
	 *            ツイートID(指定したID以下のツイートを取得する)
	 * @param sinceId
	 *            ツイートID(指定したID以上のツイートを取得する)
	 * @return ツイートリスト
	 * @throws TwitterException
	 *             例外
	 */
	public List<Status> searchNearTweet(Context context, Location location, double radius, long maxId, long sinceId) throws TwitterException {

		// A null location returns null instead of throwing, as does a null search result, so
		// callers must handle null.
		if (location == null) {
			MyLog.e("Twipple", "location is null");
			return null;
		}

		Query q = new Query();

		MyLog.i("Twipple", "searchNearTweet latitude:" + location.getLatitude()
				+ " longitude:" + location.getLongitude()
				+ " maxId:" + maxId
				+ " sinceId:" + sinceId
				);

		// radius is in kilometres; e.g. 1.5 searches within 1.5 km of the given latitude and
		// longitude.
		q.setGeoCode(new GeoLocation(location.getLatitude(), location.getLongitude()), radius, Query.KILOMETERS);
		q.setCount(RESULT_PER_PAGE);
		// A value of 0 leaves that bound unset, so a first call with both ids at 0 fetches the
		// newest page; maxId pages backward and sinceId limits results to newer tweets.
		if (maxId != 0) {
			q.setMaxId(maxId);
		}
		if (sinceId != 0) {
			q.setSinceId(sinceId);
		}
		QueryResult result = getInstance().getTwitter(context).search(q);

		if (result == null) {
			MyLog.e("Twipple", "no tweet in this location:" + location);
			return null;
		} else {
			MyLog.d("Twipple", result.getTweets().size() + " tweets in " + location);
			return result.getTweets();
		}
	}

	/**
	 * 保存した検索を取得する.
	 * 
	 * @param context
	 * @return list
	 * @throws TwitterException
	 */
	public List<SavedSearch> getSearchMemo(Context context)
			throws TwitterException {
		// Returns the current account's saved searches as the API lists them; errors propagate.
		return getInstance().getTwitter(context).getSavedSearches();
	}

	/**
	 *
	 * @return list
	 */
	public UserList createUserList() {
		MyLog.d("Twipple", "createUserList( ");
		return null;

	}

	/**
	 *
	 * @return list
	 */
	public UserList updateUserList() {
		MyLog.d("Twipple", "updateUserList( ");
		return null;
	}

	/**
	 *
	 * @return list
	 */
	public UserList showUserList() {
		MyLog.d("Twipple", "showUserList( ");
		return null;

	}

	/**
	 *
	 * @return list
	 */
	public UserList destroyUserList() {
		MyLog.d("Twipple", "destroyUserList( ");
		return null;

	}

	/**
	 *
	 * @return list
	 */
	public PagableResponseList<UserList> getUserListSubscriptions() {
		MyLog.d("Twipple", "getUserListSubscriptions( ");
		return null;
	}

	/**
	 * リスト削除.
	 * 
	 * @param listID
	 *            リストID
	 * @throws TwitterException
	 */
	public void removeList(Context context, long listID)
			throws TwitterException {
		// Deletes by list id through the current client; a TwitterException propagates to the
		// caller.
		getInstance().getTwitter(context).destroyUserList(listID);
	}

	/**
	 * リスト追加.
	 * 
	 * @param listName
	 *            リスト名
	 * @param optional
	 *            説明
	 * @param stateF
	 *            公開状態
	 * @throws TwitterException
	 */
	public void addList(Context context, String listName, String optional,
			boolean stateF) throws TwitterException {
		// Argument order differs: this method takes the description before the public flag, while
		// the API call takes name, flag, then description.
		getInstance().getTwitter(context).createUserList(listName, stateF, optional);

	}

	/**
	 * リスト編集.
	 * 
	 * @param listID
	 *            リストID
	 * @param listName
	 *            リスト名
	 * @param optional
	 *            説明
	 * @param stateF
	 *            公開状態
	 * @throws TwitterException
	 */
	public void updateList(Context context, long listID, String listName,
			String optional, boolean stateF) throws TwitterException {
		// Same reordering as addList, with the list id first.
		getInstance().getTwitter(context).updateUserList(listID, listName, stateF, optional);

	}

	/**
	 * ツイート取得.
	 * 
	 * @param statusId
	 *            ツイートID
	 * @return TweetBean
	 * @throws TwitterException
	 */

	public TweetBean getStatus(Context context, long statusId)
			throws TwitterException {
		// The fetched status is wrapped in a new TweetBean; a TwitterException propagates.
		return new TweetBean(getInstance().getTwitter(context).showStatus(statusId));
	}

	/**
	 * 指定サイズの画像URLを作成する.
	 * 
	 * @param beforeUrl
	 *            beforeUrl
	 * @param size
	 *            画像サイズ
	 * @return URL
	 */
	public String getImageUrl(String beforeUrl, ProfileImageSize size) {
		// An empty url yields an empty string; a url with no slash makes lastIndexOf return -1 and
		// substring throw.
		String stringRet = "";

		if (beforeUrl.length() != 0) {
			// Splits at the last slash; the filename part keeps its leading slash, so appending it
			// to the directory part restores a full url.
			stringRet = beforeUrl.substring(0, beforeUrl.lastIndexOf("/"));
			String sourceFilename = beforeUrl.substring(
					beforeUrl.lastIndexOf("/"), beforeUrl.length());

			// 拡張子をファイル名から切り出す
			int extensionIdx = sourceFilename.lastIndexOf(".");
			String extension;
			String sourceFilenameExcludeExtension;
			if (extensionIdx != -1) {
				extension = sourceFilename.substring(extensionIdx);
				sourceFilenameExcludeExtension = sourceFilename.substring(0,
						extensionIdx);
			} else {
				extension = "";
				sourceFilenameExcludeExtension = sourceFilename;
			}
			// A known size suffix (BIGGER, NORMAL or MINI) is cut at the last underscore and
			// replaced. With names n and b for NORMAL and BIGGER, "/abc_n.png" becomes
			// "/abc_b.png" for BIGGER and "/abc.png" for null.
			if (sourceFilenameExcludeExtension.endsWith("_"
					+ ProfileImageSize.BIGGER.getName())) {
				String sourceUrlExcludeSize = sourceFilenameExcludeExtension
						.substring(0, sourceFilenameExcludeExtension
								.lastIndexOf("_"));
				if (size == null) {
					stringRet += sourceUrlExcludeSize.concat(extension);
				} else {
					stringRet += sourceUrlExcludeSize.concat("_"
							+ size.getName()).concat(extension);
				}
			} else if (sourceFilenameExcludeExtension.endsWith("_"
					+ ProfileImageSize.NORMAL.getName())) {
				String sourceUrlExcludeSize = sourceFilenameExcludeExtension
						.substring(0, sourceFilenameExcludeExtension
								.lastIndexOf("_"));
				if (size == null) {
					stringRet += sourceUrlExcludeSize.concat(extension);
				} else {
					stringRet += sourceUrlExcludeSize.concat("_"
							+ size.getName()).concat(extension);
				}
			} else if (sourceFilenameExcludeExtension.endsWith("_"
					+ ProfileImageSize.MINI.getName())) {
				String sourceUrlExcludeSize = sourceFilenameExcludeExtension
						.substring(0, sourceFilenameExcludeExtension
								.lastIndexOf("_"));
				if (size == null) {
					stringRet += sourceUrlExcludeSize.concat(extension);
				} else {
					stringRet += sourceUrlExcludeSize.concat("_"
							+ size.getName()).concat(extension);
				}
			} else {
				// No known suffix: null keeps the filename unchanged; otherwise the size suffix is
				// inserted before the extension.
				if (size == null) {
					stringRet += sourceFilename;
				} else {
					stringRet += sourceFilenameExcludeExtension.concat(
							"_" + size.getName()).concat(extension);
				}
			}
		}
		return stringRet;
	}

	/**
	 * 保存済みのアカウント情報でログインする.
	 *
	 * @return ログインに成功したかどうか
	 */
	public boolean login(Context context, String loginUserName) {
		// Looks up the stored account by screen name and makes it current before building both
		// clients. Any exception, such as no stored account for that name, is logged and reported
		// as false.
		try {
			UserInfoManager userInfoManager = UserInfoManager.getInsrance();
			AccountBean user = userInfoManager.getUserInfo(context, loginUserName);
			userInfoManager.setCurrentUserInfo(context, user);
			AccessToken token = new AccessToken(user.getToken(), user.getToken_secret());
			setTwitter(token, user.getConsumerKey(), user.getConsumerSecretKey());
		} catch (Exception e) {
			MyLog.e("Twipple", "login failed. can't get AccessToken.");
			return false;
		}
		return true;
	}

	/**
	 * @param accessToken
	 *            AccessToken
	 */
	public void setTwitter(AccessToken accessToken, String consumerKey, String consumerSecretKey) {
		// Each call replaces both clients, so the last login decides the account for every later
		// request.
		TwitterFactory factory = new TwitterFactory(getConfiguration(consumerKey, consumerSecretKey, true));
		twitter = factory.getInstance(accessToken);

		TwitterFactory factoryMentions = new TwitterFactory(getConfiguration(consumerKey, consumerSecretKey, false));
		twitterForMentions = factoryMentions.getInstance(accessToken);
	}

	/**
	 * 自動再ログイン処理.
	 *
	 * @param context
	 *            コンテキスト
	 */
	public void reLogin(Context context) {
		AccountBean account = null;
		UserInfoManager user_manager = UserInfoManager.getInsrance();
		// 認証済みユーザ名取得
		account = user_manager.getCurrentUserInfo(context);
		// With no current account nothing happens and the clients stay as they were.
		if (account != null) {
			login(context, account.getScreenName());
		}
	}

	/**
	 * ログイン状態の取得.
	 * 
	 * @return boolean
	 */
	public boolean isLogin() {
		// Counts as logged in only when a client exists and getOAuthAccessToken returns without a
		// TwitterException.
		boolean ret = false;
		if (twitter != null) {
			try {
				twitter.getOAuthAccessToken();
				ret = true;
			} catch (TwitterException e) {
			}
		}
		return ret;
	}

	/**
	 * ログアウト.
	 */
	public void logout() {
		MyLog.d("Twipple", "logout");
		// Clears the general client; the next getTwitter call runs reLogin, which rebuilds it if
		// UserInfoManager still has a current account.
		twitter = null;
	}

	/**
	 * Picks the PRO or plain encoded key by TwippleUtils.isPro; the value stays encoded for
	 * getConfiguration to decode.
	 */
	public String getConsumerKey(Context context) {
		if (TwippleUtils.isPro(context)) {
			return CONSUMER_KEY_ENCRYPTED_PRO;
		} else {
			return CONSUMER_KEY_ENCRYPTED;
		}
	}

	/**
	 * Secret counterpart of getConsumerKey, with the same PRO switch.
	 */
	public String getConsumerKeySecret(Context context) {
		if (TwippleUtils.isPro(context)) {
			return CONSUMER_SECRET_ENCRYTED_PRO;
		} else {
			return CONSUMER_SECRET_ENCRYTED;
		}
	}

	/**
	 * Returns the older encoded key, PRO or plain by TwippleUtils.isPro.
	 */
	public String getOldConsumerKey(Context context) {
		if (TwippleUtils.isPro(context)) {
			return CONSUMER_KEY_OLD_PRO;
		} else {
			return CONSUMER_KEY_OLD;
		}
	}

	/**
	 * Returns the older encoded secret, PRO or plain by TwippleUtils.isPro.
	 */
	public String getOldConcumerKeySecret(Context context) {
		if (TwippleUtils.isPro(context)) {
			return CONSUMER_SECRET_KEY_OLD_PRO;
		} else {
			return CONSUMER_SECRET_KEY_OLD;
		}
	}

}

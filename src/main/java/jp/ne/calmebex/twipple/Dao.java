/*
 * Caches timelines, direct messages, user profiles, lists, hashtag history, drafts, mute filters,
 * followed ids and pending offline edits for one or more signed-in accounts in a single SQLite
 * database. Each status is stored once in the status table, and the account table links its id to
 * an account, a timeline kind (belong), an optional key, a gap marker and a read state; most
 * timeline queries join the two. createFilterString turns the stored filter rows and filter
 * preferences into extra SQL conditions that are appended to timeline and unread-count queries.
 * Callers use the shared instance from getInstance, which opens the writable database once, and
 * the nested MySQLiteOpenHelper creates or migrates the schema on that first open.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.OfflineDataBean;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.setting.SettingUtil;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.tweet.Draft;
import jp.ne.calmebex.twipple.tweet.HashTag;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.twitter.TwitterListBean;
import jp.ne.calmebex.twipple.twitter.TwitterUserBean;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.IDs;
import twitter4j.MediaEntity;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.User;
import twitter4j.UserList;

/**
 * Holds one open database handle for the whole process. Apart from getInstance, no method here is
 * synchronized, and only the batch insert paths, the quote-column migration and insertFriendsIDs
 * wrap their work in transactions.
 */
public class Dao {
	/**
	 * Status content, one row per status id. A retweet is stored under the retweet's own id: the
	 * main user columns hold the original author and the retweet_* columns hold the account that
	 * retweeted it.
	 */
	public static final String TABLE_STATUS = "status";
	public static final String COLUMN_STATUS_ID = "id";
	public static final String COLUMN_STATUS_SCREEN_NAME = "screen_name";
	public static final String COLUMN_STATUS_NAME = "name";
	public static final String COLUMN_STATUS_USER_ID = "user_id";
	public static final String COLUMN_STATUS_IS_USER_PROTECTED = "is_user_protected";
	public static final String COLUMN_STATUS_CREATED_AT = "created_at";
	public static final String COLUMN_STATUS_TEXT = "text";
	public static final String COLUMN_STATUS_TEXT_EXPANDED = "text_expanded";
	public static final String COLUMN_STATUS_TEXT_ENTITIES = "text_entities";
	public static final String COLUMN_STATUS_SOURCE = "source";
	public static final String COLUMN_STATUS_SOURCE_STR = "source_str";
	/**
	 * The stored column name is spelled differently from the constant. The qrs_ alias in
	 * getTweetColumns and the name read in setQuoteRtBean repeat that exact spelling, so all three
	 * must change together.
	 */
	public static final String COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID = "in_reply_tostatus__id";
	public static final String COLUMN_STATUS_LATITUDE = "latitude";
	public static final String COLUMN_STATUS_LONGITUDE = "longitude";
	public static final String COLUMN_STATUS_PROFILE_IMAGE_URL = "profile_image_url";
	public static final String COLUMN_STATUS_RETWEET_ID = "retweet_id";
	public static final String COLUMN_STATUS_RETWEET_SCREEN_NAME = "retweet_screen_name";
	public static final String COLUMN_STATUS_RETWEET_NAME = "retweet_name";
	public static final String COLUMN_STATUS_RETWEET_USER_ID = "retweet_user_id";
	public static final String COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL = "retweet_profile_image_url";
	public static final String COLUMN_STATUS_RETWEET_CREATED_AT = "retweet_created_at";
	public static final String COLUMN_STATUS_RETWEET_SOURCE = "retweet_source";
	public static final String COLUMN_STATUS_RETWEET_SOURCE_STR = "retweet_source_str";
	public static final String COLUMN_STATUS_DMUSER_SCREEN_NAME = "dmuser_screen_name";
	public static final String COLUMN_STATUS_DMUSER_NAME = "dmuser_name";
	public static final String COLUMN_STATUS_DMUSER_ID = "dmuser_id";
	/**
	 * Written with String.valueOf(boolean) and read back with Boolean.valueOf, so only the text
	 * "true" (in any letter case) reads back as favorited.
	 */
	public static final String COLUMN_STATUS_IS_FAVORITED = "is_favorited";
	public static final String COLUMN_STATUS_THUMBNAIL_URL = "thumbnail_url";
	public static final String COLUMN_STATUS_LANG = "lang";
	/**
	 * Set only for received direct messages, to DM_ENGLISH_ONLY or DM_NOT_ENGLISH_ONLY.
	 * createFilterString hides rows flagged 1 when the english_dm preference is on.
	 */
	public static final String COLUMN_STATUS_ENGLISH_DM_FLAG = "english_dm";

	/**
	 * insertQuoteRtStatus writes 1 here, and ordinary inserts write an explicit null. Timeline
	 * queries keep only rows where this is null, so quoted statuses are stored for the left join
	 * but are never listed on their own.
	 */
	public static final String COLUMN_STATUS_QUOTE_RT_FLG = "quote_rt_flg";
	public static final String COLUMN_STATUS_QUOTE_RT_STATUS_ID = "quote_rt_status_id";
	public static final String COLUMN_STATUS_QUOTE_RT_DISPLAY_URL = "quote_rt_display_url";
	public static final String COLUMN_STATUS_QUOTE_RT_RAW_URL = "quote_rt_raw_url";
	public static final String COLUMN_STATUS_IS_PROTECTED_QUOTE_RT = "is_protected_quote_rt";

	/**
	 * Links status ids to an account, a belong, a kind (normal or gap), an optional key and a read
	 * state. The unique index on (id, account_id, belong_id, kind) makes a repeated link fail, and
	 * insertWithTrace logs that failure and ignores it.
	 */
	public static final String TABLE_ACCOUNT = "account";
	public static final String COLUMN_ACCOUNT__ID = "_id";
	public static final String COLUMN_ACCOUNT_ACCOUNT_ID = "account_id";
	/**
	 * Holds one of the TWEET_BELONG_* values or, for a list timeline, the list id itself; isListId
	 * tells the two apart.
	 */
	public static final String COLUMN_ACCOUNT_BELONG_ID = "belong_id";
	public static final String COLUMN_ACCOUNT_KIND = "kind";
	public static final String COLUMN_ACCOUNT_ID = "id";
	/**
	 * Narrows a belong to one search keyword, user screen name or favorites key. It stays null
	 * when unused, and getTweetCursor matches "is null" when the caller passes no key.
	 */
	public static final String COLUMN_ACCOUNT_KEY = "key";
	public static final String COLUMN_ACCOUNT_READ_STATUS = "read_status";

	/**
	 * One row per tag text, which is the primary key, with the time it was last used in
	 * milliseconds.
	 */
	public static final String TABLE_HASH_TAG = "hash_tag";
	public static final String COLUMN_HASH_TAG_HASH_TAG = "hash_tag";
	public static final String COLUMN_HASH_TAG_LAST_USING = "last_using";

	/**
	 * Profile cache keyed by screen name. insertUserInfo updates the row when one already exists
	 * instead of inserting.
	 */
	public static final String TABLE_USER = "user";
	public static final String COLUMN_USER_SCREEN_NAME = "screen_name";
	public static final String COLUMN_USER_ID = "id";
	public static final String COLUMN_USER_NAME = "name";
	public static final String COLUMN_USER_IMAGE = "image";
	public static final String COLUMN_USER_LOCATION = "location";
	public static final String COLUMN_USER_WEB = "web";
	public static final String COLUMN_USER_INTRODUCTION = "introduction";
	public static final String COLUMN_USER_TWEET_COUNT = "tweet_count";
	public static final String COLUMN_USER_FRIEND_COUNT = "friend_count";
	public static final String COLUMN_USER_FOLLOWER_COUNT = "follower_count";
	public static final String COLUMN_USER_FAVOURITE_COUNT = "favourite_count";
	public static final String COLUMN_USER_GEO_ENABLED = "geo_enabled";
	public static final String COLUMN_USER_PROTECTED = "protected";
	public static final String COLUMN_USER_LANG = "lang";

	/**
	 * Cached lists of an account: screen_name is the account whose lists these are, and kind
	 * separates owned lists from subscribed ones.
	 */
	public static final String TABLE_USER_LIST = "user_list";
	public static final String COLUMN_USER_LIST_ID = "id";
	public static final String COLUMN_USER_LIST_FULL_NAME = "full_name";
	public static final String COLUMN_USER_LIST_SLUG = "slug";
	public static final String COLUMN_USER_LIST_DESCRIPTION = "description";
	public static final String COLUMN_USER_LIST_SUBSCRIBER_COUNT = "subscriber_count";
	public static final String COLUMN_USER_LIST_MEMNER_COUNT = "member_count";
	public static final String COLUMN_USER_LIST_URI = "uri";
	public static final String COLUMN_USER_LIST_MODE = "mode";
	public static final String COLUMN_USER_LIST_OWNER_SCREEN_NAME = "owner_screen_name";
	public static final String COLUMN_USER_LIST_OWNER_PROFILE_IMAGE_URL = "owner_profile_image_url";
	public static final String COLUMN_USER_LIST_KIND = "kind";
	public static final String COLUMN_USER_LIST_NAME = "name";
	public static final String COLUMN_USER_LIST_SCREEN_NAME = "screen_name";
	public static final String COLUMN_USER_LIST_STATUS__ID = "_id";

	/**
	 * Followed user ids per account. The no_friends_mention filter reads them through a subquery.
	 */
	public static final String TABLE_FRIENDS_IDS = "friends_ids";
	public static final String COLUMN_FRIENDS__ID = "_id";
	public static final String COLUMN_FRIENDS_ID = "id";
	public static final String COLUMN_FRIENDS_ACCOUNT_ID = "account_id";

	/**
	 * Maps an account's retweet id (my_tweeted_id) to the original status id (org_tweet_id), so
	 * either id can be looked up from the other.
	 */
	public static final String TABLE_RETWEETED_BY_ME = "retweeted_by_me";
	public static final String COLUMN_RETWEETED_BY_ME__ID = "__id";
	public static final String COLUMN_RETWEETED_BY_ME_MYTWEETE_ID = "my_tweeted_id";
	public static final String COLUMN_RETWEETED_BY_ME_ORGTWEET_ID = "org_tweet_id";
	public static final String COLUMN_RETWEETED_BY_ME_ACCOUNT_ID = "account_id";

	/**
	 * Each (category, text) filter is stored as four rows, one per belong (home, mention, list,
	 * search), and each row carries its own ON or OFF status.
	 */
	public static final String TABLE_FILTER = "filter";
	public static final String COLUMN_FILTER_ID = "id";
	public static final String COLUMN_FILTER_CATEGORY = "category";
	public static final String COLUMN_FILTER_TEXT = "text";
	public static final String COLUMN_FILTER_BELONG_ID = "belong_id";
	public static final String COLUMN_FILTER_STATUS = "status";
	/**
	 * User id of a muted user, looked up by getFilterUserScreenName; getMutedUserId returns it as
	 * text.
	 */
	public static final String COLUMN_FILTER_HIDDEN_USER_ID = "hidden_user_id";

	public static final String TABLE_DRAFT = "draft";
	public static final String COLUMN_DRAFT_ID = "id";
	public static final String COLUMN_DRAFT_SCREEN_NAME = "screen_name";
	public static final String COLUMN_DRAFT_DM_SEND_TO_SCREEN_NAME = "dm_send_to_screen_name";
	public static final String COLUMN_DRAFT_TYPE = "type";
	public static final String COLUMN_DRAFT_DRAFT = "draft";
	/**
	 * Last update time of the draft. getDrafts orders by it newest first, and updateDraftByKey
	 * compares it before overwriting.
	 */
	public static final String COLUMN_DRAFT_DATE = "last_update";
	public static final String COLUMN_DRAFT_REPLYID = "reply_id";
	public static final String COLUMN_DRAFT_REPLY_TO_SCREEN_NAME = "reply_to_screen_name";
	public static final String COLUMN_DRAFT_REPLY_TWEET = "reply_tweet";
	public static final String COLUMN_DRAFT_LATITUDE = "latitude";
	public static final String COLUMN_DRAFT_LONGITUDE = "longitude";
	public static final String COLUMN_DRAFT_FACEBOOK_ENABLE = "facebook_enable";
	public static final String COLUMN_DRAFT_TWITTER_ENABLE = "twitter_enable";
	public static final String COLUMN_DRAFT_JSON_IMAGE_ARRAY = "json_image_array";
	/**
	 * Lookup key used by the ByKey methods. The schema does not make it unique, so every row with
	 * a matching key is updated or deleted.
	 */
	public static final String COLUMN_DRAFT_KEY = "key";

	/**
	 * Pending changes recorded for later sync. Type and action are stored as enum ordinals, so
	 * reordering OfflineDataType or OfflineAction would change the meaning of rows already stored.
	 */
	public static final String TABLE_OFFLINE_DATA = "offline_data";
	public static final String COLUMN_OFFLINE__ID = "_id";
	public static final String COLUMN_OFFLINE_ACCOUNT_ID = "account_id";
	public static final String COLUMN_OFFLINE_TYPE = "type";
	public static final String COLUMN_OFFLINE_TEXT = "text";
	public static final String COLUMN_OFFLINE_ACTION = "action";
	public static final String COLUMN_OFFLINE_ID = "id";

	public static final String TABLE_INDEX_ACCOUNT = "account_index";
	public static final String TABLE_UNIQUE_INDEX_ACCOUNT = "account_unique_index";
	public static final String TABLE_INDEX_USER_LIST = "user_list_index";

	/**
	 * Scratch copy of the user table used for search suggestions. createAllTable never creates it;
	 * it exists only after initUserWorkTable runs.
	 */
	public static final String TABLE_USER_WORK = "user_work";

	/**
	 * Value written into the key column of every draft row that existed before the key column was
	 * added.
	 */
	public static final String DRAFT_KEY_VALUE_DEFAULT_BEFORE_DATABASE_VERSION_16 = "";

	/**
	 * convertMatrixCursorForSuggestion fills slots 0 to 3 in this exact order, so the two must
	 * change together.
	 */
	private static final String[] SUGGESTION_COLUMNS = {
			android.provider.BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA };

	/**
	 * Gap rows mark a hole between fetched batches. Timeline queries order by kind descending, so
	 * at equal ids the normal row comes before the gap row.
	 */
	public static final int TWEET_KIND_GAP = 0;
	public static final int TWEET_KIND_NORMAL = 1;

	public static final int TWEET_READ_STATUS_READ = 0;
	public static final int TWEET_READ_STATUS_UNREAD = 1;

	public static final int USER_LIST_KIND_OWN = 0;
	public static final int USER_LIST_KIND_SUBSCRIPTION = 1;

	public static final int FILTER_NOT_REGISTERED_ON_SERVER = 0;
	public static final int FILTER_REGISTERED_ON_SERVER = 1;

	/**
	 * Only rows whose status is ON turn into SQL conditions in createFilterString.
	 */
	public static final int FILTER_STATUS_ON = 1;
	public static final int FILTER_STATUS_OFF = 2;

	public static final int FILTER_CATEGORY_WORD = 1;
	public static final int FILTER_CATEGORY_CLIENT = 2;
	public static final int FILTER_CATEGORY_USER = 3;

	/**
	 * Timeline kinds stored in belong_id. Any value outside this fixed set is treated as a list
	 * id; note that search mention is 0.
	 */
	public static final int TWEET_BELONG_HOME = 1;
	public static final int TWEET_BELONG_MENTION = 2;
	public static final int TWEET_BELONG_RECEIVE_MESSAGE = 3;
	public static final int TWEET_BELONG_SENT_MESSAGE = 4;
	public static final int TWEET_BELONG_SEARCH = 5;
	public static final int TWEET_BELONG_FAVORITE = 6;
	public static final int TWEET_BELONG_USER = 7;
	public static final int TWEET_BELONG_RETWEETED_TO_ME = 8;
	public static final int TWEET_BELONG_RETWEETED_BY_ME = 9;
	public static final int TWEET_BELONG_RETWEETS_OF_ME = 10;
	public static final int TWEET_BELONG_LIST = 11;
	public static final int TWEET_BELONG_SEARCH_MENTION = 0;

	public static final int TWEET_BELONG_MAX_VALUE = 20;

	public static final int DM_ENGLISH_ONLY = 1;
	public static final int DM_NOT_ENGLISH_ONLY = 0;

	public static final int TWEET_FACEBOOK_ENABLE = 1;
	public static final int TWEET_FACEBOOK_DISABLE = 2;

	/**
	 * getDrafts reads these two flag pairs differently: twitter_enable counts as enabled unless it
	 * equals the DISABLE value, while the other flag counts only when it equals its ENABLE value.
	 * A null column reads as 0, which gives enabled for the first and disabled for the second.
	 */
	public static final int TWEET_TWITTER_ENABLE = 1;
	public static final int TWEET_TWITTER_DISABLE = 2;

	/**
	 * Stored in the draft type column; getDrafts maps them back to Draft.DraftType.
	 */
	private static final int DRAFT_TYPE_TWEET = 0;
	private static final int DRAFT_TYPE_DM = 1;

	/**
	 * The Context given to the first getInstance call. getThumbnailItem uses it to read the
	 * thumbnail quality setting.
	 */
	private Context context;

	/**
	 * Names the columns of an image table; each constant exposes its column string through val.
	 */
	public enum ImageColumns {
		ID("id"), STATUS_ID("status_id"), URL("url");

		public String val;

		ImageColumns(String s) {
			val = s;
		}
	}

	/**
	 * Non-static inner class so the CREATE and DROP strings can reach the outer column constants.
	 * It keeps its own Context, which the version-16 migration needs.
	 */
	class MySQLiteOpenHelper extends SQLiteOpenHelper {

		private static final String DB_FILENAME = "twipple.db";
		/**
		 * Raising this number requires a matching branch in onUpgrade. Any old version without its
		 * own branch drops and recreates all tables.
		 */
		private static final int DB_VERSION = 17;

		/**
		 * Uses "if not exists", like the filter, friends, offline and hash tag tables, so running
		 * it against a database that already has the table does nothing; the upgrade branches run
		 * CREATE_TABLE_FILTER and CREATE_TABLE_FRIENDS_IDS again on that basis.
		 */
		private static final String CREATE_TABLE_DRAFT = "create table if not exists "
				+ TABLE_DRAFT
				+ "("
				+ COLUMN_DRAFT_ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_DRAFT_SCREEN_NAME
				+ " text,"
				+ COLUMN_DRAFT_DM_SEND_TO_SCREEN_NAME
				+ " text,"
				+ COLUMN_DRAFT_TYPE
				+ " integer,"
				+ COLUMN_DRAFT_DRAFT
				+ " text,"
				+ COLUMN_DRAFT_DATE
				+ " integer,"
				+ COLUMN_DRAFT_REPLYID
				+ " numeric,"
				+ COLUMN_DRAFT_REPLY_TO_SCREEN_NAME
				+ " text,"
				+ COLUMN_DRAFT_REPLY_TWEET
				+ " text,"
				+ COLUMN_DRAFT_LATITUDE
				+ " double,"
				+ COLUMN_DRAFT_LONGITUDE
				+ " double,"
				+ COLUMN_DRAFT_FACEBOOK_ENABLE
				+ " integer,"
				+ COLUMN_DRAFT_TWITTER_ENABLE
				+ " integer,"
				+ COLUMN_DRAFT_JSON_IMAGE_ARRAY
				+ " text,"
				+ COLUMN_DRAFT_KEY + " text" + ")";

		private static final String CREATE_TABLE_FILTER = "create table if not exists "
				+ TABLE_FILTER
				+ "("
				+ COLUMN_FILTER_ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_FILTER_CATEGORY
				+ " integer,"
				+ COLUMN_FILTER_TEXT
				+ " text,"
				+ COLUMN_FILTER_BELONG_ID
				+ " integer,"
				+ COLUMN_FILTER_STATUS
				+ " integer,"
				+ COLUMN_FILTER_HIDDEN_USER_ID
				+ " integer"
				+ ")";

		private static final String CREATE_TABLE_OFFLINE_DATA = "create table if not exists "
				+ TABLE_OFFLINE_DATA
				+ "("
				+ COLUMN_OFFLINE__ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_OFFLINE_ACCOUNT_ID
				+ " integer,"
				+ COLUMN_OFFLINE_TYPE
				+ " integer,"
				+ COLUMN_OFFLINE_TEXT
				+ " text,"
				+ COLUMN_OFFLINE_ACTION
				+ " integer,"
				+ COLUMN_OFFLINE_ID + " text" + ")";

		private static final String CREATE_TABLE_FRIENDS_IDS = "create table if not exists "
				+ TABLE_FRIENDS_IDS
				+ "("
				+ COLUMN_FRIENDS__ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_FRIENDS_ID
				+ " integer,"
				+ COLUMN_FRIENDS_ACCOUNT_ID
				+ " integer" + ")";
		/**
		 * Key is not part of this index, so one status can be linked only once per account, belong
		 * and kind, even under two different keys. The same status can still appear once as normal
		 * and once as gap.
		 */
		private static final String CREATE_UNIQUE_INDEX_ACCOUNT = "create unique index "
				+ TABLE_UNIQUE_INDEX_ACCOUNT
				+ " on "
				+ TABLE_ACCOUNT
				+ " ("
				+ COLUMN_ACCOUNT_ID
				+ ", "
				+ COLUMN_ACCOUNT_ACCOUNT_ID
				+ ", "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ ", " + COLUMN_ACCOUNT_KIND + ")";
		/**
		 * Has no "if not exists" clause, like the account, user, user_list and retweeted_by_me
		 * tables, so createAllTable fails while these tables still exist and must follow
		 * deleteAllTable, as onUpgrade and restoreDB do.
		 */
		private static final String CREATE_TABLE_STATUS = "create table "
				+ TABLE_STATUS
				+ "("
				+ COLUMN_STATUS_ID
				+ " integer primary key not null,"
				+ COLUMN_STATUS_SCREEN_NAME
				+ " text,"
				+ COLUMN_STATUS_NAME
				+ " text,"
				+ COLUMN_STATUS_USER_ID
				+ " integer,"
				+ COLUMN_STATUS_IS_USER_PROTECTED
				+ " integer,"
				+ COLUMN_STATUS_CREATED_AT
				+ " numeric,"
				+ COLUMN_STATUS_TEXT
				+ " text,"
				+ COLUMN_STATUS_TEXT_EXPANDED
				+ " text,"
				+ COLUMN_STATUS_TEXT_ENTITIES
				+ " text,"
				+ COLUMN_STATUS_SOURCE
				+ " text,"
				+ COLUMN_STATUS_SOURCE_STR
				+ " text," + COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID
				+ " long," + COLUMN_STATUS_LATITUDE
				+ " real," + COLUMN_STATUS_LONGITUDE
				+ " real," + COLUMN_STATUS_PROFILE_IMAGE_URL
				+ " text," + COLUMN_STATUS_RETWEET_SCREEN_NAME
				+ " text," + COLUMN_STATUS_RETWEET_NAME
				+ " text," + COLUMN_STATUS_RETWEET_USER_ID
				+ " integer," + COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL
				+ " text," + COLUMN_STATUS_RETWEET_CREATED_AT
				+ " numeric," + COLUMN_STATUS_RETWEET_SOURCE
				+ " text," + COLUMN_STATUS_RETWEET_SOURCE_STR
				+ " text," + COLUMN_STATUS_DMUSER_SCREEN_NAME
				+ " text," + COLUMN_STATUS_DMUSER_NAME
				+ " text," + COLUMN_STATUS_DMUSER_ID
				+ " integer," + COLUMN_STATUS_IS_FAVORITED
				+ " text," + COLUMN_STATUS_THUMBNAIL_URL
				+ " text," + COLUMN_STATUS_RETWEET_ID
				+ " integer," + COLUMN_STATUS_ENGLISH_DM_FLAG
				+ " integer," + COLUMN_STATUS_LANG + " text,"
				+ COLUMN_STATUS_QUOTE_RT_FLG + " integer default null,"
				+ COLUMN_STATUS_QUOTE_RT_STATUS_ID + " text default null,"
				+ COLUMN_STATUS_QUOTE_RT_DISPLAY_URL + " text default null,"
				+ COLUMN_STATUS_QUOTE_RT_RAW_URL + " text default null,"
				+ COLUMN_STATUS_IS_PROTECTED_QUOTE_RT + " integer(1) default 0)";

		/**
		 * The autoincrement _id gives each link row its own handle; count(_id) and the trimming
		 * deletes in deleteOldTimelineByBelongID and deleteAllTimelineByBelongID use it.
		 */
		private static final String CREATE_TABLE_ACCOUNT = "create table "
				+ TABLE_ACCOUNT
				+ "("
				+ COLUMN_ACCOUNT__ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_ACCOUNT_ACCOUNT_ID
				+ " integer,"
				+ COLUMN_ACCOUNT_BELONG_ID
				+ " integer,"
				+ COLUMN_ACCOUNT_KIND
				+ " integer,"
				+ COLUMN_ACCOUNT_ID
				+ " integer,"
				+ COLUMN_ACCOUNT_KEY
				+ " text," + COLUMN_ACCOUNT_READ_STATUS + " integer)";

		/**
		 * Package-visible, together with the matching DROP string, so initUserWorkTable can run
		 * both through the helper class.
		 */
		static final String CREATE_TABLE_USER_WORK = "create table "
				+ TABLE_USER_WORK
				+ "("
				+ COLUMN_USER_SCREEN_NAME
				+ " text primary key,"
				+ COLUMN_USER_ID
				+ " numeric,"
				+ COLUMN_USER_NAME
				+ " text,"
				+ COLUMN_USER_IMAGE
				+ " text,"
				+ COLUMN_USER_LOCATION
				+ " text,"
				+ COLUMN_USER_WEB
				+ " text,"
				+ COLUMN_USER_INTRODUCTION
				+ " text,"
				+ COLUMN_USER_TWEET_COUNT
				+ " integer,"
				+ COLUMN_USER_FRIEND_COUNT
				+ " integer,"
				+ COLUMN_USER_FOLLOWER_COUNT
				+ " integer,"
				+ COLUMN_USER_FAVOURITE_COUNT
				+ " integer,"
				+ COLUMN_USER_GEO_ENABLED
				+ " integer,"
				+ COLUMN_USER_PROTECTED
				+ " integer," + COLUMN_USER_LANG + " text)";

		/**
		 * deleteAllTable never drops this table, and "if not exists" lets createAllTable pass over
		 * it, so hashtag history survives a full rebuild.
		 */
		private static final String CREATE_TABLE_HASH_TAG = "create table if not exists "
				+ TABLE_HASH_TAG
				+ "("
				+ COLUMN_HASH_TAG_HASH_TAG
				+ " text primary key ,"
				+ COLUMN_HASH_TAG_LAST_USING + " integer" + ")";
		private static final String CREATE_TABLE_USER = "create table " + TABLE_USER + "("
				+ COLUMN_USER_SCREEN_NAME + " text primary key," + COLUMN_USER_ID
				+ " numeric," + COLUMN_USER_NAME + " text," + COLUMN_USER_IMAGE
				+ " text," + COLUMN_USER_LOCATION + " text," + COLUMN_USER_WEB
				+ " text," + COLUMN_USER_INTRODUCTION + " text,"
				+ COLUMN_USER_TWEET_COUNT + " integer,"
				+ COLUMN_USER_FRIEND_COUNT + " integer,"
				+ COLUMN_USER_FOLLOWER_COUNT + " integer,"
				+ COLUMN_USER_FAVOURITE_COUNT + " integer,"
				+ COLUMN_USER_GEO_ENABLED + " integer,"
				+ COLUMN_USER_PROTECTED + " integer,"
				+ COLUMN_USER_LANG + " text" + ")";
		/**
		 * The _id column uses the COLUMN_USER_LIST_STATUS__ID constant; the list's own id goes in
		 * the id column.
		 */
		private static final String CREATE_TABLE_USER_LIST = "create table "
				+ TABLE_USER_LIST
				+ "("
				+ COLUMN_USER_LIST_STATUS__ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_USER_LIST_SCREEN_NAME
				+ " text,"
				+ COLUMN_USER_LIST_KIND
				+ " integer,"
				+ COLUMN_USER_LIST_ID
				+ " integer,"
				+ COLUMN_USER_LIST_NAME
				+ " text,"
				+ COLUMN_USER_LIST_FULL_NAME
				+ " text,"
				+ COLUMN_USER_LIST_SLUG
				+ " text,"
				+ COLUMN_USER_LIST_DESCRIPTION
				+ " text,"
				+ COLUMN_USER_LIST_SUBSCRIBER_COUNT
				+ " integer,"
				+ COLUMN_USER_LIST_MEMNER_COUNT
				+ " integer,"
				+ COLUMN_USER_LIST_URI
				+ " text,"
				+ COLUMN_USER_LIST_MODE
				+ " integer,"
				+ COLUMN_USER_LIST_OWNER_SCREEN_NAME
				+ " text,"
				+ COLUMN_USER_LIST_OWNER_PROFILE_IMAGE_URL + " text" + ")";

		private static final String CREATE_TABLE_RETWEETED_BY_ME = "create table "
				+ TABLE_RETWEETED_BY_ME
				+ "("
				+ COLUMN_RETWEETED_BY_ME__ID
				+ " integer primary key autoincrement not null,"
				+ COLUMN_RETWEETED_BY_ME_MYTWEETE_ID
				+ " integer not null,"
				+ COLUMN_RETWEETED_BY_ME_ORGTWEET_ID
				+ " integer not null,"
				+ COLUMN_RETWEETED_BY_ME_ACCOUNT_ID + " integer not null" + ")";

		/**
		 * Covers the account_id and belong_id conditions that almost every timeline query applies.
		 */
		private static final String CREATE_INDEX_ACCOUNT = "create index "
				+ TABLE_INDEX_ACCOUNT + " on " + TABLE_ACCOUNT + "("
				+ COLUMN_ACCOUNT_ACCOUNT_ID + ", " + COLUMN_ACCOUNT_BELONG_ID
				+ ")";

		/**
		 * Matches the (screen_name, kind) conditions used by setTwitterList and deleteList.
		 */
		private static final String CREATE_INDEX_USER_LIST = "create index "
				+ TABLE_INDEX_USER_LIST + " on " + TABLE_USER_LIST + "("
				+ COLUMN_USER_LIST_SCREEN_NAME + ", " + COLUMN_USER_LIST_KIND
				+ ")";
		/**
		 * The DROP statements use "if exists" so deleteAllTable also works on a half-built
		 * database, for example after a migration step has thrown.
		 */
		private static final String DROP_TABLE_STATUS = "drop table if exists "
				+ TABLE_STATUS;
		private static final String DROP_TABLE_ACCOUNT = "drop table if exists "
				+ TABLE_ACCOUNT;
		static final String DROP_TABLE_USER_WORK = "drop table if exists "
				+ TABLE_USER_WORK;
		private static final String DROP_TABLE_USER = "drop table if exists "
				+ TABLE_USER;
		private static final String DROP_TABLE_USER_LIST = "drop table if exists "
				+ TABLE_USER_LIST;
		private static final String DROP_TABLE_RETWEETED_BY_ME = "drop table if exists "
				+ TABLE_RETWEETED_BY_ME;
		private static final String DROP_UNIQUE_INDEX_ACCOUNT = "drop index if exists "
				+ TABLE_UNIQUE_INDEX_ACCOUNT;
		private static final String DROP_INDEX_ACCOUNT = "drop index if exists "
				+ TABLE_INDEX_ACCOUNT;
		private static final String DROP_INDEX_USER_LIST = "drop index if exists "
				+ TABLE_INDEX_USER_LIST;
		private static final String DROP_TABLE_FRIENDS_IDS = "drop table if exists "
				+ TABLE_FRIENDS_IDS;
		private static final String DROP_TABLE_FILTER = "drop table if exists "
				+ TABLE_FILTER;
		private static final String DROP_TABLE_DRAFT = "drop table if exists "
				+ TABLE_DRAFT;
		private static final String DROP_TABLE_OFFLINE_DATA = "drop table if exists "
				+ TABLE_OFFLINE_DATA;

		private Context context;

		/**
		 * Registers the file name and version with SQLiteOpenHelper; nothing is opened until
		 * getWritableDatabase is called.
		 */
		public MySQLiteOpenHelper(Context context) {
			super(context, DB_FILENAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install gets the complete version-17 schema directly, with no migration
			// steps.
			createAllTable(db);
		}

		/**
		 * Adds the five quote-retweet columns inside one transaction, so either all of them are
		 * committed or none are. onUpgrade already runs inside the helper's own transaction, so
		 * this transaction nests in that one.
		 */
		private void alterQuoteRTFor17(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("alter table ");
				sb.append(TABLE_STATUS);
				sb.append(" add ");
				sb.append(COLUMN_STATUS_QUOTE_RT_FLG);
				sb.append(" integer default null;");
				db.execSQL(sb.toString());

				StringBuilder sb2 = new StringBuilder();
				sb2.append("alter table ");
				sb2.append(TABLE_STATUS);
				sb2.append(" add ");
				sb2.append(COLUMN_STATUS_QUOTE_RT_STATUS_ID);
				sb2.append(" integer default null;");
				db.execSQL(sb2.toString());

				StringBuilder sb3 = new StringBuilder();
				sb3.append("alter table ");
				sb3.append(TABLE_STATUS);
				sb3.append(" add ");
				sb3.append(COLUMN_STATUS_QUOTE_RT_DISPLAY_URL);
				sb3.append(" text default null;");
				db.execSQL(sb3.toString());

				StringBuilder sb4 = new StringBuilder();
				sb4.append("alter table ");
				sb4.append(TABLE_STATUS);
				sb4.append(" add ");
				sb4.append(COLUMN_STATUS_QUOTE_RT_RAW_URL);
				sb4.append(" text default null;");
				db.execSQL(sb4.toString());

				StringBuilder sb5 = new StringBuilder();
				sb5.append("alter table ");
				sb5.append(TABLE_STATUS);
				sb5.append(" add ");
				sb5.append(COLUMN_STATUS_IS_PROTECTED_QUOTE_RT);
				sb5.append(" integer(1) default 0;");
				db.execSQL(sb5.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Order matters: the key column must be added to the draft table before the update that
		 * fills it for existing rows.
		 */
		private void addNewDatabaseVersion16Feature(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_OFFLINE_DATA);
			db.execSQL("alter table " + TABLE_FILTER + " add " + COLUMN_FILTER_HIDDEN_USER_ID
					+ " integer;");
			db.execSQL("alter table " + TABLE_DRAFT + " add " + COLUMN_DRAFT_KEY + " text;");

			ContentValues values = new ContentValues();
			values.put(COLUMN_DRAFT_KEY, DRAFT_KEY_VALUE_DEFAULT_BEFORE_DATABASE_VERSION_16);
			// A null where clause updates every existing draft row.
			db.update(TABLE_DRAFT, values, null, null);

			// Treats each key of this preferences file as a screen name and asks
			// SynchronizationUtil to register that account's muted users as offline data, which
			// needs the offline table created just above.
			SharedPreferences sp = context.getSharedPreferences("twipple", Context.MODE_PRIVATE);
			if (sp != null) {
				for (Map.Entry<String, ?> map : sp.getAll().entrySet()) {
					String screenName = map.getKey();

					SynchronizationUtil syncInst = new SynchronizationUtil(context, screenName);
					syncInst.registerOfflineMutedUsersWhenVersionUp(context);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 16) {
				alterQuoteRTFor17(db);
			} else if (oldVersion == 15) {
				try {
					addNewDatabaseVersion16Feature(db);
					alterQuoteRTFor17(db);
				} catch (SQLException ex) {
					deleteAllTable(db);
					createAllTable(db);
				}
			} else if (oldVersion == 14) {
				try {
					addNewDatabaseVersion16Feature(db);
					// Filter and friends tables are created here only when TwippleUtils.isPro
					// returns false; both CREATE statements use "if not exists".
					if (!TwippleUtils.isPro(context)) {
						db.execSQL(CREATE_TABLE_FILTER);
						db.execSQL(CREATE_TABLE_FRIENDS_IDS);
					}
					alterQuoteRTFor17(db);
				} catch (SQLException ex) {
					deleteAllTable(db);
					createAllTable(db);
				}
			} else if (oldVersion == 13) {
				try {
					addNewDatabaseVersion16Feature(db);
					if (!TwippleUtils.isPro(context)) {
						db.execSQL(CREATE_TABLE_FILTER);
						db.execSQL(CREATE_TABLE_FRIENDS_IDS);
					}
					// Only versions 12 and 13 receive the english_dm column; the branches for 14
					// and later do not add it.
					db.execSQL("alter table " + TABLE_STATUS + " add "
							+ COLUMN_STATUS_ENGLISH_DM_FLAG + " integer;");
					alterQuoteRTFor17(db);
				} catch (SQLException ex) {
					deleteAllTable(db);
					createAllTable(db);
				}
			} else if (oldVersion == 12) {
				try {
					addNewDatabaseVersion16Feature(db);
					if (!TwippleUtils.isPro(context)) {
						db.execSQL(CREATE_TABLE_FILTER);
						db.execSQL(CREATE_TABLE_FRIENDS_IDS);
					}
					db.execSQL("alter table " + TABLE_STATUS + " add "
							+ COLUMN_STATUS_ENGLISH_DM_FLAG + " integer;");
					// Version 12 additionally lacks the expanded text and entities columns that
					// the status insert paths write.
					db.execSQL("alter table " + TABLE_STATUS + " add "
							+ COLUMN_STATUS_TEXT_EXPANDED + " text;");
					db.execSQL("alter table " + TABLE_STATUS + " add "
							+ COLUMN_STATUS_TEXT_ENTITIES + " text;");
					alterQuoteRTFor17(db);
				} catch (SQLException ex) {
					deleteAllTable(db);
					createAllTable(db);
				}
			} else {
				deleteAllTable(db);
				createAllTable(db);
			}
		}

		/**
		 * Tables are created before the indexes that refer to them; the hash tag, draft, filter,
		 * friends and offline statements tolerate existing tables.
		 */
		public void createAllTable(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_STATUS);
			db.execSQL(CREATE_TABLE_ACCOUNT);
			db.execSQL(CREATE_TABLE_HASH_TAG);
			db.execSQL(CREATE_TABLE_USER);
			db.execSQL(CREATE_TABLE_USER_LIST);
			db.execSQL(CREATE_TABLE_RETWEETED_BY_ME);
			db.execSQL(CREATE_INDEX_ACCOUNT);
			db.execSQL(CREATE_UNIQUE_INDEX_ACCOUNT);
			db.execSQL(CREATE_INDEX_USER_LIST);
			db.execSQL(CREATE_TABLE_DRAFT);
			db.execSQL(CREATE_TABLE_FILTER);
			db.execSQL(CREATE_TABLE_FRIENDS_IDS);
			db.execSQL(CREATE_TABLE_OFFLINE_DATA);
		}

		/**
		 * Drops the indexes along with their tables. hash_tag and user_work are not dropped here.
		 */
		public void deleteAllTable(SQLiteDatabase db) {
			db.execSQL(DROP_TABLE_STATUS);
			db.execSQL(DROP_TABLE_ACCOUNT);
			db.execSQL(DROP_TABLE_USER);
			db.execSQL(DROP_TABLE_USER_LIST);
			db.execSQL(DROP_TABLE_RETWEETED_BY_ME);
			db.execSQL(DROP_INDEX_ACCOUNT);
			db.execSQL(DROP_UNIQUE_INDEX_ACCOUNT);
			db.execSQL(DROP_INDEX_USER_LIST);
			db.execSQL(DROP_TABLE_DRAFT);
			db.execSQL(DROP_TABLE_FILTER);
			db.execSQL(DROP_TABLE_FRIENDS_IDS);
			db.execSQL(DROP_TABLE_OFFLINE_DATA);
		}
	};

	private MySQLiteOpenHelper helper;
	private SQLiteDatabase db;

	/**
	 * Lazily created shared instance; the private constructor leaves getInstance as the only way
	 * to get a Dao.
	 */
	private static Dao instance = null;

	private Dao() {
		db = null;
	}

	/**
	 * Synchronized so that two first calls at the same time create a single instance. Only the
	 * first call's Context is kept; later calls ignore their argument.
	 */
	public static synchronized Dao getInstance(Context context) {
		if (instance == null) {
			instance = new Dao();
			instance.init(context);
		}

		return instance;
	}

	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			db.close();
			db = null;
		}
		super.finalize();
	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade synchronously on the first open, so any
	 * migration cost is paid inside the first getInstance call.
	 */
	private void init(Context context) {
		helper = new MySQLiteOpenHelper(context);
		this.context = context;
		db = helper.getWritableDatabase();
	}

	public long getTweetIdByPosition(int position, long belong, long accountId,
			String key) {
		String orderby = " order by " + COLUMN_STATUS_ID + " desc";
		String where = " where " + COLUMN_ACCOUNT_ACCOUNT_ID + "="
				+ accountId + " and " + COLUMN_ACCOUNT_BELONG_ID + "="
				+ belong + " and " + COLUMN_ACCOUNT_KIND + "="
				+ TWEET_KIND_NORMAL;
		if (key != null) {
			// Double quotes are doubled because the key is placed inside a double-quoted literal.
			key = key.replace("\"", "\"\"");
			where += " and " + COLUMN_ACCOUNT_KEY + "=\"" + key + "\"";
		}
		where += orderby;

		String sql = "select " + COLUMN_ACCOUNT_ID + " from " + TABLE_ACCOUNT
				+ where;
		Cursor cursor = rawQueryWithTrace(sql, null, "getTweetIdByPosition");

		long ret = 0;

		// The count check keeps an out-of-range position from reaching moveToPosition, so the
		// method returns 0 in that case.
		if (position < cursor.getCount() && cursor.moveToPosition(position)) {
			ret = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT_ID));
		}
		cursor.close();
		return ret;
	}

	/**
	 * Counts every link row for the belong, including gap rows and rows of every key, with no
	 * filters applied. insertStatus uses it only to ask whether any rows exist yet.
	 */
	public int getTweetCount(long belong, long accountId) {
		String where = " where " + COLUMN_ACCOUNT_ACCOUNT_ID + "="
				+ accountId + " and " + COLUMN_ACCOUNT_BELONG_ID + "="
				+ belong;

		String sql = "select count(_id) from " + TABLE_ACCOUNT + where;
		Cursor cursor = rawQueryWithTrace(sql, null, "getTweetCount");
		int ret = 0;

		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Counts unread rows whose id is above maxId, joined to the status table so that the filter
	 * conditions can hide muted tweets. For example, maxId 500 counts unread rows 501 and above.
	 * Gap rows are never counted, because they are inserted without a read status and so never
	 * equal UNREAD.
	 */
	public int getTweetCount(Context context, long belong, long accountId, long maxId) {
		StringBuilder filterStr = createFilterString(context, accountId, belong, new ArrayList<String>());

		String where = " where s." + COLUMN_STATUS_ID + "=a." + COLUMN_ACCOUNT_ID + " and "
				+ COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId + " and " + COLUMN_ACCOUNT_BELONG_ID
				+ "=" + belong + " and " + COLUMN_ACCOUNT_READ_STATUS + "="
				+ TWEET_READ_STATUS_UNREAD + " and a." + COLUMN_ACCOUNT_ID
				+ ">" + maxId + filterStr;

		String sql = "select count(_id) from " + TABLE_ACCOUNT + " a," + TABLE_STATUS + " s" + where;
		Cursor cursor = rawQueryWithTrace(sql, null, "getUnreadTweetCount");

		int ret = 0;

		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();

		return ret;
	}

	/**
	 * Same count as the maxId overload but with no lower id bound. The app variable plays no part
	 * in the query.
	 */
	public int getUnreadTweetCount(Context context, long belong, long accountId) {
		MyApplication app = (MyApplication)context.getApplicationContext();
		StringBuilder filterStr = createFilterString(context, accountId, belong, new ArrayList<String>());

		String where = " where s." + COLUMN_STATUS_ID + "=a." + COLUMN_ACCOUNT_ID + " and "
				+ COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId + " and " + COLUMN_ACCOUNT_BELONG_ID
				+ "=" + belong
				+ " and " + COLUMN_ACCOUNT_READ_STATUS + "=" + TWEET_READ_STATUS_UNREAD + filterStr;

		String sql = "select count(_id) from " + TABLE_ACCOUNT + " a," + TABLE_STATUS + " s" + where;
		Cursor cursor = rawQueryWithTrace(sql, null, "getUnreadTweetCount");

		int ret = 0;

		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();

		return ret;
	}

	public void asReadTweet(long accountId, long belong) {
		// For the received-message belong the condition also covers sent messages (3 and 4 are the
		// received and sent belong values), so opening one direct message view marks both
		// directions read.
		String belongStr;
		if (belong == TWEET_BELONG_RECEIVE_MESSAGE) {
			belongStr = "(" + COLUMN_ACCOUNT_BELONG_ID + "=3 or "
					+ COLUMN_ACCOUNT_BELONG_ID + "=4)";
		} else {
			belongStr = COLUMN_ACCOUNT_BELONG_ID + "=" + belong;
		}
		String where = COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId + " and " + belongStr + " and " + COLUMN_ACCOUNT_READ_STATUS + "=" + TWEET_READ_STATUS_UNREAD;
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCOUNT_READ_STATUS, TWEET_READ_STATUS_READ);
		updateWithTrace(TABLE_ACCOUNT, values, where, null, "asReadTweet");
	}

	public void asReadTweet(long accountId, long belong, List<Long> list) {
		// An empty list changes nothing. Otherwise the ids are joined with "or"; the first id
		// appears twice, which matches the same rows.
		if (!list.isEmpty()) {
			String belongStr;
			if (belong == TWEET_BELONG_RECEIVE_MESSAGE) {
				belongStr = "(" + COLUMN_ACCOUNT_BELONG_ID + "=3 or "
						+ COLUMN_ACCOUNT_BELONG_ID + "=4)";
			} else {
				belongStr = COLUMN_ACCOUNT_BELONG_ID + "=" + belong;
			}
			StringBuilder where = new StringBuilder(COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId + " and " + belongStr);
			where.append(" and (" + COLUMN_ACCOUNT_ID + "=" + list.get(0));
			for (Long l : list) {
				where.append(" or " + COLUMN_ACCOUNT_ID + "=" + l);
			}
			where.append(")");
			ContentValues values = new ContentValues();
			values.put(COLUMN_ACCOUNT_READ_STATUS, TWEET_READ_STATUS_READ);
			updateWithTrace(TABLE_ACCOUNT, values, where.toString(), null, "asReadTweet");
		}
	}

	/**
	 * Marks every link row at or below maxId as read, whatever its current state. Unlike the other
	 * overloads, it does not pair received with sent messages.
	 */
	public void asReadTweet(long accountId, long belong, long maxId) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId + " and " +
				COLUMN_ACCOUNT_BELONG_ID + "=" + belong + " and " +
				COLUMN_ACCOUNT_ID + "<=" + maxId;
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCOUNT_READ_STATUS, TWEET_READ_STATUS_READ);
		updateWithTrace(TABLE_ACCOUNT, values, where, null, "asReadTweet");
	}

	public void asReadTweetDM(long accountId, long userId) {
		// Finds unread direct messages in either direction that involve the given user, then marks
		// each one read in its own update. That update matches only the status id, so every link
		// row of that id is marked read, in any account or belong.
		Cursor c;
		String where = " where " + TABLE_ACCOUNT + "." + COLUMN_ACCOUNT_ID + "=" + TABLE_STATUS + "." + COLUMN_STATUS_ID
			+ " and " + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId
			+ " and ("+ COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_RECEIVE_MESSAGE + " or "
			+ COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_SENT_MESSAGE + ")"
			+ " and " + COLUMN_ACCOUNT_READ_STATUS + "=" + TWEET_READ_STATUS_UNREAD
			+ " and (" + COLUMN_STATUS_USER_ID + "=" + userId + " or " + COLUMN_STATUS_DMUSER_ID + "=" + userId + ")";
		// With "select *" the result has two id columns, one from each table; the join makes them
		// equal, so looking up id by name gives the right value either way.
		String sql = "select * from " + TABLE_ACCOUNT + ", " + TABLE_STATUS + where;
		c = rawQueryWithTrace(sql, null, "asReadTweet");
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCOUNT_READ_STATUS, TWEET_READ_STATUS_READ);
		while (c.moveToNext()) {
			where = COLUMN_ACCOUNT_ID + "=" + c.getLong(c.getColumnIndex(COLUMN_ACCOUNT_ID));
			updateWithTrace(TABLE_ACCOUNT, values, where, null, "asReadTweet");
		}
		c.close();
	}

	/**
	 * Reads the status table alone and returns null when the id is not cached.
	 */
	public TweetBean getTweet(long statusId) {
		TweetBean bean = null;
		String sql = "select * from " + TABLE_STATUS + " where "
			+ COLUMN_STATUS_ID + " = " + String.valueOf(statusId);
		Cursor cursor = rawQueryWithTrace(sql, null, "getTweet");
		if (cursor.moveToFirst()) {
			bean = getTweetFromCursor(cursor);
		}
		cursor.close();
		return bean;
	}

	/**
	 * Returns the cached replies to statusId, newest first, or an empty list.
	 */
	public List<TweetBean> getInReplyToTweets(long statusId) {
		String orderby = " order by " + COLUMN_STATUS_ID + " desc";
		String sql = "select * from " + TABLE_STATUS + " where "
			+ COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID + " = "
			+ String.valueOf(statusId) + orderby;
		Cursor cursor = rawQueryWithTrace(sql, null, "getInReplyToTweets");
		List<TweetBean> tweets = new ArrayList<TweetBean>();
		if (cursor.moveToFirst()) {
			do {
				tweets.add(getTweetFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return tweets;
	}

	/**
	 * Built for cursors over the status table alone. Kind and read status are fixed to NORMAL and
	 * UNREAD, and the retweet time, retweet source and quote fields are not read. A missing
	 * latitude or longitude reads as 0.0.
	 */
	private TweetBean getTweetFromCursor(Cursor cursor) {
		TweetBean bean = new TweetBean();
		bean.setId(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_ID)));
		bean.setScreenName(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_SCREEN_NAME)));
		bean.setName(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_NAME)));
		bean.setUserId(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_USER_ID)));
		bean.setUserProtected(cursor.getInt(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_IS_USER_PROTECTED)) != 0);
		bean.setCreatedAt(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_CREATED_AT)));
		bean.setText(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_TEXT)));
		bean.setTextExpanded(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_TEXT_EXPANDED)));
		bean.setTweetEntities(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_TEXT_ENTITIES)));
		bean.setSource(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_SOURCE)));
		bean.setSourceStr(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_SOURCE_STR)));
		bean.setInReplyToStatusId(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID)));
		bean.setGeoLocation(new GeoLocation(cursor
				.getDouble(cursor.getColumnIndexOrThrow(COLUMN_STATUS_LATITUDE)),
				cursor.getDouble(cursor
						.getColumnIndexOrThrow(COLUMN_STATUS_LONGITUDE))));
		bean.setProfileImageURL(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_PROFILE_IMAGE_URL)));
		bean.setRetweetId(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_ID)));
		bean.setRetweetScreenName(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_SCREEN_NAME)));
		bean.setRetweetName(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_NAME)));
		bean.setRetweetUserId(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_USER_ID)));
		bean.setRetweetProfileImageURL(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL)));
		bean.setDmuserScreenName(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_DMUSER_SCREEN_NAME)));
		bean.setDmuserName(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_DMUSER_NAME)));
		bean.setDmuserId(cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_DMUSER_ID)));
		bean.setKind(TWEET_KIND_NORMAL);
		bean.setReadStatus(TWEET_READ_STATUS_UNREAD);
		bean.setFavorited(Boolean.valueOf(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_IS_FAVORITED))));
		bean.setMedia(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_THUMBNAIL_URL)));
		bean.setLang(cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_STATUS_LANG)));
		return bean;
	}

	/**
	 * Home goes to getHomeCursor, which ignores the key. Other belongs join the status and link
	 * rows for the account. A null key matches only rows whose key is null; otherwise the key must
	 * match exactly. Quote-retweet rows are always excluded, and the caller owns the returned
	 * cursor and must close it.
	 */
	public Cursor getTweetCursor(Context context, long accountId, long belong, List<String> hideScreenNames, String key) {
		MyLog.d("Twipple", "getTweetCursor start. accountId=" + accountId + " belongId=" + belong + " key=" + key);

		// Built before branching because both branches append the same conditions.
		StringBuilder filterStr = createFilterString(context, accountId, belong, hideScreenNames);

		Cursor cursor;
		if (belong == TWEET_BELONG_HOME) {
			cursor = getHomeCursor(accountId, filterStr);
		} else {
			String where;
			if (key == null) {
				where = " where s." + COLUMN_STATUS_ID + "=a." + COLUMN_ACCOUNT_ID
						+ " and a." + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId
						+ " and a." + COLUMN_ACCOUNT_BELONG_ID + "=" + belong
						+ " and a." + COLUMN_ACCOUNT_KEY + " is null"
						+ " and s." + COLUMN_STATUS_QUOTE_RT_FLG + " is null"
						+ filterStr;
			} else {
				where = " where s." + COLUMN_STATUS_ID + "=a." + COLUMN_ACCOUNT_ID
						+ " and a." + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId
						+ " and a." + COLUMN_ACCOUNT_BELONG_ID + "=" + belong
						+ " and a." + COLUMN_ACCOUNT_KEY
						+ "=\"" + key.replaceAll("\"", "\"\"") + "\""
						+ filterStr
						+ " and s." + COLUMN_STATUS_QUOTE_RT_FLG + " is null";
			}
			// Newest first; at equal ids the normal row (kind 1) comes before the gap row (kind
			// 0).
			String orderby = " order by s." + COLUMN_STATUS_ID + " desc, a." + COLUMN_ACCOUNT_KIND + " desc";
			// distinct removes identical rows that the joins can repeat.
			String sql = "select distinct " + getTweetColumns()
					+ " from " + getTablesForSelectTweet() + where + orderby;

			cursor = rawQueryWithTrace(sql, null, "getTweetCursor");
		}
		return cursor;
	}

	/**
	 * s and a are joined through the where clause. qrs left-joins the quoted status through
	 * quote_rt_status_id, and qra left-joins that status's link rows; tweets with no cached quote
	 * keep null qrs_ and qra_ columns, which getTweetBean checks.
	 */
	private String getTablesForSelectTweet() {
		StringBuilder sb = new StringBuilder();
		sb.append(TABLE_STATUS);
		sb.append(" as s, ");
		sb.append(TABLE_ACCOUNT);
		sb.append(" as a left join ");
		sb.append(TABLE_STATUS);
		sb.append(" as qrs on s.");
		sb.append(COLUMN_STATUS_QUOTE_RT_STATUS_ID);
		sb.append("=qrs.");
		sb.append(COLUMN_STATUS_ID);
		sb.append(" left join ");
		sb.append(TABLE_ACCOUNT);
		sb.append(" as qra on qrs.");
		sb.append(COLUMN_STATUS_ID);
		sb.append("=qra.");
		sb.append(COLUMN_ACCOUNT_ID);
		return sb.toString();
	}

	/**
	 * Returns a fragment in which every condition starts with " and ", or an empty builder when
	 * nothing applies. It assumes the status table is aliased s and that unqualified names resolve
	 * to the status or account tables. For example, the hidden name a'b produces " and
	 * s.screen_name <> 'a''b' and (s.retweet_screen_name <> 'a''b' or s.retweet_screen_name is
	 * null)".
	 */
	private StringBuilder createFilterString(Context context, long accountId, long belong, List<String> hideScreenNames) {
		StringBuilder sb = new StringBuilder();

		for (String hideScreenName : hideScreenNames) {
			String escapedName = hideScreenName.replace("'", "''");
			sb.append(" and s." + COLUMN_STATUS_SCREEN_NAME + " <> '" + escapedName + "'");
			// The "is null" branch is needed because plain tweets store no retweet screen name,
			// and "<>" against null is never true, so without it every plain tweet would be
			// hidden.
			sb.append(" and (s." + COLUMN_STATUS_RETWEET_SCREEN_NAME + " <> '" + escapedName + "'"
					+ " or s." + COLUMN_STATUS_RETWEET_SCREEN_NAME + " is null)");
		}

		SharedPreferences sp = context.getSharedPreferences("filter", Context.MODE_PRIVATE);
		// Applies only to the received-message belong and only when the stored preference text
		// equals "true"; rows whose flag is null or 0 stay visible.
		if (belong == TWEET_BELONG_RECEIVE_MESSAGE && sp != null && sp.getString("english_dm", "false").equals("true")) {
			sb.append(" and ("+ COLUMN_STATUS_ENGLISH_DM_FLAG + " is null or " + COLUMN_STATUS_ENGLISH_DM_FLAG + "=0)");
		}

		// Filter rows for lists are stored under TWEET_BELONG_LIST, so any list id is mapped to
		// it. For example, a list id of 123456789 looks up the filters stored with belong 11.
		long tempBelong = belong;
		if (isListId(belong)) {
			tempBelong = TWEET_BELONG_LIST;
		}

		String sql = "select " + COLUMN_FILTER_TEXT + " from " + TABLE_FILTER + " where "
			+ COLUMN_FILTER_BELONG_ID + "=" + tempBelong + " and "
			+ COLUMN_FILTER_CATEGORY + "=" + FILTER_CATEGORY_USER + " and "
			+ COLUMN_FILTER_STATUS + "=" + FILTER_STATUS_ON;

		// Calls rawQuery directly rather than rawQueryWithTrace; the two behave the same.
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			String filterText = cursor.getString(cursor.getColumnIndex(COLUMN_FILTER_TEXT));
			// A null filter text is written as the literal word null inside the quotes.
			String escapedFilterText = filterText == null ? "null" : filterText.replace("'", "''");
			sb.append(" and s." + COLUMN_STATUS_SCREEN_NAME + " <>'"
					+ escapedFilterText + "'" + " and (s."
					+ COLUMN_STATUS_RETWEET_SCREEN_NAME + " <> '"
					+ escapedFilterText + "'" + " or s."
					+ COLUMN_STATUS_RETWEET_SCREEN_NAME + " is null)");
		}

		sql = "select " + COLUMN_FILTER_TEXT
				+ " from " + TABLE_FILTER + " where "
				+ COLUMN_FILTER_BELONG_ID + "=" + tempBelong + " and "
				+ COLUMN_FILTER_CATEGORY + "=" + FILTER_CATEGORY_CLIENT
				+ " and " + COLUMN_FILTER_STATUS + "=" + FILTER_STATUS_ON;

		cursor.close();
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Client filters compare against source_str, the plain-text form of the source that
			// setInsertTweetValues derives from its markup.
			sb.append(" and s." + COLUMN_STATUS_SOURCE_STR + " <>'"
					+ cursor.getString(cursor.getColumnIndex(COLUMN_FILTER_TEXT)).replaceAll("'", "''") + "'");
		}

		sql = "select " + COLUMN_FILTER_TEXT
				+ " from " + TABLE_FILTER + " where "
				+ COLUMN_FILTER_BELONG_ID + "=" + tempBelong + " and "
				+ COLUMN_FILTER_CATEGORY + "=" + FILTER_CATEGORY_WORD
				+ " and " + COLUMN_FILTER_STATUS + "=" + FILTER_STATUS_ON;

		cursor.close();
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Word filters use LIKE with % on both sides, so a word matches anywhere in the text.
			// % and _ inside the word are not escaped and act as wildcards, and SQLite LIKE
			// ignores case for ASCII letters.
			sb.append(" and s." + COLUMN_STATUS_TEXT + " not like \"%"
					+ cursor.getString(cursor.getColumnIndex(COLUMN_FILTER_TEXT)).replace("\"", "\"\"") + "%\"");
		}
		cursor.close();

		// Applies only to the mention belong when the no_friends_mention preference text is
		// "true": it keeps only statuses whose author id appears in friends_ids for this account.
		if (sp != null && sp.getString("no_friends_mention", "false").equals("true") && tempBelong == TWEET_BELONG_MENTION) {
			sb.append(" and s." + COLUMN_STATUS_USER_ID
					+ " in (select " + COLUMN_FRIENDS_ID + " from " + TABLE_FRIENDS_IDS + " where s."
					+ COLUMN_STATUS_USER_ID + "=" + COLUMN_FRIENDS_ID + " and "
					+ COLUMN_FRIENDS_ACCOUNT_ID + "=" + accountId + ")");
		}
		return sb;
	}

	/**
	 * Returns true for any belong outside the fixed timeline set, which includes TWEET_BELONG_LIST
	 * (11) itself and all other values above 10.
	 */
	private boolean isListId(long belong) {
		return !(belong == TWEET_BELONG_HOME
			|| belong == TWEET_BELONG_MENTION
			|| belong == TWEET_BELONG_RECEIVE_MESSAGE
			|| belong == TWEET_BELONG_SENT_MESSAGE
			|| belong == TWEET_BELONG_SEARCH
			|| belong == TWEET_BELONG_SEARCH_MENTION
			|| belong == TWEET_BELONG_FAVORITE
			|| belong == TWEET_BELONG_USER
			|| belong == TWEET_BELONG_RETWEETED_TO_ME
			|| belong == TWEET_BELONG_RETWEETED_BY_ME
			|| belong == TWEET_BELONG_RETWEETS_OF_ME);
	}

	/**
	 * s.id must stay the first column, because getTweetBean reads the id from index 0. The
	 * quoted-status columns are aliased with qrs_ and qra_ prefixes so they do not collide with
	 * the s. and a. names, and setQuoteRtBean reads exactly these aliases.
	 */
	private String getTweetColumns() {
		StringBuilder column = new StringBuilder();
		column.append(" s." + COLUMN_STATUS_ID);
		column.append(", a." + COLUMN_ACCOUNT_KIND);
		column.append(", a." + COLUMN_ACCOUNT_READ_STATUS);
		column.append(", s." + COLUMN_STATUS_SCREEN_NAME);
		column.append(", s." + COLUMN_STATUS_NAME);
		column.append(", s." + COLUMN_STATUS_USER_ID);
		column.append(", s." + COLUMN_STATUS_IS_USER_PROTECTED);
		column.append(", s." + COLUMN_STATUS_CREATED_AT);
		column.append(", s." + COLUMN_STATUS_TEXT);
		column.append(", s." + COLUMN_STATUS_TEXT_EXPANDED);
		column.append(", s." + COLUMN_STATUS_TEXT_ENTITIES);
		column.append(", s." + COLUMN_STATUS_SOURCE);
		column.append(", s." + COLUMN_STATUS_SOURCE_STR);
		column.append(", s." + COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID);
		column.append(", s." + COLUMN_STATUS_LATITUDE);
		column.append(", s." + COLUMN_STATUS_LONGITUDE);
		column.append(", s." + COLUMN_STATUS_PROFILE_IMAGE_URL);
		column.append(", s." + COLUMN_STATUS_RETWEET_ID);
		column.append(", s." + COLUMN_STATUS_RETWEET_SCREEN_NAME);
		column.append(", s." + COLUMN_STATUS_RETWEET_NAME);
		column.append(", s." + COLUMN_STATUS_RETWEET_USER_ID);
		column.append(", s." + COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL);
		column.append(", s." + COLUMN_STATUS_RETWEET_CREATED_AT);
		column.append(", s." + COLUMN_STATUS_RETWEET_SOURCE);
		column.append(", s." + COLUMN_STATUS_RETWEET_SOURCE_STR);
		column.append(", s." + COLUMN_STATUS_IS_FAVORITED);
		column.append(", s." + COLUMN_STATUS_THUMBNAIL_URL);
		column.append(", s." + COLUMN_STATUS_LANG);
		column.append(", s." + COLUMN_STATUS_DMUSER_ID);
		column.append(", s." + COLUMN_STATUS_DMUSER_NAME);
		column.append(", s." + COLUMN_STATUS_DMUSER_SCREEN_NAME);
		column.append(", s." + COLUMN_STATUS_QUOTE_RT_FLG);
		column.append(", s." + COLUMN_STATUS_QUOTE_RT_STATUS_ID);
		column.append(", s." + COLUMN_STATUS_QUOTE_RT_DISPLAY_URL);
		column.append(", s." + COLUMN_STATUS_QUOTE_RT_RAW_URL);
		column.append(", s." + COLUMN_STATUS_IS_PROTECTED_QUOTE_RT);

		// 引用RTの情報
		column.append(", qrs." + COLUMN_STATUS_ID + " as qrs_id");
		// qra_kind and qra_read_status come from the quoted status's link row and are null when it
		// has none.
		column.append(", qra." + COLUMN_ACCOUNT_KIND + " as qra_kind");
		column.append(", qra." + COLUMN_ACCOUNT_READ_STATUS + " as qra_read_status");
		column.append(", qrs." + COLUMN_STATUS_SCREEN_NAME + " as qrs_screen_name");
		column.append(", qrs." + COLUMN_STATUS_NAME + " as qrs_name");
		column.append(", qrs." + COLUMN_STATUS_USER_ID + " as qrs_user_id");
		column.append(", qrs." + COLUMN_STATUS_IS_USER_PROTECTED + " as qrs_is_user_protected");
		column.append(", qrs." + COLUMN_STATUS_CREATED_AT + " as qrs_created_at");
		column.append(", qrs." + COLUMN_STATUS_TEXT + " as qrs_text");
		column.append(", qrs." + COLUMN_STATUS_TEXT_EXPANDED + " as qrs_text_expanded");
		column.append(", qrs." + COLUMN_STATUS_TEXT_ENTITIES + " as qrs_text_entities");
		column.append(", qrs." + COLUMN_STATUS_SOURCE + " as qrs_source");
		column.append(", qrs." + COLUMN_STATUS_SOURCE_STR + " as qrs_source_str");
		column.append(", qrs." + COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID + " as qrs_in_reply_tostatus__id");
		column.append(", qrs." + COLUMN_STATUS_LATITUDE + " as qrs_latitude");
		column.append(", qrs." + COLUMN_STATUS_LONGITUDE + " as qrs_longitude");
		column.append(", qrs." + COLUMN_STATUS_PROFILE_IMAGE_URL + " as qrs_profile_image_url");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_ID + " as qrs_retweet_id");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_SCREEN_NAME + " as qrs_retweet_screen_name");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_NAME + " as qrs_retweet_name");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_USER_ID + " as qrs_retweet_user_id");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL + " as qrs_retweet_profile_image_url");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_CREATED_AT + " as qrs_retweet_created_at");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_SOURCE + " as qrs_retweet_source");
		column.append(", qrs." + COLUMN_STATUS_RETWEET_SOURCE_STR + " as qrs_retweet_source_str");
		column.append(", qrs." + COLUMN_STATUS_IS_FAVORITED + " as qrs_is_favorited");
		column.append(", qrs." + COLUMN_STATUS_THUMBNAIL_URL + " as qrs_thumbnail_url");
		column.append(", qrs." + COLUMN_STATUS_LANG + " as qrs_lang");
		column.append(", qrs." + COLUMN_STATUS_DMUSER_ID + " as qrs_dmuser_id");
		column.append(", qrs." + COLUMN_STATUS_DMUSER_NAME + " as qrs_dmuser_name");
		column.append(", qrs." + COLUMN_STATUS_DMUSER_SCREEN_NAME + " as qrs_dmuser_screen_name");
		return column.toString();
	}
 
	/**
	 * Runs two queries. The first finds the lowest id among home rows; the second lists home rows
	 * plus retweeted-by-me rows at or above that id. For example, if home rows span 500 to 900, a
	 * retweet of mine with id 450 is left out, so it cannot show up below the oldest home tweet.
	 */
	public Cursor getHomeCursor(long accountId, StringBuilder filterStr) {
		String where = " where s." + COLUMN_STATUS_ID + "=a." + COLUMN_ACCOUNT_ID
		+ " and a." + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId
		+ " and a." + COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_HOME;

		// MIN over no rows is null, and getLong reads null as 0, so with an empty home timeline
		// the lower bound disappears.
		String sql = "select MIN(a." + COLUMN_ACCOUNT_ID + ") from " + TABLE_STATUS + " s, " + TABLE_ACCOUNT + " a " + where;
		Cursor c = rawQueryWithTrace(sql, null, "getHomeCursor");
		long homeMinId = 0;
		if (c.moveToFirst()) {
			homeMinId = c.getLong(0);
		}
		c.close();

		String column = getTweetColumns();

		where = " where a." + COLUMN_ACCOUNT_ID + "= s." + COLUMN_STATUS_ID
			+ " and a." + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId
			+ " and (a." + COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_HOME
			+ " or a." + COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_RETWEETED_BY_ME
			+ ") and s." + COLUMN_STATUS_ID + ">=" + homeMinId
			+ filterStr
			+ " and s." + COLUMN_STATUS_QUOTE_RT_FLG + " is null";

		// Same ordering as getTweetCursor: newest first, normal rows before gap rows at equal ids.
		String orderby = " order by s." + COLUMN_STATUS_ID + " desc, a." + COLUMN_ACCOUNT_KIND + " desc";

		sql = "select distinct " + column + " from " + getTablesForSelectTweet() + where + orderby;
		return rawQueryWithTrace(sql, null, "getHomeCursor");
	}

	/**
	 * Lists sent and received messages together. The filter is built for the received belong so
	 * the English-only preference applies; sent messages are always stored with flag 0, so that
	 * condition never hides them. The cursor has no qrs_ columns, so getTweetBean skips the quote
	 * step.
	 */
	public Cursor getMessageCursor(Context context, long accountId) {
		String where = " where s." + COLUMN_STATUS_ID + "=a." + COLUMN_ACCOUNT_ID
		+ " and a." + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId
		+ " and (a." + COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_SENT_MESSAGE
		+ " or a." + COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_RECEIVE_MESSAGE + ")";

		StringBuilder filterStr = createFilterString(context, accountId, TWEET_BELONG_RECEIVE_MESSAGE, new ArrayList<String>());
		where += filterStr;

		String orderby = " order by " + COLUMN_STATUS_ID + " desc, " + COLUMN_ACCOUNT_KIND + " desc";

		String sql = "select distinct * from " + TABLE_STATUS + " s, " + TABLE_ACCOUNT + " a " + where + orderby;
		return rawQueryWithTrace(sql, null, "getMessageCursor");
	}

	/**
	 * Returns null only for a null cursor; a position that cannot be reached yields an empty bean.
	 * The cursor must contain the kind and read_status columns, so it has to come from a query
	 * that joins the account table, and its first column must be the status id.
	 */
	public TweetBean getTweetBean(Cursor cursor, int position) {
		TweetBean bean;
		if (cursor == null) {
			bean = null;
		} else {
			bean = new TweetBean();
			if(cursor.moveToPosition(position) != false){
				bean.setId(cursor.getLong(0));
				bean.setScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_SCREEN_NAME)));
				bean.setName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_NAME)));
				bean.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_USER_ID)));
				bean.setUserProtected(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS_IS_USER_PROTECTED)) != 0);
				bean.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_CREATED_AT)));
				bean.setText(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_TEXT)));
				bean.setTextExpanded(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_TEXT_EXPANDED)));
				bean.setTweetEntities(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_TEXT_ENTITIES)));
				bean.setSource(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_SOURCE)));
				bean.setSourceStr(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_SOURCE_STR)));
				bean.setInReplyToStatusId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID)));
				bean.setGeoLocation(new GeoLocation(cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_STATUS_LATITUDE)),
						cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_STATUS_LONGITUDE))));
				bean.setProfileImageURL(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_PROFILE_IMAGE_URL)));
				bean.setRetweetId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_ID)));
				bean.setRetweetScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_SCREEN_NAME)));
				bean.setRetweetName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_NAME)));
				bean.setRetweetUserId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_USER_ID)));
				bean.setRetweetProfileImageURL(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL)));
				bean.setRetweetCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_CREATED_AT)));
				bean.setRetweetSource(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_SOURCE)));
				bean.setRetweetSourceStr(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_RETWEET_SOURCE_STR)));
				bean.setDmuserScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_DMUSER_SCREEN_NAME)));
				bean.setDmuserName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_DMUSER_NAME)));
				bean.setDmuserId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_DMUSER_ID)));
				bean.setFavorited(Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_IS_FAVORITED))));
				bean.setMedia(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_THUMBNAIL_URL)));
				if (bean.getMedia().size() > 0) {
					Log.d("Dao", "media size");
				}
				bean.setLang(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_LANG)));

				bean.setKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT_KIND)));
				bean.setReadStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT_READ_STATUS)));

				// The quote columns may be null; reading them only when present leaves the bean's
				// defaults in place otherwise.
				if (cursor.isNull(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_FLG)) == false) {
					bean.setQuoteRtFlg(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_FLG)));
				}
				if (cursor.isNull(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_STATUS_ID)) == false) {
					bean.setQuoteRtStatusId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_STATUS_ID)));
				}
				if (cursor.isNull(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_DISPLAY_URL)) == false) {
					bean.setQuoteRtDisplayUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_DISPLAY_URL)));
				}
				if (cursor.isNull(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_RAW_URL)) == false) {
					bean.setQuoteRtRawUrl(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS_QUOTE_RT_RAW_URL)));
				}
				// The stored flag is 1 for protected and 0 otherwise; the column defaults to 0.
				bean.setIsProtectedRT((cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS_IS_PROTECTED_QUOTE_RT)) == 1) ? true : false);

				// getColumnIndex returns -1 when the cursor was not built from getTweetColumns,
				// and qrs_id is null when the quoted status is not cached.
				if (cursor.getColumnIndex("qrs_id") != -1) {
					if (cursor.isNull(cursor.getColumnIndexOrThrow("qrs_id")) == false) {
						setQuoteRtBean(bean, cursor);
					}
				}
			}
		}
		return bean;
	}

	/**
	 * Builds a second bean from the qrs_ and qra_ aliases and attaches it to the parent. A quoted
	 * status with no link row reads kind and read status as 0, which is the gap kind value.
	 */
	private void setQuoteRtBean(TweetBean parent, Cursor cursor) {
		TweetBean bean = new TweetBean();

		bean.setId(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_id")));
		bean.setScreenName(cursor.getString(cursor.getColumnIndexOrThrow("qrs_screen_name")));
		bean.setName(cursor.getString(cursor.getColumnIndexOrThrow("qrs_name")));
		bean.setUserId(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_user_id")));
		bean.setUserProtected(cursor.getInt(cursor.getColumnIndexOrThrow("qrs_is_user_protected")) != 0);
		bean.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_created_at")));
		bean.setText(cursor.getString(cursor.getColumnIndexOrThrow("qrs_text")));
		bean.setTextExpanded(cursor.getString(cursor.getColumnIndexOrThrow("qrs_text_expanded")));
		bean.setTweetEntities(cursor.getString(cursor.getColumnIndexOrThrow("qrs_text_entities")));
		bean.setSource(cursor.getString(cursor.getColumnIndexOrThrow("qrs_source")));
		bean.setSourceStr(cursor.getString(cursor.getColumnIndexOrThrow("qrs_source_str")));
		bean.setInReplyToStatusId(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_in_reply_tostatus__id")));
		bean.setGeoLocation(new GeoLocation(cursor.getDouble(cursor.getColumnIndexOrThrow("qrs_latitude")),
				cursor.getDouble(cursor.getColumnIndexOrThrow("qrs_longitude"))));
		bean.setProfileImageURL(cursor.getString(cursor.getColumnIndexOrThrow("qrs_profile_image_url")));
		bean.setRetweetId(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_retweet_id")));
		bean.setRetweetScreenName(cursor.getString(cursor.getColumnIndexOrThrow("qrs_retweet_screen_name")));
		bean.setRetweetName(cursor.getString(cursor.getColumnIndexOrThrow("qrs_retweet_name")));
		bean.setRetweetUserId(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_retweet_user_id")));
		bean.setRetweetProfileImageURL(cursor.getString(cursor.getColumnIndexOrThrow("qrs_retweet_profile_image_url")));
		bean.setRetweetCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_retweet_created_at")));
		bean.setRetweetSource(cursor.getString(cursor.getColumnIndexOrThrow("qrs_retweet_source")));
		bean.setRetweetSourceStr(cursor.getString(cursor.getColumnIndexOrThrow("qrs_retweet_source_str")));
		bean.setDmuserScreenName(cursor.getString(cursor.getColumnIndexOrThrow("qrs_dmuser_screen_name")));
		bean.setDmuserName(cursor.getString(cursor.getColumnIndexOrThrow("qrs_dmuser_name")));
		bean.setDmuserId(cursor.getLong(cursor.getColumnIndexOrThrow("qrs_dmuser_id")));
		bean.setFavorited(Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("qrs_is_favorited"))));
		bean.setMedia(cursor.getString(cursor.getColumnIndexOrThrow("qrs_thumbnail_url")));
		if (bean.getMedia().size() > 0) {
			Log.d("Dao", "media size");
		}
		bean.setLang(cursor.getString(cursor.getColumnIndexOrThrow("qrs_lang")));

		bean.setKind(cursor.getInt(cursor.getColumnIndexOrThrow("qra_kind")));
		bean.setReadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("qra_read_status")));

		// QuoteRT情報を親のTweetBeanに紐付け
		parent.setQuoteRtBean(bean);
	}

	/**
	 * Overwrites kind with the belong id (3 received, 4 sent) so the caller can tell the two
	 * directions apart.
	 */
	public TweetBean getMessageBean(Cursor cursor, int position) {
		TweetBean bean = getTweetBean(cursor, position);
		bean.setKind(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCOUNT_BELONG_ID)));
		return bean;
	}

	public void insertStatus(List<Status> list, long belong, long accountId,
			long olderId, long latestId, int readStatus, String key) {
		long min = Long.MAX_VALUE;
		long max = 0;
		for (Status s : list) {
			long id = s.getId();
			if (id < min) {
				min = id;
			}
			if (max < id) {
				max = id;
			}
		}

		ContentValues values = new ContentValues();

		if (belong != TWEET_BELONG_RETWEETED_BY_ME) {
			if (getTweetCount(belong, accountId) > 0) {
				// Note the argument order: max is passed as the lower bound and olderId as the
				// upper bound. Gap rows with ids from max through olderId are removed, for this
				// belong in this account.
				deleteGapTweet(belong, accountId, max, olderId);

				// A gap row is added only when the oldest id in the batch is still newer than the
				// newest id already known. For example, with latestId 100 and a batch of 150 to
				// 200, a gap row is placed at id 150 to mark the unfetched range between 100 and
				// 150.
				if (latestId != 0) {
	    			if (latestId < min) {
	    				values.put(COLUMN_ACCOUNT_ACCOUNT_ID, accountId);
	    				values.put(COLUMN_ACCOUNT_BELONG_ID, belong);
	    				values.put(COLUMN_ACCOUNT_KIND, TWEET_KIND_GAP);
	    				values.put(COLUMN_ACCOUNT_ID, min);
	    				values.put(COLUMN_ACCOUNT_KEY, key);
	    				insertWithTrace(TABLE_ACCOUNT, null, values, "insertTweet");
	    			}
				}
			}
		}

		// The gap-row handling above runs before this transaction, so it is not rolled back if the
		// batch fails.
		long s = beginTransactionWithTrace("insertTweet");
		try {
			for (Status bean : list) {
				insertStatus(bean);
				// setInsertAccountValues clears values first, so reusing the ContentValues from
				// the gap row cannot leak its kind.
				setInsertAccountValues(belong, accountId, bean.getId(), readStatus, values, key);
				insertWithTrace(TABLE_ACCOUNT, null, values, "insertTweet");
			}
			db.setTransactionSuccessful();
		} finally {
			endTransactionWithTrace(s, "insertTweet");
		}
	}

	/**
	 * Like insertStatus but without the row-count check: gap rows between the batch's lowest and
	 * highest ids are removed first. For example, with a gap at 150 and a batch of 120 to 160,
	 * that gap is deleted.
	 */
	public void insertTweet(List<Status> list, int belong, long accountId, long latestId, int readStatus, String key) {
		long min = Long.MAX_VALUE;
		long max = 0;
		for (Status s : list) {
			long id = s.getId();
			if (id < min) {
				min = id;
			}
			if (max < id) {
				max = id;
			}
		}

		deleteGapTweet(belong, accountId, min, max);

		ContentValues values = new ContentValues();

		if (latestId != 0) {
			if (latestId < min) {
				values.put(COLUMN_ACCOUNT_ACCOUNT_ID, accountId);
				values.put(COLUMN_ACCOUNT_BELONG_ID, belong);
				values.put(COLUMN_ACCOUNT_KIND, TWEET_KIND_GAP);
				values.put(COLUMN_ACCOUNT_KEY, key);
				values.put(COLUMN_ACCOUNT_ID, min);
				insertWithTrace(TABLE_ACCOUNT, null, values, "insertTweet");
			}
		}

		long s = beginTransactionWithTrace("insertTweet");
		try {
			for (Status bean : list) {
				insertStatus(bean);
				setInsertAccountValues(belong, accountId, bean.getId(), readStatus, values, key);
				insertWithTrace(TABLE_ACCOUNT, null, values, "insertTweet");
			}
			db.setTransactionSuccessful();
		} finally {
			endTransactionWithTrace(s, "insertTweet");
		}

	}

	/**
	 * Stores a quoted status with the quote flag set and no link row. The status id is an integer
	 * primary key and therefore the row id, so the return value is the status id, or 0 when the
	 * row already exists.
	 */
	public long insertQuoteRtStatus(Status streamStatus) {
		ContentValues values = new ContentValues();
		setInsertTweetValues(streamStatus, values);
		values.put(COLUMN_STATUS_QUOTE_RT_FLG, 1);
		return insertWithTrace(TABLE_STATUS, null, values, null);
	}

	/**
	 * Links a cached status to its quoted status and URLs. Returns the number of rows changed (0
	 * when the status is not cached), or -1 when the update throws.
	 */
	public int updateStatusForQuoteRt(long id, long quotedStatusId, String displayText, String rawText) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_QUOTE_RT_STATUS_ID, quotedStatusId);
		values.put(COLUMN_STATUS_QUOTE_RT_DISPLAY_URL, displayText);
		values.put(COLUMN_STATUS_QUOTE_RT_RAW_URL, rawText);

		int ret = -1;
		try {
			ret = db.update(TABLE_STATUS, values, TABLE_STATUS + "." + COLUMN_STATUS_ID + "=?", new String[]{ String.valueOf(id) });
		} catch (SQLiteConstraintException ex) {
			Log.d("Dao", "SQLiteConstraintException");
		} catch (Exception ex) {
			Log.d("Dao", "Exception");
		}
		return ret;
	}

	/**
	 * Stores 1 or 0, read back by getTweetBean as true only for 1; same return rule as
	 * updateStatusForQuoteRt.
	 */
	public int updateProtectedStatusForQuoteRt(long id, boolean isProtected) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_IS_PROTECTED_QUOTE_RT, isProtected ? 1 : 0);
		int ret = -1;
		try {
			ret = db.update(TABLE_STATUS, values, TABLE_STATUS + "." + COLUMN_STATUS_ID + "=?", new String[]{ String.valueOf(id) });
		} catch (SQLiteConstraintException ex) {
			Log.d("Dao", "SQLiteConstraintException");
		} catch (Exception ex) {
			Log.d("Dao", "Exception");
		}
		return ret;
	}

	/**
	 * A status that is already cached fails the primary key and is skipped quietly, so its stored
	 * content is not refreshed.
	 */
	private void insertStatus(Status bean) {
		ContentValues values = new ContentValues();
		setInsertTweetValues(bean, values);
		insertWithTrace(TABLE_STATUS, null, values, "insertTweet");
	}

	/**
	 * Each message gets a status row and an unread link row with a null key, all in one
	 * transaction; values is cleared and refilled for each insert.
	 */
	public void insertDM(List<DirectMessage> list, boolean bReply, int belong, long accountId) {
		ContentValues values = new ContentValues();
		long s = beginTransactionWithTrace("insertTweet");
		try {
			for (DirectMessage bean : list) {
				setInsertTweetValues(bean, bReply, values, belong);
				insertWithTrace(TABLE_STATUS, null, values, "insertTweet");
				setInsertAccountValues(belong, accountId, bean.getId(), TWEET_READ_STATUS_UNREAD, values, null);
				insertWithTrace(TABLE_ACCOUNT, null, values, "insertTweet");
			}
			db.setTransactionSuccessful();
		} finally {
			endTransactionWithTrace(s, "insertTweet");
		}
	}

	/**
	 * Clears values and fills the status columns. For a retweet, the text, author and media come
	 * from the retweeted status and the retweeter goes into the retweet_* columns; for a plain
	 * tweet, the retweet ids are zeroed and the retweet names stay null.
	 */
	private void setInsertTweetValues(Status bean, ContentValues values) {
		values.clear();
		values.put(COLUMN_STATUS_ID, bean.getId());
		values.put(COLUMN_STATUS_CREATED_AT, bean.getCreatedAt().getTime());
		values.put(COLUMN_STATUS_SOURCE, bean.getSource());
		// Html.fromHtml turns the source markup into the plain text that client filters compare
		// against.
		values.put(COLUMN_STATUS_SOURCE_STR, Html.fromHtml(bean.getSource()).toString());
		values.put(COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID, bean.getInReplyToStatusId());
		values.put(COLUMN_STATUS_IS_FAVORITED, String.valueOf(bean.isFavorited()));
		values.put(COLUMN_STATUS_LANG, bean.getUser().getLang());

		if (bean.getRetweetedStatus() != null) {
			// Text, expanded text and entities are built from the retweeted status, so the stored
			// text is the original tweet's text.
			MediaEntity[] media = TwitterHelper.getMediaEntity(bean.getRetweetedStatus().getMediaEntities(), bean.getRetweetedStatus().getMediaEntities());
			String text = TweetBean.createTweetText(bean.getRetweetedStatus().getText(), bean.getRetweetedStatus().getURLEntities(), media);
			String textExpanded = TweetBean.createTweetTextExpanded(bean.getRetweetedStatus().getText(), bean.getRetweetedStatus().getURLEntities(), media);
			String tweetEntities = TweetBean.createTweetEntitiesString(bean.getRetweetedStatus().getURLEntities(), media);

			values.put(COLUMN_STATUS_SCREEN_NAME, bean.getRetweetedStatus().getUser().getScreenName());
			values.put(COLUMN_STATUS_NAME, bean.getRetweetedStatus().getUser().getName());
			values.put(COLUMN_STATUS_USER_ID, bean.getRetweetedStatus().getUser().getId());
			values.put(COLUMN_STATUS_IS_USER_PROTECTED, bean.getRetweetedStatus().getUser().isProtected());
			values.put(COLUMN_STATUS_TEXT, text);
			values.put(COLUMN_STATUS_TEXT_EXPANDED, textExpanded);
			values.put(COLUMN_STATUS_TEXT_ENTITIES, tweetEntities);
			values.put(COLUMN_STATUS_PROFILE_IMAGE_URL, bean.getRetweetedStatus().getUser().getProfileImageURL().toString());
			values.put(COLUMN_STATUS_RETWEET_ID, bean.getRetweetedStatus().getId());
			values.put(COLUMN_STATUS_RETWEET_SCREEN_NAME, bean.getUser().getScreenName());
			values.put(COLUMN_STATUS_RETWEET_NAME, bean.getUser().getName());
			values.put(COLUMN_STATUS_RETWEET_USER_ID, bean.getUser().getId());
			values.put(COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL, bean.getUser().getProfileImageURL().toString());
			values.put(COLUMN_STATUS_RETWEET_CREATED_AT, bean.getRetweetedStatus().getCreatedAt().getTime());
			values.put(COLUMN_STATUS_RETWEET_SOURCE, bean.getRetweetedStatus().getSource());
			values.put(COLUMN_STATUS_RETWEET_SOURCE_STR, Html.fromHtml(bean.getRetweetedStatus().getSource()).toString());
			// The thumbnail list is derived from the expanded text plus the media entities.
			values.put(COLUMN_STATUS_THUMBNAIL_URL, getThumbnailItem(textExpanded, media));
		} else {
			MediaEntity[] media = TwitterHelper.getMediaEntity(bean.getMediaEntities(), bean.getMediaEntities());
			String text = TweetBean.createTweetText(bean.getText(), bean.getURLEntities(), media);
			String textExpanded = TweetBean.createTweetTextExpanded(bean.getText(), bean.getURLEntities(), media);
			String tweetEntities = TweetBean.createTweetEntitiesString(bean.getURLEntities(), media);

			values.put(COLUMN_STATUS_SCREEN_NAME, bean.getUser().getScreenName());
			values.put(COLUMN_STATUS_NAME, bean.getUser().getName());
			values.put(COLUMN_STATUS_USER_ID, bean.getUser().getId());
			values.put(COLUMN_STATUS_IS_USER_PROTECTED, bean.getUser().isProtected());
			values.put(COLUMN_STATUS_TEXT, text);
			values.put(COLUMN_STATUS_TEXT_EXPANDED, textExpanded);
			values.put(COLUMN_STATUS_TEXT_ENTITIES, tweetEntities);
			values.put(COLUMN_STATUS_PROFILE_IMAGE_URL, bean.getUser().getProfileImageURL().toString());
			// The retweet screen name is left unset, so it is stored as null, which
			// createFilterString's "is null" test relies on.
			values.put(COLUMN_STATUS_RETWEET_ID, 0);
			values.put(COLUMN_STATUS_RETWEET_USER_ID, 0);
			values.put(COLUMN_STATUS_RETWEET_CREATED_AT, 0);
			values.put(COLUMN_STATUS_DMUSER_ID, 0);
			values.put(COLUMN_STATUS_THUMBNAIL_URL, getThumbnailItem(textExpanded, media));
		}

		// Without a location the coordinates stay null, and getDouble later reads them as 0.0.
		GeoLocation loc = bean.getGeoLocation();
		if (loc != null) {
			values.put(COLUMN_STATUS_LATITUDE, loc.getLatitude());
			values.put(COLUMN_STATUS_LONGITUDE, loc.getLongitude());
		}

		// An explicit null keeps these rows visible to the timeline queries, which require a null
		// quote flag.
		values.putNull(COLUMN_STATUS_QUOTE_RT_FLG);
	}

	/**
	 * Direct messages store empty strings and zeros in the source and retweet columns, and -1 as
	 * the reply target; the other party goes into the dmuser columns.
	 */
	private void setInsertTweetValues(DirectMessage bean, boolean bReply, ContentValues values, int belong_id) {
		MediaEntity[] media = TwitterHelper.getMediaEntity(bean.getMediaEntities(), bean.getMediaEntities());
		String text = TweetBean.createTweetText(bean.getText(), bean.getURLEntities(), media);
		String textExpanded = TweetBean.createTweetTextExpanded(bean.getText(), bean.getURLEntities(), media);
		String tweetEntities = TweetBean.createTweetEntitiesString(bean.getURLEntities(), media);

		values.clear();
		values.put(COLUMN_STATUS_ID, bean.getId());
		values.put(COLUMN_STATUS_CREATED_AT, bean.getCreatedAt().getTime());
		values.put(COLUMN_STATUS_SOURCE, "");
		values.put(COLUMN_STATUS_SOURCE_STR, "");
		values.put(COLUMN_STATUS_IN_REPLAY_TO_STATUS_ID, -1L);
		values.put(COLUMN_STATUS_IS_FAVORITED, false);
		values.put(COLUMN_STATUS_SCREEN_NAME, bean.getSenderScreenName());
		values.put(COLUMN_STATUS_NAME, bean.getSender().getName());
		values.put(COLUMN_STATUS_USER_ID, bean.getSender().getId());
		values.put(COLUMN_STATUS_IS_USER_PROTECTED, false);
		values.put(COLUMN_STATUS_TEXT, text);
		values.put(COLUMN_STATUS_TEXT_EXPANDED, textExpanded);
		values.put(COLUMN_STATUS_TEXT_ENTITIES, tweetEntities);
		// bReply selects the sender's profile image; otherwise the recipient's image is stored.
		values.put(COLUMN_STATUS_PROFILE_IMAGE_URL, (bReply ? bean.getSender().getProfileImageURL().toString() : bean.getRecipient().getProfileImageURL().toString()));
		values.put(COLUMN_STATUS_LATITUDE, 0);
		values.put(COLUMN_STATUS_LONGITUDE, 0);
		values.put(COLUMN_STATUS_RETWEET_ID, 0);
		values.put(COLUMN_STATUS_RETWEET_SCREEN_NAME, "");
		values.put(COLUMN_STATUS_RETWEET_NAME, "");
		values.put(COLUMN_STATUS_RETWEET_USER_ID, 0);
		values.put(COLUMN_STATUS_RETWEET_PROFILE_IMAGE_URL, "");
		values.put(COLUMN_STATUS_RETWEET_CREATED_AT, 0);
		values.put(COLUMN_STATUS_RETWEET_SOURCE, "");
		values.put(COLUMN_STATUS_RETWEET_SOURCE_STR, "");
		values.put(COLUMN_STATUS_LANG, "");
		values.put(COLUMN_STATUS_DMUSER_SCREEN_NAME, bean.getRecipientScreenName());
		values.put(COLUMN_STATUS_DMUSER_NAME, bean.getRecipient().getName());
		values.put(COLUMN_STATUS_DMUSER_ID, bean.getRecipient().getId());
		// Thumbnails come from the raw text alone, since no media entities are passed.
		values.put(COLUMN_STATUS_THUMBNAIL_URL, getThumbnailItem(bean.getText(), null));
		// Only received messages can be flagged English-only; every sent message gets 0.
		if (belong_id == TWEET_BELONG_RECEIVE_MESSAGE && TimelineUtil.isEnglishOnlyStr(bean.getText())) {
			values.put(COLUMN_STATUS_ENGLISH_DM_FLAG, DM_ENGLISH_ONLY);
		} else {
			values.put(COLUMN_STATUS_ENGLISH_DM_FLAG, DM_NOT_ENGLISH_ONLY);
		}
	}

	/**
	 * Clears values and describes one normal link row; the gap path sets its columns separately.
	 */
	private void setInsertAccountValues(long belong, long accountId, long statusId, int readStatus, ContentValues values, String key) {
		values.clear();
		values.put(COLUMN_ACCOUNT_ACCOUNT_ID, accountId);
		values.put(COLUMN_ACCOUNT_BELONG_ID, belong);
		values.put(COLUMN_ACCOUNT_KIND, TWEET_KIND_NORMAL);
		values.put(COLUMN_ACCOUNT_ID, statusId);
		values.put(COLUMN_ACCOUNT_KEY, key);
		values.put(COLUMN_ACCOUNT_READ_STATUS, readStatus);
	}

	/**
	 * Collects media links from the text and the media entities at the size chosen in settings,
	 * and joins them as displayUrl,mediaUrl pairs. For example, two items give "d1,m1,d2,m2", and
	 * no items give an empty string.
	 */
	private String getThumbnailItem(String text, MediaEntity[] medias) {
		String ret = "";
		SettingReader sr = SettingReader.getInstance(this.context);
		TimelineUtil.ThumbnailSize thumbSize;
		if (sr.thumbnailQualityIsHigh()) {
			thumbSize = TimelineUtil.ThumbnailSize.BIG;
		} else {
			thumbSize = TimelineUtil.ThumbnailSize.NORMAL;
		}
		List<TweetBean.Media> mediaList = TimelineUtil.getImageLinkAndOriginalUrl(text, thumbSize);
		if (medias != null) {
			mediaList.addAll(TimelineUtil.getImageLinkAndOriginalUrl(medias, thumbSize));
		}
		for (TweetBean.Media media : mediaList) {
			ret += media.displayUrl + "," + media.mediaUrl + ",";
		}
		// Removes the trailing comma left by the loop.
		if (ret.length() > 0) {
			ret = ret.substring(0, ret.lastIndexOf(','));
		}
		return ret;
	}

	/**
	 * Deletes gap rows (kind 0) of one account and belong with ids in [earlier, latest], inclusive.
	 * If earlier is greater than latest, nothing matches.
	 */
	private void deleteGapTweet(long belong, long accountId, long earlier, long latest) {
		// Bound arguments are used here, so the id range compares as numbers.
		String where = COLUMN_ACCOUNT_ACCOUNT_ID + "=? AND "
				+ COLUMN_ACCOUNT_KIND + "=? AND "
				+ COLUMN_ACCOUNT_BELONG_ID + "=? AND "
				+ COLUMN_ACCOUNT_ID + ">=? AND "
				+ COLUMN_ACCOUNT_ID + "<=?";
		deleteWithTrace(TABLE_ACCOUNT, where, new String[] { String.valueOf(accountId), String.valueOf(TWEET_KIND_GAP),
				String.valueOf(belong), String.valueOf(earlier), String.valueOf(latest) }, "deleteGapTweet");
	}

	/**
	 * This and the following delete methods remove only link rows; the status rows stay until
	 * refreshDB deletes statuses that nothing links to.
	 */
	public void deleteSearchTweet(long accountId) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_SEARCH;
		deleteWithTrace(TABLE_ACCOUNT, where, null, "deleteSearchTweet");
	}

	/**
	 * String.valueOf turns a null key into the text "null", so a null key matches rows keyed
	 * "null", never rows whose key is null.
	 */
	public void deleteFavoriteTweet(long accountId, String key) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_FAVORITE
				+ " AND " + COLUMN_ACCOUNT_KEY
				+ "=?";
		deleteWithTrace(TABLE_ACCOUNT, where, new String[] { String.valueOf(key) }, "deleteFavoriteTweet");
	}

	/**
	 * Removes one favorite link row for one key, leaving the same status under other keys.
	 */
	public void deleteOneFavoriteTweet(long accountId, long tweetId, String key) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
					+ "=" + accountId
					+ " AND "
					+ COLUMN_ACCOUNT_BELONG_ID
					+ "=" + TWEET_BELONG_FAVORITE
					+ " AND "
					+ COLUMN_ACCOUNT_ID
					+ "=" + tweetId
					+ " AND "
					+ COLUMN_ACCOUNT_KEY
					+ "=?";

		deleteWithTrace(TABLE_ACCOUNT, where, new String[] { String.valueOf(key) }, "deleteFavoriteTweet");
	}

	/**
	 * Removes favorite rows of every key for the account.
	 */
	public void deleteFavoriteAllTweet(long accountId) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_FAVORITE;
		deleteWithTrace(TABLE_ACCOUNT, where, null, "deleteFavoriteTweet");
	}

	/**
	 * Removes the user-timeline rows stored under one screen name.
	 */
	public void deleteUserTweet(long accountId, String screenName) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_USER
				+ " AND " + COLUMN_ACCOUNT_KEY
				+ "=?";
		deleteWithTrace(TABLE_ACCOUNT, where, new String[] { String.valueOf(screenName) }, "deleteUserTweet");
	}

	/**
	 * Removes user-timeline rows of every screen name for the account.
	 */
	public void deleteUserAllTweet(long accountId) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_USER;
		deleteWithTrace(TABLE_ACCOUNT, where, null, "deleteUserTweet");
	}

	public void deleteRetweetedToMeTweet(long accountId){
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_RETWEETED_TO_ME;
		deleteWithTrace(TABLE_ACCOUNT, where, null, "deleteRetweetedToMeTweet");
	}

	public void deleteRetweetsOfMeTweet(long accountId)
	{
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_RETWEETS_OF_ME;
		deleteWithTrace(TABLE_ACCOUNT, where, null, "deleteRetweetsOfMeTweet");
	}

	/**
	 * Search-mention rows are stored under belong 0 with the keyword as key.
	 */
	public void deleteSearchMentionTweet(long accountId, String keyword) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_SEARCH_MENTION
				+ " AND " + COLUMN_ACCOUNT_KEY
				+ "=?";
		deleteWithTrace(TABLE_ACCOUNT, where, new String[] { String.valueOf(keyword) }, "deleteSearchMentionTweet");
	}

	public void deleteSearchMentionAllTweet(long accountId) {
		String where = COLUMN_ACCOUNT_ACCOUNT_ID
				+ "=" + accountId + " AND "
				+ COLUMN_ACCOUNT_BELONG_ID
				+ "=" + TWEET_BELONG_SEARCH_MENTION;
		deleteWithTrace(TABLE_ACCOUNT, where, null, "deleteSearchMentionTweet");
	}

	/**
	 * Deletes the status row only. Its link rows remain, and they drop out of the joined timeline
	 * queries but are still counted by getTweetCount(belong, accountId).
	 */
	public void deleteTweet(long id) {
		String where = COLUMN_STATUS_ID
			+ "=" + id;
		deleteWithTrace(TABLE_STATUS, where, null, "deleteTweet");
	}

	/**
	 * Skips entries that are not retweets; the whole batch runs in one transaction, inside which
	 * each entry's insertStatus opens a nested one.
	 */
	public void insertOrUpdateRetweetedByMe(List<Status> tweets, long accountId) {
		long s = beginTransactionWithTrace("insertOrUpdateRetweetedByMe");
		try {
			for (Status tweet : tweets) {
				Status orgTweet = tweet.getRetweetedStatus();
				if (orgTweet != null) {
					insertOrUpdateRetweetedByMe(tweet, orgTweet.getId(), tweet.getId(), accountId);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			endTransactionWithTrace(s, "insertOrUpdateRetweetedByMe");
		}
	}

	/**
	 * Inserts or updates the id mapping, then stores the retweet itself as read under the
	 * retweeted-by-me belong. Passing 0 for olderId and latestId, with that belong, means no gap
	 * rows are touched or added.
	 */
	public void insertOrUpdateRetweetedByMe(Status tweet, long orgTweetId, long myTweetId, long accountId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RETWEETED_BY_ME_MYTWEETE_ID, myTweetId);
		values.put(COLUMN_RETWEETED_BY_ME_ORGTWEET_ID, orgTweetId);
		values.put(COLUMN_RETWEETED_BY_ME_ACCOUNT_ID, accountId);
		// A lookup result of 0 is taken to mean no mapping exists yet for this retweet id.
		if (getRetweetedByMeTweetIdFromMyTweetId(myTweetId, accountId) == 0) {
			insertWithTrace(TABLE_RETWEETED_BY_ME, null, values, "insertOrUpdateRetweetedByMe");
		} else {
			updateWithTrace(TABLE_RETWEETED_BY_ME, values, COLUMN_RETWEETED_BY_ME_MYTWEETE_ID + " = ?", new String[] { String.valueOf(myTweetId) }, "insertOrUpdateRetweetedByMe");
		}
		// ツイートを保存
		if (tweet != null) {
			List<Status> in = new ArrayList<Status>();
			in.add(tweet);
			insertStatus(in, TWEET_BELONG_RETWEETED_BY_ME, accountId, 0, 0, TWEET_READ_STATUS_READ, null);
		}
	}

	/**
	 * Counts the mappings stored for the account.
	 */
	public int getRetweetedByMeCont(long accoutId) {
		String sql = "select count(" + COLUMN_RETWEETED_BY_ME__ID + ") from " + TABLE_RETWEETED_BY_ME + " where " + COLUMN_RETWEETED_BY_ME_ACCOUNT_ID + " = ?";
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(accoutId) }, "getRetweetedByMeCont");
		int ret = 0;

		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Removes every mapping for the account; status and link rows are left as they are.
	 */
	public void deleteRetweetedByMe(long accoutId) {
		deleteWithTrace(TABLE_RETWEETED_BY_ME, COLUMN_RETWEETED_BY_ME_ACCOUNT_ID
				+ "=?", new String[] { String.valueOf(accoutId) }, "deleteRetweetedByMe");
	}

	/**
	 * Deletes the retweet's status row only when the account is its retweeter, then removes the
	 * mapping.
	 */
	public void deleteRetweetedByMe(long tweetId, long accoutId) {
		deleteWithTrace(TABLE_STATUS, COLUMN_STATUS_ID + "=? and " + COLUMN_STATUS_RETWEET_USER_ID
				+ "=?", new String[] { String.valueOf(tweetId), String.valueOf(accoutId) }, "deleteRetweetedByMe");

		deleteWithTrace(TABLE_RETWEETED_BY_ME, COLUMN_RETWEETED_BY_ME_MYTWEETE_ID + "=? and " +
				COLUMN_RETWEETED_BY_ME_ACCOUNT_ID + "=?", new String[] { String.valueOf(tweetId), String.valueOf(accoutId) }, "deleteRetweetedByMe");
	}

	/**
	 * Returns the original id mapped from the account's retweet id, or 0 when none is stored.
	 */
	public long getRetweetedByMeTweetIdFromMyTweetId(long myTweetId, long accoutId) {
		String sql = "select * from " + TABLE_RETWEETED_BY_ME + " where " +
				COLUMN_RETWEETED_BY_ME_MYTWEETE_ID + " = ? and " +
				COLUMN_RETWEETED_BY_ME_ACCOUNT_ID + " = ?";
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(myTweetId), String.valueOf(accoutId) }, "getRetweetedByMeTweetIdFromMyTweetId");
		long ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getLong(cursor.getColumnIndex(COLUMN_RETWEETED_BY_ME_ORGTWEET_ID));
		}
		cursor.close();
		return ret;
	}

	/**
	 * Reverse lookup: returns the account's retweet id for an original id, or 0.
	 */
	public long getRetweetedByMeMyTweetIdFromOrgTweetId(long orgTweetId, long accoutId) {
		String sql = "select * from " + TABLE_RETWEETED_BY_ME + " where " +
				COLUMN_RETWEETED_BY_ME_ORGTWEET_ID + " = ? and " +
				COLUMN_RETWEETED_BY_ME_ACCOUNT_ID + " = ?";
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(orgTweetId), String.valueOf(accoutId) }, "getRetweetedByMeMyTweetIdFromOrgTweetId");
		long ret = 0;
		if (cursor.moveToFirst()) {
			ret = cursor.getLong(cursor.getColumnIndex(COLUMN_RETWEETED_BY_ME_MYTWEETE_ID));
		}
		cursor.close();
		return ret;
	}

	public void insertHashTagHistory(String hashTag) {
		List<String> list = new ArrayList<String>();
		list.add(hashTag);
		insertHashTagHistory(list);
	}

	/**
	 * Every tag in one call gets the same timestamp. Each tag is updated when it already exists
	 * and inserted otherwise, with no transaction.
	 */
	public void insertHashTagHistory(List<String> hashTag) {
		long d = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		for (String tag : hashTag) {
			HashTag bean = new HashTag();
			bean.setTag(tag);
			bean.setLastUsing(d);
			if (getHashTagHistoryCount(tag) > 0) {
				values.clear();
				values.put(COLUMN_HASH_TAG_HASH_TAG, bean.getTag());
				values.put(COLUMN_HASH_TAG_LAST_USING,
						bean.getLastUsing());
				updateWithTrace(TABLE_HASH_TAG, values,
						COLUMN_HASH_TAG_HASH_TAG + " = ?",
						new String[] { bean.getTag() }, "insertHashTagHistory");
			} else {
				values.clear();
				values.put(COLUMN_HASH_TAG_HASH_TAG, bean.getTag());
				values.put(COLUMN_HASH_TAG_LAST_USING,
						bean.getLastUsing());
				insertWithTrace(TABLE_HASH_TAG, null, values, "insertHashTagHistory");
			}
		}
	}

	/**
	 * Deletes by exact tag text.
	 */
	public void deleteHashTagHistory(HashTag bean) {
		deleteWithTrace(TABLE_HASH_TAG, COLUMN_HASH_TAG_HASH_TAG + "=?",
				new String[] { bean.getTag() }, "deleteHashTagHistory");
	}

	/**
	 * Returns the whole history, most recently used first.
	 */
	public List<HashTag> getHashTagHistory() {
		String orderby = "order by " + COLUMN_HASH_TAG_LAST_USING + " desc";
		String sql = "select * from " + TABLE_HASH_TAG + " " + orderby;
		Cursor cursor = rawQueryWithTrace(sql, null, "getHashTagHistory");
		List<HashTag> hashTag = new ArrayList<HashTag>();

		if (cursor.moveToFirst()) {
			do {
				HashTag bean = new HashTag();
				bean.setLastUsing(cursor.getLong(cursor
						.getColumnIndexOrThrow(COLUMN_HASH_TAG_LAST_USING)));
				bean.setTag(cursor.getString(cursor
						.getColumnIndexOrThrow(COLUMN_HASH_TAG_HASH_TAG)));
				hashTag.add(bean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return hashTag;
	}

	private int getHashTagHistoryCount(String tag) {
		String sql = "select count(" + COLUMN_HASH_TAG_HASH_TAG + ") from "
				+ TABLE_HASH_TAG + " where " + COLUMN_HASH_TAG_HASH_TAG
				+ " = ?";
		Cursor cursor = rawQueryWithTrace(sql, new String[] { tag }, "getHashTagHistoryCount");
		int ret = 0;

		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Strips '#' from the query, escapes LIKE wildcards with '$' and matches tags that start with
	 * the result. For example, "#and" becomes the pattern "and%" and finds "android", shown in the
	 * suggestion row as "#android".
	 */
	public Cursor getHashTagHistorySuggestion(String query) {
		String orderby = "order by " + COLUMN_HASH_TAG_LAST_USING + " desc";
		String sql = "select * from " + TABLE_HASH_TAG + " where " + COLUMN_HASH_TAG_HASH_TAG + " like ? escape '$' " + orderby;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { escapeStringByDollar(query.replaceAll("#", "")) + "%" }, "getHashTagHistorySuggestion");

		MatrixCursor ret = convertMatrixCursorForSuggestion(cursor, cursor.getColumnIndex(COLUMN_HASH_TAG_HASH_TAG), "#", -1, cursor.getColumnIndex(COLUMN_HASH_TAG_HASH_TAG));
		cursor.close();
		return ret;
	}

	/**
	 * Updates the draft when its id already exists and returns -1. Otherwise it inserts the draft
	 * and returns the new row id (0 if the insert failed), then trims that screen name's drafts to
	 * the limit in the draft_max resource.
	 */
	public long insertOrUpdateDraft(Context context, Draft draft) {
		long ret = -1;
		int c = getDraftsCount(draft.getId());
		if (c > 0) {
			updateDraft(draft);
		} else {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(COLUMN_DRAFT_SCREEN_NAME, draft.getScreenName());
			values.put(COLUMN_DRAFT_DATE, draft.getLastUpdate());
			values.put(COLUMN_DRAFT_DRAFT, draft.getDraft());
			values.put(COLUMN_DRAFT_REPLYID, draft.getReplyID());
			values.put(COLUMN_DRAFT_DM_SEND_TO_SCREEN_NAME, draft.getDirectMessageSendToScreenName());
			values.put(COLUMN_DRAFT_REPLY_TO_SCREEN_NAME, draft.getReplyToScreenName());
			values.put(COLUMN_DRAFT_REPLY_TWEET, draft.getReplyTweet());
			values.put(COLUMN_DRAFT_JSON_IMAGE_ARRAY, stringArray2jsonString(draft.getImagePathList()));
			if (draft.facebookEnable()) {
				values.put(COLUMN_DRAFT_FACEBOOK_ENABLE, TWEET_FACEBOOK_ENABLE);
			} else {
				values.put(COLUMN_DRAFT_FACEBOOK_ENABLE, TWEET_FACEBOOK_DISABLE);
			}
			if (draft.getTwitterEnable()) {
				values.put(COLUMN_DRAFT_TWITTER_ENABLE, TWEET_TWITTER_ENABLE);
			} else {
				values.put(COLUMN_DRAFT_TWITTER_ENABLE, TWEET_TWITTER_DISABLE);
			}
			Double longitude = draft.getLongitude();
			Double latitude = draft.getLatitude();
			// Coordinates are written only when at least one of them is set; a missing one is
			// stored as null.
			if (longitude != null || latitude != null) {
				values.put(COLUMN_DRAFT_LONGITUDE, longitude);
				values.put(COLUMN_DRAFT_LATITUDE, latitude);
			}

			int type = DRAFT_TYPE_TWEET;
			if (draft.getType() == Draft.DraftType.DRAFT_DM) {
				type = DRAFT_TYPE_DM;
			}
			values.put(COLUMN_DRAFT_TYPE, type);
			values.put(COLUMN_DRAFT_KEY, draft.getKey());

			ret = insertWithTrace(TABLE_DRAFT, null, values, "insertOrUpdateDraft");

			c = getDraftsCount(draft.getScreenName());
			// The limit comes from a string resource and is parsed as a number, so a non-numeric
			// value throws NumberFormatException.
			int max = Integer.parseInt(context.getResources().getString(R.string.draft_max));
			// 下書きがMAX以上保存されていたら古いものから削除
			if (max < c) {
				List<Draft> drafts = getDrafts(draft.getScreenName());
				// getDrafts returns drafts newest first, so indices from max upward are the
				// oldest. For example, with a limit of 20 and 22 drafts, indices 20 and 21 are
				// removed through SynchronizationUtil.
				for (int i = max; i < c; i++) {
					Draft d = drafts.get(i);
					SynchronizationUtil sync = SynchronizationUtil.getInstance(context);
					sync.removeDraft(context, d.getId());
				}
			}
		}

		return ret;
	}

	/**
	 * Same as insertOrUpdateDraft, but existence is checked by key, and an existing draft is
	 * changed only through updateDraftByKey's timestamp rule.
	 */
	public long insertOrUpdateDraftByKey(Context context, Draft draft) {
		long ret = -1;
		int c = getDraftsCountByKey(draft.getKey());
		if (c > 0) {
			updateDraftByKey(draft);
		} else {
			ContentValues values = new ContentValues();
			values.clear();
			values.put(COLUMN_DRAFT_SCREEN_NAME, draft.getScreenName());
			values.put(COLUMN_DRAFT_DATE, draft.getLastUpdate());
			values.put(COLUMN_DRAFT_DRAFT, draft.getDraft());
			values.put(COLUMN_DRAFT_REPLYID, draft.getReplyID());
			values.put(COLUMN_DRAFT_DM_SEND_TO_SCREEN_NAME, draft.getDirectMessageSendToScreenName());
			values.put(COLUMN_DRAFT_REPLY_TO_SCREEN_NAME, draft.getReplyToScreenName());
			values.put(COLUMN_DRAFT_REPLY_TWEET, draft.getReplyTweet());
			values.put(COLUMN_DRAFT_JSON_IMAGE_ARRAY, stringArray2jsonString(draft.getImagePathList()));
			if (draft.facebookEnable()) {
				values.put(COLUMN_DRAFT_FACEBOOK_ENABLE, TWEET_FACEBOOK_ENABLE);
			} else {
				values.put(COLUMN_DRAFT_FACEBOOK_ENABLE, TWEET_FACEBOOK_DISABLE);
			}
			if (draft.getTwitterEnable()) {
				values.put(COLUMN_DRAFT_TWITTER_ENABLE, TWEET_TWITTER_ENABLE);
			} else {
				values.put(COLUMN_DRAFT_TWITTER_ENABLE, TWEET_TWITTER_DISABLE);
			}
			Double longitude = draft.getLongitude();
			Double latitude = draft.getLatitude();
			if (longitude != null || latitude != null) {
				values.put(COLUMN_DRAFT_LONGITUDE, longitude);
				values.put(COLUMN_DRAFT_LATITUDE, latitude);
			}

			int type = DRAFT_TYPE_TWEET;
			if (draft.getType() == Draft.DraftType.DRAFT_DM) {
				type = DRAFT_TYPE_DM;
			}
			values.put(COLUMN_DRAFT_TYPE, type);
			values.put(COLUMN_DRAFT_KEY, draft.getKey());

			ret = insertWithTrace(TABLE_DRAFT, null, values, "insertOrUpdateDraftByKey");

			c = getDraftsCount(draft.getScreenName());
			int max = Integer.parseInt(context.getResources().getString(R.string.draft_max));
			// 下書きがMAX以上保存されていたら古いものから削除
			if (max < c) {
				List<Draft> drafts = getDrafts(draft.getScreenName());
				for (int i = max; i < c; i++) {
					Draft d = drafts.get(i);
					SynchronizationUtil sync = SynchronizationUtil.getInstance(context);
					sync.removeDraft(context, d.getId());
				}
			}
		}

		return ret;
	}

	/**
	 * Overwrites the draft with this id, coordinates included even when null. The type and
	 * direct-message recipient columns are not changed.
	 */
	public void updateDraft(Draft draft) {
		ContentValues values = new ContentValues();

		values.clear();
		values.put(COLUMN_DRAFT_SCREEN_NAME, draft.getScreenName());
		values.put(COLUMN_DRAFT_DATE, draft.getLastUpdate());
		values.put(COLUMN_DRAFT_DRAFT, draft.getDraft());
		values.put(COLUMN_DRAFT_REPLYID, draft.getReplyID());
		values.put(COLUMN_DRAFT_REPLY_TO_SCREEN_NAME,
			draft.getReplyToScreenName());
		values.put(COLUMN_DRAFT_REPLY_TWEET, draft.getReplyTweet());
		values.put(COLUMN_DRAFT_JSON_IMAGE_ARRAY, stringArray2jsonString(draft.getImagePathList()));
		values.put(COLUMN_DRAFT_LONGITUDE, draft.getLongitude());
		values.put(COLUMN_DRAFT_LATITUDE, draft.getLatitude());
		if (draft.facebookEnable()) {
			values.put(COLUMN_DRAFT_FACEBOOK_ENABLE, TWEET_FACEBOOK_ENABLE);
		} else {
			values.put(COLUMN_DRAFT_FACEBOOK_ENABLE, TWEET_FACEBOOK_DISABLE);
		}
		if (draft.getTwitterEnable()) {
			values.put(COLUMN_DRAFT_TWITTER_ENABLE, TWEET_TWITTER_ENABLE);
		} else {
			values.put(COLUMN_DRAFT_TWITTER_ENABLE, TWEET_TWITTER_DISABLE);
		}
		values.put(COLUMN_DRAFT_KEY, draft.getKey());

		updateWithTrace(TABLE_DRAFT, values, COLUMN_DRAFT_ID + " = ?",
			new String[] { String.valueOf(draft.getId()) }, "updateDraft");
	}

	public void updateDraftByKey(Draft draft) {
		// Changes only the text and date, and only when the incoming draft is newer. For example,
		// a stored 1000 against an incoming 1000 changes nothing; an incoming 1001 overwrites.
		if (getDraftLastUpdate(draft.getKey()) < draft.getLastUpdate()) {
			ContentValues values = new ContentValues();

			values.clear();
			values.put(COLUMN_DRAFT_DRAFT, draft.getDraft());
			values.put(COLUMN_DRAFT_DATE, draft.getLastUpdate());
			updateWithTrace(TABLE_DRAFT, values, COLUMN_DRAFT_KEY + " = ?",
					new String[] { String.valueOf(draft.getKey()) }, "updateDraftByKey");
		}
	}

	/**
	 * Reads the first draft with the key; returns 0 when none exists, so any later timestamp wins.
	 */
	private long getDraftLastUpdate(String draftKey) {
		long lastUpdate = 0;
		String where = " where " + COLUMN_DRAFT_KEY + " = ?";

		String sql = "select " + COLUMN_DRAFT_DATE + " from " + TABLE_DRAFT + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(draftKey) }, "getDraftLastUpdate");
		if (cursor.moveToFirst()) {
			lastUpdate = cursor.getLong(0);
		}
		cursor.close();
		return lastUpdate;
	}

	public void updateDraftKey(long draftId, String key) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DRAFT_KEY, key);

		updateWithTrace(TABLE_DRAFT, values, COLUMN_DRAFT_ID + " = ?", new String[] { String.valueOf(draftId) }, "updateDraftKey");
	}

	/**
	 * Reads pending draft deletions for the account and keeps the text after the first '='. For
	 * example, "key=abc" gives "abc"; text without '=' is returned whole.
	 */
	public ArrayList<String> getOfflineDeletedDrafts(long accountId) {
		ArrayList<String> deletedDrafts = new ArrayList<String>();
		String where = " where " + COLUMN_OFFLINE_ACCOUNT_ID + " = '" + accountId + "' and " +
			COLUMN_OFFLINE_TYPE + " = " + OfflineDataBean.OfflineDataType.OFFLINE_DRAFT.ordinal() + " and " +
			COLUMN_OFFLINE_ACTION + " = " + OfflineDataBean.OfflineAction.DELETE.ordinal();

		String sql = "select " + COLUMN_OFFLINE_TEXT + " from " + TABLE_OFFLINE_DATA + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[0], "getOfflineDeletedDrafts");
		while (cursor.moveToNext()) {
			String fullText = cursor.getString(0);
			String key = fullText.substring(fullText.indexOf("=") + 1);
			deletedDrafts.add(key);
		}
		cursor.close();
		return deletedDrafts;
	}

	/**
	 * Deletes by the autoincrement id.
	 */
	public void deleteDraft(int id) {
		deleteWithTrace(TABLE_DRAFT, COLUMN_DRAFT_ID
			+ "=?", new String[] { String.valueOf(id) }, "deleteDraft");
	}

	/**
	 * Deletes every draft whose key matches.
	 */
	public void deleteDraftByKey(String key) {
		deleteWithTrace(TABLE_DRAFT, COLUMN_DRAFT_KEY
				+ "=?", new String[] { key }, "deleteDraftByKey");
	}

	/**
	 * Deletes all drafts of one screen name.
	 */
	public void deleteDraft(String screenName) {
		deleteWithTrace(TABLE_DRAFT, COLUMN_DRAFT_SCREEN_NAME
			+ "=?", new String[] { screenName }, "deleteDraft");
	}

	/**
	 * Returns the screen name's drafts newest first; insertOrUpdateDraft depends on this order
	 * when it trims old drafts.
	 */
	public List<Draft> getDrafts(String screenName) {
		String orderby = " order by " + COLUMN_DRAFT_DATE + " desc";
		String where = " where " + COLUMN_DRAFT_SCREEN_NAME + " = ?";
		String sql = "select * from " + TABLE_DRAFT + where + orderby;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(screenName) }, "getDrafts");
		List<Draft> draft = new ArrayList<Draft>();

		if (cursor.moveToFirst()) {
			do {
				Draft bean = new Draft();
				bean.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_ID)));
				bean.setScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_SCREEN_NAME)));
				bean.setDraft(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_DRAFT)));
				bean.setLastUpdate(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_DATE)));
				bean.setReplyID(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_REPLYID)));
				bean.setReplyToScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_REPLY_TO_SCREEN_NAME)));
				bean.setReplyTweet(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_REPLY_TWEET)));
				bean.setImagePathList(jsonArrayString2StringList(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_JSON_IMAGE_ARRAY))));
				if (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_FACEBOOK_ENABLE)) == TWEET_FACEBOOK_ENABLE) {
					bean.setFacebookEnable(true);
				} else {
					bean.setFacebookEnable(false);
				}
				if (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_TWITTER_ENABLE)) == TWEET_TWITTER_DISABLE) {
					bean.setTwitterEnable(false);
				} else {
					bean.setTwitterEnable(true);
				}
				Double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_LONGITUDE));
				Double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_LATITUDE));
				if (longitude != null && latitude != null) {
					bean.setLongitude(longitude);
					bean.setLatitude(latitude);
				}
				// Any type value other than the two known ones leaves the bean's type unset.
				switch (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_TYPE))) {
				case DRAFT_TYPE_TWEET:
					bean.setType(Draft.DraftType.DRAFT_TWEET);
					break;
				case DRAFT_TYPE_DM:
					bean.setType(Draft.DraftType.DRAFT_DM);
					bean.setDirectMessageSendToScreenName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_DM_SEND_TO_SCREEN_NAME)));
					break;
				}
				bean.setKey(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRAFT_KEY)));
				draft.add(bean);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return draft;
	}

	/**
	 * Counts drafts per screen name; the trimming logic compares this count with the limit.
	 */
	public int getDraftsCount(String screenName) {
		String where = " where " + COLUMN_DRAFT_SCREEN_NAME + " = ?";

		String sql = "select count(" + COLUMN_DRAFT_ID + ") from " + TABLE_DRAFT + where;
		int ret = 0;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(screenName) }, "getDraftsCount");
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * The id is compared as a quoted literal; the integer column's affinity still lets it match
	 * the number.
	 */
	public int getDraftsCount(int id) {
		String where = " where " + COLUMN_DRAFT_ID + " = '" + id + "'";

		String sql = "select count(" + COLUMN_DRAFT_ID + ") from " + TABLE_DRAFT + where;
		int ret = 0;
		Cursor cursor = rawQueryWithTrace(sql, new String[0], "getDraftsCount");
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Counts drafts sharing a key; any value above 0 sends insertOrUpdateDraftByKey to the update
	 * path.
	 */
	public int getDraftsCountByKey(String key) {
		String where = " where " + COLUMN_DRAFT_KEY + " = ?";

		String sql = "select count(" + COLUMN_DRAFT_ID + ") from " + TABLE_DRAFT + where;
		int ret = 0;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(key) }, "getDraftsCountByKey");
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns the key of the draft with this id, or null when there is none.
	 */
	public String getDraftKey(int id) {
		String where = " where " + COLUMN_DRAFT_ID + " = " + id;
		String sql = "select " + COLUMN_DRAFT_KEY + " from " + TABLE_DRAFT + where;
		String ret = null;
		Cursor cursor = rawQueryWithTrace(sql, new String[0], "getDraftsKey");
		if (cursor.moveToFirst()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}

	public ArrayList<String> getDraftKeys(String screenName) {
		// Rows whose key equals an empty literal are excluded, and so are null keys, because
		// comparing null with "!=" is not true.
		String where = " where " + COLUMN_DRAFT_SCREEN_NAME + " = ? and " + COLUMN_DRAFT_KEY + " != ''";

		String sql = "select " + COLUMN_DRAFT_KEY + " from " + TABLE_DRAFT + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(screenName) }, "getDraftKeys");
		ArrayList<String> ret = new ArrayList<String>();
		while (cursor.moveToNext()) {
			do {
				ret.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ret;
	}

	public void insertUserInfo(UserBean userBean) {
		insertUserInfo(userBean, TABLE_USER);
	}

	/**
	 * Inserts the profile when no row has this screen name and updates that row otherwise.
	 * COLUMN_DRAFT_SCREEN_NAME has the same "screen_name" text as the user column, so the where
	 * clause targets the user table's key.
	 */
	private void insertUserInfo(UserBean userBean, String tableName) {
		ContentValues value = new ContentValues();

		value.put(COLUMN_USER_ID, userBean.getId());
		value.put(COLUMN_USER_NAME, userBean.getName());
		value.put(COLUMN_USER_SCREEN_NAME, userBean.getScreenName());
		value.put(COLUMN_USER_IMAGE, userBean.getImageUrl());
		value.put(COLUMN_USER_LOCATION, userBean.getLocation());
		value.put(COLUMN_USER_WEB, userBean.getWeb());
		value.put(COLUMN_USER_INTRODUCTION, userBean.getIntroduction());
		value.put(COLUMN_USER_TWEET_COUNT, userBean.getTweetCount());
		value.put(COLUMN_USER_FRIEND_COUNT, userBean.getFriendCount());
		value.put(COLUMN_USER_FOLLOWER_COUNT, userBean.getFollowerCount());
		value.put(COLUMN_USER_FAVOURITE_COUNT, userBean.getFavouriteCount());
		value.put(COLUMN_USER_GEO_ENABLED, userBean.isGeoEnable());
		value.put(COLUMN_USER_PROTECTED, userBean.isProtected());
		value.put(COLUMN_USER_LANG, userBean.getLang());

		// The cursor is used only for its row count and is closed afterwards.
		Cursor cursor = getUserTableCursor(userBean.getScreenName(), tableName);

		if (cursor.getCount() == 0) {
			insertWithTrace(tableName, null, value, "insertUserInfo");
		} else {
			String whereClause = COLUMN_DRAFT_SCREEN_NAME + " = ?";
			updateWithTrace(tableName, value, whereClause,
					new String[] { userBean.getScreenName() }, "insertUserInfo");
		}

		cursor.close();
	}

	/**
	 * Caches the author of every status in one transaction; repeated authors just update their
	 * row.
	 */
	public void insertUserInfo(ResponseList<twitter4j.Status> statuses) {
		long s = beginTransactionWithTrace("insertUserInfo");
		try {
			for (twitter4j.Status status : statuses) {
				insertUserInfo(status.getUser());
			}
			db.setTransactionSuccessful();
		} finally {
			endTransactionWithTrace(s, "insertUserInfo");
		}
	}

	/**
	 * Copies the twitter4j User fields into a UserBean and stores it in the user table.
	 */
	public void insertUserInfo(User user) {
		String siteUrl = user.getURL();
		String siteUrlStr = siteUrl;
		String profileImageUrl = user.getProfileImageURL();
		String profileImageStr = profileImageUrl;

		UserBean ub = new UserBean(user.getId(), user.getScreenName(),
				user.getName(), profileImageStr, user.getLocation(),
				siteUrlStr, user.getDescription(), user.getStatusesCount(),
				user.getFriendsCount(), user.getFollowersCount(),
				user.getFavouritesCount(), user.isGeoEnabled(),
				user.isProtected(), user.getLang());
		insertUserInfo(ub);
	}

	/**
	 * Returns null when the screen name is not cached.
	 */
	public UserBean getUserInfo(String screenName) {

		UserBean userBean = null;
		Cursor cursor = getUserTableCursor(screenName, TABLE_USER);

		if (cursor.moveToFirst()) {
			userBean = new UserBean();
			userBean.setId(cursor.getLong(cursor
					.getColumnIndex(COLUMN_USER_ID)));
			userBean.setScreenName(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_SCREEN_NAME)));
			userBean.setName(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_NAME)));
			userBean.setImageUrl(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_IMAGE)));
			userBean.setLocation(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_LOCATION)));
			userBean.setWeb(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_WEB)));
			userBean.setIntroduction(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_INTRODUCTION)));
			userBean.setTweetCount(cursor.getInt(cursor
					.getColumnIndex(COLUMN_USER_TWEET_COUNT)));
			userBean.setFriendCount(cursor.getInt(cursor
					.getColumnIndex(COLUMN_USER_FRIEND_COUNT)));
			userBean.setFollowerCount(cursor.getInt(cursor
					.getColumnIndex(COLUMN_USER_FOLLOWER_COUNT)));
			userBean.setFavouriteCount(cursor.getInt(cursor
					.getColumnIndex(COLUMN_USER_FAVOURITE_COUNT)));
			userBean.setGeoEnable(cursor.getInt(cursor
					.getColumnIndex(COLUMN_USER_GEO_ENABLED)) != 0);
			userBean.setProtected(cursor.getInt(cursor
					.getColumnIndex(COLUMN_USER_PROTECTED)) != 0);
			userBean.setLang(cursor.getString(cursor
					.getColumnIndex(COLUMN_USER_LANG)));
		}

		cursor.close();
		return userBean;
	}

	/**
	 * Looks in the status table, not the user table, and returns the first matching author id as
	 * text, or null.
	 */
	public String getUserIdFromScreenName(String screenName) {
		String userId = null;
		String where = " where " + COLUMN_STATUS_SCREEN_NAME + " = ?";
		String sql = "select " + COLUMN_STATUS_USER_ID + " from " + TABLE_STATUS + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(screenName) }, "getUserIdFromScreenName");
		if (cursor.moveToFirst()) {
			userId = String.valueOf(cursor.getLong(0));
		}
		cursor.close();
		return userId;
	}

	/**
	 * Returns each muted screen name once, however many belong rows it has and whatever their
	 * status.
	 */
	public ArrayList<String> getMutedScreenNames() {
		ArrayList<String> offlineMuteScreenNames = new ArrayList<String>();
		String where = " where " + COLUMN_FILTER_CATEGORY + " = " + FILTER_CATEGORY_USER;

		String sql = "select distinct " + COLUMN_FILTER_TEXT + " from " + TABLE_FILTER + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[0], "getMuteScreenNames");
		while (cursor.moveToNext()) {
	    	offlineMuteScreenNames.add(cursor.getString(0));
		}
		cursor.close();
		return offlineMuteScreenNames;
	}

	/**
	 * フィルターを登録.
	 * 
	 * @param category カテゴリ
	 * @param text テキスト
	 * @param hiddenUserId ミュートユーザのuserId
	 * @param home ホームを非表示にするか
	 * @param mention メンションを非表示にするか
	 * @param list リストを非表示にするか
	 * @param search 検索を非表示にするか
	 */
	public void insertFilter(FilterBean.HideCategory category, String text,
			long hiddenUserId, boolean home, boolean mention, boolean list, boolean search) {

		// Rows already stored for this category and text are updated belong by belong; otherwise
		// four new rows are inserted. An existing set that lacks one of the four belongs gets no
		// new row for it.
		ContentValues value = new ContentValues();
		int categoryNo = 0;
		switch (category) {
		case WORD:
			categoryNo = FILTER_CATEGORY_WORD;
			break;
		case CLIENT:
			categoryNo = FILTER_CATEGORY_CLIENT;
			break;
		case USER:
			categoryNo = FILTER_CATEGORY_USER;
			break;
		}

		// insert or update
		String whereStr = COLUMN_FILTER_CATEGORY + "=" + categoryNo + " and "
				+ COLUMN_FILTER_TEXT + "='" + text.replaceAll("'", "''") + "'";
		// Single quotes in the text are doubled because it is placed inside a single-quoted
		// literal.
		String sqlStr = "select * from " + TABLE_FILTER + " where " + whereStr;
		Cursor cursor = db.rawQuery(sqlStr, null);
		// Any stored row with this category and text sends the call to the update branch.
		if (cursor.moveToNext()) {
			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_HOME);
			value.put(COLUMN_FILTER_STATUS, (home ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			String whereStrBelong = whereStr + " and "
					+ COLUMN_FILTER_BELONG_ID + "=" + TWEET_BELONG_HOME;
			db.update(TABLE_FILTER, value, whereStrBelong, null);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_MENTION);
			value.put(COLUMN_FILTER_STATUS, (mention ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			whereStrBelong = whereStr + " and " + COLUMN_FILTER_BELONG_ID
					+ "=" + TWEET_BELONG_MENTION;
			db.update(TABLE_FILTER, value, whereStrBelong, null);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_LIST);
			value.put(COLUMN_FILTER_STATUS, (list ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			whereStrBelong = whereStr + " and " + COLUMN_FILTER_BELONG_ID
					+ "=" + TWEET_BELONG_LIST;
			db.update(TABLE_FILTER, value, whereStrBelong, null);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_SEARCH);
			value.put(COLUMN_FILTER_STATUS, (search ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			whereStrBelong = whereStr + " and " + COLUMN_FILTER_BELONG_ID
					+ "=" + TWEET_BELONG_SEARCH;
			db.update(TABLE_FILTER, value, whereStrBelong, null);

			cursor.close();
		} else {
			cursor.close();

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_HOME);
			value.put(COLUMN_FILTER_STATUS, (home ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_MENTION);
			value.put(COLUMN_FILTER_STATUS, (mention ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_LIST);
			value.put(COLUMN_FILTER_STATUS, (list ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_SEARCH);
			value.put(COLUMN_FILTER_STATUS, (search ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);
		}
	}

	/**
	 * フィルターを登録.
	 * 重複登録を許さない
	 * 
	 * @param category カテゴリ
	 * @param text テキスト
	 * @param hiddenUserId ミュートユーザのuserId
	 * @param home ホームを非表示にするか
	 * @param mention メンションを非表示にするか
	 * @param list リストを非表示にするか
	 * @param search 検索を非表示にするか
	 */
	public void insertFilterIgnoreConflic(FilterBean.HideCategory category, String text,
			long hiddenUserId, boolean home, boolean mention, boolean list, boolean search) {

		// Same as insertFilter, except that when any row with this category and text already
		// exists, nothing is changed.
		ContentValues value = new ContentValues();
		int categoryNo = 0;
		switch (category) {
		case WORD:
			categoryNo = FILTER_CATEGORY_WORD;
			break;
		case CLIENT:
			categoryNo = FILTER_CATEGORY_CLIENT;
			break;
		case USER:
			categoryNo = FILTER_CATEGORY_USER;
			break;
		}

		// insert only when not yet registered
		String whereStr = COLUMN_FILTER_CATEGORY + "=" + categoryNo + " and "
				+ COLUMN_FILTER_TEXT + "='" + text.replaceAll("'", "''") + "'";
		String sqlStr = "select * from " + TABLE_FILTER + " where " + whereStr;
		Cursor cursor = db.rawQuery(sqlStr, null);
		if (cursor.moveToNext()) {
			cursor.close();
		} else {
			cursor.close();

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_HOME);
			value.put(COLUMN_FILTER_STATUS, (home ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_MENTION);
			value.put(COLUMN_FILTER_STATUS, (mention ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_LIST);
			value.put(COLUMN_FILTER_STATUS, (list ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);

			value.put(COLUMN_FILTER_CATEGORY, categoryNo);
			value.put(COLUMN_FILTER_TEXT, text);
			value.put(COLUMN_FILTER_HIDDEN_USER_ID, hiddenUserId);
			value.put(COLUMN_FILTER_BELONG_ID, TWEET_BELONG_SEARCH);
			value.put(COLUMN_FILTER_STATUS, (search ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
			db.insert(TABLE_FILTER, null, value);
		}
	}

	/**
	 * Unpacks the bean and delegates; an existing filter is overwritten.
	 */
	public void insertFilter(FilterBean filterInfo) {
		FilterBean.HideCategory category = filterInfo.getCategory();
		String text = filterInfo.getText();
		boolean home = filterInfo.isHomeFilter();
		boolean mention = filterInfo.isMentionFilter();
		boolean list = filterInfo.isListFilter();
		boolean search = filterInfo.isSearchFilter();
		long hiddenUserId = filterInfo.getHiddenUserId();
		insertFilter(category, text, hiddenUserId, home, mention, list, search);
	}

	/**
	 * Unpacks the bean and delegates; an existing filter is left untouched.
	 */
	public void insertFilterIgnoreConflic(FilterBean filterInfo) {
		FilterBean.HideCategory category = filterInfo.getCategory();
		String text = filterInfo.getText();
		boolean home = filterInfo.isHomeFilter();
		boolean mention = filterInfo.isMentionFilter();
		boolean list = filterInfo.isListFilter();
		boolean search = filterInfo.isSearchFilter();
		long hiddenUserId = filterInfo.getHiddenUserId();
		insertFilterIgnoreConflic(category, text, hiddenUserId, home, mention, list, search);
	}

	/**
	 * Type and action are stored as ordinals, which getOfflineData turns back into enum values.
	 */
	private void insertOfflineMutedUser(OfflineDataBean offlineData) {
		ContentValues value = new ContentValues();

		value.put(COLUMN_OFFLINE_ACCOUNT_ID, offlineData.getAccountId());
		value.put(COLUMN_OFFLINE_TYPE, offlineData.getType().ordinal());
		value.put(COLUMN_OFFLINE_TEXT, offlineData.getText());
		value.put(COLUMN_OFFLINE_ACTION, offlineData.getAction().ordinal());
		value.put(COLUMN_OFFLINE_ID, offlineData.getId());
		insertWithTrace(TABLE_OFFLINE_DATA, null, value, "insertOfflineMutedUser");
	}

	/**
	 * Changes only the action, matching rows by text and account whatever their type.
	 */
	private void updateOfflineMuteUser(OfflineDataBean offlineDataBean) {
		ContentValues values = new ContentValues();

		values.clear();
		values.put(COLUMN_OFFLINE_ACTION, offlineDataBean.getAction().ordinal());
		updateWithTrace(TABLE_OFFLINE_DATA, values, COLUMN_OFFLINE_TEXT + " = ? and " +
			COLUMN_OFFLINE_ACCOUNT_ID + " = ?",
			new String[] { offlineDataBean.getText(), String.valueOf(offlineDataBean.getAccountId()) }, "updateOfflineMuteUser");
	}

	/**
	 * Counts by account, type and text; an existing entry only has its action replaced.
	 */
	public void insertOrUpdateOfflineMutedUser(OfflineDataBean offlineData) {
		if (getOfflineMutedUserCount(offlineData) > 0) {
			updateOfflineMuteUser(offlineData);
		} else {
			insertOfflineMutedUser(offlineData);
		}
	}

	/**
	 * Counts by account, type and id; an existing entry has its action and text replaced.
	 */
	public void insertOrUpdateOfflineDraft(OfflineDataBean offlineData) {
		if (getOfflineDraftCount(offlineData) > 0) {
			updateOfflineDraft(offlineData);
		} else {
			insertOfflineDraft(offlineData);
		}
	}

	private void insertOfflineDraft(OfflineDataBean offlineData) {
		ContentValues value = new ContentValues();

		value.put(COLUMN_OFFLINE_ACCOUNT_ID, offlineData.getAccountId());
		value.put(COLUMN_OFFLINE_TYPE, offlineData.getType().ordinal());
		value.put(COLUMN_OFFLINE_TEXT, offlineData.getText());
		value.put(COLUMN_OFFLINE_ACTION, offlineData.getAction().ordinal());
		value.put(COLUMN_OFFLINE_ID, offlineData.getId());
		insertWithTrace(TABLE_OFFLINE_DATA, null, value, "insertOfflineDraft");
	}

	/**
	 * Matches by the id column and account, then replaces action and text.
	 */
	private void updateOfflineDraft(OfflineDataBean offlineData) {
		ContentValues values = new ContentValues();

		values.clear();
		values.put(COLUMN_OFFLINE_ACTION, offlineData.getAction().ordinal());
		values.put(COLUMN_OFFLINE_TEXT, offlineData.getText());
		updateWithTrace(TABLE_OFFLINE_DATA, values, COLUMN_OFFLINE_ID + " = ? and " +
			COLUMN_OFFLINE_ACCOUNT_ID + " = ?",
			new String[] { String.valueOf(offlineData.getId()), String.valueOf(offlineData.getAccountId()) }, "updateOfflineDraft");
	}

	private int getOfflineDraftCount(OfflineDataBean offlineData) {
		String where = " where " + COLUMN_OFFLINE_ACCOUNT_ID + " = " + offlineData.getAccountId() + " and " +
			COLUMN_OFFLINE_TYPE + " = " + offlineData.getType().ordinal() + " and " +
			COLUMN_OFFLINE_ID + " = ?";

		String sql = "select count(" + COLUMN_OFFLINE__ID + ") from " + TABLE_OFFLINE_DATA + where;
		int ret = 0;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(offlineData.getId()) }, "getOfflineDraftCount");
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	public int getOfflineMutedUserCount(OfflineDataBean offlineData) {
		String where = " where " + COLUMN_OFFLINE_ACCOUNT_ID + " = " + offlineData.getAccountId() + " and " +
			COLUMN_OFFLINE_TYPE + " = " + offlineData.getType().ordinal() + " and " +
			COLUMN_OFFLINE_TEXT + " = ?";

		String sql = "select count(" + COLUMN_OFFLINE__ID + ") from " + TABLE_OFFLINE_DATA + where;
		int ret = 0;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(offlineData.getText()) }, "getOfflineMutedUserCount");
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Builds one bean per stored row for the account and type. An action ordinal outside the
	 * current enum throws ArrayIndexOutOfBoundsException.
	 */
	public ArrayList<OfflineDataBean> getOfflineData(long accountId, OfflineDataBean.OfflineDataType type) {
		ArrayList<OfflineDataBean> returnList = new ArrayList<OfflineDataBean>();
		String where = " where " + COLUMN_OFFLINE_ACCOUNT_ID + " = " + accountId + " and " +
			COLUMN_OFFLINE_TYPE + " = " + type.ordinal();

		String sql = "select * from " + TABLE_OFFLINE_DATA + where;
		Cursor cursor = rawQueryWithTrace(sql, null, "getOfflineData");

		while (cursor.moveToNext()) {
			OfflineDataBean offlineData = new OfflineDataBean();
			offlineData.set_id(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OFFLINE__ID)));
			offlineData.setAccountId(accountId);
			offlineData.setType(type);
			offlineData.setText(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OFFLINE_TEXT)));
			offlineData.setAction(OfflineDataBean.OfflineAction.values()[cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_OFFLINE_ACTION))]);
			offlineData.setId(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_OFFLINE_ID)));
			returnList.add(offlineData);
		}
		cursor.close();
		return returnList;
	}

	/**
	 * Returns only the text of each pending mute entry for the account.
	 */
	public ArrayList<String> getOfflineMutedUser(long accountId) {
		ArrayList<String> returnList = new ArrayList<String>();
		ArrayList<OfflineDataBean> OfflineList = getOfflineData(accountId, OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER);
		for (OfflineDataBean offlineDataBean : OfflineList) {
			returnList.add(offlineDataBean.getText());
		}
		return returnList;
	}

	/**
	 * Deletes by the autoincrement row id, not by the id column.
	 */
	public void deleteOfflineData(int _id) {
		String where = COLUMN_OFFLINE__ID + "=" + _id;
		deleteWithTrace(TABLE_OFFLINE_DATA, where, null, "deleteOfflineData");
	}

	/**
	 * Compares the text id column with the number written as a quoted literal.
	 */
	public void deleteOfflineDataById(int id) {
		String where = COLUMN_OFFLINE_ID + "='" + id + "'";
		deleteWithTrace(TABLE_OFFLINE_DATA, where, null, "deleteOfflineDataById");
	}

	/**
	 * Returns the text of the first user filter with this hidden user id, or null.
	 */
	public String getFilterUserScreenName(String id) {
		String screenName = null;
		String where = " where " + COLUMN_FILTER_HIDDEN_USER_ID + " = ? and " +
				COLUMN_FILTER_CATEGORY + " = " + FILTER_CATEGORY_USER;
		String sql = "select " + COLUMN_FILTER_TEXT + " from " + TABLE_FILTER + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(id) }, "getFilterUserScreenName");
		if (cursor.moveToFirst()) {
			screenName = cursor.getString(0);
		}
		cursor.close();
		return screenName;
	}

	/**
	 * Matches the filter text in every category and returns the hidden user id of the first
	 * matching row as text, or null.
	 */
	public String getMutedUserId(String screenName) {
		String mutedUserId = null;
		String where = " where " + COLUMN_FILTER_TEXT + " = ?";
		String sql = "select " + COLUMN_FILTER_HIDDEN_USER_ID + " from " + TABLE_FILTER + where;
		Cursor cursor = rawQueryWithTrace(sql, new String[] { String.valueOf(screenName) }, "getMutedUserId");
		if (cursor.moveToFirst()) {
			mutedUserId = cursor.getString(0);
		}
		cursor.close();
		return mutedUserId;
	}
	/**
	 * @param category カテゴリ
	 * @param beforeText 変更前
	 * @param text 変更後
	 * @param home ホームを非表示にするか
	 * @param mention メンションを非表示にするか
	 * @param list リストを非表示にするか
	 * @param search 検索を非表示にするか
	 */
	public void updateFilter(FilterBean.HideCategory category, String beforeText, String text,
			boolean home, boolean mention, boolean list, boolean search) {

		// Renames the filter from beforeText to text and sets each belong's status; rows are
		// matched by the old text and the category.
		ContentValues value = new ContentValues();
		int categoryNo = 0;
		switch (category) {
		case WORD:
			categoryNo = FILTER_CATEGORY_WORD;
			break;
		case CLIENT:
			categoryNo = FILTER_CATEGORY_CLIENT;
			break;
		case USER:
			categoryNo = FILTER_CATEGORY_USER;
			break;
		}
		// update
		String escapedBeforeText = beforeText == null ? null : beforeText.replace("\"", "\"\"");
		// The old text goes inside a double-quoted literal, so its double quotes are doubled.
		String whereStr = COLUMN_FILTER_TEXT + "=\"" + escapedBeforeText + "\" and "
				+ COLUMN_FILTER_CATEGORY + "=" + categoryNo;
		String belong = COLUMN_FILTER_BELONG_ID + "=" + TWEET_BELONG_HOME;
		value.put(COLUMN_FILTER_TEXT, text);
		value.put(COLUMN_FILTER_STATUS, (home ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
		db.update(TABLE_FILTER, value, whereStr + " and " + belong, null);

		belong = COLUMN_FILTER_BELONG_ID + "=" + TWEET_BELONG_MENTION;
		value.put(COLUMN_FILTER_TEXT, text);
		value.put(COLUMN_FILTER_STATUS, (mention ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
		db.update(TABLE_FILTER, value, whereStr + " and " + belong, null);

		belong = COLUMN_FILTER_BELONG_ID + "=" + TWEET_BELONG_LIST;
		value.put(COLUMN_FILTER_TEXT, text);
		value.put(COLUMN_FILTER_STATUS, (list ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
		db.update(TABLE_FILTER, value, whereStr + " and " + belong, null);

		belong = COLUMN_FILTER_BELONG_ID + "=" + TWEET_BELONG_SEARCH;
		value.put(COLUMN_FILTER_TEXT, text);
		value.put(COLUMN_FILTER_STATUS, (search ? FILTER_STATUS_ON : FILTER_STATUS_OFF));
		db.update(TABLE_FILTER, value, whereStr + " and " + belong, null);
	}

	/**
	 * 非表示設定をカテゴリ単位で取得.
	 * 
	 * @param category カテゴリ
	 * @return 取得結果
	 */
	public Collection<FilterBean> getFilter(FilterBean.HideCategory category) {
		int categoryNo = 0;
		switch (category) {
		case WORD:
			categoryNo = FILTER_CATEGORY_WORD;
			break;
		case CLIENT:
			categoryNo = FILTER_CATEGORY_CLIENT;
			break;
		case USER:
			categoryNo = FILTER_CATEGORY_USER;
			break;
		}
		String sqlStr = "select * from " + TABLE_FILTER + " where "
				+ COLUMN_FILTER_CATEGORY + "=" + categoryNo;

		Cursor cursor = db.rawQuery(sqlStr, null);
		Map<String, FilterBean> filterMap = new LinkedHashMap<String, FilterBean>();

		while (cursor.moveToNext()) {
			String text = cursor.getString(cursor
							.getColumnIndex(COLUMN_FILTER_TEXT));
			// Later rows of an already-seen text only add their belong's status to the existing
			// bean.
			if (filterMap.keySet().contains(text)) {
				filterMap.get(text).setStatus(
						cursor.getInt(cursor
								.getColumnIndex(COLUMN_FILTER_BELONG_ID)),
						cursor.getInt(cursor.getColumnIndex(COLUMN_FILTER_STATUS)) == FILTER_STATUS_ON);
			} else {
				FilterBean bean = new FilterBean();
				bean.setCategory(convertHideCategory(cursor
						.getInt(cursor
								.getColumnIndex(COLUMN_FILTER_CATEGORY))));
				bean.setText(cursor.getString(cursor
						.getColumnIndex(COLUMN_FILTER_TEXT)));
				bean.setStatus(cursor.getInt(cursor
						.getColumnIndex(COLUMN_FILTER_BELONG_ID)),
						cursor.getInt(cursor
								.getColumnIndex(COLUMN_FILTER_STATUS)) == FILTER_STATUS_ON);
				bean.setFilterData(true);
				filterMap.put(cursor.getString(cursor
						.getColumnIndex(COLUMN_FILTER_TEXT)), bean);
			}

		}
		cursor.close();
		return filterMap.values();
	}

	/**
	 * Returns null for a number that is not one of the three categories.
	 */
	private FilterBean.HideCategory convertHideCategory(int categoryNo) {
		FilterBean.HideCategory category = null;
		switch (categoryNo) {
		case FILTER_CATEGORY_WORD:
			category = FilterBean.HideCategory.WORD;
			break;
		case FILTER_CATEGORY_CLIENT:
			category = FilterBean.HideCategory.CLIENT;
			break;
		case FILTER_CATEGORY_USER:
			category = FilterBean.HideCategory.USER;
			break;
		}
		return category;
	}

	/**
	 * フィルターを削除.
	 * 
	 * @param category カテゴリ
	 * @param text ハッシュタグ・クライアント・ユーザの文言
	 */
	public void deleteFilter(FilterBean.HideCategory category, String text) {
		int categoryNo = 0;
		switch (category) {
		case WORD:
			categoryNo = FILTER_CATEGORY_WORD;
			break;
		case CLIENT:
			categoryNo = FILTER_CATEGORY_CLIENT;
			break;
		case USER:
			categoryNo = FILTER_CATEGORY_USER;
			break;
		}
		String where = COLUMN_FILTER_CATEGORY + "=" + categoryNo + " and "
				+ COLUMN_FILTER_TEXT + "='" + text.replace("'", "''") + "'";
		db.delete(TABLE_FILTER, where, null);
	}

	/**
	 * Drops and recreates the scratch table, discarding every earlier suggestion entry.
	 */
	public void initUserWorkTable() {
		db.execSQL(MySQLiteOpenHelper.DROP_TABLE_USER_WORK);
		db.execSQL(MySQLiteOpenHelper.CREATE_TABLE_USER_WORK);
	}

	/**
	 * Copies a twitter4j User into the scratch table, with the same insert-or-update rule as the
	 * main user table.
	 */
	public void insertWorkUserInfo(User user) {
		String siteUrlStr;
		String siteUrl = user.getURL();
		siteUrlStr = siteUrl;
		UserBean ub = new UserBean(user.getId(), user.getScreenName(),
				user.getName(), user.getProfileImageURL().toString(), 
				user.getLocation(), siteUrlStr,	user.getDescription(),
				user.getStatusesCount(), user.getFriendsCount(),
				user.getFollowersCount(), user.getFavouritesCount(),
				user.isGeoEnabled(), user.isProtected(), user.getLang());
		insertUserInfo(ub, TABLE_USER_WORK);
	}

	/**
	 * Suggestion rows show the screen name without a prefix as the first line, the display name as
	 * the second, and the screen name as the intent data.
	 */
	public Cursor getWorkUserInfo(String query) {
		Cursor cursor = getWorkUserTableCursor(query);

		MatrixCursor ret = convertMatrixCursorForSuggestion(cursor, cursor.getColumnIndex(COLUMN_USER_SCREEN_NAME),
				"", cursor.getColumnIndex(COLUMN_USER_NAME), cursor.getColumnIndex(COLUMN_USER_SCREEN_NAME));
		cursor.close();
		return ret;
	}

	/**
	 * Returns an open cursor; the caller must close it.
	 */
	private Cursor getUserTableCursor(String screenName, String tableName) {
		String sql = "select * from " + tableName + " where "
				+ COLUMN_DRAFT_SCREEN_NAME + " == ?";
		Cursor cursor = rawQueryWithTrace(sql, new String[] {screenName}, "getUserTableCursor");
		return cursor;
	}

	private Cursor getWorkUserTableCursor(String query) {
		// Matches the query anywhere in the screen name or the display name. For example, "ab"
		// matches "xaby", and '$' escaping makes % and _ in the query match literally.
		String sql = "select * from " + TABLE_USER_WORK + " where " + COLUMN_USER_SCREEN_NAME + " like ? escape '$' or " + COLUMN_USER_NAME + " like ? escape '$'";
		Cursor cursor = rawQueryWithTrace(sql, new String[] { "%" + escapeStringByDollar(query) + "%", "%" + escapeStringByDollar(query) + "%" }, "getWorkUserTableCursor");
		return cursor;
	}

	/**
	 * Calls TwippleUtils.getMyList before reading the cache, then returns a two-element array:
	 * owned lists first, subscribed lists second.
	 */
	public List<?>[] getUserList(Activity activity, String userScreenName) {
		List<TwitterListBean> userList1 = new ArrayList<TwitterListBean>();
		List<TwitterListBean> userList2 = new ArrayList<TwitterListBean>();
		List[] userList = { userList1, userList2 };

		TwippleUtils.getMyList(activity, false);
		setTwitterList(userScreenName, USER_LIST_KIND_OWN, userList1);
		setTwitterList(userScreenName, USER_LIST_KIND_SUBSCRIPTION, userList2);
		return userList;
	}

	/**
	 * Reads the cached lists of the signed-in screen name without calling TwippleUtils.getMyList
	 * first.
	 */
	public List<?>[] getMyListInCache(Context context) {
		String myname = TwitterHelper.getInstance().getScreenName(context);
		List<TwitterListBean> userList1 = new ArrayList<TwitterListBean>();
		List<TwitterListBean> userList2 = new ArrayList<TwitterListBean>();
		List[] userList = { userList1, userList2 };

		setTwitterList(myname, USER_LIST_KIND_OWN, userList1);
		setTwitterList(myname, USER_LIST_KIND_SUBSCRIPTION, userList2);

		return userList;
	}

	/**
	 * Appends one TwitterListBean per cached row to userList. The owner id is passed as 0 because
	 * the table keeps only the owner's screen name and image.
	 */
	private void setTwitterList(String userScreenName, int userListKind, List<TwitterListBean> userList) {
		String sql = "select * from " + TABLE_USER_LIST + " where "
				+ COLUMN_USER_LIST_SCREEN_NAME + " == ? And " + COLUMN_USER_LIST_KIND + " = ?";
		Cursor cursor = rawQueryWithTrace(sql, new String[] { userScreenName, String.valueOf(userListKind) }, "setTwitterList");
		if (cursor.moveToFirst()) {
			do {
				TwitterListBean bean = new TwitterListBean(
						cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_ID)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_NAME)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_FULL_NAME)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_SLUG)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_DESCRIPTION)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_SUBSCRIBER_COUNT)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_MEMNER_COUNT)),
						cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_URI)),
						cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_MODE)) != 0,
						new TwitterUserBean(0,
								cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_OWNER_SCREEN_NAME)),
								cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_LIST_OWNER_PROFILE_IMAGE_URL))));
				userList.add(bean);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public void insertList(List<UserList> list, int listKind, long accountId,
			String userScreenName) {
		ContentValues value = new ContentValues();
		// TODO トランザクション未対応
		for (UserList userList : list) {
			value.put(COLUMN_USER_LIST_SCREEN_NAME, userScreenName);
			value.put(COLUMN_USER_LIST_KIND, listKind);
			value.put(COLUMN_USER_LIST_ID, userList.getId());
			value.put(COLUMN_USER_LIST_NAME, userList.getName());
			value.put(COLUMN_USER_LIST_FULL_NAME, userList.getFullName());
			value.put(COLUMN_USER_LIST_SLUG, userList.getSlug());
			value.put(COLUMN_USER_LIST_DESCRIPTION, userList.getDescription());
			value.put(COLUMN_USER_LIST_SUBSCRIBER_COUNT, userList.getSubscriberCount());
			value.put(COLUMN_USER_LIST_MEMNER_COUNT, userList.getMemberCount());
			value.put(COLUMN_USER_LIST_URI, userList.getURI().toString());
			value.put(COLUMN_USER_LIST_MODE, userList.isPublic());
			value.put(COLUMN_USER_LIST_OWNER_SCREEN_NAME, userList.getUser().getScreenName());
			value.put(COLUMN_USER_LIST_OWNER_PROFILE_IMAGE_URL, userList.getUser().getProfileImageURL().toString());
			insertWithTrace(TABLE_USER_LIST, null, value, "insertList");
		}
	}

	/**
	 * Clears one kind of cached list for a screen name, usually before insertList writes them
	 * again.
	 */
	public void deleteList(int listKind, String userScreenName) {
		deleteWithTrace(TABLE_USER_LIST, COLUMN_USER_LIST_SCREEN_NAME
				+ " == ? AND " + COLUMN_USER_LIST_KIND + " = ?", new String[] {
				userScreenName, String.valueOf(listKind)}, "deleteList");
	}

	/**
	 * Removes a single cached list by its id.
	 */
	public void deleteList(String ownerScreenName, long listID) {
		deleteWithTrace(TABLE_USER_LIST, COLUMN_USER_LIST_SCREEN_NAME
				+ " == ? AND " + COLUMN_USER_LIST_ID + " = ?", new String[] {
				ownerScreenName, String.valueOf(listID)}, "deleteList");
	}

	/**
	 * ユーザフォロワIDの登録.
	 * 
	 * @param accountId アカウントID
	 * @param friendsIds フォロワID
	 */
	public void insertFriendsIDs(long accountId, IDs friendsIds) {
		// Inserts every id in one transaction without checking what is already stored, so calling
		// it twice stores each id twice.
		db.beginTransaction();
		try {
			long[] ids = friendsIds.getIDs();
			for (long id : ids) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_FRIENDS_ACCOUNT_ID, accountId);
				values.put(COLUMN_FRIENDS_ID, id);
				db.insert(TABLE_FRIENDS_IDS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * ユーザフォロワIDの登録.
	 * 
	 * @param accountId アカウントID
	 * @param userId フォロワID
	 */
	public void insertFriendID(long accountId, int userId) {
		// Inserts directly, with no duplicate check.
		ContentValues values = new ContentValues();
		values.put(COLUMN_FRIENDS_ACCOUNT_ID, accountId);
		values.put(COLUMN_FRIENDS_ID, userId);
		db.insert(TABLE_FRIENDS_IDS, null, values);
	}

	/**
	 * フォロワに追加.
	 * 
	 * @param accountId アカウントID
	 * @param userId 追加ユーザID
	 */
	public void inserFrienndIdIfNotExis(long accountId, long userId) {
		// Inserts the id only when it is not stored yet. When the account had no rows at all, a
		// row with id 0 is inserted first, so the count afterwards is 2.
		String sqlStr = "select * from " + TABLE_FRIENDS_IDS
		+ " where " + COLUMN_FRIENDS_ACCOUNT_ID + "=" + accountId + " and "
		+ COLUMN_FRIENDS_ID + "=" + userId;
		Cursor cursor = db.rawQuery(sqlStr, null);
		if (!cursor.moveToFirst()) {
			int cnt = getFriendsIdsCount(accountId);
			if (cnt == 0) {
				insertFriendID(accountId, 0);
			}

			ContentValues values = new ContentValues();
			values.put(COLUMN_FRIENDS_ACCOUNT_ID, accountId);
			values.put(COLUMN_FRIENDS_ID, userId);
			db.insert(TABLE_FRIENDS_IDS, null, values);
		}
		cursor.close();
	}

	/**
	 * フォロワIDを削除.
	 * 
	 * @param accountId アカウントID
	 * @param userId 解除ユーザID
	 */
	public void deleteFriendsId(long accountId, long userId) {
		// Removes the matching id for the account; if nothing matches, nothing happens.
		db.delete(TABLE_FRIENDS_IDS, COLUMN_FRIENDS_ACCOUNT_ID
		+ "=" + accountId + " and " + COLUMN_FRIENDS_ID + "=" + userId, null);
	}

	/**
	 * フォロワIDの保存件数を取得.
	 * 
	 * @param accountId アカウントID
	 * @return 件数
	 */
	public int getFriendsIdsCount(long accountId) {
		// Counts the stored rows, including any row with id 0.
		int ret = 0;
		String sqlStr = "select count(" + COLUMN_FRIENDS__ID + ") from "
		+ TABLE_FRIENDS_IDS + " where " + COLUMN_FRIENDS_ACCOUNT_ID + "="
		+ accountId;
		Cursor cursor = db.rawQuery(sqlStr, null);
		if (cursor.moveToFirst()) {
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * ユーザIDを抽出.
	 * 
	 * @param accountId アカウントID
	 * @return 抽出データ
	 */
	public List<Integer> getFriendsIds(long accountId) {
		// Reads each id with getInt.
		List<Integer> ret = new ArrayList<Integer>();
		String sqlStr = "select " + COLUMN_FRIENDS_ID + " from " + TABLE_FRIENDS_IDS
		+ " where " + COLUMN_FRIENDS_ACCOUNT_ID + "=?";
		Cursor cursor = db.rawQuery(sqlStr, new String[] { String.valueOf(accountId) });
		while (cursor.moveToNext()) {
			ret.add(cursor.getInt(cursor.getColumnIndex(COLUMN_FRIENDS_ID)));
		}
		cursor.close();
		return ret;
	}

	/**
	 * IDテーブルをクリア.
	 * 
	 * @param accountId アカウントID
	 */
	public void deleteFriendsIds(long accountId) {
		// Removes all followed ids for the account.
		db.delete(TABLE_FRIENDS_IDS, COLUMN_FRIENDS_ACCOUNT_ID
				+ "=" + accountId, null);
	}

	/**
	 * Updates the flag only when the status is cached; the value is stored as "true" or "false"
	 * text.
	 */
	public void setFavoriteState(long statusId, boolean isFavorited) {
		TweetBean tweet = getTweet(statusId);
		if (tweet != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS_IS_FAVORITED, String.valueOf(isFavorited));
			updateWithTrace(TABLE_STATUS, values, COLUMN_STATUS_ID + " = ?", new String[] { String.valueOf(statusId) }, "setFavoriteState");
		}
	}

	/**
	 * 指定した件数以上のタイムラインを古い順に削除する.
	 * @param accountId アカウントID
	 * @param numberOfTweets 有効にするタイムラインの数
	 */
	public void deleteOldTimeline(long accountId, int numberOfTweets) {
		String sql = "select distinct(" + COLUMN_ACCOUNT_BELONG_ID + ") from " + TABLE_ACCOUNT + " a, " + TABLE_STATUS +
			" s where a." + COLUMN_ACCOUNT_ID + "=s." + COLUMN_STATUS_ID + " and " + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId;

		List<Integer> belongIds = new ArrayList<Integer>();
		Cursor cursor = rawQueryWithTrace(sql, null, "deleteOldTimeline");
		if (cursor.moveToFirst()) {
			do {
				belongIds.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		for (Integer belongId : belongIds) {
			deleteOldTimelineByBelongID(accountId, belongId, numberOfTweets);
		}
	}

	/**
	 * Deletes, belong by belong, every link row of the account that joins a cached status; link
	 * rows without a status are kept.
	 */
	public void deleteAllTimelineByBelongID(long accountId) {
		StringBuilder sql = new StringBuilder();
		sql.append("select distinct(");
		sql.append(COLUMN_ACCOUNT_BELONG_ID);
		sql.append(") from ");
		sql.append(TABLE_ACCOUNT);
		sql.append(" a, ");
		sql.append(TABLE_STATUS);
		sql.append(" s");
		sql.append(" where a.");
		sql.append(COLUMN_ACCOUNT_ID);
		sql.append("=s.");
		sql.append(COLUMN_STATUS_ID);
		sql.append(" and ");
        sql.append(COLUMN_ACCOUNT_ACCOUNT_ID);
        sql.append("=");
        sql.append(accountId);

		Log.d("Dao", "deleteAllTimelineByBelongID belongId:" + sql);

		List<Integer> belongIds = new ArrayList<Integer>();
		Cursor cursor = rawQueryWithTrace(sql.toString(), null, "deleteOldTimeline");
		if (cursor.moveToFirst()) {
			do {
				belongIds.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		for (Integer belongId : belongIds) {
			StringBuilder sql1 = new StringBuilder();
			sql1.append("delete from ");
            sql1.append(TABLE_ACCOUNT);
            sql1.append(" where ");
            sql1.append(COLUMN_ACCOUNT__ID);
            sql1.append(" in (");
            sql1.append("select a." + COLUMN_ACCOUNT__ID + " from ");
            sql1.append(TABLE_ACCOUNT);
            sql1.append(" a inner join ");
            sql1.append(TABLE_STATUS);
            sql1.append(" s");
            sql1.append(" on a." + COLUMN_ACCOUNT_ID);
            sql1.append("=s." + COLUMN_STATUS_ID);
            sql1.append(" and ");
            sql1.append(COLUMN_ACCOUNT_BELONG_ID);
            sql1.append("=");
            sql1.append(belongId);
            sql1.append(" and ");
            sql1.append(COLUMN_ACCOUNT_ACCOUNT_ID);
            sql1.append("=");
            sql1.append(accountId);
            sql1.append(")");

			Log.d("Dao", "deleteAllTimelineByBelongID delete sql:" + sql1.toString());

            db.execSQL(sql1.toString());
		}
	}

	public void deleteOldTimelineByBelongID(long accountId, int belongId, int numberOfTweets) {
		// The inner select uses "limit numberOfTweets,1" to take the created_at of the row just
		// past the limit in newest-first order, and the outer select deletes link rows strictly
		// older than that. For example, with 200 the 201st newest row sets the cutoff, and rows
		// sharing its time stay. With 200 rows or fewer, the inner select returns null, the
		// comparison is never true, and nothing is deleted.
		String sql = "delete from " + TABLE_ACCOUNT + " where " + COLUMN_ACCOUNT__ID + " in (" +
			"select a." + COLUMN_ACCOUNT__ID + " from " + TABLE_ACCOUNT + " a inner join " + TABLE_STATUS + " s on " +
			"a." + COLUMN_ACCOUNT_ID + "=s." + COLUMN_STATUS_ID +
			" and " + COLUMN_ACCOUNT_BELONG_ID + "=" + belongId +
			" and " + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId +
			" where created_at < (" +
			" select created_at from " + TABLE_ACCOUNT + " a inner join " + TABLE_STATUS + " s on " +
			"a." + COLUMN_ACCOUNT_ID + "=s." + COLUMN_STATUS_ID +
			" and " + COLUMN_ACCOUNT_BELONG_ID + "=" + belongId +
			" and " + COLUMN_ACCOUNT_ACCOUNT_ID + "=" + accountId +
			" order by s." + COLUMN_STATUS_ID + " desc, " + COLUMN_ACCOUNT_KIND +
			" desc limit " + numberOfTweets + ",1)" +
			" order by s." + COLUMN_STATUS_ID + " desc, " + COLUMN_ACCOUNT_KIND + " desc)";
		db.execSQL(sql);
	}

	/**
	 * 参照されなくなったユーザ・ツイートを削除し、DBを最適化する.
	 */
	public void refreshDB(Context context) {
		StringBuilder sb = new StringBuilder();

		List<UserBean> users = SettingUtil.getAccounts(context);
		for (UserBean bean : users) {
			// For example, accounts 11 and 22 add " and id <> 11 and id <> 22", so their own
			// profiles are never deleted.
			sb.append(" and " + COLUMN_USER_ID + " <> ");
			sb.append(bean.getId());
		}

		String sql = "delete from " + TABLE_USER +
			" where " + COLUMN_USER_ID + " not in " +
			"(select distinct(" + COLUMN_STATUS_USER_ID + ") from " + TABLE_STATUS + ")" +
			sb.toString();
		db.execSQL(sql);

		sql = "delete from " + TABLE_STATUS + " where " + COLUMN_STATUS_ID +
			" not in (select " + COLUMN_ACCOUNT_ID + " from " + TABLE_ACCOUNT + ")";
		db.execSQL(sql);

		// vacuum rewrites the whole file to reclaim space, which can take a while on a large
		// cache.
		db.execSQL("vacuum");
	}

	public void ClearCache(Context c) {
		// With no filter, each call clears the whole table. Drafts, filters, followed ids and
		// offline data are kept.
		db.delete(TABLE_STATUS, "", null);
		db.delete(TABLE_ACCOUNT, "", null);
		db.delete(TABLE_HASH_TAG, "", null);
		refreshDB(c);
		db.delete(TABLE_USER_LIST, "", null);
		db.delete(TABLE_RETWEETED_BY_ME, "", null);

		// The indexes are dropped and rebuilt after the bulk deletes.
		db.execSQL(MySQLiteOpenHelper.DROP_INDEX_ACCOUNT);
		db.execSQL(MySQLiteOpenHelper.CREATE_INDEX_ACCOUNT);
		db.execSQL(MySQLiteOpenHelper.DROP_UNIQUE_INDEX_ACCOUNT);
		db.execSQL(MySQLiteOpenHelper.CREATE_UNIQUE_INDEX_ACCOUNT);
		db.execSQL(MySQLiteOpenHelper.DROP_INDEX_USER_LIST);
		db.execSQL(MySQLiteOpenHelper.CREATE_INDEX_USER_LIST);
	}

	/**
	 * Removes link rows whose belong equals this list id, in every account.
	 */
	public void clearCacheList(long delListId) {
		db.delete(TABLE_ACCOUNT, COLUMN_ACCOUNT_BELONG_ID + " = " + delListId,
				null);
	}

	/**
	 * Copies rows into a MatrixCursor with the four suggestion columns. Ids count up from 1, and a
	 * negative index fills its slot with an empty string. For example, a hashtag row "android"
	 * with prefix "#" gives "1", "#android", "" and "android". addRow copies the array, so reusing
	 * columnValue is fine.
	 */
	private MatrixCursor convertMatrixCursorForSuggestion(Cursor src,
			int indexText1, String indexText1Prefix, int indexText2,
			int indexIntentData) {
		MatrixCursor dst = new MatrixCursor(SUGGESTION_COLUMNS);
		String[] columnValue = new String[SUGGESTION_COLUMNS.length];
		int id = 0;

		if (src.moveToFirst()) {
			do {
				id++;
				columnValue[0] = String.valueOf(id);

				if (indexText1 >= 0) {
					columnValue[1] = indexText1Prefix
							+ src.getString(indexText1);
				} else {
					columnValue[1] = "";
				}

				if (indexText2 >= 0) {
					columnValue[2] = src.getString(indexText2);
				} else {
					columnValue[2] = "";
				}

				if (indexIntentData >= 0) {
					columnValue[3] = src.getString(indexIntentData);
				} else {
					columnValue[3] = "";
				}
				dst.addRow(columnValue);
			} while (src.moveToNext());
		}

		return dst;
	}

	/**
	 * A null or empty list becomes an empty JSON array.
	 */
	private String stringArray2jsonString(List<String> list) {
		JSONArray jsonArr = new JSONArray();
		if (list != null && list.size() > 0) {
			for (String filePath : list) {
				jsonArr.put(filePath);
			}
		}
		return jsonArr.toString();
	}

	/**
	 * On a parse error the problem is logged and the entries read so far are returned.
	 */
	private ArrayList<String> jsonArrayString2StringList(String jsonArrayString) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(jsonArrayString);
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getString(i));
			}
		} catch (JSONException e) {
			MyLog.e("Twipple", "failed to image path:" + e.getMessage());
		}
		return list;
	}

	private String escapeStringByDollar(String value) {
		// '$' is doubled first so that the escapes added for % and _ are not escaped again. For
		// example, "50%_$" becomes "50$%$_$$".
		return value.replaceAll("\\$", "\\$\\$")
					.replaceAll("%", "\\$%")
					.replaceAll("_", "\\$_");
	}

	/**
	 * Recomputes the English-only flag for every received message of every account and updates
	 * each status row separately, outside any transaction.
	 */
	public void setEnglishDMFlag() {
		String sqlStr = "select " + COLUMN_STATUS_TEXT +
			", a." + COLUMN_ACCOUNT_ID + " from " + TABLE_ACCOUNT + " a, " + TABLE_STATUS + " s" +
			" where a." + COLUMN_ACCOUNT_ID + "=s." + COLUMN_STATUS_ID +
			" and " + COLUMN_ACCOUNT_BELONG_ID + "=" + TWEET_BELONG_RECEIVE_MESSAGE;
		Cursor cursor = rawQueryWithTrace(sqlStr, new String[0], "getDM");
		while (cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ACCOUNT_ID));
			String tweetStr = cursor.getString(cursor.getColumnIndex(COLUMN_STATUS_TEXT));
			ContentValues values = new ContentValues();
			if (TimelineUtil.isEnglishOnlyStr(tweetStr)) {
				values.put(COLUMN_STATUS_ENGLISH_DM_FLAG, DM_ENGLISH_ONLY);
				// COLUMN_ACCOUNT_ID has the same "id" text as the status key, so this where clause
				// targets the status row.
				updateWithTrace(TABLE_STATUS, values, COLUMN_ACCOUNT_ID + "=" + id, null, "setEnglishDMFlag");
			} else {
				values.put(COLUMN_STATUS_ENGLISH_DM_FLAG, DM_NOT_ENGLISH_ONLY);
				updateWithTrace(TABLE_STATUS, values, COLUMN_ACCOUNT_ID + "=" + id, null, "setEnglishDMFlag");
			}
		}
		cursor.close();
	}

	/**
	 * The label argument is not used; this is a plain rawQuery, and the caller must close the
	 * cursor.
	 */
	private Cursor rawQueryWithTrace(String sql, String[] selectionArgs, String funcName) {
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		return cursor;
	}

	private int updateWithTrace(String table, ContentValues values, String whereClause, String[] whereArgs, String funcName) {
		int numberOfRows = db.update(table, values, whereClause, whereArgs);
		return numberOfRows;
	}

	/**
	 * A constraint failure, such as an existing status or a repeated link row, is logged and
	 * yields 0, as does any other exception. Callers that ignore the result therefore treat
	 * duplicates as already stored.
	 */
	private long insertWithTrace(String table, String nullColumnHack, ContentValues values, String funcName) {
		long rowId = 0;
		try {
			rowId = db.insertOrThrow(table, nullColumnHack, values);
		} catch (SQLiteConstraintException ex) {
			MyLog.d("Twipple", "SQLiteConstraintException: " + table + ", " + values.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e("Twipple", "Exception(insertWithTrace): " + table + ", " + values.toString());
		}
		return rowId;
	}

	private int deleteWithTrace(String table, String whereClause, String[] whereArgs, String funcName) {
		int numberOfRows = db.delete(table, whereClause, whereArgs);
		return numberOfRows;
	}

	/**
	 * The returned value is always 0 and is passed back to endTransactionWithTrace, which does not
	 * use it.
	 */
	private long beginTransactionWithTrace(String funcName) {
		db.beginTransaction();
		long s = 0;
		return s;
	}

	/**
	 * Commits only when setTransactionSuccessful was called after begin; otherwise the transaction
	 * rolls back.
	 */
	private void endTransactionWithTrace(long startTime, String funcName) {
		db.endTransaction();
	}

	/**
	 * Drops and recreates the tables that deleteAllTable covers; hashtag history survives because
	 * that table is never dropped.
	 */
	public void restoreDB() {
		helper.deleteAllTable(db);
		helper.createAllTable(db);
	}
}

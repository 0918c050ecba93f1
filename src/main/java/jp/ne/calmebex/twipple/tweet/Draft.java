/*
 * Holds one unsent tweet or direct-message draft: its body text, the author's screen name, an
 * optional DM recipient, a reply target, image paths, coordinates, per-service posting flags and a
 * key. Instances are Serializable, so a whole draft can be written and read back, while getMap
 * flattens most fields into string values under snake_case keys. The two-argument constructor
 * makes a plain tweet; the full constructor sets everything except id and lastUpdate, which stay 0
 * until their setters are called.
 */
package jp.ne.calmebex.twipple.tweet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Draft implements Serializable {

	/**
	 * getMap stores the constant's name through String.valueOf, for example "DRAFT_DM".
	 */
	public enum DraftType {
		DRAFT_TWEET,
		DRAFT_DM,
	}

	/**
	 * A fixed serialVersionUID lets drafts serialized earlier still deserialize after compatible
	 * class changes; changing it makes reading old data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -4342107650261125535L;
	/** 内部ID */
	private int id;
	/** ツイート本文 */
	private String draft;
	/** スクリーンネーム */
	private String screenName;
	/** 位置情報(経度) */
	private Double longitude = null;
	/** 位置情報(緯度) */
	private Double latitude = null;
	/** 最終更新日時 */
	private long lastUpdate;
	/** Direct Messageを受け取るユーザのスクリーンネーム(DM使わない場合はnull) */
	private String directMessageSendToScreenName;
	/** TweetType(DRAFT_TWEETかDRAFT_DM) */
	private DraftType type;
	/** リプライ先ID（リプライを送る時用） */
	private long replyID;
	/** リプライの時の元ツイート本文 */
	private String replyTweet;
	/** リプライ先スクリーンネーム */
	private String replyToScreenName;
	/** 添付したい画像のパス */
	private ArrayList<String> imagePathList;
	/** Facebookへの同時ツイートのON/OFF*/
	private Boolean facebookEnable = false;
	/** Twitterへの同時ツイートのON/OFF*/
	private Boolean twitterEnable = true;
	/** 下書きのKey*/
	private String key;



	// 通常のツイートのコンストラクタ
	public Draft(String draft, String screenName) {
		this.draft = draft;
		this.screenName = screenName;
		// The remaining fields keep their declared defaults: facebookEnable false, twitterEnable
		// true, both coordinates null and replyID 0.
		this.type = DraftType.DRAFT_TWEET;
	}

	/**
	 * 全項目を指定するコンストラクタ
	 * */
	public Draft(String draft, String screenName, DraftType draftType,
				 String directMessageSendToScreenName, long replyID, ArrayList<String> imagePathList,
				 String replyToScreenName, String replyTweet, Double longitude, Double latitude, boolean isFacebook, boolean isTwitter, String key) {
		this.draft = draft;
		this.screenName = screenName;
		this.directMessageSendToScreenName = directMessageSendToScreenName;
		this.type = draftType;
		this.replyID = replyID;
		// The caller's list reference is stored as given, so later changes to that list show up in
		// this draft.
		this.imagePathList = imagePathList;
		this.replyToScreenName = replyToScreenName;
		this.replyTweet = replyTweet;
		this.longitude = longitude;
		this.latitude = latitude;
		// The primitive flags are autoboxed into the Boolean fields through the setters.
		setFacebookEnable(isFacebook);
		setTwitterEnable(isTwitter);
		setKey(key);
	}

	/**
	 * Leaves type null, so getMap writes the text "null" for type until setType is called.
	 */
	public Draft() {
	}


	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getDirectMessageSendToScreenName() {
		return directMessageSendToScreenName;
	}

	public long getReplyID() {
		return replyID;
	}

	public void setDirectMessageSendToScreenName(
			String directMessageSendToScreenName) {
		this.directMessageSendToScreenName = directMessageSendToScreenName;
	}

	public DraftType getType() {
		return type;
	}

	public void setType(DraftType tweetType) {
		this.type = tweetType;
	}

	public void setReplyID(long replyID) {
		this.replyID = replyID;
	}


	public ArrayList<String> getImagePathList() {
		return imagePathList;
	}

	public void setImagePathList(ArrayList<String> images) {
		this.imagePathList = images;
	}

	public String getReplyToScreenName() {
		return replyToScreenName;
	}

	public void setReplyToScreenName(String replyToScreenName) {
		this.replyToScreenName = replyToScreenName;
	}

	public String getReplyTweet() {
		return replyTweet;
	}

	public void setReplyTweet(String replyTweet) {
		this.replyTweet = replyTweet;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setFacebookEnable(Boolean facebookEanble) {
		this.facebookEnable = facebookEanble;
	}

	public Boolean facebookEnable() {
		return facebookEnable;
	}

	public Boolean getTwitterEnable() {
		return twitterEnable;
	}

	public void setTwitterEnable(Boolean twitterEnable) {
		this.twitterEnable = twitterEnable;
	}

	public String getKey(){
		return key;
	}

	public void setKey(String key){
		this.key = key;
	}

	/**
	 * 内部に持ってるデータのMapを返す
	 * */
	public Map<String, String> getMap() {
		Map<String, String> ret = new HashMap<>();
		// The id is "0" unless setId was called first.
		ret.put("id", String.valueOf(this.id));
		ret.put("screen_name", this.screenName);
		ret.put("dm_send_to_screen_name", this.directMessageSendToScreenName);
		// String.valueOf(Object) turns a null type into the four-letter text "null", while null
		// string fields such as screen_name are stored as real null values.
		ret.put("type", String.valueOf(this.type));
		ret.put("draft", this.draft);
		ret.put("last_update", String.valueOf(this.lastUpdate));
		ret.put("reply_id", String.valueOf(this.replyID));
		ret.put("reply_to_screen_name", this.replyToScreenName);
		ret.put("reply_tweet", this.replyTweet);
		// A missing coordinate is stored as a real null value, which HashMap allows; a present one
		// becomes the Double's text, for example 35.6 gives "35.6".
		if(latitude == null){
			ret.put("latitude", null);
		}else{
			ret.put("latitude", String.valueOf(latitude));
		}
		if(longitude == null){
			ret.put("longitude", null);
		}else{
			ret.put("longitude", String.valueOf(longitude));
		}
		// This entry is always the literal "[]", whatever imagePathList holds.
		ret.put("json_image_array", "[]");
		// The Boolean flags become "true" or "false", or "null" if a setter was given null.
		ret.put("facebook_enable", String.valueOf(this.facebookEnable));
		ret.put("twitter_enable", String.valueOf(this.twitterEnable));
		ret.put("key", this.key);
		return ret;
	}
}

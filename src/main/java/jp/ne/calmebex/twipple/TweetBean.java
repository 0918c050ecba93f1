/*
 * Holds a serializable, flattened copy of a tweet or direct message so the rest of the app works
 * without the twitter4j objects. The two building constructors copy fields from a Status or a
 * DirectMessage, using the static helpers to rewrite short URLs in the text and to build the URL
 * entity list. Media and entity lists can also be refilled from delimited strings through setMedia
 * and setTweetEntities; these parse the format createTweetEntitiesString writes, and both append
 * rather than replace. clone is a shallow Object.clone, so a copy shares its lists, GeoLocation
 * and quote bean with the original.
 */
package jp.ne.calmebex.twipple;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.DirectMessage;
import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

public class TweetBean implements Serializable, Cloneable {

	/** SerialVersionUid */
	private static final long serialVersionUID = 4784325512749428602L;
	
	/** メディア　*/
	private List<Media> media = new ArrayList<Media>();
	
	/**
	 * URL entities, each built from a short URL, its display form and its expanded URL; set by the
	 * Status constructor and appended to by setTweetEntities.
	 */
	private ArrayList<TweetEntity> entities = new ArrayList<TweetEntity>();
	
	/**
	 * Pairs two URL strings; setMedia stores the original URL in displayUrl and the thumbnail URL
	 * in mediaUrl.
	 */
	public static class Media implements Serializable{
		
		/** SerialVersionUID */
		private static final long serialVersionUID = 842021218625098438L;
		
		public String displayUrl;
		public String mediaUrl;
		
		public Media(String displayUrl, String mediaUrl){
			this.displayUrl = displayUrl;
			this.mediaUrl = mediaUrl;
		}
		
	}
	
	/**
	 * イベント
	 */
	private long id;
	private String screenName;
	private String name;
	private long userId;
	private boolean isUserProtected;
	private long createdAt;
	
	/** 展開前のURL */
	private String text;
	/** 展開後のURL */
	private String textExpanded;
	
	private String source;
	private String sourceStr;
	private long inReplyToStatusId;
	private GeoLocation geoLocation;
	private String profileImageURL;

	/** RTイベント */
	private long retweetId;
	private String retweetScreenName;
	private String retweetName;
	private long retweetUserId;
	private String retweetProfileImageURL;

	/** RT元の投稿日時 */
	private long retweetCreatedAt;
	/** RT元の投稿Link */
	private String retweetSource;
	private String retweetSourceStr;
	
	
	/** DM */
	private String dmuserScreenName;
	private String dmuserName;
	private long dmuserId;
	
	private int kind;
	private int readStatus;
	private boolean isFavorited;
	private String lang;
	
	/** 引用RTイベント */
	private Integer quoteRtFlg;
	/**
	 * Neither constructor fills the quote fields; they are set only through their setters.
	 */
	private Long quoteRtStatusId;
	private String quoteRtDisplayUrl;
	private String quoteRtRawUrl;
	private boolean isProtectedQuoteRT;
	private TweetBean quoteRtBean;
	
	/**
	 * Constractor
	 */
	public TweetBean() {}
	
	/**
	 * Builds a bean from a direct message. The sender becomes the author and the recipient goes
	 * into the dmuser fields. The retweet fields get zero or empty values, and bReply picks whose
	 * profile image is shown.
	 */
	public TweetBean(DirectMessage dm, boolean bReply) {

		// These media entities are used only to rewrite URLs in text; media below is read from the
		// raw message text instead.
		MediaEntity[] mediaEntityArray = TwitterHelper.getMediaEntity(dm.getMediaEntities(), dm.getMediaEntities());
        
//		DMユーザ情報
		id = dm.getId();
		screenName = dm.getSenderScreenName();
		name = dm.getSender().getName();
		userId = dm.getSender().getId();
		isUserProtected = false;

		createdAt = dm.getCreatedAt().getTime();
		// text gets display-form URLs, while textExpanded keeps the raw message text with no
		// expansion.
		text = createTweetText(dm.getText(), dm.getURLEntities(), mediaEntityArray);
		textExpanded = dm.getText();
		source = "";
		sourceStr = "";
		// Messages reply to no status, so this is fixed at -1 rather than read from the message.
		inReplyToStatusId = -1L;
		// A 0,0 location is stored rather than null, so getGeoLocation returns an object for
		// messages too.
		geoLocation = new GeoLocation(0,0);
		// true takes the sender's image and false takes the recipient's.
		profileImageURL = bReply ?
				dm.getSender().getProfileImageURL().toString() :
					dm.getRecipient().getProfileImageURL().toString();
				retweetId = 0l;
				retweetScreenName = "";
				retweetName = "";
				retweetUserId = 0l;
				retweetProfileImageURL = "";
				retweetCreatedAt = 0l;
				retweetSource = "";
				retweetSourceStr = "";
				dmuserScreenName = dm.getRecipientScreenName();
				dmuserName = dm.getRecipient().getName();
				dmuserId = dm.getRecipient().getId();
				kind = 1;
				readStatus = 1;
				isFavorited = false;
				lang = "";
				
				// Image links are scanned from the raw message text at NORMAL thumbnail size,
				// unlike the BIG size used for statuses.
				media = TimelineUtil.getImageLinkAndOriginalUrl(dm.getText(), TimelineUtil.ThumbnailSize.NORMAL);
	}



	/**
	 * Builds a bean from a timeline status. For a retweet, the author, text, entities and media
	 * come from the retweeted status, and the retweeting user goes into the retweet fields. For an
	 * ordinary status, everything comes from the status itself.
	 */
	public TweetBean(Status status) {
		User user = status.getUser();
		
		id = status.getId();
		
		createdAt = status.getCreatedAt().getTime();
		source = status.getSource();
		// Html.fromHtml strips the markup from the source value, keeping only its visible text.
		sourceStr = Html.fromHtml(status.getSource()).toString();
		inReplyToStatusId = status.getInReplyToStatusId();
		geoLocation = status.getGeoLocation();
		

		// A non-null retweeted status means this status is a retweet.
		if (status.getRetweetedStatus() != null) {
			MediaEntity[] mediaEntityArray = TwitterHelper.getMediaEntity(status.getRetweetedStatus().getMediaEntities(), status.getRetweetedStatus().getMediaEntities());
			screenName = status.getRetweetedStatus().getUser().getScreenName();
			name = status.getRetweetedStatus().getUser().getName();
			userId = status.getRetweetedStatus().getUser().getId();
			isUserProtected = status.getRetweetedStatus().getUser().isProtected();
			profileImageURL = status.getRetweetedStatus().getUser().getProfileImageURL().toString();
			text = createTweetText(status.getRetweetedStatus().getText(), status.getRetweetedStatus().getURLEntities(), mediaEntityArray);
			textExpanded = createTweetTextExpanded(status.getRetweetedStatus().getText(), status.getRetweetedStatus().getURLEntities(), mediaEntityArray);
			
			entities = createTweetEntities(status.getRetweetedStatus().getURLEntities(), mediaEntityArray);
			
			/** RTイベント */
			retweetId = status.getRetweetedStatus().getId();
			retweetScreenName = user.getScreenName();
			retweetName = user.getName();
			retweetUserId = user.getId();
			retweetProfileImageURL = user.getProfileImageURL().toString();
			retweetCreatedAt = status.getRetweetedStatus().getCreatedAt().getTime();
			retweetSource = status.getRetweetedStatus().getSource();
			// This overwrites sourceStr with the plain text of the retweeted status's source,
			// replacing the value set above.
			sourceStr = Html.fromHtml(status.getRetweetedStatus().getSource()).toString();
			
			// getOriginalUrlSource reads textExpanded, so this must run after textExpanded is
			// assigned. Links found in the text come first, then entries from the media entities
			// are appended to the same list.
			media = TimelineUtil.getImageLinkAndOriginalUrl(getOriginalUrlSource(), TimelineUtil.ThumbnailSize.BIG);
			
			media.addAll(TimelineUtil.getImageLinkAndOriginalUrl(mediaEntityArray, TimelineUtil.ThumbnailSize.BIG));
		}else {
			MediaEntity[] mediaEntityArray = TwitterHelper.getMediaEntity(status.getMediaEntities(), status.getMediaEntities());
			screenName = user.getScreenName();
			name = user.getName();
			userId = user.getId();
			isUserProtected = user.isProtected();
			profileImageURL = user.getProfileImageURL().toString();
			text = createTweetText(status.getText(), status.getURLEntities(), mediaEntityArray);
			textExpanded = createTweetTextExpanded(status.getText(), status.getURLEntities(), mediaEntityArray);
			
			entities = createTweetEntities(status.getURLEntities(), mediaEntityArray);
			
			
			// Same order as the retweet branch: text links first, then media entities appended.
			media = TimelineUtil.getImageLinkAndOriginalUrl(getOriginalUrlSource(), TimelineUtil.ThumbnailSize.BIG);
			
			media.addAll(TimelineUtil.getImageLinkAndOriginalUrl(mediaEntityArray, TimelineUtil.ThumbnailSize.BIG));
		}


		/** それ以外 */
		kind = 1;
		// Both constructors set kind and readStatus to 1.
		readStatus = 1;
		isFavorited = status.isFavorited();
		// lang comes from status.getUser(), which for a retweet is the retweeting user, not the
		// original author.
		lang = user.getLang();
	}



	/**
	 * Returns textExpanded, falling back to text when textExpanded is null or empty. For example,
	 * textExpanded "" with text "hi t.co/x" returns "hi t.co/x".
	 */
	private String getOriginalUrlSource() {

		String origUrlSrc = getTextExpanded();
		if (origUrlSrc == null || origUrlSrc.length() == 0) {
			origUrlSrc = getText();
		}

		return origUrlSrc;
	}
	
	
	@Override
	public String toString() {
		// Joins fields as "name:value" pairs separated by ", "; the quote fields are not included.
		String ret = "";
		
		/**
		 * イベント
		 */
		ret += "id:" + id;
		ret += ", " + "screenName:" + screenName;
		ret += ", " + "userId:" + userId;
		ret += ", " + "isProtected:" + isUserProtected;
		
		ret += ", " + "createdAt:" + createdAt;
		ret += ", " + "source:" + source;
		ret += ", " + "sourceStr:" + sourceStr;
		ret += ", " + "inReplyToStatusId:" + inReplyToStatusId;
		ret += ", " + "geoLocation:" + geoLocation;
		ret += ", " + "profileImageURL:" + profileImageURL;

		/** RTイベント */
		ret += ", " + "retweetId:" + retweetId;
		ret += ", " + "retweetScreenName:" + retweetScreenName;
		ret += ", " + "retweetName:" + retweetName;
		ret += ", " + "retweetUserId:" + retweetUserId;
		ret += ", " + "retweetProfileImageURL:" + retweetProfileImageURL;

		/** RT元の投稿日時 */
		ret += ", " + "retweetCreatedAt:" + retweetCreatedAt;
		/** RT元の投稿Link */
		ret += ", " + "retweetSource:" + retweetSource;
		ret += ", " + "retweetSourceStr:" + retweetSourceStr;
		
		
		/** DM */
		ret += ", " + "dmuserScreenName:" + dmuserScreenName;
		ret += ", " + "dmuserName:" + dmuserName;
		ret += ", " + "dmuserId:" + dmuserId;
		
		ret += ", " + "kind:" + kind;
		ret += ", " + "readStatus:" + readStatus;
		ret += ", " + "isFavorited:" + isFavorited;
		ret += ", " + "lang:" + lang;
		
		ret += ", " + "name:" + name;
		
		ret += ", " + "text:" + text;
		ret += ", " + "textExpanded:" + textExpanded;
		
		ret += ", " + "entities:" + entities;
		ret += ", " + "thumbnailUrlList" + media;
		
		return ret;
	}
	
	@Override
	public Object clone() {
        Object objObj= null;
        try {
            objObj = super.clone();
        } catch(CloneNotSupportedException e) { 
        	return null;
        }
        return objObj;
    }


	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getScreenName() {
		return screenName;
	}
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public boolean isUserProtected() {
		return isUserProtected;
	}
	public void setUserProtected(boolean isUserProtected) {
		this.isUserProtected = isUserProtected;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTextExpanded() {
		return textExpanded;
	}
	public void setTextExpanded(String textExpanded) {
		this.textExpanded = textExpanded;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getSourceStr() {
		return sourceStr;
	}
	public void setSourceStr(String sourceStr) {
		this.sourceStr = sourceStr;
	}
	public long getInReplyToStatusId() {
		return inReplyToStatusId;
	}
	public void setInReplyToStatusId(long inReplyToStatusId) {
		this.inReplyToStatusId = inReplyToStatusId;
	}
	public GeoLocation getGeoLocation() {
		return geoLocation;
	}
	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}
	public String getProfileImageURL() {
		return profileImageURL;
	}
	public void setProfileImageURL(String profileImageURL) {
		this.profileImageURL = profileImageURL;
	}
	public long getRetweetId() {
		return retweetId;
	}
	public void setRetweetId(long retweetId) {
		this.retweetId = retweetId;
	}
	public String getRetweetScreenName() {
		return retweetScreenName;
	}
	public void setRetweetScreenName(String retweetScreenName) {
		this.retweetScreenName = retweetScreenName;
	}
	public String getRetweetName() {
		return retweetName;
	}
	public void setRetweetName(String retweetName) {
		this.retweetName = retweetName;
	}
	public long getRetweetUserId() {
		return retweetUserId;
	}
	public void setRetweetUserId(long retweetUserId) {
		this.retweetUserId = retweetUserId;
	}
	public String getRetweetProfileImageURL() {
		return retweetProfileImageURL;
	}
	public void setRetweetProfileImageURL(String retweetProfileImageURL) {
		this.retweetProfileImageURL = retweetProfileImageURL;
	}
	public String getDmuserScreenName() {
		return dmuserScreenName;
	}
	public void setDmuserScreenName(String dmuserScreenName) {
		this.dmuserScreenName = dmuserScreenName;
	}
	public String getDmuserName() {
		return dmuserName;
	}
	public void setDmuserName(String dmuserName) {
		this.dmuserName = dmuserName;
	}
	public long getDmuserId() {
		return dmuserId;
	}
	public void setDmuserId(long dmuserId) {
		this.dmuserId = dmuserId;
	}

	public int getKind() {
		return kind;
	}

	public void setKind( int kind ) {
		this.kind = kind;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public void setFavorited( boolean isFavorited ) {
		this.isFavorited = isFavorited;
	}

	public boolean isFavorited() {
		return isFavorited;
	}

	public String getLang() {
		return this.lang;
	}

	public void setLang( String lang ) {
		this.lang = lang;
	}

	public Integer getQuoteRtFlg() {
		return quoteRtFlg;
	}
	
	public void setQuoteRtFlg(Integer quoteRtFlg) {
		this.quoteRtFlg = quoteRtFlg;
	}
	
	public Long getQuoteRtStatusId() {
		return quoteRtStatusId;
	}
	
	public void setQuoteRtStatusId(Long quoteRtStatusId) {
		this.quoteRtStatusId = quoteRtStatusId;
	}
	
	public String getQuoteRtDisplayUrl() {
		return this.quoteRtDisplayUrl;
	}
	
	public void setQuoteRtDisplayUrl(String str) {
		this.quoteRtDisplayUrl = str;
	}

	public String getQuoteRtRawUrl() {
		return this.quoteRtRawUrl;
	}
	
	public void setQuoteRtRawUrl(String str) {
		this.quoteRtRawUrl = str;
	}
	
	public boolean isProtectedQuoteRT() {
		return this.isProtectedQuoteRT;
	}
	
	/**
	 * Sets the flag that isProtectedQuoteRT returns.
	 */
	public void setIsProtectedRT(boolean bool) {
		this.isProtectedQuoteRT = bool;
	}
	
	public TweetBean getQuoteRtBean() {
		return this.quoteRtBean;
	}
	
	public void setQuoteRtBean(TweetBean bean) {
		this.quoteRtBean = bean;
	}
	
	/**
	 * Splits a comma list into alternating original and thumbnail URLs and appends each pair to
	 * media. For example, "a, b, c, d" adds Media(a, b) and Media(c, d). A string without a comma
	 * splits to one element and adds nothing.
	 */
	public void setMedia(String thumbnailUrlStr) {
		String thumbnailUrlList[] = thumbnailUrlStr.split(",");
		if( thumbnailUrlList.length != 1 ){
			// オリジナルURLとサムネイルURLが交互に並ぶ
			for( int i = 0; i < thumbnailUrlList.length; ){
				String original = thumbnailUrlList[i++].trim();
				String thumbnail = thumbnailUrlList[i++].trim();
				media.add(new Media(original, thumbnail));
			}
		}
		
	}
	
	public List<Media> getMedia(){
		return this.media;
	}
	
	/**
	 * Parses the double-quote-delimited format from createTweetEntitiesString as repeated triples
	 * of url, display URL and expanded URL, appending one TweetEntity per triple. For example,
	 * u1"d1"e1"u2"d2"e2 adds two entities. A null string or fewer than three pieces adds nothing.
	 */
	public void setTweetEntities(String tweetEntities){
		
		if (tweetEntities != null && tweetEntities != "") {
			String entities[] = tweetEntities.split("\"");
			if( entities.length >= 3 ){
				for( int i = 0; i < entities.length; ){
					String url = entities[i++].trim();
					String displayUrl = entities[i++].trim();
					String expandedUrl = entities[i++].trim();
					
					this.entities.add(new TweetEntity(url, displayUrl, expandedUrl));
				}
			}
		}
		
		
	}
	
	public ArrayList<TweetEntity> getTweetEntities(){
		return this.entities;
	}

	/**
	 * Replaces each short URL in text with the string TwippleUtils.getDisplayUrlString gives for
	 * its entity. URL entities are handled first, then media entities. An entity lacking a URL or
	 * display URL is skipped, and a null array is skipped whole. text must be non-null whenever
	 * any entity qualifies, since replace is called on it.
	 */
	public static String createTweetText(String text, URLEntity[] urlEntities, MediaEntity[] extendMedia){
		if( urlEntities != null ){
			for( URLEntity curEntity : urlEntities ){
				if( curEntity.getURL() != null && curEntity.getDisplayURL() != null ){
					text = text.replace(curEntity.getURL().toString(), TwippleUtils.getDisplayUrlString(curEntity));
				}
			}
		}
		
		if(extendMedia != null){
			for( MediaEntity curEntity : extendMedia ){
				if( curEntity.getURL() != null && curEntity.getDisplayURL() != null ){
					text = text.replace(curEntity.getURL().toString(), TwippleUtils.getDisplayUrlString(curEntity));
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Same pass as createTweetText, but each short URL is replaced with the entity's expanded URL.
	 * Entities lacking a URL or expanded URL are skipped.
	 */
	public static String createTweetTextExpanded(String text, URLEntity[] urlEntities, MediaEntity[] extendMedia){
		if( urlEntities != null ){
			for( URLEntity curEntity : urlEntities ){
				if( curEntity.getURL() != null && curEntity.getExpandedURL() != null){
					text = text.replace(curEntity.getURL().toString(), curEntity.getExpandedURL().toString());
				}
			}
		}
		
		if(extendMedia != null){
			for( MediaEntity curEntity : extendMedia ){
				if( curEntity.getURL() != null && curEntity.getExpandedURL() != null){
					text = text.replace(curEntity.getURL().toString(), curEntity.getExpandedURL().toString());
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Writes each entity that has all three URLs as url, display string and expanded URL, each
	 * followed by a double quote. URL entities come before media entities. The last quote is then
	 * cut off, so one entity u, d, e gives u"d"e. With no qualifying entity the result is the
	 * empty string.
	 */
	public static String createTweetEntitiesString(URLEntity[] urlEntities, MediaEntity[] extendMedia){
		String ret = "";
		
		if( urlEntities != null ){
			for( URLEntity curEntity : urlEntities ){
				if( curEntity.getURL() != null && curEntity.getDisplayURL() != null && curEntity.getExpandedURL() != null){
					ret += curEntity.getURL() + "\"" + 
							TwippleUtils.getDisplayUrlString(curEntity) + "\"" +
							curEntity.getExpandedURL() + "\"";
				}
			}
		}
		
		if(extendMedia != null){
			for( MediaEntity curEntity : extendMedia ){
				if( curEntity.getURL() != null && curEntity.getDisplayURL() != null && curEntity.getExpandedURL() != null){
					ret += curEntity.getURL() + "\"" +
							TwippleUtils.getDisplayUrlString(curEntity) + "\"" +
							curEntity.getExpandedURL() + "\"";
				}
			}
		}
		
		if(ret.length() != 0){
			ret = ret.substring(0, ret.lastIndexOf("\""));
		}
		
		
		return ret;
	}
	
	/**
	 * List form of createTweetEntitiesString, with the same filter requiring all three URLs and
	 * the same order of URL entities before media entities.
	 */
	public static ArrayList<TweetEntity> createTweetEntities(URLEntity[] urlEntities, MediaEntity[] extendMedia){
		ArrayList<TweetEntity> entities = new ArrayList<TweetEntity>();
		
		if( urlEntities != null ){
			for( URLEntity curEntity : urlEntities ){
				if( curEntity.getURL() != null && curEntity.getDisplayURL() != null && curEntity.getExpandedURL() != null){
					entities.add(new TweetEntity(curEntity.getURL(), TwippleUtils.getDisplayUrlString(curEntity), curEntity.getExpandedURL()));	
				}
			}
		}
		
		if(extendMedia != null){
			for( MediaEntity curEntity : extendMedia ){
				if( curEntity.getURL() != null && curEntity.getDisplayURL() != null && curEntity.getExpandedURL() != null){
					entities.add(new TweetEntity(curEntity.getURL(), TwippleUtils.getDisplayUrlString(curEntity), curEntity.getExpandedURL()));	
				}
			}
		}
		
		return entities;
	}

	public long getRetweetCreatedAt() {
		return retweetCreatedAt;
	}

	public void setRetweetCreatedAt(long retweetCreatedAt) {
		this.retweetCreatedAt = retweetCreatedAt;
	}

	public String getRetweetSource() {
		return retweetSource;
	}

	public void setRetweetSource(String retweetSource) {
		this.retweetSource = retweetSource;
	}

	public String getRetweetSourceStr() {
		return retweetSourceStr;
	}

	public void setRetweetSourceStr(String retweetSourceStr) {
		this.retweetSourceStr = retweetSourceStr;
	}
}

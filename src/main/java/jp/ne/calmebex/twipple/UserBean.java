/*
 * Holds one account's profile values, filled either field by field or copied from a twitter4j
 * User, and is Serializable so it can travel as an Intent extra. Every constructor writes through
 * the setters, and two of them reshape their input. The image URL is rewritten through
 * TwitterHelper to the BIGGER profile size. The introduction has its whitespace flattened to
 * spaces. Follow state is never set by a constructor and stays UNKNOWN until setFollowState is
 * called.
 */
package jp.ne.calmebex.twipple;

import java.io.Serializable;

import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.User;

public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * UNKNOWN is the starting value of every new bean, whichever constructor built it.
	 */
	public enum FollowState {
		FOLLOW, UNFOLLOW, UNKNOWN;
	}

	private long id;

	private String screenName;
	private String name;
	private String imageUrl;
	private String location;
	private String web;
	private String introduction;
	private int tweetCount;
	private int friendCount;
	private int followerCount;
	private int favouriteCount;
	private String lang;
	private FollowState followState = FollowState.UNKNOWN;

	/**
	 * Both flags start false, which is what the no-argument constructor leaves them as.
	 */
	private boolean geoEnable = false;
	private boolean isProtected = false;

	public UserBean() {
	}

	/**
	 * Each argument goes through its setter, so the image URL is size-converted and the
	 * introduction flattened here too; follow state is left UNKNOWN.
	 */
	public UserBean(long id, String screenName, String name, String imageUrl,
			String location, String web, String introduction, int tweetCount,
			int FriendCount, int FollowerCount, int FavouriteCount,
			boolean geoEnabled, boolean isProtected, String lang) {
		setId(id);
		setScreenName(screenName);
		setName(name);
		setImageUrl(imageUrl);
		setLocation(location);
		setWeb(web);
		setIntroduction(introduction);
		setTweetCount(tweetCount);
		setFriendCount(FriendCount);
		setFollowerCount(FollowerCount);
		setFavouriteCount(FavouriteCount);
		setGeoEnable(geoEnabled);
		setProtected(isProtected);
		setLang(lang);
	}

	/**
	 * Image URL, location, web and description are copied only when non-null, so their fields
	 * otherwise stay null. A missing image URL therefore never reaches TwitterHelper from this
	 * constructor. Counts and flags are copied as they are.
	 */
	public UserBean(User user) {
		setId(user.getId());
		setScreenName(user.getScreenName());
		setName(user.getName());
		if (user.getProfileImageURL() != null)
			this.setImageUrl(user.getProfileImageURL().toString());
		if (user.getLocation() != null)
			this.setLocation(user.getLocation());
		if (user.getURL() != null)
			this.setWeb(user.getURL().toString());
		if (user.getDescription() != null)
			this.setIntroduction(user.getDescription());
		setTweetCount(user.getStatusesCount());
		setFriendCount(user.getFriendsCount());
		setFollowerCount(user.getFollowersCount());
		setFavouriteCount(user.getFavouritesCount());
		setGeoEnable(user.isGeoEnabled());
		setProtected(user.isProtected());
		setLang(user.getLang());
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The stored value is what TwitterHelper returns for ProfileImageSize.BIGGER, so getImageUrl
	 * can differ from the string passed in.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = TwitterHelper.getInstance().getImageUrl(imageUrl,
				ProfileImageSize.BIGGER);
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return this.location;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getWeb() {
		return this.web;
	}

	/**
	 * Each whitespace character is replaced by one space, one for one: "a\nb\tc" becomes "a b c",
	 * and "\r\n" becomes two spaces. Null is stored as null.
	 */
	public void setIntroduction(String introduction) {
		this.introduction = introduction != null ? introduction.replaceAll(
				"\\s", " ") : introduction;
	}

	public String getIntroduction() {
		return this.introduction;
	}

	public void setTweetCount(int tweetCount) {
		this.tweetCount = tweetCount;
	}

	public int getTweetCount() {
		return this.tweetCount;
	}

	public void setFriendCount(int friendCount) {
		this.friendCount = friendCount;
	}

	public int getFriendCount() {
		return this.friendCount;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public int getFollowerCount() {
		return this.followerCount;
	}

	public void setFavouriteCount(int favouriteCount) {
		this.favouriteCount = favouriteCount;
	}

	public int getFavouriteCount() {
		return this.favouriteCount;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getScreenName() {
		return this.screenName;
	}

	public void setFollowState(FollowState followState) {
		this.followState = followState;
	}

	public FollowState getFollowState() {
		return this.followState;
	}

	public boolean isGeoEnable() {
		return geoEnable;
	}

	public void setGeoEnable(boolean geoEnable) {
		this.geoEnable = geoEnable;
	}

	/**
	 * Builds a one-line debug string of the fields; lang and followState are not included.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(" screenName=" + screenName);
		sb.append(" name=" + name);
		sb.append(" imageUrl=" + imageUrl);
		sb.append(" location=" + location);
		sb.append(" web=" + web);
		sb.append(" introduction=" + introduction);
		sb.append(" tweetCount=" + tweetCount);
		sb.append(" friendCount=" + friendCount);
		sb.append(" followerCount=" + followerCount);
		sb.append(" favouriteCount=" + favouriteCount);
		sb.append(" geoEnable=" + geoEnable);
		sb.append(" isProtected=" + isProtected);
		return new String(sb);
	}

	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	public boolean isProtected() {
		return isProtected;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

}

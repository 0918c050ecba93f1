/*
 * Presents a user through the full twitter4j User interface. The three fields are set once in the
 * constructor, and the sized image URLs are derived from the stored URL by toSize. The remaining
 * getters return null, 0, false, NONE or an empty array. Equality, ordering and hashing use only
 * the id, so a bean matches any User with the same id.
 */
package jp.ne.calmebex.twipple.twitter;

import java.util.Date;

import twitter4j.RateLimitStatus;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * キャッシュから復元したユーザー(リストの所有者)。id、スクリーンネーム、プロフィール画像 URL だけを持ち、
 * それ以外の項目は未設定の値(null、0、false)を返す。
 */
public class TwitterUserBean implements User {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String screenName;
	/**
	 * Kept as given; when it is null, every image getter returns null.
	 */
	private final String profileImageURL;

	public TwitterUserBean(long id, String screenName, String profileImageURL) {
		this.id = id;
		this.screenName = screenName;
		this.profileImageURL = profileImageURL;
	}

	/**
	 * "_normal" の付いた画像 URL の大きさ指定を置き換える。
	 */
	private String toSize(String url, String suffix) {
		// A missing image URL stays missing, so each sized getter also returns null.
		if (url == null) {
			return null;
		}
		// Replaces every "_normal." in the URL. For example, ".../p_normal.png" with "_bigger"
		// gives ".../p_bigger.png", and with "" gives ".../p.png". A URL without "_normal." comes
		// back unchanged.
		return url.replace("_normal.", suffix + ".");
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getEmail() {
		return null;
	}

	@Override
	public String getScreenName() {
		return screenName;
	}

	@Override
	public String getLocation() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public boolean isContributorsEnabled() {
		return false;
	}

	@Override
	public String getProfileImageURL() {
		return profileImageURL;
	}

	@Override
	public String getBiggerProfileImageURL() {
		return toSize(profileImageURL, "_bigger");
	}

	@Override
	public String getMiniProfileImageURL() {
		return toSize(profileImageURL, "_mini");
	}

	@Override
	public String getOriginalProfileImageURL() {
		// The empty suffix strips the size marker, leaving the unsized file name.
		return toSize(profileImageURL, "");
	}

	@Override
	public String getProfileImageURLHttps() {
		// No separate HTTPS URL is kept: the stored URL is returned whatever its scheme, and the
		// sized HTTPS getters below delegate to the plain ones in the same way.
		return profileImageURL;
	}

	@Override
	public String getBiggerProfileImageURLHttps() {
		return getBiggerProfileImageURL();
	}

	@Override
	public String getMiniProfileImageURLHttps() {
		return getMiniProfileImageURL();
	}

	@Override
	public String getOriginalProfileImageURLHttps() {
		return getOriginalProfileImageURL();
	}

	@Override
	public boolean isDefaultProfileImage() {
		return false;
	}

	@Override
	public String getURL() {
		return null;
	}

	@Override
	public boolean isProtected() {
		return false;
	}

	@Override
	public int getFollowersCount() {
		return 0;
	}

	@Override
	public Status getStatus() {
		return null;
	}

	@Override
	public String getProfileBackgroundColor() {
		return null;
	}

	@Override
	public String getProfileTextColor() {
		return null;
	}

	@Override
	public String getProfileLinkColor() {
		return null;
	}

	@Override
	public String getProfileSidebarFillColor() {
		return null;
	}

	@Override
	public String getProfileSidebarBorderColor() {
		return null;
	}

	@Override
	public boolean isProfileUseBackgroundImage() {
		return false;
	}

	@Override
	public boolean isDefaultProfile() {
		return false;
	}

	@Override
	public boolean isShowAllInlineMedia() {
		return false;
	}

	@Override
	public int getFriendsCount() {
		return 0;
	}

	@Override
	public Date getCreatedAt() {
		return null;
	}

	@Override
	public int getFavouritesCount() {
		return 0;
	}

	@Override
	public int getUtcOffset() {
		return 0;
	}

	@Override
	public String getTimeZone() {
		return null;
	}

	@Override
	public String getProfileBackgroundImageURL() {
		return null;
	}

	@Override
	public String getProfileBackgroundImageUrlHttps() {
		return null;
	}

	@Override
	public String getProfileBannerURL() {
		return null;
	}

	@Override
	public String getProfileBannerRetinaURL() {
		return null;
	}

	@Override
	public String getProfileBannerIPadURL() {
		return null;
	}

	@Override
	public String getProfileBannerIPadRetinaURL() {
		return null;
	}

	@Override
	public String getProfileBannerMobileURL() {
		return null;
	}

	@Override
	public String getProfileBannerMobileRetinaURL() {
		return null;
	}

	@Override
	public boolean isProfileBackgroundTiled() {
		return false;
	}

	@Override
	public String getLang() {
		return null;
	}

	@Override
	public int getStatusesCount() {
		return 0;
	}

	@Override
	public boolean isGeoEnabled() {
		return false;
	}

	@Override
	public boolean isVerified() {
		return false;
	}

	@Override
	public boolean isTranslator() {
		return false;
	}

	@Override
	public int getListedCount() {
		return 0;
	}

	@Override
	public boolean isFollowRequestSent() {
		return false;
	}

	@Override
	public URLEntity[] getDescriptionURLEntities() {
		// Returns a fresh empty array, unlike getWithheldInCountries, which returns null, so loops
		// over these entities need no null check.
		return new URLEntity[0];
	}

	@Override
	public URLEntity getURLEntity() {
		return null;
	}

	@Override
	public String[] getWithheldInCountries() {
		return null;
	}

	@Override
	public RateLimitStatus getRateLimitStatus() {
		return null;
	}

	@Override
	public int getAccessLevel() {
		return NONE;
	}

	@Override
	public int compareTo(User that) {
		// Ascending by id, consistent with equals.
		return Long.compare(id, that.getId());
	}

	@Override
	public boolean equals(Object o) {
		// Any User with the same id counts as equal, regardless of name or other values.
		return o instanceof User && ((User) o).getId() == id;
	}

	@Override
	public int hashCode() {
		// Uses Long.hashCode's formula, so equal ids give equal hashes. For example, id 5101
		// hashes to 5101 because its high bits are zero.
		return (int) (id ^ (id >>> 32));
	}
}

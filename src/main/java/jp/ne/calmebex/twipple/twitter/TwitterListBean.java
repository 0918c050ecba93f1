/*
 * Wraps ten values, fixed at construction, behind the twitter4j UserList interface, with a
 * TwitterUserBean as owner. Members it has no field for return constants. Equality, ordering and
 * hashing depend on the list id alone, so two lists with the same id behave as one in sets, maps
 * and sorted collections.
 */
package jp.ne.calmebex.twipple.twitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import twitter4j.RateLimitStatus;
import twitter4j.User;
import twitter4j.UserList;

/**
 * キャッシュ(user_list テーブル)から復元したリスト。Intent で渡せるよう Serializable。
 * フォロー状態と作成日時はキャッシュにないため false と null を返す。
 */
public class TwitterListBean implements UserList {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String name;
	private final String fullName;
	private final String slug;
	private final String description;
	private final int subscriberCount;
	private final int memberCount;
	private final String uri;
	private final boolean isPublic;
	private final TwitterUserBean owner;

	public TwitterListBean(long id, String name, String fullName, String slug, String description,
			int subscriberCount, int memberCount, String uri, boolean isPublic, TwitterUserBean owner) {
		this.id = id;
		this.name = name;
		this.fullName = fullName;
		this.slug = slug;
		this.description = description;
		this.subscriberCount = subscriberCount;
		this.memberCount = memberCount;
		this.uri = uri;
		this.isPublic = isPublic;
		this.owner = owner;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public String getSlug() {
		return slug;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getSubscriberCount() {
		return subscriberCount;
	}

	@Override
	public int getMemberCount() {
		return memberCount;
	}

	/**
	 * @return 保存された URI。null または不正な文字列なら null
	 */
	@Override
	public URI getURI() {
		// The URI is built anew on each call rather than kept, so the stored string is the only
		// state.
		if (uri == null) {
			return null;
		}
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	@Override
	public boolean isPublic() {
		return isPublic;
	}

	@Override
	public User getUser() {
		return owner;
	}

	@Override
	public boolean isFollowing() {
		return false;
	}

	@Override
	public Date getCreatedAt() {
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
	public int compareTo(UserList that) {
		// Ascending by id. Long.compare avoids the overflow that a subtraction cast to int could
		// give for ids far apart.
		return Long.compare(id, that.getId());
	}

	@Override
	public boolean equals(Object o) {
		// Matches any UserList implementation with the same id, whatever its other values, which
		// agrees with compareTo returning 0.
		return o instanceof UserList && ((UserList) o).getId() == id;
	}

	@Override
	public int hashCode() {
		// Same fold as Long.hashCode: the high 32 bits are XORed into the low, so ids that are
		// equal under equals hash alike. For example, id 1 gives 1.
		return (int) (id ^ (id >>> 32));
	}
}

/*
 * Holds the three forms of one link in a tweet: the short URL as written, the text to display and
 * the full target. The values are set only in the constructor and have no setters.
 */
package jp.ne.calmebex.twipple;

import java.io.Serializable;

/**
 * ツイート本文中の URL エンティティ(短縮 URL、表示用 URL、展開後 URL)。
 * TweetBean と一緒に Intent で渡されるため Serializable。
 */
public class TweetEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String displayUrl;
	private String expandedUrl;

	public TweetEntity(String url, String displayUrl, String expandedUrl) {
		this.url = url;
		this.displayUrl = displayUrl;
		this.expandedUrl = expandedUrl;
	}

	public String getUrl() {
		return url;
	}

	public String getDisplayUrl() {
		return displayUrl;
	}

	public String getExpandedUrl() {
		return expandedUrl;
	}
}

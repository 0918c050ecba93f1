/*
 * Plain holder for one hashtag history entry, filled through setters after the empty constructor,
 * with no checks of its own.
 */
package jp.ne.calmebex.twipple.tweet;

/**
 * ハッシュタグ履歴の一件。tag は "#" を含まないタグ、lastUsing は最後に使った時刻(ミリ秒)。
 */
public class HashTag {

	private String tag;
	private long lastUsing;

	public HashTag() {
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getLastUsing() {
		return lastUsing;
	}

	public void setLastUsing(long lastUsing) {
		this.lastUsing = lastUsing;
	}
}

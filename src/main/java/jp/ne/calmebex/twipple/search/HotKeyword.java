/*
 * Wraps one trend word as a twitter4j SavedSearch, so hot words can share the lists and adapters
 * built for saved searches, where getName supplies the displayed text. Only getName reflects the
 * word. The other SavedSearch getters return fixed values such as zero, null or a fresh current
 * Date. The Parcelable part carries the word alone.
 */
package jp.ne.calmebex.twipple.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import twitter4j.RateLimitStatus;
import twitter4j.SavedSearch;

public class HotKeyword implements SavedSearch,Parcelable {

	private static final long	serialVersionUID	= -1281785118970500002L;

	// 日本のトレンドワード
	private String word;

	public HotKeyword(String word) {
		this.word = word;
	}


	@Override
	public int compareTo(SavedSearch another) {
		return 0;
	}

	@Override
	public Date getCreatedAt() {
		return new Date();
	}

	@Override
	public int getPosition() {
		return 0;
	}

	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public RateLimitStatus getRateLimitStatus() {
		return null;
	}

	@Override
	public int getAccessLevel() {
		return 0;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public String getName() {
		return word;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes only word, and the private Parcel constructor reads it back with one readString,
		// so the two must change together.
		parcel.writeString(word);
	}

	public static final Parcelable.Creator<HotKeyword> CREATOR = new Parcelable.Creator<HotKeyword>() {
		@Override
		public HotKeyword createFromParcel(Parcel in) {
			return new HotKeyword(in);
		}

		@Override
		public HotKeyword[] newArray(int size) {
			return new HotKeyword[size];
		}
	};

	private HotKeyword(Parcel in) {
		this.word	= in.readString();
	}
}

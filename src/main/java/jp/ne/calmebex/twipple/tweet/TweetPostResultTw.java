/*
 * Mutable Twitter-side outcome of a post. It holds the result code and, when the post carried
 * images, the media entities Twitter returned. It can be built empty and filled through setters,
 * or built with the result alone.
 */
package jp.ne.calmebex.twipple.tweet;

import twitter4j.MediaEntity;

/**
 * ツイート投稿のTwitter側の結果。
 * 投稿に画像が付いた場合はTwitterが返したメディアも保持する(付かない場合はnull)。
 */
public class TweetPostResultTw {

	private TweetPostUtil.ResultTw twitterResult;
	/**
	 * This stays null until set, so readers must handle a missing array.
	 */
	private MediaEntity[] twitterMediaEntity;

	public TweetPostResultTw() {
	}

	public TweetPostResultTw(TweetPostUtil.ResultTw twitterResult) {
		this.twitterResult = twitterResult;
	}

	public TweetPostUtil.ResultTw getTwitterResult() {
		return twitterResult;
	}

	public void setTwitterResult(TweetPostUtil.ResultTw twitterResult) {
		this.twitterResult = twitterResult;
	}

	public MediaEntity[] getTwitterMediaEntity() {
		return twitterMediaEntity;
	}

	public void setTwitterMediaEntity(MediaEntity[] twitterMediaEntity) {
		this.twitterMediaEntity = twitterMediaEntity;
	}
}

/*
 * Immutable pair of the Twitter and Facebook outcomes of one post, fixed at construction and only
 * read afterwards, with either side passed through as given.
 */
package jp.ne.calmebex.twipple.tweet;

/**
 * ツイート投稿の結果(Twitter側とFacebook側)。Message.objでTweetPostActivityへ渡される。
 */
public class TweetPostResult {

	private final TweetPostResultTw twitterResult;
	private final TweetPostUtil.ResultFb facebookResult;

	public TweetPostResult(TweetPostResultTw twitterResult, TweetPostUtil.ResultFb facebookResult) {
		this.twitterResult = twitterResult;
		this.facebookResult = facebookResult;
	}

	public TweetPostResultTw getTwitterResult() {
		return twitterResult;
	}

	public TweetPostUtil.ResultFb getFacebookResult() {
		return facebookResult;
	}
}

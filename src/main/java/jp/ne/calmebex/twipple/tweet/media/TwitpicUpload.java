/*
 * Plugs an image host into OAuthEchoUpload by giving the endpoint to post to and turning the
 * host's JSON reply into the page URL of the uploaded image.
 */
package jp.ne.calmebex.twipple.tweet.media;

import twitter4j.HttpResponse;
import twitter4j.JSONException;
import twitter4j.TwitterException;
import twitter4j.conf.Configuration;

/**
 * Twitpicへのアップロード。応答はJSONで、画像ページのURLは"url"。
 */
class TwitpicUpload extends OAuthEchoUpload {

	TwitpicUpload(Configuration conf) {
		super(conf);
	}

	@Override
	String getUploadUrl() {
		return "https://twitpic.com/api/2/upload.json";
	}

	@Override
	String parseResponse(HttpResponse response) throws TwitterException {
		try {
			// A reply without a string "url" member throws JSONException, which is wrapped so
			// callers see only TwitterException.
			return response.asJSONObject().getString("url");
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}
}

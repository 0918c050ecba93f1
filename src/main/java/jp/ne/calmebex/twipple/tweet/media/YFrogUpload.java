/*
 * Uploads through OAuthEchoUpload to an image host whose reply is XML, and cuts the URL out of
 * that reply with a regular expression rather than an XML parser.
 */
package jp.ne.calmebex.twipple.tweet.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.HttpResponse;
import twitter4j.TwitterException;
import twitter4j.conf.Configuration;

/**
 * yfrogへのアップロード。応答はXML &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;URL&lt;/mediaurl&gt;&lt;/rsp&gt;。
 */
class YFrogUpload extends OAuthEchoUpload {

	/**
	 * A lazy group with DOTALL: the first mediaurl element wins, and the whitespace and line
	 * breaks around the URL are dropped, so "<mediaurl>\n u \n</mediaurl>" gives "u".
	 */
	private static final Pattern MEDIA_URL = Pattern.compile("<mediaurl>\\s*(.*?)\\s*</mediaurl>", Pattern.DOTALL);

	YFrogUpload(Configuration conf) {
		super(conf);
	}

	@Override
	String getUploadUrl() {
		return "https://yfrog.com/api/xauth_upload";
	}

	@Override
	String parseResponse(HttpResponse response) throws TwitterException {
		String body = response.asString();
		Matcher m = MEDIA_URL.matcher(body);
		// Both the ok status and a mediaurl element are required; without either, the whole body
		// goes into the exception message.
		if (body.contains("stat=\"ok\"") && m.find()) {
			return m.group(1);
		}
		throw new TwitterException("Unknown YFrog response:" + body);
	}
}

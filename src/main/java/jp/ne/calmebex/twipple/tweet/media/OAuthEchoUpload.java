/*
 * Common base for image hosts that check the poster through OAuth Echo. Each upload overload
 * funnels into post, which signs a GET to the verify-credentials URL without sending it. post
 * passes that header and the provider URL to the host in a multipart POST. Subclasses supply only
 * the target URL and the response parsing. The image always goes in the "media" field, and the
 * message is added only when one is given.
 */
package jp.ne.calmebex.twipple.tweet.media;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.HttpClient;
import twitter4j.HttpClientFactory;
import twitter4j.HttpParameter;
import twitter4j.HttpRequest;
import twitter4j.HttpResponse;
import twitter4j.RequestMethod;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;

/**
 * OAuth Echoで画像をmultipart POSTする写真サービス共通の処理。
 * サービスはX-Verify-Credentials-Authorizationヘッダでverify_credentialsを呼び、投稿者を確認する。
 * フィールドは画像"media"、APIキー"key"、本文"message"(あれば)。
 */
abstract class OAuthEchoUpload implements ImageUpload {

	static final String VERIFY_CREDENTIALS_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";

	private final Configuration conf;

	OAuthEchoUpload(Configuration conf) {
		this.conf = conf;
	}

	/** アップロード先URL */
	abstract String getUploadUrl();

	/** 応答から画像ページのURLを取り出す */
	abstract String parseResponse(HttpResponse response) throws TwitterException;

	/**
	 * The four overloads differ only in whether the image comes from a stream with a name or from
	 * a file, and whether a message is included.
	 */
	public String upload(String fileName, InputStream inputStream) throws TwitterException {
		return post(new HttpParameter("media", fileName, inputStream), null);
	}

	public String upload(File file) throws TwitterException {
		return post(new HttpParameter("media", file), null);
	}

	public String upload(String fileName, InputStream inputStream, String message) throws TwitterException {
		return post(new HttpParameter("media", fileName, inputStream), message);
	}

	public String upload(File file, String message) throws TwitterException {
		return post(new HttpParameter("media", file), message);
	}

	private String post(HttpParameter media, String message) throws TwitterException {
		// The access token comes from the Configuration, so it must be set there before uploading.
		OAuthAuthorization oauth = new OAuthAuthorization(conf);
		oauth.setOAuthAccessToken(new AccessToken(conf.getOAuthAccessToken(), conf.getOAuthAccessTokenSecret()));
		// This request is only signed, never sent. The host uses the signed header to call
		// verify_credentials itself.
		String echo = oauth.getAuthorizationHeader(
				new HttpRequest(RequestMethod.GET, VERIFY_CREDENTIALS_URL, null, oauth, null));

		List<HttpParameter> params = new ArrayList<HttpParameter>();
		params.add(media);
		params.add(new HttpParameter("key", conf.getMediaProviderAPIKey()));
		// A null message leaves the field out entirely rather than sending it empty.
		if (message != null) {
			params.add(new HttpParameter("message", message));
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Auth-Service-Provider", VERIFY_CREDENTIALS_URL);
		headers.put("X-Verify-Credentials-Authorization", echo);

		HttpClient client = HttpClientFactory.getInstance(conf.getHttpClientConfiguration());
		HttpResponse response = client.request(new HttpRequest(RequestMethod.POST, getUploadUrl(),
				params.toArray(new HttpParameter[params.size()]), null, headers));
		// Any status other than 200 throws, including other 2xx codes, so parseResponse sees only
		// 200 responses.
		if (response.getStatusCode() != 200) {
			throw new TwitterException("Upload failed with status " + response.getStatusCode());
		}
		return parseResponse(response);
	}
}

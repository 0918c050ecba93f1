/*
 * Maps the app's media provider choice to an ImageUpload that shares one Configuration. TWIPPLE is
 * wrapped around the library's own uploader. The YFROG and TWITPIC uploaders come from this
 * package.
 */
package jp.ne.calmebex.twipple.tweet.media;

import twitter4j.conf.Configuration;

/**
 * 画像アップロード先ごとのImageUploadを作る。
 * TWIPPLEはtwitter4j-media-supportのアップローダをそのまま使い、YFROGとTWITPICはこのパッケージの実装を使う。
 * 認証にはConfigurationのOAuthアクセストークン(OAuth Echo)とメディアプロバイダのAPIキーを使う。
 */
public class ImageUploadFactory {

	private final Configuration conf;

	public ImageUploadFactory(Configuration conf) {
		this.conf = conf;
	}

	/**
	 * @throws IllegalArgumentException 対応していないプロバイダの場合
	 */
	public ImageUpload getInstance(MediaProvider mediaProvider) {
		switch (mediaProvider) {
		case TWIPPLE:
			return new TwitterMediaSupportUpload(new twitter4j.media.ImageUploadFactory(conf)
					.getInstance(twitter4j.media.MediaProvider.TWIPPLE));
		case YFROG:
			return new YFrogUpload(conf);
		case TWITPIC:
			return new TwitpicUpload(conf);
		default:
			// Any other provider value fails here instead of returning null.
			throw new IllegalArgumentException("Unsupported media provider:" + mediaProvider);
		}
	}
}

/*
 * Adapts a twitter4j media-support uploader to this package's ImageUpload interface. Each of the
 * four upload overloads passes its arguments unchanged to the wrapped uploader, returns its result
 * and lets any TwitterException through.
 */
package jp.ne.calmebex.twipple.tweet.media;

import java.io.File;
import java.io.InputStream;

import twitter4j.TwitterException;

/**
 * twitter4j-media-supportのアップローダをこのパッケージのImageUploadとして使うためのラッパー。
 */
class TwitterMediaSupportUpload implements ImageUpload {

	/**
	 * Set once in the constructor and used by every call, so a null here fails on the first
	 * upload.
	 */
	private final twitter4j.media.ImageUpload upload;

	TwitterMediaSupportUpload(twitter4j.media.ImageUpload upload) {
		this.upload = upload;
	}

	public String upload(String fileName, InputStream inputStream) throws TwitterException {
		return upload.upload(fileName, inputStream);
	}

	public String upload(File file) throws TwitterException {
		return upload.upload(file);
	}

	public String upload(String fileName, InputStream inputStream, String message) throws TwitterException {
		return upload.upload(fileName, inputStream, message);
	}

	public String upload(File file, String message) throws TwitterException {
		return upload.upload(file, message);
	}
}

/*
 * Contract for image uploads. An image can be given as a File or as a stream plus file name, each
 * with an optional access token. Each call returns a String, and failures are reported as
 * TwitterException.
 */
package jp.ne.calmebex.twipple.tweet.media;

import java.io.File;
import java.io.InputStream;

import twitter4j.TwitterException;

public interface ImageUpload {
	String upload( String fileName, InputStream inputStream ) throws TwitterException;
	String upload( File file ) throws TwitterException;
	String upload( String fileName, InputStream inputStream, String accessToken) throws TwitterException;
	String upload( File file, String accessToken ) throws TwitterException;
}

/*
 * Posts the user's text to Twitter and optionally to Facebook, sends direct messages, and deletes
 * photo files after upload. tweet and directMesasge both first call getTweetLengthShortenUrl,
 * which counts each http or https URL as a fixed 22 or 23 characters, and stop when the remaining
 * count is negative. tweet also records the text's hashtags through Dao before posting.
 * tweetToFacebook takes the TweetPostResultTw from an earlier tweet and builds a feed post from
 * its first media entity, or else from the first image link in the text. It then reports both
 * services' outcomes to a TweetPostActivity using ResultTw and ResultFb values.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.Activity;
import android.content.Context;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.json.JSONObject;

import twitter4j.GeoLocation;
import twitter4j.MediaEntity;
import twitter4j.TwitterException;

/**
 * ツイート投稿ユーティリティクラス
 */
public class TweetPostUtil {

    /** つぶやく文字最大数 */
    public static final int TWEET_TEXT_MAX_COUNT = 140;

    /**
     * ツイート中のハッシュタグを履歴に登録
     * 
     * @param context
     * @param tweetText
     */
    public static void registHashTag(Context context, String tweetText) {
        // Group 3 of each match of the two TwippleUtils patterns is taken as the tag text; both
        // passes add to one list, with REGEX_HASH_EN matches first, in the order they are found.
        Matcher enMatcher = TwippleUtils.REGEX_HASH_EN.matcher(tweetText);
        List<String> hashTags = new ArrayList<String>();
        while (enMatcher.find()) {
            hashTags.add(enMatcher.group(3));
        }

        Matcher jaMatcher = TwippleUtils.REGEX_HASH_JA.matcher(tweetText);
        while (jaMatcher.find()) {
            hashTags.add(jaMatcher.group(3));
        }
        MyLog.i("Twipple", "hashTags:" + hashTags);

        Dao dao = Dao.getInstance(context);

        // The whole list, in find order, goes to the history in one call.
        dao.insertHashTagHistory(hashTags);
    }

    /**
     * Uploads a local file through TwitterHelper and returns the URL it gives back; returns null
     * when uploadingFile is null or the upload throws a TwitterException, so callers must check
     * for null.
     */
    public static String uploadPhoto(Context context, String uploadingFile, String tweetText) {
        MyLog.d("Twipple", "uploadPhoto:" + uploadingFile);

        String url = null;
        if (uploadingFile != null) {
            MyLog.d("Twipple", "upload file path:" + uploadingFile);

            try {
                url = TwitterHelper.getInstance().uploadMedia(context, uploadingFile, tweetText); 
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * ツイート
     * 
     * @param contentText
     * @return
     */
    public static TweetPostResultTw tweet(Context context, String contentText, long inReplyToId, boolean use_ssl,
                                 GeoLocation location, List<String> imageUrlList) {
            TweetPostResultTw result = null;
            // A negative remaining count means the text is over TWEET_TEXT_MAX_COUNT, so no
            // request is sent and FAILURE_LIMIT is returned.
            int length = getTweetLengthShortenUrl(contentText);    // 文字数制限を超えているかの判定
            if (length < 0) {
            	result = new TweetPostResultTw(ResultTw.FAILURE_LIMIT);
            }
            else {
                // Hashtags are saved before the post is attempted, so they stay in history even if
                // updateStatus then fails.
                registHashTag(context, contentText);
                result = TwitterHelper.getInstance().updateStatus(context, contentText, inReplyToId, !use_ssl, location, imageUrlList);
            }
            
            return result;
    }

    /**
     * Facebookへのポスト
     * 
     * @param contentText
     */
    public static void tweetToFacebook(final Activity activity, Session session, final TweetPostResultTw twitterResult, String contentText) {
    	// executeAndWait at the end blocks the calling thread until Facebook answers and the
    	// callback has run.
    	MyLog.d("Twipple", "post to facebook. text:" + contentText);
        Map<String,String> map = new HashMap<String, String>();
        MediaEntity[] media =  twitterResult.getTwitterMediaEntity();
        // When the Twitter post carried media, its first entity supplies the picture and link and
        // its display URL is appended to the message; description is set to a single space.
        if (media != null && media.length > 0) {
        	map.put("message", contentText + " " + TwippleUtils.getDisplayUrlString(media[0]));
            map.put("picture", media[0].getMediaURL().toString());
            map.put("link", media[0].getDisplayURL());
            map.put("description", " ");
        } else {
            map.put("message", contentText);
            // Without Twitter media, image links are pulled from the text; the loop stores the
            // first entry and the match flag then stops it, so only the first element is used.
            List<TweetBean.Media> list = TimelineUtil.getImageLinkAndOriginalUrl(contentText, TimelineUtil.ThumbnailSize.NORMAL);
            if (list.size() > 0) {
            	// 先頭の画像のみ使用する
            	boolean match = true;
            	for(TweetBean.Media tl : list) {
	            	if(!match) break;
	                map.put("picture", tl.mediaUrl);
	                map.put("link", tl.displayUrl);
	                map.put("description", " ");
	         	    MyLog.d("Twipple", "picture:" + tl.mediaUrl + " link:" + tl.displayUrl);
	         	    match = false;
            	}
            }
        }
        

        // The map becomes the Graph API request body: message always, and picture, link and
        // description only when an image was found.
        JSONObject jsonObject = new JSONObject(map);
        GraphObject graphObj = GraphObject.Factory.create(jsonObject);

        Request request = Request.newPostRequest(session, "me/feed", graphObj, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // Only a TweetPostActivity receives the outcome; for any other Activity it is
                // dropped. Both branches carry the original Twitter result so the activity can
                // report both services together.
                if (response.getError() == null) {
                    // ポスト完了のメッセージをActivityに送信
                    if (activity instanceof TweetPostActivity) {
                        ((TweetPostActivity) activity).sendMessageTweetPosted(new TweetPostResult(twitterResult, ResultFb.SUCCESS));	
                    }
                }
                else {
                    // twitterの成否の情報と、facebookの成否の情報をActivityに送信
                    if (activity instanceof TweetPostActivity) {
                    	if(activity instanceof TweetPostActivity) {
                    		((TweetPostActivity) activity).sendMessageTweetPosted(new TweetPostResult(twitterResult, ResultFb.FAILURE));
                    		((TweetPostActivity) activity).sendToast(activity.getString(R.string.option_cooperation_service_facebook_error));
                    	}
                    }
                }
            }
        });
        request.executeAndWait();
    }
    
    /**
     * DirectMessage送信
     * 
     * @param contentText
     * @return
     */
    public static boolean directMesasge(Context context, String dmTo, String contentText) {
        // Same length check as tweet: over-limit text is not sent and false is returned.
        int length = getTweetLengthShortenUrl(contentText);
        boolean success = false;
        if (length < 0) {
            // 送信しない
        }
        else {
            try {
                // success turns true only when sendDirectMessage returns without throwing; a
                // TwitterException leaves it false.
                TwitterHelper.getInstance().getTwitter(context).sendDirectMessage(dmTo, contentText);
                success = true;
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * アップロード済のイメージファイルを削除
     * 
     * @param photoFileList
     */
    public static void deleteUploadedImageFile(List<String> photoFileList) {

        // A null or empty list is a no-op.
        if (photoFileList == null || photoFileList.size() == 0) {
            return;
        }

        for (String filepath : photoFileList) {
            MyLog.d("Twipple", "deleteUploadedImageFile:" + filepath);
            File file = new File(filepath);
            // The boolean from delete is not checked, so a file that cannot be removed is skipped
            // silently.
            file.delete();
        }

    }

    /** URL判定用Pattern　http限定 */
    public static final Pattern webPatternHttp = Pattern.compile("(http|ftp)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+\u2026?)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

    /** URL判定用Pattern https限定 */
    public static final Pattern webPatternHttps = Pattern.compile("(https|ftp)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+\u2026?)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

    /**
     * The same expressions as the two compiled patterns above, as plain strings without the flags.
     */
    public static final String webPatternHttpStr = "(http|ftp)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+\u2026?)";
    public static final String webPatternHttpsStr = "(https|ftp)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+\u2026?)";
    
    
    /** URL判定用　pattern */
    private static final int PATTERN = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE;

    /**
     * 文字数制限を超えているかの判定
     * @param text
     * @return 残り文字数
     */
	public static int getTweetLengthShortenUrl(String text) {
	    int orgLength = text.length();
	    int additionalLength = 0;
	    int urMatchHttps = 0;
	    int urMatchHttp = 0;
	    int urlLengthHttps = 0;
	    int urlLengthHttp = 0;

	    // URL部分を判定
	    Matcher matcherHttp = TweetPostUtil.webPatternHttp.matcher(text);
	    // webPatternHttp needs ':' right after "http", so it does not match https URLs; these two
	    // loops count http and https matches separately.
	    while (matcherHttp.find()) {
	        urlLengthHttp += matcherHttp.group().length();
	        urMatchHttp++;
	    }
	    Matcher matcherHttps = TweetPostUtil.webPatternHttps.matcher(text);
	    while (matcherHttps.find()) {
	        urlLengthHttps += matcherHttps.group().length();
	        urMatchHttps++;
	    }
	    int urlLength = urlLengthHttp + urlLengthHttps;

	    // 140 - (テキストのURL以外の文字数 + httpsのカウント * 23 + urlのカウント * 22)
	    orgLength -= urlLength;
	    additionalLength += urMatchHttp * 22 + urMatchHttps * 23;

	    // A negative result means the text is over the limit; callers test for a value below zero.
	    int ret = TWEET_TEXT_MAX_COUNT - (orgLength + additionalLength);
	    return ret;
	}

    /**
     * ツイート投稿結果を表すenum
     */
    public enum ResultTw {
        /** 失敗 */
        FAILURE,
        /** DAB */
        FAILURE_DAB,
        /** 文字数オーバー */
        FAILURE_LIMIT,
        /** 成功 */
        SUCCESS,
        
        /** postしない */
        NO_POST,
    }

    /**
     * Outcome of the Facebook post, paired with a TweetPostResultTw inside TweetPostResult when
     * reported to TweetPostActivity.
     */
    public enum ResultFb {
        /** 失敗 */
        FAILURE,
        /** 成功 */
        SUCCESS,
        
        /** postしない */
        NO_POST,
    }

}

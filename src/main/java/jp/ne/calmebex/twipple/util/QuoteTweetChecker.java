/*
 * Finds the first URL in a tweet's text that points to a tweet status, either directly or after
 * one redirect, and parses it into an RTInfo. setRTFrame tests each URL against RT_PATTERN and
 * falls back to getLocation. getLocation does network I/O, so callers run it from
 * AsyncTask.doInBackground.
 */
package jp.ne.calmebex.twipple.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.TweetBean;

import twitter4j.Status;

public class QuoteTweetChecker {

	private static final String REGEX = "((https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])";
	private static final Pattern PATTERN = Pattern.compile(REGEX);
	/**
	 * The optional /photo/N or /video/N suffix is kept in the match so getRTStatus can pick out
	 * media links.
	 */
	private static final String RT_LINK_REGEX = "(https://twitter.com/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]/status/[0-9]+)(/(photo|video)/[0-9]+)?";
	private static final Pattern RT_PATTERN = Pattern.compile(RT_LINK_REGEX);

	/* 引用RTかどうかを判定 */
	public static RTInfo getRTStatus(String text, String screenName){
		RTInfo rtInfo = setRTFrame(text);
		if (rtInfo != null){
			// For a raw URL ending in /user/status/123, the split segments end with user, status,
			// 123: the third from last becomes screenName and 123 becomes statusId. When the
			// second from last is photo or video, statusId is set to -1, and callers then skip the
			// lookup.
			String[] strs = rtInfo.rawUrl.split("/");
			if (strs.length > 3){
				rtInfo.screenName = strs[strs.length - 3];
				if("photo".equals(strs[strs.length - 2] )){
					rtInfo.statusId = -1;
					return rtInfo;
				}
				else if("video".equals(strs[strs.length - 2] )){
					rtInfo.statusId = -1;
					return rtInfo;
				}
			}	
			rtInfo.statusId = Long.valueOf(rtInfo.rawUrl.substring(rtInfo.rawUrl.lastIndexOf("/") + 1, rtInfo.rawUrl.length()));
			return rtInfo;
		}else{
			return null;
		}
	}
	
	public static RTInfo setRTFrame(String text){
		RTInfo RTInfo = null;
		Matcher matcher = PATTERN.matcher(text);
		while(matcher.find()){
			Matcher m = RT_PATTERN.matcher(matcher.group());
			if (m.find()){
				RTInfo = new RTInfo();
				RTInfo.displayUrl = m.group();
				RTInfo.rawUrl = m.group();
				break;
			}else{
				String url = getLocation(matcher.group());
				if (url != null){
					m = RT_PATTERN.matcher(url);
					if (m.find()){
						RTInfo = new RTInfo();
						// displayUrl keeps the link as written in the text, while rawUrl holds the
						// status URL taken from the redirect.
						RTInfo.displayUrl = matcher.group();
						RTInfo.rawUrl = m.group();
						break;
					}
				}
			}
		}
		return RTInfo;
	}
	
	public static String getLocation(String str) {
		try {
	    URL url = new URL(str);
	    HttpURLConnection con = (HttpURLConnection)url.openConnection();
	    // Redirects are not followed, so only the first response's Location header is returned; a
	    // response without one yields null.
	    con.setInstanceFollowRedirects(false);
	    String str2 = con.getHeaderField("Location");
	    con.disconnect();
	    if (str2 != null) {
	    	return str2;
	    }
	    } catch (MalformedURLException mue) {
	    	Log.e("QuoteTweetChecker", "MalformedURLException");
	    } catch (IOException ioe) {
	    	Log.e("QuoteTweetChecker", "IOException");
	    }
	   return null;
	}
	
	public static class RTInfo{
		public String displayUrl;
		public String rawUrl;
		public long statusId;
		public TweetBean bean;
		public Status status;
		public String screenName;
		public boolean isProtectedRT;
	}
	
}

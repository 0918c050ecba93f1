/*
 * Shared constants for the news screens: feed URLs built on one base path, a Bundle key and marker
 * values.
 */
package jp.ne.calmebex.twipple.news;

public interface NewsDefine {
	
	String BASE_URL = "http://news.example/json/twipple/topics/";
	String TOP_URL = BASE_URL + "top.json";
	String TREND_URL = BASE_URL + "trend.json";
	String DOMESTIC_URL = BASE_URL + "domestic.json";
	String INTERNATIONAL_URL = BASE_URL + "international.json";
	String ENTERTAIN_URL = BASE_URL + "entertainment.json";
	String SPORT_URL = BASE_URL + "sports.json";
	String ECONOMY_URL = BASE_URL + "economy.json";
	String IT_URL = BASE_URL + "it.json";
	/**
	 * NewsListFragment compares resource ids from CommonUtil.getResouceIdFromName against this to
	 * detect a missing icon.
	 */
	int UNKOWN_VALUE = -1;
	String KEY_URL = "key_url";
	String PRE_EMOTION_NAME = "kimochi";
}

/*
 * Contract for timeline screens: fetching new tweets, refreshing the cursor, a running-update
 * flag, the rate limit and the last update time.
 */
package jp.ne.calmebex.twipple.timeline;

import java.util.Date;

import twitter4j.RateLimitStatus;

public interface TimelineInterface {
	void getNewTweet();
	void updateCursor();
	boolean getThreadExecutingStatus();
	void setThreadExecutingStatus(boolean flg);
	RateLimitStatus getRateLimitStatus();
	Date getLastUpdateDate();
	void setLastUpdateDate(Date date);
}

/*
 * Holds one ranked tweet as built by TrendTweetFragment.parse: a 1-based rank, the screen name,
 * profile image URL, unescaped text and numeric tweet ID. All fields are set once in the
 * constructor and only read through getters. It is Serializable with a fixed serialVersionUID.
 */
package jp.ne.calmebex.twipple.trend;

import java.io.Serializable;

public class TrendTweet implements Serializable {
	private static final long serialVersionUID = 1L;
	private int rank ;
	private String userName ;
	private String userProfileImageUrl ;
	private String tweetText ;
	private long tweetId ;
	
	public TrendTweet(int rank, String userName, String userProfileImageUrl, String tweetText, long tweetId){
		this.rank = rank ;
		this.userName = userName ;
		this.userProfileImageUrl = userProfileImageUrl ;
		this.tweetText = tweetText ;
		this.tweetId = tweetId ;
	}
	
	public int getRank(){
		return this.rank ;
	}
	
	public String getUserName(){
		return this.userName ;
	}
	
	public String getUserProfileImageUrl(){
		return this.userProfileImageUrl ;
	}
	
	public String getTweetText(){
		return this.tweetText ;
	}
	
	public long getTweetId() {
		return this.tweetId ;
	}
}

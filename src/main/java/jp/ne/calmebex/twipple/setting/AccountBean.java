/*
 * Holds one account's id, screen name, token pair, icon URL, OAuth flag and consumer key pair, set
 * once through the full constructor and read through getters, and flattens them into a string map.
 * No setters exist, so an instance made with the empty constructor keeps null strings and false.
 */
package jp.ne.calmebex.twipple.setting;

import java.util.HashMap;
import java.util.Map;

public class AccountBean {
	private String id;

	private String screenName;

	private String token;

	private String token_secret;

	private String iconUrl;
	
	private boolean isOAuth;

	private String consumerKey;

	private String consumerSecretKey;

	public AccountBean() {
		super();
	}

	public AccountBean(String user_id, String screen_name, String token, String token_secret, String url, boolean isOAuth,
			String consumerKey, String consumerSecretKey) {
		super();
		this.id = user_id;
		this.screenName = screen_name;
		this.token = token;
		this.token_secret = token_secret;
		this.iconUrl = url;
		this.isOAuth = isOAuth;
		this.consumerKey = consumerKey;
		this.consumerSecretKey = consumerSecretKey;
	}

	public String getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getToken() {
		return token;
	}

	public String getToken_secret() {
		return token_secret;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isOAuth() {
		return isOAuth;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecretKey() {
		return consumerSecretKey;
	}

	/**
	 * Returns a fresh map with eight entries on each call; null fields become null values, which
	 * HashMap permits.
	 */
	public Map<String, String> getMap() {
		Map<String, String> ret = new HashMap<String, String>();
		ret.put("id", this.id);
		ret.put("screenName", this.screenName);
		ret.put("token", this.token);
		ret.put("token_secret", this.token_secret);
		ret.put("iconUrl", this.iconUrl);
		// The flag is stored under OAuth as the text true or false, and the consumer secret below
		// goes under consumerKeySecret, so map keys do not all match the field names.
		ret.put("OAuth", String.valueOf(this.isOAuth));
		ret.put("consumerKey", this.consumerKey);
		ret.put("consumerKeySecret", this.consumerSecretKey);

		return ret;

	}

}

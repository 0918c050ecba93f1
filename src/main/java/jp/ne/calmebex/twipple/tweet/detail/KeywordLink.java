/*
 * Holds one keyword link entry: an id used for ordering, the string to search for, a target URL, a
 * browser mode number, an optional contents URL and a WebView height. It is Serializable so
 * KeywordUtil can write the sorted list to a cache file and read it back. Fields are set only in
 * the constructor and read through package-private getters.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import java.io.Serializable;

class KeywordLink implements Serializable{

	private int id;
	private String searchString = "";
	private String url = "";
	private int browser = 0;
	/**
	 * Empty when the source JSON had no contents_url; webviewHeight is likewise 0 when
	 * webview_height was absent.
	 */
	private String contentsUrl = "";
	private int webviewHeight = 0;
	
	KeywordLink(int id, String searchString, String url, int browser, String contentsUrl, int webviewHeight) {
		this.id = id;
		this.searchString = searchString;
		this.url = url;
		this.browser = browser;
		this.contentsUrl = contentsUrl;
		this.webviewHeight = webviewHeight;
	}
	
	int getId() {
		return this.id;
	}

	String getSearchString() {
		return this.searchString;
	}

	String getUrl() {
		return this.url;
	}

    int getBrowser() {
        return this.browser;
    }

    String getContentsUrl() {
        return this.contentsUrl;
    }
    
	int getWebviewHeight() {
		return this.webviewHeight;
	}

}

/*
 * Keeps a cached, id-sorted list of KeywordLink entries and builds URLs from them.
 * saveKeywordLinks downloads a JSON array from the URL held in the keyword_link_json_url resource,
 * converts each element and serializes the whole ArrayList to a file. That file's path joins the
 * cache directory and KEYWORD_FILE_NAME; readKeywordLinks deserializes it and deleteKeywordLinks
 * removes it, so all three must build the path the same way. replaceUrlParameters fills a link's
 * URL template with the keyword and the current text and background colors.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import jp.ne.calmebex.twipple.JSONReader;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.setting.SettingReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordUtil {

	public static final String KEYWORD_FILE_NAME = "keyword.dat";
	
	public static void saveKeywordLinks(Context context) {
		
		
		try {
			JSONReader jsonReader = new JSONReader();
			String jsonResult = jsonReader.read(context, context.getResources().getString(R.string.keyword_link_json_url));
			JSONArray top = new JSONArray(jsonResult);
			ArrayList<KeywordLink> keywordLinks = new ArrayList<KeywordLink>();
			for (int i = 0; i < top.length(); i++) {
				JSONObject entry = top.getJSONObject(i);
				// id, search_string, url and browser are required: a missing one makes getInt or
				// getString throw, the catch below logs it, and the earlier cache file, if any, is
				// left as it was.
				int id = entry.getInt("id");
				String searchString = entry.getString("search_string");
				String url = entry.getString("url");
				int browser = entry.getInt("browser");
				String contentsUrl = "";
				if (entry.has("contents_url")) {
				    contentsUrl = entry.getString("contents_url");
				}
				int height = 0;
				if (entry.has("webview_height")) {
					height = entry.getInt("webview_height");
				}
				keywordLinks.add(new KeywordLink(id, searchString, url, browser, contentsUrl, height));
			}
			// Sorted by ascending id before saving, so readers get the list in id order.
			Collections.sort(keywordLinks, new KeywordLinkComparator());
			
			String fileName = context.getCacheDir() + KEYWORD_FILE_NAME;

			FileOutputStream fileOut = new FileOutputStream(fileName);
			ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(keywordLinks);
			objectOut.close();
		} catch (Exception e) {
			// Any failure, whether network, JSON or I/O, is only logged; String.valueOf turns a
			// null message into "null" for Log.e.
			Log.e(context.getClass().getSimpleName(), String.valueOf(e.getMessage()));
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<KeywordLink> readKeywordLinks(Context context) {
		// Returns null when the file is absent, cannot be read or deserialized, or holds a null
		// object; callers must handle null.
		ArrayList<KeywordLink> keywordLinks = null;

		try {
			String fileName = context.getCacheDir() + KEYWORD_FILE_NAME;

			File targetFile = new File(fileName);
			if (targetFile.exists()) {
				FileInputStream fileIn = new FileInputStream(fileName);
				try {
					ObjectInputStream objectIn = new ObjectInputStream(fileIn);
					keywordLinks = (ArrayList<KeywordLink>)objectIn.readObject();
					if( keywordLinks == null ){
						// A file that deserializes to null is deleted, so the next call finds no
						// file.
						targetFile.delete();
					}
				} finally {
					// The stream is closed in finally even when readObject throws.
					fileIn.close();
				}
			}
		} catch (IOException e) {
			if (e != null && e.getMessage() != null) {
				Log.e(context.getClass().getSimpleName(), e.getMessage());
			}
		} catch (ClassNotFoundException e) {
			if (e != null && e.getMessage() != null) {
				Log.e(context.getClass().getSimpleName(), e.getMessage());
			}
		}

		return keywordLinks;
	}

	public static void deleteKeywordLinks(Context context) {
		String fileName = context.getCacheDir() + KeywordUtil.KEYWORD_FILE_NAME;

		File targetFile = new File(fileName);
		if (targetFile.exists()) {
			targetFile.delete();
		}
	}
	
	/**
	 * Replaces [query] with the UTF-8 URL-encoded keyword and [fgcolor] and [bgcolor] with hex
	 * colors. Example: keyword "a b" becomes "a+b"; a color 0xFF336699 gives "ff336699", and
	 * substring(2) drops the alpha pair to leave "336699". Returns "" if the encoding is
	 * unsupported.
	 */
	public static String replaceUrlParameters(Context context, String url, String keywordStr) {
		
	    String return_url = "";
        String search_string;
        try {
            search_string = URLEncoder.encode(keywordStr, "UTF-8");
            return_url = url.replace("[query]", search_string);
            int color = SettingReader.getInstance(context).getTextColor();
            String fgcolor = Integer.toHexString(color).substring(2);
            color = SettingReader.getInstance(context).getBackgroundColor();
            String bgcolor = Integer.toHexString(color).substring(2);
            return_url = return_url.replace("[fgcolor]", fgcolor);
            return_url = return_url.replace("[bgcolor]", bgcolor);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
	    return return_url;
	}
}

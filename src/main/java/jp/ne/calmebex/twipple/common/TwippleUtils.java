/*
 * Static helpers for an Android Twitter client. They cover URL extraction and bit.ly shortening,
 * hot-word lookup, theme, orientation and title-bar setup, a reversible XOR-plus-Base64 string
 * encoding, search-query quoting, version and date arithmetic, and a few preference-backed flags.
 * The shortening path shares static state: loadResouce fills the bitly credential fields and
 * ignoreShortenUrl, and shotenUrl reads them. getUrlIgnoreShortenUrl therefore calls loadResouce
 * before replaceUrl passes its output to shotenUrl. getHotWords stores its result in the static
 * hotwords field, so getHotWordsFromMemory returns null until that call has succeeded at least
 * once.
 */
package jp.ne.calmebex.twipple.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.search.HotKeyword;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.TimelineUserActivity;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.UpdateTimelineTask;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.tweet.TweetFriendsListActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.twitter.TwitterListBean;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.SavedSearch;
import twitter4j.Trend;
import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.UserList;

/**
 * Twipple汎用
 */
public class TwippleUtils {
    /**
     * TweetButtonType
     * @brief TweetButtonType
     */
    public static enum TweeeButtonType {
        TWEETBUTTON_TWEET,
        TWEETBUTTON_DM_OR_TWEET,
        TWEETBUTTON_REPLY_DM,
        TWEETBUTTON_SEARCH_TAG,
        TWEETBUTTON_NONE
    }

    /**
     * TWIPPLE_THEME定数
     * @brief TWIPPLE_THEME定数
     */
    public static enum TwippleTheme {
        DARK,
        LIGHT,
    }

    /** bitlyユーザ */
    private static String bitlyUser;
    /** bitlyAPIキー */
    private static String bitlyApiKey;
    /** bitlyAPIURL */
    private static String bitlyApiUrl;
    /** bitly短縮除外 */
    private static String[] ignoreShortenUrl;
    /** 暗号化キー */
    private static final String ENC_KEY = "q1[w2^@e3p0-r4o0t5i8yu7u8Q!{|WW~`E#R$I)R%";
    /**
     * Charset name given to URLEncoder and URLDecoder; charset lookup ignores case, so this
     * resolves to UTF-8.
     */
    private static final String URL_ENC = "utf8";
    /**
     * Folder name used only by getTempDirectoryPath; it is a different string from the "Twipple"
     * folder that getSDcardTwippleDir and createNomedia use.
     */
    private static final String TMPDIR_NAME = "twipple";
    /** URL正規表現パターン */
    private static final Pattern pattern = Pattern.compile("((http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+\\$@,\\|]+)", Pattern.CASE_INSENSITIVE);
    
    /** 英語ハッシュタグパターン*/ 
    public static final Pattern REGEX_HASH_EN = Pattern.compile(
            "([^a-zA-Z0-9\\&\\/]|^)(#|\uFF03)(\\w+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
    /** 日本語ハッシュタグパターン */
    public static final Pattern REGEX_HASH_JA = Pattern.compile(
            "([^a-zA-Z0-9\\&\\/]|^)(#|\uFF03)([^a-zA-Z0-9_@# ]+_)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
    
    /**
     * Endpoint for the Japanese ranking feed; getJapaneseHotWords expects a JSON object with a
     * "rankingList" array whose elements carry a "word" string.
     */
    private static final String hotWordUrl = "http://ranking.example/data/ranking/recent.json";
    /**
     * Last result of getHotWords. It is null before the first call and is overwritten with null
     * whenever a fetch fails.
     */
    private static List<SavedSearch> hotwords;

    /**
     * au判定<br>
     * マーケットIDでAUの場合にtrue<br>
     * 
     * @param context
     * @return { true:AU }
     */
    public final static boolean isAu(Context context) {
        // The resource string must be exactly "true"; equals is case-sensitive, so "TRUE" or any
        // other value gives false.
        return context.getString(R.string.au_market).equals("true");
    }
    
    /**
     * amazon判定<br>
     * マーケットIDでamazonの場合にtrue<br>
     * 
     * @param context
     * @return { true:amazon }
     */
    public final static boolean isAmazon(Context context) {
        // Same exact, case-sensitive "true" check as isAu, applied to a different resource string.
        return context.getString(R.string.amazon_market).equals("true");
    }
    
    /**
     * 広告非表示判定
     * 
     * @param activity
     * @return true:広告非表示
     */
    public static boolean isAdBlock(Activity activity) {
        // Starts as true so that the pro package returns true without any preference being read.
        boolean isExec = true;
        if(!isPro(activity)) {
            // Rewardで削除されている場合
            SharedPreferences sp = activity.getSharedPreferences("updatemessage", Context.MODE_PRIVATE);
            // The reward end time is stored as "yyyyMMddHHmmss" in the "updatemessage"
            // preferences; the empty default skips parsing entirely.
            String endDate = sp.getString("info_reward_ad_block_enddate", "");
            try {
                if(endDate.length() != 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = sdf.parse(endDate);
                    Date now = new Date();
                    // While the reward end time is still in the future, ads are hidden on every
                    // activity, and the per-activity checks below are skipped.
                    if(date.compareTo(now) > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // A malformed end time is only printed, and the decision then falls through to the
                // per-activity checks.
                e.printStackTrace();
            }
            
            // Only the home timeline can hide ads through these preferences; every other activity
            // gets false, which means ads are shown there.
            if(activity instanceof TimelineHomeActivity) { // HOME
                int isDisplay = sp.getInt("display_home_ad", 0);
                if(isDisplay == 0) { // 非表示
                    isExec = true;
                } else { // 表示
                    // 有効OSバージョンをチェック
                    int min_version = sp.getInt("platform_version", 1);
                    if(Build.VERSION.SDK_INT >= min_version) {
                        isExec = false;
                    } else {
                        isExec = true;
                    }
                }
            } else {
                isExec = false;
            }
        }
        return isExec;
    }
    
    /**
     * リソースのロード
     * 
     * @param c {Context}
     * @note bitlyキーを読み取る<br />
     *       ユーザ設定がない場合はリソースから読み取る<br>
     */
    public static void loadResouce(Context c) {
        // Rebuilds all bitly fields on each call, so they follow the current settings. shotenUrl
        // depends on bitlyApiUrl having been set here first.
        Resources res = c.getResources();

        // SettingReaderから情報を取得
        SettingReader sr = SettingReader.getInstance(c);
        bitlyUser = sr.getBitlyUser();
        // A user-configured login takes precedence; only in that case is the user's API key read,
        // otherwise both login and key come from resources.
        if(bitlyUser.length() > 0){
            MyLog.d("Twipple", "use user bitly key");
            bitlyApiKey = sr.getBitlyApiKey();
        }else{
            bitlyUser = getStringProperty(res, R.string.bitly_user);
            bitlyApiKey = getStringProperty(res, R.string.bitly_api_key);
        }
        // Prefixes of URLs that getUrlIgnoreShortenUrl leaves unshortened.
        ignoreShortenUrl = res.getStringArray(R.array.ignore_shorten_url);
        // Login and key are concatenated without encoding; shotenUrl appends the longUrl parameter
        // to this base.
        bitlyApiUrl = "http://api.bit.ly/shorten?version=2.0.1&login=" + bitlyUser + "&apiKey=" + bitlyApiKey;
    }

    private static String getStringProperty(Resources res, int key) {
        return res.getString(key);
    }
    /**
     * 文字列のダイジェストを取得する
     * 
     * @param res {Resources}
     * @param source {ダイジェスト化対象文字列}
     * @return ダイジェスト化文字
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String getStringDigest(Resources res, String source) throws NoSuchAlgorithmException, UnsupportedEncodingException{
        // "SHA" selects SHA-1 in standard providers, giving 20 bytes and therefore a 40-character
        // hex string. getBytes uses the platform default charset, so non-ASCII input hashes
        // differently under another default.
        MessageDigest md = MessageDigest.getInstance("SHA");
        byte[] dat = source.getBytes(); 
        md.update(dat);
        return byte2String( md.digest());
    }
    
    /**
     * バイト配列を文字列に変換します。
     * 
     * @param source {変換対象文字列}
     * @return 文字列に変換済み
     */
    private static String byte2String(byte[] source){
        // Turns each byte into exactly two lowercase hex digits, so the output is twice the input
        // length.
        StringBuilder sb = new StringBuilder();

        for(int i=0; i < source.length; i++){ 
            int d = source[i];
            // Java bytes are signed; adding 256 maps, for example, -1 to 255, which prints as
            // "ff".
            if ( d < 0 ) {
                d += 256;
            }
            // Pads single-digit values; 10 prints as "0a" rather than "a".
            if ( d < 16 ) {
                sb.append("0");
            }
            sb.append(Integer.toString(d,16));
        }
        return sb.toString();
    }
    
    /**
     * URL抽出処理(短縮URLは除外)
     * 
     * @param c {Context}
     * @param target {対象メッセージ}
     * @return List<String> {抽出URLリスト}　
     */
    public static List<String> getUrlIgnoreShortenUrl(Context c, String target){
        // Calls loadResouce on every invocation so that the ignore prefixes are current; as a side
        // effect this also refreshes the bitly fields used by shotenUrl.
        List<String> urlLists = new ArrayList<String>();

        // リソース読み込み
        loadResouce(c);

        // URL抽出
        Matcher m = pattern.matcher(target);
        while(m.find()){
            String url = m.group();
            boolean isIgnore = false;
            for(String s : ignoreShortenUrl){
                // Plain prefix match, so ignore entries must include the scheme to match anything.
                if(url.startsWith(s)){
                    isIgnore = true;
                    break;
                }
            }
            if(isIgnore == false) {
                try {
                    urlLists.add(URLEncoder.encode(url,URL_ENC));
                    MyLog.i("Twipple", "target url:"+ url);
                } catch (UnsupportedEncodingException e) {
                    MyLog.e("Twipple", e.getMessage());
                }
            }
        }
        return urlLists;
    }
    /**
     * Same extraction as getUrlIgnoreShortenUrl, but without the ignore filter and without
     * reloading resources, so it does not touch the bitly state.
     */
    public static List<String> getUrl(String target){
        List<String> urlLists = new ArrayList<String>();

        // URL抽出
        Matcher m = pattern.matcher(target);
        while(m.find()){
            String url = m.group();
            try {
                urlLists.add(URLEncoder.encode(url,URL_ENC));
                MyLog.i("Twipple", "target url:"+ url);
            } catch (UnsupportedEncodingException e) {
                MyLog.e("Twipple", e.getMessage());
            }
        }
        return urlLists;
    }
    
    /**
     * 短縮URL生成<br>
     * 
     * @param targetUrl {対象URL}
     * @return List<Map<String,String>>(longUrl:短縮前URL shortUrl:短縮後URL)
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String,String>> shotenUrl(List<String> targetUrl){
        // Makes one sequential HTTP GET per URL. A URL whose request or parsing throws is logged
        // and left out, so the returned list can be shorter than the input and contains only
        // successful pairs, in input order.
        List<Map<String,String>> mapList = new ArrayList<Map<String,String>>(targetUrl.size());
        InputStream is = null;
        BufferedReader br = null;
        DefaultHttpClient client = null;
        for(String url : targetUrl){
            try {

                // bit.ly API呼び出し
                StringBuilder sb = new StringBuilder(bitlyApiUrl);
                if(url.length() > 20){ sb.append("&longUrl="); sb.append(url); }
                MyLog.i("Twipple", "bit.ly API calling");
                client = new DefaultHttpClient();
                HttpUriRequest request = new HttpGet(sb.toString());
                HttpResponse response = client.execute(request);

                MyLog.i("Twipple", "bit.ly API called");

                // API結果変換
                is = response.getEntity().getContent();
                br = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder res = new StringBuilder();
                while((line = br.readLine()) != null)
                    res.append(line);
                JSONObject json = new JSONObject(res.toString());
                // The response is read as {"results": {<long URL>: {"shortUrl": ...}}}, keyed by
                // the unencoded URL; this is why the URL is decoded before the lookup.
                JSONObject ja = json.getJSONObject("results");
                Map<String,String> map = new HashMap<String, String>();
                // The one-argument decode uses the platform default charset rather than URL_ENC.
                url = URLDecoder.decode(url);
                JSONObject j = (JSONObject)ja.get(url);
                map.put("longUrl", url);
                String str = j.get("shortUrl").toString();
                map.put("shortUrl",str);
                mapList.add(map);
                MyLog.i("Twipple", "bit.ly " + str + " <= " + url);
            } catch (ClientProtocolException e) {
                MyLog.e("Twipple", e.getMessage());
            } catch (IOException e) {
                MyLog.e("Twipple", e.getMessage());
            } catch (JSONException e) {
                MyLog.e("Twipple", e.getMessage());
            } catch (IllegalStateException e) {
                MyLog.e("Twipple", e.getMessage());
            } finally {
                try {
                    if(br != null) {
                        br.close();
                    }
                    if(is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    MyLog.e("Twipple", e.getMessage());
                }
                client.getConnectionManager().shutdown(); 
            }
        }
        return mapList;
    }

    /**
     * URL変換
     */
    public static String replaceUrl(Context c, String source){
        // The extracted URLs come back encoded. shotenUrl returns decoded longUrl and shortUrl
        // pairs, and each long URL found in the text is replaced by its short form.
        List<String> urlLists = getUrlIgnoreShortenUrl(c, source);
        if(urlLists.size() != 0){
            String str;
            List<Map<String, String>> mapList = shotenUrl(urlLists);
            // The replacements work on a copy; source is reassigned only when at least one URL was
            // extracted.
            str = new String(source);
            for(Map<String, String> map : mapList){
                // Pattern.quote makes characters such as '.' and '?' in the URL match literally
                // instead of acting as regex syntax.
                Matcher m = Pattern.compile(Pattern.quote(map.get("longUrl"))).matcher(str);
                while(m.find()){
                    str = m.replaceAll(map.get("shortUrl"));
                }
            }
            source = str;
        }
        return source;
    }

    public static String replaceUrl(String source, List<String> urlEnc, List<String> urlDec) {
        String str = source;
        for (int i = 0; i < urlEnc.size(); i++) {
            if (i < urlDec.size()) {
                try {
                    str = str.replace(URLDecoder.decode(urlEnc.get(i), URL_ENC), URLDecoder.decode(urlDec.get(i), URL_ENC));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }
    
    /**
     * Rebuilds a clickable URL from the display text. The scheme is https only when the expanded
     * URL starts with lowercase "https"; a null expanded URL falls back to http.
     */
    public static String getDisplayUrlString(URLEntity urlEntity) {
        if(urlEntity.getExpandedURL() != null && urlEntity.getExpandedURL().startsWith("https")) {
            return new StringBuilder("https://").append(urlEntity.getDisplayURL()).toString();
        }
        return new StringBuilder("http://").append(urlEntity.getDisplayURL()).toString();
    }
    
    /**
     * Same scheme choice as the URLEntity overload, applied to a media entity.
     */
    public static String getDisplayUrlString(MediaEntity urlEntity) {
        if(urlEntity.getExpandedURL() != null && urlEntity.getExpandedURL().startsWith("https")) {
            return new StringBuilder("https://").append(urlEntity.getDisplayURL()).toString();
        }
        return new StringBuilder("http://").append(urlEntity.getDisplayURL()).toString();
    }
    /**
     * キャスト
     * 
     * @param src
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object src) {
        // Unchecked cast: nothing is verified here, so a wrong T surfaces as a ClassCastException
        // where the caller uses the result.
        return (T)src;
    }

    public static List<SavedSearch> getHotWords(Context c) {
        // Locale.equals needs an exact match: JAPANESE is "ja" with no country and JAPAN is ja_JP.
        // Any other Japanese variant takes the Twitter-trends path.
        if(Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN)) {
            // The static cache is replaced even when the fetch returns null, which discards any
            // earlier list.
            hotwords = getJapaneseHotWords();
        } else {
            hotwords = getEnglishHotWords(c);
        }
        return hotwords;
    }
    
    /**
     * Returns whatever getHotWords last stored, without any network access; this is null before
     * the first call or after a failed one.
     */
    public static List<SavedSearch> getHotWordsFromMemory() {
        return hotwords;
    }

    /**
     * Any exception turns the whole result into null rather than a partial list.
     */
    private static List<SavedSearch> getJapaneseHotWords() {
        List<SavedSearch> words = new ArrayList<SavedSearch>();
        InputStream is = null;
        BufferedReader br = null;
        DefaultHttpClient client = null;
        try {

            // ランキングAPI呼び出し
            client = new DefaultHttpClient();
            HttpUriRequest request = new HttpGet(hotWordUrl);
            HttpResponse response = client.execute(request);

            // API結果変換
            is = response.getEntity().getContent();
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder res = new StringBuilder();
            while ((line = br.readLine()) != null)
                res.append(line);
            JSONObject json = new JSONObject(res.toString());
            JSONArray arr = json.getJSONArray("rankingList");
            // Each ranking entry's "word" is wrapped in a HotKeyword so that it fits the
            // SavedSearch list type shared with getEnglishHotWords.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                HotKeyword keyword = new HotKeyword(j.getString("word"));
                words.add(keyword);
            }
        } catch (ClientProtocolException e) {
            words = null;
        } catch (IllegalStateException e) {
            words = null;
        } catch (IOException e) {
            words = null;
        } catch (JSONException e) {
            words = null;
        } catch (Exception e) {
            words = null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                client.getConnectionManager().shutdown();
            } catch (IOException e) {
            }
        }
        return words;
    }

    /**
     * Uses the client from TwitterHelper for the current account; a TwitterException yields null,
     * as in getJapaneseHotWords.
     */
    private static List<SavedSearch> getEnglishHotWords(Context c) {
        List<SavedSearch> words = new ArrayList<SavedSearch>();
        Twitter twitter = TwitterHelper.getInstance().getTwitter(c);
        try {
            // Place id 1 is the worldwide location in the Twitter trends API.
            Trends trends = twitter.getPlaceTrends(1);
            for (Trend trend : trends.getTrends()) {
                HotKeyword keyword = new HotKeyword(trend.getName());
                words.add(keyword);
            }
        } catch (TwitterException e) {
            MyLog.e("Twipple", e.getMessage());
            words = null;
        }
        return words;
    }

    /**
     * True only when an active network exists, is of mobile type and is connected; Wi-Fi or no
     * active network gives false.
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        return ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE) && info.isConnected());
     }

    /**
     * Android applies a theme only if setTheme runs before the activity's views are created, so
     * this must be called early in onCreate. The orientation preference is applied afterwards.
     */
    public static void setTheme(Activity activity) {
        SettingReader.BaseColor baseColor = ((MyApplication)activity.getApplication()).getBaseColor(activity);
        MyLog.d("Twipple", "setTheme theme=" + baseColor.toString());
        switch (baseColor) {
        case BASE_COLOR_WHITE:
            activity.setTheme(R.style.WhiteTheme);
            break;
        case BASE_COLOR_BLACK:
            activity.setTheme(R.style.BlackTheme);
            break;
        case BASE_COLOR_PINK:
            activity.setTheme(R.style.PinkTheme);
            break;
        case BASE_COLOR_BEIGE:
            activity.setTheme(R.style.BeigeTheme);
            break;
        case BASE_COLOR_BLUE:
            activity.setTheme(R.style.BlueTheme);
            break;
        case BASE_COLOR_GREEN:
            activity.setTheme(R.style.GreenTheme);
            break;
        case BASE_COLOR_CHOCO_MINT:
            activity.setTheme(R.style.ChocoMintTheme);
            break;
        case OTHER:
            activity.setTheme(R.style.OtherTheme);
            break;
        // A base color not listed leaves the activity's current theme unchanged, but rotation is
        // still applied below.
        default:
            break;
        }
        setRotation(activity);
    }
    
    /**
     * Window features must be requested before setContentView. Below API 11 a custom title bar is
     * requested; from API 11 on, an action bar with the home icon hidden.
     */
    @SuppressLint("NewApi")
    public static void requestWindowFeature(Activity activity) {
        if(!isNewerHoneycomb()) {
            activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            activity.getActionBar().setDisplayShowHomeEnabled(false);
        }
    }
    
    @SuppressLint("NewApi")
    public static void setFeatureInt(Activity activity, int resource) {
        if(!isNewerHoneycomb()) {
            activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, resource);
        } else {
            ActionBar actionBar = activity.getActionBar();
            actionBar.setCustomView(resource);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
    
    /**
     * Always uses the black style, ignoring the user's base color, but still honours the rotation
     * preference.
     */
    public static void setDefaultTheme(Activity activity) {
        activity.setTheme(R.style.BlackTheme);
        setRotation(activity);
    }
    
    /**
     * Maps the rotation preference to a requested orientation; any value other than the three
     * listed falls back to sensor-driven orientation.
     */
    public static void setRotation(Activity activity) {
        SettingReader sr = SettingReader.getInstance(activity);
        SettingReader.AutoRotationType autoType = sr.autoRotation();
        if (autoType == SettingReader.AutoRotationType.OS_SETTING) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (autoType == SettingReader.AutoRotationType.LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (autoType == SettingReader.AutoRotationType.PORTRATE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
    
    /**
     * 
     * @param context
     * @param tweet
     * @return 本人(つぶやきした人), 元ツイートした人(リツイートもとの人の名前), 本文中のスクリーン名の順のリスト(自分自身は除く)
     */
    public static ArrayList<String> getUserAll(Context context, TweetBean tweet) {
        // Builds a de-duplicated list of "@name" strings in this order: the author, the retweet
        // source, then mentions in the order they appear in the text. Comparisons are
        // case-sensitive, so "@Foo" and "@foo" both stay.
        ArrayList<String> ret = new ArrayList<String>();
        // 先頭追加
        ret.add("@" + tweet.getScreenName()); // 本人(つぶやきした人)
        // Presence is tested on the retweet name, but the screen name is what gets added.
        if (tweet.getRetweetName() != null && tweet.getRetweetName().length() != 0) {
            ret.add("@" + tweet.getRetweetScreenName()); // 元ツイートした人(リツイートもとの人の名前)
        }
        // 正規表現で@user抽出
        Pattern pattern = Pattern.compile("@([A-Za-z0-9_\\-]+)");
        Matcher matcher = pattern.matcher(tweet.getText());
        while (matcher.find()) {
            String findUser = matcher.group();
            if (!ret.contains(findUser)) {
                // 未だリストに含まれていない場合は追加
                ret.add(findUser);
            }
        }
        // 自分自身は排除
        String myname = "@" + TwitterHelper.getInstance().getScreenName(context);
        // Removes the user's own entry once; thanks to the de-duplication above it can occur at
        // most once.
        int removeIdx = ret.indexOf(myname);
        if (removeIdx != -1) { // 見つかった
            ret.remove(removeIdx);
        }
        MyLog.d("Twipple", "patternMatch=" + ret.toString());
        return ret;
    }

    /**
     * Divides by scaledDensity, so the result is in scaled density units. For example, 48 with a
     * scaledDensity of 2.0 gives 24.
     */
    public static float convertPixel(Activity activity, float dipF) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dipF / dm.scaledDensity;
    }
    /**
     * Index 0 holds lists owned by the user and index 1 lists from other owners, as populated
     * below. With onlyCache false and both cached lists empty, the lists are fetched from Twitter
     * and the cache is rebuilt; a TwitterException returns the empty cached array.
     */
    public static List<?>[] getMyList(Context c, boolean onlyCache){
        String myname = TwitterHelper.getInstance().getScreenName(c);
        long myId = TwitterHelper.getInstance().getId(c);
        List<?>[] myListArray = Dao.getInstance(c).getMyListInCache(c);
        if(onlyCache == false && myListArray[0].size() == 0 && myListArray[1].size() == 0){
            try {
                List<UserList> usersList = new ArrayList<UserList>();
                List<UserList> usersSubscriptionList = new ArrayList<UserList>();
                for(UserList l : TwitterHelper.getInstance().getTwitter(c).getUserLists(myname))
                    if(l.getUser().getScreenName().equals(myname)){
                        usersList.add(l);
                    }else{
                        usersSubscriptionList.add(l);
                    }
                Dao dao = Dao.getInstance(c);
                // Each kind is deleted before it is inserted, so the cache then holds exactly the
                // fetched set.
                dao.deleteList(0, myname);
                dao.insertList(usersList, 0, myId, myname);
                dao.deleteList(1, myname);
                dao.insertList(usersSubscriptionList, 1, myId, myname);

                // Re-reads from the cache so that the caller gets the same bean types as in the
                // cached path.
                myListArray = Dao.getInstance(c).getMyListInCache(c);

                return myListArray;
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
        return myListArray;
    }
    
    /**
     * 自分リスト判定
     * @param context
     * @param listId
     * @return true: 自分リスト false: 自分リストでない
     */
    @SuppressWarnings("unchecked")
    public static boolean isMyList(Context context, Long listId) {
        // Reads the cache only and never triggers a fetch, so it returns false until getMyList has
        // filled the cache.
        List<TwitterListBean> myList = (List<TwitterListBean>) getMyList(context, true)[0];
        List<Long> myListIds = new ArrayList<Long>();
        for (TwitterListBean current : myList) {
            myListIds.add(current.getId());
        }
        return myListIds.contains(listId);
    }
    
    /**
     * 購読リスト判定
     * @param c
     * @param listId
     * @return true:購読リスト false: 購読リストでない
     */
    @SuppressWarnings("unchecked")
    public static boolean isSubscript(Context c, Long listId) {
        // Like isMyList, this reads only the cache, but it checks index 1, the lists owned by
        // others.
        List<?>[] listInfo = getMyList(c, true);
        List<TwitterListBean> mySubscriptionList = (List<TwitterListBean>) listInfo[1];
        List<Long> mySubscriptionListIds = new ArrayList<Long>();
        for (TwitterListBean current : mySubscriptionList) {
            mySubscriptionListIds.add(current.getId());
        }
        return mySubscriptionListIds.contains(listId);
    }
    
    /**
     * Returns "" for the user timeline and for any activity not listed. instanceof checks run in
     * order, so if one listed class extends another, the earlier branch wins.
     */
    public static String getTimelineScreenTitle(Activity activity) {
        String ret = "";
        if(activity instanceof TimelineHomeActivity) {
            // ホーム
            ret =  activity.getResources().getString(R.string.title_main);
        } else if(activity instanceof TimelineMentionActivity) {
            // 返信
            ret =  activity.getResources().getString(R.string.title_mention);
        } else if(activity instanceof TimelineMessageActivity) {
            // DM
            ret =  activity.getResources().getString(R.string.title_message);
        } else if(activity instanceof TimelineSearchActivity) {
            // 検索
            ret =  activity.getResources().getString(R.string.title_search);
        } else if(activity instanceof TimelineListActivity) {
            // リスト
            ret =  activity.getResources().getString(R.string.title_list);
        } else if(activity instanceof TimelineFavoriteTweetsActivity) {
            // お気に入り
            ret =  activity.getResources().getString(R.string.title_favorite);
        } else if(activity instanceof TimelineUserActivity) {
            // ユーザ
        } else if(activity instanceof TweetDetailActivity) {
            // ツイート詳細
            ret =  activity.getResources().getString(R.string.title_tweet_detail);
        }
        return ret;
    }
    
    /**
     * XORs the bytes with the repeating key and then Base64-encodes them; decrypt reverses this
     * because XOR with the same key restores the input.
     */
    public static String encrypt(String srcStr) {
        byte[] enc = encodeByte(srcStr.getBytes());
        return Base64.encodeBytes(enc);
    }
    
    /**
     * Malformed Base64 returns null instead of throwing.
     */
    public static String decrypt(String ecryptStr) {
        byte[] enc;
        try {
            enc = Base64.decode(ecryptStr);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new String(encodeByte(enc));
    }
    /**
     * With a key of k bytes and an input of n bytes, the key is concatenated until it is at least
     * n long, so byte i is XORed with key byte i mod k. An empty input returns an empty array.
     */
    private static byte[] encodeByte(byte[] src) {
        byte[] byteKeyArray = new byte[0];
        byte[] byteEncArray = new byte[src.length];
        while(byteKeyArray.length < src.length) {
            byteKeyArray = (new String(byteKeyArray) + ENC_KEY).getBytes();
        }
        for(int i=0; i<src.length; i++) {
            byteEncArray[i] = (byte)(src[i] ^ byteKeyArray[i]);
        }
        return byteEncArray;
    }
    /**
     * 一時ディレクトリパスを返す.
     * 
     * @return　ディレクトリパス
     */
    public static String getTempDirectoryPath() {
        // mkdir creates only the last level and its result is not checked; the path is returned
        // either way.
        File rootDir = Environment.getExternalStorageDirectory();
        File tmpDir = new File(rootDir, TMPDIR_NAME);
        if(!tmpDir.exists()) {
            tmpDir.mkdir();
        }
        return tmpDir.getAbsolutePath();
    }
    
    /**
     * The stored key is "<accountId>_InitUpdateState", so each account keeps its own flag in the
     * "timeline" preferences.
     */
    private static final String SP_INIT_UPDATE_STATE = "InitUpdateState";
    public static void setInitUpdateState(Context context, boolean state) {
        SharedPreferences sp = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        long uid = TwitterHelper.getInstance().getId(context);
        e.putBoolean(String.valueOf(uid) + "_" + SP_INIT_UPDATE_STATE, state);
        // commit writes synchronously, so getInitUpdateState sees the new value immediately
        // afterwards.
        e.commit();
        MyLog.d("Twipple", "setInitState: state=" + state);
    }
    public static boolean getInitUpdateState(Context context) {
        SharedPreferences sp = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        long uid = TwitterHelper.getInstance().getId(context);
        // Accounts that have never been set read as false.
        boolean b = sp.getBoolean(String.valueOf(uid) + "_" + SP_INIT_UPDATE_STATE, false);
        MyLog.d("Twipple", "getInitState: state=" + b);
        return b;
    }
    /**
     * Starts three UpdateTimelineTask instances, with codes 1, 2 and 3. From API 11 on, plain
     * execute runs tasks one at a time, so executeOnExecutor with the thread pool is used to let
     * them run in parallel. Before API 11, execute already uses a pool.
     */
    public static void getAllNewTimeline(Context context, long accountId) throws TwitterException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Log.d("TwippleUtils", "UpdateTimelineTask execute");
            new UpdateTimelineTask(context, null, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.d("TwippleUtils", "UpdateTimelineTask execute");
            new UpdateTimelineTask(context, null, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Log.d("TwippleUtils", "UpdateTimelineTask execute");
            new UpdateTimelineTask(context, null, 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new UpdateTimelineTask(context, null, 1).execute();
            Log.d("TwippleUtils", "UpdateTimelineTask execute");
            new UpdateTimelineTask(context, null, 2).execute();
            Log.d("TwippleUtils", "UpdateTimelineTask execute");
            new UpdateTimelineTask(context, null, 3).execute();
        }
    }
    
    public static void writeDmOrTweet(final Activity activity) {
        // The chosen item is matched by comparing it with the label string, so both labels must be
        // different for the second branch to be reachable.
        final CharSequence[] items = {activity.getResources().getString(R.string.tweet_menu_new_tweet), activity.getResources().getString(R.string.tweet_menu_direct_message)};
        AlertDialog.Builder builder = new AlertDialog.Builder(TimelineUtil.getPopupActivity(activity));
        builder.setTitle(activity.getResources().getString(R.string.title_post));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if(items[item].equals(activity.getResources().getString(R.string.tweet_menu_new_tweet))) {
                    Intent intent =  new Intent(activity, TweetPostActivity.class);
                    activity.startActivity(intent);
                } else {
                    // The friends picker is started for a result with request code 3 and
                    // EXTRA_USER_TYPE 2; the selection comes back to this activity's
                    // onActivityResult.
                    Intent intent =  new Intent(activity, TweetFriendsListActivity.class);
                    intent.putExtra("EXTRA_USER_TYPE", 2);
                    activity.startActivityForResult(intent, 3);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public static void writeDm(Activity activity, String dmTo) {
        Intent intent = new Intent(activity, TweetPostActivity.class);
        // The recipient travels as an intent extra; TweetPostActivity reads it under the key
        // "EXTRA_DIRECT_MESSAGE".
        intent.putExtra("EXTRA_DIRECT_MESSAGE", dmTo);
        activity.startActivity(intent);
    }
    
    public static AlertDialog.Builder createConfirmDialog(Context c, String title, String msg){
        // Returns the builder without showing it, so the caller adds buttons and shows it. A null
        // title leaves the dialog untitled.
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        if(title != null){
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        return builder;
    }
    
    public static void writeHashTag(Activity activity, String tagStr) {
        Intent intent = new Intent(activity, TweetPostActivity.class);
        // The tag text is passed under "EXTRA_STRING_HASH_TAG" for TweetPostActivity to prefill.
        intent.putExtra("EXTRA_STRING_HASH_TAG", tagStr);
        activity.startActivity(intent);
    }
    
    public static List<String> getHideUserNameList(Context c) {
        List<String> ret = new ArrayList<String>();
        // Collects the text of every USER-category filter from the Dao, in the order the
        // collection returns them.
        Collection<FilterBean> filterList = Dao.getInstance(c).getFilter(FilterBean.HideCategory.USER);
        for (FilterBean current : filterList) {
            ret.add(current.getText());
        }
        return ret;
    }
    
    public static final boolean isPro(Context c) {
        // A prefix test, so any package name beginning with this string, including longer ones,
        // counts as pro.
        return c.getPackageName().startsWith("jp.ne.calmebex.twipple_pro");
    }
    
    public static int getVersionCode(Context context) {
        // Returns 0 when the package info cannot be found.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0); 
            versionCode = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            Log.e("Twipple", "パッケージ情報の取得に失敗:" + e.getMessage());
        }
        return versionCode;
    }
    
    public static File getSDcardTwippleDir(Context c) { 
        // The .nomedia marker is written only when the folder is newly created; an existing folder
        // without the marker does not get one here. The result of mkdir is not checked.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = sdcard + File.separator + "Twipple"; 
        File dir = new File(path); 
        if (!dir.exists()) { 
            dir.mkdir(); 
            createNomedia(c);
        } 
        return dir; 
    }

    public static void createNomedia(Context c) {
        // A .nomedia file tells the media scanner to skip the folder's media. If the folder does
        // not exist, createNewFile throws an IOException, which is only printed.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        String twippleDirPath = sdcard + File.separator + "Twipple"; 
        File nomediaFile = new File(twippleDirPath+File.separator+".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
                // メディアスキャンを要求
                // (ACTION_MEDIA_MOUNTED is a protected broadcast since API 19, so the scanner is asked directly.)
                android.media.MediaScannerConnection.scanFile(c, new String[] { twippleDirPath }, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
    }
    /**
     * @brief SDK3.0以上判定
     * @return true:3.0以上 false:3.0未満
     */
    public static boolean isNewerHoneycomb() {
        boolean ret = false;
        // HONEYCOMB is API 11; requestWindowFeature and setFeatureInt use this check to choose
        // between the title-bar and action-bar paths.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * @brief SDK2.2以上判定
     * @return true:2.2以上 false:2.2未満
     */
    public static boolean isNewerFroyo() {
        boolean ret = false;
        // 8 is the API level of Android 2.2.
        if(Build.VERSION.SDK_INT >= 8) {
            ret = true;
        }
        return ret;
    }
    
    /**
     * @brief HTML特殊文字をデコード
     * @param str obj
     * @return decoded obj
     */
    public static String unescapeHTML(String str) {
        // Decodes only the listed entities, one level deep. &amp; is handled after &lt;, &gt; and
        // &quot;, so "&amp;lt;" becomes "&lt;", not "<". The patterns contain no regex
        // metacharacters, so replaceAll acts here as a literal replace.
        return str.replaceAll("&quot;", "\"").replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&amp;", "&").replaceAll("&nbsp;", " ")
        .replaceAll("&cent;", "\u00a2").replaceAll("&pound;", "\u00a3").replaceAll("&yen;", "\u00a5").replaceAll("&#169;", "\u00a9")
        .replaceAll("&acute;", "\u00b4").replaceAll("&micro;", "\u00b5").replaceAll("&lsquo;", "\u2018").replaceAll("&rsquo;", "\u2019")
        .replaceAll("&ldquo;", "\u201c").replaceAll("&rdquo;", "\u201d").replaceAll("&#10;", "\n").replaceAll("&#39;", "\'");
    }
    
    /**
     * パッケージ名からパッケージがインストールされているか判別
     * @param context
     * @param packageName
     * @return true:インストールされている false:されていない
     */
    public static boolean isInstalled(Context context, String packageName){
        PackageManager packageManager = context.getPackageManager();
        // A NameNotFoundException is the only signal for "not installed" and leaves the result
        // false.
        boolean isInstalled = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) { 
        }
        return isInstalled;
    }

    /** 
     * インストールもしくはアップデートしてからの経過週数を取得
     * @return res 経過週数 (日時未設定の場合は-1)
     */
    public static int getWeeks(Context context) {
        // -1 means no install or update time is stored, or it could not be parsed in "yyyy/MM/dd
        // HH:mm:ss" form.
        int res = -1;
        Date currentDate = new Date();
        String installOrUpdateTime = TwippleSharepres.getInstance(context).getTimeInstallOrUpdate();
        if(installOrUpdateTime.length() != 0) {
            long currentTime = 0;
            long longFirstBootTime = 0;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date firstBootDate = sdf.parse(installOrUpdateTime);
                currentTime = currentDate.getTime();
                longFirstBootTime = firstBootDate.getTime();
                // The L suffix makes the product a long (604,800,000 ms); integer division then
                // truncates, so 13 days gives 1 week.
                long weekTime = 1000 * 60 * 60 * 24 * 7L;
                res = (int)((currentTime - longFirstBootTime) / weekTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    
    /**
     * 何日前か
     * 
     * @param from
     * @return
     */
    public static int getDays(String from) {
        // Returns whole days, truncated toward zero: 36 hours ago gives 1, a time 12 hours in the
        // future gives 0, and an unparseable string gives -1.
        int res = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date fromtime = sdf.parse(from);
            Date currentDate = new Date();
            long currentTime = currentDate.getTime();
            long longFromtime = fromtime.getTime();
            long dayTime = 1000 * 60 * 60 * 24L;
            res = (int)((currentTime - longFromtime) / dayTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }
    
    /**
     * TL＞高度検索の整形
     * 
     * @param src 入力Search TxT
     */
    public static String formatSearchStrig(String src) {
        // Wraps each plain term in double quotes and leaves search operators and already-quoted
        // phrases as they are. For example, foo "a b" -c becomes "foo" "a b" -c, with a trailing
        // space. Blank or null input returns "".
        String des = "";
        if (src == null || src.trim().length() == 0) {
            return des;
        }
        // &lt;などのHTML文字列が検索ワード内に含まれているとツイッタ㌦API側で「&」に変換されるため先に変換しておく
        String[] raw_keywords = src.replaceAll("(?i)&amp;", "&").replaceAll("(?i)&lt;", "<").replaceAll("(?i)&gt;", ">").replaceAll("(?i)&quot;", "\"")
                .replaceAll("&#39;", "'").replaceAll("“", "\"").replaceAll("”", "\"").split(" ");

        ArrayList<String> keywords = new ArrayList<String>();
        // The leading (?i) applies to every alternative, so lowercase "or" and "and" are kept as
        // operators too. Any token starting with "-" is also kept unquoted.
        String option_pattern = "(?i)^lang:.+$|^from:.+$|^to:.+$|^-.+$|^OR$|^AND$|^since:.+$|^until:.+$|^near:.+$|^within:.+$|^filter:.+$|^source:.+$";
        String double_quote_word_pattern = "^\".*\"$";
        for (int i = 0; i < raw_keywords.length; i++) {
            String raw_keyword = raw_keywords[i];
            if (raw_keyword.length() == 0) {
                continue;
            }
            // 各種オプション、AND,OR、他で既にダブルクォートで囲まれているもの
            if (raw_keyword.matches(option_pattern) || raw_keyword.matches(double_quote_word_pattern)) {
                keywords.add(raw_keyword);
            } else if (raw_keyword.matches("^\".*[^\"]$")) {
                // 配列に分割されたキーワードも含めて文末にダブルクォートのあるものが存在するかチェック
                String keyword_candidate = raw_keyword;
                boolean is_dq_keyword = false;
                int j = i + 1;
                for (j = i + 1; j < raw_keywords.length; j++) {
                    keyword_candidate = keyword_candidate + " " + raw_keywords[j];
                    if (keyword_candidate.matches(double_quote_word_pattern)) {
                        is_dq_keyword = true;
                        break;
                    }
                }
                if (is_dq_keyword) {
                    keywords.add(keyword_candidate);
                    // Jumps to the token that closed the phrase; the loop's i++ then resumes after
                    // it.
                    i = j;
                } else {
                    keywords.add(raw_keyword + "\"");
                }
            } else if(raw_keyword.matches("^[^\"].*\"$")) {
                // A token that ends with a quote but does not start with one gets an opening
                // quote: b" becomes "b".
                keywords.add("\"" + raw_keyword);
            } else {
                keywords.add("\"" + raw_keyword + "\"");
            }
        }
        // Every kept token is followed by one space, including the last.
        for(String string: keywords) {
            des += string + " ";
        }
        MyLog.d("searchAPI", "SRC : " + src);
        MyLog.d("searchAPI", "DES : " + des);
        return des;
    }
    
    /**
     * 指定バージョンが対象バージョンかどうかを返す
     * @param target_version 対象バージョンの下限
     * @param target_version_under 対象バージョンの上限
     * @param context activity
     * @return true 対象バージョン false 対象バージョン以外
     */
    public static boolean isTargetVersion(String target_version, String target_version_under, Context context) {
        // An empty bound counts as "not set". If both are empty, the result is true. Otherwise the
        // version passes if it is at or above the lower bound or at or below the upper bound. When
        // both bounds are equal and non-empty, only an exact match passes.
        boolean isTargetVersion = false;
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // If the package info is missing, the version stays "", which compareVersion treats as
            // 0.
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // チェックしたときの対象バージョンより現在のバージョンが上か下か(下限)
        int targetInt = TwippleUtils.compareVersion(target_version, version);
        // チェックしたときの対象バージョンより現在のバージョンが上か下か(上限)
        int underInt = TwippleUtils.compareVersion(target_version_under, version);
        // 現在のバージョンが下限以上または上限以下である場合は対象 ただし対象下限=対象上限の場合は一致するときのみ
        if(target_version_under.length() == 0 && target_version.length() == 0) {
            // バージョン指定がなければ対象
            isTargetVersion = true;
        } else if ((targetInt != -1 && targetInt != -2 || underInt != 1 && underInt != -2) && !(target_version.equals(target_version_under) && target_version.length() != 0 && targetInt != 0)) {
            isTargetVersion = true;
        } else {
            isTargetVersion = false;
        }
        return isTargetVersion;
    }
    
    /**
     * バージョンの大きさを比較して数字を返す
     * @param versionNumber チェックしたときの時点のバージョン
     * @param version 現在のバージョン
     * @return 1 (現バージョン＞チェックしたときの時点のバージョン), 0 (現バージョン＝チェックしたときの時点のバージョン), -1 (現バージョン＜チェックしたときの時点のバージョン、またはversionがnull), -2(versionNumberが空)
     */
    private static int compareVersion(String versionNumber, String version) {
        int compared = -1;
        // A null version returns -1 without looking at versionNumber; an empty versionNumber
        // returns -2 only when version is non-null.
        if(version != null) {
            if(versionNumber.length() == 0) {
                return -2;
            }
            // Each dot-separated part is compared as a number, a missing part counting as zero
            String[] currentVersion = version.split("\\.");
            String[] vNumber = versionNumber.split("\\.");
            // Compares part by part and stops at the first difference, so "1.10" is newer than
            // "1.9" and "1.0" equals "1". A part that is not a plain integer, such as "2b", makes
            // Integer.parseInt throw NumberFormatException, which propagates to the caller.
            compared = 0;
            for (int i = 0; i < Math.max(currentVersion.length, vNumber.length) && compared == 0; i++) {
                int current = (i < currentVersion.length && currentVersion[i].length() > 0) ? Integer.parseInt(currentVersion[i]) : 0;
                int number = (i < vNumber.length && vNumber[i].length() > 0) ? Integer.parseInt(vNumber[i]) : 0;
                compared = (current > number) ? 1 : ((current < number) ? -1 : 0);
            }
        }
        return compared;
    }
    
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, of any type and whether or not it reports itself connected;
        // isMobileConnected additionally requires mobile type and isConnected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return true;
        } else {
            return false;
        }
    }
}

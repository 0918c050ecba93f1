package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.common.Base64;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.MediaEntity;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * TL Related Utility class.
 */
public class TimelineUtil {


    /** term included Displayed_userlist */
    public static final String SP_DISPLAYED_USER_LIST = "DisplayedUserlist";
    /** term included Displayed_search_keyword */
    public static final String SP_DISPLAYED_SEARCH_KEYWORD = "DisplayedSearchKeyword";

    /** term included SP_HIDE_DIFFLANG_TWEET_FLAG */
    public static final String SP_HIDE_DIFFLANG_TWEET_FLAG = "HideDiffLangTweetFlag";

    /**
     * term included SP_HIDE_RT_FLAG
     */
    public static final String SP_HIDE_RT_FLAG = "HideRTFlag";

    /**
     * This holds the id last passed to setForegroundTimeline and is 0 until then.
     */
    private static long foregroundTimeline;

    private static TimelineActivityCommonBase foregroundTimelineActivity = null;

    /**
     * 画像URLから画像添付直リンを返すパターン。正規表現をKeyに設定する。
     */
    private static final Map<Pattern, String> THUMBNAILS = new HashMap<Pattern, String>();
    /**
     * 画像URLから画像添付直リンを返すパターン(大サイズ)。正規表現をKeyに設定する。
     */
    private static final Map<Pattern, String> THUMBNAILS_BIG = new HashMap<Pattern, String>();
    /**
     * PixivImageURL.
     */
    public static final Pattern pixivPattern = Pattern.compile(
            "(http:\\/\\/www\\.pixiv\\.net\\/member_illust\\.php\\?illust_id=([0-9a-zA-Z&=_-]+))",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * PixivImageURL(SmartPhone Ver.).
     */
    public static final Pattern pixivPattern2 = Pattern.compile(
            "(http:\\/\\/www\\.pixiv\\.net\\/member_illust\\.php"
                    + "\\?mode=medium&illust_id=([0-9a-zA-Z&=_-]+))",
                    Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * TwippleDecoPattern.
     */
    public static final Pattern twippleDecoPattern = Pattern.compile(
            "(http:\\/\\/d\\.twipple\\.jp\\/(d|p)\\/(\\w+))",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * These are the flags shared by every thumbnail pattern in the maps below.
     */
    private static final int PATTERN = Pattern.MULTILINE
            | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /** Matcher class for String of only AscII. */
    public static final String MATCH_ASCII = "^[\\u0020-\\u007E]+$";

    static {
        // 以下よりプレビュー画像用URLを取得するPatternを設定
        THUMBNAILS.put(
                Pattern.compile(
                        "(http:\\/\\/twitpic\\.com\\/(\\w+))",
                        PATTERN),
                        "http://twitpic.com/show/thumb/$2");
        THUMBNAILS.put(
                Pattern.compile(
                        "(http:\\/\\/yfrog\\.com\\/(\\w+))",
                        PATTERN),
                        "http://yfrog.com/$2.th.jpg");
        THUMBNAILS.put(
                Pattern
                .compile("(http:\\/\\/movapic\\.com\\/pic\\/(\\w+))",
                        PATTERN),
                        "http://image.movapic.com/pic/t_$2.jpeg");
        THUMBNAILS
                .put(
                        Pattern
                        .compile(
                                "(http:\\/\\/f\\.hatena\\.ne\\.jp\\/((\\w)\\w+)\\/((\\d{8})\\d+))",
                                PATTERN),
                                "http://img.f.hatena.ne.jp/images/fotolife/$3/$2/$5/$4_120.jpg");
        THUMBNAILS
        .put(
                Pattern
                .compile(
                        "(http:\\/\\/(www\\.)?bcphotoshare\\.com\\/photos\\/\\d+\\/(\\d+))",
                        PATTERN),
                        "http://images.bcphotoshare.com/storages/$3/thumb180.jpg");
        // This pattern also matches the start of a URL of the form photos/<n>/<m> handled by the
        // previous entry, because find() needs only a partial match.
        THUMBNAILS
        .put(
                Pattern
                .compile(
                        "(http:\\/\\/(www\\.)?bcphotoshare\\.com\\/photos\\/(\\d+))",
                        PATTERN),
                        "http://images.bcphotoshare.com/storages/$3/thumb180.jpg");
        // The value keeps a "%ID:<id>%" placeholder that is turned into decimal after the regex
        // replacement.
        THUMBNAILS
        .put(
                Pattern
                .compile(
                        "(http:\\/\\/bctiny\\.com\\/p(\\w+))",
                        PATTERN),
                        // %ID:～% の部分は後で36進数のIDを10進数に変換して置き換える。
                        "http://images.bcphotoshare.com/storages/%ID:$2%/thumb180.jpg");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/www\\.youtube\\.com"
                        + "\\/watch\\?v=([\\w\\-]+))", // YouTube
                        PATTERN),
                        "http://i.ytimg.com/vi/$2/default.jpg");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/youtu\\.be\\/([\\w\\-]+)(\\?a)?)", // YouTube
                PATTERN),
                "http://i.ytimg.com/vi/$2/default.jpg");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/www\\.nicovideo\\.jp\\/(watch\\/)?sm(\\d+))", // ニコニコ動画
                PATTERN),
        "http://tn-skr.smilevideo.jp/smile?i=$3");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/nico\\.ms\\/sm(\\d+))", // ニコニコ動画ショートURL
                PATTERN),
        "http://tn-skr.smilevideo.jp/smile?i=$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/img\\.ly\\/(\\w+))",
                PATTERN),
        "http://img.ly/show/thumb/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/twitgoo\\.com\\/(\\w+))",
                PATTERN),
        "http://twitgoo.com/show/thumb/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/pic\\.im\\/(\\w+))",
                PATTERN),
        "http://pic.im/website/thumbnail/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/imgur\\.com\\/(\\w+))",
                PATTERN),
        "http://i.imgur.com/$2s.jpg");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/twitrpix\\.com\\/(\\w+))",
                PATTERN),
        "http://img.twitrpix.com/thumb/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/p\\.twipple\\.jp\\/(\\w+))",
                PATTERN),
        "http://p.twpl.jp/show/thumb/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/o\\.twipple\\.jp\\/(\\w+))",
                PATTERN),
        "http://p.twpl.jp/show/thumb/$2");
        // The Twipple deco link maps to its own full URL ($1), so the link itself is loaded as the
        // image.
        THUMBNAILS.put(twippleDecoPattern, "$1");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/twitvideo\\.jp\\/(\\w+))",
                PATTERN),
        "http://twitvideo.jp/img/thumb/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/plixi\\.com\\/p\\/(\\w+))",
                PATTERN),
        "http://api.plixi.com/api/TPAPI.svc/imagefromurl"
        + "?size=thumbnail&url=http://plixi.com/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/tweetphoto\\.com\\/(\\w+))",
                PATTERN),
        "http://api.plixi.com/api/TPAPI.svc/imagefromurl"
        + "?size=thumbnail&url=http://plixi.com/$2");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/ow\\.ly\\/i\\/(\\w+))",
                PATTERN),
        "http://static.ow.ly/photos/thumb/$2.jpg");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/photozou\\.jp\\/photo\\/show\\/[0-9]++/(\\w+))",
                PATTERN),
        "http://photozou.jp/p/thumb/$2");
        // The possessive \w++ must be followed by "/", so a link without the trailing slash does
        // not match.
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/instagr\\.am\\/p\\/(\\w++)/)",
                PATTERN),
        "http://instagr.am/p/$2/media/?size=t");
        // The scheme is captured as $2 and reused, so http and https links keep their own scheme.
        THUMBNAILS.put(Pattern.compile(
                "((https?):\\/\\/instagram\\.com\\/p\\/(\\w++)/)",
                PATTERN),
        "$2://instagram.com/p/$3/media/?size=t");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/lockerz\\.com\\/s\\/(\\d+))",
                PATTERN),
        "http://api.plixi.com/api/TPAPI.svc/imagefromurl"
        + "?url=http://plixi.com/p/$2&size=small");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/picplz\\.com\\/(\\w+))",
                PATTERN),
        "http://picplz.com/$2/thumb");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/tr\\.twipple\\.jp\\/p\\/(\\w++)\\/(\\w++)\\.html)",
                PATTERN),
        "http://tr.twipple.jp/p/$2/$3.html:thumb");
        // The whole matched URL ($1) goes to the transform service with size=150. The BIG map uses
        // size=600.
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/via\\.me\\/-(\\w+))",
                PATTERN),
        "http://img-p.twpl.jp/trans/?f=$1&size=150");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/flic\\.kr\\/p\\/(\\w+))",
                PATTERN),
        "http://img-p.twpl.jp/trans/?f=$1&size=150");
        THUMBNAILS.put(Pattern.compile(
                "(http:\\/\\/(pet-smile\\.net)\\/p"
                        + "\\/(\\w+)\\/(\\w+)\\/(\\w+)\\/(\\w+)\\/([0-9a-zA-Z_-]+)/)",
                PATTERN),
                "http://img-p.twpl.jp/trans/?f=$1&size=150");
        // This pattern has no outer group, so $1 is the badge id itself.
        THUMBNAILS.put(Pattern.compile(
                "http:\\/\\/s\\.twipple\\.jp\\/badge\\/(\\w+)",
                PATTERN),
                "http://s.twipple.jp/images/badge/thumb/$1.png");

        // 以下より大サイズ画像URLを取得する用のパターン。
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/twitpic\\.com\\/(\\w+))",
                        PATTERN),
                        "http://twitpic.com/show/large/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/yfrog\\.com\\/(\\w+))",
                        PATTERN),
                        "http://yfrog.com/$2:iphone");
        THUMBNAILS_BIG.put(
                Pattern
                .compile("(http:\\/\\/movapic\\.com\\/pic\\/(\\w+))",
                        PATTERN),
                        "http://image.movapic.com/pic/s_$2.jpeg");
        THUMBNAILS_BIG
                .put(
                        Pattern
                        .compile(
                                "(http:\\/\\/f\\.hatena\\.ne\\.jp\\/((\\w)\\w+)\\/((\\d{8})\\d+))",
                                PATTERN),
                                "http://img.f.hatena.ne.jp/images/fotolife/$3/$2/$5/$4_m.jpg");
        THUMBNAILS_BIG
        .put(
                Pattern
                .compile(
                        "(http:\\/\\/(www\\.)?bcphotoshare\\.com\\/photos\\/\\d+\\/(\\d+))",
                        PATTERN),
                        "http://images.bcphotoshare.com/storages/$3/thumb180.jpg");
        THUMBNAILS_BIG
        .put(
                Pattern
                .compile(
                        "(http:\\/\\/(www\\.)?bcphotoshare\\.com\\/photos\\/(\\d+))",
                        PATTERN),
                        "http://images.bcphotoshare.com/storages/$3/large.jpg");
        THUMBNAILS_BIG
        .put(
                Pattern
                .compile(
                        "(http:\\/\\/bctiny\\.com\\/p(\\w+))",
                        PATTERN),
                        // %ID:～% の部分は後で36進数のIDを10進数に変換して置き換える。
                        "http://images.bcphotoshare.com/storages/%ID:$2%/large.jpg");
        // The large YouTube and Nico entries use the same thumbnail URLs as the small map.
        THUMBNAILS_BIG.put(
                // YouTube
                Pattern.compile(
                        "(http:\\/\\/www\\.youtube\\.com\\/watch\\?v=([\\w\\-]+))",
                        PATTERN),
        "http://i.ytimg.com/vi/$2/default.jpg");
        THUMBNAILS_BIG.put(
                // YouTube
                Pattern.compile(
                        "(http:\\/\\/youtu\\.be\\/([\\w\\-]+)(\\?a)?)",
                        PATTERN),
        "http://i.ytimg.com/vi/$2/default.jpg");
        THUMBNAILS_BIG.put(
                // ニコニコ動画
                Pattern.compile(
                        "(http:\\/\\/www\\.nicovideo\\.jp\\/(watch\\/)?sm(\\d+))",
                        PATTERN),
        "http://tn-skr.smilevideo.jp/smile?i=$3");
        THUMBNAILS_BIG.put(
                // ニコニコ動画
                Pattern.compile(
                        "(http:\\/\\/nico\\.ms\\/sm(\\d+))",
                        PATTERN),
        "http://tn-skr.smilevideo.jp/smile?i=$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/img\\.ly\\/(\\w+))",
                        PATTERN),
        "http://img.ly/show/large/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/twitgoo\\.com\\/(\\w+))",
                        PATTERN),
        "http://twitgoo.com/show/img/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/pic\\.im\\/(\\w+))",
                        PATTERN),
        "http://pic.im/website/thumbnail/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/imgur\\.com\\/(\\w+))",
                        PATTERN),
        "http://i.imgur.com/$2l.jpg");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/twitrpix\\.com\\/(\\w+))",
                        PATTERN),
        "http://img.twitrpix.com/full/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/p\\.twipple\\.jp\\/(\\w+))",
                        PATTERN),
        "http://p.twpl.jp/show/orig/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/o\\.twipple\\.jp\\/(\\w+))",
                        PATTERN),
        "http://p.twpl.jp/show/orig/$2");
        // This is the same regex as twippleDecoPattern, but a separate Pattern key.
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/d\\.twipple\\.jp\\/(d|p)\\/(\\w+))",
                        PATTERN),
        "$1");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/twitvideo\\.jp\\/(\\w+))",
                        PATTERN),
        "http://twitvideo.jp/img/big/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/plixi\\.com\\/p\\/(\\w+))",
                        PATTERN),
        "http://api.plixi.com/api/TPAPI.svc/imagefromurl"
        + "?size=big&url=http://plixi.com/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/tweetphoto\\.com\\/(\\w+))",
                        PATTERN),
        "http://api.plixi.com/api/TPAPI.svc/imagefromurl"
        + "?size=big&url=http://plixi.com/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/ow\\.ly\\/i\\/(\\w+))",
                        PATTERN),
        "http://static.ow.ly/photos/thumb/$2.jpg");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/photozou\\.jp\\/photo\\/show\\/[0-9]++/(\\w+))",
                        PATTERN),
        "http://photozou.jp/p/img/$2");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/instagr\\.am\\/p\\/(\\w++)/)",
                        PATTERN),
        "http://instagr.am/p/$2/media/?size=l");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "((https?):\\/\\/instagram\\.com\\/p\\/(\\w++)/)",
                        PATTERN),
        "$2://instagram.com/p/$3/media/?size=l");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/lockerz\\.com\\/s\\/(\\w+))",
                        PATTERN),
        "http://api.plixi.com/api/TPAPI.svc/imagefromurl"
        + "?url=http://plixi.com/p/$2&size=big");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/picplz\\.com\\/(\\w+))",
                        PATTERN),
        "http://picplz.com/$2/thumb/400");
        // The ":org" suffix asks for the original image. The next entry with the same regex asks
        // for ":thumb".
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/tr\\.twipple\\.jp\\/p\\/(\\w++)\\/(\\w++)\\.html)",
                        PATTERN),
        "http://tr.twipple.jp/p/$2/$3.html:org");
        // Pattern keys compare by identity, so this entry and the previous one are both kept in
        // the map even though their regex is the same. getImageLinkAndOriginalUrl returns both
        // results, and getImageLink returns whichever comes first in iteration.
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/tr\\.twipple\\.jp\\/p\\/(\\w++)\\/(\\w++)\\.html)",
                        PATTERN),
        "http://tr.twipple.jp/p/$2/$3.html:thumb");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/via\\.me\\/-(\\w+))",
                        PATTERN),
        "http://img-p.twpl.jp/trans/?f=$1&size=600");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/flic\\.kr\\/p\\/(\\w+))",
                        PATTERN),
        "http://img-p.twpl.jp/trans/?f=$1&size=600");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "(http:\\/\\/(pet-smile\\.net)\\/p"
                                + "\\/(\\w+)\\/(\\w+)\\/(\\w+)\\/(\\w+)\\/([0-9a-zA-Z_-]+)/)",
                                PATTERN),
                                "http://$2/photo/$4/$5/$6/$7.jpg");
        THUMBNAILS_BIG.put(
                Pattern.compile(
                        "http:\\/\\/s\\.twipple\\.jp\\/badge\\/(\\w+)",
                        PATTERN),
                        "http://s.twipple.jp/images/badge/thumb/$1.png");
    }

    /**
     * Get original URL of link images.
     * @param src source
     * @param size Thumbnail size
     *
     * @return リンクからのURL
     */
    public static List<TweetBean.Media> getImageLinkAndOriginalUrl(final String src,
            final ThumbnailSize size) {
        MyLog.d("Twipple", "getImageLinkAndOriginalUrl src:" + src);

        List<TweetBean.Media> list = new ArrayList<TweetBean.Media>();

        Set<Map.Entry<Pattern, String>> thumbnailEntry = null;

        // Only the two ThumbnailSize values are handled. A null size throws here, and a new enum
        // value would leave thumbnailEntry null and fail at the loop below.
        if(size.equals(ThumbnailSize.NORMAL)){	// 小サイズ表示
            thumbnailEntry = THUMBNAILS.entrySet();
        }else if(size.equals(ThumbnailSize.BIG)){	// 大サイズ表示
            thumbnailEntry = THUMBNAILS_BIG.entrySet();
        }

        // Every map entry is tried and every occurrence in src is collected. One URL can yield
        // several Media items when more than one pattern matches it, for example both bcphotoshare
        // photo patterns. The order of the result follows HashMap iteration, not the position of
        // the text in src.
        for (final Map.Entry<Pattern, String> thumb : thumbnailEntry) {
            final Matcher m = thumb.getKey().matcher(src);
            while (m.find()) {
                String temp = m.group().replaceAll(
                        thumb.getKey().toString(), thumb
                        .getValue());

                int idtemplate = temp.indexOf("%ID:");
                if(idtemplate > 0){
                    // The id runs from just after "%ID:" to the next "%". The base-36 value is
                    // turned into decimal, so "%ID:1z%" becomes "71" (1 * 36 + 35).
                    // Integer.parseInt throws NumberFormatException for an id that does not fit in
                    // an int or has characters outside 0-9 and a-z, and nothing here catches it.
                    String id = temp.substring(idtemplate + 4,
                            temp.indexOf("%", idtemplate + 4));
                    if(thumb.getValue().indexOf("images.bcphotoshare.com") > 0) {
                        temp = temp.replaceAll("%ID:(\\w+)%",
                                Integer.toString(Integer.parseInt(id, 36)));
                    }
                }

                list.add(new TweetBean.Media(m.group().toString(),
                        temp));
            }
        }

        return list;
    }

    /**
     * Get original URL of media images.
     * @param medias source
     * @param size Thumbnail size
     *
     * @return imageUrls
     */
    public static List<TweetBean.Media> getImageLinkAndOriginalUrl(
            MediaEntity[] medias,
            ThumbnailSize size) {
        List<TweetBean.Media> list = new ArrayList<TweetBean.Media>();

        if (medias != null) {
            for (MediaEntity current : medias) {
                String mediaUrlStr = current.getMediaURL().toString();
                // NORMAL asks for the ":thumb" variant of the media URL. BIG uses the media URL
                // unchanged.
                if (size == ThumbnailSize.NORMAL) {
                    mediaUrlStr += ":thumb";
                }
                // The first Media argument is the URL shown to the user and the second is the
                // image URL to load, matching the link-based overload.
                list.add(new TweetBean.Media(TwippleUtils.getDisplayUrlString(current), mediaUrlStr));
            }
        }

        return list;
    }
    /**
     * 1つ限定の画像URLを取得する.
     * @param	originalUrl	元のURL
     * @param	size	サムネイルのサイズ
     *
     * @return	サムネイルのURL
     */
    public static String getImageLink(final String originalUrl, final ThumbnailSize size) {
        String ret = "";
        Set<Map.Entry<Pattern, String>> thumbnailEntry = null;

        // Same size dispatch as getImageLinkAndOriginalUrl. A null size or an unhandled size value
        // fails the same way.
        if(size.equals(ThumbnailSize.NORMAL)){	// 小サイズ表示
            thumbnailEntry = THUMBNAILS.entrySet();
        }else if(size.equals(ThumbnailSize.BIG)){	// 大サイズ表示
            thumbnailEntry = THUMBNAILS_BIG.entrySet();
        }

        // Only the first entry that matches, in HashMap iteration order, is used. When two
        // patterns match the same URL, which template wins is not fixed by the insertion order
        // above.
        for (final Map.Entry<Pattern, String> thumb : thumbnailEntry) {
            final Matcher m = thumb.getKey().matcher(originalUrl);
            if (m.find()) {
                String temp = m.group().replaceAll(
                        thumb.getKey().toString(), thumb
                        .getValue());

                int idtemplate = temp.indexOf("%ID:");
                if(idtemplate > 0){
                    String id = temp.substring(idtemplate + 4,
                            temp.indexOf("%", idtemplate + 4));
                    if(thumb.getValue().indexOf("images.bcphotoshare.com") > 0) {
                        temp = temp.replaceAll("%ID:(\\w+)%",
                                Integer.toString(Integer.parseInt(id, 36)));
                    }
                }

                ret = temp;
                break;
            }
        }

        // This is "" when no pattern matches, never null.
        return ret;
    }

    /** Get 'true' if specified screenName(not include @) included in text.
     * @param  screenName screenName to look for
     * @param  text tweet text
     * @return true or false
     */
    public static boolean isScreenNameIncluded(final String screenName, final String text) {
        List<String> pickupScreenNames = pickupScreenName(text);
        boolean found = false;
        for (String s :  pickupScreenNames) {
            // The comparison ignores case, so "@Foo" in the text matches the name "foo".
            if (s.equalsIgnoreCase(screenName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /** Pickup names with @ from text.
     * @param  text tweet text
     * @return screen names without @
     */
    public static List<String> pickupScreenName(String text) {
        String regex = "@([A-Za-z0-9_\\-]+)";
        Pattern pt = Pattern.compile(regex);
        Matcher mc = pt.matcher(text);
        ArrayList<String> al = new ArrayList<String>();

        // The regex has one capture group and it always takes part in a match, so each "@name"
        // adds exactly one entry without the "@". Duplicates are kept. A null text throws.
        while (mc.find()) {
            for (int i = 1; i <= mc.groupCount(); i++) {
                String s = mc.group(i);
                if (s != null) {
                    al.add(s);
                }
            }
        }
        return al;
    }

    /**
     * Update if the image is not even existing.
     * @param	context
     * @param	bean
     *
     * @return	need to Update:true
     *
     * @throws	TwitterException
     *
     */
    private static boolean getProfileAndThumbnailImage(Context context, TweetBean bean)
            throws TwitterException {
        boolean bUpdate = false;

        // ProfileImage
        boolean isExisted = TwitterHelper.getInstance().getProfileImage(
                context,
                bean.getProfileImageURL(),
                SettingReader.getInstance(context).getIconQuality());
        if (!isExisted) {
            bUpdate = true;
        }

        String retweetProfileImageURL = bean.getRetweetProfileImageURL();
        // Without a retweet image URL, isExisted keeps the result of the profile image check, so
        // that result is tested again below.
        if (retweetProfileImageURL != null
                && retweetProfileImageURL.length() > 0) {
            isExisted = TwitterHelper.getInstance().getProfileImage(
                    context,
                    retweetProfileImageURL,
                    SettingReader.getInstance(context).getIconQuality());
        }
        if (!isExisted) {
            bUpdate = true;
        }


        for (TweetBean.Media media : bean.getMedia()) {
            // Each media image missing from the cache is fetched. The method reports true if any
            // profile or media image was missing.
            if (!ImageUtil.isExistCacheTweetImageFile(context, media.mediaUrl)) {
                bUpdate = true;
                ImageUtil.makeTweetImageFromNet(context,
                        media.mediaUrl, true);
            }
        }
        return bUpdate;
    }

    /**
     * 表示する対象のユーザーリストを返す.<br>
     *
     * @param context context
     * @return null = Don't use to show userlist timeline.
     */
    public static UserList getDisplayedUserlist(Context context) {
        long uid = TwitterHelper.getInstance().getId(context);

        SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        UserList userList = null;
        try {
            // Keys are prefixed with the account id, so each account keeps its own list. An empty
            // string means no list is stored.
            String userListStr = sp.getString(
                    String.valueOf(uid) + "_" + SP_DISPLAYED_USER_LIST, "");
            if (!userListStr.equals("")) {
                userList = (UserList) Base64.decodeToObject(userListStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userList;
    }

    /**
     * Set displayed UserList.
     *
     * @param context context
     * @param displayedUserList Set null -> Don't display UserList.
     */
    public static void setDisplayedUserlist(Context context, UserList displayedUserList) {
        long uid = TwitterHelper.getInstance().getId(context);

        SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();
        String putStr = "";

        // Only a list that is the user's own or subscribed to is stored. Any other list, a null
        // list, or an encoding failure all store "", which getDisplayedUserlist reads back as
        // null.
        if (displayedUserList != null && (TwippleUtils.isMyList(context, displayedUserList.getId())
                || TwippleUtils.isSubscript(context, displayedUserList.getId()))) {
            try {
                putStr = Base64.encodeObject(displayedUserList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        e.putString(String.valueOf(uid) + "_" + SP_DISPLAYED_USER_LIST, putStr);
        // commit writes synchronously and returns only after the preference file is saved.
        e.commit();
    }

    /**
     * Get keyword for display SearchTL.
     *
     * @param context context
     * @return keyword display to SearchTL
     */
    public static String getDisplayedSearchKeyword(Context context) {
        long uid = TwitterHelper.getInstance().getId(context);

        SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        MyLog.d("Twipple",
                "getDisplayedSearchKeyword(" + uid + ")=" + sp.getString(
                        String.valueOf(uid) + "_" + SP_DISPLAYED_SEARCH_KEYWORD, ""));
        String ret = sp.getString(String.valueOf(uid) + "_" + SP_DISPLAYED_SEARCH_KEYWORD, "");
        // An empty stored keyword is reported as null. Setting "" is therefore the same as setting
        // null.
        if (ret.length() == 0) {
            ret = null;
        }
        return ret;
    }

    /**
     * Set keyword for display to SearchTL.
     *
     * @param context context
     * @param displayedSearchKeyword Set null -> Don't display SearchTL.
     */
    public static void setDisplayedSearchKeyword(Context context, String displayedSearchKeyword) {
        long uid = TwitterHelper.getInstance().getId(context);

        SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();
        // null is stored as "" so that the getter returns null for it.
        String s = (displayedSearchKeyword == null) ? "" : displayedSearchKeyword;
        e.putString(String.valueOf(uid) + "_" + SP_DISPLAYED_SEARCH_KEYWORD, s);
        e.commit();
    }

    /**
     * Get the setting of Hide/Show on crossLangTweet
     * set of Preference.
     *
     * @param context context
     * @return 'true' is hide, 'false' is show.
     */
    public static boolean isHideDifferenceLangTweet(final Context context) {

        final long uid = TwitterHelper.getInstance().getId(context);

        final SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);

        String ret = sp.getString(String.valueOf(uid) + "_" + SP_HIDE_DIFFLANG_TWEET_FLAG, "");
        // The flag is stored as the string "true" or "false". A missing value gives "", which
        // Boolean.valueOf reads as false, so the default is to show.
        return Boolean.valueOf(ret);

    }

    /**
     * Set the Hide/Show on crossLangTweet to Preference set.
     *
     * @param context context
     * @param isHide  'true' is hide, 'false' is show.
     */
    public static void setHideDifferenceLangTweet(final Context context, boolean isHide) {

        final long uid = TwitterHelper.getInstance().getId(context);

        final SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();
        e.putString(String.valueOf(uid) + "_" + SP_HIDE_DIFFLANG_TWEET_FLAG, String.valueOf(isHide));
        e.commit();
    }

    /**
     * Get the setting of Hide/Show on RT
     * set of Preference.
     *
     * @param context context
     * @return 'true' is hide, 'false' is show.
     */
    public static boolean isHideRT(final Context context) {

        final long uid = TwitterHelper.getInstance().getId(context);

        final SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);

        String ret = sp.getString(String.valueOf(uid) + "_" + SP_HIDE_RT_FLAG, "");
        // Same string-encoded flag as the language setting. A missing value means RT tweets are
        // shown.
        return Boolean.valueOf(ret);

    }

    /**
     * Set the Hide/Show on RT to Preference set.
     *
     * @param context context
     * @param isHide  'true' is hide, 'false' is show.
     */
    public static void setHideRT(final Context context, boolean isHide) {

        final long uid = TwitterHelper.getInstance().getId(context);

        final SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sp.edit();
        e.putString(String.valueOf(uid) + "_" + SP_HIDE_RT_FLAG, String.valueOf(isHide));
        e.commit();
    }

    /**
     * アクティビティスタックが何階層あるかを取得.
     * @param context
     * @return 何階層のアクティビティがあるかを返す
     */
    public static int getNumberOfActivites(Context context) {
        ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
        // Only the top running task is inspected. The result is -1 when that task's base activity
        // is not from this app or when no task info is returned.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        if (taskInfo != null) {
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (task.baseActivity.getPackageName().equals(
                        context.getApplicationInfo().packageName)) {
                    return task.numRunning;
                }
            }
        }
        return -1;
    }

    /**
     * スクリーンが点いているか消えているか
     * @param context
     * @return true:点いている false:消えている
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * 呼び出し元アクテビティとタスクが一致しているか.
     * @param context
     * @return true 一致している, false 一致していないOR判定不能
     */
    public static boolean isActiviteTask(Context context) {
        ActivityManager am =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This is true only when the top running task belongs to this app's package. A null or
        // empty task list gives false.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        if (taskInfo != null) {
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                if (task.baseActivity.getPackageName().equals(
                        context.getApplicationInfo().packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * クリーンアップ作業実施.
     * @param context    context
     * @param all 全データを消す場合:true, 古いデータのみ消す場合:false
     */
    public static void clearingCache(final Context context, final boolean all) {
        long start = Calendar.getInstance().getTime().getTime();
        // The cleanup runs on its own thread, so this method returns before any data is deleted.
        // The elapsed time logged below covers only starting the thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                final Dao dao = Dao.getInstance(context);
                final long accountId = TwitterHelper.getInstance().getId(context);

                dao.deleteRetweetedByMe(accountId);
                dao.deleteFavoriteAllTweet(accountId);
                dao.deleteUserAllTweet(accountId);
                dao.deleteSearchMentionAllTweet(accountId);

                if (!all) {	// 保持件数を超えた古いデータを削除
                    // The number of rows to keep comes from a string resource. Integer.valueOf
                    // throws if that resource is not a decimal number.
                    dao.deleteOldTimeline(
                            accountId,
                            Integer.valueOf(context.getResources().getString(
                                    R.string.timeline_to_keep_the_number)));
                } else {	// 全データ削除
                    dao.deleteAllTimelineByBelongID(accountId);
                }

                // refreshDB and the image refresh run only after all row deletions, so they see
                // the reduced data.
                dao.refreshDB(context);
                ImageUtil.refreshImageData(context, false);

                int count =
                    Dao.getInstance(context).getDraftsCount(
                            TwitterHelper.getInstance().getScreenName(context));
                // Image data is removed only when the current screen name has no drafts.
                if (count == 0) {
                    ImageUtil.deleteImageData(context);
                }

                SharedPreferences sp = context.getSharedPreferences("tmp",
                        Context.MODE_PRIVATE);
                // The entire "tmp" preference file is wiped on every cleanup, whether all is true
                // or not.
                sp.edit().clear().commit();
            }
        };
        thread.start();
        MyLog.d("Twipple", "Cleaning Time "
                + (Calendar.getInstance().getTime().getTime() - start) + " msec.");

    }

    /**
     * タイムライン用の設定値を全てクリアする.
     * @param context	context
     */
    public static void clearTimelinePosition(final Context context) {

        final SharedPreferences sp
        = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = sp.edit();
        // This clears the whole "timeline" file. That includes every account's displayed list,
        // search keyword, hide flags and update flags, not only positions.
        e.clear();
        e.commit();

    }

    /**
     * トースト表示.
     * @param activity	activity
     * @param msg		メッセージ
     */
    public static void showTimelineToast(final Activity activity, String msg) {
        final LayoutInflater inflator = activity.getLayoutInflater();
        final View toastView = inflator.inflate(
                R.layout.timeline_list_update_toast,
                null);
        ColorBaseUtil.setColor(activity, toastView);
        final TextView toastTexView = (TextView) toastView.findViewById(R.id.ToastText);
        toastTexView.setText(msg);
        final Toast toast = new Toast(activity);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 32);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * CreatedAt Time transfer to Relative format.
     *
     * @param ctx Context
     * @param lDate created_at
     * @return ex)3 second ago,<br>
     *             3 minutes ago,<br>
     *             3 hours ago,<br>
     *             03/01
     */
    public static String toRelativeTime(final Context ctx, final long lDate) {
        final Calendar now = Calendar.getInstance();
        final Calendar targetDate = Calendar.getInstance();
        targetDate.setTimeInMillis(lDate);

        final long nowMills = now.getTimeInMillis();
        final long targetMills = targetDate.getTimeInMillis();

        // Whole seconds, truncated. For example, 150 seconds shows as 2 minutes, and 3700 seconds
        // as 1 hour. A future lDate gives a negative diffSec, which falls into the seconds branch.
        final long diffSec = (nowMills - targetMills) / 1000;

        String ret;
        if (diffSec < 60) {
            ret = diffSec + ctx.getString(R.string.timeline_seconds_ago);
        } else if (diffSec < (60 * 60)) {
            ret = (diffSec / 60) + ctx.getString(R.string.timeline_minutes_ago);
        } else if (diffSec < (60 * 60 * 24)) {
            ret = (diffSec / 3600) + ctx.getString(R.string.timeline_hours_ago);
        } else {
            // Anything a day old or older shows only month and day, with no year, in the device's
            // default time zone.
            final SimpleDateFormat df = new SimpleDateFormat(
                    "MM/dd");
            ret = df.format(lDate);
        }

        return ret;
    }

    /**
     * CreatedAt Time transfer to Absolute format.
     *
     * @param lDate created_at
     * @return ex)
     * 10/03/01 13:00
     */
    public static String toAbsoluteTime(final long lDate) {
        // A new formatter is made per call, so no SimpleDateFormat instance is shared between
        // threads. The time zone is the device default.
        final SimpleDateFormat df = new SimpleDateFormat(
                "yy/MM/dd HH:mm");
        return df.format(lDate);
    }


    /**
     * Getter of foregroundTimeline.
     *
     * @return foregroundTimeline
     */
    public static long getForegroundTimeline() {
        return foregroundTimeline;
    }


    /**
     * Getter of foregroundTimelineActivity.
     *
     * @return foregroundTimelineActivity
     */
    public static TimelineActivityCommonBase getForegroundTimelineActivity() {
        return foregroundTimelineActivity;
    }

    /**
     * Setter of foregroundTimeline.
     *
     * @param foregroundTimeline foregroundTimeline
     * @param timelineActivity foregroundTimelineActivity
     */
    public static void setForegroundTimeline(
            final long foregroundTimeline,
            final TimelineActivityCommonBase timelineActivity) {
        TimelineUtil.foregroundTimeline = foregroundTimeline;
        // A static strong reference to the activity is held until the next call replaces it.
        TimelineUtil.foregroundTimelineActivity = timelineActivity;
    }


    /** Getter of PopupActivity.
     * @param  activity  activity
     * @return the given activity
     */
    public static Activity getPopupActivity(Activity activity) {
        return activity;
    }


    /**
     * Try to get the Parent activity
     *
     * @param activity activity from parent
     * @return parentActivity(instanceof TwippleMainActivity) or null.
     */
    public static TwippleMainActivity getMainTabActivity(Activity activity) {
        TwippleMainActivity ret = null;
        // The tab host may be the direct parent or the grandparent, so both levels are checked.
        // Otherwise this returns null.
        if (activity.getParent() instanceof TwippleMainActivity) {
            ret = (TwippleMainActivity) activity.getParent();
        } else if (activity.getParent() != null
                && activity.getParent().getParent() instanceof TwippleMainActivity) {
            ret = (TwippleMainActivity) activity.getParent().getParent();
        }
        return ret;
    }

    /** 全タブの未読件数表示を更新する.
     *
     * @param activity アクティビティ
     * @param accountId アカウントID
     */
    public static void updateAllTLUnreadTweetNum(final Activity activity, final long accountId) {

        // Ids 1, 2 and 3 are the first three tabs, matching the switch in updateUnreadTweetNum.
        updateUnreadTweetNum(activity, accountId, 1L);
        updateUnreadTweetNum(activity, accountId, 2L);
        updateUnreadTweetNum(activity, accountId, 3L);

        final UserList displayList = getDisplayedUserlist(activity);
        if (displayList == null) {
            // 表示中のリストが無い場合はリストタブの未読件数表示を隠す
            MyLog.d("Twipple", "updateAllTLUnreadTweetNum activity: " + activity);

            final TextView batchView = (TextView) activity.findViewById(
                    R.id.tab_list_read_num);
            if (batchView != null) {
                batchView.setVisibility(View.GONE);
            }
        } else {
            // Any id other than 1 to 3 is shown on the fourth tab.
            updateUnreadTweetNum(activity, accountId, displayList.getId());
        }
    }


    /** 未読ツイート件数の表示を更新する.
     * DBから未読件数を取得し、対応するタブに設定する。
     *
     * @param activity アクティビティ
     * @param accountId アカウントID
     * @param belongId タイムラインID
     *
     */
    public static void updateUnreadTweetNum(final Activity activity, final long accountId,
            final long belongId) {
        final TwippleMainActivity mainTab = getMainTabActivity(activity);
        // Nothing is updated when the activity is not hosted in TwippleMainActivity.
        if (mainTab != null) {
            int unreadTweetCount = Dao.getInstance(activity.getApplicationContext())
                    .getUnreadTweetCount(activity.getApplicationContext(), belongId, accountId);

            final TextView tv;
            switch ((int) belongId) {
            case 1:
                tv = (TextView) mainTab.getTabWidget().getChildAt(0).findViewById(R.id.tab_read_num);
                break;
            case 2:
                tv = (TextView) mainTab.getTabWidget().getChildAt(1).findViewById(R.id.tab_read_num);
                break;
            case 3:
                tv = (TextView) mainTab.getTabWidget().getChildAt(2).findViewById(R.id.tab_read_num);
                break;
            default: // それ以外(リスト)は4番目のタブ
                // getChildAt(3) requires the tab widget to have at least four tabs.
                tv = (TextView) mainTab.getTabWidget().getChildAt(3).findViewById(R.id.tab_read_num);
                break;
            }
            if (tv != null) {
                // A zero count hides the badge instead of showing "0".
                if (unreadTweetCount == 0) {
                    tv.setVisibility(View.GONE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(String.valueOf(unreadTweetCount));
                }
            }
        }
    }

    /**
     * Set a flag to update or not to update a timeline with id " belongId ".
     * @param context	context
     * @param belongId timeline id
     * @param flag	update when true
     */
    public static void setUpdateTimelineFlag(Context context, long belongId, boolean flag) {
        // 値を格納する(Preferenceの取得)
        SharedPreferences sp =
            context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Unlike the other settings in this file, this key has no account id prefix. The flag for
        // a given belongId is therefore shared by every account.
        editor.putBoolean("update_timeline_flag" + belongId, flag);
        editor.commit();
    }

    /**
     * get a flag to update or not to update a timeline with id " belongId ".
     * @param context	context
     * @param belongId timeline id
     * @return true = time to refresh
     */
    public static boolean getUpdateTimelineFlag(Context context, long belongId) {
        // ValueGet
        SharedPreferences sp =
            context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        // The default is false, so a timeline whose flag was never set is not refreshed.
        return sp.getBoolean("update_timeline_flag" + belongId, false);
    }

    /**
     * check if text is English or not?
     * @param str input text
     * @return true is English str
     */
    public static boolean isEnglishOnlyStr(String str) {
        // MATCH_ASCII allows only printable ASCII, from space to tilde, and needs at least one
        // character. "Hello, world!" is true. An empty string, a tab or a newline gives false.
        return str.matches(MATCH_ASCII);
    }

    /**
     * get mine language.
     * @param context activity
     * @return user's language
     */
    public static String getUserLanguage(Context context) {
        String ret = null;

        String myName = TwitterHelper.getInstance().getScreenName(context);
        UserBean userInfo = Dao.getInstance(context).getUserInfo(myName);

        // This returns null when there is no screen name or no cached user info for it.
        if (myName != null && userInfo != null) {
            ret = userInfo.getLang();
        }

        return ret;
    }

    /**
     * 画像のサイズの種類.
     * */
    public enum ThumbnailSize {
        /**
         * 大サイズ.
         */
        BIG,
        /**
         * 中サイズ.
         */
        NORMAL
    }
}

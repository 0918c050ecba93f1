/*
 * Builds list rows for a tweet timeline and for a one-to-one direct-message conversation, and
 * leaves getLastId and the BaseAdapter item methods to subclasses. The constructor reads display
 * settings once into fields: theme colors, icon size and quality, font size and the thumbnail
 * toggle. getView2 or getConversationView then inflates or reuses a row, fills it from a TweetBean
 * and wires click handlers. Icons and thumbnails missing from the local cache are fetched by
 * AsyncTasks that are deduplicated by URL and throttled through paired wait and exec queues. Each
 * finished task scans the visible children of the ListActivity's list for views whose tags still
 * name its URL, fills them and starts the next waiting task, so a tag must be set before a task
 * can finish and cleared once used.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.ColorBaseUtil.TweetType;
import jp.ne.calmebex.twipple.GIFView;
import jp.ne.calmebex.twipple.ImageActivity;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.MultiImageView;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.ThumbnailView;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.profile.ProfileImageSize;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.setting.SettingReader.BaseColor;
import jp.ne.calmebex.twipple.setting.SettingReader.FontSize;
import jp.ne.calmebex.twipple.setting.SettingReader.IconSize;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil.TIMELINE_MODE;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.ui.RetweetView;
import jp.ne.calmebex.twipple.util.CheckProtectedUserLoader;
import jp.ne.calmebex.twipple.util.LinkMaker;
import jp.ne.calmebex.twipple.util.QuoteTweetChecker;
import jp.ne.calmebex.twipple.util.RetweetLoader;

/**
 * Being abstract and not defining getCount, getItem, getItemId or getView, this class needs
 * concrete subclasses to supply those and getLastId, typically delegating each row to getView2 or
 * getConversationView.
 */
public abstract class TimelineAdapterBase extends BaseAdapter {
  public static final String TWEET_BEAN_KEY = "tweet_bean_key";

  /**
   * Joined with the tweet's screen name, the status segment and the tweet id to form the link
   * opened when a row's time label is tapped.
   */
  private static final String officialUrl = "http://mobile.twitter.com/";
  private static final String status = "/status/";

  private ListActivity activity;
  private LayoutInflater inflater;
  /**
   * Read only once in the constructor, so a change to the thumbnail setting takes effect only when
   * a new adapter is built.
   */
  private boolean showThumnail;
  /**
   * Character cap used by getTweetText; it comes from an integer resource, so it can differ per
   * resource configuration.
   */
  private int mMaxTweetLength;
  /**
   * MULTI_REPLY disables profile, screen-name and time-label navigation and selects the
   * multi-reply background in getView2.
   */
  private TwitterTimelineUtil.TIMELINE_MODE mode;
  private int unreadDateColor;
  private int readDateColor;
  /**
   * Drawable ids for row backgrounds by tweet kind; for the OTHER base color none is assigned, so
   * they stay 0 and setBackgroundResource(0) clears the background until ColorBaseUtil applies its
   * own colors.
   */
  private int normalBgColorResource;
  private int mytweetBgColorResource;
  private int mentionBgColorResource;
  private int gapTextColor;
  private int gapBgColor;
  private IconSize iconSize;
  private ProfileImageSize iconQuality;
  private long myUserId;
  private String myProfileImageUrl;
  /**
   * Layout inflated for timeline rows, chosen from the font size in the constructor;
   * getConversationView also assigns this same field before inflating DM rows.
   */
  private int timelineListLayoutId;
  /**
   * Compared with the current date formatted as "MMdd" when a gap row is inflated.
   */
  private String YAMI_DATE = "0401";
  /**
   * Only stored and exposed through the accessors at the end of the class; nothing in this class
   * reads it otherwise.
   */
  private boolean mustInvalidate = false;

  /**
   * Profile-icon downloads: the exec list holds started tasks, the wait list queued ones; a URL
   * present in either is not queued again, and each task's onPostExecute moves the head of the
   * wait list into the exec list.
   */
  private List<GetProfileImageTask> getProfileImageTaskWaitQ =
      Collections.synchronizedList(new ArrayList<GetProfileImageTask>());
  private List<GetProfileImageTask> getProfileImageTaskExecQ =
      Collections.synchronizedList(new ArrayList<GetProfileImageTask>());
  /**
   * Thumbnail downloads, managed like the profile-icon queues but with a smaller concurrency
   * limit.
   */
  private List<GetThumbnailTask> getThumbnailTaskWaitQ =
      Collections.synchronizedList(new ArrayList<GetThumbnailTask>());
  private List<GetThumbnailTask> getThumbnailTaskExecQ =
      Collections.synchronizedList(new ArrayList<GetThumbnailTask>());
  /**
   * Every ViewHolder handed out by getView2, added once each and removed when its row is turned
   * into a gap row.
   */
  private List<ViewHolder> holderlist = new ArrayList<ViewHolder>();

  private Handler mHandler = new Handler();

  /**
   * The activity is kept for inflation, resources, starting activities and for getListView, which
   * the download tasks scan after finishing.
   */
  public TimelineAdapterBase(ListActivity activity) {
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
    SettingReader sr = SettingReader.getInstance(activity);
    showThumnail = sr.showThumnail();
    mMaxTweetLength = activity.getResources().getInteger(R.integer.timeline_max_tweet_length);
    
    // The multi-reply TimelineActivityBase is named with its full package because a different
    // class of the same simple name in this package is used for scroll state further down.
    if (activity instanceof jp.ne.calmebex.twipple.timeline.multireply.TimelineActivityBase) {
      mode = TIMELINE_MODE.MULTI_REPLY;
    } else {
      mode = TIMELINE_MODE.NORMAL;
    }

    // ベースカラーの設定
    BaseColor baseColor = ((MyApplication) activity.getApplication()).getBaseColor(activity);

    // デフォルトカラー
    unreadDateColor = activity.getResources().getColor(R.color.tweet_text_unread);

    // Each named base color sets the read date color, the three row selectors and the gap colors;
    // black uses the dark-theme primary text color, the other named colors the light-theme one
    // with the white gap colors.
    if (baseColor == BaseColor.BASE_COLOR_BLACK) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_dark);
      normalBgColorResource = R.drawable.timeline_selector_black;
      mytweetBgColorResource = R.drawable.timeline_selector_black_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_black_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_black);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_black);
    } else if (baseColor == BaseColor.BASE_COLOR_WHITE) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_light);
      normalBgColorResource = R.drawable.timeline_selector_white;
      mytweetBgColorResource = R.drawable.timeline_selector_white_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_white_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_white);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_white);
    } else if (baseColor == BaseColor.BASE_COLOR_PINK) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_light);
      normalBgColorResource = R.drawable.timeline_selector_pink;
      mytweetBgColorResource = R.drawable.timeline_selector_pink_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_pink_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_white);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_white);
    } else if (baseColor == BaseColor.BASE_COLOR_BEIGE) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_light);
      normalBgColorResource = R.drawable.timeline_selector_beige;
      mytweetBgColorResource = R.drawable.timeline_selector_beige_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_beige_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_white);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_white);
    } else if (baseColor == BaseColor.BASE_COLOR_BLUE) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_light);
      normalBgColorResource = R.drawable.timeline_selector_blue;
      mytweetBgColorResource = R.drawable.timeline_selector_blue_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_blue_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_white);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_white);
    } else if (baseColor == BaseColor.BASE_COLOR_GREEN) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_light);
      normalBgColorResource = R.drawable.timeline_selector_green;
      mytweetBgColorResource = R.drawable.timeline_selector_green_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_green_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_white);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_white);
    } else if (baseColor == BaseColor.BASE_COLOR_CHOCO_MINT) {
      readDateColor = activity.getResources().getColor(android.R.color.primary_text_light);
      normalBgColorResource = R.drawable.timeline_selector_choco_mint;
      mytweetBgColorResource = R.drawable.timeline_selector_choco_mint_mytweet;
      mentionBgColorResource = R.drawable.timeline_selector_choco_mint_mention;
      gapTextColor = activity.getResources().getColor(R.color.tweet_text_gap_white);
      gapBgColor = activity.getResources().getColor(R.color.tweet_bg_gap_white);
    } else if (baseColor == BaseColor.OTHER) {
      readDateColor = ColorBaseUtil.getDateColor(activity,0);
      unreadDateColor = ColorBaseUtil.getDateColor(activity,1);
    } 

    this.iconSize = SettingReader.getInstance(activity.getApplicationContext()).getIconSize();
    this.iconQuality = SettingReader.getInstance(activity.getApplicationContext()).getIconQuality();
    // Cached so rows can be compared against the signed-in user's id without asking TwitterHelper
    // for every row.
    this.myUserId = TwitterHelper.getInstance().getId(activity);
    this.myProfileImageUrl = TwitterHelper.getInstance().getUserIconUrl(activity);

    // Maps each of the five font sizes to its timeline row layout; any other value leaves the
    // layout id at 0.
    FontSize fontSize = sr.getFontSize();
    if (fontSize == FontSize.VERYBIG) {
      this.timelineListLayoutId = R.layout.timeline_list_verylarge;
    } else if (fontSize == FontSize.BIG) {
      this.timelineListLayoutId = R.layout.timeline_list_large;
    } else if (fontSize == FontSize.NORMAL) {
      this.timelineListLayoutId = R.layout.timeline_list_medium;
    } else if (fontSize == FontSize.SMALL) {
      this.timelineListLayoutId = R.layout.timeline_list_small;
    } else if (fontSize == FontSize.VERYSMALL) {
      this.timelineListLayoutId = R.layout.timeline_list_verysmall;
    }
  }

  /**
   * Returns a gap row when bean.getKind() is 0 and a full tweet row otherwise; a convertView is
   * reused only when it is of the same kind, which the presence of R.id.GapLayout inside it
   * decides.
   */
  public View getView2(final TweetBean bean, int position, View convertView, ViewGroup parent) {
    Log.d("TimelineAdapterBase", "position:" + position);

    SettingReader sr = SettingReader.getInstance(activity);
    View twView = convertView;

    // 分断の場合
    if (bean.getKind() == 0) {
      // convertViewが無いか分断用でない場合は分断用のレイアウトを生成する
      if (convertView == null || convertView.findViewById(R.id.GapLayout) == null) {
        // A tweet row becoming a gap row drops its holder from holderlist and has its images and
        // backgrounds released by cleanupView before a gap layout replaces it.
        if (convertView != null) {
          holderlist.remove(convertView.getTag());
          cleanupView(convertView);
        }
        twView = inflater.inflate(R.layout.timeline_list_gap, null);
        // 4月1日は専用の文言を表示する
        Date date = new Date();
        // The date is checked only while inflating, so a reused gap row keeps whatever text and
        // text color it got when it was created.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        if (sdf.format(date).equals(YAMI_DATE)) {
          ((TextView) twView.findViewById(R.id.GapText)).setText(activity.getString(R.string.timeline_gap_text_april));
        } else {
          ((TextView) twView.findViewById(R.id.GapText)).setText(activity.getString(R.string.timeline_gap_text));
        }
      ((TextView) twView.findViewById(R.id.GapText)).setTextColor(gapTextColor);
      }

      // 背景色の設定
      twView.setBackgroundColor(gapBgColor);
     

      // Runs on every call, after the gap background, so base-color styling applied here takes
      // precedence over gapBgColor.
      ColorBaseUtil.setColor(activity, twView);

    } else {
      // 通常のツイートの場合
      ViewHolder holder = null;
      // A fresh tweet layout is inflated when there is no convertView or when it is a gap row; the
      // gap view is cleaned up first but not removed from holderlist, since a gap row carries no
      // holder tag.
      if (convertView == null || convertView.findViewById(R.id.GapLayout) != null) {
        if (convertView != null) {
          cleanupView(convertView);
        }
        twView = inflater.inflate(timelineListLayoutId, null);
        // 検索画面の場合はヘッダーを非表示
        if (activity instanceof TimelineSearchActivity ||
            activity instanceof TimelineSearchMentionAcitivity) {
          // Hidden only once, at inflation, so a reused row keeps this state from its first
          // creation.
          twView.findViewById(R.id.ItemFlameHeader2).setVisibility(View.GONE);
        }
      } else {
        // The holder from the reused row is kept, so the findViewById lookups below run only for
        // newly inflated views.
        holder = (ViewHolder) convertView.getTag();
        // 前回の画像の後読みが反映されないように、タグを無効にする
        if (holder != null) {
          holder.profileImage.setTag(null);
          holder.retweetProfileImage.setTag(null);
          holder.myProfileIcon.setTag(null);
        }

      }
      // Runs for a newly inflated view or a reused one without a holder tag; the holder is
      // attached with setTag so later calls find it.
      if (holder == null) {
        holder = new ViewHolder();
        holder.profileImage = (ImageView) twView.findViewById(R.id.ProfileImage_);
        holder.replyImage = (ImageView) twView.findViewById(R.id.ReplyImage);
        holder.itemFlameHeader2 = (LinearLayout) twView.findViewById(R.id.ItemFlameHeader2);
        holder.itemFlameHeader3 = (LinearLayout) twView.findViewById(R.id.ItemFlameHeader3);
        holder.name = (TextView) twView.findViewById(R.id.Name);
        holder.screnName = (TextView) twView.findViewById(R.id.ScreenName);
        holder.screnName2 = (TextView) twView.findViewById(R.id.ScreenName2);
        holder.createdAt = (TextView) twView.findViewById(R.id.CreatedAt);
        holder.tweetText = (TextView) twView.findViewById(R.id.TweetText);
        holder.protectedIcon = (ImageView) twView.findViewById(R.id.Protected);
        holder.retweetIcon = (ImageView) twView.findViewById(R.id.RetweetIcon);
        holder.favorit = (ImageView) twView.findViewById(R.id.Favorit);
        holder.geoLocation = (ImageView) twView.findViewById(R.id.GeoLocation);
        holder.conversation = (ImageView) twView.findViewById(R.id.Conversation);
        holder.myProfileIcon = (ImageView) twView.findViewById(R.id.MyProfileImage);
        holder.tweetListRetweet = (LinearLayout) twView.findViewById(R.id.TweetListRetweet);
        holder.retweetScreenName = (TextView) twView.findViewById(R.id.RetweetScreenName);
        holder.retweetScreenNameString = (TextView) twView.findViewById(R.id.RetweetScreenNameString);
        holder.retweetProfileImage = (ImageView) twView.findViewById(R.id.RetweetProfileImage);
        holder.thumbnailProgressBar = (ProgressBar) twView.findViewById(R.id.TimelineThumbnailProgressBar);
        holder.tweetListThumbnail = (MultiImageView) twView.findViewById(R.id.TweetListThumbnail);
        // Initial tag of -1 is set before the MultiImageView has any bean.
        holder.tweetListThumbnail.setTag(Long.valueOf(-1));
        holder.senderMessage = (TextView) twView.findViewById(R.id.SenderMessage);
        holder.senderMessageEn = (TextView) twView.findViewById(R.id.SenderMessageEn);
        holder.tweetItemFlame = (LinearLayout) twView.findViewById(R.id.TweetItemFlame);
        // Icon size comes from the setting read at construction; see getUserIconParam for the
        // pixel sizes.
        holder.profileImage.setLayoutParams(getUserIconParam(iconSize));
        holder.absoluteTime = (TextView)twView.findViewById(R.id.AbsoluteTime);

        holder.retweetView = (RetweetView)twView.findViewById(R.id.retweet_view);
        twView.setTag(holder);
      }
      // contains compares references, so a recycled row does not add its holder twice.
      if (!holderlist.contains(holder)) {
        holderlist.add(holder);
      }

      // Records which list position the holder currently shows; rebinding a recycled row
      // overwrites it.
      holder.position = position;

      // スクロールの状態取得
      int listViewScrollState = -1;
      if (activity instanceof TimelineActivityBase) {
        listViewScrollState = ((TimelineActivityBase) activity).getListViewScrollState();
      }

      // 背景色の設定

      TweetType tweetType = TweetType.NORMAL;
      // Multi-reply mode takes precedence: when the application reports the bean as a reply tweet,
      // the mention and own-tweet checks below are skipped.
      if (mode == TIMELINE_MODE.MULTI_REPLY && ((MyApplication) activity.getApplication()).isReplyTweet(bean)) {
        // 複数リプライのツイートの場合
        twView.setBackgroundResource(R.drawable.timeline_selector_multi_reply);
        tweetType = TweetType.MULTI_REPLAY;
      } else {

        // The own-tweet test runs after the mention test, so a user's own tweet that also names
        // them ends with the my-tweet background and TweetType.MY; a mention from someone else
        // keeps MENTION.
        String myScreenName = TwitterHelper.getInstance().getScreenName(activity);
        int bgColorResource = normalBgColorResource;
        // 自分宛て
        if (TimelineUtil.isScreenNameIncluded(myScreenName, bean.getText())) {
          bgColorResource = mentionBgColorResource;
          tweetType = TweetType.MENTION;
        }
        // 自分のツイート
        if (myScreenName.equalsIgnoreCase(bean.getScreenName())) {
          bgColorResource = mytweetBgColorResource;
          tweetType = TweetType.MY;
        }

        twView.setBackgroundResource(bgColorResource);
      }

      // The row frame carries the tweet id as a Long for code outside this method to read.
      holder.tweetItemFlame.setTag(Long.valueOf(bean.getId()));
      long userId = bean.getUserId();
      String screenName = "@" + bean.getScreenName();
      String name = bean.getName();
      String profileImageURL = bean.getProfileImageURL();
      String retweetScreenName = null;
      String retweetProfileImageURL = null;
      // A non-empty DM partner screen name marks a direct message; such rows always get the normal
      // background, overriding the choice made above.
      if ((bean.getDmuserScreenName() != null) && (bean.getDmuserScreenName().length() > 0)) {
        // DMの場合
        String dmuserScreenName = "@" + bean.getDmuserScreenName();
        
        // DMは通常の背景にする
        twView.setBackgroundResource(normalBgColorResource);
        holder.itemFlameHeader2.setVisibility(View.GONE);
        holder.name.setVisibility(View.GONE);
        // 自分が送信した場合
        if (userId == myUserId) {
          holder.screnName.setText(dmuserScreenName);
          holder.itemFlameHeader3.setVisibility(View.VISIBLE);
          setImageFromCacheOrNetwork(myProfileImageUrl, holder.myProfileIcon, R.id.MyProfileImage,
              listViewScrollState);
          holder.replyImage.setVisibility(View.VISIBLE);

          // Locale.JAPAN matches only the exact default locale ja_JP; any other locale, including
          // Japanese without that country, takes the English branch and the English-layout view
          // with a trailing space.
          if (Locale.JAPAN.equals(Locale.getDefault())) {
            holder.senderMessage.setText(" " + activity.getResources().getString(R.string.timeline_from));
          } else {
            holder.senderMessageEn.setText(new StringBuilder(activity.getResources().getString(R.string.timeline_from)).append(" ").toString());
          }

        } else {
          holder.screnName.setText(screenName);
          // 自分以外からの場合
          holder.itemFlameHeader3.setVisibility(View.GONE);
          holder.replyImage.setVisibility(View.GONE);
        }
      } else {
        // Non-DM rows: search screens show only the handle in screnName on one line, other screens
        // show the name with the handle moved to screnName2.
        holder.itemFlameHeader3.setVisibility(View.GONE);
        holder.replyImage.setVisibility(View.GONE);
        // 検索の場合は1行
        if (activity instanceof TimelineSearchActivity ||
            activity instanceof TimelineSearchMentionAcitivity) {
          holder.name.setVisibility(View.GONE);
          holder.screnName.setText(screenName);
        } else {
          holder.name.setText(name);
          holder.screnName.setVisibility(View.GONE);
          holder.screnName2.setText(screenName);
        }
      }
     
      // Plain text is set first; the quote and retweet loaders below may replace it later with the
      // expanded text minus the quoted link.
      holder.tweetText.setText(getTweetText(bean.getText()));

      // リツイート
      holder.retweetView.clear();
      // Held in a final local so the loader callbacks can update the same TextView once they
      // finish.
      final TextView tweetText = holder.tweetText;

      // 引用ツイートの場合
      if(bean.getQuoteRtStatusId() != null && bean.getQuoteRtBean() != null 
          || bean.isProtectedQuoteRT()){
        //リツイートのリンクを外す
        if (!bean.isProtectedQuoteRT()) {
          // For a readable quote the quote's display URL is removed from the expanded text, since
          // the quoted tweet is shown separately in the retweet view.
          tweetText.setText(getTweetText(bean.getTextExpanded().replace(bean.getQuoteRtDisplayUrl(), "")));
        }
        holder.retweetView.setEntity(bean.getQuoteRtBean(), bean.isProtectedQuoteRT());
        // CheckProtectedUserLoader runs first; only when its result is non-null, not protected and
        // has no bean does a RetweetLoader run to fetch the quoted tweet, otherwise the superclass
        // callback handles the result.
        new CheckProtectedUserLoader(activity, bean, holder.retweetView){
          @Override
          protected void onPostExecute(QuoteTweetChecker.RTInfo result) {
            // 鍵付きユーザでなく、引用元ツイートが取得できていない場合のみ、RetweetLoaderで取得を試行する
            if (result != null && !result.isProtectedRT && result.bean == null) {
              // mRv is taken from the enclosing loader and passed on, so the follow-up loader
              // writes to the same retweet view.
              RetweetLoader rl = new RetweetLoader(TimelineAdapterBase.this.activity, bean, mRv){

                @Override
                protected void onPostExecute(QuoteTweetChecker.RTInfo result) {
                  super.onPostExecute(result);
                  //quoteされていたらURLを削除する
                  if(result != null && !bean.isProtectedQuoteRT()){
                    // Once a quoted tweet is resolved, the expanded text is shown with
                    // result.displayUrl cut out, then shortened by getTweetText.
                    tweetText.setText(getTweetText(bean.getTextExpanded().replace(result.displayUrl, "")));
                  }
                }
              };
              rl.execute();
            } else {
              super.onPostExecute(result);
            }
          }
        }.execute();

      }else{
        // Tweets without quote data still go through RetweetLoader, which may discover a quote;
        // the link is removed only when a non-null result arrives and the bean is not a protected
        // quote.
        new RetweetLoader(activity,bean,holder.retweetView){
          @Override
          protected void onPostExecute(QuoteTweetChecker.RTInfo result) {
            super.onPostExecute(result);
            //quoteされていたらURLを削除する
            if(result != null && !bean.isProtectedQuoteRT()){
              tweetText.setText(getTweetText(bean.getTextExpanded().replace(result.displayUrl, "")));
            }
          }
        }.execute();
      }

      // The retweeter's icon URL is converted with the icon quality from SettingReader before
      // being passed to setImageFromCacheOrNetwork, which converts with iconQuality again.
      if ((bean.getRetweetScreenName() != null) && (bean.getRetweetScreenName().length() > 0)) {
        // リツイートだった場合
        retweetScreenName = "@" + bean.getRetweetScreenName();
        retweetProfileImageURL = TwitterHelper.getInstance().getImageUrl(bean.getRetweetProfileImageURL(),
            sr.getIconQuality());
      }
      holder.protectedIcon.setVisibility(bean.isUserProtected() ? View.VISIBLE : View.GONE);
      holder.favorit.setVisibility(bean.isFavorited() ? View.VISIBLE : View.GONE);
      if (bean.getGeoLocation() != null) {
        // The location marker needs both coordinates non-zero: latitude 35.6 with longitude 0
        // hides it, as does a null location.
        holder.geoLocation.setVisibility(bean.getGeoLocation().getLatitude() != 0
            && bean.getGeoLocation().getLongitude() != 0 ? View.VISIBLE : View.GONE);
      } else {
        holder.geoLocation.setVisibility(View.GONE);
      }
      // -1 is the value treated as "not a reply"; any other reply-to id shows the conversation
      // marker.
      holder.conversation.setVisibility(bean.getInReplyToStatusId() != -1 ? View.VISIBLE : View.GONE);

      // The retweet strip, icon and retweeter's image appear only when a non-empty retweeter name
      // was found above.
      int visibility = (retweetScreenName != null) && (retweetScreenName.length() > 0) ? View.VISIBLE
          : View.GONE;
      holder.retweetIcon.setVisibility(visibility);
      if (visibility == View.VISIBLE) {
        holder.tweetListRetweet.setVisibility(View.VISIBLE);
        holder.retweetScreenName.setText(String.format(retweetScreenName));
        holder.retweetScreenNameString.setText(activity.getResources().getString(R.string.timelint_retweet));
        setImageFromCacheOrNetwork(retweetProfileImageURL, holder.retweetProfileImage,
            R.id.RetweetProfileImage, listViewScrollState);
      } else {
        holder.tweetListRetweet.setVisibility(View.GONE);
      }

      // プロフィール画像の取得
      setImageFromCacheOrNetwork(profileImageURL, holder.profileImage, R.id.ProfileImage_,
          listViewScrollState);

      // サムネイルを表示しないモードの場合は非表示
      if (showThumnail == false) {
        // Only hidden here; the view is not made visible again in this method when thumbnails are
        // enabled.
        holder.tweetListThumbnail.setVisibility(View.GONE);
      }

      // サムネイル画像の取得
      if (showThumnail) {
        Log.d("TimelineAdapterBase", "initLoader twId:" + bean.getId());
        // The MultiImageView is cleared before the new bean is set so images of the previous tweet
        // in a recycled row are dropped.
        holder.tweetListThumbnail.clear();
        holder.tweetListThumbnail.setBean(bean,0,false);
      }
      // A new listener is built per bind and captures this bean, replacing the listener from the
      // row's previous binding.
      View.OnClickListener clickLisner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mode != TIMELINE_MODE.MULTI_REPLY) {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("ScreenName", bean.getScreenName());
            activity.startActivity(intent);
          }
        }
      };
      holder.profileImage.setOnClickListener(clickLisner);

      // 長押し時はユーザーメニューを表示
      View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        // Returning true consumes the long press, so the normal click listener does not also open
        // the profile.
        @Override
        public boolean onLongClick(View v) {
          if (mode != TIMELINE_MODE.MULTI_REPLY) {
            ((TimelineActivityCommonBase) activity).onCreateUserContextMenu(bean);
          }
          return true;
        }
      };
      holder.profileImage.setOnLongClickListener(longClickListener);

      // Listeners are attached to whichever screen-name views exist; they read the displayed text,
      // so they follow rebinding without capturing the bean.
      setOnClickListenerScreenName(holder);

      // ベースカラーの設定
      ColorBaseUtil.setColor(TimelineUtil.getPopupActivity(activity), twView);

      // セレクターの設定
      // カスタムカラーの場合
      if (ColorBaseUtil.setTweetSelector(activity, twView, tweetType) == false) {
      
        // Used only when ColorBaseUtil.setTweetSelector returns false; -1 means no custom
        // background, leaving the background chosen above.
        int tweetTextColor = ColorBaseUtil.getTweetBgColor(activity, twView, tweetType);
        if (tweetTextColor != -1) {
          twView.setBackgroundColor(tweetTextColor);
        }
      }
      // Applied regardless of the selector result; -1 means no custom text color, so the layout's
      // color stays.
      int tweetTextColor = ColorBaseUtil.getTweetTextColor(activity, twView, tweetType);
      if (tweetTextColor != -1) {
        holder.tweetText.setTextColor(tweetTextColor);
      }

      // 未読・既読の判定
      int dateStyle;
      // A read status of 1 uses ColorBaseUtil's color for argument 1 and falls back to
      // unreadDateColor; the tag of createdAt then holds readDateColor as an Integer, while every
      // other status clears that tag.
      if (bean.getReadStatus() == 1) {
        int dateColor = ColorBaseUtil.getDateColor(activity, 1);
        if (dateColor == -1) {
          dateColor = unreadDateColor;
        }
        dateStyle = dateColor;
        holder.createdAt.setTag(new Integer(readDateColor));
      } else {

        int dateColor = ColorBaseUtil.getDateColor(activity, 0);
        
        if (dateColor == -1) {
          dateColor = readDateColor;
        }
        dateStyle = dateColor;
        holder.createdAt.setTag(null);
      }
      holder.createdAt.setTextColor(dateStyle);
      // Relative time is computed when the row is bound and is not refreshed here afterwards.
      holder.createdAt.setText(TimelineUtil.toRelativeTime(activity, bean.getCreatedAt()));

      // 絶対時間表示のON/OFF
      if (sr.showAbsoluteTime()) {
        holder.absoluteTime.setVisibility(View.VISIBLE);
        // A new SimpleDateFormat per bind, with two-digit year and 24-hour time, in the default
        // locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm");
        holder.absoluteTime.setText(df.format(bean.getCreatedAt()));
      } else {
        holder.absoluteTime.setVisibility(View.GONE);
      }

      // 日付の個別ブラウザ遷移
      if(bean.getDmuserScreenName() == null || bean.getDmuserScreenName().length() <= 0) {
        View.OnClickListener createdAtClickLisner = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (mode != TIMELINE_MODE.MULTI_REPLY) {
              LinkMaker.setActionViewForAu(activity, officialUrl + bean.getScreenName() + status + bean.getId());
            }
          }
        };
        holder.createdAt.setOnClickListener(createdAtClickLisner);
        holder.absoluteTime.setOnClickListener(createdAtClickLisner);
      }

    }
    return twView;
  }

  /**
   * 長いツイートを短くする
   */
  private String getTweetText(String tweetText) {
     if (tweetText.length() > mMaxTweetLength) {
       tweetText = new StringBuilder(tweetText.substring(0, mMaxTweetLength - 1)).append("…").toString();
    }

    return tweetText;
  }

  /**
   * スクリーン名のタップでプロフィール画面へ遷移させる
   */
  private void setOnClickListenerScreenName(ViewHolder holder) {
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mode != TIMELINE_MODE.MULTI_REPLY) {
          Intent intent = new Intent(activity, ProfileActivity.class);
          // Viewから@を抜いたスクリーン名を取り出す
          String screenName =((String)((TextView) v).getText()).substring(1);
          intent.putExtra("ScreenName", screenName);
          activity.startActivity(intent);
        }
      }
    };
    if (holder.screnName != null) {
      holder.screnName.setOnClickListener(listener);  
    }
    if (holder.screnName2 != null) {
      holder.screnName2.setOnClickListener(listener);
    }
    // リツイートの場合はそっちもクリックできるようにする
    if (holder.retweetScreenName != null) {
      holder.retweetScreenName.setOnClickListener(listener);
    }
  }

  // 個別DM一覧
  public View getConversationView(final TweetBean bean, int position, View convertView, ViewGroup parent) {
    // convertViewは使わない.

    SettingReader sr = SettingReader.getInstance(activity);

    FontSize fontSize = sr.getFontSize();
    // 自分からのDM
    if (bean.getUserId() == myUserId) {
      if (fontSize == FontSize.VERYBIG) {
        this.timelineListLayoutId = R.layout.dm_conversation_self_verylarge;
      } else if (fontSize == FontSize.BIG) {
        this.timelineListLayoutId = R.layout.dm_conversation_self_large;
      } else if (fontSize == FontSize.NORMAL) {
        this.timelineListLayoutId = R.layout.dm_conversation_self_medium;
      } else if (fontSize == FontSize.SMALL) {
        this.timelineListLayoutId = R.layout.dm_conversation_self_small;
      } else if (fontSize == FontSize.VERYSMALL) {
        this.timelineListLayoutId = R.layout.dm_conversation_self_verysmall;
      }
    } else {
      // 他人からのDM
      if (fontSize == FontSize.VERYBIG) {
        this.timelineListLayoutId = R.layout.dm_conversation_verylarge;
      } else if (fontSize == FontSize.BIG) {
        this.timelineListLayoutId = R.layout.dm_conversation_large;
      } else if (fontSize == FontSize.NORMAL) {
        this.timelineListLayoutId = R.layout.dm_conversation_medium;
      } else if (fontSize == FontSize.SMALL) {
        this.timelineListLayoutId = R.layout.dm_conversation_small;
      } else if (fontSize == FontSize.VERYSMALL) {
        this.timelineListLayoutId = R.layout.dm_conversation_verysmall;
      }
    }
    // A local inflater shadows the field; both come from the same activity.
    LayoutInflater inflater = LayoutInflater.from(activity);
    View twView = inflater.inflate(timelineListLayoutId, null);

    final ViewHolder holder;
    // Only the views present in DM layouts are looked up; the other holder fields stay null and
    // setOnClickListenerScreenName is not called here.
    holder = new ViewHolder();
    holder.profileImage = (ImageView) twView.findViewById(R.id.ProfileImage);
    holder.tweetText = (TextView) twView.findViewById(R.id.TweetTextDM);
    holder.thumbnailProgressBar = (ProgressBar) twView.findViewById(R.id.TimelineThumbnailProgressBar);
    holder.tweetListThumbnail = (MultiImageView) twView.findViewById(R.id.TweetListThumbnail);
    holder.createdAt = (TextView) twView.findViewById(R.id.CreatedAt);
    holder.spacer = (ImageView) twView.findViewById(R.id.Spacer);
    holder.tweetItemFlame = (LinearLayout) twView.findViewById(R.id.TweetItemFlame);
    holder.absoluteTime = (TextView)twView.findViewById(R.id.AbsoluteTime);
    holder.profileImage.setLayoutParams(getUserIconParam(iconSize));
    // The spacer matches the icon's width with zero height.
    holder.spacer.setLayoutParams(new LinearLayout.LayoutParams(getUserIconParam(iconSize).width, 0));

    twView.setTag(holder);

    // スクロールの状態取得
    int listViewScrollState = -1;
    // Same scroll-state lookup as getView2; -1 when the activity is not this package's
    // TimelineActivityBase.
    if (activity instanceof TimelineActivityBase) {
      TimelineActivityBase tab = (TimelineActivityBase) activity;
      listViewScrollState = tab.getListViewScrollState();
    }

    // 背景色の設定
    String myScreenName = TwitterHelper.getInstance().getScreenName(activity);
    // Only mention or normal backgrounds are used here; there is no multi-reply or own-tweet
    // variant.
    int bgColorResource = normalBgColorResource;
    // 自分宛て
    if (TimelineUtil.isScreenNameIncluded(myScreenName, bean.getText())) {
      bgColorResource = mentionBgColorResource;
    }
    // 個別DMの場合は自分のツイートでも背景は変えない

    twView.setBackgroundResource(bgColorResource);

    holder.tweetItemFlame.setTag(Long.valueOf(bean.getId()));
    String profileImageURL;
    // 自分
    if (bean.getUserId() == myUserId) {
      // Own messages use the icon URL cached at construction instead of the one in the bean.
      profileImageURL = myProfileImageUrl;
    } else {
      // 相手
      profileImageURL = bean.getProfileImageURL();
    }

    holder.tweetText.setText(getTweetText(bean.getText()));
    // Text is forced to black, not taken from ColorBaseUtil as in getView2.
    holder.tweetText.setTextColor(Color.BLACK);
    setImageFromCacheOrNetwork(profileImageURL, holder.profileImage, R.id.ProfileImage, listViewScrollState);
    // An OutOfSlotException ends thumbnail setup for this row; media already placed stay and the
    // rest of the row is still built.
    try {
      if (showThumnail) {
        setThumbnailImageFromCacheOrNetworkAndOnClickListner(activity, bean, holder.tweetListThumbnail,
            holder.thumbnailProgressBar, listViewScrollState);
      }
    } catch (MultiImageView.OutOfSlotException e1) {
    }
    View.OnClickListener clickLisner = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike getView2 there is no multi-reply check, so the profile always opens.
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("ScreenName", bean.getScreenName());
        activity.startActivity(intent);
      }
    };
    holder.profileImage.setOnClickListener(clickLisner);

    // 長押し時はユーザーメニューを表示
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        ((TimelineActivityCommonBase) activity).onCreateUserContextMenu(bean);
        return true;
      }
    };
    holder.profileImage.setOnLongClickListener(longClickListener);

    // ベースカラーの設定
    ColorBaseUtil.setColor(activity, twView);

    // 未読・既読の判定
    int dateStyle;
    // Same read-status color rule as getView2: status 1 uses the unread color fallback and tags
    // createdAt with readDateColor, others clear the tag.
    if (bean.getReadStatus() == 1) {
      int dateColor = ColorBaseUtil.getDateColor(activity, 1);
      if (dateColor == -1) {
        dateColor = unreadDateColor;
      }
      dateStyle = dateColor;
      holder.createdAt.setTag(new Integer(readDateColor));

    } else {
      int dateColor = ColorBaseUtil.getDateColor(activity, 0);
      if (dateColor == -1) {
        dateColor = readDateColor;
      }
      dateStyle = dateColor;
      holder.createdAt.setTag(null);
    }
    holder.createdAt.setTextColor(dateStyle);
    holder.createdAt.setText(TimelineUtil.toRelativeTime(activity, bean.getCreatedAt()));

    // 絶対時間表示のON/OFF
    if (sr.showAbsoluteTime()) {
      holder.absoluteTime.setVisibility(View.VISIBLE);
      SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm");
      holder.absoluteTime.setText(df.format(bean.getCreatedAt()));
    } else {
      holder.absoluteTime.setVisibility(View.GONE);
    }
    return twView;
  }

  /**
   * Shows a cached icon right away; otherwise shows the noimage placeholder, tags the ImageView
   * with the raw URL, and queues a download unless one for that URL is already running or waiting.
   * The tag is what GetProfileImageTask.onPostExecute later matches.
   */
  private void setImageFromCacheOrNetwork(String profileImageURL, ImageView userIcon, int profileImageResourceId,
      int listViewScrollState) {
    // The cache file name is the URL converted for iconQuality; the task converts the raw URL the
    // same way before downloading.
    String fileName = TwitterHelper.getInstance().getImageUrl(profileImageURL, iconQuality);

    // キャッシュ不在
    if (ImageUtil.isExistCacheProfileImageFile(activity, fileName) == false) {
      try {
        userIcon.setImageResource(R.drawable.noimage);
        userIcon.setTag(profileImageURL);
      } catch (Exception e) {
        e.printStackTrace();
        MyLog.e("Twipple", "Exception(setImageFromCacheOrNetwork): " + e.getLocalizedMessage());
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      }

      // Deduplication is by the raw URL; a duplicate request returns after tagging, so the running
      // task also fills this view if it is still visible when it ends.
      for (GetProfileImageTask execTask : getProfileImageTaskExecQ) {
        if (profileImageURL.equals(execTask.imageURL)) {
          return;
        }
      }
      for (GetProfileImageTask waitTask : getProfileImageTaskWaitQ) {
        if (profileImageURL.equals(waitTask.imageURL)) {
          return;
        }
      }

      GetProfileImageTask task = new GetProfileImageTask(profileImageURL, iconQuality, profileImageResourceId);
      // Starts immediately while at most 3 tasks are running, which allows 4 at once: with exec
      // sizes 0 to 3 the task starts, at size 4 it waits.
      if (getProfileImageTaskExecQ.size() <= 3){ 
        getProfileImageTaskExecQ.add(task);
        Log.d("TimelineAdapterBase", "GetProfileImageTask execute");
        // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
        // executor is used to let the started tasks overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
          task.execute(new Void[0]);
        }
      } else {
        getProfileImageTaskWaitQ.add(task);
        return;
      }
    } else {
      try {
        userIcon.setImageBitmap(ImageUtil.getImage(activity, fileName));
      } catch (Exception e) {
        e.printStackTrace();
        MyLog.e("Twipple", "Exception(setImageFromCacheOrNetwork): " + e.getLocalizedMessage());
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Downloads one profile icon in the background, then on the UI thread sets it on every visible
   * view that still carries its URL and hands its exec slot to the oldest waiting task.
   */
  class GetProfileImageTask extends AsyncTask<Void, Void, Void> {
    private String imageURL;
    private ProfileImageSize imageSize;
    /**
     * View id searched for in each visible row; the same URL can be pending for several ids (main
     * icon, retweeter icon, own icon) through separate requests.
     */
    private int resourceId;
    private Bitmap bitmap = null;

    public GetProfileImageTask(String imageURL, ProfileImageSize imageSize, int resourceId) {
      this.imageURL = imageURL;
      this.imageSize = imageSize;
      this.resourceId = resourceId;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {

      String imageUrl = TwitterHelper.getInstance().getImageUrl(imageURL, imageSize);
      try {
        // Failures of either kind are reported to ImageUtil.getImageFailure; bitmap then stays
        // null.
        bitmap = ImageUtil.makeProfileImageFromNet(activity, imageUrl, true, imageSize);
      } catch (Exception e) {
        e.printStackTrace();
        ImageUtil.getImageFailure(activity.getApplicationContext(), imageUrl);
      } catch (OutOfMemoryError e) {
        ImageUtil.getImageFailure(activity.getApplicationContext(), imageUrl);
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {

      // Only rows currently attached to the list are scanned; views scrolled away keep the
      // placeholder until they are bound again.
      ListView lv = activity.getListView();
      for (int i = 0; i < lv.getChildCount(); i++) {
        View v = lv.getChildAt(i);
        ImageView imageView = (ImageView) v.findViewById(resourceId);
        if (imageView != null) {
          String url = (String) imageView.getTag();
          if ((url != null) && (url.equals(imageURL))) {
            imageView.setImageBitmap(bitmap);
            // Clearing the tag keeps a later task or rebinding from matching this view again.
            imageView.setTag(null);
          }
        }
      }
      // Removing itself before pulling from the wait list keeps the running count at its limit;
      // each finished task starts at most one waiting task.
      getProfileImageTaskExecQ.remove(this);
      if (getProfileImageTaskWaitQ.size() > 0) {
        GetProfileImageTask task = getProfileImageTaskWaitQ.remove(0);
        getProfileImageTaskExecQ.add(task);
        Log.d("TimelineAdapterBase", "GetProfileImageTask execute");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
          task.execute(new Void[0]);
        }
      }
    }

  }

  /**
   * For each media item a MultiImageView slot is allocated: cached images are placed at once and
   * the slot is released if placing fails, uncached ones get a centered spinner, tags naming the
   * media and tweet id, and a queued download unless the same URL is already pending.
   */
  private void setThumbnailImageFromCacheOrNetworkAndOnClickListner(final Activity activity,
      final TweetBean bean, MultiImageView layout, ProgressBar progressBar, int listViewScrollState)
          throws MultiImageView.OutOfSlotException {
    List<TweetBean.Media> list = bean.getMedia();

    // The label lets the duplicate checks below skip straight to the next media item from inside
    // the inner loops.
    mediaLoop:
    for (final TweetBean.Media media : list) {
      ViewGroup frameLayout = (ViewGroup) layout.allocate(media.mediaUrl);

      if (ImageUtil.isExistCacheTweetImageFile(activity, media.mediaUrl)) {
        if (!setThumbnailImage(media.displayUrl, media.mediaUrl, frameLayout, bean.getId())) {
          layout.release(media.mediaUrl);
        }
        continue;
      }

      ProgressBar innerProgressBar = new ProgressBar(activity);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      innerProgressBar.setLayoutParams(params);
      frameLayout.addView(innerProgressBar);

      // GetThumbnailTask.onPostExecute finds frames only through these two tags. They are set
      // before the duplicate check below, so a running or waiting task for the same URL also
      // fills this frame.
      frameLayout.setTag(media);
      frameLayout.setTag(R.id.tag_image_tweetid, bean.getId());

      // 同じ画像を取得中または待機中の場合はこの画像の以降の処理を打ち切り、次の画像へ進む
      for (GetThumbnailTask execTask : getThumbnailTaskExecQ) {
        if (media.mediaUrl.equals(execTask.imageURL)) {
          continue mediaLoop;
        }
      }
      for (GetThumbnailTask waitTask : getThumbnailTaskWaitQ) {
        if (media.mediaUrl.equals(waitTask.imageURL)) {
          continue mediaLoop;
        }
      }

      GetThumbnailTask task = new GetThumbnailTask(media.mediaUrl);
      // Starts immediately while at most 1 task is running, allowing 2 concurrent thumbnail
      // downloads; a third request waits.
      if (getThumbnailTaskExecQ.size() <= 1){
        getThumbnailTaskExecQ.add(task);
        Log.d("TimelineAdapterBase", "GetThumbnailTask execute");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
          task.execute(new Void[0]);
        }
      } else {
        getThumbnailTaskWaitQ.add(task);
      }
    }
  }

  /**
   * Puts one thumbnail into the frame after removing its first child, normally the spinner.
   * Returns true when a view was built, or when the cache file was modified within the last 60000
   * ms and is taken as still downloading; returns false when the file is missing or older, or on
   * any exception.
   */
  private boolean setThumbnailImage(final String originalUrl, final String thumbnailUrl,
      ViewGroup frameLayout, final long tweetId) {
    // 先頭の子Viewを取り除く
    if (frameLayout.getChildCount() > 0) {
      frameLayout.removeViewAt(0);
    }

    try {
      View iv;
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      // DECOの場合はGIFViewで表示する
      if (TimelineUtil.twippleDecoPattern.matcher(thumbnailUrl).matches()) {
        byte[] imageData = ImageUtil.getTweetImageData(activity, thumbnailUrl);
        /** gifデータセット */
        iv = new GIFView(activity, GIFView.ViewType.TIMELINE);
        ((GIFView)iv).setResource(imageData);
        iv.setLayoutParams(lp);
        frameLayout.addView(iv);
      } else {
        Context c = activity.getApplicationContext();
        // The cache path is the configured file depository plus the file name ImageUtil derives
        // from the thumbnail URL.
        File imageFile = new File(
            SettingReader.getInstance(c).getFileDepository(c).getAbsolutePath() 
            + "/" + ImageUtil.convertTweetImageFilename(thumbnailUrl));
        Log.d("TimelineAdapterBase", "file is exist:"+imageFile.exists());
        iv = new ThumbnailView(activity);
        if(ImageUtil.setThumbnailImageForCache(activity, (ThumbnailView)iv, imageFile)){
        Log.d("TimelineAdapterBase", "file is :"+imageFile.getPath());
          iv.setLayoutParams(lp);
          frameLayout.addView(iv);
        } else {
          // 直近に更新されたファイルはダウンロード中とみなし、失敗扱いにしない
          if(imageFile.exists() && imageFile.lastModified() >= System.currentTimeMillis() - 60 * 1000){
                Log.d("TimelineAdapterBase", "file is exist(download yet).");
          } else {
              Log.d("TimelineAdapterBase", "file is not exist. :"+imageFile.getPath());
            return false;
          }
        }
      }
      // The listener is attached even when the view was not added, so it only fires for added
      // views.
      iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // In the multi-reply activity taps do nothing; elsewhere URLs containing the trend_url
          // string open through LinkMaker, all others open ImageActivity with both URLs and the
          // tweet id.
          if (!(activity instanceof jp.ne.calmebex.twipple.timeline.multireply.TimelineActivityBase)) {
            // 画像ビューアー起動
            if (originalUrl.contains(activity.getString(R.string.trend_url))) {
              LinkMaker.setActionViewForAu(activity, originalUrl);
            } else {
              Intent intent = new Intent(activity, ImageActivity.class);
              intent.putExtra("original_url", originalUrl);
              intent.putExtra("image_url", thumbnailUrl);
              intent.putExtra("tweet_id", tweetId);
              activity.startActivity(intent);
            }
          }
        }
      });
      // Padding values are raw pixels, 5 above and below.
      iv.setPadding(0, 5, 0, 5);

      return true;

    } catch (Exception e) {
      e.printStackTrace();
      MyLog.e("Twipple", "Exception(setThumbnailImage): " + e.getLocalizedMessage());
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      MyLog.e("Twipple", "Exception(setThumbnailImage): " + e.getLocalizedMessage());
    }

    return false;
  }

  /**
   * Downloads one tweet image into the cache; onPostExecute then fills every visible frame whose
   * media tag names that URL and starts the next waiting thumbnail task.
   */
  class GetThumbnailTask extends AsyncTask<Void, Void, Void> {
    private String imageURL;

    public GetThumbnailTask(String imageURL) {
      this.imageURL = imageURL;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
      ImageUtil.makeTweetImageFromNet(activity, imageURL, true);

      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {

      ListView lv = activity.getListView();
      for (int i = 0; i < lv.getChildCount(); i++) {
        View v = lv.getChildAt(i);
        MultiImageView thumbnailLayout = (MultiImageView) v.findViewById(R.id.TweetListThumbnail);
        if (thumbnailLayout != null) {
          // Up to four frames per row are checked; getFrameAt may return null for unused slots.
          for (int j = 0; j < 4; j++) {
            ViewGroup frameLayout = (FrameLayout) thumbnailLayout.getFrameAt(j);
            if (frameLayout != null) {
              TweetBean.Media media = (TweetBean.Media) frameLayout.getTag();
              if (media != null) {
                String thumbnailUrl = media.mediaUrl;
                if (thumbnailUrl.equals(imageURL)) {
                  // The tweet id comes from the frame tag set when the download was queued; both
                  // tags are cleared afterwards so the frame is not filled twice.
                  setThumbnailImage(media.displayUrl, media.mediaUrl, frameLayout,
                      (Long) frameLayout.getTag(R.id.tag_image_tweetid));
                  frameLayout.setTag(null);
                  frameLayout.setTag(R.id.tag_image_tweetid, null);
                }
              }
            }
          }
        }
      }
      // Same handoff as the profile-icon task: leave the exec list, then move at most one waiting
      // task into it and start it.
      getThumbnailTaskExecQ.remove(this);
      if (getThumbnailTaskWaitQ.size() > 0) {
        GetThumbnailTask task = getThumbnailTaskWaitQ.remove(0);
        getThumbnailTaskExecQ.add(task);
        Log.d("TimelineAdapterBase", "GetThumbnailTask execute");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
          task.execute(new Void[0]);
        }
      }
    }

  }

  /**
   * Caches the views of one row so rebinding skips findViewById; the tweet-row and DM-row code
   * each fill only the fields their layouts contain.
   */
  static class ViewHolder {
    ImageView profileImage;
    ImageView replyImage;
    LinearLayout itemFlameHeader2;
    LinearLayout itemFlameHeader3;
    TextView name;
    TextView screnName;
    TextView screnName2;
    TextView createdAt;
    TextView tweetText;
    ImageView protectedIcon;
    ImageView retweetIcon;
    ImageView myProfileIcon;
    ImageView favorit;
    ImageView geoLocation;
    ImageView conversation;
    LinearLayout tweetListRetweet;
    TextView retweetScreenName;
    TextView retweetScreenNameString;
    ImageView retweetProfileImage;
    ProgressBar thumbnailProgressBar;
    MultiImageView tweetListThumbnail;
    TextView senderMessage;
    TextView senderMessageEn;
    LinearLayout tweetItemFlame;
    TextView absoluteTime;
    RetweetView retweetView;

    /**
     * -1 until getView2 assigns the bound position.
     */
    int position = -1;
    /**
     * Set only for DM conversation rows.
     */
    ImageView spacer;
  }

  /**
   * Recursively drops image drawables, seek bar drawables and every background in a view tree so a
   * discarded row stops referencing its bitmaps.
   */
  private static final void cleanupView(View view) {
    // ImageButton is a subclass of ImageView, so it must be tested first to reach its own branch.
    if (view instanceof ImageButton) {
      ImageButton ib = (ImageButton) view;
      ib.setImageDrawable(null);
    } else if (view instanceof ImageView) {
      ImageView iv = (ImageView) view;
      // 念のため
      iv.setImageDrawable(null);
      iv.setImageBitmap(null);
    } else if (view instanceof SeekBar) {
      SeekBar sb = (SeekBar) view;
      sb.setProgressDrawable(null);
      sb.setThumb(null);
    }
    // Applied to every view visited, not just image views.
    view.setBackgroundDrawable(null);

    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      int size = vg.getChildCount();
      for (int i = 0; i < size; i++) {
        cleanupView(vg.getChildAt(i));
      }

    }
  }

  /**
   * Converts the icon size setting to square pixel dimensions from resources; getDimension returns
   * a float that the cast truncates, for example 48.9 becomes 48, and any size without a case
   * gives 0 by 0.
   */
  private LinearLayout.LayoutParams getUserIconParam(IconSize iconSize) {
    float width = 0, height = 0;
    switch (iconSize) {
    case SMALL:
      width = this.activity.getResources().getDimension(R.dimen.timeline_small_profile_icon_size);
      height = this.activity.getResources().getDimension(R.dimen.timeline_small_profile_icon_size);
      break;
    case NORMAL:
      width = this.activity.getResources().getDimension(R.dimen.timeline_medium_profile_icon_size);
      height = this.activity.getResources().getDimension(R.dimen.timeline_medium_profile_icon_size);
      break;
    case BIG:
      width = this.activity.getResources().getDimension(R.dimen.timeline_large_profile_icon_size);
      height = this.activity.getResources().getDimension(R.dimen.timeline_large_profile_icon_size);
      break;
    default:
      break;
    }

    return new LinearLayout.LayoutParams((int) width, (int) height);
  }

  public abstract long getLastId();

  /**
   * Only stored and returned here; its meaning is up to the callers.
   */
  public boolean isMustInvalidate() {
    return mustInvalidate;
  }

  public void setMustInvalidate(boolean mustInvalidate) {
    this.mustInvalidate = mustInvalidate;
  }

}

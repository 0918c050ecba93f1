/*
 * Holds one downloadable display theme: its localized names and category, sale and purchase state,
 * a set of colours, and the file names of its background images. A loader fills an instance
 * through the setters, and integer codes for type, pay type and dialog are turned into enums.
 * Screens then ask for styling by Android view ID. getTextColor and getBackgroundColor map an ID
 * to a stored or fixed colour. getBackgroundImage picks an image name from the design type, view
 * ID, activity class and screen orientation, and loads it through DesignImageDownloader.
 * getDownloadData lists the image names the current type needs. setDesignType must run before
 * getBackgroundImage or getDownloadData, because both switch on designType.
 */
package jp.ne.calmebex.twipple.design;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.profile.FollowerListActivity;
import jp.ne.calmebex.twipple.profile.FriendsListActivity;
import jp.ne.calmebex.twipple.profile.Pro_FollowerListActivity;
import jp.ne.calmebex.twipple.profile.Pro_FriendsListActivity;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageConversationActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;

/**
 * Instances are Serializable, so serialization succeeds only if every non-transient field value,
 * including each Color instance, is serializable as well.
 */
public class Design implements Serializable {
	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize with
	 * an InvalidClassException.
	 */
	private static final long serialVersionUID = 1413249549475375706L;
	public static final String DESIGN_IMAGE_FILE_PREFIX = "D_";
	public static final String DSIGN_THUMB_FILE_PREFIX = "Dt_";

	private String subCategoryName_ja;
	private String subCategoryName_en;
	private String designName_ja;
	private String designName_en;
	private String designID;
	private String designThumnnailImage;	// デザイン サムネイル画像ファイル名
	private String designSampleURL_ja;		// デザインサンプルURL
	private String designSampleURL_en;		// デザインサンプルURL
	private String designAccount;	// デザイン提供アカウント
	private String designDisplayURL;	// デザイン提供アプリURL
	
	/**
	 * Stays null until setDesignType receives 1, 2 or 3. It decides which colour and image
	 * branches apply in the lookup methods.
	 */
	private DesignType designType;

	/**
	 * Stays null until setPayType receives a known code. Code 2 (END_OF_SALE) is accepted as well.
	 */
	private PayType payType;	// 0:無料, 1：有料
	/**
	 * Whether the user already bought this design. It is kept separately from payType, so a PAY
	 * design can be both priced and purchased.
	 */
	private boolean paid;
	private String paidPriceYen;		// デザイン価格（円）
	private String paidPriceDollar;		// デザイン価格（米ドル）
	/**
	 * Unlike payType, this is set directly as an enum value, not from an integer code.
	 */
	private TargetPayType targetPayType;
	private boolean isReward;
	/**
	 * Identifier used to charge for the design through Android billing; toString prints it under
	 * the label androidPaid.
	 */
	private String designPayID;		// Android決済用
	
	/**
	 * Keeps the raw integer code. getDesignDialog translates it to DesignDialog on every call.
	 */
	private  int designDialog;	// デザインダイアログ
	
	private Color titleColor;

	/**
	 * Image name for the trend header. It is loaded for hot_title_text_view and always added to
	 * the download set, whatever the design type.
	 */
	private String trendIcon;
	private Color backgroundTrend;
	private Color text_trend;
	private Color text_trend_scroll;
	
	private Color baseColor;
	/**
	 * The single image TEXTURE designs use behind every screen background they cover.
	 */
	private String baseImageName;
	
	/**
	 * Each skin image comes as a pair: getBackgroundImage uses the plain name in portrait and the
	 * _side name in landscape.
	 */
	private String skinImageNameHome;			  // ホーム
	private String skinImageNameHome_side;
	private String skinImageNameMention;		 // メンション
	private String skinImageNameMention_side;
	private String skinImageNameDM;				 // メッセージ
	private String skinImageNameDM_side;
	private String skinImageNameListTL;			 // リストTL
	private String skinImageNameListTL_side;
	private String skinImageNameFavorite;		 // お気に入りツイート
	private String skinImageNameFavorite_side;
	private String skinImageNameSearch;			 // ツイート検索
	private String skinImageNameSearch_side;
	private String skinImageNameSearchTop;		 // ツイート検索：トップ画面
	private String skinImageNameSearchTop_side;
	private String skinImageNameTweetDetail;	 // ツイート詳細
	private String skinImageNameTweetDetail_side;
	private String skinImageNameTweetSend;		 // ツイート編集画面
	private String skinImageNameTweetSend_side;
	private String skinImageNameFollower;		 // フォロワー
	private String skinImageNameFollower_side;
	private String skinImageNameFollowing;		 // フォローイング
	private String skinImageNameFollowing_side;
	private String skinImageNameList;			 // リスト
	private String skinImageNameList_side;
	/**
	 * Shared fill colour for most screen-level background views, and for tweet rows in PLANE
	 * designs.
	 */
	private Color background;
	private Color background_mytweet;
	private Color background_mention;
	private Color background_updateView;
	private Color name_text;
	private Color text_tweet;
	private Color text_mytweet;
	private Color text_mention;
	private Color subtext;
	private Color unreadtext;
	private Color subtext2;
	private Color separator;
	private Color noticetext;
	private Color balloon_text;
	private Color balloon_date;
	/**
	 * Used both behind the tweet post screen and inside the tweet edit field.
	 */
	private Color skinColorNameTweetSend;		 // ツイート編集画面
	private Color gradation_start;
	private Color gradation_end;

	private Color number_profile;				 // プロフィールのリスト数

	/**
	 * Leaves every field null, false or 0. Callers populate the design through the setters before
	 * handing it to any screen.
	 */
	public Design(){
	}	
	
	public void setDesignID(String designID) {
		this.designID = designID;
	}
	public String getDesignID() {
		return this.designID;
	}

	public void setDesignName_ja(String designName){
		this.designName_ja = designName;
	}
	public String getDesignName_ja(){
		return this.designName_ja;
	}
	public void setDesignName_en(String designName){
		this.designName_en = designName;
	}
	public String getDesignName_en(){
		return this.designName_en;
	}

	/**
	 * Maps 1 to PLANE, 2 to TEXTURE and 3 to IMAGE. Any other code leaves the previous value in
	 * place, which is null on a fresh object.
	 */
	public void setDesignType(int designType){
		switch(designType){
		case 1:
			this.designType = DesignType.PLANE;
			break;
		case 2:
			this.designType = DesignType.TEXTURE;
			break;
		case 3:
			this.designType = DesignType.IMAGE;
			break;
		}
	}
	public DesignType getDesignType(){
		return this.designType;
	}
	
	/*********************************
	 * デザインをAndroid課金するための識別子
	 * @param androidPaid
	 */
	public void setDesignPayID(String androidPaid){
		this.designPayID = androidPaid;
	}
	
	public String getDesignPayID(){
		return this.designPayID;
	}

	/***********************************************
	 * ダイアログを表示するためのデータのセット
	 *   ダイアログ表示あり　⇒ 0以外
	 *   ダイアログ表示なし　⇒ 0
	 * @param designDialogNum 
	 ***********************************************/
	public void setDesignDialog(int designDialogNum){
		this.designDialog = designDialogNum;
	}
	/**
	 * ret starts as NONE, so codes outside 0–3 also yield NONE. For example, 5 gives NONE and 3
	 * gives TWEET_AND_FOLLOW.
	 */
	public DesignDialog getDesignDialog(){
		DesignDialog ret = DesignDialog.NONE;
		switch(this.designDialog){
		case 0:
			ret = DesignDialog.NONE;
			break;
		case 1:
			ret = DesignDialog.TWEET;
			break;
		case 2:
			ret = DesignDialog.FOLLOW;
			break;
		case 3:
			ret = DesignDialog.TWEET_AND_FOLLOW;
			break;
		}
		return ret;
	}

	/**
	 * Each colour setter builds a new Color from red, green and blue components plus an alpha
	 * value. Each getter returns the stored instance itself, so callers share one object.
	 */
	public void setTitleColor(int R, int G, int B, double alpha){
		this.titleColor = new Color(R, G, B, alpha);
	}
	public Color getTitleColor(){
		return this.titleColor;
	}
	
	/**
	 * Besides being stored, this name is both downloaded and loaded as a bitmap for the trend
	 * title view.
	 */
	public void setTrendIcon(String trendIcon){
		this.trendIcon = trendIcon;
	}
	public String getTrendIcon(){
		return this.trendIcon;
	}
	
	public void setBackgroundTrend(int R, int G, int B, double alpha){
		this.backgroundTrend = new Color(R, G, B, alpha);
	}
	public Color getBackgroundTrend(){
		return this.backgroundTrend;
	}
	
	/**
	 * Text colour returned by getTextColor for hot_title_text_view.
	 */
	public void setText_trend(int R, int G, int B, double alpha){
		this.text_trend = new Color(R, G, B, alpha);
	}
	public Color getText_trend(){
		return this.text_trend;
	}	
	
	public void setBaseColor(int R, int G, int B, double alpha){
		this.baseColor = new Color(R, G, B, alpha);
	}
	public Color getBaseColor(){
		return this.baseColor;
	}
	/**
	 * Used only when designType is TEXTURE, for the backgrounds listed in getBackgroundImage.
	 */
	public void setBaseImageName(String baseImageName){
		this.baseImageName = baseImageName;
	}
	public String getBaseImageName(){
		return this.baseImageName;
	}
	/**
	 * The Home pair is used for Main_back and action_menu_img_bg while TimelineHomeActivity is
	 * showing.
	 */
	public void setSkinImageNameHome(String skinImageNameHome) {
		this.skinImageNameHome = skinImageNameHome;
	}
	public String getSkinImageNameHome() {
		return skinImageNameHome;
	}
	
	public void setSkinImageNameHome_side(String skinImageNameHome_side) {
		this.skinImageNameHome_side = skinImageNameHome_side;
	}
	public String getSkinImageNameHome_side() {
		return skinImageNameHome_side;
	}

	public void setSkinImageNameMention(String skinImageNameMention) {
		this.skinImageNameMention = skinImageNameMention;
	}
	public String getSkinImageNameMention() {
		return skinImageNameMention;
	}
	
	public void setSkinImageNameMention_side(String skinImageNameMention_side) {
		this.skinImageNameMention_side = skinImageNameMention_side;
	}
	public String getSkinImageNameMention_side() {
		return skinImageNameMention_side;
	}

	/**
	 * The list-timeline pair serves TimelineListActivity. It is distinct from the List pair used
	 * by Select_list_back.
	 */
	public void setSkinImageNameListTL(String skinImageNameListTL) {
		this.skinImageNameListTL = skinImageNameListTL;
	}
	public String getSkinImageNameListTL() {
		return skinImageNameListTL;
	}
	
	public void setSkinImageNameListTL_side(String skinImageNameListTL_side) {
		this.skinImageNameListTL_side = skinImageNameListTL_side;
	}
	public String getSkinImageNameListTL_side() {
		return skinImageNameListTL_side;
	}
	
	/**
	 * Returned by getBackgroundColor for the many *_back view IDs, and for tweet rows only when
	 * the type is PLANE.
	 */
	public void setBackground(int R, int G, int B, double alpha){
		this.background = new Color(R, G, B, alpha);
	}
	public Color getBackground(){
		return this.background;
	}
	public void setBackground_mytweet(int R, int G, int B, double alpha){
		this.background_mytweet = new Color(R, G, B, alpha);
	}
	public Color getBackground_mytweet(){
		return this.background_mytweet;
	}	
	public void setBackground_mention(int R, int G, int B, double alpha){
		this.background_mention = new Color(R, G, B, alpha);
	}
	public Color getBackground_mention(){
		return this.background_mention;
	}	
	/**
	 * Returned by getBackgroundColor for the HeaderUpdate view.
	 */
	public void setBackground_updateView(int R, int G, int B, double alpha){
		this.background_updateView = new Color(R, G, B, alpha);
	}
	public Color getBackground_updateView(){
		return this.background_updateView;
	}
	
	/**
	 * Text colour for ScreenName, ScreenName2 and RetweetScreenName views.
	 */
	public void setName_text(int R, int G, int B, double alpha){
		this.name_text = new Color(R, G, B, alpha);
	}
	public Color getName_text(){
		return this.name_text;
	}
	
	/**
	 * Default text colour: getTextColor falls back to it for any unlisted view ID.
	 * getBackgroundColor also reads its components to build the Toast colour.
	 */
	public void setText_tweet(int R, int G, int B, double alpha){
		this.text_tweet = new Color(R, G, B, alpha);
	}
	public Color getText_tweet(){
		return this.text_tweet;
	}	
	public void setText_mytweet(int R, int G, int B, double alpha){
		this.text_mytweet = new Color(R, G, B, alpha);
	}
	public Color getText_mytweet(){
		return this.text_mytweet;
	}	
	public void setText_mention(int R, int G, int B, double alpha){
		this.text_mention = new Color(R, G, B, alpha);
	}
	public Color getText_mention(){
		return this.text_mention;
	}
	public void setSubtext(int R, int G, int B, double alpha){
		this.subtext = new Color(R, G, B, alpha);
	}
	public Color getSubtext(){
		return this.subtext;
	}
	
	/**
	 * Returned by getTextColor for the CreatedAt view.
	 */
	public void setUnreadtext(int R, int G, int B, double alpha){
		this.unreadtext = new Color(R, G, B, alpha);
	}
	public Color getUnreadtext(){
		return this.unreadtext;
	}
	
	
	/**
	 * Secondary text colour for the via string, the retweet user's screen name, names, dates and
	 * absolute times.
	 */
	public void setSubtext2(int R, int G, int B, double alpha){
		this.subtext2 = new Color(R, G, B, alpha);
	}
	public Color getSubtext2(){
		return this.subtext2;
	}
	public void setSeparator(int R, int G, int B, double alpha){
		this.separator = new Color(R, G, B, alpha);
	}
	public Color getSeparator(){
		return this.separator;
	}
	/**
	 * Returned by getTextColor for ToastText.
	 */
	public void setNoticetext(int R, int G, int B, double alpha){
		this.noticetext = new Color(R, G, B, alpha);
	}
	public Color getNoticetext(){
		return this.noticetext;
	}
	
	public void setSkinImageNameSearch(String skinImageNameSearch) {
		this.skinImageNameSearch = skinImageNameSearch;
	}
	/**
	 * The search top screen (Search_menu_list_back) has its own pair, separate from the search
	 * timeline pair.
	 */
	public void setSkinImageNameSearchTop(String skinImageNameSearchTop) {
		this.skinImageNameSearchTop = skinImageNameSearchTop;
	}
	public String getSkinImageNameSearchTop() {
		return skinImageNameSearchTop;
	}
	
	public void setSkinImageNameSearchTop_side(String skinImageNameSearchTop_side) {
		this.skinImageNameSearchTop_side = skinImageNameSearchTop_side;
	}
	public String getSkinImageNameSearchTop_side() {
		return skinImageNameSearchTop_side;
	}
	
	public String getSkinImageNameSearch() {
		return skinImageNameSearch;
	}
	
	public void setSkinImageNameSearch_side(String skinImageNameSearch_side) {
		this.skinImageNameSearch_side = skinImageNameSearch_side;
	}
	public String getSkinImageNameSearch_side() {
		return skinImageNameSearch_side;
	}

	/**
	 * Shared by TimelineMessageActivity and TimelineMessageConversationActivity.
	 */
	public void setSkinImageNameDM(String skinImageNameDM) {
		this.skinImageNameDM = skinImageNameDM;
	}
	public String getSkinImageNameDM() {
		return skinImageNameDM;
	}
	public void setSkinImageNameDM_side(String skinImageNameDM_side) {
		this.skinImageNameDM_side = skinImageNameDM_side;
	}
	public String getSkinImageNameDM_side() {
		return skinImageNameDM_side;
	}
	
	/**
	 * Returned by getTextColor for TweetTextDM.
	 */
	public void setBalloon_text(int R, int G, int B, double alpha) {
		this.balloon_text = new Color(R, G, B, alpha);
	}
	public Color getBalloon_text() {
		return this.balloon_text;
	}
	public void setBalloon_date(int R, int G, int B, double alpha) {
		this.balloon_date = new Color(R, G, B, alpha);
	}
	public Color getBalloon_date() {
		return this.balloon_date;
	}
	
	public void setSkinImageNameFavorite(String skinImageNameFavorite) {
		this.skinImageNameFavorite = skinImageNameFavorite;
	}
	public String getSkinImageNameFavorite() {
		return skinImageNameFavorite;
	}
	public void setSkinImageNameFavorite_side(String skinImageNameFavorite_side) {
		this.skinImageNameFavorite_side = skinImageNameFavorite_side;
	}
	public String getSkinImageNameFavorite_side() {
		return skinImageNameFavorite_side;
	}
	
	/**
	 * Used for Tweet_post_back in IMAGE designs. TEXTURE designs give that view no image.
	 */
	public void setSkinImageNameTweetSend(String skinImageNameTweetSend) {
		this.skinImageNameTweetSend = skinImageNameTweetSend;
	}
	public String getSkinImageNameTweetSend() {
		return skinImageNameTweetSend;
	}
	public void setSkinImageNameTweetSend_side(String skinImageNameTweetSend_side) {
		this.skinImageNameTweetSend_side = skinImageNameTweetSend_side;
	}
	public String getSkinImageNameTweetSend_side() {
		return skinImageNameTweetSend_side;
	}
	/**
	 * Returned by getBackgroundColor for Tweet_post_back and TweetEditText, in every design type.
	 */
	public void setSkinColorNameTweetSend(int R, int G, int B, double alpha) {
		this.skinColorNameTweetSend = new Color(R, G, B, alpha);
	}
	public Color getSkinColorNameTweetSend() {
		return this.skinColorNameTweetSend;
	}

	/**
	 * Used for Tweet_detail_back, and for action_menu_img_bg while TweetDetailActivity is showing.
	 */
	public void setSkinImageNameTweetDetail(String skinImageNameTweetDetail) {
		this.skinImageNameTweetDetail = skinImageNameTweetDetail;
	}
	public String getSkinImageNameTweetDetail() {
		return skinImageNameTweetDetail;
	}
	public void setSkinImageNameTweetDetail_side(
			String skinImageNameTweetDetail_side) {
		this.skinImageNameTweetDetail_side = skinImageNameTweetDetail_side;
	}
	public String getSkinImageNameTweetDetail_side() {
		return skinImageNameTweetDetail_side;
	}

	public void setGradation_start(int R, int G, int B, double alpha) {
		this.gradation_start = new Color(R, G, B, alpha);
	}
	public Color getGradation_start() {
		return this.gradation_start;
	}
	public void setGradation_end(int R, int G, int B, double alpha) {
		this.gradation_end = new Color(R, G, B, alpha);
	}
	public Color getGradation_end() {
		return this.gradation_end;
	}

	/**
	 * Used for User_list_back in FollowerListActivity and Pro_FollowerListActivity.
	 */
	public void setSkinImageNameFollower(String skinImageNameFollower) {
		this.skinImageNameFollower = skinImageNameFollower;
	}
	public String getSkinImageNameFollower() {
		return skinImageNameFollower;
	}
	public void setSkinImageNameFollower_side(
			String skinImageNameFollower_side) {
		this.skinImageNameFollower_side = skinImageNameFollower_side;
	}
	public String getSkinImageNameFollower_side() {
		return skinImageNameFollower_side;
	}
	
	/**
	 * Used for User_list_back in FriendsListActivity and Pro_FriendsListActivity.
	 */
	public void setSkinImageNameFollowing(String skinImageNameFollowing) {
		this.skinImageNameFollowing = skinImageNameFollowing;
	}
	public String getSkinImageNameFollowing() {
		return skinImageNameFollowing;
	}
	public void setSkinImageNameFollowing_side(
			String skinImageNameFollowing_side) {
		this.skinImageNameFollowing_side = skinImageNameFollowing_side;
	}
	public String getSkinImageNameFollowing_side() {
		return skinImageNameFollowing_side;
	}
	
	/**
	 * Used for Select_list_back in IMAGE designs.
	 */
	public void setSkinImageNameList(String skinImageNameList) {
		this.skinImageNameList = skinImageNameList;
	}
	public String getSkinImageNameList() {
		return skinImageNameList;
	}
	public void setSkinImageNameList_side(String skinImageNameList_side) {
		this.skinImageNameList_side = skinImageNameList_side;
	}
	public String getSkinImageNameList_side() {
		return skinImageNameList_side;
	}
	
	/**
	 * Returned by getTextColor for the profile_list_number view.
	 */
	public void setNumber_profile(int R, int G, int B, double alpha) {
		this.number_profile = new Color(R, G, B, alpha);
	}
	public Color getNumber_profile() {
		return this.number_profile;
	}

	public void setDesignThumnnailImage(String designThumnnailImage){
		this.designThumnnailImage = designThumnnailImage;
	}
	public String getDesignThumnnailImage(){
		return this.designThumnnailImage;
	}	

	/***********************************************
	 * デザイン提供アプリURL
	 * @param designDisplayURL
	 ***********************************************/
	public void setDesignDisplayURL(String designDisplayURL) {
		this.designDisplayURL = designDisplayURL;
	}

	/***********************************************
	 * デザイン提供アプリURL
	 * @return
	 ***********************************************/
	public String getDesignDisplayURL() {
		return this.designDisplayURL;
	}

	/***********************************************
	 * デザイン提供アカウント
	 * @param designAccount
	 ***********************************************/
	public void setDesignAccount(String designAccount) {
		this.designAccount = designAccount;
	}

	/***********************************************
	 * デザイン提供アカウント
	 * @return
	 ***********************************************/
	public String getDesignAccount() {
		return this.designAccount;
	}

	/***********************************************
	 * デザイン課金種類（無料／有料／販売終了）
	 * @param payType
	 ***********************************************/
	public void setPayType(int payType) {
		switch(payType){
		case 0:
			this.payType = PayType.FREE;
			break;
		case 1:
			this.payType = PayType.PAY;
			break;
		case 2:
			this.payType = PayType.END_OF_SALE;
			break;
		}
	}

	/***********************************************
	 * デザイン課金種類（有料／無料／販売終了）
	 * @return
	 ***********************************************/
	public PayType getPayType() {
		return this.payType;
	}

	/***********************************************
	 * デザイン購入済みか
	 * @return
	 ***********************************************/
	public boolean isPaid(){
		return this.paid;
	}
	
	/***********************************************
	 * デザイン購入済みかセット
	 * @param paid
	 ***********************************************/
	public void setPaid(boolean paid){
		this.paid = paid;
	}

	/***********************************************
	 * デザイン価格（円）
	 * @param paidPriceYen
	 ***********************************************/
	public void setPaidPriceYen(String paidPriceYen) {
		this.paidPriceYen = paidPriceYen;
	}

	/***********************************************
	 * デザイン価格（円）
	 * @return String
	 ***********************************************/
	public String getPaidPriceYen(){
		return this.paidPriceYen;
	}

	/***********************************************
	 * デザイン価格（米ドル）
	 * @param paidPriceDollar
	 ***********************************************/
	public void setPaidPriceDollar(String paidPriceDollar) {
		this.paidPriceDollar = paidPriceDollar;
	}

	/***********************************************
	 * デザイン価格（米ドル）
	 * @return String
	 ***********************************************/
	public String getPaidPriceDollar() {
		return this.paidPriceDollar;
	}
	
	/**
	 * Stored and returned only through its own getter.
	 */
	public void setText_trend_scroll(int R, int G, int B, double alpha){
		this.text_trend_scroll = new Color(R, G, B, alpha);
	}
	public Color getText_trend_scroll(){
		return this.text_trend_scroll;
	}
	
	/**
	 * Compares the view ID against each listed ID in turn; the first match wins, and an unlisted
	 * ID gets text_tweet. For example, R.id.ScreenName gives name_text, R.id.tab_bar gives null,
	 * and an unknown ID gives text_tweet. Callers must therefore accept null. Fixed colours are
	 * created anew on each call by wrapping Android's packed ARGB int.
	 */
	public Color getTextColor(int viewID){
		Color ret;
		if (viewID == R.id.tweet_detail_via_string) {
			ret = this.subtext2;
		} else if (viewID == R.id.tweet_detail_retweet_user_scname) {
			ret = this.subtext2;
		} else if (viewID == R.id.Name) {
			ret = this.subtext2;
		} else if (viewID == R.id.RetweetScreenNameString) {
			ret = this.subtext2;
		} else if (viewID == R.id.news_txtDateTime) {
			ret = this.subtext2;
		} else if (viewID == R.id.news_txt_Title) {
			ret = this.subtext2;
		} else if (viewID == R.id.AbsoluteTime) {
			ret = this.subtext2;
		} else if (viewID == R.id.ScreenName) {
			ret = this.name_text;
		} else if (viewID == R.id.ScreenName2) {
			ret = this.name_text;
		} else if (viewID == R.id.news_txt_Title) {
			ret = this.name_text;
		} else if (viewID == R.id.RetweetScreenName) {
			ret = this.name_text;
		} else if (viewID == R.id.hot_title_text_view) {
			ret = this.text_trend;
		} else if (viewID == R.id.CreatedAt) {
			ret = this.unreadtext;
		} else if (viewID == R.id.tab_bar) {
			// The tab bar deliberately gets no design text colour; null tells the caller to leave
			// the view as it is.
			ret = null;
		} else if (viewID == R.id.profile_list_number) {
			ret = this.number_profile;
		} else if (viewID == R.id.ListBtn) {
			// These buttons and post-screen labels always get black, whatever the design.
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.FollowerBtn) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.tweet_detail_conversation_button) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.TweetEditText) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.ReplyText) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.CameraButtonText) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.TextViewUser) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.TextViewGeo) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.TextViewUrlShorten) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.TextViewHashTag) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.tab_home_read_num) {
			// Unread counters, the badge and the menu switch always get white text.
			ret = new Color(android.graphics.Color.WHITE);
		} else if (viewID == R.id.tab_mention_read_num) {
			ret = new Color(android.graphics.Color.WHITE);
		} else if (viewID == R.id.tab_message_read_num) {
			ret = new Color(android.graphics.Color.WHITE);
		} else if (viewID == R.id.tab_list_read_num) {
			ret = new Color(android.graphics.Color.WHITE);
		} else if (viewID == R.id.BatchView) {
			ret = new Color(android.graphics.Color.WHITE);
		} else if (viewID == R.id.MenuSwitchButton) {
			ret = new Color(android.graphics.Color.WHITE);
		} else if (viewID == R.id.TweetTextDM) {
			ret = this.balloon_text;
		} else if (viewID == R.id.ToastText) {
			ret = this.noticetext;
		} else if (viewID == R.id.UpdateTitleText) {
			// The update title and date always use the same fixed blue-grey rgb(56, 84, 135),
			// independent of the design.
			ret = new Color(android.graphics.Color.rgb(56, 84, 135));
		} else if (viewID == R.id.UpdateDateText) {
			ret = new Color(android.graphics.Color.rgb(56, 84, 135));
		} else if (viewID == R.id.search_menu_list_row_search_box) {
			// When TwippleUtils.isNewerHoneycomb() is true, the search box follows the design's
			// tweet text colour. Otherwise it is forced to black.
			if(TwippleUtils.isNewerHoneycomb()) {
				ret = this.text_tweet;
			} else {
				ret = new Color(android.graphics.Color.BLACK);
			}
		} else {
			ret = this.text_tweet;
		}
		return ret;
	}
	
	/**
	 * ret starts as null, so any unmatched ID, or a branch whose design-type test fails, returns
	 * null. For example, TweetLayout returns background for a PLANE design but null for TEXTURE or
	 * IMAGE. The five tab IDs always get black.
	 */
	public Color getBackgroundColor(int viewID){
		Color ret = null;
		if (viewID == R.id.hot_background) {
			ret = this.backgroundTrend;
		} else if (viewID == R.id.tab_home) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.tab_mention) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.tab_message) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.tab_list) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.tab_search) {
			ret = new Color(android.graphics.Color.BLACK);
		} else if (viewID == R.id.TweetLayout) {
			// Tweet rows and footers are filled only in PLANE designs; for the other types this
			// method returns null for them.
			if(this.designType == DesignType.PLANE) {
				ret = this.background;
			}
		} else if (viewID == R.id.TweetFooter) {
			if(this.designType == DesignType.PLANE) {
				ret = this.background;
			}
		} else if (viewID == R.id.Main_back) {
			ret = this.background;
		} else if (viewID == R.id.Tweet_detail_back) {
			ret = this.background;
		} else if (viewID == R.id.Select_list_back) {
			ret = this.background;
		} else if (viewID == R.id.Search_menu_list_back) {
			ret = this.background;
		} else if (viewID == R.id.User_list_back) {
			ret = this.background;
		} else if (viewID == R.id.Profile_back) {
			ret = this.background;
		} else if (viewID == R.id.Draft_back) {
			ret = this.background;
		} else if (viewID == R.id.RegisteredList_back) {
			ret = this.background;
		} else if (viewID == R.id.SearchMemo_back) {
			ret = this.background;
		} else if (viewID == R.id.AddListMember_back) {
			ret = this.background;
		} else if (viewID == R.id.Conversation_back) {
			ret = this.background;
		} else if (viewID == R.id.UserFollowAll_back) {
			ret = this.background;
		} else if (viewID == R.id.action_menu_img_bg) {
			ret = this.background;
		} else if (viewID == R.id.Tweet_post_back) {
			ret = this.skinColorNameTweetSend;
		} else if (viewID == R.id.TweetEditText) {
			ret = this.skinColorNameTweetSend;
		} else if (viewID == R.id.HeaderUpdate) {
			ret = this.background_updateView;
		} else if (viewID == R.id.ScrollableLayout) {
			ret = new Color(android.graphics.Color.argb(0, 0, 0, 0));
		} else if (viewID == R.id.SubMenuLinearLayout) {
			ret = new Color(android.graphics.Color.argb(0, 0, 0, 0));
		} else if (viewID == R.id.Toast) {
			// Derives a translucent toast fill from the tweet text colour with alpha 100 of 255.
			// For example, text_tweet (20, 30, 40) gives argb(100, 20, 30, 40). text_tweet must be
			// set before this branch runs.
			ret =new Color(android.graphics.Color.argb(100, this.text_tweet.getColorR(), this.text_tweet.getColorG(), this.text_tweet.getColorB()));
		} else if (viewID == R.id.news_detail_header) {
			ret = this.titleColor;
		} else if (viewID == R.id.news_img_bg_base) {
			// The news image base gets the background colour only in IMAGE designs.
			if(this.designType == DesignType.IMAGE) {
				ret = this.background;
			}
		}
		return ret;
	}
	
	/**********************************************************
	 * 背景イメージをビューIDと画面の向きから割り当てる
	 * @param activity
	 * @param viewID
	 * @return
	 **********************************************************/
	public Bitmap getBackgroundImage(Activity activity, int viewID) throws Exception {
		Bitmap retImage = null;
		Context context = activity.getApplicationContext();
		
		// The trend icon is checked before the type switch, so it is loaded even for PLANE
		// designs.
		if(viewID == R.id.hot_title_text_view) {
			retImage = this.getImageBitmapFromCache(context, trendIcon);
		} else {
			// designType must already be set: switching on a null enum throws
			// NullPointerException.
			switch (this.designType) {
			// Every TEXTURE screen listed here shares the same baseImageName. Tweet_post_back is
			// absent from the list and gets no image.
			case TEXTURE:
				if (viewID == R.id.Main_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.Tweet_detail_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.Select_list_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.Search_menu_list_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.User_list_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.Profile_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.Draft_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.RegisteredList_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.SearchMemo_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.AddListMember_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.Conversation_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.news_img_bg_base) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.action_menu_img_bg) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				} else if (viewID == R.id.UserFollowAll_back) {
					retImage = this.getImageBitmapFromCache(context, baseImageName);
				}
				break;
				
			case IMAGE:
				// The orientation is read on every call, so after a rotation the same view gets
				// the _side image in landscape and the plain one in portrait.
				int orientation = activity.getResources().getConfiguration().orientation;
				// Main_back depends on which timeline activity is asking. For example,
				// TimelineMentionActivity in landscape gets skinImageNameMention_side. Any other
				// activity class gets null.
				if (viewID == R.id.Main_back) {
					if (activity instanceof TimelineHomeActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameHome_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameHome);
						}
					} else if (activity instanceof TimelineMentionActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameMention_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameMention);
						}
					} else if (activity instanceof TimelineListActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameListTL_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameListTL);
						}
					} else if (activity instanceof TimelineFavoriteTweetsActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFavorite_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFavorite);
						}
					} else if (activity instanceof TimelineSearchActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameSearch_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameSearch);
						}
					} else if ((activity instanceof TimelineMessageActivity)||(activity instanceof TimelineMessageConversationActivity)) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameDM_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameDM);
						}
					}
				} else if (viewID == R.id.Search_menu_list_back) {
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameSearchTop_side);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameSearchTop);
					}
				} else if (viewID == R.id.Tweet_detail_back) {
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameTweetDetail_side);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameTweetDetail);
					}
				} else if (viewID == R.id.User_list_back) {
					// Both the regular and the Pro_ follower list activities use the Follower
					// pair. Both friends list activities use the Following pair.
					if ((activity instanceof FollowerListActivity) || (activity instanceof Pro_FollowerListActivity)) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollower_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollower);
						}
					} else if ((activity instanceof FriendsListActivity) || (activity instanceof Pro_FriendsListActivity)) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollowing_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollowing);
						}
					}
				} else if (viewID == R.id.User_list_back) {
					if ((activity instanceof FollowerListActivity) || (activity instanceof Pro_FollowerListActivity)) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollower_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollower);
						}
					} else if ((activity instanceof FriendsListActivity) || (activity instanceof Pro_FriendsListActivity)) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollowing_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFollowing);
						}
					}
				} else if (viewID == R.id.Select_list_back) {
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameList_side);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameList);
					}
				} else if (viewID == R.id.Tweet_post_back) {
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameTweetSend_side);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						retImage = this.getImageBitmapFromCache(context, skinImageNameTweetSend);
					}
				} else if (viewID == R.id.action_menu_img_bg) {
					if (activity instanceof TimelineHomeActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameHome_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameHome);
						}
					} else if (activity instanceof TimelineMentionActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameMention_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameMention);
						}
					} else if (activity instanceof TimelineListActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameListTL_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameListTL);
						}
					} else if (activity instanceof TimelineFavoriteTweetsActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFavorite_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameFavorite);
						}
					} else if (activity instanceof TimelineSearchActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameSearch_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameSearch);
						}
					} else if ((activity instanceof TimelineMessageActivity)||(activity instanceof TimelineMessageConversationActivity)) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameDM_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameDM);
						}
					} else if (activity instanceof TweetDetailActivity) {
						if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameTweetDetail_side);
						} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							retImage = this.getImageBitmapFromCache(context, skinImageNameTweetDetail);
						}
					}
				}
				break;
				
			// PLANE designs have no background images.
			case PLANE:
			default:
				break;
			}
		}
		return retImage;
	}

	/**
	 * Passes the stored file name straight through, with image type DESIGN and a true flag. What
	 * that flag selects, and whether the image comes from cache or network, is decided inside
	 * DesignImageDownloader.
	 */
	private Bitmap getImageBitmapFromCache(Context context, String imageURL) throws Exception {
		return DesignImageDownloader.makeDesignImageFromNet(context, imageURL, DesignImageDownloader.DesignImageType.DESIGN, true);
	}

	// ダウンロードするデザイン画像名
	public Set<String> getDownloadData(){
		Set<String> ret = new HashSet<String>();
		
		// As in getBackgroundImage, designType must be set before this switch, or a
		// NullPointerException is thrown.
		switch (this.designType) {
		// A TEXTURE design needs only its base image. An IMAGE design needs all twelve
		// portrait/landscape skin pairs, which is 24 names before duplicates collapse.
		case TEXTURE:
			ret.add(this.baseImageName);
			break;
		case IMAGE:
			ret.add(this.skinImageNameHome);
			ret.add(this.skinImageNameHome_side);
			ret.add(this.skinImageNameMention);
			ret.add(this.skinImageNameMention_side);
			ret.add(this.skinImageNameDM);
			ret.add(this.skinImageNameDM_side);
			ret.add(this.skinImageNameListTL);
			ret.add(this.skinImageNameListTL_side);
			ret.add(this.skinImageNameFavorite);
			ret.add(this.skinImageNameFavorite_side);
			ret.add(this.skinImageNameSearch);
			ret.add(this.skinImageNameSearch_side);
			ret.add(this.skinImageNameSearchTop);
			ret.add(this.skinImageNameSearchTop_side);
			ret.add(this.skinImageNameTweetDetail);
			ret.add(this.skinImageNameTweetDetail_side);
			ret.add(this.skinImageNameTweetSend);
			ret.add(this.skinImageNameTweetSend_side);
			ret.add(this.skinImageNameFollower);
			ret.add(this.skinImageNameFollower_side);
			ret.add(this.skinImageNameFollowing);
			ret.add(this.skinImageNameFollowing_side);
			ret.add(this.skinImageNameList);
			ret.add(this.skinImageNameList_side);
			break;

		case PLANE:
		default:
			break;
		}

		// The trend icon is added for every type, which matches getBackgroundImage loading it
		// regardless of type.
		ret.add(this.trendIcon);
		
		return ret;
	}
	
	/**
	 * Values correspond to setDesignType codes 1 (PLANE), 2 (TEXTURE) and 3 (IMAGE), so each
	 * ordinal is one less than its code.
	 */
	public enum DesignType{
		PLANE,		// ベタ塗り
		TEXTURE,	// テクスチャ
		IMAGE 		// イメージ
	}

	/**
	 * Set directly through setTargetPayType, not from an integer code.
	 */
	public enum TargetPayType{
		PAY,		// 有料
		FREE,		// 無料
		BOTH		// 共に可能
	}
	
	/**
	 * setPayType codes are 0 for FREE, 1 for PAY and 2 for END_OF_SALE. The declaration order
	 * differs, so ordinal() does not equal the code; for example, PAY has ordinal 0 but code 1.
	 */
	public enum PayType{
		PAY,	// 有料
		FREE,	// 無料
		END_OF_SALE	// 販売終了
	}
	/**
	 * Locale.JAPANESE.toString() is "ja", and the comparison needs an exact match. So "ja" selects
	 * the Japanese name, while "ja_JP", "en" or null all select the English name.
	 */
	public String getDesignName(String language) {
		String designName;
		if(language != null && language.equals(Locale.JAPANESE.toString())) {
			designName = this.getDesignName_ja();
		} else {
			designName = this.getDesignName_en();
		}
		return designName;
	}

	/**
	 * Uses the same exact "ja" test: Japanese gets the yen string, and anything else, null
	 * included, gets the dollar string.
	 */
	public String getPaidPrice(String language) {
		String paidPrice;
		if(language != null && language.equals(Locale.JAPANESE.toString())) {
			paidPrice = this.getPaidPriceYen();
		} else {
			paidPrice = this.getPaidPriceDollar();
		}
		return paidPrice;
	}

	/**
	 * Uses the same language rule as getDesignName, returning the _ja URL only for exactly "ja".
	 */
	public String getDesignSampleURL(String language) {
		String sampleURL;
		if(language != null && language.equals(Locale.JAPANESE.toString())) {
			sampleURL = this.getDesignSampleURL_ja();
		} else {
			sampleURL = this.getDesignSampleURL_en();
		}
		return sampleURL;
	}
	
	public void setDesignSampleURL_ja(String designSampleURL_ja) {
		this.designSampleURL_ja = designSampleURL_ja;
	}

	public String getDesignSampleURL_ja() {
		return this.designSampleURL_ja;
	}
	
	public void setDesignSampleURL_en(String designSampleURL_en) {
		this.designSampleURL_en = designSampleURL_en;
	}

	public String getDesignSampleURL_en() {
		return this.designSampleURL_en;
	}

	public TargetPayType getTargetPayType() {
		return this.targetPayType;
	}

	public void setTargetPayType(TargetPayType targetPayType) {
		this.targetPayType = targetPayType;
	}

	/**
	 * The flag is only stored, returned and printed by toString in this class.
	 */
	public boolean isReward() {
		return this.isReward;
	}
	public void setReward(boolean isReward) {
		this.isReward = isReward;
	}
	
	/*****************************************************
	 * カテゴリ名（日本語）
	 * @param subCategoryName_ja
	 *****************************************************/
	public void setSubCategoryName_ja(String subCategoryName_ja) {
		this.subCategoryName_ja = subCategoryName_ja;
	}
	
	/*****************************************************
	 * カテゴリ名（英語）
	 * @param subCategoryName_en
	 *****************************************************/
	public void setSubCategoryName_en(String subCategoryName_en) {
		this.subCategoryName_en = subCategoryName_en;
	}

	/*****************************************************
	 * カテゴリ名を返す
	 * @param language	言語種類
	 *****************************************************/
	public String getSubCategoryName(String language) {
		String subCategoryName;
		if(language != null && language.equals(Locale.JAPANESE.toString())) {
			subCategoryName = this.subCategoryName_ja;
		} else {
			subCategoryName = this.subCategoryName_en;
		}
		return subCategoryName;
	}
	
	/**
	 * Builds a multi-line dump with one line per field, each indented two spaces and prefixed with
	 * a dash. Both sample URLs share the label designSampleURL, the Japanese one first. Some
	 * fields, such as payType, paid, the prices and designDialog, are not printed. Colours print
	 * through Color's own toString.
	 */
	@Override
	public String toString(){
		StringBuffer str = new StringBuffer();
		str.append("  -subCategoryName_ja:" + subCategoryName_ja + "\n");
		str.append("  -subCategoryName_en:" + subCategoryName_en + "\n");
		str.append("  -designID:" + designID + "\n");
		str.append("  -designName_ja:" + designName_ja + "\n");
		str.append("  -designName_en:" + designName_en + "\n");
		str.append("  -designType:" + designType + "\n");
		str.append("  -androidPaid:" + designPayID + "\n");
		str.append("  -targetPayType:" + targetPayType + "\n");
		str.append("  -reward:" + isReward + "\n");
		
		str.append("  -titleColor:" + titleColor + "\n");
		str.append("  -trendIcon:" + trendIcon + "\n");
		str.append("  -backgroundTrend:" + backgroundTrend + "\n");
		str.append("  -text_trend:" + text_trend + "\n");
		str.append("  -baseColor:" + baseColor + "\n");
		str.append("  -baseImageName:" + baseImageName + "\n");
		str.append("  -skinImageNameHome:" + skinImageNameHome + "\n");
		str.append("  -skinImageNameHome_side:" + skinImageNameHome_side + "\n");
		str.append("  -skinImageNameMention:" + skinImageNameMention + "\n");
		str.append("  -skinImageNameMention_side:" + skinImageNameMention_side + "\n");
		str.append("  -skinImageNameListTL:" + skinImageNameListTL + "\n");
		str.append("  -skinImageNameListTL_side:" + skinImageNameListTL_side + "\n");
		str.append("  -background_mytweet:" + background_mytweet + "\n");
		str.append("  -background_mention:" + background_mention + "\n");
		str.append("  -background_updateView:" + background_updateView + "\n");
		str.append("  -name_text:" + name_text + "\n");
		str.append("  -text_mytweet:" + text_mytweet + "\n");
		str.append("  -text_mention:" + text_mention + "\n");
		str.append("  -subtext:" + subtext + "\n");
		str.append("  -unreadtext:" + unreadtext + "\n");
		str.append("  -subtext2:" + subtext2 + "\n");
		str.append("  -separator:" + separator + "\n");
		str.append("  -noticetext:" + noticetext + "\n");
		str.append("  -skinImageNameSearch:" + skinImageNameSearch + "\n");
		str.append("  -skinImageNameSearch_side:" + skinImageNameSearch_side + "\n");
		str.append("  -skinImageNameDM:" + skinImageNameDM + "\n");
		str.append("  -skinImageNameDM_side:" + skinImageNameDM_side + "\n");
		str.append("  -balloon_text:" + balloon_text + "\n");
		str.append("  -balloon_date:" + balloon_date + "\n");
		str.append("  -skinImageNameFavorite:" + skinImageNameFavorite + "\n");
		str.append("  -skinImageNameFavorite_side:" + skinImageNameFavorite_side + "\n");
		str.append("  -skinImageNameTweetSend:" + skinImageNameTweetSend + "\n");
		str.append("  -skinImageNameTweetSend_side:" + skinImageNameTweetSend_side + "\n");
		str.append("  -skinColorNameTweetSend:" + skinColorNameTweetSend + "\n");
		str.append("  -skinImageNameTweetDetail:" + skinImageNameTweetDetail + "\n");
		str.append("  -skinImageNameTweetDetail_side:" + skinImageNameTweetDetail_side + "\n");
		str.append("  -gradation_start:" + gradation_start + "\n");
		str.append("  -gradation_end:" + gradation_end + "\n");
		str.append("  -skinImageNameFollower:" + skinImageNameFollower + "\n");
		str.append("  -skinImageNameFollower_side:" + skinImageNameFollower_side + "\n");
		str.append("  -skinImageNameFollowing:" + skinImageNameFollowing + "\n");
		str.append("  -skinImageNameFollowing_side:" + skinImageNameFollowing_side + "\n");
		str.append("  -skinImageNameList:" + skinImageNameList + "\n");
		str.append("  -skinImageNameList_side:" + skinImageNameList_side + "\n");
		str.append("  -number_profile:" + number_profile + "\n");
		str.append("  -designThumnnailImage:" + designThumnnailImage + "\n");
		str.append("  -designSampleURL:" + designSampleURL_ja + "\n");
		str.append("  -designSampleURL:" + designSampleURL_en + "\n");
		str.append("  -designDisplayURL:" + designDisplayURL + "\n");
		str.append("  -designAccount:" + designAccount + "\n");

		return str.toString();
	}
	/**
	 * Values correspond to the codes getDesignDialog maps: 0 NONE, 1 TWEET, 2 FOLLOW and 3
	 * TWEET_AND_FOLLOW, so each ordinal equals its code.
	 */
	public enum DesignDialog{
		NONE,
		TWEET,
		FOLLOW,
		TWEET_AND_FOLLOW
	}
}

/*
 * Turns a JSON design catalogue into a list of Category objects. Each Category holds SubCategory
 * groups of Design themes, and only entries that fit this device, app edition, UI language and
 * purchase state are kept. convert walks the "Category" array, convertToSubCategoryList walks each
 * "subCategory" array and convertToDesignList walks each "design" array; every level filters
 * through isTargetPhoneInfo and its own target flags, and the lower two also through
 * isTargetLanguage. Device facts are read once in the constructor and shared by all filters, while
 * purchase state comes from the "design" SharedPreferences through alreadyBought. A parent
 * survives only if at least one child does, and any missing JSON key throws JSONException out of
 * convert.
 */
package jp.ne.calmebex.twipple.design;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesignConvertor {

	/**
	 * Device facts filled once by the constructor; isTargetPhoneInfo matches catalogue targets
	 * against them. If getPackageInfo fails, only version stays null, because carrier, maker,
	 * model and language are assigned before that call.
	 */
	private String carrier;
	private String maker;
	private String model;
	private String language;
	private String version;
	
	private List<String> checkinItems;

	/**
	 * Designs whose rewardRelease is 1 are kept only if their designID is in this list; contains
	 * is called on it directly, so it must be non-null whenever such a design appears.
	 */
	private List<String> rewardIdList;

	private Context context;

	/**
	 * Stores the lists and reads device facts. Only PackageManager.NameNotFoundException is
	 * caught, so any other failure here, such as a null TelephonyManager, propagates to the
	 * caller.
	 */
	public DesignConvertor(Context context,List<String> rewardIdList,List<String> checkinItems){
		this.context = context;
		this.checkinItems = checkinItems;
		this.rewardIdList = rewardIdList;
		
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// If the operator name is empty, only entries whose carrier target is also empty pass
			// isTargetPhoneInfo.
			carrier = tm.getSimOperatorName();
			maker = Build.MANUFACTURER;
			model = Build.MODEL;
			// A two-letter code such as "ja"; isTargetLanguage compares it with "ja" exactly.
			language = context.getResources().getConfiguration().locale.getLanguage();
			// Only versionName is used; it is compared part by part in compareVersion.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
			version = info.versionName;	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the categories that survive filtering, in catalogue order. An empty "Category" array
	 * gives an empty list, and malformed or incomplete JSON throws.
	 */
	public List<Category> convert(String jsonStr) throws JSONException{				
		List<Category> categoryList = new ArrayList<Category>();
		
		// The root must be a JSON object with a "Category" array, or JSONException is thrown.
		JSONArray categoryArray = new JSONObject(jsonStr.toString()).getJSONArray("Category");		
		for(int i=0;i<categoryArray.length();i++){
			JSONObject currentCategory = categoryArray.getJSONObject(i);

			String topCategoryTargetVersion;
			// The edition decides which version key is read: the AP key for pro builds, the AF key
			// otherwise.
			if(TwippleUtils.isPro(context)) {
				topCategoryTargetVersion = currentCategory.getString("topCategoryTargetVersionAP");
			}else {
				topCategoryTargetVersion = currentCategory.getString("topCategoryTargetVersionAF");
			}
			// The pay type is fixed at 1, which both editions accept, so a top category is
			// filtered only by carrier, maker, model and version, and never by language.
			if(isTargetPhoneInfo(
					currentCategory.getString("topCategoryTargetCarrier"), 
					currentCategory.getString("topCategoryTargetMaker"), 
					currentCategory.getString("topCategoryTargetModel"), 
					topCategoryTargetVersion,
					1)){
				Category category = new Category();
				category.setTopCategoryName_ja(currentCategory.getString("topCategoryName_ja"));
				category.setTopCategoryName_en(currentCategory.getString("topCategoryName_en"));
				List<SubCategory> subaCategoryList = convertToSubCategoryList(currentCategory);
				// A category with no surviving subcategory is dropped entirely.
				if(!subaCategoryList.isEmpty()) {
					category.setSubCategory(subaCategoryList);
					categoryList.add(category);
				}
			}
		}
		
		return categoryList;
	}

	/**
	 * Builds the subcategories of one category. Each entry is checked in order: device and pay
	 * target, language, categoryTarget, Amazon pay rule, required names, then its designs, and
	 * last the end-of-sale rule; the first failing check skips the entry.
	 */
	private List<SubCategory> convertToSubCategoryList(JSONObject category) throws JSONException {
		List<SubCategory> retList = new ArrayList<SubCategory>();
		JSONArray subCategoryArray = category.getJSONArray("subCategory");
		for(int i=0;i<subCategoryArray.length();i++){
			JSONObject currentSubCategory = subCategoryArray.getJSONObject(i);

			String categoryTargetVersion;
			if(TwippleUtils.isPro(context)){
				categoryTargetVersion = currentSubCategory.getString("CategoryTargetVersionAP");
			} else {
				categoryTargetVersion = currentSubCategory.getString("CategoryTargetVersionAF");
			}
			// The empty then-branch means only non-matching entries reach the continue below.
			if(isTargetPhoneInfo(
					currentSubCategory.getString("categoryTargetCarrier"), 
					currentSubCategory.getString("categoryTargetMaker"), 
					currentSubCategory.getString("categoryTargetModel"), 
					categoryTargetVersion,
					currentSubCategory.getInt("categoryTargetPaid"))){
			}else{
				continue;
			}
			// Only targetLanguage 2 is restricted, to devices whose language is "ja".
			if(!isTargetLanguage(currentSubCategory.getInt("categoryTargetLanguage"))) {
				continue;
			}

			int categoryTarget = currentSubCategory.getInt("categoryTarget");
			// Values 0 and 2 are skipped; every other value is kept.
			if(categoryTarget==0||categoryTarget==2){
				continue;
			}

			// On Amazon builds a subcategory whose designCategoryPaid is 1 or 2 is skipped before
			// any design is read.
			if(TwippleUtils.isAmazon(context)){
				if (isPayable(currentSubCategory.getInt("designCategoryPaid"))) {
					continue;
				}
			}
			
			SubCategory subCategory = new SubCategory();
			// A blank Japanese name is rejected only when the parent's Japanese name is non-empty;
			// when both are blank the entry is accepted with a blank name. The English check below
			// follows the same rule.
			if(currentSubCategory.getString("designCategoryName_ja").equals("")
					&&!category.getString("topCategoryName_ja").equals("")
					){
				MyLog.e("Twipple", "Error. designCategoryName_ja cant Optional");
				continue;
			}
			subCategory.setDesignCategoryName_ja(currentSubCategory.getString("designCategoryName_ja"));
			if(currentSubCategory.getString("designCategoryName_en").equals("")
					&&!category.getString("topCategoryName_en").equals("")){
				MyLog.e("Twipple", "Error. designCategoryName_en cant Optional");
				continue;
			}
			subCategory.setDesignCategoryName_en(currentSubCategory.getString("designCategoryName_en"));
			subCategory.setDisplayType(currentSubCategory.getInt("displayType"));
			int payType = currentSubCategory.getInt("designCategoryPaid");
			subCategory.setPayType(payType);
			
			// The product ID doubles as the SharedPreferences key checked by alreadyBought, so it
			// must match the key written when the purchase was recorded.
			if(TwippleUtils.isPro(context)) {
				subCategory.setCategoryPayID(currentSubCategory.getString("androidPaidCategory_ProductID"));
			}else{
				subCategory.setCategoryPayID(currentSubCategory.getString("androidFreeCategory_ProductID"));
			}
			subCategory.setPaidCategoryPriceYen(currentSubCategory.getString("PaidCategoryPriceYen"));
			subCategory.setPaidCategoryPriceDollar(currentSubCategory.getString("PaidCategoryPriceDollar"));
			subCategory.setNotes_ja(currentSubCategory.getString("categoryNotes_ja"));
			subCategory.setNotes_en(currentSubCategory.getString("categoryNotes_en"));
			// Whether the group itself was bought is passed down; convertToDesignList keeps
			// payType 2 designs only when it is true or the design was bought on its own.
			List<Design> designList = convertToDesignList(currentSubCategory, alreadyBought(subCategory.getCategoryPayID()));
			if(designList.isEmpty()||designList.isEmpty()) {
				continue;
			}
			
			// Set to true when at least one design in the group is recorded as bought
			// individually.
			boolean hasPaid = false;
			for(Design d : designList){
				if (d.isPaid()) {
					hasPaid = d.isPaid();
					break;
				}
			}
			
			// With no individually bought design, a group with designCategoryPaid 2 whose own
			// product ID is not recorded is hidden. Example: designCategoryPaid 2, group key false
			// and no bought designs gives a skipped group; with the group key true it is kept.
			if (!hasPaid) {
				if (hideEndOfSaleGroup(currentSubCategory, subCategory.getCategoryPayID())) {
					continue;
				}				
			}
			subCategory.setDesignList(designList);
			retList.add(subCategory);
		}
		
		return retList;
	}

	/**
	 * Builds the designs of one subcategory, skipping each entry that fails a check. Every field
	 * read uses getString or getInt, so a missing key throws instead of skipping the design.
	 */
	private List<Design> convertToDesignList(JSONObject subCategory,boolean groupAlreadyBought) throws JSONException {
		List<Design> retList = new ArrayList<Design>();
		// The subcategory names are copied into every Design built below.
		String subCategoryName_ja = subCategory.getString("designCategoryName_ja");
		String subCategoryName_en = subCategory.getString("designCategoryName_en");
		JSONArray designArray = subCategory.getJSONArray("design");
		for(int i=0;i<designArray.length();i++){
			JSONObject currentDesign = designArray.getJSONObject(i);

			String targetVersion;
			if(TwippleUtils.isPro(context)) {
				targetVersion = currentDesign.getString("TargetVersionAP");
			}else {
				targetVersion = currentDesign.getString("TargetVersionAF");
			}
			if(isTargetPhoneInfo(
					currentDesign.getString("targetCarrier"), 
					currentDesign.getString("targetMaker"), 
					currentDesign.getString("targetModel"), 
					targetVersion,
					currentDesign.getInt("targetPaid"))){
			}else{
				continue;
			}
			if(!isTargetLanguage(currentDesign.getInt("targetLanguage"))) {
				continue;
			}
			
			int designTarget = currentDesign.getInt("target");
			
			// Target values 0 and 2 are skipped; every other value is kept.
			if(designTarget == 0){
				continue;
			}
			
			if(designTarget == 2){
				continue;
			}
			
			int rewardRelease = currentDesign.getInt("rewardRelease");
			// A reward-only design shows only if its designID is in rewardIdList; other
			// rewardRelease values need no check.
			if(rewardRelease == 1){
				List<String> designIDList = rewardIdList;
				if (!designIDList.contains(currentDesign.getString("designID"))) {
					continue;
				}
			}

			String designID = currentDesign.getString("designID");
			if (TwippleUtils.isAmazon(context)) {
				// The double negation equals isPayable, so on Amazon builds designs with payType 1
				// or 2 are skipped.
				if (!(!isPayable(currentDesign.getInt("payType")))) {
					continue;
				}
			}
			
			Design design = new Design();
			design.setSubCategoryName_ja(subCategoryName_ja);
			design.setSubCategoryName_en(subCategoryName_en);
			// The empty-ID check comes after the reward and Amazon checks, which already read
			// designID, so an empty ID can still be skipped earlier without this log.
			if(designID.equals("")){
				MyLog.e("Twipple", "Error. designID is Required.");
				continue;
			}
			design.setDesignID(currentDesign.getString("designID"));
			if(currentDesign.getString("designName_ja").equals("")){
				MyLog.e("Twipple", "Error. designName_ja is Required.");
				continue;
			}
			design.setDesignName_ja(currentDesign.getString("designName_ja"));
			if(currentDesign.getString("designName_en").equals("")){
				MyLog.e("Twipple", "Error. designName_en is Required.");
				continue;
			}
			design.setDesignName_en(currentDesign.getString("designName_en"));
			design.setDesignType(currentDesign.getInt("designType"));
			int payType = currentDesign.getInt("payType");
			design.setPayType(payType);
			
			if(TwippleUtils.isPro(context)){
				design.setDesignPayID(currentDesign.getString("androidPaid_ProductID"));
			}else{
				design.setDesignPayID(currentDesign.getString("androidFree_ProductID"));
			}

			// Individual ownership is read from SharedPreferences using the design's own product
			// ID as key.
			design.setPaid(alreadyBought(design.getDesignPayID()));

			// Group-sold designs are shown only once the group or the design itself was bought
			if (payType == 2) {
				if(!groupAlreadyBought) {
					if (!design.isPaid()) {
						continue;
					}
				}
			}

			design.setPaidPriceYen(currentDesign.getString("PaidPriceYen"));
			design.setPaidPriceDollar(currentDesign.getString("PaidPriceDollar"));

			// getString renders an object value as its JSON text, so an empty object reads as "{}"
			// and leaves the colour unset. Any other value must be an object with integer R, G and
			// B and a numeric alpha, or getJSONObject throws. The colour blocks below follow the
			// same rule.
			if(!currentDesign.getString("titleColor").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("titleColor");
				design.setTitleColor(colorObj.getInt("R"), colorObj.getInt("G"), colorObj.getInt("B"), colorObj.getDouble("alpha"));
			}
			
			design.setTrendIcon(currentDesign.getString("trendIcon"));
			if(!currentDesign.getString("background_trend").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("background_trend");
				design.setBackgroundTrend(colorObj.getInt("R"), colorObj.getInt("G"), colorObj.getInt("B"), colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("text_trend").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("text_trend");
				design.setText_trend(colorObj.getInt("R"), colorObj.getInt("G"), colorObj.getInt("B"), colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("baseColor").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("baseColor");
				design.setBaseColor(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			// Image names come from keys ending in "A", stored as the strings given.
			design.setBaseImageName(currentDesign.getString("baseImageNameA"));
			design.setSkinImageNameHome(currentDesign.getString("skinImageNameHomeA"));
			design.setSkinImageNameHome_side(currentDesign.getString("skinImageNameHome_sideA"));
			design.setSkinImageNameMention(currentDesign.getString("skinImageNameMentionA"));
			design.setSkinImageNameMention_side(currentDesign.getString("skinImageNameMention_sideA"));
			design.setSkinImageNameListTL(currentDesign.getString("skinImageNameListTLA"));
			design.setSkinImageNameListTL_side(currentDesign.getString("skinImageNameListTL_sideA"));
			if(!currentDesign.getString("background").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("background");
				design.setBackground(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			// This is the only colour that is range-checked, and a bad value drops the whole
			// design rather than just the colour. Example: R 300 fails checkColorValue, so the
			// design is skipped.
			if(!currentDesign.getString("background_mytweet").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("background_mytweet");
				if(checkColorValue(colorObj.getInt("R"), colorObj.getInt("G"), colorObj.getInt("B"), colorObj.getDouble("alpha"))){
					design.setBackground_mytweet(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
				}else{
					continue;
				}
			}
			if(!currentDesign.getString("background_mention").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("background_mention");
				design.setBackground_mention(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("background_updateView").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("background_updateView");
				design.setBackground_updateView(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("name_text").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("name_text");
				design.setName_text(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("text_tweet").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("text_tweet");
				design.setText_tweet(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("text_mytweet").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("text_mytweet");
				design.setText_mytweet(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("text_mention").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("text_mention");
				design.setText_mention(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("subtext").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("subtext");
				design.setSubtext(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("unreadtext").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("unreadtext");
				design.setUnreadtext(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("subtext2").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("subtext2");
				design.setSubtext2(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("separator").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("separator");
				design.setSeparator(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("noticetext").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("noticetext");
				design.setNoticetext(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			
			design.setSkinImageNameSearchTop(currentDesign.getString("skinImageNameSearchTopA"));
			design.setSkinImageNameSearchTop_side(currentDesign.getString("skinImageNameSearch_sideTopA"));
			design.setSkinImageNameSearch(currentDesign.getString("skinImageNameSearchA"));
			design.setSkinImageNameSearch_side(currentDesign.getString("skinImageNameSearch_sideA"));
			design.setSkinImageNameDM(currentDesign.getString("skinImageNameDMA"));
			design.setSkinImageNameDM_side(currentDesign.getString("skinImageNameDM_sideA"));
			if(!currentDesign.getString("balloon_text").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("balloon_text");
				design.setBalloon_text(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("balloon_date").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("balloon_date");
				design.setBalloon_date(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			design.setSkinImageNameFavorite(currentDesign.getString("skinImageNameFavoriteA"));
			design.setSkinImageNameFavorite_side(currentDesign.getString("skinImageNameFavorite_sideA"));
			design.setSkinImageNameTweetSend(currentDesign.getString("skinImageNameTweetSendA"));
			design.setSkinImageNameTweetSend_side(currentDesign.getString("skinImageNameTweetSend_sideA"));
			if(!currentDesign.getString("skinColorNameTweetSend").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("skinColorNameTweetSend");
				design.setSkinColorNameTweetSend(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			design.setSkinImageNameTweetDetail(currentDesign.getString("skinImageNameTweetDetailA"));
			design.setSkinImageNameTweetDetail_side(currentDesign.getString("skinImageNameTweetDetail_sideA"));
			if(!currentDesign.getString("gradation_start").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("gradation_start");
				design.setGradation_start(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("gradation_end").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("gradation_end");
				design.setGradation_end(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			design.setSkinImageNameFollower(currentDesign.getString("skinImageNameFollowerA"));
			design.setSkinImageNameFollower_side(currentDesign.getString("skinImageNameFollower_sideA"));
			design.setSkinImageNameFollowing(currentDesign.getString("skinImageNameFollowingA"));
			design.setSkinImageNameFollowing_side(currentDesign.getString("skinImageNameFollowing_sideA"));
			design.setSkinImageNameList(currentDesign.getString("skinImageNameListA"));
			design.setSkinImageNameList_side(currentDesign.getString("skinImageNameList_sideA"));
			if(!currentDesign.getString("number_profile").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("number_profile");
				design.setNumber_profile(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			if(!currentDesign.getString("text_trend_scroll").equals("{}")){
				JSONObject colorObj = currentDesign.getJSONObject("text_trend_scroll");
				design.setText_trend_scroll(colorObj.getInt("R"),colorObj.getInt("G"),colorObj.getInt("B"),colorObj.getDouble("alpha"));
			}
			design.setDesignThumnnailImage(currentDesign.getString("designThumbnailImage"));
			design.setDesignSampleURL_ja(currentDesign.getString("designSampleURLA_ja"));
			design.setDesignSampleURL_en(currentDesign.getString("designSampleURLA_en"));
			
			design.setDesignDisplayURL(currentDesign.getString("designDisplayURL"));
			// designDialog is read as an integer, so a non-numeric value throws.
			design.setDesignDialog(currentDesign.getInt("designDialog"));
			design.setDesignAccount(currentDesign.getString("designAccount"));
			
			// Reached only after every required check has passed; skipped designs leave no trace
			// beyond the error logs.
			retList.add(design);
		}
		
		return retList;
	}

	/**
	 * Empty carrier, maker or model targets match any device. Carrier and maker match as
	 * case-insensitive substrings, so target "abc" matches "XABCY"; model must match in full,
	 * ignoring case. A pro build accepts pay types 1 and 3, other builds 1 and 2; edition comes
	 * from the package-name prefix in isPro.
	 */
	private boolean isTargetPhoneInfo(String targetCarrier, String targetMaker, String targetModel, String targetVersion, int targetPayType){

		return (targetCarrier.equals("")||carrier.toLowerCase().contains(targetCarrier.toLowerCase()))&&
				(targetMaker.equals("")||maker.toLowerCase().contains(targetMaker.toLowerCase()))&&
				(targetModel.equals("")||model.equalsIgnoreCase(targetModel))&&
				(targetVersion == null||compareVersion(version,targetVersion))&&
				(isPro() ? (targetPayType == 1|| targetPayType == 3) : (targetPayType == 1|| targetPayType == 2));
	}
	
	/**
	 * Compares versions part by part as integers, treating a missing or empty part as zero.
	 * Example: version "2.1" against target "2.0.5" compares 2 with 2, then 1 with 0, so the
	 * result is true. It returns false whenever this.version is null. Any non-digit character
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean compareVersion(String version,String targetVersion){
		boolean isGreaterThanTargetVersion = false;
		// The null check reads the field rather than the parameter; the only caller passes the
		// field, so both are the same value.
		if(this.version!=null){
			// Split on the dots and compare each part as an integer, missing parts counting as zero
			String[] s = version.split("\\.");
			String[] s1 = targetVersion.split("\\.");
			int n = Math.max(s.length, s1.length);
			int cmp = 0;
			// The loop stops at the first differing part. Example: "1.10" against "1.9" compares 1
			// with 1, then 10 with 9, giving true, where a plain string comparison would give
			// false.
			for(int i=0;i<n&&cmp==0;i++){
				int a = (i<s.length&&s[i].length()>0) ? Integer.parseInt(s[i]) : 0;
				int b = (i<s1.length&&s1[i].length()>0) ? Integer.parseInt(s1[i]) : 0;
				cmp = (a<b) ? -1 : ((a>b) ? 1 : 0);
			}
			// Equal versions count as reaching the target, so "2.0" against "2" is true because
			// the missing part is zero.
			isGreaterThanTargetVersion = cmp>=0;
		}
		return isGreaterThanTargetVersion;
	}
	
	/**
	 * R, G and B must each lie in 0 to 255 inclusive, and alpha in 0.0 to 255.0 inclusive, so
	 * alpha 1.5 and 200.0 both pass. A NaN alpha also passes, since both comparisons with NaN are
	 * false.
	 */
	private boolean checkColorValue(int R,int G,int B,double alpha){
		return 
				(R >= 0&&255 >= R) && 
				(G >= 0&&255 >= G) && 
				(B >= 0&&255 >= B) && 
				!(alpha < 0.0) && 
				!(255.0 < alpha);
	}
	
	private boolean isTargetLanguage(int targetLanguage){
		// Any targetLanguage other than 2, and any value on a "ja" device, returns true.
		if(!language.equals("ja")&&targetLanguage == 2){
			return false;
		}
		return true;
	}
	
	private boolean isPro(){
		// Edition is decided by package-name prefix; isTargetPhoneInfo uses this check, while key
		// selection elsewhere uses TwippleUtils.isPro.
		return context.getPackageName().startsWith("jp.ne.calmebex.twipple_pro");
	}
	
	private boolean isPayable(int payType){
		// Pay types 1 and 2 count as payable; on Amazon builds such entries are skipped.
		return payType==1||payType==2;
	}

	/**
	 * Hides a group only when designCategoryPaid is 2 and its product ID is not recorded as
	 * bought.
	 */
	private boolean hideEndOfSaleGroup(JSONObject currentSubCategory, String categoryPayID) throws JSONException {
		return ((currentSubCategory.getInt("designCategoryPaid") == 2) && !alreadyBought(categoryPayID));
	}

	private boolean alreadyBought(String categoryPayID) {
		// Mode 0 is Context.MODE_PRIVATE; a key never written reads as false, so unknown products
		// count as not bought.
		SharedPreferences sp = context.getSharedPreferences("design",0);
		return sp.getBoolean(categoryPayID, false);
	}

}

/*
 * Turns the notice JSON into InfoCategory and Info objects and keeps the comma-separated string of
 * read notice IDs. The constructor stores the context and the host app's version name. convert
 * walks each category's "item" array through convertToInfoList, which marks items new unless their
 * ID is in the read list. It drops items outside their start and end times, items not enabled for
 * the app type from getAppType, and items whose version range does not match, using
 * compareVersion. getIdList and getIdsStr convert between the stored ID string and ID lists. The
 * getNewInfoNum overloads count the new notices in a converted result.
 */
package jp.ne.calmebex.twipple.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InfoConvertorクラス（お知らせのデータ変換クラス）
 */
public class InfoConvertor {
    /**
     * Null when the package lookup fails. compareVersion reads this field without changing it.
     */
    private String version;
    private Context context;
    
    /**
     * compareVersion returns these codes for the host version against a target: SRC_NULL when the
     * target string is empty.
     */
    public static final int SRC_NULL = -2;
    public static final int SMALLER = -1;
    public static final int EQUAL = 0;
    public static final int LARGER = 1;
    
    enum AppType {
        FREE, PRO, AU, AMAZON_FREE, AMAZON_PRO
    };

    /**
     * InfoConvertorコンストラクタ
     * @param context コンテキスト
     */
    public InfoConvertor(Context context) {
        this.context = context;

        PackageInfo packageInfo;
        try {
            // GET_ACTIVITIES is passed, but only versionName is read from the result.
            packageInfo = context.getPackageManager().
                          getPackageInfo(context.getPackageName(),
                                         PackageManager.GET_ACTIVITIES);
            this.version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 新着情報件数を取得する。
     * @param categoryList お知らせカテゴリリスト
     * @throws JSONException JSONオブジェクト生成例外
     * @return 新着情報件数
     */
    public int getNewInfoNum(List<InfoCategory> categoryList) throws JSONException {
        int newInfoNum = 0;
        
        // Counts items with the new flag across all categories. The flag was set by convert from
        // the read-ID list.
        for (InfoCategory currentCategory : categoryList) {
            for (Info currentInfo : currentCategory.getInfoList()) {
                if (currentInfo.isNew()) {
                    newInfoNum++;
                }
            }
        }
        
        MyLog.d("Twipple", "info newInfoNum:" + newInfoNum);
        return newInfoNum;
    }
    
    /**
     * 最新IDより大きいIDの新着情報件数を取得する。
     * @param categoryList お知らせカテゴリリスト
     * @param latestId 最新ID
     * @throws JSONException JSONオブジェクト生成例外
     * @return 新着情報件数
     */
    public int getNewInfoNum(List<InfoCategory> categoryList, int latestId) throws JSONException {
        int newInfoNum = 0;
        
        for (InfoCategory currentCategory : categoryList) {
            for (Info currentInfo : currentCategory.getInfoList()) {
                // Only new items with an ID strictly above latestId count. For example, with
                // latestId 5, new IDs 4, 6 and 7 give 2.
                if (currentInfo.isNew() && latestId < currentInfo.getId()) {
                    newInfoNum++;
                }
            }
        }
        
        MyLog.d("Twipple", "info newInfoNum:" + newInfoNum);
        return newInfoNum;
    }
    
    /**
     * IDのリストを取得する。
     * @param idsStr 既読IDカンマ区切り文字列
     * @return 既読IDリスト
     */
    public List<Integer> getIdList(String idsStr) {
        List<Integer> ret = new ArrayList<Integer>();
        // An empty stored string splits into one empty part, which fails Integer.valueOf and is
        // skipped, so it yields an empty list. " 1, 2,x" yields [1, 2], since parts are trimmed
        // and bad parts are dropped.
        String[] idStrArray = idsStr.split(",");
        for (String current : idStrArray) {
            try {
                Integer currenId = Integer.valueOf(current.trim());
                ret.add(currenId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * 既読IDのカンマ区切り文字列を取得する。
     * @param beforeInfoIdList 前回読み込み時の既読IDリスト
     * @param infoList お知らせデータリスト
     * @return カンマ区切り文字列
     */
    public String getIdsStr(List<Integer> beforeInfoIdList, List<InfoCategory> infoList) {
        String ret = new String();
        StringBuffer sb = new StringBuffer();
        // The previous IDs are written first, in their old order, and then each shown ID not
        // already among them. Before [1, 2] with shown IDs 2 and 3 gives "1,2,3".
        for (Integer currentID : beforeInfoIdList) {
            sb.append(String.valueOf(currentID + ","));
        }
        for (InfoCategory currentCategory : infoList) {
            for (Info currentInfo : currentCategory.getInfoList()) {
                int currentId = currentInfo.getId();
                if (!beforeInfoIdList.contains(currentId)) {
                    sb.append(String.valueOf(currentId) + ",");
                }
            }
        }
        // Every ID is followed by a comma, so the last character is cut off. With no IDs at all
        // the result stays the empty string.
        if (sb.length() != 0) {
            ret = sb.substring(0, sb.length() - 1);
        }
        return ret;
    }
    
    /**
     * 最新ID以下の既読IDのカンマ区切り文字列を取得する。
     * @param infoList お知らせデータリスト
     * @param latestId 最新ID
     * @return カンマ区切り文字列
     */
    public String getIdsStr(List<InfoCategory> infoList, int latestId) {
        String ret = new String();
        StringBuffer sb = new StringBuffer();
        for (InfoCategory currentCategory : infoList) {
            for (Info currentInfo : currentCategory.getInfoList()) {
                int currentId = currentInfo.getId();
                // Keeps every shown ID at or below latestId. IDs 3, 5 and 8 with latestId 5 give
                // "3,5".
                if (currentId <= latestId) {
                    sb.append(String.valueOf(currentId) + ",");
                }
            }
        }
        if (sb.length() != 0) {
            ret = sb.substring(0, sb.length() - 1);
        }
        return ret;
    }

    /**
     * JSONを変換する。
     * @param jsonStr 変換対象のJSON文字列
     * @param readIdList 既読IDリスト
     * @return infoデータリスト
     * @throws JSONException JSONオブジェクト生成例外
     * @throws ParseException
     */
    public List<InfoCategory> convert(String jsonStr, List<Integer> readIdList)
            throws JSONException, ParseException {
        // JSONからお知らせ情報を取得して登録する。
        List<InfoCategory> categoryList = new ArrayList<InfoCategory>();
        
        // A missing "category" array, or a missing "name" or "item" key, throws JSONException out
        // of convert.
        JSONObject jObject = new JSONObject(jsonStr.toString());

        //カテゴリ分ループ
        JSONArray categoryArray = jObject.getJSONArray("category");
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject currentCategory = categoryArray.getJSONObject(i);
            InfoCategory category = new InfoCategory();
            category.setCategoryName(currentCategory.getString("name"));
            List<Info> infoList = convertToInfoList(currentCategory, readIdList);
            // A category whose items were all filtered out is not added, so the result never holds
            // an empty category.
            if (!infoList.isEmpty()) {
                category.setInfoList(infoList);
                categoryList.add(category);
            }
        }
        
        return categoryList;
    }

    /**
     * item情報をInfoオブジェクトのリストに変換する。
     * @param currentCategory カテゴリのJSONオブジェクト
     * @param readIdList 既読IDリスト
     * @return item情報リスト
     * @throws JSONException JSONオブジェクト生成例外
     * @throws ParseException 
     */
    private List<Info> convertToInfoList(JSONObject currentCategory, List<Integer> readIdList)
            throws JSONException, ParseException {
        List<Info> infoList = new ArrayList<Info>();

        JSONArray itemArray = currentCategory.getJSONArray("item");
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject currentItem = itemArray.getJSONObject(i);
            Info info = new Info();
            int id = currentItem.getInt("id");
            info.setId(id);
            // The new flag is set before the filters below run, so it is decided only by whether
            // the ID was stored as read.
            if (readIdList.contains(id)) {
                info.setNew(false);
            } else {
                info.setNew(true);
            }
            info.setTitle(currentItem.getString("title"));
            Info.InfoType type = info.convertInfoType(currentItem.getInt("type"));
            info.setType(type);
            info.setDate(
                    convertToDateFromString(currentItem.getString("date")));
            Date startDay = null;
            Date endDay = null;

            // An empty start_datetime or end_datetime means that side of the display window is
            // open. A non-empty value must match yyyyMMddHHmmss, or ParseException ends the whole
            // conversion.
            String startDatStr = currentItem.getString("start_datetime");
            if (!startDatStr.equals("")) {
                startDay = convertToDateTimeFromString(startDatStr);
                info.setStartDay(startDay);
            }

            String endDayStr = currentItem.getString("end_datetime");
            if (!endDayStr.equals("")) {
                endDay = convertToDateTimeFromString(endDayStr);
                info.setEndDay(endDay);
            }
           
            // An item is kept only when the current time is strictly after its start and strictly
            // before its end.
            if (!isShowInfo(startDay, endDay)) {
                continue;
            }
            
            // 各アプリ別のお知らせ表示チェック
            switch (getAppType()) {
                case FREE:
                    // Each build reads only its own display flag. A value of 0 hides the item, and
                    // any other number shows it.
                    if (0 == currentItem.getInt("free_display")) {
                        continue;
                    }
                    break;
                case PRO:
                    if (0 == currentItem.getInt("pro_display")) {
                        continue;
                    }
                    break;
                case AU:
                    if (0 == currentItem.getInt("au_display")) {
                        continue;
                    }
                    break;
                case AMAZON_FREE:
                    if (0 == currentItem.getInt("amazon_free_display")) {
                        continue;
                    }
                    break;
                case AMAZON_PRO:
                    if (0 == currentItem.getInt("amazon_pro_display")) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            
            // 対象アプリバージョンのチェック
            String targetVersion = currentItem.getString("target_version");
            String under_target_version;
            try{
            	// An absent target_version_under is treated as empty, so older JSON without that
            	// key still parses.
            	under_target_version = currentItem.getString("target_version_under");
            	if(null == under_target_version)under_target_version = "";
            }catch(Exception e){
            	under_target_version = "";
            	
            }
            
            compareVersion(targetVersion);
            compareVersion(under_target_version);
           // 対象バージョンが指定されているかチェックし、
            // 指定されている場合、その対象にホストアプリバージョンが含まれているかチェック。
            if ((under_target_version.length() != 0 || targetVersion.length() != 0)
                    && (compareVersion(targetVersion) == SMALLER || compareVersion(targetVersion) == SRC_NULL)
                    && (compareVersion(under_target_version) == LARGER || compareVersion(under_target_version) == SRC_NULL)) {
                continue;
            }

            // When both bounds are the same non-empty version, only a host of exactly that version
            // sees the item.
            if (targetVersion.equals(under_target_version) && targetVersion.length() != 0 && compareVersion(targetVersion) != EQUAL) {
                continue;
            }

            info.setBody(currentItem.getString("body"));

            switch (type) {
                case DESIGN:
                    String buttonText = currentItem.getString("button_text");
                    if (!buttonText.equals("")) {
                        info.setButtonText(buttonText);
                    }
                    String settingButtonText = currentItem.getString("setting_button_text");
                    if (!settingButtonText.equals("")) {
                        info.setSettingButtonText(settingButtonText);
                    }
                    info.setDesignId(currentItem.getString("design_id"));
                    String itemId = currentItem.getString("item_identifier");
                    if (!itemId.equals("")) {
                        info.setItemId(itemId);
                    }
                    String itemPrice = currentItem.getString("item_price");
                    if (!itemPrice.equals("")) {
                        // item_price must be an integer string. Any other value throws
                        // NumberFormatException out of convert.
                        info.setItemPrice(Integer.valueOf(itemPrice));
                    }
                    String itemName = currentItem.getString("item_name");
                    if (!itemName.equals("")) {
                        info.setItemName(itemName);
                    }
                    String itemImage = currentItem.getString("item_image");
                    if (!itemImage.equals("")) {
                        info.setItemImageUrl(itemImage);
                    }
                    break;

                default:
                    break;
            }
            infoList.add(info);
        }

        return infoList;
    }

    /**
     * 変数名dateの値をInfoオブジェクトのDate型に変換する。
     * @param dateStr 日付文字列
     * @return Date型dateオブジェクト
     * @throws ParseException
     */
    private Date convertToDateFromString(String dateStr)
            throws ParseException {
        // Parsed with the device's default locale and time zone. The yyyyMMddHHmmss parser below
        // works the same way.
        Date fDate = new SimpleDateFormat("yyyyMMdd").parse(dateStr);
        return fDate;
    }

    /**
     * 日時文字列をDate型に変換する。
     * @param dateStr 日時文字列
     * @return Date型dateオブジェクト
     * @throws ParseException
     */
    private Date convertToDateTimeFromString(String dateStr)
            throws ParseException {
        Date fDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(dateStr);
        return fDate;
    }
    
    /**
     * お知らせを表示するか否かを判断する。
     * @param startDay 開始日
     * @param endDay 終了日
     * @return お知らせの表示、非表示
     */
    private boolean isShowInfo(Date startDay, Date endDay) {
        Date current = new Date();
        // A null bound is treated as open, so an item with neither bound is always inside the
        // window.
        return (startDay == null || current.after(startDay)) &&
                (endDay == null || current.before(endDay));
    }
    
    /**
     * ホストアプリのバージョンと指定バージョンを比較する。
     * @param versionNumber 比較対象のバージョン
     * @return LARGER、EQUAL、SMALLER、指定バージョンが空の場合はSRC_NULL
     */
    private int compareVersion(String versionNumber) {

        if (null == version) {
            // An unknown host version is reported as -1, the same value as SMALLER, even for an
            // empty target.
            return -1;
        }
        if(versionNumber.length() == 0){
        	return SRC_NULL;
        }
        // Versions are compared part by part as numbers, and a missing part counts as zero.
        // "2.1" against "2.10" gives 1 and 10, SMALLER. "3" against "2.5" gives 3 and 2,
        // LARGER.
        String[] hostParts = version.split("\\.");
        String[] targetParts = versionNumber.split("\\.");
        int count = Math.max(hostParts.length, targetParts.length);

        // A part with non-digit characters, or more digits than an int holds, throws
        // NumberFormatException.
        for (int j = 0; j < count; j++) {
            int hostPart = j < hostParts.length ? Integer.parseInt(hostParts[j]) : 0;
            int targetPart = j < targetParts.length ? Integer.parseInt(targetParts[j]) : 0;
            if (hostPart > targetPart) {
                // The literals 1, -1 and 0 equal LARGER, SMALLER and EQUAL. The first part that
                // differs decides, so "2.1.9" against "2.2" is SMALLER.
                return 1;
            } else if (hostPart < targetPart) {
                return -1;
            }
        }
        return 0;

    }
    
    /**
     * パッケージ名と配信マーケットからアプリ種別を判定する。
     * @return アプリ種別
     */
    private AppType getAppType() {
        AppType type;
        // Builds whose package name starts with the pro prefix are pro builds, and for them the au
        // flag is checked before the amazon flag. Other builds never look at the au flag. The
        // flags must be the exact string "true".
        if (context.getPackageName().startsWith("jp.ne.calmebex.twipple_pro")) {
            if (context.getString(R.string.au_market).equals("true")) {
                type = AppType.AU;
            }
            else if (context.getString(R.string.amazon_market).equals("true")) {
                type = AppType.AMAZON_PRO;
            }
            else {
                type = AppType.PRO;
            }
        } else {
            if (context.getString(R.string.amazon_market).equals("true")) {
                type = AppType.AMAZON_FREE;
            }
            else {
                type = AppType.FREE;
            }
        }
        return type;
    }
}

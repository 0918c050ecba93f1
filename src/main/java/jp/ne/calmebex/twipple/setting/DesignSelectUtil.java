/*
 * Static helpers for the design screens: a one-button modal dialog, lookup of cached thumbnails by
 * URL, and the reward-item query URL built from the stored accounts. They also find a design by ID
 * across the category tree and extract wallpaper items from a reward response JSON. The helpers
 * share no state. The thumbnail lookup reads files named "Dt_" plus the URL-encoded address in the
 * app cache directory.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.design.Category;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.SubCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 壁紙購入用Util
 *
 */
public class DesignSelectUtil {

    /**
     * 購入完了時などにダイアログ表示
     * @param activity
     * @param message
     */
    public static void  displayDialog(Activity activity, String message) {
        // The back key cannot dismiss the dialog; OK only cancels it, with no further action.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * キャッシュから画像取得
     *
     * @param context
     * @param imageUrl
     * @return キャッシュの画像。取得できなければnull
     */
    public static Bitmap getThumbnailImageFromCache(Context context, String imageUrl) {
        Bitmap bmp = null;

        try {
            final String filename = "Dt_" + URLEncoder.encode(imageUrl, "UTF-8");
            bmp = BitmapFactory.decodeFile(context.getCacheDir() + "/" + filename);
        } catch (UnsupportedEncodingException e) {
            MyLog.e("Twipple", e.getLocalizedMessage());
        }

        return bmp;
    }

    /**
     * Make Url for Webapi.
     * @param context
     * @param includeDateTime
     * @param excludeDateTime
     */
    public static String makeGetRewardItemUrl(final Context context, final String includeDateTime, final String excludeDateTime) {
        final StringBuffer sb = new StringBuffer();
        // Builds endpoint?twitter_ids=id1,id2&terminal_type=android&include_datetime=...,
        // optionally followed by &exclude_datetime=...; the date values are appended as given,
        // without encoding.
        sb.append(context.getString(R.string.info_get_reward_item_endpoint) + "?twitter_ids=");

        try {
            // Idのみを','で区切って連結
            final List<UserBean> userList = SettingUtil.getAccounts(context);
            for (final UserBean currUser : userList) {
                sb.append(currUser.getId() + ",");
            }
            // Removes the comma left after the last ID; e.g. "1,2," becomes "1,2".
            sb.delete(sb.length() - 1, sb.length());
            sb.append("&terminal_type=" + "android");
            sb.append("&include_datetime=" + includeDateTime);

            // 空文字の場合は除外日時を指定しない
            if (excludeDateTime.length() != 0) {
                sb.append("&exclude_datetime=" + excludeDateTime);
            }

        } catch (final Exception e) {
            // Any exception is only printed, so whatever part of the URL was built so far is
            // returned.
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * デザインIDからデザインオブジェクトを返す
     *
     * @param categoryList
     * @param designID
     * @return 該当するデザイン。無ければnull
     * @throws JSONException
     */
    public static Design getDesign(final List<Category> categoryList,
            final String designID) throws JSONException {

        Design ret = null;

        // Scans every category, subcategory and design without stopping early. If several designs
        // share the ID, the last one found wins; null is returned when none matches.
        for (Category currentCategory : categoryList) {
            final List<SubCategory> subCategoryList = currentCategory.getSubCategory();

            for (SubCategory currentSubCategory : subCategoryList) {
                final List<Design> designList = currentSubCategory.getDesignList();

                for (Design currentDesign : designList) {
                    if (currentDesign.getDesignID().equals(designID)) {
                        ret = currentDesign;
                    }
                }
            }
        }

        return ret;
    }


    public static List<String> convertItemListToJsonString(Context context, final String jsonStr,
            final boolean isName) throws JSONException {

        // リスト作成
        List<String> retList = new ArrayList<String>();

        // JSONObject生成
        final JSONObject json = new JSONObject(jsonStr.toString());

        // Only a status of "success" is processed; any other status returns an empty list. Items
        // from all user_items entries are merged, and only item_type "wallpaper" is kept. Each
        // kept item contributes its name when isName is true, otherwise its item_resource_id. A
        // missing key throws JSONException to the caller.
        if (json.getString("status").equals("success")) {
            final JSONArray userItemsArray = json.getJSONArray("user_items");

            for (int i = 0; i < userItemsArray.length(); i++) {
                final JSONObject currObj = userItemsArray.getJSONObject(i);

                final JSONArray itemArray = currObj.getJSONArray("items");
                for (int j = 0; j < itemArray.length(); j++) {
                    final JSONObject item = itemArray.getJSONObject(j);

                    if (item.getString("item_type").equals("wallpaper")) {
                        if (isName) {
                            retList.add(item.getString("name"));
                        } else {
                            retList.add(item.getString("item_resource_id"));
                        }
                    }
                }
            }
        }
        return retList;
    }
}

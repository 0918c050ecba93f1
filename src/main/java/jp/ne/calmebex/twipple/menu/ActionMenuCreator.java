/*
 * Builds the timeline action menu's item list and turns a selected item's numeric id into
 * navigation. createTimelineActionMenu appends items in display order, adding the trend and news
 * entries only on Japanese-language setups. actionItemSelected switches on the same ids to start
 * activities, open links through LinkMaker or scroll the timeline. The static helpers start
 * screens with FLAG_ACTIVITY_CLEAR_TOP or for a result. Nothing keeps the ids in the list and the
 * cases in the switch in step, so both must change together.
 */
package jp.ne.calmebex.twipple.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.SimpleWebViewActivity;
import jp.ne.calmebex.twipple.advertisement.AdListActivity;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.info.InfoActivity;
import jp.ne.calmebex.twipple.news.NewsTopTabActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.setting.AccountListActivity;
import jp.ne.calmebex.twipple.setting.LicenseActivity;
import jp.ne.calmebex.twipple.setting.SetupActivity;
import jp.ne.calmebex.twipple.setting.ShowsHowToUseTwippleActivity;
import jp.ne.calmebex.twipple.timeline.TimelineActivityCommonBase;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.timeline.tab.SearchMenuActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.trend.TrendTopTabFragmentActivity;
import jp.ne.calmebex.twipple.tweet.DraftActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import twitter4j.UserList;

/**
 * @class ActionMenuCreator
 * @brief アクションメニューのアイテムに応じた遷移先処理
 *
 */
public class ActionMenuCreator {
    /**
     * Address passed to LinkMaker.setActionViewForAu when an item with id 18 is selected.
     */
    private static final String URL_AU_OPEN_APP = "http://menu-app.example/vote_sp";
    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android finish the activities stacked above an existing home
     * timeline and bring that one forward, rather than pushing a second copy.
     */
    public static void startActivityTimelineHomeActivity(Activity from) {
        Intent intent = new Intent(from, TimelineHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
    }

    /**
     * Sends the screen name returned by TwitterHelper under the ScreenName extra, with the same
     * clear-top behaviour as the home timeline.
     */
    public static void startActivityListSelectActivity(Activity from) {
        Intent intent = new Intent(from, ListSelectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ScreenName", TwitterHelper.getInstance().getScreenName(from));
        from.startActivity(intent);
    }

    /**
     * The intent comes from TimelineListActivity.getIntent and is started for a result, so request
     * code 4 returns to the caller's onActivityResult.
     */
    public static void startActivityListActivity(
                                                 Activity from, UserList user_list) {
        from.startActivityForResult(
                TimelineListActivity.getIntent(from, user_list), 4);
    }

    public static void startActivitySearchMenuActivity(Activity from) {
        Intent intent = new Intent(from, SearchMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
    }

    /**
     * Request code 1 lets the caller's onActivityResult recognise the account list's result; menu
     * id 15 reaches this helper.
     */
    public static void startActivityForResultAccountListActivity(Activity from) {
        from.startActivityForResult(new Intent(from, AccountListActivity.class), 1);
    }

    /**
     * Request code 2 marks results from setup; menu id 16 reaches this helper, while id 22 opens
     * the same screen without a result.
     */
    public static void startActivityForResultSetupActivity(Activity from) {
        from.startActivityForResult(new Intent(from, SetupActivity.class), 2);
    }

    /**
     * 初期アクションメニュー作成
     * @param activity
     * @param menuItems
     */
    public void createTimelineActionMenu(Activity activity,
                                     List<ActionMenuItem> menuItems) {
        // Items are appended, so the call order below is the menu order, and the list is not
        // cleared first, so callers should pass an empty list. Each second argument is the id
        // matched in actionItemSelected; for example, 17 here opens ProfileActivity.
        menuItems.add(new ActionMenuItem(activity,
                                         17,
                                         R.string.option_myprofile,
                                         R.drawable.ic_menu_account));
        menuItems.add(new ActionMenuItem(activity,
                                          15,
                                          R.string.option_accounts,
                                          R.drawable.ic_action_menu_profile));
        menuItems.add(new ActionMenuItem(activity,
        								 34,
        								 R.string.option_draft,
        								 R.drawable.ic_action_menu_draft));
        menuItems.add(new ActionMenuItem(activity,
                                         14,
                                         R.string.option_favorite,
                                         R.drawable.ic_action_menu_favorite));
        menuItems.add(new ActionMenuItem(activity,
        								 22,
        								 R.string.option_menu_design_setting,
        								 R.drawable.ic_action_menu_design));
        menuItems.add(new ActionMenuItem(activity,
                                         21,
                                         R.string.option_menu_info,
                                         R.drawable.ic_action_menu_notice));
        // 言語判定
        if (checkLanguage(activity)) {
            // ロケール判定
            if (checkLocaleJapan()) {
                // Trend needs the resource language to be ja and the default locale to equal
                // Locale.JAPANESE or Locale.JAPAN. For example, language ja with a default of
                // ja_JP adds trend and news, while ja with a default of en_US adds news alone.
                menuItems.add(new ActionMenuItem(activity,
                                                 19,
                                                 R.string.option_trend,
                                                 R.drawable.ic_action_menu_topic));
            }
            // News depends only on the language check, so it appears for any ja configuration,
            // whatever the country.
            menuItems.add(new ActionMenuItem(activity,
                                             33,
                                             R.string.option_menu_news,
                                             R.drawable.ic_action_menu_news));
        }
        // マイクリップ
        menuItems.add(new ActionMenuItem(activity,
                41,
                R.string.option_menu_my_clip,
                R.drawable.ic_action_menu_my_clip));
        menuItems.add(new ActionMenuItem(activity,
                16,
                R.string.option_settings,
                R.drawable.ic_action_menu_setting));
        menuItems.add(new ActionMenuItem(activity,
        		35,
        		R.string.option_help,
        		R.drawable.ic_action_menu_help));
        menuItems.add(new ActionMenuItem(activity,
                                         37,
                                         R.string.option_version_info,
                                         R.drawable.ic_action_menu_info));
        menuItems.add(new ActionMenuItem(activity,
                39,
                R.string.option_faq,
                R.drawable.ic_action_menu_faq));
		// Bug report comes last; its id 40 makes actionItemSelected build a URL carrying device
		// and account details.
		menuItems.add(new ActionMenuItem(activity,
				40,
				R.string.option_bug_report,
				R.drawable.ic_action_menu_bug_comment));
    }

    /**
     * Reads the language from the activity's current resource configuration, not the process
     * default, and passes only for the exact code ja.
     */
    private boolean checkLanguage(Activity activity){
    	Locale lc= activity.getResources().getConfiguration().locale;
    	String langcode=lc.getLanguage();

    	if (langcode.equals("ja"))
    		return true;
    	else
    		return false;
    }


    /**
     * Uses the process default locale, so it can disagree with checkLanguage; only a locale equal
     * to ja or ja_JP passes.
     */
    private boolean checkLocaleJapan(){
    	if (Locale.getDefault().equals(Locale.JAPANESE) || Locale.getDefault().equals(Locale.JAPAN)){
    		return true;
    	}
    	else
    		return false;
    }

    /**
     * アクションメニューアイテムが選択されたときの処理
     *
     * @param activity
     * @param item
     */
    public void actionItemSelected(Activity activity, ActionMenuItem item) {
        // Runs for every selection before dispatch, including ids the switch ignores.
        if (activity instanceof AdListActivity) {
            // 表示位置を復元する
            ((AdListActivity) activity).resumePosition();
        }

        // Ids without a case fall to default and do nothing.
        switch (item.getId()) {
            case 19:
                // intent is declared inside this case but reused by the later cases, because the
                // whole switch body is one scope; moving or removing this declaration breaks them.
                Intent intent =
                        new Intent(activity, TrendTopTabFragmentActivity.class);
                activity.startActivity(intent);
                break;
            case 22: {
                intent = new Intent(activity, SetupActivity.class);
                // Unlike id 16, design setup is opened with extra_reward_design set and without a
                // request code, so no result comes back.
                intent.putExtra("extra_reward_design", true);
                activity.startActivity(intent);
            }
            break;
            case 15:
                startActivityForResultAccountListActivity(activity);
                break;
            case 33:
                intent = new Intent(activity, NewsTopTabActivity.class);
                activity.startActivity(intent);
                break;
            case 16:
                startActivityForResultSetupActivity(activity);
                break;
            case 14:
                intent = new Intent(activity, TimelineFavoriteTweetsActivity.class);
                activity.startActivity(intent);
                break;
            case 34:
                intent = new Intent(activity, DraftActivity.class);
                // requestCode travels as an extra, not through startActivityForResult, so
                // DraftActivity only reads 11 as data and the caller gets no result.
                intent.putExtra("requestCode", 11);
                activity.startActivity(intent);
                break;
            case 17:
                intent = new Intent(activity, ProfileActivity.class);
                intent.putExtra("ScreenName",
                                TwitterHelper.getInstance().getScreenName(activity));
                activity.startActivity(intent);
                break;
            // Assumes the host is a TimelineActivityCommonBase; for any other activity, id 12
            // throws ClassCastException.
            case 12:
                ((TimelineActivityCommonBase) activity).moveToTopPosition();
                break;
            case 21:
                intent = new Intent(activity, InfoActivity.class);
                // Started with request code 0, so the info screen's result returns to the host's
                // onActivityResult.
                activity.startActivityForResult(intent, 0);
                break;
            case 35:
                intent = new Intent(activity, ShowsHowToUseTwippleActivity.class);
                // The help intent is not started directly but handed to
                // LinkMaker.showExternalLinkDialog, with null as the second argument.
                LinkMaker.showExternalLinkDialog(activity,null,intent);
                break;
            case 37:
                intent = new Intent(activity, LicenseActivity.class);
                activity.startActivity(intent);
                break;
            case 18:
                LinkMaker.setActionViewForAu(activity, URL_AU_OPEN_APP);
                break;
    		case 41: {
    			// The clip address is my_clip_base_url followed directly by the screen name; for
    			// example, a base ending in a slash plus the name user123 gives base/user123.
    			StringBuilder sb = new StringBuilder();
    			sb.append(activity.getString(R.string.my_clip_base_url));
    			sb.append(TwitterHelper.getInstance().getScreenName(activity));
    			LinkMaker.setActionViewForAu(activity, sb.toString());
    			break;
    		}
    		case 39:
    	        intent = new Intent(activity, SimpleWebViewActivity.class);
    	        // The faq_url resource goes to SimpleWebViewActivity under EXTRA_URL and takes the
    	        // same link-dialog route as help.
    	        intent.putExtra("EXTRA_URL", activity.getString(R.string.faq_url));
    	        LinkMaker.showExternalLinkDialog(activity,null,intent);
    	        break;
    		case 40:
    			intent = new Intent(activity, SimpleWebViewActivity.class);

    			StringBuilder bugReportUrl = new StringBuilder();
    			// device= is appended straight after bug_report_base_url, so that resource must
    			// already end with the query separator.
    			bugReportUrl.append(activity.getString(R.string.bug_report_base_url));
    			String device = "android";
    			String deviceName = android.os.Build.DEVICE;
    			String edition;
    			// device is fixed to android, and edition is pro or free depending on
    			// TwippleUtils.isPro.
    			if( TwippleUtils.isPro(activity)) {
    				edition = "pro";
    			} else {
    				edition = "free";
    			}
    			String osVersion = android.os.Build.VERSION.RELEASE;
    			String appVersion = "";
    			// If the package lookup fails, the stack trace is printed and appVersion stays
    			// empty, so the URL carries twversion= with no value.
    			try {
    				appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    			} catch (PackageManager.NameNotFoundException e) {
    				e.printStackTrace();
    			}

    			String userName = TwitterHelper.getInstance().getScreenName(activity);

    			// The query order is fixed, for example base +
    			// device=android&device_name=<Build.DEVICE>&edition=free&os=<release>&twversion=<versionName>&user_name=<screen
    			// name>.
    			bugReportUrl.append("device=").append(device);
    			bugReportUrl.append("&device_name=").append(deviceName);
    			bugReportUrl.append("&edition=").append(edition);
    			bugReportUrl.append("&os=").append(osVersion);
    			bugReportUrl.append("&twversion=").append(appVersion);
    			bugReportUrl.append("&user_name=").append(userName);

    			intent.putExtra("EXTRA_URL", bugReportUrl.toString());
    			LinkMaker.showExternalLinkDialog(activity,null,intent);
    			break;
    		default:
                break;
        }
    }
}

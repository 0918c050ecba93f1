/*
 * Builds and handles the options menu shared by timeline screens, and offers static helpers that
 * start other screens. createOptionsMenu always adds jump-to-top, and adds the action-menu item
 * only on the home, mention and message timelines. optionsItemSelected maps the chosen item id to
 * an action, which is most often starting an activity. The ACTIVITY_REQ_* codes are passed to
 * startActivityForResult so that the calling activity's onActivityResult can tell which screen
 * returned. The class keeps no instance state.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.info.InfoActivity;
import jp.ne.calmebex.twipple.news.NewsTopTabActivity;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.setting.AccountListActivity;
import jp.ne.calmebex.twipple.setting.SetupActivity;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.timeline.tab.SearchMenuActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.trend.TrendTopTabFragmentActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import twitter4j.UserList;

public class TimelineOptionsMenu {
    /**
     * Request codes that the calling activity receives back in onActivityResult to tell which
     * screen finished.
     */
    public static final int ACTIVITY_REQ_ACCOUNT_LIST = 1;
    public static final int ACTIVITY_REQ_SETUP = 2;
    public static final int ACTIVITY_REQ_USER = 3;

    /**
     * Item ids are offsets from Menu.FIRST, and optionsItemSelected switches on them; all offsets
     * in this list are distinct, so any new id must avoid the ones already taken.
     */
    public static final int MENU_ID_HOME = Menu.FIRST + 1;
    public static final int MENU_ID_MENTION = Menu.FIRST + 2;
    public static final int MENU_ID_MESSAGE = Menu.FIRST + 3;
    public static final int MENU_ID_LIST = Menu.FIRST + 4;
    public static final int MENU_ID_SEARCH = Menu.FIRST + 5;
    public static final int MENU_ID_NO_TAB = Menu.FIRST + 6;
    public static final int MENU_ID_JUMP_TO_TOP = Menu.FIRST + 11;
    public static final int MENU_ID_FAVORITE = Menu.FIRST + 13;
    public static final int MENU_ID_ACCOUNTS = Menu.FIRST + 14;
    public static final int MENU_ID_SETTINGS = Menu.FIRST + 15;
    public static final int MENU_ID_MYPROFILE = Menu.FIRST + 16;
    public static final int MENU_ID_CAMPAIGN = Menu.FIRST + 17;
    public static final int MENU_ID_TREND = Menu.FIRST + 18;
    public static final int MENU_ID_INFO = Menu.FIRST + 20;
    public static final int MENU_ID_DESIGN = Menu.FIRST + 21;
    public static final int MENU_ID_SUBSCRIBE_LIST = Menu.FIRST + 24;
    public static final int MENU_ID_CANCEL_SUBSCRIBE_LIST = Menu.FIRST + 25;
    public static final int MENU_ID_SHOW_LIST_MEMBER = Menu.FIRST + 23;
    public static final int MENU_ID_SAVE_SEARCH_MEMO = Menu.FIRST + 26;
    public static final int MENU_ID_SHOW_OTHER_LANG = Menu.FIRST + 27;
    public static final int MENU_ID_HIDE_OTHER_LANG = Menu.FIRST + 28;
    public static final int MENU_ID_SHOW_RT = Menu.FIRST + 29;
    public static final int MENU_ID_HIDE_RT = Menu.FIRST + 30;
    public static final int MENU_ID_BY_TWITTER = Menu.FIRST + 31;
    public static final int MENU_ID_NEWS = Menu.FIRST + 32;
    public static final int MENU_ID_DRAFT = Menu.FIRST + 33;
    public static final int MENU_ID_HELP = Menu.FIRST + 34;
    public static final int MENU_ID_VERSION_INFO = Menu.FIRST + 36;
    public static final int MENU_ID_FAQ = Menu.FIRST + 38;
    public static final int MENU_ID_BUG_REPORT = Menu.FIRST + 39;
    public static final int MENU_ID_MY_CLIP = Menu.FIRST + 40;
    public static final int MENU_ID_SHOW_ACTION_MENU = Menu.FIRST + 37;

    /**
     * Order values for the order argument of Menu.add, where lower values sort earlier; INFO (65)
     * falls between MYPROFILE (60) and CAMPAIGN (70).
     */
    public static final int MENU_POS_JUMP_TO_TOP = 10;
    public static final int MENU_POS_FAVORITE = 20;
    public static final int MENU_POS_ACCOUNTS = 40;
    public static final int MENU_POS_SETTINGS = 50;
    public static final int MENU_POS_MYPROFILE = 60;
    public static final int MENU_POS_CAMPAIGN = 70;
    public static final int MENU_POS_NEWS = 75;
    public static final int MENU_POS_CHECKIN = 80;
    public static final int MENU_POS_TREND = 90;
    public static final int MENU_POS_INFO = 65;
    public static final int MENU_POS_DESIGN = 100;
    public static final int MENU_POS_USER_VISIBLE = 110;
    public static final int MENU_POS_SHOW_LIST_MEMBER = 120;
    public static final int MENU_POS_SUBSCRIBE_LIST = 130;
    public static final int MENU_POS_CANCEL_SUBSCRIBE_LIST = 140;
    public static final int MENU_POS_SAVE_SEARCH_MEMO = 150;
    public static final int MENU_POS_SHOW_OTHER_LANG = 160;
    public static final int MENU_POS_HIDE_OTHER_LANG = 170;
    public static final int MENU_POS_SHOW_RT = 180;
    public static final int MENU_POS_HIDE_RT = 190;
    public static final int MENU_POS_BY_TWITTER = 200;

    /**
     * Adds only the close-action-menu item, reusing MENU_ID_SHOW_ACTION_MENU, so selecting it
     * reaches the same branch that calls menuButtonClick.
     */
    public void createOptionsMenuWhenActionMenuIsShowing(
            Activity activity,
            final Menu menu) {

        // The id is also used as the order value: Menu.FIRST is 1, so the order is 38, which
        // places it after any item with an order up to 37.
        menu.add(Menu.NONE, MENU_ID_SHOW_ACTION_MENU,
                MENU_ID_SHOW_ACTION_MENU,
                R.string.option_close_action_menu);
    }

    public void createOptionsMenu(final Activity activity, final Menu menu) {

        // Order 10 places jump-to-top before the action-menu item, whose order is 38.
        menu.add(Menu.NONE, MENU_ID_JUMP_TO_TOP,
                MENU_POS_JUMP_TO_TOP, R.string.option_jump_to_top)
                .setIcon(R.drawable.ic_menu_top);


        // Only these three activity types get the action-menu item; on any other activity,
        // jump-to-top is the only item added.
        if ((activity instanceof TimelineHomeActivity)
                || (activity instanceof TimelineMentionActivity)
                || (activity instanceof TimelineMessageActivity)) {
            menu.add(Menu.NONE,
                    MENU_ID_SHOW_ACTION_MENU,
                    MENU_ID_SHOW_ACTION_MENU,
                    R.string.option_show_action_menu).setIcon(R.drawable.title_action_menu);
        }
    }

    public void optionsItemSelected(final Activity activity, MenuItem item) {

        switch (item.getItemId()) {

            // This cast is not guarded, so this item must only be offered by a
            // TimelineActivityCommonBase; any other activity throws ClassCastException here.
            case MENU_ID_JUMP_TO_TOP:
                ((TimelineActivityCommonBase) activity).moveToTopPosition();
                break;

            case MENU_ID_ACCOUNTS:
                startActivityForResultAccountListActivity(activity);
                break;

            case MENU_ID_SETTINGS:
                startActivityForResultSetupActivity(activity);
                break;

            case MENU_ID_MYPROFILE:
            {
                Intent intent = new Intent(activity, ProfileActivity.class);
                // Opens the profile of the signed-in account, passing its screen name under the
                // "ScreenName" extra.
                intent.putExtra("ScreenName",
                            TwitterHelper.getInstance().getScreenName(activity));
                activity.startActivity(intent);
            }
                break;

            case MENU_ID_FAVORITE:
            {
                Intent intent = new Intent(activity, TimelineFavoriteTweetsActivity.class);
                activity.startActivity(intent);
            }
                break;
            case MENU_ID_CAMPAIGN: {
                // Hands a fixed link to LinkMaker instead of starting an activity.
                LinkMaker.setActionViewForAu(activity, "http://app.example/vote_sp");
                break;
            }
            case MENU_ID_TREND: {
                Intent intent = new Intent(activity, TrendTopTabFragmentActivity.class);
                activity.startActivity(intent);
                break;
            }

            case MENU_ID_INFO: {
                Intent intent = new Intent(activity, InfoActivity.class);
                // Started for a result with request code 0, which is not one of the ACTIVITY_REQ_*
                // values.
                activity.startActivityForResult(intent, 0);
                break;
            }

            case MENU_ID_DESIGN: {
                Intent intent = new Intent(activity, SetupActivity.class);
                // Opens the same SetupActivity as the settings item, but with the
                // "extra_reward_design" flag set.
                intent.putExtra("extra_reward_design", true);
                activity.startActivity(intent);
                break;
            }

            case MENU_ID_NEWS: {
                Intent intent = new Intent(activity, NewsTopTabActivity.class);
                activity.startActivity(intent);

                break;
            }

            case MENU_ID_SHOW_ACTION_MENU:
                // Unlike jump-to-top, this branch checks the type first, so on other activities it
                // does nothing.
                if (activity instanceof TimelineActivityCommonBase) {
                    ((TimelineActivityCommonBase) activity).menuButtonClick();
                }
                break;

            // Unknown ids are ignored, so a caller can pass every selected item through this
            // method.
            default:
                break;
        }
    }

    public static void startActivityTimelineHomeActivity(final Activity activity) {

        Intent intent = new Intent(activity, TimelineHomeActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the activities above
        // it are finished instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void startActivityListSelectActivity(final Activity activity) {
        Intent intent = new Intent(activity, ListSelectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passes the signed-in account's screen name under the same "ScreenName" key that the
        // profile item uses.
        intent.putExtra("ScreenName",
                TwitterHelper.getInstance().getScreenName(activity));
        activity.startActivity(intent);
    }

    public static void startActivityListActivity(final Activity activity, final UserList list) {
        // Uses the literal request code 4, which is outside the 1 to 3 range of the ACTIVITY_REQ_*
        // constants.
        activity.startActivityForResult(
                TimelineListActivity.getIntent(activity, list), 4);
    }

    public static void startActivitySearchMenuActivity(final Activity activity) {
        Intent intent = new Intent(activity, SearchMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }


    public static void startActivityForResultAccountListActivity(final Activity activity) {
        activity.startActivityForResult(
                new Intent(activity, AccountListActivity.class),
                ACTIVITY_REQ_ACCOUNT_LIST);
    }

    public static void startActivityForResultSetupActivity(final Activity activity) {
        activity.startActivityForResult(
                new Intent(activity, SetupActivity.class),
                ACTIVITY_REQ_SETUP);
    }
}

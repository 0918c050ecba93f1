/*
 * Inflates the action-item menu and sets which of its five items are visible, based on the
 * concrete type of the current activity. It then handles taps on those items by starting other
 * activities or the DM and tweet helpers. createActionItem inflates the menu and applies
 * visibility once, and showActionItem can be called again later to re-apply it. Items are looked
 * up by position, so the index constants must match the item order in R.layout.actionitem.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.timeline.tab.SearchMenuActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageConversationActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * アクションバー作成クラス
 */
public class ActionItemCreator {

	/**
	 * These are positions in the inflated menu, not item ids; if the items in the menu resource
	 * are reordered, these values must change with them.
	 */
	private static final int ACTION_ITEM_INDEX_LIST = 0;

	private static final int ACTION_ITEM_INDEX_SEARCH = 1;

	private static final int ACTION_ITEM_INDEX_PICTURE = 2;

	private static final int ACTION_ITEM_INDEX_REPLY = 3;

	private static final int ACTION_ITEM_INDEX_TWEET = 4;

	/**
	 * アクションアイテム作成処理
	 *
	 * @param currentActivity
	 * @param menu
	 */
	public void createActionItem(Activity currentActivity, Menu menu) {
		MenuInflater inflater = currentActivity.getMenuInflater();
	    inflater.inflate(R.layout.actionitem, menu);
	    showActionItem(currentActivity, menu);
	}

	/**
	 * メニュー項目の可視制御を行う
	 *
	 * @param currentActivity
	 */
	public void showActionItem(Activity currentActivity, Menu menu) {

		MyLog.d("Twipple", "showActionItem currentActivity:" + currentActivity);

		// A null menu is skipped, so calling this before the menu exists does nothing.
		if (menu != null) {

			// All five items are fetched before any branch runs, so the menu must hold at least
			// five items or getItem fails here.
			MenuItem picture = menu.getItem(ACTION_ITEM_INDEX_PICTURE);
			MenuItem reply = menu.getItem(ACTION_ITEM_INDEX_REPLY);
			MenuItem tweet = menu.getItem(ACTION_ITEM_INDEX_TWEET);
			MenuItem list = menu.getItem(ACTION_ITEM_INDEX_LIST);
			MenuItem search = menu.getItem(ACTION_ITEM_INDEX_SEARCH);

			// Branches are tested in order and the first match wins, so the final
			// TimelineActivityCommonBase branch only applies when none of the more specific types
			// above matched. An activity that matches no branch keeps whatever visibility its
			// items already had.
			if (currentActivity instanceof TimelineHomeActivity) {
				picture.setVisible(true);
				tweet.setVisible(true);
				reply.setVisible(false);
				list.setVisible(false);
				search.setVisible(false);
			} else if (currentActivity instanceof TimelineMentionActivity) {
				picture.setVisible(true);
				tweet.setVisible(true);
				reply.setVisible(false);
				list.setVisible(false);
				search.setVisible(false);			} else if (currentActivity instanceof TimelineMessageActivity) {
				picture.setVisible(false);
				tweet.setVisible(true);
				reply.setVisible(false);
				list.setVisible(false);
				search.setVisible(false);
			} else if (currentActivity instanceof TimelineMessageConversationActivity) {
				picture.setVisible(false);
				tweet.setVisible(false);
				reply.setVisible(true);
				list.setVisible(false);
				search.setVisible(false);
			} else if (currentActivity instanceof ListSelectActivity) {
				picture.setVisible(false);
				tweet.setVisible(true);
				reply.setVisible(false);
				list.setVisible(false);
				search.setVisible(false);
			} else if (currentActivity instanceof TimelineListActivity) {
				picture.setVisible(false);
				tweet.setVisible(true);
				reply.setVisible(false);
				// The list item is shown only when the list timeline is running as tab contents.
				if(((TimelineListActivity) currentActivity).isTabContents()) {
					list.setVisible(true);
				} else {
					list.setVisible(false);
				}
				search.setVisible(false);
			} else if (currentActivity instanceof SearchMenuActivity) {
				picture.setVisible(false);
				tweet.setVisible(true);
				reply.setVisible(false);
			} else if (currentActivity instanceof TimelineSearchActivity) {
				picture.setVisible(false);
				tweet.setVisible(true);
				reply.setVisible(false);
				list.setVisible(false);
				search.setVisible(true);
			} else if (currentActivity instanceof TimelineActivityCommonBase) {
				picture.setVisible(false);
				tweet.setVisible(true);
				reply.setVisible(false);
				list.setVisible(false);
				search.setVisible(false);
			}
		}
	}

	/**
	 * The choice is made by item id, so it does not depend on menu positions; an id that matches
	 * no branch does nothing.
	 */
	public void optionsItemSelected(Activity currentActivity, MenuItem item) {
		if (item.getItemId() == R.id.actionitem_list) {
			// The logged-in screen name is passed under the "ScreenName" extra so the list picker
			// can show that user's lists.
			String loginUserName = TwitterHelper.getInstance().getScreenName(
					currentActivity);
			Intent i = new Intent(currentActivity, ListSelectActivity.class);
			i.putExtra("ScreenName", loginUserName);
			// Request codes 100 and 101 return through currentActivity's onActivityResult.
			currentActivity.startActivityForResult(i, 100);
		} else if (item.getItemId() == R.id.actionitem_search) {
			Intent i = new Intent(currentActivity, SearchMenuActivity.class);
			currentActivity.startActivityForResult(i, 101);
		} else if (item.getItemId() == R.id.actionitem_picture) {
			Intent i = new Intent(currentActivity, TweetPostActivity.class);
			// setFlags replaces any existing intent flags with the literal value 10.
			i.setFlags(10);
			currentActivity.startActivity(i);
		} else if (item.getItemId() == R.id.actionitem_reply) {
			// Reply acts only on the conversation screen, where the DM partner comes from getDmTo.
			if (currentActivity instanceof TimelineMessageConversationActivity) {
				String dmTo = ((TimelineMessageConversationActivity) currentActivity).getDmTo();
				TwippleUtils.writeDm(currentActivity, dmTo);
			}
		} else if (item.getItemId() == R.id.actionitem_tweet) {
			// On the message screen, the tweet item goes through writeDmOrTweet; every other
			// screen opens the tweet editor directly.
			if (currentActivity instanceof TimelineMessageActivity) {
				TwippleUtils.writeDmOrTweet(currentActivity);
			} else {
				Intent intent = new Intent(currentActivity, TweetPostActivity.class);
				currentActivity.startActivity(intent);
			}
		}
	}
}

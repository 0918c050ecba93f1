/*
 * Builds the lists of menu entries shown for a tweet and for its author. Which entries appear
 * depends on the type of the hosting activity, on flags the caller passes and on the tweet's own
 * state. Each TwippleMenuItem carries a numeric code, a label (a string resource or a formatted
 * text), an icon resource and the target tweet. The order of the add calls is the order of the
 * entries. No action runs here; the list is only returned.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.common.LineUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageConversationActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;

public class TimelineContextMenu {

	/**
	 * DM screens get only DM-related entries and translation. Every other screen gets reply,
	 * retweet, favorite, delete, conversation and share entries, each gated by the caller's flags
	 * or by the state of the tweet.
	 */
	public List<TwippleMenuItem> createTweetContextMenu(Activity activity,boolean loginUser,boolean favorite,boolean isConversation,boolean Retweeted,TweetBean target){
		List<TwippleMenuItem> menuItems = new ArrayList<TwippleMenuItem>();

		// The conversation-history screen for DMs also takes this branch. Besides the DM entry it
		// adds the delete entry (412), which the DM list screen does not get.
		if((activity instanceof TimelineMessageActivity) || (activity instanceof TimelineMessageConversationActivity)){
			// DM画面からのコンテキスト
			
			// ダイレクトメッセージ
			menuItems.add(new TwippleMenuItem(409,
					R.string.tweet_menu_direct_message,
					R.drawable.ic_menu_dm, target));

			// DMから履歴選択からの場合は削除項目を追加しない
			if(!(activity instanceof TimelineMessageActivity)){
				// ダイレクトメッセージの削除
				menuItems.add(new TwippleMenuItem(412,
						R.string.tweet_menu_dm_delete,
						R.drawable.ic_menu_del_twipple, target));
			}
			
			// Translation (406) is left out whenever isAmazon or isAu returns true. The same check
			// repeats in the non-DM branch.
			if(!TwippleUtils.isAmazon(activity) && !TwippleUtils.isAu(activity)){
				// 翻訳
				menuItems.add(new TwippleMenuItem(406,
						R.string.tweet_menu_translation,
						R.drawable.ic_menu_translate, target));
			}

		}else{

			// 返信
			menuItems.add(new TwippleMenuItem(401,
					R.string.tweet_menu_reply,
					R.drawable.ic_menu_reply, target));
			
			// Reply-all (404) is offered only when getUserAll finds more than one user for the
			// tweet, for example a size of 2. A size of 1 gives plain reply only.
			List<?> userList = TwippleUtils.getUserAll(activity.getApplicationContext(), target);
			if(userList.size() > 1){
				menuItems.add(new TwippleMenuItem(404,
						R.string.tweet_menu_reply_all,
						R.drawable.ic_menu_reply_all, target));
				
			}

			// For a protected tweet, none of the four retweet-style entries is added: quote 402,
			// official retweet 405, cancel 413/434, and quote retweet 471.
			if (!target.isUserProtected()){
				//protected ではない場合
				//ＲＴ
				menuItems.add(new TwippleMenuItem(402,
						R.string.tweet_menu_quote,
						R.drawable.ic_menu_rt, target));
				
				//公式ＲＴ
				if(Retweeted){
					// Both cancel entries share the same label and icon. They differ only in their
					// code: 413 when the tweet has a retweet name, 434 when it does not.
					if(target.getRetweetName()!=null){
						//自分のＲＴ：自己ＲＴの取り消し
						menuItems.add(new TwippleMenuItem(413,
								R.string.tweet_menu_cancel_retweet,
								R.drawable.ic_menu_official_rt_remove,target));
					}else{
						//他の人のＲＴ：ＲＴを取り消し
						menuItems.add(new TwippleMenuItem(434,
								R.string.tweet_menu_cancel_retweet,
								R.drawable.ic_menu_official_rt_remove,target));
					}

				}else{
					menuItems.add(new TwippleMenuItem(405,
							R.string.tweet_menu_retweet,
							R.drawable.ic_menu_official_rt, target));				
				}
				
				//引用ＲＴ
				menuItems.add(new TwippleMenuItem(471,
						R.string.tweet_menu_quote_retweet,
						R.drawable.ic_menu_official_rt, target));
					
			}

			if(!TwippleUtils.isAmazon(activity) && !TwippleUtils.isAu(activity)){
				// 翻訳
				menuItems.add(new TwippleMenuItem(406,
						R.string.tweet_menu_translation,
						R.drawable.ic_menu_translate, target));
			}

			// Exactly one favorite entry is always added: remove (411) when the tweet is already a
			// favorite, add (410) otherwise.
			if(favorite){
				menuItems.add(new TwippleMenuItem(411,
						R.string.tweet_menu_remove_favorite,
						R.drawable.ic_menu_favorite_remove, target));
			
			}else{
				menuItems.add(new TwippleMenuItem(410,
						R.string.tweet_menu_add_favorite,
						R.drawable.ic_menu_favorite, target));	
			}

			// 自分のツイートのみツイート削除
			if (loginUser) {
				menuItems.add(new TwippleMenuItem(407,
						R.string.tweet_menu_delete,
						R.drawable.ic_menu_del_twipple, target));	
			}
			
			if (isConversation) {
				menuItems.add(new TwippleMenuItem(408,
						R.string.tweet_menu_conversation,
						R.drawable.ic_menu_conversation, target));
			}
	
			// The LINE share entry (467) needs both LINE to be installed and the LINE setting to
			// be enabled.
			if(LineUtil.lineInstalled(activity)){
				if(SettingReader.getInstance(activity).lineEnable()){
					menuItems.add(new TwippleMenuItem(467,
							R.string.line_share,
							R.drawable.ic_menu_line, target));
				}
			}
		}

		return menuItems;
	}

	/**
	 * Makes three independent checks, so the result can be empty. For example, the login user on a
	 * DM screen gets no DM entry, no block entry and no multi-reply entry.
	 */
	public List<TwippleMenuItem> createUserContextMenu(Activity activity,boolean loginUser,TweetBean target){
		List<TwippleMenuItem> menuItems = new ArrayList<TwippleMenuItem>();

		// 自分または検索のユーザーの場合は除外
		if((!loginUser && !(activity instanceof TimelineSearchActivity))){
			// ダイレクトメッセージ
			menuItems.add(new TwippleMenuItem(409,
					R.string.tweet_menu_direct_message,
					R.drawable.ic_menu_dm, target));
		}
		
		// DMまたは会話の画面は除外
		if(!((activity instanceof TimelineMessageActivity) || 
				(activity instanceof TimelineMessageConversationActivity) ||
				(activity instanceof TimelineConversationActivity) ||
				(activity instanceof TimelineFavoriteTweetsActivity))){
			// プロフィール画面のユーザーをブロックに登録
			menuItems.add(new TwippleMenuItem(453,
					R.string.filter_profile_user,
					R.drawable.ic_menu_block, target));
		}

		// 以下ホームの時のみ使用可能で表示
		// 対象 ダイレクトメッセージの除外
		// Listsの場合メインタブの時、アクセス可能を追加。
		if((activity instanceof TimelineHomeActivity)
				|| (activity instanceof TimelineMentionActivity)
				|| ((activity instanceof TimelineListActivity) 
						&& (TimelineUtil.getMainTabActivity(activity) != null))
								)
		{
			// The label is the multi-reply string resource with the target's screen name formatted
			// into it. This entry is only added on the home or mention screen, or on a list screen
			// that has a main-tab activity.
			menuItems.add(new TwippleMenuItem(447,String.format(activity.getResources().getString(R.string.tweet_menu_multireply),target.getScreenName()),
					R.drawable.ic_menu_reply_all, target));	
		}

		return menuItems;
	}
}

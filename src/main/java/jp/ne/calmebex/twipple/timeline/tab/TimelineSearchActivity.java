/*
 * Search timeline tab: keeps the current search keyword, fetches matching tweets into the local
 * database and builds the options menu for the search filters. The keyword comes from the intent's
 * query extra, the last segment of its data URI, or the stored keyword, and is replaced later
 * through the search screen's result or research. When no keyword exists, onResume opens the
 * search input screen, and a cancelled search sends the parent tab activity back to the previous
 * tab. getTweetsTimeline clears old results before the first page, reads the page size and
 * language filter, and queries with getKey, which returns the keyword. The retweet and language
 * options flip stored flags that both menu building and fetching read.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.search.SearchMenuCreator;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TwitterTimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

/**
 * 検索タイムライン画面
 *
 */
public class TimelineSearchActivity extends TimelineActivityBase implements
        TwippleMainTabInterface {

    /** 検索キーワードを渡す値 ID*/
    public static final String EXTRA_KEY_QUERY = "EXTRA_KEY_QUERY";

    /** 検索タイムライン画面からの検索要求用のリクエストコード */
    public static final int REQUEST_FROM_SEARCH_TIMELINE = 101;

    /** リストビューの Top Position を保存するための固有 ID */
    private static final String SP_TOPPOS = "TopPositionSearch";

    /** リストビューのトップアイテムの Y 座標を保存するための固有 ID */
    private static final String SP_TOPPOSY = "TopPositionSearchY";

    /** 検索キーワード */
    private String searchStr;

    /** 新規検索メニューの ID */
    public static final int MENU_ID_SELECT_SEARCH = 22;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Resolved before the base onCreate; when the intent carries nothing, the last displayed
        // keyword is used, and a null that remains makes onResume open the search input.
        searchStr = getSearchString();
        if (searchStr == null) {
            searchStr = TimelineUtil
                    .getDisplayedSearchKeyword(getApplicationContext());
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * インテントから検索タイムラインの検索文字列を取得する。
     * @return 検索文字列
     */
    public String getSearchString() {
        String newSearchStr = null;
        // An explicit query extra takes precedence over the data URI.
        if (getIntent().hasExtra(EXTRA_KEY_QUERY)) {
            newSearchStr = getIntent().getStringExtra(EXTRA_KEY_QUERY);
        } else if (getIntent().getDataString() != null){
            // データ URI の最後のセグメントを検索文字列とする
            int lastSegmentIndex = getIntent().getDataString().lastIndexOf("/");
            // For example, a data string ending in "/search/abc" yields "abc"; a string with no
            // slash yields the whole string, since lastIndexOf returns -1.
            newSearchStr = getIntent().getDataString().substring(lastSegmentIndex + 1);
        }    
        return newSearchStr;
    }

    /**
     * DB の現在取得済みの情報を消去し、新しく検索をし直す。
     */

    public void updateSearchTimeline() {
        // Resets the saved list position along with the stored results so a new search starts at
        // the top.
        clearPosition();

        // 以前の検索タイムラインは消去
        Context context = getApplicationContext();
        Dao.getInstance(context).deleteSearchTweet(
                TwitterHelper.getInstance().getId(context));

        // RT 表示は常に有効にしておく
        TimelineUtil.setHideRT(getApplicationContext(), false);

        // 言語フィルタは、メインタブから新規検索時にリセットか、ここで改めて取得している
        boolean diffLang = Boolean.valueOf(getApplicationContext()
                .getSharedPreferences("filter", Context.MODE_PRIVATE)
                .getString("diff_lang", "false"));
        // Any stored value other than "true" (Boolean.valueOf ignores case) turns the language
        // filter off.
        TimelineUtil.setHideDifferenceLangTweet(getApplicationContext(),
                diffLang);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        createOptionMenu(menu);

        return true;
    }
    
    @Override
    public void createOptionMenu(Menu menu) {
    	
    	// While the action menu is open, a separate menu is built and none of the search items
    	// below are added.
    	if( mActionMenu != null && mActionMenu.isShowing() ) {
    		optionsMenu.createOptionsMenuWhenActionMenuIsShowing(this, menu);
        }
        else {
        
	        // Items are ordered by their order value: new search (11), memo (150), language toggle
	        // (160 or 170), retweet toggle (180 or 190), then official search and action menu
	        // (both 200).
	        optionsMenu.createOptionsMenu(this, menu);
	
	    	// 新規検索(optionsMenu の 下に挿入)
	        MenuItem newSearch = menu.add(Menu.NONE, MENU_ID_SELECT_SEARCH, 11,
	                R.string.timeline_show_new_search);
	        newSearch.setIcon(R.drawable.tab_search);
	    	
	        // 検索キーワードメモ
	        menu.add(Menu.NONE, 27, 150,
	                R.string.timeline_save_search_memo);
	
	        menu.add(Menu.NONE, 32, 200,
	                R.string.search_by_twitter_official);
	
	        // Only one item of each toggle pair is added, the one that reverses the current
	        // setting.
	        if (TimelineUtil.isHideDifferenceLangTweet(getApplicationContext())) {
	            menu.add(Menu.NONE, 28, 160,
	                    R.string.timeline_search_menu_show_other_lang);
	        } else {
	            menu.add(Menu.NONE, 29, 170,
	                    R.string.timeline_search_menu_hide_other_lang);
	        }
	
	        if (TimelineUtil.isHideRT(getApplicationContext())) {
	            menu.add(Menu.NONE, 30, 180,
	                    R.string.timeline_search_menu_show_retweets);
	        } else {
	            menu.add(Menu.NONE, 31, 190,
	                    R.string.timeline_search_menu_hide_retweets);
	        }
            
            menu.add(Menu.NONE, 38, 200,
                    R.string.option_show_action_menu).setIcon(
                    R.drawable.title_action_menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        titlebarCreator.setActionMenuButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				menuButtonClick();
			}
		});  
        
        // With no keyword yet, the search input opens instead of showing an untitled timeline.
        if (searchStr == null) {
            showMySearchView();
            titlebarCreator.setTitleText("");
        } else {
            // Saves the keyword so onCreate can fall back to it next time.
            TimelineUtil.setDisplayedSearchKeyword(this, searchStr);
            titlebarCreator.setTitleText(searchStr);
            // For hashtag searches the tweet button starts a tweet containing that hashtag.
            if (searchStr.startsWith("#")) {
                titlebarCreator.setTweetButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ハッシュタグ付きでツイート
                        TwippleUtils.writeHashTag(TimelineSearchActivity.this ,searchStr);
                    }
                });
            }
            titlebarCreator.setSubmenuButton(this);
            TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(this);
            if (mainTab != null) {
                mainTab.refreshMenu(this);
            }
        }
    }
    
    /**
     * 検索のインターフェイスを表示する
     */
    public void showMySearchView() {
        Intent intent = new Intent(TimelineSearchActivity.this,
                SearchMenuActivity.class);
        // The chosen keyword comes back through onActivityResult with this request code.
        startActivityForResult(intent,
                TimelineSearchActivity.REQUEST_FROM_SEARCH_TIMELINE);
        if( mActionMenu != null && mActionMenu.isShowing() ) {
        	mActionMenu.hide();
        }
    }
     
    public List<TwippleMenuItem> getItems()
    {
    	// Builds the search submenu from the current keyword.
    	return new SearchMenuCreator().createSearchMenu(this.getApplicationContext(), true, false, searchStr);
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled, even after it falls through to the shared options
        // menu.
        optionMenuSelected(item);
        return true;
    }

    @Override
    public void optionMenuSelected(MenuItem item) 
    {
        // ボタン押下時の処理を実行する
        switch (item.getItemId()) 
        {
            // Each search-specific item is passed to TwippleMenuExecutor with its own submenu code
            // plus the current keyword.
            case MENU_ID_SELECT_SEARCH:
                // 新規検索入力欄を開示する
                showMySearchView();
                break;
                
            case 27:
                // 検索キーワードメモ
            	TwippleMenuExecutor.getInstance().executeSubMenu(425, this, titlebarCreator, searchStr);
  
                break;

            case 28:
                // 他言語ツイート表示
            	TwippleMenuExecutor.getInstance().executeSubMenu(462, this, titlebarCreator, searchStr);
                break;

            case 29:
                // 自言語ツイートのみ
            	TwippleMenuExecutor.getInstance().executeSubMenu(461, this, titlebarCreator, searchStr);
                break;

            case 30:
                // リツイート表示
            	TwippleMenuExecutor.getInstance().executeSubMenu(464, this, titlebarCreator, searchStr);
                break;

            case 31:
                // リツイート非表示
            	TwippleMenuExecutor.getInstance().executeSubMenu(463, this, titlebarCreator, searchStr);
                break;
            case 32:
                // Twitter 公式検索
            	TwippleMenuExecutor.getInstance().executeSubMenu(466, this, titlebarCreator, searchStr);
                break;

            case 38:
                menuButtonClick();
                break;

            default:
                // Any item not handled here goes to the shared options menu.
                optionsMenu.optionsItemSelected(this, item);
        }
    }

    @Override
    protected void getTweetsTimeline(long accountId, long maxID, long sinceId,
            long latestId, int readStatus) throws TwitterException {
        // An empty list means a fresh search, so the stored results and filter flags are reset
        // before the first page is fetched.
        if (getListAdapter().getCount() == 0) {
            updateSearchTimeline();
        }

        SettingReader sr = SettingReader
                .getInstance(getApplication());

        final int NUMBER_OF_TWEETS_IN_PAGING = sr.getNumberOfTweets();

        String langStr = null;
        Context context = getApplicationContext();
        // The language filter is only passed when other-language tweets are hidden; otherwise
        // langStr stays null.
        if (TimelineUtil.isHideDifferenceLangTweet(context))
            langStr = TimelineUtil.getUserLanguage(context);
        // getKey supplies the current keyword as the query.
        TwitterTimelineUtil.getSearchTimeline(this.getApplicationContext(),
                accountId, NUMBER_OF_TWEETS_IN_PAGING, maxID, sinceId,
                latestId, langStr, this.getKey(), null);

        // Called for its side effect of storing the latest search rate limit in rateLimitStatus.
        getRateLimitStatus();
    }

    public boolean research(String newWord) {

        // The keyword is replaced before the request, so it stays changed even if the fetch fails.
        searchStr = newWord;

        // 検索結果をクリア
        Long accountID = TwitterHelper.getInstance().getId(
                getApplicationContext());
        Dao.getInstance(getApplicationContext()).deleteSearchTweet(accountID);

        long id = TwitterHelper.getInstance().getId(getApplicationContext());

        String langStr = null;
        Context context = getApplicationContext();
        if (TimelineUtil.isHideDifferenceLangTweet(context))
            langStr = TimelineUtil.getUserLanguage(context);

        boolean result = false;
        try {
            final SettingReader sr = SettingReader
                    .getInstance(getApplication());

            final int NUMBER_OF_TWEETS_IN_PAGING = sr.getNumberOfTweets();

            // Max, since and latest IDs of 0 request the first page of results for the new word.
            TwitterTimelineUtil.getSearchTimeline(this.getApplicationContext(),
                    id, NUMBER_OF_TWEETS_IN_PAGING, 0, 0, 0, langStr,
                    newWord, null);
            getRateLimitStatus();
            // Returns true only when the fetch completed; a TwitterException is reported and false
            // is returned.
            result = true;
        } catch (TwitterException e) {
            sendMessageExceptionOccurred(e);
        }
        return result;
    }

    @Override
    protected long getBelongId() {
        // -1 while no keyword is set; 5 once a search is active.
        return searchStr == null ? -1
                : 5L;
    }

    @Override
    protected String getListViewTopPositionSpId() {
        return SP_TOPPOS;
    }

    @Override
    protected String getListItemTopPositionSpId() {
        return SP_TOPPOSY;
    }

    @Override
    protected boolean isUpdate() {
        // Reported as updatable, unlike the direct-message conversation screen.
        return true;
    }

    @Override
    protected boolean isReadMng() {
        return false;
    }

    @Override
    public String getMedietionID() {
        Locale locale = this.getResources().getConfiguration().locale;
        if (locale.getLanguage().equals("ja"))
            return getString(R.string.adwhirl_frame1_jp_key);
        else
            return getString(R.string.adwhirl_frame1_en_key);

    }

    @Override
    public void selectedTabChange() {
        // ボタン有効無効チェックを反映
        this.getListView().invalidateViews();
        // Refreshes the rate-limit display each time this tab is selected.
        updateHeader.updateRateLimit();
    }

    @Override
    protected String getKey() {
        // The keyword doubles as the key used as the search query in getTweetsTimeline.
        return searchStr;
    }

    protected String getSearchStr() {
        return searchStr;
    }

    public void setTitle() {

        titlebarCreator.setTitleText(searchStr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Expects the parent to be TwippleMainActivity; any other parent makes the cast throw
        // ClassCastException.
        if (requestCode == REQUEST_FROM_SEARCH_TIMELINE) {
            // A confirmed keyword is stored and the parent tab activity jumps to the search
            // timeline with it.
            if (resultCode == RESULT_OK && data != null) {
                searchStr = data.getStringExtra(EXTRA_KEY_QUERY);
                ((TwippleMainActivity) getParent())
                        .jumpSearchTimeline(searchStr);
            } else if (resultCode == RESULT_CANCELED && searchStr == null) {
                ((TwippleMainActivity) getParent())
                        .jumpSelectedTabBefore();
            }
        }
    }

    @Override
    public void selectedTabTap() {
        // Tapping the selected tab first closes an open action menu; a later tap opens the search
        // input.
        if( mActionMenu != null && mActionMenu.isShowing() ) {
        	mActionMenu.hide();
        }
        else {
        	showMySearchView();
        }
    }

    @Override
    public RateLimitStatus getRateLimitStatus() {
        // Reads the search rate limit fresh on each call and stores it in the inherited field, so
        // callers get the latest value.
        rateLimitStatus = TwitterTimelineUtil.getSearchRateLimitStatus();
        return rateLimitStatus;
    }

}

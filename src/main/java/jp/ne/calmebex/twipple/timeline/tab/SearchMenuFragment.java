/*
 * Builds the search screen: a keyword box with tweet or user search, and an expandable list whose
 * group 0 opens map search, group 1 holds saved searches, and group 2 holds hot words. Picking a
 * keyword or a group 1 or 2 row ends the host activity with RESULT_OK and the text under
 * EXTRA_KEY_QUERY. A user search starts another activity for a result instead. GetSearchMemoTask
 * and GetHotWorkTask fetch the two lists off the main thread. They hand the results to one shared
 * adapter, then collapse and re-expand the group to redraw it, and they show the title bar
 * progress indicator while running. Both lists go into the saved-state Bundle when present, and
 * each fetch is started again when the view is recreated.
 */
package jp.ne.calmebex.twipple.timeline.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreator;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.ActionDataStore;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.news.AdFragment;
import jp.ne.calmebex.twipple.search.SearchMapActivity;
import jp.ne.calmebex.twipple.search.SearchMenuAdaptor;
import jp.ne.calmebex.twipple.search.SearchMenuCreator;
import jp.ne.calmebex.twipple.search.SearchUserActivity;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.SavedSearch;
import twitter4j.TwitterException;

@SuppressLint("ValidFragment")
public class SearchMenuFragment extends AdFragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemLongClickListener, View.OnKeyListener {
	/**
	 * Bundle keys under which the hot-word and saved-search lists are kept across recreation.
	 */
	public static final String KEY_HOTWORD = "KEY_HOTWORD";
	public static final String KEY_MEMO = "KEY_MEMO";

	private LinearLayout rootView;
	private Activity parentActivity;
	private TitlebarCreator titlebarCreator;
	private ExpandableListView expandableListView;

	List<SavedSearch> searchMemoList = null;
	SearchMenuAdaptor searchMemoAdapter = null;
	List<SavedSearch> hotWordList = null;
	SearchMenuAdaptor searchMenuAdapter = null;
	ProgressDialog progressDialog = null;
	
	ImageButton searchButton;
	
	@Override
	public void onAttach(Activity activity) {
		// The activity is kept so the background tasks, toasts and dialogs have a context.
		parentActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (LinearLayout)inflater.inflate(R.layout.search_menu_list, container, false);
		titlebarCreator = new TitlebarCreator(getActivity());
		
		// ソフトキーボードを常に非表示にする
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		expandableListView = (ExpandableListView)rootView.findViewById(R.id.SearchExpandableListView);
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				MyLog.d("Twipple", "onChildClick: groupPosition="+groupPosition+", childPosition="+childPosition+", id="+id);
				// Child clicks: group 0 child 0 opens map search, and other group 0 children are
				// consumed with no action. Rows in groups 1 and 2 send their displayed text as the
				// query. True is returned in every case, so the click always counts as handled.
				switch(groupPosition){
				case 0:
					switch(childPosition){
					case 0:
						Intent searchMapMainIntent = new Intent(parentActivity, SearchMapActivity.class);
						startActivity(searchMapMainIntent);
						return true;
					default:
						return true;
					}
				case 1:
					TextView tv = (TextView) v.findViewById(R.id.expanded_group_text_view);
					showSearchTimeline(tv.getText().toString());
					break; 
				case 2:
					tv = (TextView) v.findViewById(R.id.expanded_group_text_view);
					showSearchTimeline(tv.getText().toString());
					break; 
				}
				return true;
			}
		});

		prepareAdvertisement(rootView);
		
		searchButton = (ImageButton)rootView.findViewById(R.id.search_menu_search_button);
		searchButton.setOnClickListener(this);
		// The button stays disabled until onTextChanged sees text, which also makes onKey ignore
		// Enter on an empty box.
		searchButton.setEnabled(false);
		
		EditText editText = (EditText) rootView.findViewById(R.id.search_menu_list_row_search_box);
		editText.addTextChangedListener(this);
		editText.setOnKeyListener(this);
		
		searchMenuAdapter = new SearchMenuAdaptor(getActivity());
		expandableListView.setAdapter(searchMenuAdapter);
		// getExpandableListAdapter returns the adapter just set, so both adapter fields refer to
		// the one adapter the tasks update.
		searchMemoAdapter = (SearchMenuAdaptor) expandableListView.getExpandableListAdapter();
		expandableListView.expandGroup(0);
		expandableListView.setOnItemLongClickListener(this);
		
		// On recreation, a fetch runs again for each list found in the Bundle; when the memo task
		// finishes, its result replaces the restored memo list. On a fresh start, groups 2 and 1
		// are opened and getSubMenu fetches both lists.
		if (savedInstanceState != null) {
			// 注目の話題のデータがすでに保存されていればデータを復元して再表示する
			if (savedInstanceState.containsKey(KEY_HOTWORD)) {
				hotWordList = (List<SavedSearch>) savedInstanceState.get(KEY_HOTWORD);
				Log.d("SearchMenuFragment", "GetHotWorkTask execute");
			    // From API 11, plain execute() runs AsyncTasks one at a time, so the thread pool
			    // executor lets the hot-word and memo fetches overlap.
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	new GetHotWorkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    }else {
			    	new GetHotWorkTask().execute();
			    }
			}
			
			// 検索メモのデータがすでに保存されていればデータを復元して再表示する
			if (savedInstanceState.containsKey(KEY_MEMO)) {
				searchMemoList = (List<SavedSearch>) savedInstanceState.get(KEY_MEMO);
				Log.d("SearchMenuFragment", "GetSearchMemoTask execute");
			    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    	new GetSearchMemoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    }else {
			    	new GetSearchMemoTask().execute();
			    }
			}
		} else {
			expandableListView.expandGroup(2);
			expandableListView.expandGroup(1);
			getSubMenu();
		}
		
		
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
        // Each resume rebuilds the title bar buttons and fetches hot words again; saved searches
        // are not fetched here.
        ActionDataStore.getInstance().initData(this.getActivity());
        titlebarCreator.setNewTweetButton();
		titlebarCreator.setTitleText(getString(R.string.title_search));
		
		titlebarCreator.setSubmenuButton(getActivity());
		titlebarCreator.setCameraButton(getActivity());
		titlebarCreator.setTwitterOfficialButton(getActivity());

		Log.d("SearchMenuFragment", "GetHotWorkTask execute");
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	new GetHotWorkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }else {
	    	new GetHotWorkTask().execute();
	    }
		//サイドメニューの延長設定
		TwippleMainActivity mainTab = TimelineUtil.getMainTabActivity(getActivity());
		if(mainTab != null){
			mainTab.refreshMenu(getActivity());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 注目の話題のデータを保存する
		if (hotWordList != null) {
			outState.putSerializable(KEY_HOTWORD,(Serializable) hotWordList);
		}
		// 検索メモのデータを保存する
		if (searchMemoList != null) {
			outState.putSerializable(KEY_MEMO, (Serializable) searchMemoList);
		}
	}

	@Override
	public String getMedietionID() {
		// Returns the Japanese key when the locale language is "ja" and the English key otherwise.
		// It returns null until onCreateView has set rootView.
		if(rootView != null){
			Locale loc = getResources().getConfiguration().locale;
			if(loc.getLanguage().equals("ja")){
				return getString(R.string.adwhirl_tweet_detail_jp_key);
			} else {
				return getString(R.string.adwhirl_tweet_detail_en_key);
			}
		} else {
			return null;
		}
	}
	
	public void showSearchTimeline(String searchWord) {
		// The query goes back under EXTRA_KEY_QUERY with RESULT_OK, and finishing the host
		// activity hands it to whoever started that activity.
		Intent intent = new Intent();
		intent.putExtra("EXTRA_KEY_QUERY", searchWord);
		this.getActivity().setResult(Activity.RESULT_OK, intent);
		this.getActivity().finish();
	}
	
	public void hideLoadingDialog() {
		if(progressDialog != null) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Clearing the reference after dismissing lets a later showLoadingDialog start from a
			// new dialog.
			progressDialog = null;
		}
	}
	
	/**
	 * Called on a fresh start and by SearchMenuActivity after a RESULT_OK, to reload both saved
	 * searches and hot words.
	 */
	public void getSubMenu()
	{
		titlebarCreator.setProgressDialogVisible(View.VISIBLE);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {// Android3.x以上の処理
	    	Log.d("SearchMenuFragment", "GetSearchMemoTask execute");
	    	new GetSearchMemoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	Log.d("SearchMenuFragment", "GetHotWorkTask execute");
	    	new GetHotWorkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }else {	// Android2.xの処理
	    	Log.d("SearchMenuFragment", "GetSearchMemoTask execute");
	    	new GetSearchMemoTask().execute(); 
	    	Log.d("SearchMenuFragment", "GetHotWorkTask execute");
	    	new GetHotWorkTask().execute();
	    }
	}
	
	/**
	 * 選択されている検索（メモ）を取得する
	 * @param position
	 * @param id
	 * @return
	 */
	private SavedSearch getSelectedSavedSearch(int position, long id) {
		// The id is read as a packed position. Only a child of group 1 is cast to SavedSearch, and
		// headers or rows in other groups give null. For example, long-pressing a hot word in
		// group 2 returns null, so no menu opens.
		int type = ExpandableListView.getPackedPositionType(id);
		SavedSearch selectedSearch = null;
		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			if(ExpandableListView.getPackedPositionGroup(id) == 1) {
				selectedSearch = (SavedSearch) expandableListView.getItemAtPosition(position);
			}
		}
		return selectedSearch;
	}
	
	//注目の話題ログ取得(AsyncTask)
	class GetHotWorkTask extends AsyncTask<Void, Void, List<SavedSearch>> {
		@Override
		protected void onPreExecute()
		{
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}
		@Override
		protected List<SavedSearch> doInBackground(Void... params) {
			// 注目の話題を取得する
			return TwippleUtils.getHotWords(parentActivity);
		}
		
		@Override
		protected void onPostExecute(List<SavedSearch> hotwordList)
		{
			// A missing hot-word result becomes an empty list, with no toast, unlike the
			// saved-search fetch.
			if(hotwordList == null) {
				hotwordList = new ArrayList<SavedSearch>();
			}
			// 「注目の話題」をセットアップする
			searchMemoAdapter.setHotWordList(hotwordList);
			
			// 開いているグループを閉じて開き直し、再描画する
			if(expandableListView.isGroupExpanded(2)) {
				expandableListView.collapseGroup(2);
				expandableListView.expandGroup(2);
			}
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}	
	
	}
	
	//検索メモリスト取得(AsyncTask)
	class GetSearchMemoTask extends AsyncTask<Void, Void, List<SavedSearch>> {
		@Override
		protected void onPreExecute()
		{
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}
		@Override
		protected List<SavedSearch> doInBackground(Void... params) {
			// 検索メモ（SavedSearches)を取得する
			List<SavedSearch> savedSearchesList = null;
			// A TwitterException is printed and turned into a null result, which onPostExecute
			// reports with a toast.
			try {
				savedSearchesList = TwitterHelper.getInstance().getSearchMemo(parentActivity);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			
			return savedSearchesList;
		}
		
		@Override
		protected void onPostExecute(List<SavedSearch> savedSearchesList)
		{
			// A null result, whether from an exception or from the helper, shows an error toast
			// and an empty group instead of stale rows.
			if(savedSearchesList == null) {
				savedSearchesList = new ArrayList<SavedSearch>();
				Toast.makeText(parentActivity, R.string.search_menu_get_search_memo_error, Toast.LENGTH_LONG).show();
			}
			// Keeping the latest list here is what onSaveInstanceState stores and what
			// remWordUpdate and addWordUpdate edit.
			searchMemoList = savedSearchesList;
			// 「メモ」をセットアップする
			searchMemoAdapter.setSearchMemoList(savedSearchesList);
			
			// 開いているグループを閉じて開き直し、再描画する
			if(expandableListView.isGroupExpanded(1)) {
				expandableListView.collapseGroup(1);
				expandableListView.expandGroup(1);
			}
			
			// Redraws the rows now on screen, as well as those refreshed by re-expanding group 1.
			expandableListView.invalidateViews();
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}	
	}

	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Simejiの場合はSimejiのSearchキーから呼ばれるようになっているので
		// こちらからは無視する
		String defaultInputMethod =
				Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		if (defaultInputMethod != null && defaultInputMethod.contains("simeji")) return false;
		if (event == null) return false;
		// Only an Enter key-up is handled, so one press does not search twice through its down and
		// up events.
		if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) return false;
		if (event.getAction() != KeyEvent.ACTION_UP) return false;
		if (searchButton.isEnabled()) {
			MyLog.d("Twipple", "onKey keyCode:" + keyCode + " action:" + event.getAction());
			// The search is posted to run after this key event finishes dispatching; onClick hides
			// the IME with v's window token and then searches.
			Handler h = new Handler();
			h.post(new Runnable() {

				@Override
				public void run() {
					onClick(v);
				}
			});
			return true;
		} else {
			// With the button disabled because the box is empty, false lets Enter pass on
			// unhandled.
			return false;
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		SavedSearch selectedSearch = getSelectedSavedSearch(position, id);

		// The menu is built for the selected saved search, and the chosen item's id goes to
		// TwippleMenuExecutor with that same search. True is returned even when no menu opens, so
		// the long press is always consumed.
		if(selectedSearch != null) {
			SearchMenuCreator searchMenuCreator = new SearchMenuCreator();
			final List<TwippleMenuItem> searchMenuItemList = searchMenuCreator.createSearchMenu(parentActivity.getApplicationContext(), false, true, selectedSearch);
			
			final TwippleMenuAdapter adapter = new TwippleMenuAdapter(getActivity(), searchMenuItemList);

			AlertDialog dialog = new AlertDialog.Builder(TimelineUtil.getPopupActivity(getActivity()))
							.setTitle(selectedSearch.getName())
							.setAdapter(adapter, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TwippleMenuItem selectedItem = adapter.getItem(which);
									// function_codeに基づいた処理を行う
									TwippleMenuExecutor.getInstance().executeSubMenu(
										selectedItem.getId(), getActivity(), titlebarCreator, selectedSearch);
								}
							}).show();
		}
		return true;
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The button is enabled exactly when the box has text; deleting the last character
		// disables it again.
		if(s.length() == 0) {
			searchButton.setEnabled(false);
		} else {
			searchButton.setEnabled(true);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View view) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);				//IMEを閉じる
		
		//キーワードタイムライン表示処理
		searchTweetWithKeyword();
	}
	
	public void remWordUpdate(SavedSearch remWord) {
		// searchMemoList must already be non-null, which holds once a memo fetch has finished or
		// state was restored. The local edit shows until the fetch started below replaces the
		// list.
		searchMemoList.remove(remWord);
		Log.d("SearchMenuFragment", "GetSearchMemoTask execute");
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	new GetSearchMemoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }else {
	    	new GetSearchMemoTask().execute();
	    }
	}
	
	public void addWordUpdate(SavedSearch addWord) {
		// The new search goes in at index 0 and stays at the top until the re-fetch replaces the
		// list.
		searchMemoList.add(0, addWord);
		Log.d("SearchMenuFragment", "GetSearchMemoTask execute");
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	new GetSearchMemoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }else {
	    	new GetSearchMemoTask().execute();
	    }
	}
	
	public void showLoadingDialog(String msg) {
		// A new dialog is made on each call, and the reference is kept so hideLoadingDialog can
		// dismiss it.
		progressDialog = new ProgressDialog(parentActivity);
		progressDialog.setMessage(msg);

		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void searchTweetWithKeyword() {
		EditText editText = (EditText) rootView.findViewById(R.id.search_menu_list_row_search_box);
		RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.search_menu_search_radio_group);
		// With no radio checked, the id is -1 and findViewById returns null. That never matches
		// the tweet radio, so the user search branch runs.
		RadioButton radioButton = (RadioButton) rootView.findViewById(radioGroup.getCheckedRadioButtonId());
		if(radioButton == rootView.findViewById(R.id.search_menu_tweet_radio)) {
			//ツイート検索
			showSearchTimeline(editText.getText().toString());
		} else {
			//ユーザー検索
			Intent userSearchIntent = new Intent(parentActivity, SearchUserActivity.class);
			userSearchIntent.putExtra("EXTRA_KEY_USER_QUERY", editText.getText().toString());
			MyLog.d("Twipple", "query:" + editText.getText());
			// The request is started from the fragment, so SearchMenuActivity compares only the
			// low 16 bits of the code it gets back. A RESULT_OK there reloads both lists.
			startActivityForResult(userSearchIntent, SearchMenuActivity.REQUEST_CODE_SEARCH_WITH_KEYWORD);
		}
	}
}

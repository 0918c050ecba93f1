/*
 * Builds a preference screen that lists design choices grouped into categories, then returns the
 * chosen design name to the activity that started it. onCreate first fills the screen from the
 * category list cached in SettingReader. It then starts GetDesignInfoTask, which reads the list
 * again through DesignJSONReader off the UI thread and, on success, rebuilds the screen and
 * replaces the cache. Tapping a row opens a table or list selection activity for a result, and
 * onActivityResult passes that choice straight back and finishes. selectedCategoryName and
 * selectedDesignID come from shared preferences and are handed to every row so it can mark the
 * current design.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreator;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.design.Category;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.DesignJSONReader;
import jp.ne.calmebex.twipple.design.SimpleColorDesign;
import jp.ne.calmebex.twipple.design.SubCategory;
import jp.ne.calmebex.twipple.menu.TwippleActionMenu;

import org.json.JSONException;

/**
 * デザイン選択画面
 */
public class DesignSettingActivity extends PreferenceActivity {
	public static final String PARAM_DESIGN_LIST = "DesignList";
	public static final String PARAM_SELECTED_DESIGN_NAME = "SelectedDesignName";
	public static final String PARAM_SELECTED_DESIGN_ID = "SelectedDesignID";
	public static final String PARAM_SIMPLE_DESIGN_LIST = "SimpleDesignList";
	public static final String PARAM_PAYTYPE_PAY = "PayTypePay";
	public static final String PARAM_SELECTED_CATEGORY = "SelectedCategoryName";
	
	//シンプル単色のサムネイル画像リスト
	public static final int[] SIMPLE_COLOR_THUMNAILE_LIST = {
		R.drawable.design_white,
		R.drawable.design_black,
		R.drawable.design_pink,
		R.drawable.design_beige,
		R.drawable.design_blue,
		R.drawable.design_greeen,
		R.drawable.design_choco_mint,
	};
	
	//選択されたカテゴリの情報
	private String selectedCategoryName = null; 

	private String selectedDesignID = null; 
	private String selectedDesignName = null;
	/**
	 * Language code of the current locale; makeCategory compares it with "ja" to choose between
	 * the Japanese and English category names.
	 */
	private String language;

	private TypedArray simpleColorList; // リソースから取り出されたシンプルカラーデザイン一覧
	private TypedArray simpleColorValueList;

	private DesignJSONReader mDesignJSONReader;

	protected TitlebarCreator titlebarCreator;
	protected TwippleActionMenu mActionMenu;
	
	public DesignSettingActivity() {
		super();
		mDesignJSONReader = new DesignJSONReader(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate because window features must be requested before any content
		// is added to the window.
		TwippleUtils.requestWindowFeature(this);

		super.onCreate(savedInstanceState);
		
		language = getResources().getConfiguration().locale.getLanguage();
		
		//UIから取得してきたデザイン名を取得
		selectedDesignName = (String) this.getIntent().getExtras().getSerializable(PARAM_SELECTED_DESIGN_NAME);
		//JSONファイルからのデザイン一覧を取得
		List<Category> categoryList = SettingReader.getInstance(getApplicationContext()).getCurrentJson();
		
		//メニュー文字列取得（単色）
		Resources res = getResources();
		// The key and value arrays are read by the same index and must stay aligned. Both must be
		// loaded before loadSelectedDesign, which falls back to their first entries. That call
		// must in turn run before createScreen, which passes the selection on to each row.
		this.simpleColorList = res.obtainTypedArray(R.array.option_display_design_list_key); 
		this.simpleColorValueList = res.obtainTypedArray(R.array.option_display_design_list_value);
		
		//保存されたプリファレンスの情報を取得
		loadSelectedDesign();
		
		//設定画面のメニュー生成
		createScreen(categoryList);
		
		// タイトルバー作成
		titlebarCreator = new TitlebarCreator( this );
		// titlebarCreator must exist before the task starts, because
		// GetDesignInfoTask.onPreExecute uses it to show the progress indicator.
		titlebarCreator.setTitleText( getString(R.string.option_display_design_title) );
		titlebarCreator.setSubmenuButton(this);
		titlebarCreator.hideMyIcon();
		
		Log.d( "DesignSettingActivity", "GetDesignInfoTask execute" );
		//最新のデザイン情報を取得する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			// From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so
			// the thread pool is named explicitly to let this read run alongside other tasks.
			new GetDesignInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
		    new GetDesignInfoTask().execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mActionMenu != null) {
			mActionMenu.onPause();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the system options menu from opening while the custom action menu
		// is on screen.
		if (mActionMenu != null && mActionMenu.isShowing()) {
			return false;
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	protected void onDestroy() {

		// Sets the reader's interrupt flag before the arrays are released; a task that is still
		// running still reaches onPostExecute, which skips rebuilding once simpleColorList is
		// null.
		mDesignJSONReader.setInteruptReader(true);

		if (simpleColorList != null) {
			simpleColorList.recycle();
			// Setting the field to null marks the array as recycled, which is the check
			// GetDesignInfoTask uses before it rebuilds the screen.
			simpleColorList = null;
		}
		if (simpleColorValueList != null) {
			simpleColorValueList.recycle();
			simpleColorValueList = null;
		}

		super.onDestroy();
	}

	/**
	 * 設定画面のメニュー一覧を生成します
	 * @param categoryList サーバ or 端末から取得してきたデータ
	 */
	private void createScreen(List<Category> categoryList) {
		//レイアウトの設定
		List<Design> simpleList = makeSimpleListFromJson(categoryList);
		// Each call builds a whole new screen and installs it, so the second call from
		// GetDesignInfoTask replaces the screen built in onCreate instead of adding to it.
		PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);

		//---------- シンプルデザイン ------------
		//シンプル単色のカテゴリを生成
		PreferenceCategory standardCategory = makeSimpleSubCategory(prefScreen, (ArrayList<Design>) simpleList);
		
		//---------- その他カテゴリ --------------
		if(categoryList != null) {
			//カテゴリ別にメニューを追加
			for (Category category : categoryList) {
				PreferenceCategory prefCategory = makeCategory(prefScreen, standardCategory, category);
				prefScreen.addPreference(prefCategory);
			}
		}
		//Preferenceのレイアウト設定
		setPreferenceScreen(prefScreen);
	}
	
	/**
	 * デザイン選択画面からの結果を受け取り、選択されたデザイン名を返して終了
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d( this.getClass().getSimpleName(), "onActivityResult requestCode=" + requestCode );
        // Any result other than RESULT_OK leaves this screen open with its previous selection
        // unchanged.
        if(resultCode == RESULT_OK) {
            Intent intent = new Intent();
            selectedDesignName = data.getExtras().getString(PARAM_SELECTED_DESIGN_NAME);
            intent.putExtra(PARAM_SELECTED_DESIGN_NAME, selectedDesignName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }	
	
	/**
	 * 戻るキー押下時に、選択中のデザイン名を返して終了
	 */
	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {
		// The back key always reports RESULT_OK together with the selection loaded in
		// loadSelectedDesign, or the one most recently received, even when nothing was changed.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			Intent intent = new Intent();
			intent.putExtra(PARAM_SELECTED_DESIGN_NAME, selectedDesignName);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		} else{
			return super.dispatchKeyEvent( event );
		}
	}
	
	/**
	 * シンプルカテゴリを生成
	 */
	private PreferenceCategory makeSimpleSubCategory(PreferenceScreen prefScreen, final ArrayList<Design> simpleList) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.design_standard_title);
		// The category is attached to the screen before any row is added to it; makeCategory
		// follows the same order.
		prefScreen.addPreference(category);
		
		// The row shows the built-in colours plus the designs taken from the JSON; for example, 7
		// resource entries and 3 JSON designs give a count of 10.
		int listSize = simpleColorList.length();
		if(simpleList != null){
			listSize += simpleList.size();
		}
		
		DesignCategoryPreference subcategoryPref = 
			new DesignCategoryPreference(this, null, getString(R.string.design_simple_color), listSize, selectedCategoryName, selectedDesignID);
			subcategoryPref.setLayoutResource(R.layout.design_subcategory_list_row);
			category.addPreference(subcategoryPref);
			subcategoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplicationContext(), DesignSelectTableActivity.class);
					ArrayList<SimpleColorDesign> list = makeSimpleColorList();
					intent.putExtra(PARAM_DESIGN_LIST, simpleList);
					intent.putExtra(PARAM_SIMPLE_DESIGN_LIST, list);
					// Every design in the simple row is offered with the FREE pay type, whatever
					// the JSON lists for those designs.
					intent.putExtra(PARAM_PAYTYPE_PAY, SubCategory.CategoryPayType.FREE);
					intent.putExtra(PARAM_SELECTED_DESIGN_ID, selectedDesignID);
					startActivityForResult(intent, 0);
	                return true;
				}
			});
		return category;
	}

	/**
	 * シンプル単色リストを生成
	 */
	private ArrayList<SimpleColorDesign> makeSimpleColorList() {
		ArrayList<SimpleColorDesign> list = new ArrayList<SimpleColorDesign>();

		// SIMPLE_COLOR_THUMNAILE_LIST is indexed in step with the resource arrays, so it needs at
		// least as many entries as simpleColorList.
		for (int i = 0; i < simpleColorList.length(); i++) {
			SimpleColorDesign easyDesign = new SimpleColorDesign();
			// The integer value is stored as a string ID, with 0 if the entry is not an integer; a
			// value of 3 becomes "3".
			easyDesign.setDesignID(String.valueOf(simpleColorValueList.getInt(i, 0)));
			easyDesign.setDesignName(simpleColorList.getString(i));
			easyDesign.setDesignThumnnailImageID(SIMPLE_COLOR_THUMNAILE_LIST[i]);
			list.add(easyDesign);
			
			Log.d( this.getClass().getSimpleName(), "makeSimpleColorList DesignID=" + simpleColorValueList.getInt(i, 0) + " /DesignName=" + simpleColorList.getString(i));
		}
		return list;
	}
	
	/**
	 * カテゴリを生成（プルダウントップ）
	 */
	private PreferenceCategory makeCategory(final PreferenceScreen prefScreen, PreferenceCategory standardCategory, final Category category) {
		PreferenceCategory prefCategory;

		// Locale.JAPANESE.toString() is "ja", so only Japanese locales use the _ja names and every
		// other locale uses the _en names.
		if(language != null && language.equals(Locale.JAPANESE.toString())) {
			// A top category whose name is empty or equal to the standard title gets no heading of
			// its own; its subcategories are added under the standard category instead.
			if(!category.getTopCategoryName_ja().equals(getString(R.string.design_standard_title)) && !category.getTopCategoryName_ja().equals("") ) {
				prefCategory = new PreferenceCategory(this);
				prefScreen.addPreference(prefCategory);
				prefCategory.setTitle(category.getTopCategoryName_ja());
			} else {
				prefCategory = standardCategory;
			}
		} else {
			if(!category.getTopCategoryName_en().equals(getString(R.string.design_standard_title)) && !category.getTopCategoryName_en().equals("")) {
				prefCategory = new PreferenceCategory(this);
				prefScreen.addPreference(prefCategory);
				prefCategory.setTitle(category.getTopCategoryName_en());
			} else {
				prefCategory = standardCategory;
			}
		}

		//サブカテゴリが飛んできている場合には、サブカテゴリ（プルダウン）のデータを取得する
		List<SubCategory> subList = category.getSubCategory();
		// getSubCategory must not return null, because both the size call and the loop below use
		// it directly.
		Log.d( this.getClass().getSimpleName(), "makeCategory　subList　= " + subList.size());
		for (SubCategory sub : subList) {
			// Subcategories with both names empty are left out here; makeSimpleListFromJson
			// gathers their designs into the simple colour row instead.
			if(!sub.getDesignCategoryName_en().equals("") || !sub.getDesignCategoryName_ja().equals("")){
				prefCategory.addPreference(makeSubCategory(sub));
			}
		}
		return prefCategory;
	}
	/**
	 * カテゴリ>サブカテゴリを生成（リスト）
	 */
	private DesignCategoryPreference makeSubCategory(final SubCategory category) {
		// Subcategory rows pass a count of 0 and no title, unlike the simple row, which passes its
		// own title and total count.
		DesignCategoryPreference subcategoryPref = 
			new DesignCategoryPreference(this, category, null, 0, selectedCategoryName, selectedDesignID);
		subcategoryPref.setLayoutResource(R.layout.design_subcategory_list_row);
		subcategoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent;
				// ONE_CELL_ONE_CATEGORY opens the list layout; every other display type opens the
				// table layout.
				if(category.getDisplayType().equals(SubCategory.DisplayType.ONE_CELL_ONE_CATEGORY)) {
					intent = new Intent(getApplicationContext(), DesignSelectListActivity.class);
				} else {
					intent = new Intent(getApplicationContext(), DesignSelectTableActivity.class);
				}
				
				ArrayList<Design> list = (ArrayList<Design>)category.getDesignList();
				intent.putExtra(PARAM_DESIGN_LIST, list);
				intent.putExtra(PARAM_PAYTYPE_PAY, category.getPayType());
				intent.putExtra(PARAM_SELECTED_DESIGN_ID, selectedDesignID);
				intent.putExtra(PARAM_SELECTED_CATEGORY, category);

				startActivityForResult(intent, 0);
				return true;
			}
		});
		return subcategoryPref;
	}
	
	/**
	 * 端末に保存されたデザイン情報（JSON形式）からデータを強制的に取得する
	 */
	private List<Design> makeSimpleListFromJson(List<Category> categoryList) {
		List<Design> designList = new ArrayList<Design>();
		// A null or empty category list yields an empty list, so the simple row then shows only
		// the built-in colours.
		if(categoryList != null && categoryList.size() > 0){
			for(Category category: categoryList){
				if(category.getTopCategoryName_ja().equals("") && category.getTopCategoryName_en().equals("") ) {
					List<SubCategory> subList = category.getSubCategory();
					for (SubCategory sub : subList) {
						if(sub.getDesignCategoryName_en().equals("") && sub.getDesignCategoryName_ja().equals("")){
							// If more than one unnamed subcategory sits under an unnamed top
							// category, only the last one's design list is kept.
							designList = sub.getDesignList();
						}
					}
				}
			}			
			return designList;
		} else{
			return designList;
		}
	}
	
	/**
	 * Preferenceから選択されたデザイン情報を取得してきてメンバ変数に設定
	 */
	private void loadSelectedDesign() {
		SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		//選択されたカテゴリを取得
		this.selectedCategoryName = pref.getString("option_display_design_category_key", null);
		//選択されたデザインを取得（デフォルト：リストの先頭）
		this.selectedDesignID = pref.getString("option_display_design_key", simpleColorValueList.getString(0)); 
		this.selectedDesignName = pref.getString("option_display_design_name_key", simpleColorList.getString(0));
	}

	
	/**
	 * デザイン情報一覧を取得　
	 */
	class GetDesignInfoTask extends AsyncTask<Void, Void, List<Category>> {
		/**
		 * Runs on the UI thread before doInBackground.
		 */
		@Override
		protected void onPreExecute() {
			//プログレスバーを表示
			DesignSettingActivity.this.titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected List<Category> doInBackground(Void... params) {
			//デザイン情報一覧を取得
			List<Category> categoryList = null;
			try {
				// Runs on a worker thread; only the return value reaches the UI thread, through
				// onPostExecute.
				categoryList = DesignSettingActivity.this.mDesignJSONReader.read();

			} catch (JSONException e) {
				//デザイン情報の読み込みに失敗
				MyLog.e("Twipple",e.getLocalizedMessage());
				e.printStackTrace();
			}
			// A JSONException leaves this null, and onPostExecute then keeps the current screen
			// and the cached list unchanged.
			return categoryList;
		}

		@Override
		protected void onPostExecute(List<Category> categoryList) {
				//プログレスバーを非表示
				DesignSettingActivity.this.titlebarCreator.setProgressDialogVisible(View.INVISIBLE);
				//デザイン情報一覧を再表示
				if(categoryList != null) {
					// Skips the rebuild when onDestroy has already recycled the arrays, but the
					// fresh list below is still cached.
					if (simpleColorList != null) {
						createScreen(categoryList);
					}
					// Caching the list lets the next onCreate start from this data through
					// getCurrentJson.
					SettingReader.getInstance(getApplicationContext()).setCurrentJson(categoryList);
				}
		}
	}
	

}

/*
 * Fetches one news JSON feed and lists its topics. The feed URL comes from the KEY_URL argument.
 * onCreate inflates the layout itself and, when online, runs an HttpsNewsTask that parses the JSON
 * into a NewsModel and hands it to updateUI, which installs a NewsAdapter. onCreateView returns
 * that same prebuilt view. Tapping a row puts its TopicItemModel into an intent for
 * NewsDetailViewActivity and passes the intent to LinkMaker.showExternalLinkDialog. NewsAdapter
 * takes its row background and text color from the app's base color setting.
 */
package jp.ne.calmebex.twipple.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.MyApplication;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.CommonUtil;
import jp.ne.calmebex.twipple.common.HttpsNewsTask;
import jp.ne.calmebex.twipple.common.JsonUtil;
import jp.ne.calmebex.twipple.common.SystemCheckUtil;
import jp.ne.calmebex.twipple.component.ViewHolder;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * ニュース一覧
 */
public class NewsListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ViewGroup parentView;
	private ListView mListView;
	private NewsModel mDatas;
	private NewsAdapter mAdapter;
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate, not onCreateView, so parentView exists for the theming and the load
		// task started just below.
		initView();
		//onCreateView前にセットする
		mUrl = getArguments().getString(NewsDefine.KEY_URL);
		ColorBaseUtil.setColor(getActivity(), parentView);
		SystemCheckUtil checkUtil = new SystemCheckUtil(getActivity());
		// When offline no load starts; the offline toast is shown later in onActivityCreated.
		if(checkUtil.isOnline()){
			displayList(mUrl);
		}
	}

	private void initView(){
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		parentView = (ViewGroup) inflater.inflate(R.layout.news_listview, null);
		mListView = (ListView) parentView.findViewById(R.id.news_list_view);
		// A transparent cache hint keeps the list from drawing a solid color behind rows while
		// scrolling.
		mListView.setCacheColorHint(0);
	}
	
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same parentView is returned each time the view is recreated, so it must first leave
		// its old container; a view can have only one parent, and adding it again would throw.
		if(parentView.getParent() != null)
			((ViewGroup)parentView.getParent()).removeView(parentView);
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SystemCheckUtil checkUtil = new SystemCheckUtil(getActivity());
		if(!checkUtil.isOnline()){
			Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.error_offline), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * リスト表示
	 * 
	 * @param url
	 */
	protected void displayList(String url) {
		HttpsNewsTask<String, NewsModel> loadTask = new HttpsNewsTask<String, NewsModel>() {
			@Override
			public NewsModel processInBackground(String... pParams)
					throws SocketTimeoutException, TimeoutException {
				// pParams holds only the single URL passed to run below.
				NewsModel datas = JsonUtil.getJsonModelFromUrl(pParams[0],
						NewsModel.class);
				return datas;
			}

			@Override
			public void onUIUpDate(NewsModel result) {
				updateUI(result);
			}
		};
		loadTask.run(getActivity(), parentView, new String[] { url });
	}

	/**
	 * UI表示更新
	 * 
	 * @param datas
	 */
	private void updateUI(NewsModel datas) {
		// A null result or a missing topicsList leaves the previous list and mDatas unchanged.
		if (datas != null && datas.topicsList != null) {
			mDatas = datas;
			mAdapter = new NewsAdapter(getActivity(),
					mDatas.topicsList.topics);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	// ************************************//
	// --------------- ブラウザ呼出し
	// ------------------------------------//
	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position,
			long id) {
		// mDatas is set only by a successful updateUI, which is also where this listener is
		// attached.
		if (mDatas != null && mDatas.topicsList != null) {
			Intent intent = new Intent(getActivity(), NewsDetailViewActivity.class);
			// The item comes from the list's own adapter, so it is the TopicItemModel at the
			// tapped position.
			TopicItemModel model = (TopicItemModel) ((Adapter) (parent
					.getAdapter())).getItem(position);
			intent.putExtra("newsparcel", model);
			LinkMaker.showExternalLinkDialog(getActivity(), null, intent);
		}
	}

	public class NewsAdapter extends BaseAdapter {

		protected Activity activity;
		protected ArrayList<TopicItemModel> mDatas;
		private int bg_listview_color;
		/**
		 * -1 means "no color chosen"; refreshColor sets text_date_color for each listed base
		 * color.
		 */
		private int text_title_color = -1;
		private int text_date_color = -1;

		public NewsAdapter(Activity activity,
				ArrayList<TopicItemModel> topics) {
			super();
			this.activity = activity;
			mDatas = topics;
			refreshColor();
		}

		/**
		 * リストサイズ
		 */
		public int getCount() {
			// The topics list passed in must be non-null, because size() is called on it directly.
			return mDatas.size();
		}

		/**
		 * 選択アイテム取得
		 */
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved by position instead.
			return 0;
		}

		/**
		 * Viewセット
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep the text, icon and background from their last use, so every field
			// below is set on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						activity).inflate(R.layout.news_list_row,
								parent, false);
			}

			TextView tvTitle = (TextView) ViewHolder.get(
					convertView, R.id.news_txt_Title);
			TextView tvDateTime = (TextView) ViewHolder.get(
					convertView, R.id.news_txtDateTime);
			ImageView imgIcon = (ImageView) ViewHolder.get(
					convertView, R.id.imgIcon);

			TopicItemModel model = mDatas.get(position);
			int emotionResourceId = CommonUtil.getResouceIdFromName(activity,
					model.getEmotionName());

			tvTitle.setText(model.title);
			tvDateTime.setText(model.topicsUpdDate);

			// Both title and date take text_date_color, which is a color resource id; -1 keeps the
			// colors from the row layout.
			if (text_date_color != -1) {
				tvTitle.setTextColor(activity.getResources().getColor(
						text_date_color));
				tvDateTime.setTextColor(activity.getResources().getColor(
						text_date_color));
			}

			// The else branch clears the icon so a recycled row cannot show another topic's
			// emotion icon.
			if (emotionResourceId != NewsDefine.UNKOWN_VALUE) {
				imgIcon.setImageResource(emotionResourceId);
			} else {
				imgIcon.setImageDrawable(null);
			}

			// bg_listview_color stays 0 for OTHER, and resource 0 removes the row background.
			convertView.setBackgroundResource(bg_listview_color);

			return convertView;
		}

		/**
		 * 色ベースを更新する
		 * 
		 * ここでコントロールクラスから色ベースを取得し、各色を更新する
		 */
		private void refreshColor() {

			// Reads the setting through the static TimelineHomeActivity.instance, so that activity
			// must exist when an adapter is built.
			SettingReader.BaseColor color = ((MyApplication) TimelineHomeActivity.instance
					.getApplication()).getBaseColor(TimelineHomeActivity.instance);

			// Black is paired with the dark-theme primary text color; every other listed color
			// uses the light-theme one.
			if (color == SettingReader.BaseColor.BASE_COLOR_BLACK) {
				bg_listview_color = R.drawable.timeline_selector_black;
				text_date_color = android.R.color.primary_text_dark;
			} else if (color == SettingReader.BaseColor.BASE_COLOR_WHITE) {
				bg_listview_color = R.drawable.timeline_selector_white;
				text_date_color = android.R.color.primary_text_light;
			} else if (color == SettingReader.BaseColor.BASE_COLOR_PINK) {
				bg_listview_color = R.drawable.timeline_selector_pink;
				text_date_color = android.R.color.primary_text_light;
			} else if (color == SettingReader.BaseColor.BASE_COLOR_BEIGE) {
				bg_listview_color = R.drawable.timeline_selector_beige;
				text_date_color = android.R.color.primary_text_light;
			} else if (color == SettingReader.BaseColor.BASE_COLOR_BLUE) {
				bg_listview_color = R.drawable.timeline_selector_blue;
				text_date_color = android.R.color.primary_text_light;
			} else if (color == SettingReader.BaseColor.BASE_COLOR_GREEN) {
				bg_listview_color = R.drawable.timeline_selector_green;
				text_date_color = android.R.color.primary_text_light;
			} else if (color == SettingReader.BaseColor.BASE_COLOR_CHOCO_MINT) {
				bg_listview_color = R.drawable.timeline_selector_choco_mint;
				text_date_color = android.R.color.primary_text_light;
			} else if (color == SettingReader.BaseColor.OTHER) {

			}
		}
	}
}

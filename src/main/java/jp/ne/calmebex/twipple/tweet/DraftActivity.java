/*
 * Shows the saved drafts of the logged-in account and lets the user reuse or delete one. onCreate
 * fills the list from the local database at once and then starts a server sync with this activity.
 * The public reload, progress-dialog and title-progress methods let other code refresh the list
 * and show loading state. Dialog work goes through a Handler on the thread that created the
 * activity. Tapping a draft either returns it to the caller or opens the post screen, and both
 * paths end the activity. A long press shows a one-item menu whose action runs through the shared
 * menu executor, after which the list is reloaded.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.menu.TwippleMenuAdapter;
import jp.ne.calmebex.twipple.menu.TwippleMenuExecutor;
import jp.ne.calmebex.twipple.menu.TwippleMenuItem;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * 下書き一覧。開くとサーバーの下書きを同期し、ローカルの下書きを新しい順に表示する。
 * "requestCode"がREQ_CODE_GET_DRAFT_ON_RESULTなら選んだ下書きを"EXTRA_SELECTED_DRAFT"で返し、
 * それ以外なら選んだ下書きで投稿画面を開く。長押しで削除。
 */
public class DraftActivity extends ListActivity implements AdapterView.OnItemLongClickListener {

	public static final String EXTRA_SELECTED_DRAFT = "EXTRA_SELECTED_DRAFT";
	private static final int MSG_SHOW_LOADING_PROGRESS = 1;
	private static final int MSG_DISMISS_LOADING_PROGRESS = 2;

	private TitlebarCreatorSimple titlebarCreator;
	private ProgressDialog loadingProgressDialog = null;

	/**
	 * The message kind travels in arg1, not in what. Since the Handler is created with the
	 * activity, dialog creation and dismissal run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_SHOW_LOADING_PROGRESS:
				// Showing a dialog for an activity that is finishing can fail, so a show request
				// is dropped at that point.
				if (!isFinishing()) {
					loadingProgressDialog = new ProgressDialog(DraftActivity.this);
					loadingProgressDialog.setMessage(getString(R.string.loading));
					loadingProgressDialog.show();
				}
				break;
			case MSG_DISMISS_LOADING_PROGRESS:
				// A dismiss request with no dialog shown, or an already closed one, does nothing,
				// so extra dismiss messages are harmless.
				if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
					loadingProgressDialog.dismiss();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		super.onCreate(savedInstanceState);
		TwippleUtils.requestWindowFeature(this);
		setContentView(R.layout.draft_list);
		titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
		titlebarCreator.setTitleText(getString(R.string.title_draft));
		// An empty adapter is installed first because reload casts and refills whatever
		// getListAdapter returns.
		setListAdapter(new DraftAdapter(this, new ArrayList<Draft>()));
		getListView().setOnItemLongClickListener(this);
		// Local drafts are shown before the sync starts, so the list is not empty while syncing
		// runs.
		reload();
		SynchronizationUtil.getInstance(this).getAllDrafts(this);
	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	/**
	 * ローカルの下書きを読み直して一覧を更新する。
	 */
	public void reload() {
		// Only drafts stored under the current screen name are listed, in the order the Dao
		// returns them.
		List<Draft> drafts = Dao.getInstance(this).getDrafts(TwitterHelper.getInstance().getScreenName(this));
		DraftAdapter adapter = (DraftAdapter) getListAdapter();
		adapter.clear();
		adapter.addAll(drafts);
		adapter.notifyDataSetChanged();
	}

	/**
	 * This sends a message rather than touching the dialog directly, so callers on any thread can
	 * request it.
	 */
	public void sendMessageShowLoadingProgressDialog() {
		Message msg = new Message();
		msg.arg1 = MSG_SHOW_LOADING_PROGRESS;
		handler.sendMessage(msg);
	}

	public void sendMessageDismissLoadingProgressDialog() {
		Message msg = new Message();
		msg.arg1 = MSG_DISMISS_LOADING_PROGRESS;
		handler.sendMessage(msg);
	}

	public void setProgressTitleVisibility(boolean visible) {
		// The indicator is hidden with GONE rather than INVISIBLE, so it takes no title-bar space
		// when off.
		titlebarCreator.setProgressDialogVisible(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Draft draft = (Draft) getListAdapter().getItem(position);
		// A missing requestCode reads as 0, so a plain launch opens the post screen with the draft
		// instead of returning it.
		if (getIntent().getIntExtra("requestCode", 0) == TweetPostActivity.REQ_CODE_GET_DRAFT_ON_RESULT) {
			Intent data = new Intent();
			data.putExtra(EXTRA_SELECTED_DRAFT, draft);
			setResult(RESULT_OK, data);
		} else {
			Intent intent = new Intent(this, TweetPostActivity.class);
			intent.putExtra(EXTRA_SELECTED_DRAFT, draft);
			startActivity(intent);
		}
		// Both branches finish, so a chosen draft always closes this list.
		finish();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Draft draft = (Draft) getListAdapter().getItem(position);
		List<TwippleMenuItem> items = new ArrayList<TwippleMenuItem>();
		items.add(new TwippleMenuItem(TwippleMenuExecutor.TWEET_MENU_DELETE_DRAFT, R.string.draft_delete,
				R.drawable.ic_menu_del_twipple, draft));
		final TwippleMenuAdapter adapter = new TwippleMenuAdapter(this, items);
		new AlertDialog.Builder(this).setTitle(draft.getDraft())
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TwippleMenuItem selectedItem = adapter.getItem(which);
					// The draft is passed along so that the delete action knows which entry to act
					// on.
					TwippleMenuExecutor.getInstance().executeSubMenu(selectedItem.getId(), DraftActivity.this,
							titlebarCreator, draft);
					// The list is read again whether or not the action changed anything, so it
					// matches the database afterwards.
					reload();
				}
			}).show();
		// Returning true consumes the long press, so onListItemClick does not also fire for the
		// same touch.
		return true;
	}

	private static class DraftAdapter extends ArrayAdapter<Draft> {
		private final LayoutInflater inflater;

		DraftAdapter(Context context, List<Draft> drafts) {
			super(context, R.layout.draft_list_row, drafts);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused and only inflated when none is offered.
			if (v == null) {
				v = inflater.inflate(R.layout.draft_list_row, parent, false);
			}
			// Both text fields are rewritten on every bind, so a recycled row never keeps the
			// previous draft's text.
			Draft draft = getItem(position);
			((TextView) v.findViewById(R.id.DraftText)).setText(draft.getDraft());
			// lastUpdateは秒単位
			((TextView) v.findViewById(R.id.DraftDate)).setText(
					DateFormat.format("yyyy/MM/dd kk:mm", new Date(draft.getLastUpdate() * 1000)));
			return v;
		}
	}
}

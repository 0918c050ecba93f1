/*
 * Lets the user reorder or drop attached images and reports the new order back. imagePathList is
 * the one list shared by the adapter, the dialog actions and the result. Each edit mutates it,
 * redraws the list and rewrites the result intent. The result is also set once at creation and
 * again on Back, so the caller always gets RESULT_OK with the current paths.
 */
package jp.ne.calmebex.twipple.tweet;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;

/**
 * 添付画像の一覧。画像を選んで前へ移動・削除でき、戻ると並べ替え後のパス一覧を
 * "EXTRA_STRING_IMAGE_PATH_ARRAY"で返す。
 */
public class PreviewImageListActivity extends ListActivity {

	public static final String EXTRA_STRING_IMAGE_PATH_ARRAY = "EXTRA_STRING_IMAGE_PATH_ARRAY";

	private ArrayList<String> imagePathList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		super.onCreate(savedInstanceState);
		// Saved state wins over the intent, so edits made before recreation are kept.
		if (savedInstanceState != null) {
			imagePathList = savedInstanceState.getStringArrayList(EXTRA_STRING_IMAGE_PATH_ARRAY);
		} else {
			imagePathList = getIntent().getStringArrayListExtra(EXTRA_STRING_IMAGE_PATH_ARRAY);
		}
		// A missing list becomes empty, so the adapter and the result never see null.
		if (imagePathList == null) {
			imagePathList = new ArrayList<String>();
		}
		TwippleUtils.requestWindowFeature(this);
		setContentView(R.layout.preview_image_list);
		TitlebarCreatorSimple titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
		titlebarCreator.setTitleText(getString(R.string.title_preview_image));
		// The adapter wraps this same list object, so changes to imagePathList show up after
		// notifyDataSetChanged.
		setListAdapter(new PreviewAdapter(this, imagePathList));
		// Setting the result now means leaving without any edit still returns the original order
		// with RESULT_OK.
		setReturnData();
	}

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(EXTRA_STRING_IMAGE_PATH_ARRAY, imagePathList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		String[] items = { getString(R.string.preview_image_move_up), getString(R.string.preview_image_delete) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choice 0 is move up and any other choice is delete, matching the order of the
				// items array.
				if (which == 0) {
					moveUp(position);
				} else {
					remove(position);
				}
			}
		}).show();
	}

	/** 一つ前へ移動する(先頭なら何もしない) */
	private void moveUp(int position) {
		if (position > 0) {
			// For example, with [a, b, c] and position 2, removing gives [a, b] and inserting c at
			// 1 gives [a, c, b].
			String path = imagePathList.remove(position);
			imagePathList.add(position - 1, path);
			updateList();
		}
	}

	private void remove(int position) {
		// The position is the row that was tapped when the dialog opened, captured by the
		// listener.
		imagePathList.remove(position);
		updateList();
	}

	private void updateList() {
		((PreviewAdapter) getListAdapter()).notifyDataSetChanged();
		setReturnData();
	}

	private void setReturnData() {
		Intent data = new Intent();
		// A copy is stored, so later edits to imagePathList do not change a result that has
		// already been set.
		data.putStringArrayListExtra(EXTRA_STRING_IMAGE_PATH_ARRAY, new ArrayList<String>(imagePathList));
		setResult(RESULT_OK, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is written before super handles Back and finishes, so it holds the final
			// order.
			setReturnData();
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class PreviewAdapter extends ArrayAdapter<String> {
		private final LayoutInflater inflater;

		PreviewAdapter(Context context, List<String> paths) {
			super(context, R.layout.preview_image_list_row, paths);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.preview_image_list_row, parent, false);
			}
			((ImageView) v.findViewById(R.id.PreviewImage)).setImageBitmap(BitmapFactory.decodeFile(getItem(position)));
			return v;
		}
	}
}

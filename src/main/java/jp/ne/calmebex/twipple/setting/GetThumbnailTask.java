/*
 * Downloads thumbnail images for a list of URLs on a background thread and refreshes the given
 * view after each one, so thumbnails appear as they arrive. A ListView is redrawn directly, and a
 * TableLayout is redrawn through its owning DesignSelectTableActivity.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.List;

import jp.ne.calmebex.twipple.design.DesignImageDownloader;

/**
 * サムネイル画像取得タスク
 */

	class GetThumbnailTask extends AsyncTask<Void, Void, Void> {
		private Activity activity;
		private List<String> imageUrlList;
		private View view;
		public GetThumbnailTask(Activity activity, List<String> imageUrlList, View view) {
			this.activity = activity;
			this.imageUrlList = imageUrlList;
			this.view = view;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The try surrounds the whole loop, so the first failing download ends the task
				// and the remaining URLs are not fetched.
				for (String url : imageUrlList) {
					DesignImageDownloader.makeDesignImageFromNet(activity
								.getApplicationContext(), url, DesignImageDownloader.DesignImageType.THUMB, true);
					publishProgress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... param) {
			if (view instanceof ListView) {
				((ListView) view).invalidateViews();
			}else if(view instanceof TableLayout) {
				((DesignSelectTableActivity)activity).invalidateViews();
			}
		}
		
	}

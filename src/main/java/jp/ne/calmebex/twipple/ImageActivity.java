/*
 * Shows one or more tweet images full screen in a swipeable pager, with rotate buttons and save,
 * browser and album-clip menu actions, and calls prepareAdvertisement on the parent activity.
 * onCreate builds a Media list from a tweet loaded by id or from a serialized bean, or otherwise
 * from a single entry made of the intent's URLs, and picks the start page by matching
 * EXTRA_IMAGE_URL. ThumbnailPagerAdapter creates one ThumbnailFragment per Media and passes its
 * URLs as arguments. Each fragment turns them into a full-size URL with getImgUrl and starts a
 * ShowImageTask that downloads the image and shrinks it to the screen metrics. The activity tracks
 * the shown page in index and currentFragment, which the buttons and the menu read.
 */
package jp.ne.calmebex.twipple;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.TweetBean.Media;
import jp.ne.calmebex.twipple.advertisement.AdActivity;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;
import jp.ne.calmebex.twipple.timeline.TimelineUtil.ThumbnailSize;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * サムネイル画像を表示するActivity。<br>
 * 
 */
public class ImageActivity extends AdActivity {

	/** アルバム名 */
	public static final String TWIPPLE_ALBUM = "Twipple Album";

	/** ツイートID */
	public static final String EXTRA_TWEETID = "tweet_id";

	/** 表示する画像のURL */
	public static final String EXTRA_IMAGE_URL = "image_url";

	/** 表示する画像の元URL */
	public static final String EXTRA_ORIGINAL_URL = "original_url";

	/** bean */
	public static final String BEAN = "bean";

	/**
	 * Menu item ids, used both when adding items in onCreateOptionsMenu and in the switch of
	 * onOptionsItemSelected.
	 */
	private static final int PROFILE_MENU_SAVE_IMAGE = 431;

	private static final int PROFILE_MENU_BROWSE = 432;

	private static final int PROFILE_MENU_CLIP_TO_ALBUM = 433;

	/**
	 * Replaced by each fragment in onActivityCreated; ShowImageTask reads this field to show and
	 * hide the progress indicator.
	 */
	private TitlebarCreatorSimple titlebarCreator;

	/**
	 * Position of the shown page; stays at its default 0 when no media URL matches the requested
	 * image.
	 */
	private int index;

	/**
	 * Fragment for index, read by the rotate buttons and the save, browser and clip menu actions.
	 */
	private ThumbnailFragment currentFragment;

	private TweetBean tweet;

	/** 画面解像度 */
	private DisplayMetrics metrics = new DisplayMetrics();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Theme and window feature are applied before super.onCreate and setContentView, because
		// Android requires window features to be requested before content is added.
		TwippleUtils.setTheme(this);
		TwippleUtils.requestWindowFeature(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_thumbnail_detial);

		// 画像サイズ調整のため、画面解像度を保持しておく
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Screen size is captured once here; ShowImageTask later uses it as the target size for
		// downsampling.
		disp.getMetrics(metrics);

		List<Media> media = null;
		// -1 means the intent carries no tweet id.
		long tweetid = getIntent().getLongExtra(EXTRA_TWEETID, -1);
		if (tweetid != -1) {
			// ツイートIDが設定されていたなら
			tweet = Dao.getInstance(this).getTweet(tweetid);
			if (tweet != null) {
			media = tweet.getMedia();
			String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
			// Picks the first media whose mediaUrl equals the requested URL; e.g. media URLs [a,
			// b, c] with extra b gives index 1, and no match leaves index at 0.
			OUT: for (int i = 0; i < media.size(); i++) {
				if (media.get(i).mediaUrl.equals(url)) {
					index = i;
					break OUT;
				}
			}
			}
		} else {
			// Bean指定されていたなら
			tweet = (TweetBean) getIntent().getSerializableExtra(BEAN);
			if (tweet != null) {
				media = tweet.getMedia();
				String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
				OUT: for (int i = 0; i < media.size(); i++) {
					if (media.get(i).mediaUrl.equals(url)) {
						index = i;
						break OUT;
					}
				}
			}
		}

		// ダブルタップによるリンクから遷移した場合の処理
		String tempUrl = getIntent().getStringExtra(EXTRA_ORIGINAL_URL);
		// Without an original-URL extra, the intent's data URI is used, as when the activity is
		// opened from a link.
		if (tempUrl == null || tempUrl.length() == 0) {
			Uri data = getIntent().getData();
			tempUrl = data.toString();
		}

		// media is still null when neither a tweet id nor a bean yielded a tweet, so a one-page
		// list is built from the two intent URLs.
		if (media == null) {
			// メディア指定が無いなら単一モード
			final String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
			String thumbImageUrlStr = tempUrl;
			media = new ArrayList<TweetBean.Media>();
			media.add(new Media(thumbImageUrlStr, url));
			index = 0;
		}

		ViewPager viewPager = (ViewPager) findViewById(R.id.image_view_frame);
		ThumbnailPagerAdapter adapter = new ThumbnailPagerAdapter(getSupportFragmentManager(), media);
		viewPager.setAdapter(adapter);
		// Keeps index and currentFragment in step with swipes, so the buttons and menu always act
		// on the visible page.
		viewPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				index = position;
				currentFragment = (ThumbnailFragment) adapter.findFragmentByPosition(viewPager, index);
			}
		});
		// The start page is set before the lookup so that currentFragment matches it.
		viewPager.setCurrentItem(index);
		currentFragment = (ThumbnailFragment) adapter.findFragmentByPosition(viewPager, index);

		Button re = (Button) findViewById(R.id.RotateLeft);
		re.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cast relies on ZoomImageView being used from FROYO on; below that these
				// buttons are hidden.
				ZoomImageView zoomImageView = (ZoomImageView) currentFragment.imageView;
				if (zoomImageView != null) {
					zoomImageView.rotateLeft();
				}
			}
		});

		Button rr = (Button) findViewById(R.id.RotateRight);
		rr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ZoomImageView zoomImageView = (ZoomImageView) currentFragment.imageView;
				if (zoomImageView != null) {
					zoomImageView.rotateRight();
				}
			}
		});

		// API Level7以前では、回転非対応
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Hidden because fragments use a plain ImageView on these versions, which has no
			// rotate support.
			re.setVisibility(View.GONE);
			rr.setVisibility(View.GONE);
		}

		prepareAdvertisement();
	}

	@Override
	protected void onStart() {

		// 画像表示をトラッキング
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, PROFILE_MENU_SAVE_IMAGE, 0, R.string.profile_menu_image_save)
				.setIcon(R.drawable.ic_menu_save_twipple);
		menu.add(0, PROFILE_MENU_BROWSE, 0, R.string.tweet_menu_browser).setIcon(R.drawable.ic_menu_browser);
		long tweetid = getIntent().getLongExtra(EXTRA_TWEETID, -1);
		if (tweetid != -1) {
			// The clip item is offered only with a tweet id, which the clip handler also needs to
			// build its URL.
			menu.add(0, PROFILE_MENU_CLIP_TO_ALBUM, 0, R.string.option_clip_to_album).setIcon(R.drawable.clip_glay);
		}
		return true;
	}

	/**
	 * サムネイルパスから原寸パスへ変換する。
	 * 
	 * @param media 変換元のメディア
	 * @return 原寸画像のURL
	 */
	private String getImgUrl(Media media) {

		String imgUrl = null;
		imgUrl = media.mediaUrl;
		// 特殊ドメインの対処
		// 画像のURL作成。サービス毎に個別作り。
		if (media.displayUrl.contains("pic.twitter.com")) {
			// For pic.twitter.com images the size suffix is swapped, e.g. "…/x.jpg:thumb" becomes
			// "…/x.jpg:large".
			imgUrl = imgUrl.replace(":thumb", ":large");
		} else {
			// Other services get a BIG-size link built from the display URL; a null or empty
			// result falls back to the UTF-8 encoded mediaUrl.
			String url = TimelineUtil.getImageLink(media.displayUrl, ThumbnailSize.BIG);
			if (url == null || url.isEmpty()) {
				imgUrl = ImageUtil.encoding(imgUrl, "UTF-8");
			} else {
				imgUrl = url;
			}
		}
		// pixivのイメージ展開
		if (TimelineUtil.pixivPattern.matcher(imgUrl).matches() || TimelineUtil.pixivPattern2.matcher(imgUrl).matches()) {
			// The pixiv check runs on whichever URL was chosen above and replaces it with the
			// BIG-size pixiv image URL.
			imgUrl = ImageUtil.getPixivImage(imgUrl, ThumbnailSize.BIG);
		}
		return imgUrl;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
			case PROFILE_MENU_SAVE_IMAGE:
				String ret = null;
				// Saving needs a finished download; otherwise ret stays null and the failure toast
				// is shown.
				if (currentFragment != null && currentFragment.bmp != null) {
					// The file name is the text after the last "/", e.g. "…/abc.jpg:large" gives
					// "abc.jpg:large"; a URL without a slash is used whole.
					String filename = currentFragment.imgUrl.substring(currentFragment.imgUrl.lastIndexOf("/") + 1);
					MyLog.d("Twipple", "finename=" + filename);
					// insertImage returns the new content URI as a string, or null when the write
					// fails.
					ret = MediaStore.Images.Media.insertImage(getContentResolver(), currentFragment.bmp, filename, null);
				}

				if (ret != null) {
					// 問題ありません。
					Toast.makeText(getApplicationContext(), R.string.profile_image_save_saccess, Toast.LENGTH_LONG)
							.show();
				} else {
					// ストレージに書き込めませんでした。またはbitmapが取れませんでした
					Toast.makeText(getApplicationContext(), R.string.profile_image_save_failure, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case PROFILE_MENU_BROWSE:
				String url = getIntent().getStringExtra(EXTRA_ORIGINAL_URL);
				// Prefers the original-URL extra and falls back to the current page's full-size
				// URL; blank values open nothing.
				if (url == null) {
					url = currentFragment.imgUrl;
				}
				if (url != null && url.trim().length() != 0) {
					// ブラウザを起動、intent
					LinkMaker.setActionViewForAu(ImageActivity.this, url);
				}
				break;
			case PROFILE_MENU_CLIP_TO_ALBUM:
				if (currentFragment.imgUrl != null && currentFragment.imgUrl.length() != 0) {
					try {
						String endcodeUrl = URLEncoder.encode(currentFragment.imgUrl, "UTF-8");
						String clipurl = getResources().getString(R.string.urlClip);
						long tweetid = getIntent().getLongExtra(EXTRA_TWEETID, -1);

						if (tweetid != -1) {
							String fullurl = clipurl + String.valueOf(tweetid) + "?target_photo=" + endcodeUrl;
							LinkMaker.setActionViewForAu(ImageActivity.this, fullurl);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
		}
		// Returns true for every item id, including ids not handled above.
		return true;
	}

	/**
	 * 非同期で画像を取得する。<br>
	 * 
	 */
	class ShowImageTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;

		/**
		 * Target view, a ZoomImageView from FROYO on, which onPostExecute depends on for its cast.
		 */
		private ImageView iv;

		/**
		 * コンストラクタ
		 * 
		 * @param url 取得する画像のURL
		 * @param imageView 画像をセットするImageView
		 */
		public ShowImageTask(String url, ImageView imageView) {

			// プログレスバーを表示する
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);

			this.url = url;
			this.iv = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap bmp = null;
			InputStream is = null;
			try {
				URL remoteUrl = new URL(url);
				is = remoteUrl.openStream();
				// 画像サイズのみ先に取得し、画面解像度に合わせて縮小して読み込む
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass decodes only the image bounds; the stream is then closed and
				// reopened, since the first decode consumed it.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opt);
				is.close();

				// The sample size is derived from the bounds just read and the screen pixel size,
				// so large images are decoded at reduced resolution.
				opt.inSampleSize = ImageUtil.calculateInSampleSize(opt, metrics.widthPixels, metrics.heightPixels);
				opt.inJustDecodeBounds = false;
				is = remoteUrl.openStream();
				bmp = BitmapFactory.decodeStream(is, null, opt);
				is.close();

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				// Closes whichever stream was open when an exception skipped the explicit close.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e3) {
						e3.printStackTrace();
					}
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(final Bitmap imageData) {

			if (imageData != null) {
				try {
					// Below FROYO the view is a plain ImageView, so only the base setImageBitmap
					// is available.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
						iv.setImageBitmap(imageData);
					} else {
						((ZoomImageView) iv).setImageBitmap(imageData);
					}
					Log.d("ImageActivity", "bmp width:" + imageData.getWidth() + ",height:" + imageData.getHeight());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.profile_image_get_failure, Toast.LENGTH_LONG)
							.show();
				} catch (OutOfMemoryError oome) {
					oome.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.profile_image_get_failure, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// The progress indicator below is hidden on both success and failure.
				Toast.makeText(getApplicationContext(), R.string.profile_image_get_failure, Toast.LENGTH_LONG).show();
			}

			// プログレスバーを非表示にする
			titlebarCreator.setProgressDialogVisible(View.GONE);
		}
	}

	/**
	 * Queries the DATA column for a content URI through a CursorLoader run synchronously on the
	 * calling thread, and returns the value from the first row.
	 */
	private String getRealPathFromURI(Uri contentUri) {

		String[] proj = {MediaStore.Images.Media.DATA};
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Returns the key string resource chosen by the device locale: language "ja" gets the jp key,
	 * every other language the en key.
	 */
	@Override
	public String getMedietionID() {

		String adwhirlStr = "";
		Configuration config = getResources().getConfiguration();

		if (config.locale.getLanguage().equals("ja")) {
			adwhirlStr = this.getString(R.string.adwhirl_frame1_jp_key);
		} else {
			adwhirlStr = this.getString(R.string.adwhirl_frame1_en_key);
		}
		return adwhirlStr;
	}

	/**
	 * Fragment
	 */
	public static class ThumbnailFragment extends Fragment {

		/**
		 * Full-size URL computed in onActivityCreated; read by the activity's save, browser and
		 * clip actions.
		 */
		private String imgUrl;

		private String originalUrl;

		private ImageView imageView;

		/**
		 * Downloaded bitmap, null until the task finishes or when the download fails; the save
		 * action reads it.
		 */
		private Bitmap bmp;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			try {
				// The view type follows the API level, matching the casts in the activity and in
				// ShowImageTask.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					imageView = new ImageView(getActivity());
				} else {
					imageView = new ZoomImageView(getActivity());
				}
				imageView.setBackgroundColor(Color.BLACK);
				imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity().getApplicationContext(), R.string.profile_image_get_failure, Toast.LENGTH_LONG).show();
			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
				Toast.makeText(getActivity().getApplicationContext(), R.string.profile_image_get_failure, Toast.LENGTH_LONG).show();
			}
			// May be null when construction threw; the toast above is then the only feedback.
			return imageView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {

			super.onActivityCreated(savedInstanceState);

			ImageActivity activity = (ImageActivity) getActivity();
			originalUrl = getArguments().getString(EXTRA_ORIGINAL_URL);
			// The arguments come from ThumbnailPagerAdapter.getItem and are rebuilt into a Media
			// so that getImgUrl can derive the full-size URL.
			imgUrl = activity.getImgUrl(new Media(originalUrl, getArguments().getString(EXTRA_IMAGE_URL)));

			Resources res = getResources();
			// Each fragment stores a new titlebar creator on the activity, so tasks show progress
			// on the most recently created one.
			activity.titlebarCreator = new TitlebarCreatorSimple(getActivity(), R.layout.title_bar_simple);
			activity.titlebarCreator.setTitleText(res.getString(R.string.title_profile_image_format));

			// The subclass keeps the bitmap on this fragment after the base class has displayed
			// it, so that saving can use it.
			ShowImageTask task = activity.new ShowImageTask(imgUrl, imageView) {

				@Override
				protected void onPostExecute(Bitmap imageData) {

					super.onPostExecute(imageData);
					bmp = imageData;
				}
			};
			// From HONEYCOMB on, execute() runs tasks one at a time, so the thread pool lets
			// downloads for adjacent pages run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {

			super.onConfigurationChanged(newConfig);
			// Rotation and zoom are reset after a configuration change; only the FROYO-and-later
			// view is a ZoomImageView.
			if (imageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				((ZoomImageView) imageView).resetScalePositionRotate();
			}
		}
	}

	public class ThumbnailPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Same list as built in onCreate; it is never null there.
		 */
		private List<Media> media;

		public ThumbnailPagerAdapter(FragmentManager fm, List<Media> media) {

			super(fm);
			this.media = media;
		}

		@Override
		public Fragment getItem(int position) {

			// A new fragment is created per position, with its URLs passed as arguments so the
			// pager can recreate it when restoring state.
			Fragment fragment = new ThumbnailFragment();
			Bundle bundle = new Bundle();
			bundle.putString(EXTRA_ORIGINAL_URL, media.get(position).displayUrl);
			bundle.putString(EXTRA_IMAGE_URL, media.get(position).mediaUrl);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {

			// A null list yields zero pages.
			return media == null ? 0 : media.size();
		}

		public Fragment findFragmentByPosition(ViewPager viewPager, int position) {

			// instantiateItem returns the fragment already held for this position, or creates one
			// through getItem.
			return (Fragment) instantiateItem(viewPager, position);
		}

	}

}

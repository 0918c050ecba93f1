/*
 * Resolves which activity owns the title bar views and offers setters for its title, icon,
 * progress bar, menu button, Twitter button and background colour. The constructor looks up to two
 * parent levels for either TwippleMainActivity tab host, and installs the given layout on the
 * activity itself only when none is found. It then applies the design colour, except on
 * DesignSettingActivity, and the user's icon. Every later findViewById in this class and its
 * subclass therefore searches the resolved activity.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.design.Color;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.setting.DesignSettingActivity;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * タイトルバーのコントロールを行うクラス
 */
public class TitlebarCreatorSimple {

	/**
	 * This may be a tab host rather than the activity passed in, and it is null after the
	 * no-argument constructor, in which case any setter throws NullPointerException.
	 */
	protected Activity activity;

	protected static final String officialUri = "http://mobile.twitter.com/";

	/**
	 * コンストラクタ
	 */
	public TitlebarCreatorSimple(Activity activity, int layout) {

		// Both TwippleMainActivity classes count as tab hosts, checked first at the parent level
		// and then at the grandparent level.
		if (activity.getParent() instanceof TwippleMainActivity
				|| activity.getParent() instanceof jp.ne.calmebex.twipple.timeline.multireply.TwippleMainActivity) {
			// タイムラインTAB上の画面の場合はそのParentのTAB画面情報を設定
			this.activity = activity.getParent();
		} else if (activity.getParent() != null
				&& (activity.getParent().getParent() instanceof TwippleMainActivity
				|| activity.getParent().getParent() instanceof jp.ne.calmebex.twipple.timeline.multireply.TwippleMainActivity)) {
			// タイムライン画面内の画面の場合そのParentのParentのTAB情報を設定
			this.activity = activity.getParent().getParent();
		} else {
			// それ以外
			this.activity = activity;
			// The feature layout is set only in this branch, because hosted screens share the
			// title bar of their tab parent.
			TwippleUtils.setFeatureInt(activity, layout);
		}

		// This test uses the original activity, not the resolved host.
		if (!(activity instanceof DesignSettingActivity)) {
			setBackgroundColor();
		}

		setTitleMyIcon();
	}

	public TitlebarCreatorSimple() {
	}

	/**
	 * Twitter公式ボタンの処理登録
	 */
	public void setTwitterOfficialButton() {
		ImageView tweetButton = (ImageView) activity
				.findViewById(R.id.DetailTwitterLogoButton);
		tweetButton.setVisibility(View.VISIBLE);
		tweetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinkMaker.setActionViewForAu(activity, officialUri);
			}
		});
	}

	/**
	 * 自分のアイコンをタイトルバーへ表示
	 */
	public void setTitleMyIcon() {

		ImageView myIconImage = (ImageView) activity
				.findViewById(R.id.TitleMyIcon);

		try {

			// A null URL leaves the current image in place, while any exception from the lookup or
			// the image load clears it.
			String iconUrl = TwitterHelper.getInstance().getUserIconUrl(
					activity.getApplicationContext());

			if (iconUrl != null) {
				Bitmap icon;
				// The image is fetched synchronously on the calling thread.
				icon = ImageUtil.getImage(activity, iconUrl);
				myIconImage.setImageBitmap(icon);
			}
		} catch (Exception e) {
			myIconImage.setImageBitmap(null);
			MyLog.e("Twipple", "failed to get icon:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * タイトルバーのタイトル表示をセット
	 */
	public void setTitleText(String titleText) {
		TextView titleTextView = (TextView) activity
				.findViewById(R.id.TitleText);

		titleTextView.setText(titleText);
	}

	/**
	 * タイトルバーのタイトルのクリックイベントを設定
	 */
	public void setTitleTextListener(View.OnClickListener listener) {
		TextView titleTextView = (TextView) activity
				.findViewById(R.id.TitleText);

		titleTextView.setOnClickListener(listener);
	}

	/**
	 * スライディングメニュー呼び出しボタンのクリックイベント設定
	 */
	public void setActionMenuButtonClick(View.OnClickListener listener) {
		ImageView slideMenuButton = (ImageView)activity.findViewById(R.id.action_menu_btn);
		slideMenuButton.setVisibility(View.VISIBLE);
		slideMenuButton.setOnClickListener(listener);
	}

	/**
	 * プログレスバーの表示切替
	 */
	public void setProgressDialogVisible(int visibility) {
		// The visibility argument is passed straight to the ProgressBar, so it should be
		// View.VISIBLE, INVISIBLE or GONE.
		ProgressBar progressbar = (ProgressBar) activity
				.findViewById(R.id.TitleProgressBar);

		progressbar.setVisibility(visibility);
	}

	/**
	 * 背景色を設定
	 */
	public void setBackgroundColor() {

		Design currenDesign = SettingReader.getInstance(
				activity.getApplicationContext()).getCurrentDesign();
		if (currenDesign != null) {

			Color titlebarColor = currenDesign.getTitleColor();
			// A design without a title colour leaves the bar's existing background.
			if (titlebarColor == null) {
				return;
			}
			int titlebarColorInt = android.graphics.Color.argb(
					titlebarColor.getColorAlpha(), titlebarColor.getColorR(),
					titlebarColor.getColorG(), titlebarColor.getColorB());

			// Honeycomb and newer colour the ActionBar with a MyDrawable, while older versions
			// colour the custom titlebar_main layout.
			if (TwippleUtils.isNewerHoneycomb()) {
				activity.getActionBar().setBackgroundDrawable(
						new MyDrawable(titlebarColorInt));
			} else {
				// タイトルバーの背景色
				LinearLayout titlebar = (LinearLayout) activity
						.findViewById(R.id.titlebar_main);
				if (titlebarColor != null) {
					titlebar.setBackgroundColor(titlebarColorInt);
				}
			}
		}
	}

	/**
	 * 背景色を設定
	 */
	public void setBackgroundColor(int color) {
		// Unlike the no-argument version, this writes to titlebar_main with no version check and
		// ignores the design setting.
		LinearLayout titlebar = (LinearLayout) activity
				.findViewById(R.id.titlebar_main);
		titlebar.setBackgroundColor(color);
	}

	/**
	 * Returns the resolved activity, which may be a parent tab host rather than the one passed to
	 * the constructor.
	 */
	public Activity getTitlebarActivity(){
		return activity;
	}
}

/*
 * Extends the simple title bar helper with info, list, search, tweet, camera, DM reply and Twitter
 * buttons, each shown or hidden according to which screen is current. Every setter looks up its
 * view in the activity resolved by the superclass constructor, which may be a parent tab host. The
 * currentActivity argument decides visibility and is the target of the click handlers. The list,
 * search, tweet, camera and DM setters do nothing when TwippleUtils.isNewerHoneycomb() is true.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.info.InfoActivity;
import jp.ne.calmebex.twipple.timeline.TimelineActivityCommonBase;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.timeline.tab.SearchMenuActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineListActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineSearchActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * タイトルバーのコントロールを行うクラス
 */
public class TitlebarCreator extends TitlebarCreatorSimple {

	public TitlebarCreator(Activity activity) {
		// The title_bar layout is installed only when the activity is not hosted inside a
		// TwippleMainActivity tab parent.
		super(activity, R.layout.title_bar);
	}

	/**
	 * ユーザーアイコンを非表示
	 */
	public void hideMyIcon() {

		ImageView myIconImage = (ImageView) activity
				.findViewById(R.id.TitleMyIcon);
		myIconImage.setVisibility(View.GONE);
	}

	/**
	 * タイムライン[ホーム]の場合のみ、お知らせボタンをそのActivityへ配置
	 */
	public void setInfoButton(final Activity currentActivity) {

		LinearLayout infoButton = (LinearLayout) activity
				.findViewById(R.id.TitleInfoButton);

		// Locale equals needs an exact match, so only "ja" and "ja_JP" show the info button, and
		// only on the home timeline.
		if (currentActivity instanceof TimelineHomeActivity
				&& (Locale.getDefault().equals(Locale.JAPANESE) || Locale
						.getDefault().equals(Locale.JAPAN))) {
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(currentActivity,
							InfoActivity.class);
					// The info screen is started for a result with request code 0, delivered to
					// currentActivity.
					currentActivity.startActivityForResult(i, 0);
				}
			});
		} else {
			infoButton.setVisibility(View.GONE);
		}
	}

	/**
	 * お知らせボタンのバッジ表示設定
	 */
	public void setInfoBadge(Activity currentActivity, int newInfoNum) {
		TextView badgeView = (TextView) activity
				.findViewById(R.id.TitleInfoReadNum);
		// Zero hides the badge, 1 to 99 show the number, and 100 or more show "99+".
		if (newInfoNum != 0) {
			badgeView.setVisibility(View.VISIBLE);
			if (newInfoNum < 100) {
				badgeView.setText(String.valueOf(newInfoNum));
			} else {
				badgeView.setText("99+");
			}
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * リストボタンの表示切り替え
	 */
	public void setSubmenuButton(final Activity currentActivity) {

		if (!TwippleUtils.isNewerHoneycomb()) {

			// リストボタン
			ImageView listButton = (ImageView) activity
					.findViewById(R.id.TitleListButton);
			// The casts run only on click, so each button must stay visible only on the screen
			// type it casts to, which the branches below ensure.
			listButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TimelineListActivity) currentActivity).showMyListView();
				}
			});

			// 検索ボタン
			ImageView searchButton = (ImageView) activity
					.findViewById(R.id.TitleSearchButton);
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TimelineSearchActivity) currentActivity)
							.showMySearchView();
				}
			});

			if (currentActivity instanceof TimelineListActivity) {

				// On a list screen the list button appears only when isTabContents is true, and
				// the search button is always hidden.
				if (((TimelineListActivity) currentActivity).isTabContents()) {
					listButton.setVisibility(View.VISIBLE);
				} else {
					listButton.setVisibility(View.GONE);
				}
				searchButton.setVisibility(View.GONE);

			} else if (currentActivity instanceof TimelineSearchActivity) {
				listButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);

			} else {
				listButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * つぶやき作成の表示切り替え
	 */
	public void setNewTweetButton() {
		if (!TwippleUtils.isNewerHoneycomb()) {

			ImageView tweetButton = (ImageView) activity
					.findViewById(R.id.TitleCreateTweetButton);

			// This check uses the resolved activity rather than a currentActivity argument, so on
			// tab-hosted screens it tests the parent host.
			if (activity instanceof ListSelectActivity
					|| activity instanceof SearchMenuActivity) {
				tweetButton.setVisibility(View.GONE);

			} else {
				tweetButton.setVisibility(View.VISIBLE);

				// The listener goes through setTweetButtonListener, and the icon is reset to the
				// plain tweet image, replacing the reply icon that setDmRepleyButton sets.
				setTweetButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// つぶやき投稿画面表示
						Intent intent = new Intent(activity,
								TweetPostActivity.class);
						activity.startActivity(intent);
					}
				});
				tweetButton.setImageResource(R.drawable.write_tweet);
			}
		}
	}

	/**
	 * カメラボタンの処理登録
	 */
	public void setCameraButton(final Activity currentActivity) {
		if (!TwippleUtils.isNewerHoneycomb()) {

			ImageView cameraButton = (ImageView) activity
					.findViewById(R.id.TitleCameraButton);

			if ((currentActivity instanceof TimelineHomeActivity)
					|| (currentActivity instanceof TimelineMentionActivity)) {
				cameraButton.setVisibility(View.VISIBLE);

				cameraButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Camera launch reuses TweetPostActivity and is told apart only by the
						// intent flags set below.
						Intent i = new Intent(currentActivity,
								TweetPostActivity.class);

						// カメラを直接呼び出す
						i.setFlags(10);

						currentActivity.startActivity(i);
					}
				});
			} else {
				cameraButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * DMへの返信ボタンの処理登録
	 */
	public void setDmRepleyButton(final String dmTo) {
		if (!TwippleUtils.isNewerHoneycomb()) {

			ImageView tweetButton = (ImageView) activity
					.findViewById(R.id.TitleCreateTweetButton);
			// This replaces the tweet button's existing click handler and swaps in the reply icon,
			// but leaves the button's visibility as it was.
			setTweetButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// DM作成
					TwippleUtils
							.writeDm(activity, dmTo);

				}
			});
			tweetButton.setImageResource(R.drawable.write_tweet_reply);
		}
	}

	/**
	 * つぶやきボタンのクリックイベントを設定
	 */
	public void setTweetButtonListener(View.OnClickListener listener) {

		if (!TwippleUtils.isNewerHoneycomb()) {
			ImageView tweetButton = (ImageView) activity
					.findViewById(R.id.TitleCreateTweetButton);
			tweetButton.setOnClickListener(listener);
		}
	}

	/**
	 * 画面に応じて、必要な時のみTwitter公式ボタンの表示/非表示
	 */
	public void setTwitterOfficialButton(final Activity currentActivity) {

		ImageView tweetButton = (ImageView) activity
				.findViewById(R.id.TitleTwitterLogoButton);

		// The button is shown on every TimelineActivityCommonBase subclass, and its click opens
		// officialUri through LinkMaker with the resolved activity.
		if (currentActivity instanceof TimelineActivityCommonBase) {
			tweetButton.setVisibility(View.VISIBLE);
			tweetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkMaker.setActionViewForAu(activity, officialUri);
				}
			});
		} else {
			tweetButton.setVisibility(View.GONE);
		}
	}
}

/*
 * Applies a timeline design chosen by the user, doing network work on a background task and
 * settings work on the UI thread afterward. A SIMPLE design needs no download; any other design
 * has its images fetched by DesignImageDownloader. In REWARD mode the Design is first looked up by
 * id in the categories read by DesignJSONReader. doInBackground also decides whether to prompt for
 * a follow and/or a tweet, keeping the follow target in a shared field. onPostExecute then
 * rewrites the serialized design file and preferences, sets the activity result, tracks the
 * choice, and either shows the prompts or finishes.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleSharepres;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.design.Category;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.Design.DesignDialog;
import jp.ne.calmebex.twipple.design.DesignImageDownloader;
import jp.ne.calmebex.twipple.design.DesignJSONReader;
import jp.ne.calmebex.twipple.design.SimpleColorDesign;
import jp.ne.calmebex.twipple.timeline.tab.TwippleMainActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.json.JSONException;

import twitter4j.Relationship;
import twitter4j.TwitterException;

public class DesignSelectExecutor extends AsyncTask<Void, Void, Boolean> {

	/**
	 * SIMPLE means design holds a SimpleColorDesign; OTHER means it holds, or will hold, a Design.
	 * Every cast in this class relies on that match.
	 */
	public enum DesignDataType {
		SIMPLE, OTHER,
	}

	/**
	 * PREFERENCE comes from the constructor taking a design object and ends by finishing the
	 * activity. REWARD comes from the id constructor; it resolves the design in the background and
	 * ends by starting TwippleMainActivity with CLEAR_TOP.
	 */
	private enum ExecuteType {
		PREFERENCE, REWARD
	}

	private Activity activity;
	private Context context;

	/**
	 * Null in REWARD mode until doInBackground replaces it with the Design found for designId.
	 */
	private Serializable design; // SimpleColorDesign or Design
	private DesignDataType designDataType;

	private String language;
	/**
	 * Written by isShowFollowDialog on the background thread and read later by the follow prompt's
	 * own thread. It stays null when no follow check ran or the design names no account.
	 */
	private String account;
	private String designId;

	/**
	 * Stays NONE for SIMPLE designs, and doInBackground may downgrade it when the user already
	 * follows the design's account.
	 */
	private DesignDialog designDialog = DesignDialog.NONE;
	private ProgressDialog progressDialog = null;
	private ExecuteType exeType = ExecuteType.PREFERENCE;

	/**
	 * Shows the progress dialog immediately, so execute should follow construction. onPostExecute
	 * is what dismisses the dialog.
	 */
	public DesignSelectExecutor(Activity activity, Serializable design,
			DesignDataType dataType) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.design = design;
		this.designDataType = dataType;
		// Only the language code is kept; it selects the localized design and category names
		// later.
		this.language = activity.getResources().getConfiguration().locale
				.getLanguage();
		this.exeType = ExecuteType.PREFERENCE;

		showProgressDialog(activity.getString(R.string.progress_dialog_message));
	}

	public DesignSelectExecutor(Activity activity, String designId,
			DesignDataType dataType) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.designId = designId;
		this.designDataType = dataType;
		this.language = activity.getResources().getConfiguration().locale
				.getLanguage();
		this.exeType = ExecuteType.REWARD;

		showProgressDialog(activity
				.getString(R.string.progress_dialog_message_reward));
	}

	@Override
	protected Boolean doInBackground(Void... param) {
		boolean isSuccessDownload;
		if (designDataType == DesignDataType.SIMPLE) {
			isSuccessDownload = true;
		} else {

			// Unreadable JSON, or a designId missing from the parsed categories, fails the task
			// before any download starts.
			if (exeType == ExecuteType.REWARD) {
				try {
					List<Category> categoryList = new DesignJSONReader(activity)
							.read();
					design = DesignSelectUtil.getDesign(categoryList, designId);
					if (design == null) {
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}

			isSuccessDownload = new DesignImageDownloader().download(context,
					(Design) design);
			if (isSuccessDownload == false) {
				return false;
			}

			if (designDataType == DesignDataType.OTHER) {
				designDialog = ((Design) design).getDesignDialog();
				// Example: a FOLLOW design whose account is already followed becomes NONE, and a
				// TWEET_AND_FOLLOW one becomes TWEET. A failed friendship lookup has the same
				// effect, since isShowFollowDialog then returns false.
				if (designDialog == DesignDialog.FOLLOW) {
					if (!isShowFollowDialog()) {
						designDialog = DesignDialog.NONE;
					}
				} else if (designDialog == DesignDialog.TWEET_AND_FOLLOW) {
					if (!isShowFollowDialog()) {
						designDialog = DesignDialog.TWEET;
					}
				}
			}
		}
		return isSuccessDownload;
	}

	/**
	 * Returns true only when the design names an account and the signed-in user does not follow
	 * it. A null account or a TwitterException gives false.
	 */
	private boolean isShowFollowDialog() {
		TwitterHelper twHelper = TwitterHelper.getInstance();
		boolean isShow = false;
		try {
			account = ((Design) design).getDesignAccount();
			if (account != null) {
				Relationship relationship = twHelper.getTwitter(context)
						.showFriendship(twHelper.getScreenName(context),
								account);
				if (!relationship.isTargetFollowedBySource()) {
					isShow = true;
				}
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return isShow;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Dismissed first so the spinner does not stay over the failure dialog or the follow and
		// tweet prompts.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (!success) {
			DesignSelectUtil.displayDialog(activity,
					activity.getString(R.string.design_download_failed_message));

		} else {
			// 更新処理
			// キャッシュファイル初期化
			File file = new File(context.getCacheDir() + "design.dat");
			if (file.exists()) {
				file.delete();
			}

			String designID = null;
			String designName = null;
			String title = "";
			switch (designDataType) {
			case SIMPLE:
				// プリファレンスに設定
				SettingReader.getInstance(context).setCurrentDesign(null);
				designID = ((SimpleColorDesign) design).getDesignID();
				designName = ((SimpleColorDesign) design).getDesignName();
				break;
			case OTHER:
				// デザインファイル書き込み
				saveDesignfile((Design) design);
				// プリファレンスに設定
				SettingReader.getInstance(context).setCurrentDesign(
						(Design) design);
				designID = ((Design) design).getDesignID();
				designName = ((Design) design).getDesignName(language);
				title = ((Design) design).getSubCategoryName(language);
				break;
			}

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = pref.edit();
			e.putString("option_display_design_category_key", title);
			e.putString("option_display_design_key", designID);
			e.putString("option_display_design_name_key", designName);
			// commit writes synchronously, so the keys are stored before the result is set and any
			// prompt appears.
			e.commit();

			TwippleSharepres.getInstance(activity).setChangeDesignFlag(true);

			Intent intent = new Intent();
			intent.putExtra("SelectedDesignName", designName);
			// The caller gets RESULT_OK with the localized design name in the SelectedDesignName
			// extra.
			activity.setResult(Activity.RESULT_OK, intent);

			TrackingUtil.trackViewEvent(context, "Selected design("
					+ getTrackingDesignID(design) + ":" + language + ")");

			// For TWEET_AND_FOLLOW the follow prompt is created first and the tweet prompt second,
			// so the tweet prompt shows on top. Only the follow prompt's dismissal finishes,
			// because tweetDialog skips finishing for that type.
			switch (designDialog) {
			case NONE:
				finish(activity);
				break;
			case TWEET:
				tweetDialog(designDialog);
				break;
			case FOLLOW:
				followDialog();
				break;
			case TWEET_AND_FOLLOW:
				followDialog();
				tweetDialog(designDialog);
				break;
			}
		}
	}

	/**
	 * A REWARD flow returns to the main timeline by clearing the activities above it; a preference
	 * flow simply closes the current activity.
	 */
	private void finish(Activity activity) {
		if (exeType == ExecuteType.REWARD) {
			Intent intent = new Intent(activity, TwippleMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		} else {
			activity.finish();
		}
	}

	/**
	 * Serializes the Design with Java serialization to the path built from the cache directory. An
	 * IOException is only logged, so the preferences are still updated even when no file was
	 * written.
	 */
	private void saveDesignfile(Design design) {
		ObjectOutputStream out = null;
		try {
			try {
				String filePath = activity.getApplicationContext()
						.getCacheDir() + "design.dat";
				out = new ObjectOutputStream(new FileOutputStream(filePath));

				out.writeObject(design);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reuses an existing dialog if one was already built. It cannot be cancelled, so it stays up
	 * until onPostExecute dismisses it.
	 */
	private void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	/**
	 * Maps SIMPLE ids 1 to 7 to readable labels; for example, id "3" gives simple_pink. Any other
	 * number yields null, and a non-numeric id makes parseInt throw NumberFormatException. A
	 * Design's id is used as it is.
	 */
	private String getTrackingDesignID(Serializable design) {
		String s = null;
		if (design instanceof SimpleColorDesign) {
			switch (Integer
					.parseInt(((SimpleColorDesign) design).getDesignID())) {
			case 1:
				s = "simple_white";
				break;
			case 2:
				s = "simple_black";
				break;
			case 3:
				s = "simple_pink";
				break;
			case 4:
				s = "simple_beige";
				break;
			case 5:
				s = "simple_blue";
				break;
			case 6:
				s = "simple_green";
				break;
			case 7:
				s = "simple_chocolatemint";
				break;
			}
		} else {
			s = ((Design) design).getDesignID();
		}
		return s;
	}

	/**
	 * Builds the tweet from the pro or free template, filled with the localized design name and
	 * id. It is reached only for Design types because SIMPLE never sets designDialog.
	 */
	private void tweetDialog(final DesignDialog designDialog) {
		final String s;
		if (TwippleUtils.isPro(activity)) {
			s = String.format(activity.getString(R.string.design_tweet_message_pay),
					((Design) design).getDesignName(language),
					((Design) design).getDesignID());
		} else {
			s = String.format(activity.getString(R.string.design_tweet_message_free),
					((Design) design).getDesignName(language),
					((Design) design).getDesignID());
		}

		AlertDialog tweetConfirmDialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.design_tweet_confirm_title))
				.setMessage(s)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The post runs on a new thread so the network call stays off the
								// UI thread; failures are only logged.
								new Thread() {
									@Override
									public void run() {
										try {
											TwitterHelper.getInstance()
													.getTwitter(context)
													.updateStatus(s);
										} catch (TwitterException e) {
											MyLog.e("Twipple",
													e.getLocalizedMessage());
										}
									}
								}.start();

							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
		// Dismissal by either button finishes the flow, except for TWEET_AND_FOLLOW, where the
		// follow prompt's dismissal does that.
		tweetConfirmDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (!designDialog
								.equals(DesignDialog.TWEET_AND_FOLLOW)) {
							finish(activity);
						}
					}
				});
		tweetConfirmDialog.show();
	}

	private void followDialog() {
		AlertDialog followConfirmDialog = new AlertDialog.Builder(activity)
				.setMessage(
						String.format(
								activity.getString(R.string.design_follow_confirm_dialog_message),
								((Design) design).getDesignAccount()))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Uses the account field set during the background check. The
								// tracking event is logged even when account is null, but not when
								// createFriendship throws.
								new Thread() {
									@Override
									public void run() {
										try {
											if (account != null) {
												TwitterHelper.getInstance()
														.getTwitter(context)
														.createFriendship(
																account);
											}
											TrackingUtil
													.trackViewEvent(
															context,
															"Followed account("
																	+ account
																	+ ":"
																	+ getTrackingDesignID(design)
																	+ ")");
										} catch (TwitterException e) {
											MyLog.e("Twipple",
													e.getLocalizedMessage());
										}
									}
								}.start();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
		// Any dismissal, including cancel, ends the flow through finish.
		followConfirmDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish(activity);
					}
				});
		followConfirmDialog.show();
	}
}

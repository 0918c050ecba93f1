/*
 * Shows a user's profile inside a fragment. onCreateView reads the screen name from the launching
 * Intent and inflates one of four layouts, chosen by whether the profile is the logged-in user's
 * and by SDK level. It then starts a worker thread that loads the user, the profile image and the
 * friendship data. That thread never touches views: it posts Messages whose arg1 picks a case in
 * the handler, which runs on the main thread and updates labels, the image, the scroll position
 * and the title bar progress indicator. The fields user, isWantRetweets and blockState are written
 * by worker threads and read by the handler and, through the getters, by the host. Follow,
 * unfollow and the retweet checkbox use the same pattern, and the inner adapters use string
 * resource ids as item ids, which the click handlers compare against.
 */
package jp.ne.calmebex.twipple.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.ImageActivity;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.list.AddUserListMemberActivity;
import jp.ne.calmebex.twipple.news.AdFragment;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.RegisterdListSelectActivity;
import jp.ne.calmebex.twipple.timeline.TimelineFavoriteTweetsActivity;
import jp.ne.calmebex.twipple.timeline.TimelineRetweetsOfMeActivity;
import jp.ne.calmebex.twipple.timeline.TimelineSearchMentionAcitivity;
import jp.ne.calmebex.twipple.timeline.TimelineUserActivity;
import jp.ne.calmebex.twipple.timeline.tab.ListSelectActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;
import jp.ne.calmebex.twipple.util.LinkMaker;

import org.json.JSONException;

import twitter4j.Relationship;
import twitter4j.TwitterException;

/**
 * onAttach must run before onCreateView, because nearly every method reaches resources, services
 * and intents through parentActivity.
 */
@SuppressLint("ValidFragment")
public class ProfileFragment extends AdFragment {

	/**
	 * Message codes are carried in Message.arg1, not Message.what, so every sendMessage helper and
	 * the handler switch must agree on that field.
	 */
	private final static int MSG_INITITEM = 0;
	private final static int MSG_FOLLOW_STATE = 1;
	private final static int MSG_SCROLL_POSITION_INIT = 2;
	private final static int MSG_FOLLOW_STATE_BY_USER = 3;
	private final static int MSG_SETIMAGE = 4;
	private final static int MSG_EXCEPTION_OCCERED = 5;
	private final static int MSG_FOLLOW_PROTECTED = 6;
	private final static int MSG_SHOW_RETWEETS_STATUS = 7;

	/**
	 * Prefix for the official profile row's link; the selected screen name is appended directly
	 * with no separator.
	 */
	private final static String officialUrl = "http://mobile.twitter.com/";
	private TitlebarCreatorSimple titlebarCreator;

	/**
	 * Decided once in onCreateView by a case-insensitive name compare; it selects the layout, the
	 * menu lists and whether friendship data is fetched.
	 */
	private boolean isLoginUser = false;

	private String selectedUsrName;
	private UserBean user;
	private AlertDialog.Builder builder;
	/**
	 * Stays NONE until setFollowAndBlockState reads the relationship; the host activity reads it
	 * and may overwrite it through the getter and setter.
	 */
	private ProfileActivity.BlockState blockState = ProfileActivity.BlockState.NONE;
	/**
	 * Mirrors the relationship's want-retweets flag; set by the worker thread and by the checkbox,
	 * then shown by the MSG_SHOW_RETWEETS_STATUS case.
	 */
	private boolean isWantRetweets = false;
	private LinearLayout rootView;
	private Activity parentActivity;

	@Override
	public void onAttach(Activity activity) {
		// Stored before the super call so the reference is in place as soon as attach begins.
		parentActivity = activity;
		super.onAttach(activity);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
	 * fragment must be constructed on the main thread for these cases to be allowed to touch
	 * views.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_INITITEM:
				MyLog.d("Twipple", "MSG_INITITEM");
				// For the logged-in user this case arrives twice, first with the initial bean and
				// again after getLoginUser refreshes it, and init rebuilds every view each time.
				ProfileFragment.this.init();
				// For other users the progress indicator stays visible here and is hidden later by
				// MSG_FOLLOW_STATE once the relationship has been read.
				if (ProfileFragment.this.isLoginUser)
					ProfileFragment.this.titlebarCreator
							.setProgressDialogVisible(View.GONE);
				// Queued as its own message instead of scrolling inline, so the reset runs in a
				// later pass of the main loop than init's view updates.
				ProfileFragment.this.sendMessageScrollPositionInit();
				break;
			case MSG_FOLLOW_STATE:
				MyLog.d("Twipple", "MSG_FOLLOW_STATE");
				ProfileFragment.this
						.setFollowBtnLabel((UserBean.FollowState) msg.obj);
				ProfileFragment.this.titlebarCreator
						.setProgressDialogVisible(View.GONE);
				break;
			case MSG_FOLLOW_STATE_BY_USER:
				MyLog.d("Twipple", "MSG_FOLLOW_STATE_BY_USER");
				ProfileFragment.this.setFollowStateText((UserBean.FollowState) msg.obj);
				ProfileFragment.this.titlebarCreator.setProgressDialogVisible(View.GONE);
				break;
			case MSG_SETIMAGE:
				MyLog.d("Twipple", "MSG_SETIMAGE");
				ProfileFragment.this.parentActivity.onContentChanged();
				break;
			case MSG_EXCEPTION_OCCERED:
				// msg.obj must be a TwitterException; any other object makes this cast throw on
				// the main thread.
				TwitterException e = (TwitterException) msg.obj;
				Toast.makeText(ProfileFragment.this.parentActivity.getApplicationContext(),
						TwitterHelper.getInstance().getTwitterErrorMessage(ProfileFragment.this.parentActivity.getApplicationContext(), e),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				MyLog.e("Twipple", e.getLocalizedMessage());
				ProfileFragment.this.titlebarCreator.setProgressDialogVisible(View.GONE);
				break;
			case MSG_SCROLL_POSITION_INIT:
				MyLog.d("Twipple", "MSG_SCROLL_POSITION_INIT");
				ScrollView scrollv = (ScrollView) ProfileFragment.this.rootView.findViewById(R.id.profile_scroll_view);
				scrollv.scrollTo(0,0);
				break;
			case MSG_FOLLOW_PROTECTED:
				MyLog.d("Twipple", "MSG_FOLLOW_PROTECTED");
				// After a follow request to a protected account the follow is still pending, so
				// the button goes back to the add-follower label.
				ProfileFragment.this.setFollowBtnLabel(UserBean.FollowState.UNFOLLOW);
				ProfileFragment.this.titlebarCreator.setProgressDialogVisible(View.GONE);
				break;
			case MSG_SHOW_RETWEETS_STATUS:
				ProfileFragment.this.parentActivity.invalidateOptionsMenu();
				// init hides this frame; it is shown only for another user whom the logged-in user
				// follows. user must already be loaded, because its follow state is read here.
				if (!ProfileFragment.this.isLoginUser && ProfileFragment.this.user.getFollowState().equals(UserBean.FollowState.FOLLOW)) {
					LinearLayout layout =  (LinearLayout) ProfileFragment.this.rootView.findViewById(R.id.profile_home_retweet_frame);
					layout.setVisibility(View.VISIBLE);
					CheckBox checkBox = (CheckBox) ProfileFragment.this.rootView.findViewById(R.id.home_retweet_checkbox);
					checkBox.setChecked(ProfileFragment.this.isWantRetweets);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Callable from any thread; the handler turns the state into the follow button label and hides
	 * the progress indicator.
	 */
	public void sendMessageFollowState(UserBean.FollowState followState) {
		Message msg = new Message();
		msg.arg1 = MSG_FOLLOW_STATE;
		msg.obj = followState;
		this.handler.sendMessage(msg);
	}

	public void sendMessageSetImage() {
		Message msg = new Message();
		msg.arg1 = MSG_SETIMAGE;
		this.handler.sendMessage(msg);
	}

	public void sendMessageFollowProtectedUser() {
		Message msg = new Message();
		msg.arg1 = MSG_FOLLOW_PROTECTED;
		this.handler.sendMessage(msg);
	}

	/**
	 * Carries the opposite direction, whether the selected user follows the logged-in user; it is
	 * shown as text, not as a button label.
	 */
	public void sendMessageFollowStateBySelectedUser(
			UserBean.FollowState followState) {
		Message msg = new Message();
		msg.arg1 = MSG_FOLLOW_STATE_BY_USER;
		msg.obj = followState;
		this.handler.sendMessage(msg);
	}

	protected void sendMessageExceptionOccered(TwitterException e) {
		Message msg = new Message();
		msg.arg1 = MSG_EXCEPTION_OCCERED;
		msg.obj = e;
		this.handler.sendMessage(msg);
	}

	protected void sendMessageInitItem() {
		Message msg = new Message();
		msg.arg1 = MSG_INITITEM;
		msg.obj = this.user;
		this.handler.sendMessage(msg);
	}

	public void sendMessageScrollPositionInit() {
		Message msg = new Message();
		msg.arg1 = MSG_SCROLL_POSITION_INIT;
		this.handler.sendMessage(msg);
	}

	/**
	 * FOLLOW means the logged-in user already follows, so the button offers removal, and UNFOLLOW
	 * offers adding. UNKNOWN or any other value shows the loading label.
	 */
	private void setFollowBtnLabel(UserBean.FollowState state) {
		Button followBtn = (Button) this.rootView.findViewById(R.id.FollowerBtn);
		switch (state) {
		case FOLLOW:
			followBtn.setText(R.string.profile_remove_follower_button);
			break;
		case UNFOLLOW:
			followBtn.setText(R.string.profile_add_follower_button);
			break;
		case UNKNOWN:
		default:
			followBtn.setText(R.string.profile_follow_button_load);
			break;
		}
	}

	/**
	 * Both format strings get the selected name first and the logged-in name second. For UNKNOWN
	 * the existing text is left unchanged.
	 */
	private void setFollowStateText(UserBean.FollowState state) {
		TextView followView = (TextView) this.rootView
				.findViewById(R.id.profile_follow_state);
		String loginUser = TwitterHelper.getInstance().getScreenName(this.parentActivity.getApplicationContext());
		switch (state) {
		case FOLLOW:
			CharSequence followStr = getText(R.string.profile_follow_format);
			String format = String.format(followStr.toString(),
					this.selectedUsrName, loginUser);
			followView.setText(format);
			break;
		case UNFOLLOW:
			CharSequence unfollowStr = getText(R.string.profile_unfollow_format);
			followView.setText(String.format(unfollowStr.toString(),
					this.selectedUsrName, loginUser));
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Requires fragment arguments holding the launching Intent under "intent"; a missing
		// bundle or Intent throws here.
		Intent i = (Intent)this.getArguments().getParcelable("intent");
		
		this.user = (UserBean) i.getSerializableExtra("UserBean");
		
		// A UserBean passed in the Intent skips the first network lookup in the worker thread
		// below. Without one, the name comes from the "ScreenName" extra, and failing that from
		// the data URI.
		if (this.user == null) {
			this.selectedUsrName = i.getStringExtra("ScreenName");
			// 呟きからスクリーンネームが拾えていないときは、アクセスされたURIからユーザ名を取得する
			if (this.selectedUsrName == null) {
				// Requires a data URI with a non-empty last path segment; substring(1) drops its
				// first character, so a segment "xabc" yields "abc".
				this.selectedUsrName = i.getData().getLastPathSegment().substring(1);
			}
		} else {
			this.selectedUsrName = this.user.getScreenName();
		}

		final String loginUserName = TwitterHelper.getInstance().getScreenName(this.parentActivity.getApplicationContext());
		// This comparison is case-insensitive.
		this.isLoginUser = loginUserName.equalsIgnoreCase(this.selectedUsrName);
		if (this.isLoginUser) {
			// API level 11 and above use the _ics layouts, and older devices use the plain ones,
			// for both own and other profiles.
			if (Build.VERSION.SDK_INT >= 11) {
				this.rootView = (LinearLayout) inflater.inflate(R.layout.profile_my_ics,
						container, false);
			} else {
				this.rootView = (LinearLayout) inflater.inflate(R.layout.profile_my,
						container, false);
			}
			// Only the logged-in user's layout has the retweet and blocking-user lists, so these
			// lookups would find nothing in the other layouts.
			ProfileRetweetListAdapter retweetAdapter = new ProfileRetweetListAdapter(this.parentActivity);
			ListView retweetList = (ListView) this.rootView.findViewById(R.id.retwieet_list);
			retweetList.setAdapter(retweetAdapter);
			retweetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					ProfileFragment.this.onRetweetListItemClick(arg0, arg1, arg2, arg3);
				}
			});

			ProfileBlockingUserListAdapter BlockingUserAdapter = new ProfileBlockingUserListAdapter(this.parentActivity);
			ListView blockingList = (ListView) this.rootView.findViewById(R.id.block_user_list);
			blockingList.setAdapter(BlockingUserAdapter);
			blockingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					startActivity(new Intent(ProfileFragment.this.parentActivity, BlockingUserListActivity.class));
				}
			});
			
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				this.rootView = (LinearLayout) inflater.inflate(R.layout.profile_ics,
						container, false);
			} else {
				this.rootView = (LinearLayout) inflater.inflate(R.layout.profile,
						container, false);
			}
		}

		this.titlebarCreator = new TitlebarCreatorSimple(this.parentActivity,
				R.layout.title_bar_simple);
		this.titlebarCreator.setTitleText(getString(R.string.profile_title));

		// Hidden until init knows from the loaded bean whether the account is protected.
		this.rootView.findViewById(R.id.profile_protected).setVisibility(
				View.GONE);

		// An empty list sends ProfileListAdapter to its zero-count branch, so the rows show 0
		// until init replaces the adapter with real counts.
		List<Integer> userInfo = new ArrayList<Integer>();
		ProfileListAdapter adapter = new ProfileListAdapter(this.parentActivity,
				R.layout.profile_list, userInfo, isLoginUser, this.selectedUsrName);
		((ListView) this.rootView.findViewById(R.id.profile_list))
				.setAdapter(adapter);
		
		ProfileOfficialProfileListAdapter officialProfileAdapter = new ProfileOfficialProfileListAdapter(this.parentActivity);
		final ListView officialProfileList = (ListView) this.rootView.findViewById(R.id.official_profile_list);
		officialProfileList.setAdapter(officialProfileAdapter);
		officialProfileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				LinkMaker.setActionViewForAu(getActivity(), officialUrl + ProfileFragment.this.selectedUsrName);
			}
		});

		TextView screenName = (TextView) this.rootView
				.findViewById(R.id.profile_screenName);
		screenName.setText("@" + this.selectedUsrName);
		// Stays visible until the handler hides it in MSG_INITITEM (own profile), MSG_FOLLOW_STATE
		// or MSG_EXCEPTION_OCCERED.
		this.titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		// The order matters. The user is loaded (from the Dao cache or the API) and its image
		// fetched before the first MSG_INITITEM. The logged-in user is then refreshed from the API
		// and re-initialised, while for others the relationship is read. A TwitterException at any
		// step skips the remaining steps and reports the error.
		new Thread() {
			public void run() {
				try {
					if (ProfileFragment.this.user == null) {
						ProfileFragment.this.user = getUser();
					}
					getProfileImage(ProfileFragment.this.parentActivity.getApplicationContext(), ProfileFragment.this.user,
							ProfileImageSize.BIGGER);
					sendMessageInitItem();
					if (ProfileFragment.this.isLoginUser) {
						ProfileFragment.this.user = getLoginUser();
						sendMessageInitItem();
					} else {
						setFollowAndBlockState();
					}
				} catch (TwitterException e) {
					sendMessageExceptionOccered(e);
				}
			}
		}.start();
		
		// Ad setup failures are swallowed so the profile is still returned and shown.
		try {
			prepareAdvertisement(this.rootView);
		} catch (Exception e) {
		}

		return this.rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onResume() {
		super.onResume();
	}

	public void sendMessageShowRetweetsStatus() {
		Message msg = new Message();
		msg.arg1 = MSG_SHOW_RETWEETS_STATUS;
		this.handler.sendMessage(msg);
	}

	/**
	 * Returns the Dao's stored bean without a network call when one exists; only a cache miss
	 * calls showUser, which can throw TwitterException.
	 */
	private UserBean getUser() throws TwitterException {
		UserBean selectedUsr = null;
		UserBean userBean = Dao.getInstance(this.parentActivity).getUserInfo(
				this.selectedUsrName);
		if (userBean != null) {
			selectedUsr = userBean;
		} else {
			selectedUsr = new UserBean(TwitterHelper.getInstance()
					.getTwitter(this.parentActivity.getApplicationContext())
					.showUser(this.selectedUsrName));
		}

		return selectedUsr;
	}

	/**
	 * Delegates to TwitterHelper with the bean's image URL at BIGGER size, through the parent
	 * activity's application context. selectedUsr must be non-null.
	 */
	public void getProfileImage(Context context, UserBean selectedUsr,
			ProfileImageSize size) {
		TwitterHelper.getInstance().getProfileImage(this.parentActivity.getApplicationContext(),
				selectedUsr.getImageUrl(), ProfileImageSize.BIGGER);
	}

	/**
	 * Always calls the API, even when a cached bean exists. It stores the result in the Dao and
	 * updates the current account record. A JSONException from that update is only printed, and
	 * the fresh bean is still returned.
	 */
	public UserBean getLoginUser() throws TwitterException {
		UserBean loginUser = new UserBean(TwitterHelper.getInstance()
				.getTwitter(this.parentActivity.getApplicationContext()).showUser(
						this.selectedUsrName));

		MyLog.d("Twipple",
				"loginUserInfo name=" + loginUser.getName() + " location="
						+ loginUser.getLocation() + " web=" + loginUser.getWeb()
						+ " introduction=" + loginUser.getIntroduction());
		Dao dao = Dao.getInstance(this.parentActivity.getApplicationContext());
		dao.insertUserInfo(loginUser);

		try {
			UserInfoManager.getInsrance().editCurrentUserInfo(
					this.parentActivity.getApplicationContext(),
					String.valueOf(loginUser.getId()),
					loginUser.getScreenName(), loginUser.getImageUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return loginUser;
	}

	/**
	 * Must run off the main thread, because showFriendship is a network call. user must already be
	 * non-null. One Relationship answers all four questions below, and each answer is posted or
	 * stored separately.
	 */
	protected void setFollowAndBlockState() throws TwitterException {
		String loginUserName = TwitterHelper.getInstance().getScreenName(this.parentActivity);

		MyLog.d(
				"Twipple",
				"setFollowState source=" + loginUserName + " target="
						+ this.selectedUsrName);

		Relationship relationship = TwitterHelper.getInstance().getTwitter(this.parentActivity)
				.showFriendship(loginUserName, this.selectedUsrName);

		// 1.ログイン・ユーザがユーザをフォローしているか否か
		UserBean.FollowState fromSourceToTarget = UserBean.FollowState.UNKNOWN;
		if (relationship.isTargetFollowedBySource()) {
			fromSourceToTarget = UserBean.FollowState.FOLLOW;
			// The follow state is stored on the bean, because switchFollowState later decides
			// between follow and unfollow from this value.
			this.user.setFollowState(UserBean.FollowState.FOLLOW);
		} else {
			fromSourceToTarget = UserBean.FollowState.UNFOLLOW;
			this.user.setFollowState(UserBean.FollowState.UNFOLLOW);
		}
		sendMessageFollowState(fromSourceToTarget);

		// 2.ユーザがログイン・ユーザをフォローしているか否か
		UserBean.FollowState fromTargetToSource = UserBean.FollowState.UNKNOWN;
		if (relationship.isSourceFollowedByTarget()) {
			fromTargetToSource = UserBean.FollowState.FOLLOW;
		} else {
			fromTargetToSource = UserBean.FollowState.UNFOLLOW;
		}
		sendMessageFollowStateBySelectedUser(fromTargetToSource);

		// 3.ログイン・ユーザがユーザをブロックしているか否か
		if (relationship.isSourceBlockingTarget()) {
			// Only stored, not posted; the host reads it through getBlockState.
			this.blockState = ProfileActivity.BlockState.BLOCK;
		} else {
			this.blockState = ProfileActivity.BlockState.NONBLOCK;
		}

		// 4.リツイートを表示するか
		if (!isLoginUser) {
			// Set before posting, so the handler reads the new value when it checks the box.
			this.isWantRetweets = relationship.isSourceWantRetweets();
			sendMessageShowRetweetsStatus();
		}
		
	}

	/**
	 * Runs on the main thread from MSG_INITITEM and requires user to be set. Calling it again
	 * rebinds every view, replaces listeners and replaces the counts adapter.
	 */
	private void init() {
		TextView name = (TextView) this.rootView.findViewById(R.id.profile_name);
		name.setText(this.user.getName());

		String imageUrl = TwitterHelper.getInstance().getImageUrl(
				this.user.getImageUrl(), ProfileImageSize.BIGGER);
		ImageView image = (ImageView) this.rootView.findViewById(R.id.profile_image);
		// Only a cached image file is shown. A decode failure or a cache miss falls back to the
		// noimage drawable, so this step never fetches over the network.
		if (ImageUtil.isExistCacheProfileImageFile(this.parentActivity.getApplicationContext(),
				imageUrl)) {
			try {
				image.setImageBitmap(ImageUtil.getImage(this.parentActivity.getApplicationContext(), imageUrl));
			} catch (Exception e) {
				image.setImageResource(R.drawable.noimage);
				e.printStackTrace();
			}
		} else {
			image.setImageResource(R.drawable.noimage);
		}

		if (this.user.isProtected()) {
			this.rootView.findViewById(R.id.profile_protected).setVisibility(
					View.VISIBLE);
		} else {
			this.rootView.findViewById(R.id.profile_protected).setVisibility(
					View.GONE);
		}

		TextView location = (TextView) this.rootView
				.findViewById(R.id.profile_location_value);
		// Null location, web and introduction values become empty text, so stale text from an
		// earlier init is cleared.
		if (this.user.getLocation() != null) {
			location.setText(this.user.getLocation());
		} else {
			location.setText("");
		}

		TextView web = (TextView) this.rootView
				.findViewById(R.id.profile_web_value);
		if (this.user.getWeb() != null) {
			web.setText(this.user.getWeb().toString());
			LinkMaker.fixTextView(getActivity(), web);
		} else {
			web.setText("");
		}

		TextView intro = (TextView) this.rootView
				.findViewById(R.id.profile_introduction_value);
		if (this.user.getIntroduction() != null) {
			intro.setText(this.user.getIntroduction());
		} else {
			intro.setText("");
		}

		// Both extras receive the same URL, built with a null size.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ProfileFragment.this.parentActivity,
						ImageActivity.class);
				i.putExtra("original_url", TwitterHelper.getInstance()
						.getImageUrl(ProfileFragment.this.user.getImageUrl(), null));
				i.putExtra("image_url", TwitterHelper.getInstance()
						.getImageUrl(ProfileFragment.this.user.getImageUrl(), null));
				ProfileFragment.this.startActivity(i);
			}
		});

		// Follow and list buttons are wired only for other users.
		if (!this.isLoginUser) {
			
			Button followBtn = (Button) this.rootView
					.findViewById(R.id.FollowerBtn);
			followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProfileFragment.this.titlebarCreator
							.setProgressDialogVisible(View.VISIBLE);
					// The button shows the loading label until the handler posts the outcome from
					// switchFollowState.
					followBtn.setText(R.string.profile_follow_button_load);
					ProfileFragment.this.switchFollowState(followBtn);
				}
			});
			Button addListBtn = (Button) this.rootView.findViewById(R.id.ListBtn);
			addListBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ProfileFragment.this.parentActivity,
							AddUserListMemberActivity.class);
					i.putExtra(
							"EXTRA_SELECTED_ID",
							ProfileFragment.this.user.getId());
					ProfileFragment.this.startActivityForResult(i,
							111);
				}
			});

		}

		// The frame starts hidden on every init; MSG_SHOW_RETWEETS_STATUS makes it visible once
		// the relationship shows the user is followed.
		if (!this.isLoginUser) {
			LinearLayout layout = (LinearLayout) this.rootView.findViewById(R.id.profile_home_retweet_frame);
			layout.setVisibility(View.GONE);
			CheckBox checkBox = (CheckBox) this.rootView.findViewById(R.id.home_retweet_checkbox);
			checkBox.setChecked(this.isWantRetweets);
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					// The new choice is stored before the request; if it throws, the previous state
					// is restored and the error is shown.
					final boolean wantRetweets = checkBox.isChecked();
					ProfileFragment.this.isWantRetweets = wantRetweets;
					// updateFriendship is a network call, so it runs on its own thread; the second
					// argument turns device notifications off.
					new Thread() {
						public void run() {
							try {
								String name = ProfileFragment.this.user.getScreenName();
								TwitterHelper.getInstance().getTwitter(ProfileFragment.this.parentActivity.getApplicationContext())
										.updateFriendship(name, false, ProfileFragment.this.isWantRetweets);
							} catch (TwitterException e) {
								MyLog.e("Twipple", e.getLocalizedMessage());
								// On failure the flag is flipped back and the status message is
								// reposted, so the handler resets the checkbox to the old value
								// before the toast appears.
								ProfileFragment.this.isWantRetweets = !wantRetweets;
								sendMessageShowRetweetsStatus();
								sendMessageExceptionOccered(e);
							}
						}
					}.start();
				}
			});
		}
		// The counts must be added in this order, tweets, friends, followers, favourites, because
		// the adapter maps objects.get(0) to get(3) to those labels.
		ListView tweetListView = (ListView) this.rootView
				.findViewById(R.id.profile_list);
		List<Integer> userInfo = new ArrayList<Integer>();
		userInfo.add(this.user.getTweetCount());
		userInfo.add(this.user.getFriendCount());
		userInfo.add(this.user.getFollowerCount());
		userInfo.add(this.user.getFavouriteCount());
		ProfileListAdapter adapter = new ProfileListAdapter(this.parentActivity,
				R.layout.profile_list, userInfo, isLoginUser, this.selectedUsrName);
		tweetListView.setAdapter(adapter);

		tweetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				ProfileFragment.this.onListItemClick(arg0, arg1, arg2, arg3);
			}
		});
	}

	/**
	 * The adapter's item id is the row's string resource id. For example, position 0 in
	 * ProfileListAdapter gives profile_tweetCount_label, which opens TimelineUserActivity.
	 */
	public void onListItemClick(AdapterView parent, View v, int position,
			long id) {
		long selected = parent.getAdapter().getItemId(position);
		// 呟きボタンを押したらユーザの呟き履歴へ
		if (selected == R.string.profile_tweetCount_label) {
			Intent i = new Intent(this.parentActivity, TimelineUserActivity.class);
			i.putExtra("EXTRA_SCREEN_NAME_QUERY", this.selectedUsrName);
			startActivity(i);
		} // フォローボタンを押したらユーザのフォロー履歴へ
		else if (selected == R.string.profile_friendsCount_label) {
			// 自分のプロフィールのときはFriendsListではなく、Pro_FriendsListを参照
			String myName = TwitterHelper.getInstance().getScreenName(this.parentActivity.getApplicationContext());
			Intent i = new Intent();
			// The logged-in user's own profile opens the Pro_ list activity; the name test here
			// uses case-sensitive equals.
			if (myName.equals(this.selectedUsrName)) {
				i = new Intent(this.parentActivity, Pro_FriendsListActivity.class);
			} else {
				i = new Intent(this.parentActivity, FriendsListActivity.class);
			}
			i.putExtra("EXTRA_SELECTED_SCREEN_NAME" ,this.selectedUsrName);
			startActivity(i);
		} // フォロワーボタンを押したらユーザのフォロワー履歴へ
		else if (selected == R.string.profile_followersCount_label) {
			// 自分のプロフィールのときはFollowerListではなく、Pro_FollowerListを参照
			String myName = TwitterHelper.getInstance().getScreenName(this.parentActivity.getApplicationContext());
			Intent i = new Intent();
			if (myName.equals(this.selectedUsrName)) {
				i = new Intent(this.parentActivity, Pro_FollowerListActivity.class);
			} else {
				i = new Intent(this.parentActivity, FollowerListActivity.class);
			}
			i.putExtra("EXTRA_SELECTED_SCREEN_NAME" ,this.selectedUsrName);
			startActivity(i);
		} // ファボボタンを押したらユーザのファボ履歴へ
		else if (selected == R.string.profile_favouritesCount_label) {
			Intent i = new Intent(this.parentActivity, TimelineFavoriteTweetsActivity.class);
			i.putExtra("EXTRA_SCREEN_NAME_QUERY",
					this.selectedUsrName);
			startActivity(i);
		} else if (selected == R.string.profile_list_label) {
			Intent i = new Intent(this.parentActivity, ListSelectActivity.class);
			i.addFlags(200);
			i.putExtra("ScreenName",
							this.selectedUsrName);
			startActivity(i);
		} else if (selected == R.string.profile_registered_list_label) {
			Intent i = new Intent(this.parentActivity, RegisterdListSelectActivity.class);
			i.putExtra("EXTRA_STRING_LIST_USER_ID", this.selectedUsrName);
			startActivity(i);
		} else if (selected == R.string.profile_search_user_tweet) {
			Intent i = new Intent(this.parentActivity, TimelineSearchMentionAcitivity.class);
			i.putExtra("EXTRA_KEY_QUERY", "@" + this.selectedUsrName);
			startActivity(i);
		}

	}

	/**
	 * Branches on the bean's current follow state. FOLLOW asks for confirmation before
	 * unfollowing, UNFOLLOW follows at once, and any other state starts no request.
	 */
	private void switchFollowState(final Button followBtn) {

		UserBean.FollowState beforeState = this.user.getFollowState();

		if (beforeState.equals(UserBean.FollowState.FOLLOW)) {

			// リムーブ確認
			if (this.builder == null) {
				this.builder = new AlertDialog.Builder(this.parentActivity);
			}
			this.builder.setTitle(R.string.confirm);
			this.builder.setMessage(R.string.profile_remove_follower_confirm);
			// Cancel and back-dismiss both post FOLLOW, so the loading label set by the click
			// turns back into the remove label.
			this.builder.setNegativeButton(R.string.option_button_cansel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							sendMessageFollowState(UserBean.FollowState.FOLLOW);
						}
					});
			this.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					sendMessageFollowState(UserBean.FollowState.FOLLOW);
				}
			});
			this.builder.setPositiveButton(R.string.option_button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							new Thread() {
								public void run() {
									try {
										TwitterHelper
												.getInstance()
												.getTwitter(ProfileFragment.this.parentActivity)
												.destroyFriendship(
														ProfileFragment.this.selectedUsrName);
										UserBean.FollowState afterState = UserBean.FollowState.UNFOLLOW;
										ProfileFragment.this.user
												.setFollowState(afterState);
										// Marks the host activity's result as RESULT_OK after an
										// unfollow succeeds.
										ProfileFragment.this.parentActivity.setResult(Activity.RESULT_OK);
										sendMessageFollowState(afterState);
										// The stored friend id is removed only after the API call
										// has succeeded.
										Dao.getInstance(ProfileFragment.this.parentActivity)
												.deleteFriendsId(
														TwitterHelper.getInstance()
																.getId(ProfileFragment.this.parentActivity),
														ProfileFragment.this.user
																.getId());
									} catch (TwitterException e) {
										// On failure the label reverts to FOLLOW, because the
										// account is still followed.
										sendMessageFollowState(UserBean.FollowState.FOLLOW);
										sendMessageExceptionOccered(e);
									}
								}
							}.start();
						}
					});
			this.builder.create().show();
		} else if (beforeState.equals(UserBean.FollowState.UNFOLLOW)) {
			// フォローする
			new Thread() {
				public void run() {
					try {
						TwitterHelper
								.getInstance()
								.getTwitter(ProfileFragment.this.parentActivity)
								.createFriendship(
										ProfileFragment.this.selectedUsrName);
						UserBean.FollowState afterState;
						// A protected account only receives a follow request, so the state stays
						// UNFOLLOW and no friend id is kept.
						if (ProfileFragment.this.user.isProtected()) {
							afterState = UserBean.FollowState.UNFOLLOW;
							// 保護ユーザは未フォローのままなので、MSG_FOLLOW_STATEではなくMSG_FOLLOW_PROTECTEDを投げる
							sendMessageFollowProtectedUser();
							Dao.getInstance(ProfileFragment.this.parentActivity)
									.deleteFriendsId(
											TwitterHelper.getInstance()
													.getId(ProfileFragment.this.parentActivity),
											ProfileFragment.this.user.getId());
						} else {
							afterState = UserBean.FollowState.FOLLOW;
							sendMessageFollowState(afterState);
							Dao.getInstance(ProfileFragment.this.parentActivity)
									.inserFrienndIdIfNotExis(
											TwitterHelper.getInstance()
													.getId(ProfileFragment.this.parentActivity),
											ProfileFragment.this.user.getId());
						}
						// The bean's state is updated after the message is posted; the handler
						// takes the label from msg.obj, not from this field.
						ProfileFragment.this.user.setFollowState(afterState);
					} catch (TwitterException e) {
						// On failure the label reverts to UNFOLLOW, matching the state before the
						// tap.
						sendMessageFollowState(UserBean.FollowState.UNFOLLOW);
						sendMessageExceptionOccered(e);
					}
				}
			}.start();
		}
	}

	/**
	 * Only the my-tweets-retweeted row maps to an activity; any other id leaves cls null and
	 * nothing starts.
	 */
	public void onRetweetListItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		MyLog.d("Twipple", "onRetweetListItemClick item=" + parent.getAdapter().getItem(position));
		Class<?> cls = null;
		long selected = parent.getAdapter().getItemId(position);
		if (selected == R.string.profile_my_tweet_retweeted_label) {
			cls = TimelineRetweetsOfMeActivity.class;
		}		
		if (cls != null) {
			startActivity(new Intent(this.parentActivity, cls));
		}
	}

	public ProfileActivity.BlockState getBlockState() {
		return this.blockState;
	}

	public void setBlockState(ProfileActivity.BlockState bt) {
		this.blockState = bt;
	}

	public String getSelectedUserName() {
		return this.selectedUsrName;
	}

	/**
	 * Throws if called before user has been loaded.
	 */
	public long getSelectedUserId() {
		return this.user.getId();
	}

	public void setSelectedUserName(String userName) {
		this.selectedUsrName = userName;
	}

	public boolean isLoginUser() {
		return this.isLoginUser;
	}

	public UserBean getUserBean() {
		return this.user;
	}

	public void setUserBean(UserBean userBean) {
		this.user = userBean;
	}

	public TitlebarCreatorSimple getTitleBarCreator() {
		return this.titlebarCreator;
	}

	/**
	 * Returns null until onCreateView has set rootView; after that the ad key depends on whether
	 * the locale language is "ja".
	 */
	@Override
	public String getMedietionID() {
		if (rootView != null) {
			if (getResources().getConfiguration().locale.getLanguage().equals("ja")) {
				return getString(R.string.adwhirl_tweet_detail_jp_key);
			} else {
				return getString(R.string.adwhirl_tweet_detail_en_key);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Null views are skipped, which matters for rows whose number view stays null because the
	 * value is -1. The black base colour selects the dark-theme text colour.
	 */
	private void setTextColor(TextView... textViews) {
		int color = android.R.color.primary_text_light;
		if (SettingReader.getInstance(this.parentActivity).getBaseColor() == SettingReader.BaseColor.BASE_COLOR_BLACK) {
			color = android.R.color.primary_text_dark;	
		}
		for (TextView textView : textViews) {
			if (textView != null) {
				textView.setTextColor(this.parentActivity.getResources().getColor(color));
			}
		}
	}

	public void setProgressBarVisibility(int visibility) {
		this.titlebarCreator.setProgressDialogVisible(visibility);
	}

	/**
	 * Keys are string resource ids and values are counts, with -1 meaning "no number". The
	 * LinkedHashMap keeps insertion order, so row order is tweets, friends, followers, favourites,
	 * lists, registered lists, search, giving 7 rows.
	 */
	class ProfileListAdapter extends ArrayAdapter<Integer> {

		Map<Integer, Integer> userInfoMap;
		private Context context;
		private String selectedUserName;

		public ProfileListAdapter(Context context, int textViewResourceId,
				List<Integer> objects, boolean isLoginUser,
				String selectedUserName) {
			super(context, textViewResourceId, objects);
			this.context = context;

			this.selectedUserName = selectedUserName;

			// Exactly 4 counts fill the first four rows; a list of any other size, such as the
			// empty one from onCreateView, sets every count to 0.
			if (objects.size() == 4) {
				this.userInfoMap = new LinkedHashMap<Integer, Integer>();
				this.userInfoMap.put(R.string.profile_tweetCount_label,
						objects.get(0));
				this.userInfoMap.put(R.string.profile_friendsCount_label,
						objects.get(1));
				this.userInfoMap.put(R.string.profile_followersCount_label,
						objects.get(2));
				this.userInfoMap.put(R.string.profile_favouritesCount_label,
						objects.get(3));
				this.userInfoMap.put(R.string.profile_list_label, -1);
			} else {
				this.userInfoMap = new LinkedHashMap<Integer, Integer>();
				this.userInfoMap.put(R.string.profile_tweetCount_label, 0);
				this.userInfoMap.put(R.string.profile_friendsCount_label, 0);
				this.userInfoMap.put(R.string.profile_followersCount_label, 0);
				this.userInfoMap.put(R.string.profile_favouritesCount_label, 0);
				this.userInfoMap.put(R.string.profile_list_label, -1);
			}

			// ユーザーリストから呼び出すリスト画面
			this.userInfoMap
					.put(R.string.profile_registered_list_label, -1);
			// プロフィールから選択したユーザの呟きを検索
			this.userInfoMap.put(R.string.profile_search_user_tweet, -1);

		}

		@Override
		public int getCount() {
			return this.userInfoMap.size();
		}

		@Override
		public Integer getItem(int arg0) {
			// The map values are copied into a list on every call so a position can be looked up;
			// the keys are handled the same way in getItemId and getView.
			List<Integer> values = new ArrayList<Integer>(this.userInfoMap.values());
			return values.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			Set<Integer> key = this.userInfoMap.keySet();
			List<Integer> keyList = new ArrayList<Integer>(key);
			return keyList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Set<Integer> textSet = this.userInfoMap.keySet();
			List<Integer> textList = new ArrayList<Integer>(textSet);
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View view = layoutInflater
					.inflate(R.layout.profile_list, null);

			TextView textView = (TextView) view
					.findViewById(R.id.profile_list_label);
			int label = textList.get(position);
			// The search row's label is formatted with the selected screen name and prefixed with
			// "@"; every other row uses its resource id as text directly.
			if (label == R.string.profile_search_user_tweet) {
				textView.setText("@" 
						+ String.format(this.context.getString(R.string.profile_search_user_tweet), this.selectedUserName));
			} else {
				textView.setText(label);
			}
			
			TextView num = null;
			// Rows whose value is -1 get no number. A count that is itself -1 would be hidden the
			// same way.
			if (this.userInfoMap.get(label) != -1) {
				num = (TextView) view.findViewById(R.id.profile_list_number);
				num.setText(this.userInfoMap.get(label).toString());
			}
			ColorBaseUtil.setColor(ProfileFragment.this.parentActivity, view);
			ProfileFragment.this.setTextColor(textView, num);

			return view;
		}
	}
	
	/**
	 * Single-row list whose item id is the label's resource id, compared against in
	 * onRetweetListItemClick.
	 */
	class ProfileRetweetListAdapter extends ArrayAdapter<String> {
		
		private List<Integer> retweetLabelList;
		private Context context;
		
		public ProfileRetweetListAdapter(Context context) {
			super(context, R.layout.profile_retweet_list);
			this.context = context;
			this.retweetLabelList = new ArrayList<Integer>();
			this.retweetLabelList.add(R.string.profile_my_tweet_retweeted_label);		
		}
		
		@Override
		public int getCount() {
			return this.retweetLabelList.size();
		}
		
		@Override
		public String getItem(int arg0) {
			String label = this.context.getString(this.retweetLabelList.get(arg0).intValue());
			return label;
		}
		
		@Override
		public long getItemId(int position) {
			return this.retweetLabelList.get(position).intValue();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View view = layoutInflater
					.inflate(R.layout.profile_retweet_list, null);
			TextView textView = (TextView) view
					.findViewById(R.id.profile_retweet_list_label);
			String label = getItem(position);
			textView.setText(label);

			// 色の設定
			ColorBaseUtil.setColor(ProfileFragment.this.parentActivity, view);
			ProfileFragment.this.setTextColor(textView);
			
			return view;
		}
		
	}
	
	/**
	 * Single-row list; its click listener in onCreateView opens the blocking list regardless of
	 * the row's id.
	 */
	class ProfileBlockingUserListAdapter extends ArrayAdapter<String> {
		
		private List<Integer> blockingUserLabelList;
		private Context context;
		
		public ProfileBlockingUserListAdapter(Context context) {
			super(context, R.layout.profile_retweet_list);
			this.context = context;
			this.blockingUserLabelList = new ArrayList<Integer>();
			this.blockingUserLabelList.add(R.string.profile_blocking_user_list);		
		}
		
		@Override
		public int getCount() {
			return this.blockingUserLabelList.size();
		}
		
		@Override
		public String getItem(int arg0) {
			String label = this.context.getString(this.blockingUserLabelList.get(arg0).intValue());
			return label;
		}
		
		@Override
		public long getItemId(int position) {
			return this.blockingUserLabelList.get(position).intValue();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View view = layoutInflater
					.inflate(R.layout.profile_blocking_list, null);
			TextView textView = (TextView) view
					.findViewById(R.id.profile_blocking_list_label);
			String label = getItem(position);
			textView.setText(label);

			// 色の設定
			ColorBaseUtil.setColor(ProfileFragment.this.parentActivity, view);
			ProfileFragment.this.setTextColor(textView);
			
			return view;
		}		
	}
	
	/**
	 * Single-row list; its click listener in onCreateView opens the mobile profile URL for the
	 * selected user.
	 */
	class ProfileOfficialProfileListAdapter extends ArrayAdapter<String> {
		
		private List<Integer> officialProfileLabelList;
		private Context context;
		
		public ProfileOfficialProfileListAdapter(Context context) {
			super(context, R.layout.profile_retweet_list);
			this.context = context;
			this.officialProfileLabelList = new ArrayList<Integer>();
			this.officialProfileLabelList.add(R.string.profile_official_profile_list);		
		}
		
		@Override
		public int getCount() {
			return this.officialProfileLabelList.size();
		}
		
		@Override
		public String getItem(int arg0) {
			String label = this.context.getString(this.officialProfileLabelList.get(arg0).intValue());
			return label;
		}
		
		@Override
		public long getItemId(int position) {
			return this.officialProfileLabelList.get(position).intValue();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			View view = layoutInflater
					.inflate(R.layout.profile_official_profile_list, null);
			TextView textView = (TextView) view
					.findViewById(R.id.profile_official_profile_list_label);
			String label = getItem(position);
			textView.setText(label);
			
			// 色の設定
			ColorBaseUtil.setColor(ProfileFragment.this.parentActivity, view);
			ProfileFragment.this.setTextColor(textView);
			
			return view;
		}		
	}
}

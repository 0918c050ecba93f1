/*
 * Keeps app state in a private SharedPreferences file named "tracking", shared through a lazily
 * created singleton: first boot, install or update, and rate-later times, app version, the GCM
 * registration id, a rating choice, a design-change flag and a running notification id counter.
 * getInstance must run before any other method, because the static preferences handle is set only
 * in the constructor. Each setter writes through commit, so the value is on disk when the call
 * returns, and each getter returns a fixed default when its key is absent.
 */
package jp.ne.calmebex.twipple.common;

import android.content.Context;
import android.content.SharedPreferences;

public class TwippleSharepres {
	private static TwippleSharepres mTwippleSharepres;
	public static final String KEY_VERSION_APP = "twipple_version_app";
	public static final String KEY_FIRST_BOOT = "twipple_first_boot_time";
	private static final String KEY_STATUS = "share_rate_status";
	private static final String KEY_TIME_RATE_LATER = "share_rate_later";
	private static final String KEY_CHANGE_DESIGN_FLAG = "change_design_flag";
	private static final String KEY_REGIS_ID = "gcm_register_id";
	private static final String KEY_INSTALL_OR_UPDATE = "install_or_update";
	/**
	 * Values stored by setRateStatus; NOT_FOUND is what getRateStatus returns when no choice has
	 * been saved.
	 */
	public static int YES_SELECTED = 1;
	public static int NO_SELECTED = 0;
	public static int LATER_SELECTED = 2;
	public static int NOT_FOUND = 3;
	private static final String KEY_NOTIFY_COUNT = "notify_count";

	private static SharedPreferences mSharePres;

	private TwippleSharepres(Context context) {
		// The handle is static, so only the context from the first construction is used; later
		// calls reuse the same preferences file.
		if (mSharePres == null) {
			mSharePres = context.getSharedPreferences("tracking", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Creates the instance on the first call only; the context passed on any later call is
	 * ignored.
	 */
	public static TwippleSharepres getInstance(Context context) {
		if (mTwippleSharepres == null) {
			mTwippleSharepres = new TwippleSharepres(context);
		}
		return mTwippleSharepres;
	}

	public String getFirstBootTime() {
		return mSharePres.getString(KEY_FIRST_BOOT, "");
	}

	public void setFirstBootTime(String firstBootTime) {
		mSharePres.edit().putString(KEY_FIRST_BOOT, firstBootTime).commit();
	}

	public void setRateStatus(int status) {
		mSharePres.edit().putInt(KEY_STATUS, status).commit();

	}

	public int getRateStatus() {
		// Returns NOT_FOUND (3) until setRateStatus has stored a value.
		return mSharePres.getInt(KEY_STATUS, NOT_FOUND);

	}

	public void setTimeForRateselected(String time) {
		mSharePres.edit().putString(KEY_TIME_RATE_LATER, time).commit();

	}

	public String getTimeRate() {
		return mSharePres.getString(KEY_TIME_RATE_LATER, "");
	}

	public void setChangeDesignFlag(boolean changeThemeStatus) {
		mSharePres.edit().putBoolean(KEY_CHANGE_DESIGN_FLAG, changeThemeStatus).commit();
	}

	public boolean getChangeDesignFlag() {
		return mSharePres.getBoolean(KEY_CHANGE_DESIGN_FLAG, false);
	}

	public void setVersionApp(String versionApp) {
		mSharePres.edit().putString(KEY_VERSION_APP, versionApp).commit();
	}

	public String getVersionApp() {
		return mSharePres.getString(KEY_VERSION_APP, "");
	}

	// for gcm
	public void saveRegisId(String regisId) {
		mSharePres.edit().putString(KEY_REGIS_ID, regisId).commit();
	}

	public String getRegisId() {
		return mSharePres.getString(KEY_REGIS_ID, "");
	}

	/**
	 * Reads the stored counter, adds one, saves it and returns it; with nothing stored yet the
	 * base is 1000, so calls return 1001, then 1002, and so on across restarts.
	 */
	public int getNewNotifyId() {
		int notifyCount = mSharePres.getInt(KEY_NOTIFY_COUNT, 1000);
		notifyCount = notifyCount + 1;
		saveNotifyCount(notifyCount);
		return notifyCount;
	}

	private void saveNotifyCount(int notifyCount) {
		mSharePres.edit().putInt(KEY_NOTIFY_COUNT, notifyCount).commit();
	}

	public void setInstallOrVersionUpTime(String time) {
		mSharePres.edit().putString(KEY_INSTALL_OR_UPDATE, time).commit();
	}

	public String getTimeInstallOrUpdate() {
		return mSharePres.getString(KEY_INSTALL_OR_UPDATE, "");
	}
}

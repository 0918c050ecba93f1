/*
 * Builds the list of signed-in accounts from the keys in the private "twipple" preferences, where
 * each key is an account identifier. Each key is checked through UserInfoManager, then resolved to
 * a UserBean from the Dao, and can be refreshed from Twitter. Keys that fail the check or have no
 * user are removed from those preferences. A "cache cleared" flag in the default preferences asks
 * for a single refreshed load.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;

public class SettingUtil {

    /**
     * When the cache-cleared flag is set, it loads with a network refresh and then clears the
     * flag, so only the first call after the flag is set fetches from Twitter.
     */
    public static List<UserBean> getAccounts(Context c) {

        List<UserBean> list;

        boolean cleared = cacheCleared(c);
        if (cleared) {
            list = SettingUtil.getAccountsReload(c, true);
            setCacheCleared(c, false);
        } else {
            list = SettingUtil.getAccountsReload(c, false);
        }
        return list;
    }

    /**
     * Always refreshes every account from Twitter.
     */
    public static List<UserBean> getAccountsReload(Context c) {
        return SettingUtil.getAccountsReload(c, true);
    }

    public static void setCacheCleared(Context c, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("flag_cache_cleared_key", b);
        e.commit();
    }

    public static boolean cacheCleared(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getBoolean("flag_cache_cleared_key", false);
    }

    /**
     * Walks every key in the "twipple" preferences. A key whose user info lookup throws is removed
     * and skipped.
     */
    private static List<UserBean> getAccountsReload(Context c, boolean reload) {
        MyLog.d("Twipple", "getAccountsReload reload:" + reload);
        List<UserBean> userList = new ArrayList<UserBean>();
        Dao dao = Dao.getInstance(c);

        SharedPreferences sp = c.getSharedPreferences("twipple", Context.MODE_PRIVATE);
        if (sp != null) {
            Map<String, ?> map = sp.getAll();
            Set<? extends Entry<String, ?>> set = map.entrySet();
            for (Entry<String, ?> entry : set) {
                String key = entry.getKey();
                try {
                    UserInfoManager.getInsrance().getUserInfo(c, key);
                } catch (Exception e) {
                    removeAccount(sp, key);
                    continue;
                }
                // Empty keys are neither loaded nor removed.
                if (!"".equals(key)) {
                    UserBean user = dao.getUserInfo(key);
                    // On refresh, a Twitter failure is only printed and the stored Dao user is
                    // kept.
                    if (reload) {
                        try {
                            UserBean reloadUser = new UserBean(TwitterHelper.getInstance().getUser(c, key));
                            if (reloadUser != null) {
                                user = reloadUser;
                            }
                        } catch (TwitterException e) {
                            e.printStackTrace();
                        }

                    }
                    // An account with no stored or refreshed user is removed from the preferences.
                    if (user != null) {
                        userList.add(user);
                    } else {
                        removeAccount(sp, key);
                    }
                }
            }
        }
        return userList;
    }

    private static void removeAccount(SharedPreferences sp, String key) {
        SharedPreferences.Editor e = sp.edit();
        e.remove(key);
        e.commit();
    }

}

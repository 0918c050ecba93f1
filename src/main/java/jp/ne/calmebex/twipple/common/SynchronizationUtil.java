/*
 * Keeps the user's mute-user filters and tweet drafts in step between the local database behind
 * Dao and a remote server reached over HTTP. Most public sync operations start an AsyncTask whose
 * background step calls postRequest or getRequest, which attach the account id, an OAuth-signed
 * credentials URL and any saved session id, and whose UI-thread step updates Dao, toasts and
 * progress indicators. Writes that fail with a retryable code are stored as OfflineDataBean rows,
 * and registerOfflineMuteUser and registerOfflineDrafts later replay them, with afterReregister
 * dropping rows that are settled. The object from getInstance holds the account, the lazily built
 * OAuth authorization, the session id and an optional FilterActivity for progress.
 */
package jp.ne.calmebex.twipple.common;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.UserInfoManager;
import jp.ne.calmebex.twipple.common.OfflineDataBean.OfflineAction;
import jp.ne.calmebex.twipple.profile.ProfileActivity;
import jp.ne.calmebex.twipple.setting.AccountBean;
import jp.ne.calmebex.twipple.setting.FilterActivity;
import jp.ne.calmebex.twipple.setting.FilterBean;
import jp.ne.calmebex.twipple.setting.FilterBean.HideCategory;
import jp.ne.calmebex.twipple.timeline.TimelineActivityBase;
import jp.ne.calmebex.twipple.tweet.Draft;
import jp.ne.calmebex.twipple.tweet.DraftActivity;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.HttpParameter;
import twitter4j.TwitterException;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Used either through the getInstance singleton, built for the current account, or through the
 * public constructor for a named account; both share the same request and sync methods and the
 * per-object state below.
 */
public class SynchronizationUtil {
    /**
     * Shared object returned by getInstance; switchOAuthAuthorizationInfo sets it back to null so
     * the next getInstance call builds a fresh one for whichever account is current then.
     */
    private static SynchronizationUtil instance = null;
    /**
     * Request header carrying the id of mAccount on every request.
     */
    private static String TWITTER_ID_HEADER_KEY = "X-TWITTER-ID";
    /**
     * Request header carrying the URL built by generateVerifyCredentialsAuthorizationURL, with its
     * OAuth signature in the query string.
     */
    private static String VERIFY_CREDENTIALS_URL_HEADER_KEY = "X-VERIFY-CREDENTIALS-URL";
    /**
     * Header used in both directions: sent when a session id is saved, and read from each
     * successful response to update the saved one.
     */
    private static String SESSION_ID_HEADER_KEY = "X-SESSION-ID";
    /**
     * Milliseconds, so 30 seconds; postRequest uses it as the connect timeout, getRequest as both
     * connect and read timeout.
     */
    private static int CONNECTION_TIMEOUT = 30000;
    /**
     * Server error codes that needTryAgain reports as final: a failed write with one of these
     * codes is not queued, and afterReregister drops a queued row that receives one.
     */
    private static int[] NOT_NEED_TRY_AGAIN = { 21, 32, 33, 41, 102, 10, 13, 14, 22, 23, 31, 42, 103 };
    /**
     * Built lazily by getOAuthAuthorizationInstance or eagerly by the named-account constructor;
     * stays null if that constructor throws.
     */
    private OAuthAuthorization oauth = null;
    /**
     * Session id last returned by the server; null until a response carries one, and reset by
     * clearSessionId and switchOAuthAuthorizationInfo.
     */
    private String sessionId = null;
    /**
     * Optional FilterActivity that receives the indeterminate spinner; when the spinner is hidden
     * its init() is called. While null, every progress call on it does nothing.
     */
    private FilterActivity loadingActivity = null;
    /**
     * Account whose id, tokens and screen name feed the headers, the OAuth signature and the draft
     * and mute lookups; set only in the constructors.
     */
    private AccountBean mAccount;

    /**
     * Singleton path: only reads the current account, leaving oauth null until
     * getOAuthAuthorizationInstance first needs it.
     */
    private SynchronizationUtil(Context context) {
        mAccount = UserInfoManager.getInsrance().getCurrentUserInfo(context);
    }
    
    /**
     * Builds the OAuth authorization at once for the account with the given screen name. Any
     * exception inside the try is printed and leaves oauth null, so the first signing request
     * tries again through createNewOAuthAuthorizationInstance.
     */
    public SynchronizationUtil(Context context, String screenName) {
        // The app-level consumer pair is read and decrypted before the try, so an exception from
        // these two calls is not caught here.
        String consumerKey = TwippleUtils.decrypt(TwitterHelper.getInstance().getConsumerKey(context));
        String consumerSecret = TwippleUtils.decrypt(TwitterHelper.getInstance().getConsumerKeySecret(context));
        ConfigurationBuilder builder = new ConfigurationBuilder();
        UserInfoManager manager = UserInfoManager.getInsrance();
        try {
            mAccount = manager.getUserInfo(context, screenName);
            // The configuration holds the account's own decrypted consumer pair and access token;
            // setOAuthConsumer with the TwitterHelper pair is applied after the configuration is
            // built.
            builder.setOAuthConsumerKey(TwippleUtils.decrypt(mAccount.getConsumerKey()));
            builder.setOAuthConsumerSecret(TwippleUtils.decrypt(mAccount.getConsumerSecretKey()));
            builder.setOAuthAccessToken(mAccount.getToken());
            builder.setOAuthAccessTokenSecret(mAccount.getToken_secret());
            Configuration conf = builder.build();
            oauth = new OAuthAuthorization(conf);
            oauth.setOAuthConsumer(consumerKey, consumerSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the shared object; the account is read only at creation, so after an account
     * change switchOAuthAuthorizationInfo must clear it for getInstance to pick up the new one.
     */
    public static SynchronizationUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SynchronizationUtil(context);
        }
        return instance;
    }

    /**
     * Registers the screen that setProgressVisibleInLoadingActivity drives; the reference is kept
     * until this is called again.
     */
    public void setLoadingActivity(FilterActivity filterActivity) {
        this.loadingActivity = filterActivity;
    }

    /**
     * Each of these helpers reads one endpoint URL from the app's string resources; changing a
     * server address means changing the resource, not this class.
     */
    private static String getAllKeysURL(Context context) {
        return context.getString(R.string.get_all_keys_url);
    }

    private static String getRemoveDraftURL(Context context) {
        return context.getString(R.string.remove_draft_url);
    }

    private static String getRemoveAllDraftsURL(Context context) {
        return context.getString(R.string.remove_all_drafts_url);
    }

    private static String getGetAllDraftsURL(Context context) {
        return context.getString(R.string.get_all_drafts_url);
    }

    private static String getUpdateDraftURL(Context context) {
        return context.getString(R.string.update_draft_url);
    }

    private static String getRemoveAllMuteUsersURL(Context context) {
        return context.getString(R.string.remove_all_mute_users_url);
    }

    /**
     * Returns the remove_mute_users_url resource, used by removeMuteUsers and by the DELETE replay
     * in registerOfflineMuteUser.
     */
    private static String getRemoteMuteUsersURL(Context context) {
        return context.getString(R.string.remove_mute_users_url);
    }

    private static String getGetMuteUsersURL(Context context) {
        return context.getString(R.string.get_mute_users_url);
    }

    private static String getAddMuteUsersURL(Context context) {
        return context.getString(R.string.add_mute_users_url);
    }

    /**
     * Rebuilds oauth from mAccount: the configuration gets the account's decrypted consumer pair
     * and access token, then setOAuthConsumer applies the decrypted app-level pair. Requires
     * mAccount to be set.
     */
    private void createNewOAuthAuthorizationInstance(Context context) {
        String consumerKey = TwippleUtils.decrypt(TwitterHelper.getInstance().getConsumerKey(context));
        String consumerSecret = TwippleUtils.decrypt(TwitterHelper.getInstance().getConsumerKeySecret(context));
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(TwippleUtils.decrypt(mAccount.getConsumerKey()));
        builder.setOAuthConsumerSecret(TwippleUtils.decrypt(mAccount.getConsumerSecretKey()));
        builder.setOAuthAccessToken(mAccount.getToken());
        builder.setOAuthAccessTokenSecret(mAccount.getToken_secret());
        Configuration conf = builder.build();
        oauth = new OAuthAuthorization(conf);
        oauth.setOAuthConsumer(consumerKey, consumerSecret);
    }

    /**
     * Forgets the session id, clears the shared singleton and rebuilds this object's oauth from
     * its existing mAccount; this object keeps its account, while the next getInstance call builds
     * a new object for the account current then.
     */
    public void switchOAuthAuthorizationInfo(Context context) {
        sessionId = null;
        instance = null;
        createNewOAuthAuthorizationInstance(context);
    }

    /**
     * Synchronized so threads signing requests at the same moment build at most one authorization
     * while oauth is still null.
     */
    public synchronized OAuthAuthorization getOAuthAuthorizationInstance(Context context) {
        if (oauth == null) {
            createNewOAuthAuthorizationInstance(context);
        }
        return oauth;
    }

    private String getSessionId() {
        return sessionId;
    }

    private void saveSessionId(String sId) {
        this.sessionId = sId;
    }

    public void clearSessionId() {
        this.sessionId = null;
    }

    /**
     * Produces the verify-credentials URL with the OAuth signature parameters for a GET appended
     * as a query string; postRequest and getRequest put it in a header. Each call signs afresh, so
     * every request carries its own signature.
     */
    public String generateVerifyCredentialsAuthorizationURL(
            Context context) {
        String verifyCredentialsUrl = context.getString(R.string.verify_credentials_url);
        List<HttpParameter> oauthSignatureParams = getOAuthAuthorizationInstance(context)
                .generateOAuthSignatureHttpParams("GET", verifyCredentialsUrl);
        return (verifyCredentialsUrl + "?" + OAuthAuthorization.encodeParameters(oauthSignatureParams));
    }

    // Error codes listed in NOT_NEED_TRY_AGAIN are final; any other failure is queued for a retry.
    private static boolean needTryAgain(int code) {
        // Linear scan of the short list; e.g. code 21 returns false, while 0 (error body without a
        // usable code) and -1 (timeout) are not listed and return true.
        for (int i = 0; i < NOT_NEED_TRY_AGAIN.length; i++) {
            if (NOT_NEED_TRY_AGAIN[i] == code) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps a server error code to a message resource and toasts it on the UI thread. Codes without
     * a case use defaultErrorCode, a string resource id supplied by the caller, such as
     * failed_to_save_draft.
     */
    private static void showErrorMessage(Context context, int code, String api, int defaultErrorCode) {
        boolean otherError = false;
        int msgId;
        // For example code 33 picks message_code_33 and is toasted, while a code with no case,
        // such as 0, falls to the default branch.
        switch (code) {
        case 10:
            msgId = R.string.message_code_10;
            break;
        case 11:
            msgId = R.string.message_code_11;
            break;
        case 12:
            msgId = R.string.message_code_12;
            break;
        case 13:
            msgId = R.string.message_code_13;
            break;
        case 14:
            msgId = R.string.message_code_14;
            break;
        case 15:
            msgId = R.string.message_code_15;
            break;
        case 21:
            msgId = R.string.message_code_21;
            break;
        case 22:
            msgId = R.string.message_code_22;
            break;
        case 23:
            msgId = R.string.message_code_23;
            break;
        case 31:
            msgId = R.string.message_code_31;
            break;
        case 32:
            msgId = R.string.message_code_32;
            break;
        case 33:
            msgId = R.string.message_code_33;
            break;
        case 41:
            msgId = R.string.message_code_41;
            break;
        case 42:
            msgId = R.string.message_code_42;
            break;
        case 101:
            msgId = R.string.message_code_101;
            break;
        case 102:
            msgId = R.string.message_code_102;
            break;
        case 103:
            msgId = R.string.message_code_103;
            break;
        case 201:
            msgId = R.string.message_code_201;
            break;
        case 202:
            msgId = R.string.message_code_202;
            break;
        case 203:
            msgId = R.string.message_code_203;
            break;
        case 204:
            msgId = R.string.message_code_204;
            break;
        case 205:
            msgId = R.string.message_code_205;
            break;
        default:
            msgId = defaultErrorCode;
            otherError = true;
            break;
        }

        if (otherError) {
            // An unknown code coming from the get-mute-users endpoint shows no toast; for any
            // other endpoint the default message is shown.
            if (!getGetMuteUsersURL(context).equals(api)) {
                int errorMsgId = msgId;
                showShortToastOnUiThread(context, errorMsgId);
            }
        }
        else {
            // Code 42 has a message resource but shows no toast.
            if (code != 42) {
                int errorMsgId = msgId;
                showShortToastOnUiThread(context, errorMsgId);
            }
        }
    }

    /**
     * The context must be an Activity, because the toast is posted through runOnUiThread; this
     * lets the helpers be called from doInBackground as well as from the UI thread.
     */
    private static void showShortToastOnUiThread(final Context context, final int msgId) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Same pattern with a literal message and long duration.
     */
    private static void showLongToastOnUiThread(final Context context, final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Same pattern with a literal message and short duration, used for formatted text such as the
     * mute success message.
     */
    private static void showShortToastOnUiThread(final Context context, final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Sends params as a form body by POST and returns a ReturnValue: the response body with code 0
     * on success, null with -1 on a timeout, or null with the code field parsed from the JSON
     * error body. When that body holds no parsable code the code stays 0, which needTryAgain
     * treats as retryable. Does blocking network I/O, so callers run it in doInBackground.
     */
    public ReturnValue postRequest(Context context, String strUrl, String params) {
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        try {
            // Only the connect timeout is set on this connection; no read timeout is configured.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        urlConnection.setDoOutput(true);
        urlConnection.setDoOutput(true);
        try {
            urlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        // Identification headers go on every request: the account id, the signed credentials URL
        // and, when one is saved, the session id.
        urlConnection.addRequestProperty(TWITTER_ID_HEADER_KEY, mAccount.getId());
        urlConnection.addRequestProperty(VERIFY_CREDENTIALS_URL_HEADER_KEY,
                generateVerifyCredentialsAuthorizationURL(context));
        String clientSessionId = getSessionId();
        if (clientSessionId != null) {
            urlConnection.addRequestProperty(SESSION_ID_HEADER_KEY, clientSessionId);
        }
        StringBuilder stringBuilder = new StringBuilder();
        int code;
        String result;
        try {
            // Starts at 0 and only changes on the failure paths below, so a successful result
            // always carries 0.
            code = 0;
            OutputStream os;
            BufferedWriter writer;
            try {
                // Opening the output stream opens the connection, so a connect timeout surfaces
                // here as SocketTimeoutException and is reported as -1.
                os = urlConnection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            } catch (SocketTimeoutException e1) {
                code = -1;
                return new ReturnValue(null, code);
            } catch (IOException e) {
                e.printStackTrace();
                
                // For other I/O failures the server's error body is read and its JSON code field
                // becomes the returned code, e.g. a code of "32" gives 32.
                StringBuilder errorStringBuilder = new StringBuilder();
                BufferedInputStream bf = new BufferedInputStream(urlConnection.getErrorStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(bf));
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        errorStringBuilder.append(line);
                    }
                    try {
                        JSONObject errorObj = new JSONObject(errorStringBuilder.toString());
                        code = Integer.parseInt(errorObj.getString("code"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    bf.close();
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return new ReturnValue(null, code);
            }
            
            try {
                String newParams = null;
                // Every body gets update_date in whole seconds; e.g. params key=k1 at 5999 ms
                // gives key=k1&update_date=5, and null params send update_date=5 alone.
                if (params != null) {
                    newParams = params + "&update_date=" + (System.currentTimeMillis() /1000);
                }
                else {
                    newParams = "update_date=" + System.currentTimeMillis() /1000; 
                }
                MyLog.d("SyncTrace", "PARAM: " + newParams);
                writer.write(newParams);
                writer.flush();
                // Closing the writer and stream finishes the request body before the response is
                // read.
                writer.close();
                os.close();

                // getInputStream below returns the response for a success status and throws
                // IOException for an error status, which sends control to the error-body branch.
                urlConnection.connect();

                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                // A session id in the response replaces the saved one only when it differs; a
                // response without the header keeps the current one.
                String serverSessionId = urlConnection.getHeaderField(SESSION_ID_HEADER_KEY);
                if (serverSessionId != null) {
                    if (!serverSessionId.equals(clientSessionId)) {
                        saveSessionId(serverSessionId);
                    }
                }
                bufferedReader.close();
                is.close();
                
                result = stringBuilder.toString();
            } catch (SocketTimeoutException e) {
                // A timeout while sending the body or reading the response is reported as -1, the
                // same as a connect timeout.
                code = -1;
                return new ReturnValue(null, code);
            } catch (IOException e) {
                e.printStackTrace();
                
                // Same error-body parsing as above: the JSON code field becomes the returned code,
                // otherwise it stays 0.
                StringBuilder errorStringBuilder = new StringBuilder();
                BufferedInputStream bf = new BufferedInputStream(urlConnection.getErrorStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(bf));
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        errorStringBuilder.append(line);
                    }
                    try {
                        JSONObject errorObj = new JSONObject(errorStringBuilder.toString());
                        code = Integer.parseInt(errorObj.getString("code"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    bf.close();
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                
                return new ReturnValue(null, code);
            }
        } finally {
            // Runs on every path, including the early returns inside the try.
            urlConnection.disconnect();
        }
        
        // Reached only on success, with code still 0.
        return new ReturnValue(result, code);
    }

    /**
     * Fetches strUrl by GET with the same identification headers as postRequest and returns the
     * whole body as a string, or null on a timeout or any I/O failure. The server's error code is
     * parsed but not returned, so callers can only tell success from failure.
     */
    public String getRequest(Context context, String strUrl) {
        URL url = null;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        urlConnection.addRequestProperty(TWITTER_ID_HEADER_KEY, mAccount.getId());
        urlConnection.addRequestProperty(VERIFY_CREDENTIALS_URL_HEADER_KEY,
                generateVerifyCredentialsAuthorizationURL(context));
        String clientSessionId = getSessionId();
        if (clientSessionId != null) {
            urlConnection.addRequestProperty(SESSION_ID_HEADER_KEY, clientSessionId);
        }
        
        String result;
        InputStream is = null;
        DataInputStream dis = null;
        boolean dataStreamOpen = false;
        try {
            MyLog.d("SyncTrace", "start GET");
            urlConnection.connect();
            is = new BufferedInputStream(urlConnection.getInputStream());

            // The body is copied into memory in 1 KB chunks; e.g. a 2500-byte response takes reads
            // of 1024, 1024 and 452 bytes before read returns -1.
            byte buffer[] = new byte[1024];
            int read;
            String response = "";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((read = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            response = bytes.toString();
            // Same session handling as postRequest: a differing server session id replaces the
            // saved one.
            String serverSessionId = urlConnection.getHeaderField(SESSION_ID_HEADER_KEY);
            if (serverSessionId != null) {
                if (!serverSessionId.equals(clientSessionId)) {
                    saveSessionId(serverSessionId);
                }
            }
            result = response;
        } catch (SocketTimeoutException e1) {
            // Connecting to or reading from the server timed out.
            MyLog.d("SyncTrace", "GET timeout");
            result = null;
        } catch (IOException e) {
            e.printStackTrace();
            
            // The error body's code field is parsed but its value is not kept; result is null on
            // this path in every case.
            StringBuilder errorStringBuilder = new StringBuilder();
            BufferedInputStream bf = new BufferedInputStream(urlConnection.getErrorStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(bf));
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    errorStringBuilder.append(line);
                }
                try {
                    JSONObject errorObj = new JSONObject(errorStringBuilder.toString());
                    Integer.parseInt(errorObj.getString("code"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                result = null;
                bf.close();
                br.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                result = null;
            }
        } finally {
            // The connection is released and the input stream closed on every path.
            urlConnection.disconnect();
            try {
                if (is != null) {
                    is.close();
                }
                if (dataStreamOpen) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Pulls the server's mute list and makes the local USER filters match it while leaving names
     * with pending offline changes alone, then refreshes a TimelineActivityBase context and hides
     * the FilterActivity spinner.
     */
    public void getMuteUsers(final Context context) {
        Log.d("SynchronizationUtil", "AsyncTask getMuteUsers execute");
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                // Called on the background thread; setProgressVisibleInLoadingActivity posts the
                // change to the UI thread itself.
                setProgressVisibleInLoadingActivity(true);
                return getRequest(context, getGetMuteUsersURL(context));
            }

            @Override
            protected void onPostExecute(String result) {
                MyLog.d("SyncTrace", "getMuteUsers: " + result);
                // A null body means the fetch failed; the local filters stay as they are and only
                // the spinner is hidden.
                if (result == null) {
                    setProgressVisibleInLoadingActivity(false);
                } else {
                    try {
                        // Expected shape: a count plus a users array of objects with name and id.
                        // The loop is driven by count, so count must not exceed the array length
                        // or getJSONObject throws and the sync ends in the catch.
                        JSONObject jsonObj = new JSONObject(result);
                        int count = jsonObj.getInt("count");
                        JSONArray users = jsonObj.getJSONArray("users");
                        ArrayList<String> arrayHiddenUserNames = new ArrayList<String>();
                        ArrayList<String> arrayHiddenUserIds = new ArrayList<String>();
                        for (int i = 0; i < count; i++) {
                            JSONObject user = users.getJSONObject(i);
                            arrayHiddenUserNames.add(user.getString("name"));
                            arrayHiddenUserIds.add(user.getString("id"));
                        }

                        // Screen names with queued offline mute changes for this account; the
                        // server does not reflect them yet, so they are excluded from both passes
                        // below.
                        ArrayList<String> offlineMutedUsers = Dao.getInstance(context)
                                .getOfflineMutedUser(Long.valueOf(UserInfoManager.getInsrance().getCurrentUserInfo(context).getId()));
                        ArrayList<String> mutedUserOnClient = Dao.getInstance(context).getMutedScreenNames();
                        // Deletion pass: a locally muted name that is neither on the server nor
                        // pending offline is removed; e.g. local {a, b, c}, server {a}, pending
                        // {c} deletes only b.
                        for (String clientMutedScreenName : mutedUserOnClient) {
                            if (!arrayHiddenUserNames.contains(clientMutedScreenName)
                                    && !offlineMutedUsers.contains(clientMutedScreenName)) {
                                Dao.getInstance(context)
                                   .deleteFilter(HideCategory.USER, clientMutedScreenName);
                            }
                        }

                        // Insertion pass: each server name not pending offline is written through
                        // insertFilterIgnoreConflic with the server's user id attached.
                        for (int i = 0; i < arrayHiddenUserNames.size(); i++) {
                            if (!offlineMutedUsers.contains(arrayHiddenUserNames.get(i))) {
                                FilterBean bean = new FilterBean(HideCategory.USER,
                                                                 arrayHiddenUserNames.get(i),
                                                                 true,
                                                                 false,
                                                                 true,
                                                                 true,
                                                                 true);
                                bean.setHiddenUserId(Long.valueOf(arrayHiddenUserIds.get(i)));
                                Dao.getInstance(context)
                                   .insertFilterIgnoreConflic(bean);
                            }
                        }
                        
                        // Only a timeline screen is asked to re-query its cursor after the filter
                        // table changes.
                        if (context instanceof TimelineActivityBase) {
                            ((TimelineActivityBase) context).updateCursor();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally hides the spinner even when the JSON is malformed, and
                        // hiding it also calls init() on the FilterActivity.
                        setProgressVisibleInLoadingActivity(false);
                    }
                }
            }
        };

        // executeOnExecutor exists only from API 11; there, the thread-pool executor lets this
        // task run alongside other AsyncTasks instead of waiting in the default serial queue.
        // Later tasks in this class start the same way.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Same reconciliation as getMuteUsers for a FilterActivity caller, except that server ids are
     * not stored, no spinner is used, and every server name is inserted even when an offline
     * change for it is pending.
     */
    public void getMuteUsersOnFilterActivity(final FilterActivity context) {
        Log.d("SynchronizationUtil", "AsyncTask getMuteUsersOnFilterActivity execute");
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return getRequest(context, getGetMuteUsersURL(context));
            }

            @Override
            protected void onPostExecute(String result) {
                MyLog.d("SyncTrace", "getMuteUsers: " + result);
                // A failed fetch leaves the local list and the screen untouched.
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int count = jsonObj.getInt("count");
                        JSONArray users = jsonObj.getJSONArray("users");
                        ArrayList<String> arrayHiddenUsers = new ArrayList<String>();
                        for (int i = 0; i < count; i++) {
                            JSONObject user = users.getJSONObject(i);
                            arrayHiddenUsers.add(user.getString("name"));
                        }
                        
                        ArrayList<String> offlineMutedUsers = Dao.getInstance(context)
                                .getOfflineMutedUser(Long.valueOf(UserInfoManager.getInsrance().getCurrentUserInfo(context).getId()));
                        ArrayList<String> mutedUserOnClient = Dao.getInstance(context).getMutedScreenNames();
                        for (String clientMutedScreenName : mutedUserOnClient) {
                            if (!arrayHiddenUsers.contains(clientMutedScreenName)
                                    && !offlineMutedUsers.contains(clientMutedScreenName)) {
                                Dao.getInstance(context)
                                   .deleteFilter(HideCategory.USER, clientMutedScreenName);
                            }
                        }
                        
                        // Unlike getMuteUsers, names with pending offline changes are inserted
                        // too; only the deletion pass skips them.
                        for (String userScreenName : arrayHiddenUsers) {
                            FilterBean bean = new FilterBean(HideCategory.USER,
                                    userScreenName,
                                    true,
                                    false,
                                    true,
                                    true,
                                    true);
                            Dao.getInstance(context).insertFilterIgnoreConflic(bean);
                        }
                        // The screen reloads only after a successful parse.
                        context.init();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Routes a progress change to the kind of screen the context is: a timeline's progress bar, a
     * profile's content fragment, or otherwise the registered FilterActivity spinner. In that last
     * branch only VISIBLE and GONE have an effect; INVISIBLE is ignored.
     */
    private void setProgressVisibility(final Context context, final int visibility) {
        if (context instanceof TimelineActivityBase) {
            ((TimelineActivityBase) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((TimelineActivityBase) context).setProgressBarVisibility(visibility);
                }
            });
        } else if (context instanceof ProfileActivity) {
            ((ProfileActivity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((ProfileActivity) context).getContentFragment().setProgressBarVisibility(visibility);
                }
            });
        } else {
            if (visibility == View.VISIBLE) {
                setProgressVisibleInLoadingActivity(true);
            } else if (visibility == View.GONE) {
                setProgressVisibleInLoadingActivity(false);
            }
        }
    }

    /**
     * Does nothing when no FilterActivity is registered. Hiding also calls init(), so each
     * operation that hides the spinner reloads that screen.
     */
    private void setProgressVisibleInLoadingActivity(final boolean visible) {
        if (loadingActivity != null) {
            loadingActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadingActivity.setProgressBarIndeterminateVisibility(visible);
                    if (!visible) {
                        loadingActivity.init();
                    }
                }
            });
        }
    }
    
    /**
     * If a USER filter already exists for userId under a different screen name, that row is
     * deleted before the new name is added; the same name or no row leaves everything as it is.
     */
    private void findAndDeleteSameUserFilter(Context context, String userId, String screenName) {
        String currentFilterUserScreenName = Dao.getInstance(context).getFilterUserScreenName(userId);
        
        if (currentFilterUserScreenName != null) {
            if (!screenName.equals(currentFilterUserScreenName)) {
                Dao.getInstance(context).deleteFilter(HideCategory.USER, currentFilterUserScreenName);
            }
        }
    }

    /**
     * Mutes screenName on the server and, once a request has been sent, stores userFilterBean
     * locally whatever the server answered; a failure with a retryable code is queued as an
     * offline ADD. When both userId and screenName are given they are used as is, otherwise the id
     * is looked up locally and then through the Twitter API.
     */
    public void addMuteUsers(final Context context, final String screenName, final String userId, final FilterBean userFilterBean) {
        Log.d("SynchronizationUtil", "AsyncTask addMuteUsers execute");
        AsyncTask<String, Void, ReturnValue> task = new AsyncTask<String, Void, ReturnValue>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes fields written in
            // the background step visible to onPostExecute.
            String hiddenUserId = null;

            @Override
            protected void onPreExecute() {
                setProgressVisibility(context, View.VISIBLE);
            }

            @Override
            protected ReturnValue doInBackground(String... params) {
                ReturnValue value = null;

                // Muting the signed-in account itself is refused with the message_code_32 text and
                // no request, so value stays null.
                if (!UserInfoManager.getInsrance().getCurrentUserInfo(context).getScreenName().equals(screenName)) {
                    if (userId != null && screenName != null) {
                        hiddenUserId = userId;
                        // Body format is user=<id>-<screenName>, e.g. user=12345-alice.
                        String parameter = "user=" + userId + "-" + screenName;
                        value = postRequest(context, getAddMuteUsersURL(context), parameter);
                    } else {
                        // Id lookup: cached user row first, then a showUser call; any
                        // TwitterException, network errors included, leaves the id null.
                        UserBean hiddenUser = Dao.getInstance(context).getUserInfo(screenName);
                        if (hiddenUser != null) {
                            hiddenUserId = String.valueOf(hiddenUser.getId());
                        } else {
                            try {
                                long id = TwitterHelper.getInstance().getTwitter(context).showUser(screenName).getId();
                                hiddenUserId = String.valueOf(id);
                            } catch (TwitterException e) {
                                hiddenUserId = null;
                            }
                        }
                        
                        if (hiddenUserId != null) {
                            // Only this lookup path removes a same-id filter stored under another
                            // name; the path with a caller-supplied userId skips it.
                            findAndDeleteSameUserFilter(context, hiddenUserId, screenName);
                            String parameter = "user=" + hiddenUserId + "-" + screenName;
                            value = postRequest(context, getAddMuteUsersURL(context), parameter);
                        } else {
                            // Without an id no request is sent, so onPostExecute makes no local
                            // change.
                            showShortToastOnUiThread(context, R.string.screen_name_invalid);
                        }
                    }
                } else {
                    showShortToastOnUiThread(context, R.string.message_code_32);
                }

                return value;
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                if (result != null) {
                    MyLog.d("SyncTrace", "addMuteUsers: " + result.getJson());
                }
                // result is non-null only when a request was sent, and every such path set
                // hiddenUserId, so Long.valueOf receives a value here.
                if (result != null) {
                    userFilterBean.setHiddenUserId(Long.valueOf(hiddenUserId));
                    // The local filter is written before the server result is examined, so the
                    // mute applies on this device even when the server call failed.
                    Dao.getInstance(context).insertFilter(userFilterBean);
                    
                    if (context instanceof TimelineActivityBase) {
                        ((TimelineActivityBase ) context).updateCursor();
                    }
                    
                    // Null JSON means the POST failed: the code decides whether the change is
                    // queued, and showErrorMessage then reports it.
                    if (result.getJson() == null) {
                        if (needTryAgain(result.getCode())) {
                            // Queued row: type OFFLINE_MUTE_USER, action ADD, text the screen name
                            // and id the resolved user id, replayed later by
                            // registerOfflineMuteUser.
                            OfflineDataBean offlineData = new OfflineDataBean(0,
                                                                              Long.valueOf(UserInfoManager.getInsrance()
                                                                                                          .getCurrentUserInfo(context)
                                                                                                          .getId()),
                                                                              OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER,
                                                                              screenName,
                                                                              OfflineAction.ADD,
                                                                              hiddenUserId);
                            Dao.getInstance(context).insertOrUpdateOfflineMutedUser(offlineData);
                        }

                        showErrorMessage(context,
                                         result.getCode(),
                                         getAddMuteUsersURL(context),
                                         R.string.failed_to_save_user_list);
                    } else {
                        // The success toast is only shown on timeline and profile screens.
                        if (context instanceof TimelineActivityBase || context instanceof ProfileActivity) {
                            String successMessage = String.format(context.getString(R.string.filter_setting_toast_message),
                                                                  screenName);
                            showShortToastOnUiThread(context, successMessage);
                        }
                    }
                }

                // Runs for every outcome, a null result included, so the indicator shown in
                // onPreExecute is cleared.
                setProgressVisibility(context, View.GONE);
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Replays queued mute-user changes for the current account, one POST per row in the order Dao
     * returns them. Without a network connection nothing is sent and the queue is kept for a later
     * call. Each row's outcome goes through afterReregister, which decides whether the row is
     * removed.
     */
    public void registerOfflineMuteUser(final Context context) {
        Log.d("SynchronizationUtil", "AsyncTask registerOfflineMuteUser execute");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                MyLog.d("SyncTrace", "START RE-REGISTER");
                if (!TwippleUtils.isNetworkConnected(context)) {
                    MyLog.d("SyncTrace", "no network, cancel re-register");
                } else {
                    MyLog.d("SyncTrace", "have internet, start re-register");
                    ArrayList<OfflineDataBean> offlineMuteUsers = Dao.getInstance(context)
                                                                     .getOfflineData(Long.valueOf(UserInfoManager.getInsrance()
                                                                                                                 .getCurrentUserInfo(context)
                                                                                                                 .getId()),
                                                                                     OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER);
                    for (OfflineDataBean offlineMutedUser : offlineMuteUsers) {
                        MyLog.d("SyncTrace",
                                "RE-REGISTER:" + offlineMutedUser.getText() + ":" + offlineMutedUser.getAction());

                        String parameter = null;
                        ReturnValue returnValue = null;
                        
                        // Rows queued with a user id are sent straight away using the id resolved
                        // when the change was first attempted.
                        if (offlineMutedUser.getId() != null) {
                            parameter = "user=" + offlineMutedUser.getId() + "-" + offlineMutedUser.getText();
                            if (offlineMutedUser.getAction() == OfflineDataBean.OfflineAction.ADD) {
                                returnValue = postRequest(context, getAddMuteUsersURL(context), parameter);
                            }
                            else if (offlineMutedUser.getAction() == OfflineDataBean.OfflineAction.DELETE) {
                                returnValue = postRequest(context, getRemoteMuteUsersURL(context), parameter);
                            }
                            // An action other than ADD or DELETE leaves returnValue null, and
                            // afterReregister then keeps the row.
                            afterReregister(context, returnValue, offlineMutedUser);
                        }
                        else {
                            // Rows without an id need it resolved now, from the cached user row or
                            // the Twitter API.
                            UserBean hiddenUser = Dao.getInstance(context).getUserInfo(offlineMutedUser.getText());
                            String hiddenUserId = null;
                            if (hiddenUser != null) {
                                hiddenUserId = String.valueOf(hiddenUser.getId());
                            }
                            else {
                                try {
                                    long id = TwitterHelper.getInstance().getTwitter(context).showUser(offlineMutedUser.getText()).getId();
                                    hiddenUserId = String.valueOf(id);
                                } catch (TwitterException e) {
                                    // Network problems and rate limits skip this row and keep it
                                    // queued for the next replay; other Twitter errors fall
                                    // through with a null id.
                                    if (e.isCausedByNetworkIssue() || e.exceededRateLimitation()) {
                                        continue;
                                    }
                                }
                            }
                            
                            // With no id no request can be built, so both the local USER filter
                            // and the queued row are dropped.
                            if (hiddenUserId == null) {
                                Dao.getInstance(context).deleteFilter(HideCategory.USER, offlineMutedUser.getText());
                                Dao.getInstance(context).deleteOfflineData(offlineMutedUser.get_id());
                            }
                            else {
                                parameter = "user=" + hiddenUserId + "-" + offlineMutedUser.getText();
                                if (offlineMutedUser.getAction() == OfflineDataBean.OfflineAction.ADD) {
                                    returnValue = postRequest(context, getAddMuteUsersURL(context), parameter);
                                }
                                else if (offlineMutedUser.getAction() == OfflineDataBean.OfflineAction.DELETE) {
                                    returnValue = postRequest(context, getRemoteMuteUsersURL(context), parameter);
                                }
                                afterReregister(context, returnValue, offlineMutedUser);
                            }
                        }
                    }
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Replays queued draft changes for the current account. Each row's text is the original
     * request body: DELETE rows go to the remove-draft endpoint and all other actions to the
     * update endpoint. A successful non-delete stores the server's key on the local draft, then
     * the draft screen reloads and afterReregister settles the row.
     */
    public void registerOfflineDrafts(final Context context) {
        Log.d("SynchronizationUtil", "AsyncTask registerOfflineDrafts execute");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                if (!TwippleUtils.isNetworkConnected(context)) {
                    MyLog.d("SyncTrace", "no network, cancel re-register DRAFT");
                } else {
                    ArrayList<OfflineDataBean> offlineDrafts = Dao.getInstance(context)
                                                                  .getOfflineData(Long.valueOf(UserInfoManager.getInsrance()
                                                                                                              .getCurrentUserInfo(context)
                                                                                                              .getId()),
                                                                                  OfflineDataBean.OfflineDataType.OFFLINE_DRAFT);
                    for (OfflineDataBean offlineDraft : offlineDrafts) {
                        MyLog.d("SyncTrace", offlineDraft.getAction() + ":" + offlineDraft.getText());
                        ReturnValue returnValue;
                        if (offlineDraft.getAction() == OfflineAction.DELETE) {
                            returnValue = postRequest(context, getRemoveDraftURL(context), offlineDraft.getText());
                        } else {
                            returnValue = postRequest(context, getUpdateDraftURL(context), offlineDraft.getText());
                        }
                        
                        // Only add and update responses are read for a key; e.g. a response with
                        // key k9 for a row whose id is 7 gives draft 7 the key k9.
                        if (returnValue.getJson() != null && offlineDraft.getAction() != OfflineAction.DELETE) {
                            try {
                                String draftKey = new JSONObject(returnValue.getJson())
                                        .getString("key");
                                // The row's id field holds the local draft id as a string, as
                                // written by updateDraft.
                                Dao.getInstance(context).updateDraftKey(Long.valueOf(offlineDraft.getId()), draftKey);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // The reload is posted to the UI thread after each row, since this loop
                        // runs in the background.
                        if (context instanceof DraftActivity) {
                            ((Activity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ((DraftActivity) context).reload();
                                }
                            });
                        }
                        
                        afterReregister(context, returnValue, offlineDraft);
                    }
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Settles one replayed row: success or a final error code removes it from the queue, while a
     * retryable code or a null value (no request sent) keeps it. E.g. code -1 from a timeout keeps
     * the row and code 21 deletes it.
     */
    private void afterReregister(Context context, ReturnValue value, OfflineDataBean offlineData) {
        if (value != null) {
            MyLog.d("SyncTrace", "after re-register: " + value.getJson());
            if (value.getJson() != null) {
                Dao.getInstance(context).deleteOfflineData(offlineData.get_id());
            } else {
                if (!needTryAgain(value.getCode())) {
                    Dao.getInstance(context).deleteOfflineData(offlineData.get_id());
                }
            }
        }
    }
    
    /**
     * Resolves a screen name to a user id string, from the cached user row first and otherwise
     * through showUser; returns null when the API call throws. The second case is a network call,
     * so this must run off the UI thread.
     */
    private String getTwitterId(Context context, String screenName) {
        UserBean user = Dao.getInstance(context).getUserInfo(screenName);
        String twitterId = null;
        if (user == null) {
            try {
                long id = TwitterHelper.getInstance().getTwitter(context).showUser(screenName).getId();
                twitterId = String.valueOf(id);
            } catch (TwitterException e) {
            }
        }
        else {
            twitterId = String.valueOf(user.getId());
        }
        return twitterId;
    }

    /**
     * Unmutes a screen name on the server and removes its local USER filter whenever a request was
     * sent, queueing an offline DELETE when the failure code is retryable. If the id cannot be
     * resolved no request is made, the filter stays and an invalid-name toast is shown.
     */
    public void removeMuteUsers(final Context context, final String hiddenUserScreenName) {
        Log.d("SynchronizationUtil", "AsyncTask removeMuteUsers execute");
        AsyncTask<Void, Void, ReturnValue> task = new AsyncTask<Void, Void, ReturnValue>() {
            String hiddenUserId = null;

            @Override
            protected ReturnValue doInBackground(Void... params) {
                String parameter = null;
                ReturnValue value = null;

                // Shown from the background thread; setProgressVisibleInLoadingActivity posts to
                // the UI thread.
                setProgressVisibleInLoadingActivity(true);

                try {
                    UserBean hiddenUser = Dao.getInstance(context).getUserInfo(hiddenUserScreenName);
                    if (hiddenUser != null) {
                        hiddenUserId = String.valueOf(hiddenUser.getId());
                    } else {
                        // showUser runs here in doInBackground; a TwitterException for any reason
                        // leaves the id null.
                        long id = TwitterHelper.getInstance().getTwitter(context).showUser(hiddenUserScreenName).getId();
                        hiddenUserId = String.valueOf(id);
                    }
                } catch (TwitterException e) {
                    hiddenUserId = null;
                    e.printStackTrace();
                }
                
                if (hiddenUserId != null) {
                    parameter = "user=" + hiddenUserId + "-" + hiddenUserScreenName;
                    value = postRequest(context, getRemoteMuteUsersURL(context), parameter);
                }
                else {
                    MyLog.d("SyncTrace", "removeMuteUsers: ERROR PARAM");
                }
                
                return value;
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                if (result != null) {
                    MyLog.d("SyncTrace", "removeMuteUsers: " + result.getJson());
                }
                if (result != null) {
                    // Local removal comes before the server result is checked, so the user is
                    // unmuted on this device even if the server still lists them.
                    Dao.getInstance(context).deleteFilter(HideCategory.USER, hiddenUserScreenName);
                    // Hiding the spinner also reloads the FilterActivity through init(), after the
                    // local delete above.
                    setProgressVisibleInLoadingActivity(false);

                    if (result.getJson() == null) {
                        if (needTryAgain(result.getCode())) {
                            // Queued as DELETE with the resolved id so registerOfflineMuteUser can
                            // send it without another lookup.
                            OfflineDataBean offlineData = new OfflineDataBean(0,
                                                                              Long.valueOf(UserInfoManager.getInsrance()
                                                                                                          .getCurrentUserInfo(context)
                                                                                                          .getId()),
                                                                              OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER,
                                                                              hiddenUserScreenName,
                                                                              OfflineAction.DELETE,
                                                                              hiddenUserId);
                            Dao.getInstance(context).insertOrUpdateOfflineMutedUser(offlineData);
                        }

                        showErrorMessage(context,
                                         result.getCode(),
                                         getRemoteMuteUsersURL(context),
                                         R.string.failed_to_save_user_list);
                    }
                } else {
                    // The id was unknown and no request was made, so the filter is kept and the
                    // toast explains why.
                    setProgressVisibleInLoadingActivity(false);
                    SynchronizationUtil.showShortToastOnUiThread(context, R.string.screen_name_invalid);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Renames a muted user from oldScreenName to newScreenName with new flags: adds the new name
     * on the server, updates the local filter row, then starts removeMuteUsers for the old name as
     * a separate task. If the add fails with a retryable code, an ADD for the new name and, when
     * the old id is known, a DELETE for the old name are queued.
     */
    public void editMuteUser(final Context context,
                             final String oldScreenName,
                             final String newScreenName,
                             final boolean home,
                             final boolean mention,
                             final boolean list,
                             final boolean search) {
        Log.d("SynchronizationUtil", "AsyncTask editMuteUser execute");
        AsyncTask<Void, Void, ReturnValue> task = new AsyncTask<Void, Void, ReturnValue>() {
            String hiddenUserId = null;
            // Resolved only when the add failed with a retryable code, for the queued DELETE;
            // looked up in the background because getTwitterId may call the network.
            String oldUserId = null;

            @Override
            protected ReturnValue doInBackground(Void... arg0) {
                String parameter = null;
                ReturnValue value = null;

                setProgressVisibleInLoadingActivity(true);

                UserBean hiddenUser = Dao.getInstance(context).getUserInfo(newScreenName);
                if (hiddenUser != null) {
                    hiddenUserId = String.valueOf(hiddenUser.getId());
                } else {
                    try {
                        long id = TwitterHelper.getInstance().getTwitter(context).showUser(newScreenName).getId();
                        hiddenUserId = String.valueOf(id);
                    } catch (TwitterException e) {
                        hiddenUserId = null;
                    }
                }

                if (hiddenUserId != null) {
                    parameter = "user=" + hiddenUserId + "-" + newScreenName;
                    value = postRequest(context, getAddMuteUsersURL(context), parameter);
                    // postRequest returns a ReturnValue on every path that completes, so value is
                    // not null here.
                    if (value.getJson() == null && needTryAgain(value.getCode())) {
                        oldUserId = getTwitterId(context, oldScreenName);
                    }
                } else {
                    // An unresolvable new name skips the request; onPostExecute then changes
                    // nothing locally and only hides the spinner.
                    SynchronizationUtil.showShortToastOnUiThread(context, R.string.screen_name_invalid);
                }

                return value;
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                if (result != null) {
                    if (result.getJson() != null) {
                        MyLog.d("SyncTrace", "editMuteUser.addMuteUsers: " + result.getJson());
                    }

                    // The local row gets the new name and flags before the old name is removed
                    // from the server.
                    Dao.getInstance(context).updateFilter(HideCategory.USER,
                                                          oldScreenName,
                                                          newScreenName,
                                                          home,
                                                          mention,
                                                          list,
                                                          search);

                    // removeMuteUsers starts its own task for the old name, which resolves the id,
                    // sends the remove request and queues its own DELETE on failure; this task
                    // does not wait for it.
                    removeMuteUsers(context, oldScreenName);
                    if (result.getJson() == null) {
                        if (needTryAgain(result.getCode())) {
                            // Both queued rows belong to the account id from TwitterHelper and use
                            // the id resolved for the new name.
                            OfflineDataBean newMutedUser = new OfflineDataBean(0,
                                                                               TwitterHelper.getInstance().getId(context),
                                                                               OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER,
                                                                               newScreenName,
                                                                               OfflineAction.ADD,
                                                                               hiddenUserId);
                            Dao.getInstance(context).insertOrUpdateOfflineMutedUser(newMutedUser);

                            String oldMutedUserId = oldUserId;
                            // Without an old id only the ADD is queued, and removing the old name
                            // relies on the removeMuteUsers task started above.
                            if (oldMutedUserId != null) {
                                OfflineDataBean oldMutedUser = new OfflineDataBean(0,
                                                                                   TwitterHelper.getInstance().getId(context),
                                                                                   OfflineDataBean.OfflineDataType.OFFLINE_MUTE_USER,
                                                                                   oldScreenName,
                                                                                   OfflineAction.DELETE,
                                                                                   oldMutedUserId);
                                Dao.getInstance(context).insertOrUpdateOfflineMutedUser(oldMutedUser);
                            }
                        }
                    }
                }
                // Hides the spinner for every outcome, which also reloads the FilterActivity
                // through init().
                setProgressVisibleInLoadingActivity(false);
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public void removeAllMuteUsers(Context context) {
    }

    /**
     * Sends a draft by POST with the caller-built body params. On success the returned key is
     * stored on the draft and saved locally; on failure the draft is still saved locally and, for
     * a retryable code, the same body is queued as an offline ADD (new draft) or UPDATE (existing
     * id).
     */
    public void updateDraft(final Context context, final Draft draft, final String params) {
        Log.d("SynchronizationUtil", "AsyncTask updateDraft execute");
        AsyncTask<String, Void, ReturnValue> task = new AsyncTask<String, Void, ReturnValue>() {
            @Override
            protected ReturnValue doInBackground(String... params) {
                 // params[0] is the body passed to execute below, the same string as the method's
                 // params argument.
                 return postRequest(context, getUpdateDraftURL(context), params[0]);
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                if (result != null) {
                    MyLog.d("SyncTrace", "updateDraft: " + result.getJson());
                }
                
                // Seconds, matching the update_date that postRequest appends; e.g. 5999 ms gives
                // 5.
                long time = System.currentTimeMillis() /1000;
                draft.setLastUpdate(time);
                
                if (result.getJson() == null) {
                    long draftId;
                    OfflineDataBean.OfflineAction action;
                    // A draft id of 0 means there is no local row yet, so the return value of
                    // insertOrUpdateDraft supplies the new row id for the queue row.
                    if (draft.getId() != 0) {
                        draftId = draft.getId();
                        action = OfflineAction.UPDATE;
                        Dao.getInstance(context).insertOrUpdateDraft(context, draft);
                    }
                    else {
                        action = OfflineAction.ADD;
                        draftId = Dao.getInstance(context).insertOrUpdateDraft(context, draft);
                    }
                    
                    if (needTryAgain(result.getCode())) {
                        // The queue row keeps the request body as text and the local draft id as
                        // its id, which registerOfflineDrafts uses to attach the key once a replay
                        // succeeds.
                        OfflineDataBean offlineDraft = new OfflineDataBean(0,
                                                                           Long.valueOf(UserInfoManager.getInsrance()
                                                                                                       .getCurrentUserInfo(context)
                                                                                                       .getId()),
                                                                           OfflineDataBean.OfflineDataType.OFFLINE_DRAFT,
                                                                           params,
                                                                           action,
                                                                           String.valueOf(draftId));
                        Dao.getInstance(context).insertOrUpdateOfflineDraft(offlineDraft);
                    }
                    
                    showErrorMessage(context, result.getCode(), getUpdateDraftURL(context), R.string.failed_to_save_draft);
                }
                else {
                    String draftKey;
                    try {
                        // The key from the response is saved on the local draft, where removeDraft
                        // later reads it to build key=<key>.
                        draftKey = new JSONObject(result.getJson()).getString("key");
                        if (draftKey != null) {
                            draft.setKey(draftKey);
                            Dao.getInstance(context).insertOrUpdateDraft(context, draft);
                            showShortToastOnUiThread(context, R.string.save_draft_success);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            // The body is passed as the task's argument and read back as params[0] in
            // doInBackground.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { params });
        } else {
            task.execute(new String[] { params });
        }
    }

    /**
     * Uploads every locally muted screen name except the account's own in a single add-mute
     * request. Names whose id cannot be resolved are left out, and the response is only logged, so
     * nothing is queued on failure.
     */
    public void registerOfflineMutedUsersWhenVersionUp(final Context context) {
        Log.d("SynchronizationUtil", "AsyncTask registerOfflineMutedUsersWhenVersionUp execute");
        AsyncTask<Void, Void, ReturnValue> task = new AsyncTask<Void, Void, ReturnValue> () {

            @Override
            protected ReturnValue doInBackground(Void... params) {
                ReturnValue result = null;
                ArrayList<String> offlineMutedUsers = Dao.getInstance(context).getMutedScreenNames();
                // Removes the first occurrence of the account's own screen name before the list is
                // sent.
                offlineMutedUsers.remove(mAccount.getScreenName());
                // An empty list sends nothing and returns null.
                if (offlineMutedUsers.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("user=");
                    String prefix = "";
                    // Entries are joined with commas after one user= prefix; e.g. alice with id 1
                    // and bob with id 2 give user=1-alice,2-bob. A failed lookup for bob gives
                    // user=1-alice, and if every lookup fails the body is just user=.
                    for (String mutedUserScreenName : offlineMutedUsers) {
                        try {
                            UserBean hiddenUser = Dao.getInstance(context).getUserInfo(mutedUserScreenName);
                            long hiddenUserId;
                            if (hiddenUser != null) {
                                hiddenUserId = hiddenUser.getId();
                            }
                            else {
                                hiddenUserId = TwitterHelper.getInstance()
                                                            .getTwitter(context)
                                                            .showUser(mutedUserScreenName)
                                                            .getId();
                            }
                            builder.append(prefix + String.valueOf(hiddenUserId) + "-" + mutedUserScreenName);
                            prefix = ",";
                        } catch (TwitterException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    result = postRequest(context, getAddMuteUsersURL(context), builder.toString());
                }
                
                return result;
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                if (result != null) {
                    MyLog.d("SyncTrace", "registerOfflineMutedUsers: " + result);
                }
            }
        };
        

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Two-step draft sync for the current account: fetches all server drafts and inserts or
     * updates them locally by key, skipping keys with a queued offline delete, then fetches the
     * server key list and deletes local drafts whose key is missing from it. A loading dialog is
     * shown on DraftActivity or TweetPostActivity around the work. If the first fetch fails,
     * neither step runs.
     */
    public void getAllDrafts(final Context context) {
        Log.d("SynchronizationUtil", "AsyncTask getAllDrafts execute");
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (context instanceof DraftActivity) {
                    ((DraftActivity) context).sendMessageShowLoadingProgressDialog();
                }
                else if (context instanceof TweetPostActivity) {
                    ((TweetPostActivity) context).sendMessageShowLoadingProgressDialog();
                }
            }
            
            @Override
            protected Void doInBackground(String... params) {
                String result = getRequest(context, getGetAllDraftsURL(context));
                if (result != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        int count = jsonObj.getInt("count");
                        if (count > 0) {
                            // values is an object keyed by draft key, each entry holding value
                            // (the text) and update_date (seconds, as a string); the key becomes
                            // the local draft's key.
                            JSONObject draftJsonObjs = jsonObj.getJSONObject("values");
                            Iterator<?> keys = draftJsonObjs.keys();
                            ArrayList<Draft> arrayDrafts = new ArrayList<Draft>();
                            while(keys.hasNext()) {
                                String key = (String) keys.next();
                                JSONObject draftJsonObj = draftJsonObjs.getJSONObject(key);
                                String draftText = draftJsonObj.getString("value");
                                long lastUpdate = Long.valueOf(draftJsonObj.getString("update_date"));
                                // Server drafts are rebuilt as DRAFT_TWEET drafts for the current
                                // screen name carrying the server key, with the remaining fields
                                // empty.
                                Draft draftObj = new Draft(draftText,
                                                           UserInfoManager.getInsrance().getCurrentUserInfo(context).getScreenName(),
                                                           Draft.DraftType.DRAFT_TWEET,
                                                           null,
                                                           0L,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           null,
                                                           false,
                                                           true,
                                                           key);
                                draftObj.setLastUpdate(lastUpdate);
                                arrayDrafts.add(draftObj);
                            }
                            
                            // Keys with a queued offline delete are skipped so a draft deleted
                            // while offline is not restored from the server.
                            ArrayList<String> offlineDrafts = Dao.getInstance(context).getOfflineDeletedDrafts(TwitterHelper.getInstance()
                                                                                                      .getId(context));
                            
                            for (Draft draft : arrayDrafts) {
                                if (!offlineDrafts.contains(draft.getKey())) {
                                    Dao.getInstance(context).insertOrUpdateDraftByKey(context, draft);
                                }
                            }
                        }
                        
                        ArrayList<String> arrServerKeys = null;
                        // Second request, for the server's key list, used only by the deletion
                        // pass below.
                        String resultKeys = getRequest(context, getAllKeysURL(context));
                        MyLog.d("SyncTrace", "getAllKeys: " + resultKeys);
                        
                        if (resultKeys != null) {
                            arrServerKeys = new ArrayList<String>();
                            JSONObject jsonObjKeys;
                            try {
                                jsonObjKeys = new JSONObject(resultKeys);
                                int countKeys = jsonObjKeys.getInt("count");
                                if (countKeys == 0) {
                                    arrServerKeys = new ArrayList<String>();
                                }
                                // keys is an array of objects with a name field; e.g. count 2 with
                                // names k1 and k2 gives the list [k1, k2].
                                JSONArray arrKeys = jsonObjKeys.getJSONArray("keys");
                                for (int i = 0; i < countKeys; i++) {
                                    JSONObject keyObj = arrKeys.getJSONObject(i);
                                    arrServerKeys.add(keyObj.getString("name"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed key response sets the list to null, which skips the
                                // deletion pass instead of treating every local draft as gone.
                                arrServerKeys = null;
                            }
                        }
 
                        // Local keys for the account's screen name; each one absent from the
                        // server list is deleted, e.g. local {k1, k3} and server {k1, k2} deletes
                        // k3.
                        ArrayList<String> arrClientKeys = Dao.getInstance(context)
                                .getDraftKeys(mAccount.getScreenName());
                        
                        if (arrServerKeys != null) {
                            for (String clientDraftKey : arrClientKeys) {
                                if (!arrServerKeys.contains(clientDraftKey)) {
                                    Dao.getInstance(context).deleteDraftByKey(clientDraftKey);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Reload and dialog dismissal run in onPostExecute whether or not the sync
                // succeeded.
                if (context instanceof DraftActivity) {
                    ((DraftActivity) context).reload();
                }
                
                if (context instanceof DraftActivity) {
                    ((DraftActivity) context).sendMessageDismissLoadingProgressDialog();
                }
                else if (context instanceof TweetPostActivity) {
                    ((TweetPostActivity) context).updateDraftButton();
                    ((TweetPostActivity) context).sendMessageDismissLoadingProgressDialog();
                }
            }
        };
        
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    
    /**
     * Asks the server to delete all drafts, then deletes the local drafts for the current screen
     * name in either case. On failure each local key is queued as an offline DELETE without
     * consulting needTryAgain, so every key is retried later.
     */
    public void removeAllDrafts(final Context context) {
        Log.d("SynchronizationUtil", "AsyncTask removeAllDrafts execute");
        AsyncTask<Void, Void, ReturnValue> task = new AsyncTask<Void, Void, ReturnValue>() {
            @Override
            protected ReturnValue doInBackground(Void... params) {
                // With null params the body is only update_date.
                return postRequest(context, getRemoveAllDraftsURL(context), null);
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                // postRequest returns a ReturnValue on every path that completes, so result is not
                // checked for null here.
                MyLog.d("SyncTrace", "deleteAllDrafts: " + result.getJson());
                if (result.getJson() == null) {
                    // Keys are read before deleteDraft below removes the rows, giving one
                    // key=<key> queue row per local draft.
                    ArrayList<String> draftKeys = Dao.getInstance(context).getDraftKeys(TwitterHelper.getInstance().getScreenName(context));
                    for (String draftKey : draftKeys) {
                        OfflineDataBean offlineDraft = new OfflineDataBean(0,
                                                                           TwitterHelper.getInstance().getId(context),
                                                                           OfflineDataBean.OfflineDataType.OFFLINE_DRAFT,
                                                                           "key=" + draftKey,
                                                                           OfflineAction.DELETE,
                                                                           null);
                        Dao.getInstance(context).insertOrUpdateOfflineDraft(offlineDraft);
                    }
                    showShortToastOnUiThread(context, R.string.failed_to_save_draft);
                }
                else {
                    showShortToastOnUiThread(context, R.string.delete_draft_success);
                }
                Dao.getInstance(context).deleteDraft(TwitterHelper.getInstance().getScreenName(context));
                if (context instanceof DraftActivity) {
                    ((DraftActivity) context).reload();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Deletes one draft by local id: its key is looked up and sent to the server, and the local
     * row is removed whatever the server answered, with a retryable failure queued as an offline
     * DELETE of key=<key>. A draftId of 0 or below sends nothing and only clears the progress
     * title.
     */
    public void removeDraft(final Context context, final int draftId) {
        Log.d("SynchronizationUtil", "AsyncTask removeDraft execute");
        AsyncTask<Void, Void, ReturnValue> task = new AsyncTask<Void, Void, ReturnValue>() {
            @Override
            protected ReturnValue doInBackground(Void... params) {
                ReturnValue value = null;
                if (draftId > 0) {
                    if (context instanceof DraftActivity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                ((DraftActivity) context).setProgressTitleVisibility(true);
                            }
                        });
                    }
                    // Local id to server key; the body is key=<key>.
                    String parameter = "key=" + Dao.getInstance(context).getDraftKey(draftId);
                    value = postRequest(context, getRemoveDraftURL(context), parameter);
                }
                return value;
            }

            @Override
            protected void onPostExecute(ReturnValue result) {
                if (result != null) {
                    MyLog.d("SyncTrace", "deleteDraft: " + result.getJson());
                }
                if (result == null) {
                    if (context instanceof DraftActivity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                ((DraftActivity) context).setProgressTitleVisibility(false);
                            }
                        });
                    }
                }
                else {
                    if (result.getJson() == null) {
                        if (needTryAgain(result.getCode())) {
                            // The key is read again here, before deleteDraft below removes the row
                            // that holds it.
                            OfflineDataBean offlineData = new OfflineDataBean(0,
                                                                              Long.valueOf(UserInfoManager.getInsrance()
                                                                                                          .getCurrentUserInfo(context)
                                                                                                          .getId()),
                                                                              OfflineDataBean.OfflineDataType.OFFLINE_DRAFT,
                                                                              "key=" + Dao.getInstance(context).getDraftKey(draftId),
                                                                              OfflineAction.DELETE,
                                                                              null);
                            Dao.getInstance(context).insertOrUpdateOfflineDraft(offlineData);
                        }
    
                        showErrorMessage(context, result.getCode(), getRemoveDraftURL(context), R.string.failed_to_save_draft);
                    }
                    else {
                        showShortToastOnUiThread(context, R.string.delete_draft_success);
                    }
                    
                    // Local deletion happens on success and failure alike, so the draft leaves the
                    // list at once.
                    Dao.getInstance(context).deleteDraft(draftId);
                    if (context instanceof DraftActivity) {
                        ((DraftActivity) context).reload();
                    }
                    
                    if (context instanceof DraftActivity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                ((DraftActivity) context).setProgressTitleVisibility(false);
                            }
                        });
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}

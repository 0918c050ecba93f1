/*
 * Lets the logged-in user edit their Twitter profile. onCreate loads the stored UserBean for the
 * current screen name and fills the name, location, web and introduction fields plus an image
 * list. Tapping the image row opens GetImageDialog, whose result returns through onActivityResult;
 * there the picked image is compressed to a local file whose path is kept in
 * localProfileImageFilePath. The update button compares each field with its stored value and hands
 * the edits and that path to the SaveUserProfile task. The task uploads the image first, then the
 * text fields, and on success finishes the activity with RESULT_OK; onDestroy removes the local
 * image file.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.GetImageDialog;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.UserBean;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.User;

public class EditProfileActivity extends Activity {
    /**
     * Stored profile of the logged-in account, read once in onCreate; updateProfile compares the
     * edited fields against it.
     */
    private UserBean loginUser;
    /**
     * Uri of the most recently picked image, set only in onActivityResult.
     */
    private Uri imageUri = null;
    /**
     * Both set by createListView; onActivityResult and update() use the field list, so
     * setInitParameter must have run before an image result arrives.
     */
    private EditImageAdapter adapter;
    private ListView list;

    /**
     * Null until an image is picked and compressed, and a later failed pick keeps the earlier
     * path. When non-null, SaveUserProfile uploads this file and onDestroy deletes it.
     */
    private String localProfileImageFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d("Twipple", "EditProfileActivity.onCreate");
        TwippleUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        TwippleUtils.requestWindowFeature(this);
        setContentView(R.layout.profile_edit);
        TitlebarCreatorSimple titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
        titlebarCreator.setTitleText(getString(R.string.profile_edit_title));

        // UserInfo取得
        final String loginUserName = TwitterHelper.getInstance().getScreenName(getApplicationContext());
        // The screen name from TwitterHelper keys the local Dao lookup, and the result is used
        // without a null check, so a stored entry for the account must exist.
        loginUser = Dao.getInstance(getApplicationContext()).getUserInfo(loginUserName);

        // プロフィール設定
        setInitParameter(loginUser);

        // プロフィール画像変更
        ListView list = (ListView) findViewById(R.id.profile_edit_image);
        // Any row click opens the image chooser; the chosen image is handled in onActivityResult
        // under GetImageDialog.REQ_CODE_GET_IMAGE.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GetImageDialog getImageDialog = new GetImageDialog(EditProfileActivity.this);
                getImageDialog.showDialog();
            }
        });

        // 更新ボタン
        Button update = (Button) findViewById(R.id.profile_edit_update_button);
        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // updateProfile only builds and starts the background task; errors from the
                    // actual Twitter calls are reported by SaveUserProfile.onPostExecute, not by
                    // this catch.
                    updateProfile(); // 更新ボタンを押した時の処理
                } catch (TwitterException e) {
                    Toast.makeText(EditProfileActivity.this, R.string.profile_error_update, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // キャンセルボタン
        Button cancel = (Button) findViewById(R.id.profile_edit_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        /**
         * ANALYTICS
         */
        TrackingUtil.trackViewEvent(this);

        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // プロフィール画像をローカルに保存したものを削除
        if (localProfileImageFilePath != null) {
            // deleteFile takes a bare name inside the app's private files directory, so only the
            // part after the last slash is passed: a path ending in /icon.jpg deletes icon.jpg.
            deleteFile(localProfileImageFilePath.substring(localProfileImageFilePath.lastIndexOf("/") + 1));
        }

        super.onDestroy();
    }

    /**
     * Builds the adapter around the stored image URL and assigns the adapter and list fields that
     * onActivityResult and update() rely on later.
     */
    private void createListView(UserBean loginUser) {
        adapter = new EditImageAdapter(this, loginUser.getImageUrl());
        list = (ListView) findViewById(R.id.profile_edit_image);
        list.setAdapter(adapter);
    }

    /* 初期値を設定する */
    private void setInitParameter(UserBean loginUser) {

        // ListViewにユーザー名とImageを追加する
        createListView(loginUser);
        
        // テキストにユーザー名を表示する
        EditText name = (EditText) findViewById(R.id.profile_edit_name_field);
        // Name is set without a null check, unlike the optional fields below, which stay empty
        // when the stored value is null.
        name.setText(loginUser.getName());

        // テキストにロケーションを表示する
        EditText location = (EditText) findViewById(R.id.profile_edit_location_field);
        if (loginUser.getLocation() != null) {
            location.setText(loginUser.getLocation());
        }

        // テキストにWEB情報を表示する
        EditText web = (EditText) findViewById(R.id.profile_edit_web_field);
        if (loginUser.getWeb() != null) {
            web.setText(loginUser.getWeb().toString());
        }

        // テキストに自己紹介文を表示する
        EditText introduction = (EditText) findViewById(R.id.profile_edit_introduction_field);
        if (loginUser.getIntroduction() != null) {
            introduction.setText(loginUser.getIntroduction());
        }
    }

    // プロフィール変更を行う
    private void updateProfile() throws TwitterException {
        // Null stored values become empty strings, so an empty field compares equal to them and is
        // not treated as a change.
        String name_before = loginUser.getName();
        if (name_before == null) {
            name_before = "";
        }
        String location_before = loginUser.getLocation();
        if (location_before == null) {
            location_before = "";
        }
        String web_before = loginUser.getWeb();
        if (web_before == null) {
            web_before = "";
        }
        String introduction_before = loginUser.getIntroduction();
        if (introduction_before == null) {
            introduction_before = "";
        }

        // Edited values are trimmed but stored values are not: stored "Taro" with field text "Taro
        // " counts as unchanged.
        String name_after = ((EditText) findViewById(R.id.profile_edit_name_field)).getText().toString().trim();
        String location_after = ((EditText) findViewById(R.id.profile_edit_location_field)).getText().toString().trim();
        String web_after = ((EditText) findViewById(R.id.profile_edit_web_field)).getText().toString().trim();
        String introduction_after = ((EditText) findViewById(R.id.profile_edit_introduction_field)).getText()
                .toString().trim();

        // A field equal to its stored value is replaced by null, so null marks a field the user
        // did not edit; the log line below shows which ones are sent.
        if (name_before.equals(name_after)) {
            name_after = null;
        }
        if (location_before.equals(location_after)) {
            location_after = null;
        }
        if (web_before.equals(web_after)) {
            web_after = null;
        }
        if (introduction_before.equals(introduction_after)) {
            introduction_after = null;
        }

        MyLog.d("Twipple", "ProfileUpdate Name=" + name_after + " Location=" + location_after + " Web=" + web_after
                + " Introduction=" + introduction_after);

        Log.d("EditProfileActivity", "SaveUserProfile execute");
        // executeOnExecutor exists only from Honeycomb on, where plain execute() runs tasks one at
        // a time on a shared serial thread; the thread pool keeps this task from waiting behind
        // other AsyncTasks. Older versions fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SaveUserProfile(name_after, web_after, location_after, introduction_after, localProfileImageFilePath)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new SaveUserProfile(name_after, web_after, location_after, introduction_after, localProfileImageFilePath)
            .execute();
        }
    }

    /**
     * Runs the Twitter profile update off the UI thread and returns null on success or the message
     * to show on failure.
     */
    class SaveUserProfile extends AsyncTask<Void, Void, String> {
        private String name;
        private String web;
        private String location;
        private String introduction;
        /**
         * Holds the local file path of the compressed image, not a URL; null means no new image.
         */
        private String iconUrl;

        private ProgressDialog progressDialog;

        public SaveUserProfile(String name, String web, String location, String introduction, String iconUrl) {
            this.name = name;
            this.web = web;
            this.location = location;
            this.introduction = introduction;

            this.iconUrl = iconUrl;

            // The dialog is shown at construction, so the task must be created on the UI thread,
            // as updateProfile does; onPostExecute dismisses it on every outcome.
            progressDialog = ProgressDialog.show(EditProfileActivity.this, null,
                    EditProfileActivity.this.getString(R.string.profile_editing));
        }

        @Override
        protected String doInBackground(Void... params) {
        	// The image goes first; if its upload fails the method returns at once and the text
        	// changes are not sent.
        	if(iconUrl != null){
        		try {
        			uploadPhoto(iconUrl);
        		} catch (TwitterException e){
        			return EditProfileActivity.this.getString(R.string.tweet_post_picture_error);
        		}
        	}
        	
            String errorMsg;
            try {
                // Arguments follow twitter4j's order of name, url, location, description, so web
                // is passed second.
                User newUser = TwitterHelper.getInstance().getTwitter(EditProfileActivity.this)
                        .updateProfile(name, web, location, introduction);

                MyLog.d("Twipple", "newu name=" + newUser.getName() + " web=" + newUser.getURL() + " location="
                        + newUser.getLocation() + " int=" + newUser.getDescription());

                errorMsg = null;
            } catch (TwitterException e) {
                // A 4xx status such as 403 means Twitter rejected the input and gets the
                // illegal-input message; any other status, such as 500, gets the general failure
                // message.
                if ((400 <= e.getStatusCode()) && (e.getStatusCode() < 500)) {
                    // 4xx の場合は不正な入力として扱う
                    errorMsg = EditProfileActivity.this.getString(R.string.profile_error_illegal);
                } else {
                    errorMsg = EditProfileActivity.this.getString(R.string.profile_update_inform_failure);
                }
            }
            return errorMsg;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            progressDialog.dismiss();
            // Success reports RESULT_OK to the caller and closes the screen; on failure the
            // activity stays open with the user's edits so they can retry.
            if (errorMsg == null) {
                EditProfileActivity.this.setResult(Activity.RESULT_OK);
                EditProfileActivity.this.finish();
            } else {
                Toast.makeText(EditProfileActivity.this.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MyLog.i("Twipple", "requestCode:" + requestCode + " resultCode:" + resultCode);

        // プロフィール画像の選択結果
        if (requestCode == GetImageDialog.REQ_CODE_GET_IMAGE) {
            // Any result other than RESULT_OK, including the user backing out of the chooser,
            // shows the picture error toast.
            if (resultCode != Activity.RESULT_OK) {
                // 写真の圧縮に失敗しました。
                Toast.makeText(this, R.string.tweet_post_picture_error, Toast.LENGTH_LONG).show();
            } else {
                imageUri = data.getData();
                String path = compressImage(imageUri); // 画像を圧縮してファイルを保存
                // compressImage shows its own toast and returns null on failure, so only a
                // successful result replaces the stored path and the adapter's image.
                if (path != null) {
                    localProfileImageFilePath = path; // 画像を保存して、パスを返す
                    adapter.updateProfileImage(localProfileImageFilePath);
                }

                // Redraws the rows whether or not compression succeeded.
                list.invalidateViews();
            }
        }
    }

    /**
     * Forces the image list rows to redraw, using the list field set in createListView.
     */
    public void update() {
        list.invalidateViews();
    }

    @SuppressWarnings("resource")
    private String compressImage(Uri uri) {
        String filePath = null;
        // Ratio and target size come from string resources; text that is not a valid number throws
        // NumberFormatException here.
        float compress = Float.parseFloat(getResources().getString(R.string.profile_image_compress));
        int size = Integer.parseInt(getResources().getString(R.string.profile_image_size));
        // content://だったか、file://だったか判断
        if (uri.getScheme().equals("content")) {
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);
                // 画像圧縮
                filePath = ImageUtil.getCompressedImagePath(this, uri, size, compress,
                        Bitmap.CompressFormat.JPEG);
                if (filePath == null) {
                    // 写真の圧縮に失敗しました。
                    Toast.makeText(this, R.string.tweet_post_picture_error, Toast.LENGTH_LONG).show();
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(this, R.string.tweet_post_picture_upload_error, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (IOException e) {
                Toast.makeText(this, R.string.tweet_post_picture_upload_error, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // file://の場合はURIのパスから圧縮する
            String orgFilePath = uri.getPath();
            MyLog.d("Twipple", "path before compress:" + orgFilePath);
            try {
                // 画像圧縮
                filePath = ImageUtil.getCompressedImagePath(this, orgFilePath, size, compress, null);
                if (filePath == null) {
                    // 写真の圧縮に失敗しました。
                    Toast.makeText(this, R.string.tweet_post_picture_error, Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
                Toast.makeText(this, R.string.tweet_post_picture_upload_error, Toast.LENGTH_LONG).show();
                // 画像の圧縮に失敗しました。
                e.printStackTrace();
            }
        }

        // Null on every failure path, after a toast has been shown; onActivityResult then keeps
        // the previous image.
        return filePath;
    }
    
    /**
     * Called from doInBackground, so this network upload runs off the UI thread.
     */
    private void uploadPhoto(String filePath) throws TwitterException {
        MyLog.d("Twipple", "uploadPhoto:" + filePath);
        
        TwitterHelper.getInstance().getTwitter(this).updateProfileImage(new File(filePath));
    }
}

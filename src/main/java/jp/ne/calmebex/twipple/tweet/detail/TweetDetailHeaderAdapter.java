/*
 * Adapter that always presents exactly one row: the author header of the TweetBean given at
 * construction. getView inflates tweet_detail_header on every call and fills the protected-account
 * marker, display name, @screen name and icon. It then applies the app's colors and selector
 * through ColorBaseUtil. context serves inflation and settings, while activity serves image
 * loading and coloring.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.calmebex.twipple.ColorBaseUtil;
import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.setting.SettingReader;

/**
 * つぶやき詳細のヘッダー用に使うAdapter
 */
class TweetDetailHeaderAdapter extends BaseAdapter {

    private final Context context;
    private Activity activity;

    /*
     * 表示データ
     */
    private TweetBean tweetDetail;

    /**
     * コンストラクタ
     * 
     * @param context  コンテキスト
     * @param tweetDetail   つぶやきデータ 
     * @param activity
     */
    public TweetDetailHeaderAdapter(final Context context, TweetBean tweetDetail, Activity activity) {
        this.context = context;
        this.tweetDetail = tweetDetail;
        this.activity = activity;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Always one row, so getItem and getItemId ignore position as well.
        return 1;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public TweetBean getItem(int position) {
        return tweetDetail;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The row id is the tweet's id.
        return tweetDetail.getId();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // convertView is not reused and no parent is passed, so a fresh header is built every time
        // getView runs.
        View headerLayout = layoutInflater.inflate(R.layout.tweet_detail_header, null);
        
        // ユーザの公開/非公開
        if( tweetDetail.isUserProtected() ){
            // The protected marker is set in both branches, so it reflects only the current tweet.
            headerLayout.findViewById(R.id.tweet_detail_protected).setVisibility(View.VISIBLE);
        } else{
            headerLayout.findViewById(R.id.tweet_detail_protected).setVisibility(View.GONE);
        }
        
        // TextView(名前、アカウント名)
        TextView userNameTextView = (TextView) headerLayout.findViewById(R.id.user_name_text_view);
        TextView userIdTextView = (TextView) headerLayout.findViewById(R.id.user_id_text_view);

        // ImageView(アイコン)
        ImageView iconView = (ImageView) headerLayout.findViewById(R.id.IconView);

        // ユーザアイコンURL取得（アイコン取得＆表示用）
        String url;
        url = tweetDetail.getProfileImageURL();
        // A null name leaves the layout's default text in place.
        if ( tweetDetail.getName() != null) {
            userNameTextView.setText( tweetDetail.getName());
        }

        userIdTextView.setText("@" + tweetDetail.getScreenName());

        // The icon is loaded from the profile image URL at the quality chosen in settings.
        ImageUtil.setImage(activity, url, iconView, SettingReader.getInstance(context).getIconQuality());
        // 色とタップ時の選択色の設定
        ColorBaseUtil.setColor(activity, headerLayout);
        // Color and selector are applied last, after all views are filled.
        ColorBaseUtil.setSelector(activity, headerLayout);

        return headerLayout;
    }

}

/*
 * Binds TrendSummary items to rows of the trend_summary_list_row layout. getView reuses or
 * inflates a row. It then shows the cached thumbnail from disk when that file exists; otherwise it
 * tags the ImageView with the URL and queues the URL in the adapter's GetImageForListView. Finally
 * it fills in rank, title and tweet count. Each row's tweet button records a tracking event and
 * opens TweetPostActivity with a message built from the item's title and detail URL.
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.ne.calmebex.twipple.GetImageForListView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.tweet.TweetPostActivity;

public class TrendSummaryAdapter extends ArrayAdapter<TrendSummary>{

    private Activity activity;
    private List<TrendSummary> trendSummaryList;
    /**
     * One instance per adapter, built with the fragment, the thumbnail view id and the "trend"
     * label; it collects the URLs whose images are not cached yet.
     */
    private GetImageForListView getImageForListView;

    public TrendSummaryAdapter(final ListFragment fragment, int textViewResourceId, List<TrendSummary> trendSummaryList) {
        // The base class gets the application context, while inflation and string lookups below
        // use the activity kept in the field.
        super(fragment.getActivity().getApplicationContext(), textViewResourceId, trendSummaryList);
        this.activity = fragment.getActivity();
        this.trendSummaryList = trendSummaryList;
        this.getImageForListView = new GetImageForListView(fragment, R.id.SummaryThumbnail, "trend");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a scrolled-away row being reused, so every view in it must be
        // reset below.
        View view = convertView;

        // 通常のリスト行のLayoutを表示
        if (view == null) {
            LayoutInflater layoutnInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutnInflater.inflate(R.layout.trend_summary_list_row, null);
        }

        //リストデータを取得
        final TrendSummary trendSummary = trendSummaryList.get(position);

        //サムネイル
        ImageView imageView = (ImageView) view.findViewById(R.id.SummaryThumbnail);
        // このImageViewにすでに以前ロードした画像が設定されていることがあるので、setImageBitmap(null)する
        imageView.setImageBitmap(null);
        // Clearing both the bitmap and the tag keeps a reused row from showing the previous item's
        // image or carrying its URL; the tag is set again only when this URL still has to be
        // fetched.
        imageView.setTag(null);
        String thmbnailImageUrl = trendSummary.getThumbnailImageUrl();
        // キャッシュから画像を取得
        try {
            // makeFilePath maps the URL to a cache file path; any exception from it or from
            // decoding leaves the thumbnail empty.
            String filePath = getImageForListView.makeFilePath(activity, thmbnailImageUrl);
            if (!new File(filePath).exists()) {
                //ImageViewにURLをタグとして持たせる
                imageView.setTag(thmbnailImageUrl);
                // 画像リストに追加する
                this.getImageForListView.addImageUrl(thmbnailImageUrl);
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
            }
        } catch (Exception e) {
            // 取得に失敗した場合は何もしない
        }

        // 順位
        TextView rankView = (TextView) view.findViewById(R.id.SummaryRank);
        ImageView topRankView = (ImageView) view.findViewById(R.id.SummaryTopRank);
        int rank = trendSummary.getRank();
        // Ranks 1 to 3 show a ranking drawable and hide the text; any other rank shows text, so
        // rank 4 becomes "4位". Every branch sets both views' visibility so a reused row never
        // keeps the previous layout.
        if (rank == 1) {
            topRankView.setImageResource(R.drawable.ranking1);
            topRankView.setVisibility(View.VISIBLE);
            rankView.setVisibility(View.GONE);
        } else if (rank == 2) {
            topRankView.setImageResource(R.drawable.ranking2);
            topRankView.setVisibility(View.VISIBLE);
            rankView.setVisibility(View.GONE);
        } else if (rank == 3) {
            topRankView.setImageResource(R.drawable.ranking3);
            topRankView.setVisibility(View.VISIBLE);
            rankView.setVisibility(View.GONE);
        } else {
            rankView.setText(String.valueOf(rank) + "位");
            topRankView.setVisibility(View.GONE);
            rankView.setVisibility(View.VISIBLE);
        }

        //タイトル
        TextView titleView = (TextView) view.findViewById(R.id.SummaryTitle);
        titleView.setText(trendSummary.getTitle());

        //ツイート数
        TextView tweetCountView = (TextView) view.findViewById(R.id.SummaryTweetCount);
        // The count is put into the trend_hot_tweet_count format string as text, so a count of 120
        // fills its placeholder with "120".
        tweetCountView.setText(String.format(activity.getString(R.string.trend_hot_tweet_count), String.valueOf(trendSummary.getTweetCount())));

        //呟くボタン
        TextView tweetButton = (TextView) view.findViewById(R.id.SummaryTweetButton);
        // A new listener replaces the reused row's old one on every bind, so the click always uses
        // the trendSummary shown in this row.
        tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trackingタグ処理
                TrackingUtil.trackEvent(activity, "Trend", "Tweet", "/summary/" + trendSummary.getDetailUrl());

                // つぶやき投稿画面へ
                Intent i = new Intent(activity, TweetPostActivity.class);
                // With title "Foo" and detail URL u, the prefilled message is "／Foo u #twitr".
                String extraStr = "／" + trendSummary.getTitle() + " " + trendSummary.getDetailUrl() + " #twitr";
                i.putExtra("EXTRA_STRING_MESSAGE", extraStr);
                i.addFlags(102);
                activity.startActivity(i);
            }
        });

        return view;
    }
}

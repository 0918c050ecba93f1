/*
 * Renders news-ranking rows and their tweet buttons. getView fills the thumbnail, rank, title and
 * tweet count of each row. A thumbnail already in the disk cache is decoded on the spot; otherwise
 * its URL is tagged on the view and queued on a GetImageForListView built from the fragment and
 * the NewsThumbnail view id. The tweet button logs a tracking event and opens TweetPostActivity
 * with a prefilled message.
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

/**
 * トレンドニュースリストの表示アダプタ
 *
 */
public class TrendNewsAdapter extends ArrayAdapter<TrendNews> {

    private List<TrendNews> trendNewsList;
    private Activity activity;
    private GetImageForListView getImageForListView;

    public TrendNewsAdapter(ListFragment fragment, int textViewResourceId,
            List<TrendNews> trendNewsList) {
        super(fragment.getActivity().getApplicationContext(), textViewResourceId,
                trendNewsList);
        activity = fragment.getActivity();
        this.trendNewsList = trendNewsList;
        // The loader is created per adapter with the same "trend" argument as the image adapter's
        // loader.
        this.getImageForListView = new GetImageForListView(fragment, R.id.NewsThumbnail, "trend");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView means there is no row to recycle. Otherwise the old row is refilled
        // in full below.
        if (view == null) {
            LayoutInflater layoutnInflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutnInflater.inflate(R.layout.trend_news_list_row, null);
        }

        final TrendNews trendNews = trendNewsList.get(position);
        
        //サムネイル画像の登録
        ImageView imageView = (ImageView)view.findViewById(R.id.NewsThumbnail);
        // キャッシュの影響で別画像が表示されないように、タグをクリアする
        imageView.setImageBitmap(null);
        // Clearing both first keeps a recycled row from showing the previous entry's thumbnail.
        // The tag is set again only when a download is queued.
        imageView.setTag(null);

        String thmbnailImageUrl = trendNews.getThumbnailImageUrl();

        // Any exception while building the path or decoding is ignored, so the row shows without a
        // thumbnail.
        try{
        	String filePath = this.getImageForListView.makeFilePath(activity,thmbnailImageUrl);

        	// If the cached file is absent, the view stays blank and tagged. If it is present, it
        	// is decoded synchronously on the UI thread.
        	if(!(new File(filePath)).exists()){
        		imageView.setTag(thmbnailImageUrl);
        		getImageForListView.addImageUrl(thmbnailImageUrl);
        	} else {
        		//既に同じファイルが存在する場合は、そのまま表示
        		imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
        	}
        } catch(Exception e){}

        TextView rankView = (TextView)view.findViewById(R.id.NewsRank);
        ImageView topRankView = (ImageView)view.findViewById(R.id.NewsTopRank);
        int rank = trendNews.getRank();
        // Ranks 1 to 3 show a ranking drawable and hide the number, while other ranks show text
        // such as "7位". Every branch sets both visibilities because rows are recycled.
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

        // タイトルの登録
        TextView titleView = (TextView)view.findViewById(R.id.NewsTitle);
        titleView.setText(trendNews.getTitle());

        // つぶやき件数の登録
        TextView tweetCountView = (TextView)view.findViewById(R.id.NewsTweetCount);
        // The count text reuses the hot-word screen's format string, with the count passed as a
        // String; for example, 250 is passed as "250".
        tweetCountView.setText(String.format(activity.getString(R.string.trend_hot_tweet_count),
                String.valueOf(trendNews.getTweetCount())));

        // つぶやくボタンタップ時の処理
        TextView tweetButton = (TextView)view.findViewById(R.id.NewsTweetButton);
        // A fresh listener on each getView makes a recycled row's button refer, through the final
        // trendNews, to the entry now shown.
        tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ANALYTICS
                TrackingUtil.trackEvent(activity, "Trend", "Tweet", "/news/" + trendNews.getDetailUrl());
            	Intent i = new Intent(activity,
            			TweetPostActivity.class);
            	// The message is "／", then the title, a space, the detail URL and the hashtag, with
            	// no length check.
            	String std = "／" + trendNews.getTitle() + " " + trendNews.getDetailUrl() + " #twitr";
            	i.putExtra("EXTRA_STRING_MESSAGE", std);
            	i.addFlags(102);
            	// The screen is started from the adapter's activity, not from the application
            	// context that the base adapter holds.
            	activity.startActivity(i);
            }
        });

        return view;
    }

}

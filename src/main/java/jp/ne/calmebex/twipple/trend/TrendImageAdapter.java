/*
 * Renders image-ranking rows and handles their tweet buttons. getView fills the thumbnail, rank,
 * title and site of each row. A thumbnail already cached on disk is decoded at once; otherwise its
 * URL is tagged on the view and queued on a GetImageForListView built from the fragment. Tapping
 * the tweet button logs a tracking event and opens TweetPostActivity with a message cut to fit 140
 * characters.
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
 * トレンドイメージリストの表示アダプタ
 *
 */
public class TrendImageAdapter extends ArrayAdapter<TrendImage> {

    private List<TrendImage> trendImageList;
    private Activity activity;
    private GetImageForListView getImageForListView;
    
    
    public TrendImageAdapter(ListFragment fragment, int textViewResourceId,
            List<TrendImage> trendImageList) {
        super(fragment.getActivity().getApplicationContext(), textViewResourceId,
        		trendImageList);
        activity = fragment.getActivity();
        this.trendImageList = trendImageList;
        // One loader is created per adapter, given the owning fragment, the thumbnail view id and
        // "trend". Its makeFilePath gives the cache path that getView checks.
        this.getImageForListView = new GetImageForListView(fragment, R.id.ImageThumbnail, "trend");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutnInflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutnInflater.inflate(R.layout.trend_image_list_row, null);
        }

        final TrendImage trendImage = trendImageList.get(position);
        
        //サムネイル画像の登録
        ImageView imageView = (ImageView)view.findViewById(R.id.ImageThumbnail);
        // キャッシュの影響で別画像が表示されないように、タグをクリアする
        imageView.setImageBitmap(null);
        // Clearing the bitmap and tag first keeps a recycled row from showing the previous entry's
        // picture or URL. The tag is set again only while a download is queued.
        imageView.setTag(null);

        String thmbnailImageUrl = trendImage.getThumbnailImageUrl();

        // Any exception in the path lookup or decode is swallowed. The thumbnail stays blank while
        // the rest of the row still fills in.
        try{
        	String filePath = this.getImageForListView.makeFilePath(activity,thmbnailImageUrl);

        	if(!(new File(filePath)).exists()){
        		imageView.setTag(thmbnailImageUrl);
        		getImageForListView.addImageUrl(thmbnailImageUrl);
        	} else {
        		//既に同じファイルが存在する場合は、そのまま表示
        		imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
        	}
        } catch(Exception e){}

        TextView rankView = (TextView)view.findViewById(R.id.ImageRank);
        ImageView topRankView = (ImageView)view.findViewById(R.id.ImageTopRank);
        int rank = trendImage.getRank();
        // Ranks 1 to 3 swap the number for a ranking drawable. Every branch sets both visibilities
        // because rows are recycled.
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
        TextView titleView = (TextView)view.findViewById(R.id.ImageTitle);
        titleView.setText(trendImage.getTitle());

        // サイトタイトルの登録
        TextView siteView = (TextView)view.findViewById(R.id.ImageSite);
        siteView.setText(trendImage.getImageUploadService());
        
        // つぶやくボタンタップ時の処理
        TextView tweetButton = (TextView)view.findViewById(R.id.ImageTweetButton);
        // A new listener replaces the old one on every getView, so a recycled row's button acts on
        // the entry now shown.
        tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ANALYTICS
                TrackingUtil.trackEvent(activity, "Trend", "Tweet", "/image/" + trendImage.getDetailUrl());
                
            	Intent i = new Intent(activity,
            			TweetPostActivity.class);

                // タイトルを取得
                String title = trendImage.getTitle();
                // タイトルをセットする際は、タイトル、URL、ハッシュタグ
                String std = "／" + title + " " + trendImage.getDetailUrl() + " #twitr";
            	// Worked example: a 130-character title and a 40-character URL give 1 + 130 + 1 +
            	// 40 + 7 = 179 characters, so diff is 39.
            	int diff = std.length() - 140;
                if (diff > 0) {
                    // 140文字よりもあふれる場合、タイトルを短くして"…"を付ける
                    String shortTitle = title.substring(0, Math.max(0, title.length() - diff - 1)) + "…";
                    std = "／" + shortTitle + " " + trendImage.getDetailUrl() + " #twitr";
                }
            	i.putExtra("EXTRA_STRING_MESSAGE", std);
            	i.addFlags(102);
            	activity.startActivity(i);
            }
        });

        return view;
    }

}

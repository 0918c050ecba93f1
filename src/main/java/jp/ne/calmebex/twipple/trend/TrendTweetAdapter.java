/*
 * Renders TrendTweet rows into R.layout.trend_tweet_list_row for TrendTweetFragment's list. For
 * the profile image, getView asks GetImageForListView.makeFilePath for a file path and decodes
 * that file if it exists. If the file does not exist yet, getView tags the ImageView with the URL
 * and queues the URL with GetImageForListView. Ranks 1 to 3 show a medal drawable; other ranks
 * show a number with "位".
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.content.Context;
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

public class TrendTweetAdapter extends ArrayAdapter<TrendTweet> {

	/**
	 * The fragment's Activity is kept for inflating rows and building file paths, while the
	 * superclass gets the application context.
	 */
	private Activity activity;
	private List<TrendTweet> trendTweetList;
	private GetImageForListView getImageForListView;

	public TrendTweetAdapter(ListFragment fragment , int textViewResourceId,
			List<TrendTweet> trendTweetList) {
		super(fragment.getActivity().getApplicationContext(), textViewResourceId,
				trendTweetList);
		this.activity = fragment.getActivity();
		this.trendTweetList = trendTweetList;

		// プロフィール画像取得用のインスタンス化
		this.getImageForListView = new GetImageForListView(fragment,
				R.id.TweetProfileImage,TrendTopTabFragmentActivity.CACHE_FILE_PREFIX);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused as they are, so each view below is reset for the current item.
		if (view == null) {
			LayoutInflater layoutnInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutnInflater.inflate(R.layout.trend_tweet_list_row, null);
		}

		TrendTweet trendTweet = trendTweetList.get(position);

		//ユーザーのプロファイル画像
		ImageView imageProfile = (ImageView) view.findViewById(R.id.TweetProfileImage);
		// Cleared first so a recycled row never keeps the previous item's image while this item's
		// image is not on disk yet.
		imageProfile.setImageBitmap(null);
		String userImageUrl = trendTweet.getUserProfileImageUrl();
		// Any exception while building the path or decoding leaves the image blank, and the rest
		// of the row is still filled.
		try {
			String filePath = getImageForListView.makeFilePath(activity,
					userImageUrl);
			File fileExist = new File(filePath);

			if (!fileExist.exists()) {
				// The tag records which URL this ImageView is waiting for.
				imageProfile.setTag(userImageUrl);
				getImageForListView.addImageUrl(userImageUrl);
			} else {
				imageProfile.setImageBitmap(BitmapFactory
						.decodeFile(filePath));
			}
		} catch (Exception e) {
		}

		//順位
		TextView tweetRank = (TextView) view.findViewById(R.id.TweetRank);
		ImageView topRankIcon = (ImageView) view.findViewById(R.id.TweetTopRank);
		int rank = trendTweet.getRank() ;
		// Each branch sets the visibility of both views, because a recycled row may come from the
		// other case. Rank 2 shows ranking2 and hides the text; rank 4 shows "4位" and hides the
		// icon.
		if(rank == 1){
			//1位の時は1位のアイコン
			topRankIcon.setImageResource(R.drawable.ranking1);
			topRankIcon.setVisibility(View.VISIBLE);
			tweetRank.setVisibility(View.GONE);
		}else if(rank == 2){
		//2位の時は2位のアイコン
			topRankIcon.setImageResource(R.drawable.ranking2);
			topRankIcon.setVisibility(View.VISIBLE);
			tweetRank.setVisibility(View.GONE);
		}else if(rank == 3){
		//3位の時は3位のアイコン
			topRankIcon.setImageResource(R.drawable.ranking3);
			topRankIcon.setVisibility(View.VISIBLE);
			tweetRank.setVisibility(View.GONE);
		}else{
		//それ以外は番号だけ
			tweetRank.setText(String.valueOf(rank) + "位" );
			topRankIcon.setVisibility(View.GONE);
			tweetRank.setVisibility(View.VISIBLE);
		}
		//ユーザー名
		TextView tweetUserName = (TextView) view.findViewById(R.id.TweetUserName);
		tweetUserName.setText("@" + trendTweet.getUserName()); 
		//ツイート内容
		TextView tweetText = (TextView) view.findViewById(R.id.TweetText);
		tweetText.setText(trendTweet.getTweetText());
		
		return view;
	}
}

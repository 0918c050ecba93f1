/*
 * Turns a list of hot-word entries into list rows. Each getView call reuses or inflates a row
 * layout, takes the entry at that position and fills its rank, word, score and tweet-count views.
 * Ranks 1 to 3 show a ranking drawable in place of a number.
 */
package jp.ne.calmebex.twipple.trend;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.R;

public class TrendHotAdapter extends ArrayAdapter<TrendHot> {

    private List<TrendHot> trendHotList;
    private Activity activity;

    /**
     * The base adapter gets the application context. The activity is kept for inflating rows and
     * reading string resources, and both hold the same list object.
     */
    public TrendHotAdapter(Activity activity, int textViewResourceId,
            List<TrendHot> trendHotList) {
        super(activity.getApplicationContext(), textViewResourceId,
                trendHotList);
        this.activity = activity;
        this.trendHotList = trendHotList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is, so every branch below must set both rank views'
        // visibility, or a row that once showed rank 1 would keep its image.
        if (view == null) {
            LayoutInflater layoutnInflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutnInflater.inflate(R.layout.trend_hot_list_row, null);
        }

        final TrendHot trendHot = trendHotList.get(position);

        TextView rankView = (TextView)view.findViewById(R.id.HotRank);
        ImageView topRankView = (ImageView)view.findViewById(R.id.HotTopRank);
        int rank = trendHot.getRank();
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
            // Ranks outside 1 to 3, including 0 or negative values, are shown as a number with the
            // ranking suffix; for example, rank 12 becomes "12位".
            rankView.setText(String.valueOf(rank) + "位");
            topRankView.setVisibility(View.GONE);
            rankView.setVisibility(View.VISIBLE);
        }

        TextView hotWordView = (TextView)view.findViewById(R.id.HotWord);
        hotWordView.setText(trendHot.getWord());

        TextView scoreView = (TextView)view.findViewById(R.id.HotScore);
        // The score is turned into text with String.valueOf before formatting, so the format
        // string receives a String; for example, 3.5 is passed as "3.5".
        scoreView.setText(String.format(activity.getString(R.string.trend_hot_score),
                String.valueOf(trendHot.getScore())));

        TextView tweetCountView = (TextView)view.findViewById(R.id.HotTweetCount);
        tweetCountView.setText(String.format(
                activity.getString(R.string.trend_hot_tweet_count),
                String.valueOf(trendHot.getTweetCount())));

        return view;
    }

}

/*
 * Binds TrendTalent items to rows of the trend_talent_list_row layout. It reuses scrolled-away
 * rows or inflates new ones, then fills in rank, talent name and tweet count; search words are not
 * shown.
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

public class TrendTalentAdapter extends ArrayAdapter<TrendTalent> {
    private Activity activity;
    private List<TrendTalent> trendTalentList;

    /**
     * The base class gets the application context, while the activity kept here is used for
     * inflation and string lookups.
     */
    public TrendTalentAdapter(Activity activity, int textViewResourceId, List<TrendTalent> trendTalentList) {
        super(activity.getApplicationContext(), textViewResourceId, trendTalentList);
        this.activity = activity;
        this.trendTalentList = trendTalentList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a reused row, so each view in it is set again below.
        View view = convertView;

        // 通常のリスト行のLayoutを表示
        if (view == null) {
            LayoutInflater layoutnInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutnInflater.inflate(R.layout.trend_talent_list_row, null);
        }

        //リストデータを取得
        TrendTalent trendTalent = trendTalentList.get(position);

        //順位
        TextView rankView = (TextView) view.findViewById(R.id.TalentRank);
        ImageView topRankView = (ImageView) view.findViewById(R.id.TalentTopRank);
        int rank = trendTalent.getRank();
        // Ranks 1 to 3 show a ranking drawable with the text hidden; other ranks show text, so
        // rank 7 becomes "7位". Both visibilities are set in every branch so a reused row shows the
        // right one.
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

        //タレント名
        TextView talentNameView = (TextView) view.findViewById(R.id.TalentName);
        talentNameView.setText(trendTalent.getTalentName());

        //ツイート数
        TextView tweetCountView = (TextView) view.findViewById(R.id.TalentTweetCount);
        // The count goes into the trend_hot_tweet_count format as text, so 350 fills its
        // placeholder with "350".
        tweetCountView.setText(String.format(activity.getString(R.string.trend_hot_tweet_count), String.valueOf(trendTalent.getTweetCount())));

        return view;
    }
}

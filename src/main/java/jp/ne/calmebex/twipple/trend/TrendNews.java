/*
 * Holds one news-ranking entry: rank, title, thumbnail URL, tweet count and detail URL, all set
 * once by the constructor and read through getters.
 */
package jp.ne.calmebex.twipple.trend;

import java.io.Serializable;

/**
 * トレンドニュースのデータクラス
 *
 */
public class TrendNews implements Serializable {
    private static final long serialVersionUID = 1L;

    private int rank;

    private String title;

    private String thumbnailImageUrl;

    private int tweetCount;

    private String detailUrl;


    public TrendNews(int rank, String title, String thumbnailImageUrl,
            int tweetCount, String detailUrl) {
        this.rank = rank;
        this.title = title;
        this.thumbnailImageUrl = thumbnailImageUrl;
        this.tweetCount = tweetCount;
        // Unlike TrendImage, the detail URL is stored exactly as passed, with no suffix, so the
        // tweet text and tracking labels use it unchanged.
        this.detailUrl = detailUrl;
    }

    public int getRank() {
        return rank;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public int getTweetCount() {
        return tweetCount;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}

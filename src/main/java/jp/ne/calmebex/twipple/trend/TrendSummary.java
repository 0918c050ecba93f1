package jp.ne.calmebex.twipple.trend;

import java.io.Serializable;

/**
 * トレンドまとめ情報
 *
 */
public class TrendSummary implements Serializable{

    /**
     * シリアルバージョンID
     */
    private static final long serialVersionUID = 1L;

    /**順位 */
    private int rank;
    /** タイトル */
    private String title;
    /** サムネイル画像URL */
    private String thumbnailImageUrl;
    /** ツイート数 */
    private int tweetCount;
    /** 関連情報 */
    private String detailUrl;

    /**
     * コンストラクタ
     *
     * @param rank
     * @param title
     * @param thumbnailImageUrl
     * @param tweetCount
     * @param detailUrl
     */
    public TrendSummary(int rank, String title, String thumbnailImageUrl, int tweetCount, String detailUrl) {
        this.rank = rank;
        this.title = title;
        this.thumbnailImageUrl = thumbnailImageUrl;
        this.tweetCount = tweetCount;
        this.detailUrl = detailUrl;
    }

    /**
     * @return rank
     */
    public int getRank() {
        return rank;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return thumbnailImageUrl
     */
    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    /**
     * @return tweetCount
     */
    public int getTweetCount() {
        return tweetCount;
    }

    /**
     * @return detailUrl
     */
    public String getDetailUrl() {
        return detailUrl;
    }
}

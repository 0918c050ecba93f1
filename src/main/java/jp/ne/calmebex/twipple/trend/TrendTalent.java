/*
 * Serializable value for one talent ranking entry: rank, name, tweet count and search words, all
 * set once by the constructor and read only through getters.
 */
package jp.ne.calmebex.twipple.trend;

import java.io.Serializable;
import java.util.List;

/**
 * トレンド芸能情報
 *
 */
public class TrendTalent implements Serializable{

    /**
     * シリアルバージョン
     */
    private static final long serialVersionUID = 1L;

    /** 順位 */
    private int rank;
    /** タレント名 */
    private String talentName;
    /**
     * Read by TrendTalentAdapter and put into the row's tweet-count text.
     */
    private int tweetCount;
    /**
     * Stored as the reference passed in and returned as is, so the caller and any reader share the
     * same list.
     */
    private List<String> searchWords;

    /**
     * コンストラクタ
     *
     * @param rank
     * @param talentName
     * @param tweetCount
     * @param searchWords
     */
    public TrendTalent (int rank, String talentName, int tweetCount, List<String> searchWords) {
        this.rank = rank;
        this.talentName = talentName;
        this.tweetCount = tweetCount;
        this.searchWords = searchWords;
    }

    /**
     * @return rank
     */
    public int getRank() {
        return rank;
    }

    /**
     * @return talentName
     */
    public String getTalentName() {
        return talentName;
    }

    /**
     * @return tweetCount
     */
    public int getTweetCount() {
        return tweetCount;
    }

    /**
     * @return searchWords
     */
    public List<String> getSearchWords() {
        return searchWords;
    }




}

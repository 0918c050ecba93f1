/*
 * Holds one entry of the hot-word ranking: its position, the word, a numeric score and a tweet
 * count. The constructor sets them once and they are read only through getters, with no setters
 * shown.
 */
package jp.ne.calmebex.twipple.trend;

import java.io.Serializable;

public class TrendHot implements Serializable {
    private static final long serialVersionUID = 1L;

    private int rank;

    private String word;

    private double score;

    private int tweetCount;

    public TrendHot(int rank, String word, double score,
            int tweetCount) {
        this.rank = rank;
        this.word = word;
        this.score = score;
        this.tweetCount = tweetCount;
    }

    public int getRank() {
        return rank;
    }

    public String getWord() {
        return word;
    }

    public double getScore() {
        return score;
    }

    public int getTweetCount() {
        return tweetCount;
    }
}

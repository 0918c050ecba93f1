/*
 * Holds a list's first visible position and the number of tweets on screen, both set once in the
 * constructor and never changed.
 */
package jp.ne.calmebex.twipple;

public class ReadTweetBean {

    // 表示部分の先頭
    private int firstVisiblePosition;
    // 画面に表示されているツイート数
    private int onScreenTweetCount;

    // コンストラクタ
    public ReadTweetBean(int firstVisiblePosition, int onScreenTweetCount) {
        this.firstVisiblePosition = firstVisiblePosition;
        this.onScreenTweetCount = onScreenTweetCount;
    }

    // 表示部分の先頭ID取得
    public int getFirstVisiblePosition() {
        return this.firstVisiblePosition;
    }

    // 画面に表示できるリスト数を取得
    public int getOnScreenTweetCount() {
        return this.onScreenTweetCount;
    }

}

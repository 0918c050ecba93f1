/*
 * Holds one entry of the image ranking: rank, title, thumbnail URL, detail URL and site name, all
 * set once in the constructor and read through getters. toString prints every field on its own
 * line for debug logging.
 */
package jp.ne.calmebex.twipple.trend;

import java.io.Serializable;

/**
 * トレンドイメージのデータクラス
 *
 */
public class TrendImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int rank;

    private String title;

    private String thumbnailImageUrl;

    private String detailUrl;
    
    private String site;

    public TrendImage(int rank, String title, String thumbnailImageUrl,
            String detailUrl, String site) {
        this.rank = rank;
        this.title = title;
        this.thumbnailImageUrl = thumbnailImageUrl;
        // The detail URL is stored with "?__from=recent" appended, so every reader, such as tweet
        // text and tracking labels, gets the suffixed form. A null input becomes
        // "null?__from=recent".
        this.detailUrl = detailUrl + "?__from=recent";
        this.site = site;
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

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getImageUploadService() {
        return site;
    }
    
    public String toString(){
    	StringBuffer str = new StringBuffer();
        str.append("  -rank:" + rank + "\n");
        str.append("  -title:" + title + "\n");
        str.append("  -thumbnailImageUrl:" + thumbnailImageUrl + "\n");
        str.append("  -detailUrl:" + detailUrl + "\n");
        str.append("  -site:" + site + "\n");

        return str.toString();

    }

}

/*
 * Holds one news topic as strings and carries it between components through a Parcel.
 * writeToParcel and readFromParcel handle the nine fields in the same order, as the Parcel format
 * requires, so any new field must be added at the same position in both.
 */
package jp.ne.calmebex.twipple.news;

import android.os.Parcel;
import android.os.Parcelable;

public class TopicItemModel implements Parcelable {
    public String url;
    public String link_url;
    public String title;
    public String type;
    public String interestId;
    public String interestLevel;
    public String newFlg;
    public String ctCount;
    public String topicsUpdDate;

    public TopicItemModel(Parcel parcel) {
        readFromParcel(parcel);
    }

    public TopicItemModel() {
    }

    private void readFromParcel(Parcel p) {
        url = p.readString();
        link_url = p.readString();
        title = p.readString();
        type = p.readString();
        interestId = p.readString();
        interestLevel = p.readString();
        newFlg = p.readString();
        ctCount = p.readString();
        topicsUpdDate = p.readString();
    }

    /**
     * Builds a name from the interest fields; for example, interestId "3" and interestLevel "2"
     * give "kimochi_3_2". If either field is empty the result is empty, and both must be non-null
     * or equals throws.
     */
    public String getEmotionName() {
        String name="";
        if(!interestId.equals("") && !interestLevel.equals("")){
            name = "kimochi_" + interestId + "_" + interestLevel;
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(link_url);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(interestId);
        dest.writeString(interestLevel);
        dest.writeString(newFlg);
        dest.writeString(ctCount);
        dest.writeString(topicsUpdDate);
    }

    /**
     * Lets Android rebuild single instances and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public TopicItemModel createFromParcel(Parcel in) {
            return new TopicItemModel(in);
        }

        public TopicItemModel[] newArray(int size) {
            return new TopicItemModel[size];
        }
    };
}

/*
 * List adapter over the hashtag history that can narrow its rows to tags beginning with a search
 * query. The activity passes in the initial list, calls setQuery on each search and
 * resetHashTagList after reloads. Once query is non-null, getCount, getItem, getItemId and getView
 * all read hashTagListFiltered; before that they read the full list. Each row shows its tag with a
 * '#' prefix.
 */
package jp.ne.calmebex.twipple.tweet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TwippleUtils;

public class HashTagHistoryAdaptor extends BaseAdapter {
    // 登録されたハッシュタグの一覧（サジェスト用）
    private List<HashTag> hashTagList;
    // hashTagListからクエリにマッチするもののみを抽出したList
    private List<HashTag> hashTagListFiltered = null;

    private LayoutInflater layoutInflater = null;

    private String query = null;

    public HashTagHistoryAdaptor(Context context, List<HashTag> hashTagList){
        this.hashTagList = hashTagList;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Validates the query, rebuilds the filtered list and returns true only when some stored tag
     * equals the query exactly.
     */
    public boolean setQuery(String query) throws Exception{
        boolean found = false;

        // The pattern is tried on the query with '#' prepended, and find() needs a match anywhere
        // in it, not across the whole string.
        Matcher m1 = TwippleUtils.REGEX_HASH_EN.matcher("#" + query);

        if( m1.find() ) {
            this.query = query ;
        } else {
            // Thrown before query or the filtered list change, so the adaptor keeps its previous
            // contents.
            throw new Exception("illegal hash tag format:"+ query) ;
        }

        if(this.query != null){
            this.hashTagListFiltered = new ArrayList<HashTag>();
            for(HashTag tag : hashTagList){
                // Both checks are case-sensitive: for query 'and' with tags 'and' and 'android',
                // found becomes true and both tags are kept.
                if(!found && tag.getTag().equals(this.query)){
                    MyLog.d("Twipple", "find match:" + this.query);
                    found = true;
                }
                if(tag.getTag().startsWith(this.query)){
                    MyLog.d("Twipple", "find startsWith:" + tag.getTag());
                    hashTagListFiltered.add(tag);
                }
            }
        }

        return found;
    }

    @Override
    public int getCount() {
        // A non-null query means setQuery got past validation, so hashTagListFiltered has been
        // built.
        return query != null ? hashTagListFiltered.size(): hashTagList.size();
    }

    @Override
    public Object getItem(int position) {
        return query != null ? hashTagListFiltered.get(position) : hashTagList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the tag string's hashCode, so equal tags share an id.
        return query != null ? hashTagListFiltered.get(position).getTag().hashCode() :
            hashTagList.get(position).getTag().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View hashTagView;
        // Recycled rows are reused as they are; only their text is rewritten below.
        if(convertView == null){
            hashTagView = layoutInflater.inflate(R.layout.hash_tag_history_row, null);
        } else {
            hashTagView = convertView;
        }

        TextView hashTag = (TextView)hashTagView.findViewById(R.id.HashTag);
        HashTag tag = (HashTag)getItem(position);

        String hashTagStr = "#" + tag.getTag();
        hashTag.setText(hashTagStr);

        return hashTagView;
    }

    public void resetHashTagList(List<HashTag> list) {
        this.hashTagList = list;
    }

}

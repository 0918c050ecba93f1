/*
 * Backs the filter screen's expandable list with group titles and a matching list of child
 * FilterBean lists, both supplied by the caller. Child rows in the last group are checkbox toggles
 * whose state lives in three boolean fields, read and set through the getters and setters. In the
 * other groups the last child gets the add-row layout and the rest the plain row layout. The
 * owning activity seeds the flags before setting the adapter and reads them back when saving.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.R;

public class FilterAdapter extends BaseExpandableListAdapter {
    private Activity activity;

    private List<String> parentList;
    private List<List<FilterBean>> childrenList;

    /**
     * Toggle states for the three rows of the last group, changed directly by the checkbox
     * listeners.
     */
    private boolean diffLang = false;
    private boolean noFriendsMention = false;
    private boolean noEnglishDm = false;

    public FilterAdapter(final Activity activity, final List<String> parentList, final List<List<FilterBean>> childrenList) {

        this.activity = activity;

        this.parentList = parentList;
        this.childrenList = childrenList;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the FilterBean by position; a position outside the lists throws
        // IndexOutOfBoundsException.
        return childrenList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, so with hasStableIds true an id only stays valid until the lists are
        // replaced.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View view = null;
        // convertView is never reused: every call inflates a fresh row, so a row's layout always
        // matches its position.
        LayoutInflater inflater = LayoutInflater.from(activity);

        // In the last (toggle) group, each checkbox is set before its listener is attached, so
        // setting it fires no callback. For example, child 1 reads and writes diffLang, and any
        // child from 2 up uses noEnglishDm.
        if (groupPosition == parentList.size() - 1) {
            view = inflater.inflate(R.layout.filter_item_row_check, null);
            if (childPosition == 0) {
                ((CheckBox) (view.findViewById(R.id.check)))
                        .setChecked(this.noFriendsMention);
            } else if (childPosition == 1) {
                ((CheckBox) (view.findViewById(R.id.check)))
                        .setChecked(this.diffLang);
            } else {
                ((CheckBox) (view.findViewById(R.id.check)))
                        .setChecked(this.noEnglishDm);
            }
            ((CheckBox) (view.findViewById(R.id.check)))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        // The listener captures childPosition, so each checkbox updates only its
                        // own flag.
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (childPosition == 0) {
                                noFriendsMention = isChecked;
                            } else if (childPosition == 1) {
                                diffLang = isChecked;
                            } else {
                                noEnglishDm = isChecked;
                            }
                        }
                    });
        } else if (isLastChild == true) {
            view = inflater.inflate(R.layout.filter_item_row_add, null);
        } else {
            view = inflater.inflate(R.layout.filter_item_row, null);
        }

        // Every row type shows the bean's text, so all three layouts need a TextView with id
        // chile_text.
        String value = childrenList.get(groupPosition).get(childPosition).getText();
        ((TextView) view.findViewById(R.id.chile_text)).setText(value);

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return parentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // Group rows reuse convertView when one is passed in, since all group rows share one
        // layout.
        View view = convertView;
        LayoutInflater inflater = LayoutInflater.from(activity);

        if (view == null) {
            view = inflater.inflate(R.layout.filter_category_row, null);
        }

        ((TextView) view.findViewById(R.id.chile_text))
                .setText(parentList.get(groupPosition));

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // All children are selectable, so taps on stored rows, add rows and toggle rows all reach
        // onChildClick.
        return true;
    }

    public void setDiffLang(boolean diffLang) {
        this.diffLang = diffLang;
    }

    public boolean isDiffLang() {
        return diffLang;
    }

    public void setNoFriendsMention(boolean noFriendsMention) {

        this.noFriendsMention = noFriendsMention;
    }

    public boolean isNoFriendsMention() {
        return noFriendsMention;
    }

    public boolean isNoEnglishDm() {
        return noEnglishDm;
    }

    public void setNoEnglishDm(boolean noEnglishDm) {
        this.noEnglishDm = noEnglishDm;
    }
}

/*
 * Serializable holder for one filter entry, passed between screens as an Intent extra. It keeps
 * the category, the text, the hidden user id, four per-timeline flags and whether the entry is
 * stored data or a placeholder row. setStatus lets a caller set one of the timeline flags by a
 * numeric id.
 */
package jp.ne.calmebex.twipple.setting;

import java.io.Serializable;

/**
 * filter情報Bean
 *
 */
public class FilterBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private HideCategory category;
    private String text;

    /**
     * Stays 0 until setHiddenUserId is called; neither constructor sets it.
     */
    private long hiddenUserId = 0L;
    private boolean homeFilter = false;
    private boolean mentionFilter = false;
    private boolean listFilter = false;
    private boolean searchFilter = false;

    /**
     * The filter screen builds one list group per value, in this order.
     */
    public enum HideCategory {
        WORD,
        CLIENT,
        USER,
        OTHER
    }

    // データあり=true 新規登録用項目=false
    private boolean isFilterData;

    public FilterBean() {

    }

    /**
     * Sets every field through the setters; hiddenUserId is left at 0.
     */
    public FilterBean(final HideCategory category,
                      final String text,
                      final boolean homeFilter,
                      final boolean mentionFilter,
                      final boolean listFilter,
                      final boolean searchFilter,
                      final boolean isFilterData) {
        this.setCategory(category);
        this.setText(text);
        this.setHomeFilter(homeFilter);
        this.setMentionFilter(mentionFilter);
        this.setListFilter(listFilter);
        this.setSearchFilter(searchFilter);
        this.setFilterData(isFilterData);
    }

    public void setCategory(final HideCategory category) {
        this.category = category;
    }

    public HideCategory getCategory() {
        return category;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setHomeFilter(final boolean homeFilter) {
        this.homeFilter = homeFilter;
    }

    public boolean isHomeFilter() {
        return homeFilter;
    }

    public void setMentionFilter(final boolean mentionFilter) {
        this.mentionFilter = mentionFilter;
    }

    public boolean isMentionFilter() {
        return mentionFilter;
    }

    public void setListFilter(final boolean listFilter) {
        this.listFilter = listFilter;
    }

    public boolean isListFilter() {
        return listFilter;
    }

    public void setSearchFilter(final boolean searchFilter) {
        this.searchFilter = searchFilter;
    }

    public boolean isSearchFilter() {
        return searchFilter;
    }

    public void setFilterData(final boolean isFilterData) {
        this.isFilterData = isFilterData;
    }

    public boolean isFilterData() {
        return isFilterData;
    }

    public long getHiddenUserId() {
        return hiddenUserId;
    }

    public void setHiddenUserId(long hiddenUserId) {
        this.hiddenUserId = hiddenUserId;
    }

    /**
     * Sets one timeline flag chosen by belongId: 1 home, 2 mention, 5 search, 11 list; any other
     * id changes nothing. For example, setStatus(5, true) turns searchFilter on.
     */
    public void setStatus(int belongId, boolean isFilter){
        switch (belongId) {
            case 1:
                setHomeFilter(isFilter);
                break;
            case 2:
                setMentionFilter(isFilter);
                break;
            case 5:
                setSearchFilter(isFilter);
                break;
            case 11:
                setListFilter(isFilter);
                break;
            default:
                break;
        }
    }
}

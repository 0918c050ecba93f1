/*
 * Wraps a list of TopicItemModel entries in a field named topics.
 */
package jp.ne.calmebex.twipple.news;

import java.util.ArrayList;

public class TopicListModel {
    public ArrayList<TopicItemModel> topics;
}

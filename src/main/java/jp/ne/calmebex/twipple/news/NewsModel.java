/*
 * The root object the news JSON is parsed into; it holds the topic list.
 */
package jp.ne.calmebex.twipple.news;

public class NewsModel {

    public TopicListModel topicsList;
}

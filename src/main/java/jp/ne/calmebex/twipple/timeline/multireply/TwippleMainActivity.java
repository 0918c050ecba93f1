/*
 * Hosts the timeline screens as tabs, each tab running a child activity inside this TabActivity.
 * onCreate applies the theme and window feature, inflates one indicator view per tab from the same
 * layout, then createMainTab adds home, mention and, when a user list is available, list tabs. The
 * starting tab comes from the INTENT_CHILD_ACTIVITY extra, or home when it is absent.
 * setSelectedTabImage resets every tab icon and then marks only the one whose child activity is
 * current, and the tab-change listener reruns it on each switch.
 */
package jp.ne.calmebex.twipple.timeline.multireply;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.timeline.TimelineUtil;

import twitter4j.UserList;

public class TwippleMainActivity extends TabActivity {

    /**
     * Assigned in createMainTab from getTabHost(); it is null until then.
     */
    private TabHost mainTab;
    private View home = null;
    private View mention = null;
    private View message = null;
    private View list = null;
    private View search = null;
    /**
     * The value must equal a tab tag, and tags are the localized tab-name strings, e.g.
     * getString(R.string.tab_mention).
     */
    static final public String INTENT_CHILD_ACTIVITY = "child_activity";
    static final public int FLAG_MULTI_REPLY_MODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TwippleUtils.setTheme(this);
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, hence this order.
        TwippleUtils.requestWindowFeature(this);
        super.setContentView(R.layout.main_tab);

        TwippleUtils.setFeatureInt(this, R.layout.title_bar_multi_reply);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Each tab needs its own inflated view, because one view can be attached to only one
        // parent.
        home = inflater.inflate(R.layout.tab_top, null);
        ((ImageView) home.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_home);
        ((TextView) home.findViewById(R.id.tab_name)).setText(R.string.tab_home);

        mention = inflater.inflate(R.layout.tab_top, null);
        ((ImageView) mention.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_return);
        ((TextView) mention.findViewById(R.id.tab_name)).setText(R.string.tab_mention);

        message = inflater.inflate(R.layout.tab_top, null);
        ((ImageView) message.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_direct);
        ((TextView) message.findViewById(R.id.tab_name)).setText(R.string.tab_message);

        list = inflater.inflate(R.layout.tab_top, null);
        ((ImageView) list.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_list);
        ((TextView) list.findViewById(R.id.tab_name)).setText(R.string.tab_list);

        search = inflater.inflate(R.layout.tab_top, null);
        ((ImageView) search.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_search);
        ((TextView) search.findViewById(R.id.tab_name)).setText(R.string.tab_search);

        // Must run after the indicator views exist, since they are passed to setIndicator.
        createMainTab();

        // Registered after createMainTab, so the initial selection does not go through this
        // listener; setSelectedTab updates the icons itself.
        mainTab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                setSelectedTabImage();
            }
        });
    }

    public void createMainTab() {


        mainTab = getTabHost();
        // Tabs are added home, mention, list, which gives the child indices 0, 1 and 2 that
        // setSelectedTabImage reads.
        mainTab.addTab(mainTab.newTabSpec(getString(R.string.tab_home))
                .setIndicator(home).setContent(new Intent(this, TimelineHomeActivity.class)));
        mainTab.addTab(mainTab.newTabSpec(getString(R.string.tab_mention))
                .setIndicator(mention).setContent(new Intent(this, TimelineMentionActivity.class)));

        UserList displayedList = TimelineUtil.getDisplayedUserlist(this);
        // Element 0 of the cache result is taken as the list of the user's lists.
        List<?> myLists = Dao.getInstance(getApplicationContext()).getMyListInCache(this)[0];

        // The list tab is added only when both a displayed list exists and the cache is not empty;
        // otherwise only two tabs exist.
        if(displayedList != null && !myLists.isEmpty()) {
	        Intent intent = new Intent(this, TimelineListActivity.class);
	        intent.putExtra("EXTRA_USER_LIST", displayedList);
	        mainTab.addTab(
	        		mainTab.newTabSpec(getString(R.string.tab_list))
	        		.setIndicator(list).setContent(intent));
        }
        String startTab = getIntent().getStringExtra(INTENT_CHILD_ACTIVITY);
        if (startTab == null) {
            setSelectedTab(getString(R.string.tab_home));
        } else {
            setSelectedTab(startTab);
        }
    }

    public void setSelectedTabImage(){
        LocalActivityManager mgr = getLocalActivityManager();

        // Returns the child activity of the tab now shown.
        Activity currentActivity = mgr.getCurrentActivity();
        View home = getTabWidget().getChildAt(0);
        View mention = getTabWidget().getChildAt(1);
        // リストタブは存在しない場合があるためnullになり得る
        View list = getTabWidget().getChildAt(2);
        ((ImageView) home.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_home);
        ((ImageView) mention.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_return);
        if (list != null) {
            ((ImageView) list.findViewById(R.id.tab_image)).setImageResource(R.drawable.tab_list);
        }



        if(currentActivity instanceof TimelineHomeActivity){
            ImageView homeButtonImage = (ImageView) home.findViewById(R.id.tab_image);
            homeButtonImage.setImageResource(R.drawable.tab_home_selected);
        }else if(currentActivity instanceof TimelineMentionActivity){
            ImageView mentionButtonImage = (ImageView) mention.findViewById(R.id.tab_image);
            mentionButtonImage.setImageResource(R.drawable.tab_return_selected);
        }else if(currentActivity instanceof TimelineListActivity){
            // list is not null here, since a TimelineListActivity child exists only when the list
            // tab was added.
            ImageView listButtonImage = (ImageView) list.findViewById(R.id.tab_image);
            listButtonImage.setImageResource(R.drawable.tab_list_selected);
        }
    }

    private void setSelectedTab(String selectTab) {
        // Calls setSelectedTabImage directly because during createMainTab the change listener is
        // not yet set.
        mainTab.setCurrentTabByTag(selectTab);
        setSelectedTabImage();
    }

}

/*
 * RealLocalActivityManager does the actual work. It maps each tab id to an ActivityController and
 * a lifecycle state. startActivity builds a tab once, then moves it to started or resumed
 * depending on how far the group has got. The dispatch methods carry the parent's lifecycle to the
 * current tab, or to every tab. Every lifecycle call on a tab goes through move, which is the one
 * place that advances a controller and records its new state.
 */
package jp.ne.calmebex.twipple.timeline;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Robolectric's built-in shadows of TabActivity, ActivityGroup and TabHost only record the tabs and never
 * start the tab activities, and the platform's LocalActivityManager needs an activity thread Robolectric
 * does not have. These shadows let the platform's own TabActivity/TabHost code run, and start the tab
 * activities with Robolectric's ActivityController, embedded in their parent as the LocalActivityManager
 * does (parent, single mode: only the current tab is resumed). Use all five nested shadows with
 * {@code @Config(shadows = ...)} (or the {@code shadows} key of robolectric.properties).
 */
public final class RealTabs {

    /**
     * No instances are made; the class only groups the shadows.
     */
    private RealTabs() {
    }

    /**
     * With no overrides of its own, this shadow adds nothing beyond ShadowActivity, so
     * TabActivity's own methods run.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class RealLocalActivityManager {
        /**
         * The lifecycle steps in increasing order. A state of 0 means built but not yet created;
         * because STOPPED is the largest value, move tests it separately.
         */
        private static final int CREATED = 1;
        private static final int STARTED = 2;
        private static final int RESUMED = 3;
        private static final int STOPPED = 4;

        private Activity parent;
        /**
         * Insertion order is kept, so stop and destroy visit the tabs in the order they were first
         * started.
         */
        private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
        /**
         * For each tab id, the state that move last left it in.
         */
        private final Map<String, Integer> states = new HashMap<>();
        private String currentId;
        /**
         * The state the parent group last reached; a tab started later is brought only this far,
         * and is resumed only if the group is resumed.
         */
        private int groupState = CREATED;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
            groupState = CREATED;
        }

        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> c = activities.get(id);
            // Switching to another tab pauses the previous current tab back to STARTED before the
            // new one is moved.
            if (currentId != null && !currentId.equals(id)) {
                move(currentId, STARTED);
            }
            if (c == null) {
                Class<? extends Activity> cls;
                try {
                    // The tab's class is read from the intent's component, so the intent must name
                    // an explicit component; a class that cannot be loaded fails with
                    // IllegalStateException.
                    cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                c = Robolectric.buildActivity(cls, intent);
                // getParent() gives the tab host; the child still starts activities and gets their
                // results itself (Robolectric's own bookkeeping), as a parent would hand them on.
                Shadows.shadowOf(c.get()).setParent(parent);
                activities.put(id, c);
                // A state of 0 marks a controller that has not been created, so the first move
                // creates it.
                states.put(id, 0);
            }
            currentId = id;
            move(id, groupState == RESUMED ? RESUMED : STARTED);
            // The TabHost shows the tab activity's window as the tab's content.
            return c.get().getWindow();
        }

        /**
         * Steps a tab from its recorded state towards target, one lifecycle call at a time. For
         * example, a new tab (state 0) with target RESUMED is created, started with postCreate,
         * then resumed with postResume, ending at RESUMED. A RESUMED tab with target STARTED is
         * only paused.
         */
        private void move(String id, int target) {
            ActivityController<? extends Activity> c = activities.get(id);
            int st = states.get(id);
            if (st == 0) {
                c.create();
                st = CREATED;
            }
            // True only for STARTED and RESUMED, because STOPPED is numerically larger; a stopped
            // tab comes back through restart.
            if (target >= STARTED && target != STOPPED) {
                if (st == CREATED) {
                    c.start().postCreate(null);
                    st = STARTED;
                } else if (st == STOPPED) {
                    c.restart();
                    st = STARTED;
                }
            }
            if (target == RESUMED && st == STARTED) {
                c.resume().postResume();
                st = RESUMED;
            } else if (target == STARTED && st == RESUMED) {
                c.pause();
                st = STARTED;
            } else if (target == STOPPED) {
                // A tab that was only created goes straight to STOPPED without a stop call; stop
                // is called only on tabs that were started or resumed.
                if (st == RESUMED) {
                    c.pause();
                }
                if (st == RESUMED || st == STARTED) {
                    c.stop();
                }
                st = STOPPED;
            }
            states.put(id, st);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // currentId is set only after its controller is stored, and dispatchDestroy clears
            // both together, so the lookup always finds a controller.
            return currentId == null ? null : activities.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = activities.get(id);
            return c == null ? null : c.get();
        }

        @Implementation
        protected void dispatchResume() {
            groupState = RESUMED;
            if (currentId != null) {
                move(currentId, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The group state is set first, so a tab started while the group is paused is brought
            // only to STARTED.
            groupState = STARTED;
            if (currentId != null) {
                move(currentId, STARTED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            groupState = STOPPED;
            // Every tab is stopped, not only the current one.
            for (String id : activities.keySet()) {
                move(id, STOPPED);
            }
        }

        @Implementation
        protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
            return null;
        }

        @Implementation
        protected void removeAllActivities() {
            // Removing the tabs is done by destroying them all, which also clears the current id.
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Each tab is stopped before it is destroyed, so its controller goes through pause and
            // stop first. The maps and current id are then cleared, so a later startActivity
            // builds fresh controllers.
            for (String id : new ArrayList<>(activities.keySet())) {
                move(id, STOPPED);
                activities.get(id).destroy();
            }
            activities.clear();
            states.clear();
            currentId = null;
        }
    }
}

/*
 * Drives the app from its launcher entry through each activity it opens, then reports the final
 * screen. start builds the first activity with launch. It then lets waitForNext run the app until
 * another activity is requested and launches that, for up to ten hops. printTexts and save then
 * read the last activity's view tree. Output goes to standard output and a PNG file with no
 * assertions, so the run passes unless something throws.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the launcher's part under Robolectric. Launches SplashActivity with the MAIN/LAUNCHER
 * intent, follows the activities it starts, prints the screen that shows with its texts, and saves a
 * picture of it to target/screen.png. Run it with {@code mvn test -Dtest=AppStart} (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // Naming SplashActivity explicitly gives the intent a component, which launch needs to
        // find the class.
        launch.setClassName("jp.ne.calmebex.twipple", SplashActivity.class.getName());
        Activity current = launch(launch);
        // At most ten hops, so two activities that keep starting each other cannot loop forever.
        for (int step = 0; step < 10; step++) {
            Intent next = waitForNext(current);
            if (next == null) {
                break;
            }
            System.out.println("started: " + next);
            current = launch(next);
        }
        System.out.println("screen: " + current.getClass().getName()
                + (current.isFinishing() ? " (finishing)" : ""));
        printTexts(current.getWindow().getDecorView(), "  ");
        save(current, "target/screen.png");
        System.out.println("picture: target/screen.png");
    }

    private static Activity launch(Intent intent) throws Exception {
        // Loads the class named by the intent's component. An intent without one would fail here,
        // which is why waitForNext only hands back intents that name one.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the create, start and resume callbacks, so the returned activity has its
        // layout in place.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Lets the main looper and the app's worker threads run until the activity starts another, or 8 s pass. */
    private static Intent waitForNext(Activity activity) throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // seen once.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                // Activities started from the application context are recorded there rather than
                // on the activity, so both places are checked.
                next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
            }
            // An intent without a component has already been removed from the queue above and is
            // skipped; the wait goes on.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void printTexts(View view, String indent) {
        // Returning here skips the whole subtree of an invisible or gone view, since its children
        // are not shown either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Also covers TextView subclasses such as Button and EditText; empty texts are left out.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is passed on unchanged, so the output is a flat list in depth-first
                // order.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 pixels, so the picture has
        // a fixed size whatever the configured display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in Robolectric's native graphics mode.
        root.draw(new Canvas(bitmap));
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

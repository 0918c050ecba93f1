// Stand-in for the AppDriver SDK's offer screen (net.adways.appdriver.sdk), which no registry serves:
// no offer comes back, so the screen says so and earns nothing.
package net.adways.appdriver.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AppDriverPromotionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("No offers available.");
        setContentView(text);
    }
}

package jp.ne.calmebex.twipple.widget;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test host part: Android lets an app that targets an SDK before 21 (this one targets 19) start a service by
 * an implicit intent, with only a warning; Robolectric refuses such an intent for every target.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowImplicitServiceContext extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}

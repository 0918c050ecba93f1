/*
 * Runs GcmRegisterService's intent handling once on the test thread through Robolectric's
 * IntentService controller, then expects getRegisId to return an empty string.
 */
package jp.ne.calmebex.twipple.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import jp.ne.calmebex.twipple.common.TwippleSharepres;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GCM registration as SplashActivity starts it: the GCM stand-in hands out no id, so none is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmRegisterServiceTest {

    @Test
    public void noRegistrationIdIsStoredWhenNoneComes() {
        Context context = RuntimeEnvironment.getApplication();

        // handleIntent calls onHandleIntent synchronously, so the assert needs no wait.
        Robolectric.buildIntentService(GcmRegisterService.class, new Intent(context, GcmRegisterService.class))
                .create().handleIntent();

        assertEquals("", TwippleSharepres.getInstance(context).getRegisId());
    }
}

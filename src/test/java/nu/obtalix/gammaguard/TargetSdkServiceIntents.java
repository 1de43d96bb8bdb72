package nu.obtalix.gammaguard;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host glue: Android refuses a service intent that names no component or package only when the
 * app targets API 21 or later (before that it logs a warning and resolves it); Robolectric refuses
 * it whatever the target. This applies Android's rule, so the implicit service intents of the app
 * (manifest target 19) reach the services as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TargetSdkServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}

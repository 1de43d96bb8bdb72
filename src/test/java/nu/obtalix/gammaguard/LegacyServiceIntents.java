package nu.obtalix.gammaguard;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host behaviour Robolectric leaves out: Android refuses an implicit service intent only for apps
 * that target API 21 or later, and only logs it for older targets. The app targets 19 (manifest)
 * and starts its services by action (e.g. "nu.obtalix.gammaGuard.protocolService"), so with this
 * shadow those starts are recorded as on a device; AppHost resolves them through the manifest.
 * Use with {@code @Config(shadows = LegacyServiceIntents.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}

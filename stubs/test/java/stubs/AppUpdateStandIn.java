/*
 * Stand-in for the Play Store's in-app update service: a shadow of AppUpdateManagerFactory hands
 * out one FakeAppUpdateManager (which app-update ships) per application, for a run or test to set.
 */
package stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.WeakHashMap;

@Implements(AppUpdateManagerFactory.class)
public class AppUpdateStandIn {
    private static final Map<Context, FakeAppUpdateManager> managers = new WeakHashMap<>();

    public static synchronized FakeAppUpdateManager get(Context context) {
        return managers.computeIfAbsent(context.getApplicationContext(), FakeAppUpdateManager::new);
    }

    /**
     * The real factory's manager asks the Play Store; this returns the application's one
     * FakeAppUpdateManager instead.
     */
    @Implementation
    protected static AppUpdateManager create(Context context) {
        return get(context);
    }
}

/*
 * Launcher: does the host's part of starting the app. Robolectric stands in for Android and starts
 * HealthActivity, the launcher activity, with the stand-ins of this folder; every trace is printed.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import com.belsavex.medmbp.diary.HealthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        HealthActivity activity = controller.get();
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + " in " + activity.getPackageName() + ", resumed: " + !activity.isFinishing());
        controller.pause().stop().destroy();
        System.out.println("stopped " + activity.getComponentName().flattenToShortString());
    }
}

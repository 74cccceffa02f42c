/*
 * Tests the activity's AppUpdater against Play Core's FakeAppUpdateManager, taken from
 * AppUpdateStandIn for the activity. The updater is read from the private field mAppUpdater, so
 * renaming that field breaks setUp. offer() makes an immediate update available with version code
 * 42, a priority and a staleness in days. check() runs checkUpdate with a threshold in days and
 * idles the main looper so the fake's task listeners run. The expected rule: priority 4 installs
 * at once without a native call, while priority 2 asks the user only when the staleness reaches
 * the threshold.
 */
package com.belsavex.medmbp.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Set;

import stubs.AppUpdateStandIn;
import stubs.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private HealthActivity mActivity;
    private FakeAppUpdateManager mPlay;
    private AppUpdater mUpdater;

    @Before
    public void setUp() {
        NativeCore.reset();
        mActivity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        mPlay = AppUpdateStandIn.get(mActivity);
        // Reflection keeps the test on the instance the activity itself created, instead of a
        // second updater.
        mUpdater = ReflectionHelpers.getField(mActivity, "mAppUpdater");
    }

    private void offer(int priority, Integer staleDays) {
        // The version code 42 given here is the number expected later in askUserToUpdate(42).
        mPlay.setUpdateAvailable(42, AppUpdateType.IMMEDIATE);
        mPlay.setUpdatePriority(priority);
        // A null value makes the fake report no staleness at all, as in
        // anUrgentUpdateInstallsAtOnce.
        mPlay.setClientVersionStalenessDays(staleDays);
    }

    private void check(int days) {
        mUpdater.checkUpdate(days);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUrgentUpdateInstallsAtOnce() {
        // High priority with no staleness is expected to open the immediate flow directly and
        // never call into native code.
        offer(4, null);
        check(7);
        assertTrue(mPlay.isImmediateFlowVisible());
        assertTrue(NativeCore.calls().isEmpty());
    }

    @Test
    public void aStaleUpdateAsksTheUserAndAFreshOneWaits() {
        // Three checks: staleness 3 against a threshold of 7 must wait, no update with threshold 0
        // must do nothing, and staleness 7 against 7 must ask. That gives exactly one
        // askUserToUpdate(42).
        offer(2, 3);
        check(7);
        mPlay.setUpdateNotAvailable();
        check(0);
        offer(2, 7);
        check(7);

        assertFalse(mPlay.isImmediateFlowVisible());
        assertEquals(Collections.singletonList("askUserToUpdate(42)"), NativeCore.calls());
    }

    @Test
    public void installStartsTheImmediateFlowAndDropsTheListenerWhenDone() {
        offer(0, null);
        // install() is expected to open the immediate flow even at priority 0, because the
        // priority rule applies only to checkUpdate.
        mUpdater.install();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mPlay.isImmediateFlowVisible());

        // The fake tells listeners nothing of an immediate flow, so the states come as Play sends them.
        InstallStateUpdatedListener listener = ReflectionHelpers.getField(mUpdater, "listener");
        listener.onStateUpdate(InstallState.zza(InstallStatus.DOWNLOADING, 10, 100, 0, mActivity.getPackageName()));
        // While the update is still downloading, the listener the updater registered must stay
        // registered.
        assertEquals(1, registered().size());
        listener.onStateUpdate(InstallState.zza(InstallStatus.INSTALLED, 100, 100, 0, mActivity.getPackageName()));
        // Once INSTALLED arrives, the updater is expected to have unregistered its listener,
        // leaving the fake's set empty.
        assertTrue(registered().isEmpty());
    }

    /** The listeners registered with the fake (zza and zzb are app-update 2.1.0's obfuscated names). */
    private Set<?> registered() {
        // Reaches the fake's listener set through two internal fields of the library, so this
        // helper breaks if those field names change.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(mPlay, "zza"), "zzb");
    }
}

/*
 * Checks that HealthActivity launches under Robolectric with the expected package name and that an
 * activity result reaches a SmartLock created for it. An OK result for request 38723 must arrive
 * at listener 3 as a successful save.
 */
package com.belsavex.medmbp.diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.belsavex.SmartLock.SmartLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
    @Before
    public void setUp() {
        NativeCore.reset();
    }

    @Test
    public void launchedActivityHandsResultsToSmartLock() {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        assertEquals("com.belsavex.medmbp.diary", activity.getPackageName());

        SmartLock.create(activity).setListener(3);
        // callOnActivityResult calls onActivityResult directly, with no started screen. The
        // request code alone must make the activity hand the result to SmartLock.
        shadowOf(activity).callOnActivityResult(38723, Activity.RESULT_OK, null);

        assertEquals("onSaveResult(3, true)", NativeCore.calls().get(0));
    }
}

package com.belsavex.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class ANTDiscoveryTest {
    private Application mApp;

    @Before
    public void setUp() {
        NativeCore.reset();
        mApp = RuntimeEnvironment.getApplication();
        AntPluginPcc.devicesInRange.add(new AntPluginPcc.DeviceInRange(AntPlusBloodPressurePcc.class, "Cuff", 101));
        AntPluginPcc.devicesInRange.add(new AntPluginPcc.DeviceInRange(AntPlusHeartRatePcc.class, "Strap", 202));
    }

    @After
    public void tearDown() {
        // Without this, the next setUp would add both devices again and each would be reported
        // twice.
        AntPluginPcc.devicesInRange.clear();
    }

    private void install(String... packageNames) {
        for (String name : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
    }

    private ANTDiscovery startWithAnt(long ptr, int timeoutMs) {
        // Both packages are needed; createGivesNullWithoutTheAntServices shows that the socket
        // service alone still gives null.
        install("com.dsi.ant.service.socket", "com.dsi.ant.plugins.antplus");
        ANTDiscovery discovery = ANTDiscovery.create(mApp);
        discovery.start(ptr, timeoutMs);
        shadowOf(Looper.getMainLooper()).idle();
        return discovery;
    }

    @Test
    public void devicesInRangeAreReportedThenTheEndOnce() {
        ANTDiscovery discovery = startWithAnt(5, 10000);
        discovery.stop();
        // The second stop must not report another end; the expected list holds
        // onDiscoveryFinished(5) once.
        discovery.stop();

        // Each device is expected as display name plus kind, and an id of number:kind. For
        // example, Cuff in a blood-pressure search gives "CuffBPM" and "101:BPM".
        assertEquals(Arrays.asList("ANT.onDeviceFound(5, CuffBPM, 101:BPM)", "ANT.onDeviceFound(5, StrapHRM, 202:HRM)",
                "ANT.onDiscoveryFinished(5)"), NativeCore.calls());
    }

    @Test
    public void aTimeoutOfZeroSearchesFiveSecondsAndANewStartCancelsTheOldTimeout() throws Exception {
        ANTDiscovery discovery = startWithAnt(5, 100);
        // Restarting with ptr 6 and a timeout of 0 must cancel the 100 ms timeout of the first
        // start. After 300 ms, only the two device calls from the first start may exist, with no
        // finish for 5.
        discovery.start(6, 0);
        Thread.sleep(300);
        assertEquals(2, NativeCore.calls().size());

        long started = System.currentTimeMillis();
        NativeCore.await("ANT.onDiscoveryFinished(6)", 7000);
        // A timeout of 0 is expected to mean a search of about five seconds; 4500 ms leaves room
        // for timer slack. The finish for 6 must be the only call added.
        assertTrue(System.currentTimeMillis() - started >= 4500);
        assertEquals(3, NativeCore.calls().size());
    }

    @Test
    public void createGivesNullWithoutTheAntServices() {
        assertNull(ANTDiscovery.create(mApp));
        install("com.dsi.ant.service.socket");
        assertNull(ANTDiscovery.create(mApp));
    }
}

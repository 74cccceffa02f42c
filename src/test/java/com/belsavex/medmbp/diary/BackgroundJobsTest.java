/*
 * Builds GcmListenerService under Robolectric and feeds it a new token and data-only
 * RemoteMessages made from a Bundle, then compares the native callbacks recorded in NativeCore.
 * push() takes alternating keys and values. The expected callback passes tag, message, agent URL,
 * observer, medical record, occurrence time and state in that order, with null for any key not
 * sent. A last test sends an explicit broadcast to BackgroundSensorAlarmReceiver and checks that
 * it only logs.
 */
package com.belsavex.medmbp.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import stubs.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private GcmListenerService mService;

    @Before
    public void setUp() {
        NativeCore.reset();
        mService = Robolectric.buildService(GcmListenerService.class).create().get();
    }

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Reads keys and values in pairs; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        mService.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void tokensAndMessagesReachTheNativeCore() {
        mService.onNewToken("token-1");
        push("tag", "reminder", "message", "Measure now", "protocol", "https://", "host", "agent.example", "port", "8443",
                "observer", "o1", "medical_record", "m1", "occurred_at", "2024-03-05", "state", "new");

        assertEquals(Arrays.asList("setGCMRegistrationID(token-1)",
                "onGCMMessageReceived(reminder, Measure now, https://agent.example:8443, o1, m1, 2024-03-05, new)"), NativeCore.calls());
    }

    @Test
    public void theAgentUrlNeedsProtocolAndHost() {
        // Without a port the URL is protocol plus host only. Without a host the URL is null, even
        // when a port is given.
        push("protocol", "https://", "host", "agent.example");
        push("protocol", "https://", "port", "8443");

        assertEquals(Arrays.asList("onGCMMessageReceived(null, null, https://agent.example, null, null, null, null)",
                "onGCMMessageReceived(null, null, null, null, null, null, null)"), NativeCore.calls());
    }

    @Test
    public void theAlarmOnlyLogsFromLollipopOn() {
        Application app = RuntimeEnvironment.getApplication();
        // setClass makes the intent explicit, so only this receiver gets the broadcast.
        app.sendBroadcast(new Intent().setClass(app, BackgroundSensorAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("BackgroundSensorAlarmReceiver::onReceive()")));
        // The receiver must not start any service; its log line is the only effect the test
        // expects.
        assertNull(shadowOf(app).getNextStartedService());
    }
}

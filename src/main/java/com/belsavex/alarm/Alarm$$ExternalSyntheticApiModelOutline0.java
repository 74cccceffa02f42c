/*
 * Static wrappers that each make one Android platform call and return its result. They read or
 * check a Health Connect exception and build a notification channel, a key-generation spec builder
 * or a Calendar builder. They also toggle recents screenshots on HealthActivity and start
 * HealthService in the foreground with a service type.
 */
package com.belsavex.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.health.connect.HealthConnectException;
import android.security.keystore.KeyGenParameterSpec;

import com.belsavex.medmbp.diary.HealthActivity;
import com.belsavex.medmbp.diary.HealthService;

import java.util.Calendar;

public final class Alarm$$ExternalSyntheticApiModelOutline0 {
    public static int m(HealthConnectException e) {
        return e.getErrorCode();
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Throws ClassCastException for any other object, so check it with m_3 first.
     */
    public static HealthConnectException m(Object o) {
        return (HealthConnectException) o;
    }

    public static KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static Calendar.Builder m() {
        return new Calendar.Builder();
    }

    public static void m_2() {}

    public static void m(HealthActivity activity, boolean enabled) {
        activity.setRecentsScreenshotEnabled(enabled);
    }

    /**
     * The type argument is passed as the foreground service type for this notification id.
     */
    public static void m(HealthService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static boolean m_3(Object o) {
        return o instanceof HealthConnectException;
    }
}

package com.belsavex.medmbp.diary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BackgroundSensorAlarmReceiver below API 21; nothing binds to it.
 */
public class HealthService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

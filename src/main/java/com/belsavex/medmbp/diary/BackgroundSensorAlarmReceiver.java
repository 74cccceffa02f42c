/*
 * Handles an alarm broadcast by logging it and, only on devices older than Lollipop, starting
 * HealthService; on newer releases nothing is started.
 */
package com.belsavex.medmbp.diary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belsavex.logger.Logger;

public class BackgroundSensorAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent workIntent) {
        Logger.str("BackgroundSensorAlarmReceiver::onReceive()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The intent names HealthService explicitly and also carries the START action string.
            Intent startHealthServiceIntent = new Intent("com.belsavex.medmbp.diary.action.healthservice.START").setClass(context, HealthService.class);
            context.startService(startHealthServiceIntent);
        }
    }
}

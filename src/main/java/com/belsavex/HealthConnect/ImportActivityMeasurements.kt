/*
 * Imports activity totals from Health Connect and passes them to the controller's listener as
 * fixed-size byte packets. When importActivity is set, it first sums steps, distance and active
 * calories from importActivityCal up to now and sends them as one realtime packet. It then
 * aggregates the span from fromTimestamp up to the earlier of toTimestamp and importActivityCal in
 * 5-minute buckets, sends one packet per bucket and reports the finish. Each callback runs only
 * while importIndex still equals the controller's importIndex, so a newer import mutes an older
 * one.
 */
package com.belsavex.HealthConnect

import android.health.connect.HealthConnectException
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.belsavex.HealthConnect.HealthConnectController.Companion.RDT_ACTIVITY
import com.belsavex.HealthConnect.HealthConnectController.Companion.RDT_ACTIVITY_REALTIME
import com.belsavex.HealthConnect.HealthConnectController.Companion.context
import com.belsavex.HealthConnect.HealthConnectController.Companion.onImportData
import com.belsavex.HealthConnect.HealthConnectController.Companion.onImportFinished
import com.belsavex.HealthConnect.HealthConnectController.Companion.onImportQuotaExceeded
import com.belsavex.logger.Logger
import java.time.Duration
import java.time.Instant
import java.util.Calendar

suspend fun readActivityMeasurements(
    importActivity: Boolean, importActivityCal: Calendar,
    activityAggregationMetricsSet: Set<AggregateMetric<Comparable<*>>>,
    healthConnectController: HealthConnectController,
    importIndex: ULong, toTimestamp: Long, fromTimestamp: Long
) {
    // One try covers both phases, so a failure in the realtime step also skips the history step
    // and goes straight to the catch.
    try {
        val healthConnectClient = HealthConnectClient.getOrCreate(context);
        if (importActivity) {
            // fetch total activity from the calendar time up to now
            val activityAggregationItemDay = healthConnectClient.aggregate(
                AggregateRequest(
                    activityAggregationMetricsSet,
                    TimeRangeFilter.between(
                        Instant.ofEpochMilli(importActivityCal.timeInMillis),
                        Instant.now()
                    )
                )
            );
            // send data
            val byteArray = ByteArray(12);
            // Realtime packet layout: steps at byte 0, distance in whole metres at 4, active
            // calories at 8, each a dword; a metric with no value writes 0, and toInt cuts off
            // fractions.
            healthConnectController.writeDword(
                byteArray,
                0,
                activityAggregationItemDay[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0
            );
            healthConnectController.writeDword(
                byteArray,
                4,
                activityAggregationItemDay[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.toInt() ?: 0
            );
            healthConnectController.writeDword(
                byteArray,
                8,
                activityAggregationItemDay[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inCalories?.toInt() ?: 0
            );
            if (importIndex == healthConnectController.importIndex) {
                // only apply data if another import wasn't started
                onImportData(healthConnectController.mListenerPtr, null, null, null, RDT_ACTIVITY_REALTIME, byteArray);
            }
        }

        // fetch data
        val fromDateTime = minOf(toTimestamp * 1000, importActivityCal.timeInMillis);
        // The timestamps are in seconds and the calendar is in milliseconds. Example:
        // fromTimestamp 1000 and toTimestamp 2000 with the calendar at 1,500,000 ms give a
        // fromDateTime of 1,500,000 ms. Since 1,000,000 is below that, the range from 1,000,000 to
        // 1,500,000 ms is queried. A start at or after the end reports success with no data.
        if (fromTimestamp * 1000 >= fromDateTime) {
            if (importIndex == healthConnectController.importIndex) {
                onImportFinished(healthConnectController.mListenerPtr, RDT_ACTIVITY, true, null);
            }
            return;
        }
        // The buckets are 5 minutes long, and each result carries its own end time and zone offset
        // for its packet.
        val activityAggregationItems = healthConnectClient.aggregateGroupByDuration(
            AggregateGroupByDurationRequest(
                activityAggregationMetricsSet,
                TimeRangeFilter.between(
                    Instant.ofEpochMilli(fromTimestamp * 1000),
                    Instant.ofEpochMilli(fromDateTime)
                ),
                Duration.ofMinutes(5)
            )
        );

        // send data
        for (activityAggregationItem in activityAggregationItems) {
            // Floors are read here even though the realtime packet has no floors field; a metric
            // without a value gives 0.
            val steps = activityAggregationItem.result[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0;
            val distance = activityAggregationItem.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters?.toInt()
                ?: 0;
            val calories = activityAggregationItem.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inCalories?.toInt()
                ?: 0;
            val floors = activityAggregationItem.result[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]?.toInt()
                ?: 0;
            val byteArray = ByteArray(25);
            // writeTime takes no offset; the dwords start at 9, so bytes 0 to 8 are left for the
            // bucket's end time and zone offset.
            healthConnectController.writeTime(
                byteArray,
                activityAggregationItem.endTime,
                activityAggregationItem.zoneOffset
            );
            // Dwords at 9, 13, 17 and 21 fill the 25-byte buffer exactly: steps, metres, calories,
            // floors.
            healthConnectController.writeDword(byteArray, 9, steps);
            healthConnectController.writeDword(byteArray, 13, distance);
            healthConnectController.writeDword(byteArray, 17, calories);
            healthConnectController.writeDword(byteArray, 21, floors);
            if (importIndex == healthConnectController.importIndex) {
                onImportData(healthConnectController.mListenerPtr, null, null, null, RDT_ACTIVITY, byteArray);
            }
        }
        if (importIndex == healthConnectController.importIndex) {
            // only apply data if another import wasn't started
            onImportFinished(healthConnectController.mListenerPtr, RDT_ACTIVITY, true, null);
        }
    } catch (ex: Exception) {
        // A superseded import ends silently, without logging or any callback.
        if (importIndex != healthConnectController.importIndex) {
           return;
        }
        Logger.err("HealthConnect", ex)
        // HealthConnectException exists only from API 34, so the version check must short-circuit
        // before the type test. The rate limit error is reported as quota exceeded rather than
        // failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ex is HealthConnectException
            && ex.errorCode == HealthConnectException.ERROR_RATE_LIMIT_EXCEEDED
        ) {
            onImportQuotaExceeded(healthConnectController.mListenerPtr, RDT_ACTIVITY);
        } else {
            // Every other exception reports a failed finish with the localized message, which may
            // be null.
            onImportFinished(healthConnectController.mListenerPtr, RDT_ACTIVITY, false, ex.localizedMessage);
        }
    }
}

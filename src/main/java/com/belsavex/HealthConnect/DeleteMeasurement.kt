/*
 * Deletes all records of each record class in the set within the time range, one suspending call
 * per class; an empty set deletes nothing.
 */
package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

suspend fun deleteRecordsInRange(
    permissions: Set<KClass<out Record>>,
    healthConnectClient: HealthConnectClient,
    timeRangeFilter: TimeRangeFilter
) {
    for (permission in permissions) {
        healthConnectClient.deleteRecords(permission, timeRangeFilter);
    }
}

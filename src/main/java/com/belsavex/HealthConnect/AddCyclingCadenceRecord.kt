/*
 * Adds the cadence record to the caller's list only when it ends no later than one second after
 * the exercise session ends.
 */
package com.belsavex.HealthConnect

import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record

suspend fun addCyclingCadenceRecord(
    record: Record,
    exerciseRecord: ExerciseSessionRecord,
    cyclingCadenceRecordsList: MutableList<CyclingPedalingCadenceRecord>
) {
    // The cast throws ClassCastException if record is not a cadence record.
    if ((record as CyclingPedalingCadenceRecord).endTime <= exerciseRecord.endTime.plusSeconds(1)) {
        cyclingCadenceRecordsList += record;
    }
}

package com.belsavex.HealthConnect

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.units.Mass
import com.belsavex.HealthConnect.HealthConnectController.Companion.context
import com.belsavex.HealthConnect.HealthConnectController.Companion.onImportData
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToInt

/**
 * Each record goes to the native side as the 9 time bytes of writeTime followed by the setter's
 * bytes. A record read after a newer import started is dropped.
 */
fun recordProcessor(
    setter: suspend (Record) -> ByteArray,
    timeOf: (Record) -> Pair<Instant, ZoneOffset?>,
    healthConnectController: HealthConnectController,
    importIndex: ULong,
    measurementTypeCode: Int
): suspend (Record) -> Unit = { record ->
    val (time, zoneOffset) = timeOf(record);
    val values = setter(record);
    val payload = ByteArray(9 + values.size);
    healthConnectController.writeTime(payload, time, zoneOffset);
    System.arraycopy(values, 0, payload, 9, values.size);
    if (importIndex == healthConnectController.importIndex) {
        val device = record.metadata.device;
        onImportData(healthConnectController.mListenerPtr, device?.model, device?.manufacturer,
            healthConnectController.getRecordId(context, record), measurementTypeCode, payload);
    }
}

// Instantaneous records give their time, interval records their start.
fun bloodPressureTime(record: Record) = (record as BloodPressureRecord).let { Pair(it.time, it.zoneOffset) }
fun weightTime(record: Record) = (record as WeightRecord).let { Pair(it.time, it.zoneOffset) }
fun glucoseTime(record: Record) = (record as BloodGlucoseRecord).let { Pair(it.time, it.zoneOffset) }
fun oxygenTime(record: Record) = (record as OxygenSaturationRecord).let { Pair(it.time, it.zoneOffset) }
fun temperatureTime(record: Record) = (record as BodyTemperatureRecord).let { Pair(it.time, it.zoneOffset) }
fun respirationRateTime(record: Record) = (record as RespiratoryRateRecord).let { Pair(it.time, it.zoneOffset) }
fun heartRateTime(record: Record) = (record as HeartRateRecord).let { Pair(it.startTime, it.startZoneOffset) }
fun sleepTime(record: Record) = (record as SleepSessionRecord).let { Pair(it.startTime, it.startZoneOffset) }
fun exerciseTime(record: Record) = (record as ExerciseSessionRecord).let { Pair(it.startTime, it.startZoneOffset) }

/**
 * The rate in hundredths as 16-bit little-endian, as temperature is sent: 16.5 gives 1650.
 */
fun respirationRateSetter(): suspend (Record) -> ByteArray = { record ->
    val rate = ((record as RespiratoryRateRecord).rate * 100).roundToInt();
    byteArrayOf((rate and 0xFF).toByte(), ((rate shr 8) and 0xFF).toByte())
}

/**
 * 16 bytes: weight x100 (32-bit), BMR kcal/day (16-bit), body fat % x100 (16-bit), lean mass x100
 * and water mass x100 (32-bit each), all little-endian. The body composition records are the ones
 * exportWeightMeasurement writes at the weight's instant; a missing one leaves its bytes 0.
 */
fun weightSetter(kg: Boolean, controller: HealthConnectController): suspend (Record) -> ByteArray = { record ->
    val weight = record as WeightRecord;
    val origin = weight.metadata.dataOrigin;
    val bmr = controller.getSpotDataRecord<BasalMetabolicRateRecord>(context, weight.time, origin);
    val bodyFat = controller.getSpotDataRecord<BodyFatRecord>(context, weight.time, origin);
    val leanMass = controller.getSpotDataRecord<LeanBodyMassRecord>(context, weight.time, origin);
    val waterMass = controller.getSpotDataRecord<BodyWaterMassRecord>(context, weight.time, origin);
    fun hundredths(mass: Mass?) = if (mass == null) 0 else ((if (kg) mass.inKilograms else mass.inPounds) * 100).roundToInt();

    val bytes = ByteArray(16);
    controller.writeDword(bytes, 0, hundredths(weight.weight));
    controller.writeWord(bytes, 4, bmr?.basalMetabolicRate?.inKilocaloriesPerDay?.roundToInt() ?: 0);
    controller.writeWord(bytes, 6, ((bodyFat?.percentage?.value ?: 0.0) * 100).roundToInt());
    controller.writeDword(bytes, 8, hundredths(leanMass?.mass));
    controller.writeDword(bytes, 12, hundredths(waterMass?.mass));
    bytes
}

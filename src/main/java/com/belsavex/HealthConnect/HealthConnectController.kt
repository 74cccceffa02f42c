/*
 * Connects native code to Android Health Connect. Native code calls the public methods to check
 * availability, request permissions, queue measurements for writing and start reads, and it gets
 * results back through the external callbacks, each given mListenerPtr. Export methods turn raw
 * arrays and integer codes into Health Connect records and add them to a mutex-guarded queue,
 * which export drains in batches of at most PART_SIZE. Import methods build a time filter and page
 * through readRecords on the shared Default-dispatcher scope; most of them encode each record as a
 * little-endian byte payload. An importIndex counter is bumped by each import so that
 * importMeasurements reports only while its import is still the latest, and registerContracts must
 * run before requestPermission.
 */
package com.belsavex.HealthConnect

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.health.connect.HealthConnectException
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureMeasurementLocation
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.*
import com.belsavex.logger.Logger
import java.time.Instant
import java.time.ZoneOffset
import java.util.Calendar
import kotlin.math.absoluteValue
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.JvmStatic

/**
 * Instances come only from create(), since the constructor is private. The companion holds what
 * every instance shares (the launcher, the scope and the contract), while each instance owns its
 * own listener handle, export queue and import counter.
 */
@Suppress("unused")
class HealthConnectController private constructor() {

    /**
     * Handle of the native listener, passed back unchanged in every callback and 0 until
     * setListener runs. It is volatile because coroutines on the Default dispatcher read it.
     */
    @Volatile internal var mListenerPtr = 0L

    companion object {
        /**
         * Largest number of records sent in one insertRecords call. For ordinary queued exports it
         * is also the backlog that must build up before any batch is sent.
         */
        private const val PART_SIZE = 1000

        /**
         * Measurement type codes shared with the native side; RDT_ANY expands to the union of the
         * listed codes in measurementTypeCodeToDataTypes.
         */
        private const val RDT_ANY = 10000
        private const val RDT_HEART_RATE = 8
        internal const val RDT_ACTIVITY = 15
        private const val RDT_BLOOD_PRESSURE = 2
        private const val RDT_OXYGEN = 4
        private const val RDT_GLUCOSE = 3
        private const val RDT_TEMPERATURE = 5
        private const val RDT_WEIGHT = 6
        private const val RDT_RESPIRATION_RATE = 24
        private const val RDT_SLEEP = 17
        private const val RDT_EXERCISE = 33
        internal const val RDT_ACTIVITY_REALTIME = 1111

        /**
         * Distance unit codes read by getDistanceRecords; any other value is treated as metres.
         */
        private const val RU_KM = 8
        private const val RU_MILES = 9
        private const val RU_METERS = 10
        private const val RU_FEET = 11

        /**
         * Status values passed to onConnected.
         */
        private const val STATUS_OK = 0
        private const val STATUS_NOT_INSTALLED = 1
        private const val STATUS_UNAVAILABLE = 2

        /**
         * Code that getCodeFromExerciseType returns for any unmapped type;
         * importExerciseMeasurements uses it to decide whether to send the session title as notes.
         */
        private const val EXERCISE_TYPE_OTHER: Byte = 1

        /**
         * Created by registerContracts. requestPermission throws
         * UninitializedPropertyAccessException if it is called before that.
         */
        private lateinit var requestPermissions: ActivityResultLauncher<Triple<Long, Int, Boolean>>
        
        /**
         * One contract instance serves every launch, so it carries the input of the latest
         * createIntent through to parseResult.
         */
        private val requestPermissionActivityContract = PermissionsRequester()

        /**
         * Shared scope for the background work of every instance; its coroutines run on the
         * Default dispatcher.
         */
        private val coroutineScope: CoroutineScope = CoroutineScope(context = Dispatchers.Default)

        /**
         * Only way to obtain an instance, since the constructor is private.
         */
        @JvmStatic
        fun create(): HealthConnectController {
            return HealthConnectController()
        }

        /**
         * Must be called while the activity is being created, because registerForActivityResult
         * may only be used before the activity reaches STARTED and throws IllegalStateException
         * after that. Calling it again replaces the launcher. The result triple is handed to
         * requestPermissionResultRoutine on the background scope.
         */
        @JvmStatic
        fun registerContracts(activity: FragmentActivity) {
            requestPermissions = activity.registerForActivityResult(requestPermissionActivityContract) {
                    triple -> coroutineScope.launch { requestPermissionResultRoutine(triple) }
            }
        }

        /**
         * Returns write permissions when exporting and read permissions when importing, one for
         * each record class of the code. For example, RDT_BLOOD_PRESSURE with isExport false
         * yields the read permissions for blood pressure and heart rate. An unknown code gives an
         * empty set.
         */
        internal fun measurementTypeCodeToPermissions(
            measurementTypeCode: Int,
            isExport: Boolean
        ): Set<String> {
            val dataTypes = measurementTypeCodeToDataTypes(measurementTypeCode)
            return dataTypes.map { if (isExport) HealthPermission.getWritePermission(it) else HealthPermission.getReadPermission(it) }.toSet()
        }

        /**
         * Maps a measurement code to the record classes it touches. Codes overlap: HeartRateRecord
         * belongs to blood pressure, oxygen and heart rate.
         */
        private fun measurementTypeCodeToDataTypes(measurementTypeCode: Int): Set<KClass<out Record>> {
            return when (measurementTypeCode) {
                RDT_BLOOD_PRESSURE -> setOf(BloodPressureRecord::class, HeartRateRecord::class)
                RDT_GLUCOSE -> setOf(BloodGlucoseRecord::class)
                RDT_OXYGEN -> setOf(OxygenSaturationRecord::class, HeartRateRecord::class)
                RDT_TEMPERATURE -> setOf(BodyTemperatureRecord::class)
                RDT_WEIGHT -> setOf(WeightRecord::class, BasalMetabolicRateRecord::class, BodyFatRecord::class, LeanBodyMassRecord::class, BodyWaterMassRecord::class)
                RDT_HEART_RATE -> setOf(HeartRateRecord::class)
                RDT_ACTIVITY -> {
                    setOf(
                        StepsRecord::class,
                        DistanceRecord::class,
                        ActiveCaloriesBurnedRecord::class,
                        FloorsClimbedRecord::class
                    )
                }
                // Exercise reuses the whole activity set and adds the session and cycling cadence
                // classes.
                RDT_EXERCISE -> {
                    val ret = measurementTypeCodeToDataTypes(RDT_ACTIVITY).toMutableSet()
                    ret.addAll(
                        setOf(
                            ExerciseSessionRecord::class,
                            CyclingPedalingCadenceRecord::class
                        )
                    )
                    ret
                }
                RDT_SLEEP -> setOf(SleepSessionRecord::class)
                RDT_RESPIRATION_RATE -> setOf(RespiratoryRateRecord::class)
                // Union of every listed code. Classes that appear under several codes, such as
                // HeartRateRecord, are kept once because the result is a set.
                RDT_ANY -> {
                    val ret = mutableSetOf<KClass<out Record>>()
                    listOf(RDT_BLOOD_PRESSURE, RDT_GLUCOSE, RDT_OXYGEN, RDT_TEMPERATURE, RDT_WEIGHT, RDT_HEART_RATE,
                                RDT_ACTIVITY, RDT_SLEEP, RDT_RESPIRATION_RATE, RDT_EXERCISE).forEach {
                        ret.addAll(measurementTypeCodeToDataTypes(it)) }
                    ret
                }
                else -> emptySet()
            }
        }

        /**
         * Implemented in native code; the JVM side only declares them, and each call crosses into
         * the native library.
         */
        @Suppress("unused")
        @JvmStatic external fun onHasPermissionResult(listenerPtr: Long, measurementTypeCode: Int, isExport: Boolean, isGranted: Boolean)
        @Suppress("unused")
        @JvmStatic external fun onRequestPermissionResult(listenerPtr: Long, isGranted: Boolean)
        @Suppress("unused")
        @JvmStatic external fun onPermissionsQuotaExceeded()
        @Suppress("unused")
        @JvmStatic external fun onImportData(listenerPtr: Long, deviceName: String?, deviceManufacturer: String?, recordId: String?, measurementTypeCode: Int, data: ByteArray)
        @Suppress("unused")
        @JvmStatic external fun onImportFinished(listenerPtr: Long, measurementTypeCode: Int,  isSuccess: Boolean, errorMessage: String?)
        @Suppress("unused")
        @JvmStatic external fun onImportQuotaExceeded(listenerPtr: Long, measurementTypeCode: Int)
        @Suppress("unused")
        @JvmStatic private external fun onExportQueued(listenerPtr: Long)
        @Suppress("unused")
        @JvmStatic private external fun onExportQuotaExceeded(listenerPtr: Long)
        @Suppress("unused")
        @JvmStatic private external fun onExportFinished(listenerPtr: Long, isSuccess: Boolean)
        @Suppress("unused")
        @JvmStatic private external fun onConnected(listenerPtr: Long, status: Int)
        @Suppress("unused")
        @JvmStatic private external fun isImperialUnits(): Boolean
        @Suppress("unused")
        @JvmStatic private external fun isCels(): Boolean
        @Suppress("unused")
        @JvmStatic private external fun isKg(): Boolean
        /**
         * Supplies the context used for every Health Connect client and for starting activities.
         */
        @Suppress("unused")
        @JvmStatic external fun getContext(): Context
        /**
         * Re-fetched from native code on every access rather than cached.
         */
        internal val context: Context get() = getContext()
        @Suppress("unused")
        @JvmStatic private external fun isMmol(): Boolean
    }

    /**
     * Reports availability through onConnected, once for each call. When the provider needs an
     * update and resolveIssues is set, the store page is opened first, but the status sent is
     * still STATUS_NOT_INSTALLED, so only a later connect call can report a different status.
     * Every SDK status other than the three named ones is reported as OK.
     */
    fun connect(resolveIssues: Boolean) {
        // Devices below API 26 are reported as unavailable without querying the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            onConnected(mListenerPtr, STATUS_UNAVAILABLE)
            return
        }

        val context = getContext()
        val sdkStatus = HealthConnectClient.getSdkStatus(context)

        when (sdkStatus) {
            HealthConnectClient.SDK_UNAVAILABLE -> {
                onConnected(mListenerPtr, STATUS_UNAVAILABLE)
            }
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                if (resolveIssues) {
                    val uriString = "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        `package` = "com.android.vending" // Google Play
                        data = Uri.parse(uriString)
                        putExtra("overlay", true)
                        putExtra("callerId", context.packageName)
                        // The context may not be an activity, and starting an activity from a
                        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                }
                // Sent straight after the store page is launched; nothing waits for the user to
                // return.
                onConnected(mListenerPtr, STATUS_NOT_INSTALLED)
            }
            HealthConnectClient.SDK_AVAILABLE -> {
                onConnected(mListenerPtr, STATUS_OK)
            }
            else -> {
                onConnected(mListenerPtr, STATUS_OK)
            }
        }
    }

    /**
     * Returns at once. The check runs on the background scope, and checkPermission reports its
     * outcome, so nothing is returned here.
     */
    fun hasPermission(measurementTypeCode: Int, isExport:Boolean) {
        coroutineScope.launch { checkPermission(measurementTypeCode, isExport, this@HealthConnectController) }
    }

    /**
     * The listener handle and the request are packed into the launch input because parseResult
     * receives only a result code and an intent, and PermissionsRequester must return them from
     * there.
     */
    fun requestPermission(measurementTypeCode: Int, isExport: Boolean) {
        requestPermissions.launch(Triple(mListenerPtr, measurementTypeCode, isExport))
    }

    /**
     * Guards recordsToImport. In this class it is held only while the queue is read or changed,
     * never during a Health Connect call.
     */
    private val mutex = Mutex()
    /**
     * Bumped by each import start. Each import keeps the value it got and reports only while that
     * value still equals this field, so starting a new import silences the completion callbacks of
     * the previous one.
     */
    @Volatile internal var importIndex: ULong = 0UL
    /**
     * Queue of records waiting to be written, filled by the export methods and drained by export.
     * export replaces the list object when it drops a partial batch, so the queue must always be
     * reached through this field.
     */
    private var recordsToImport = mutableListOf<Record>()

    /**
     * With exportAll false, sends batches only while at least PART_SIZE records wait and leaves
     * smaller remainders queued. With exportAll true the threshold is 1, so everything is sent and
     * onExportFinished follows. Example: with 2,500 queued, exportAll false sends 1,000, then
     * 1,000, and keeps 500; exportAll true sends a third batch of 500, and the check on the empty
     * queue then ends the recursion.
     */
    suspend fun export(exportAll: Boolean) {
        val partSize = if (exportAll) 1 else PART_SIZE
        val partToExport = mutableListOf<Record>()
        // Only the copy and the removal happen under the lock, so records can be added while a
        // batch is being inserted.
        mutex.withLock {
            // A full flush of an empty queue still counts as success, so the caller gets its
            // finish callback.
            if (recordsToImport.size < partSize) {
                if (exportAll) onExportFinished(mListenerPtr, true)
                return
            }

            val partRecordsCount = min(recordsToImport.size, PART_SIZE)
            // subList is a view into the queue; addAll copies it before the removal below makes
            // the view invalid.
            partToExport.addAll(recordsToImport.subList(0, partRecordsCount)) // copy part into a new list

            Logger.str("HealthConnect::export() before drop ${recordsToImport.size})")

            // remove the copied part
            if (partRecordsCount == recordsToImport.size) {
                // When the whole queue went into this batch, it is cleared in place and no copy is
                // made.
                recordsToImport.clear()
            } else {
                // drop returns a new list, so the rest of the records are copied and the field is
                // reassigned.
                recordsToImport = recordsToImport.drop(partRecordsCount).toMutableList() // get the rest of items
            }

            Logger.str("HealthConnect::export() after drop ${recordsToImport.size})")
        }
        val context = getContext()
        val client = HealthConnectClient.getOrCreate(context)
        try {
            // Runs outside the lock. If it fails, the batch has already left the queue and is not
            // put back.
            val response = client.insertRecords(partToExport)

            Logger.str("HealthConnect::export() records inserted ${response.recordIdsList.size} out of ${partToExport.size}")

            // Recursion goes on only while a full batch remains (for a flush, any record), and
            // each level adds one more suspend call.
            if (recordsToImport.size >= partSize)
                export(exportAll) // tail recursion
            else if (exportAll)
                // Success depends only on the last batch: it is true when Health Connect returned
                // at least as many ids as records were sent.
                onExportFinished(mListenerPtr, response.recordIdsList.size >= partToExport.size)

        } catch (ex: RemoteException) {
            // Quota is detected from the exception message text; a RemoteException with any other
            // message is reported as a plain failure.
            if (ex.message?.contains("Rate limited request quota has been exceeded") == true)
                onExportQuotaExceeded(mListenerPtr)
            else
                onExportFinished(mListenerPtr, false)
        } catch (ex: Exception) {
            // Any other exception ends the export as failed, with no quota callback.
            onExportFinished(mListenerPtr, false)
        }
    }

    /**
     * Flushes the whole queue regardless of batch size; the result arrives through
     * onExportFinished or onExportQuotaExceeded.
     */
    fun exportRemaining() {
        Logger.str("HealthConnect::exportRemaining()")
        coroutineScope.launch { export(true) }
    }

    /**
     * Queues the records and then tries an ordinary batched export, which sends nothing until
     * PART_SIZE records wait. onExportQueued fires only after that attempt returns, so it follows
     * any batches the attempt sent.
     */
    fun addRecordsForExport(records: List<Record>) {
        coroutineScope.launch {
            mutex.withLock {
                recordsToImport.addAll(records)
            }
            export(false)
            onExportQueued(mListenerPtr)
        }
    }

    /**
     * Builds one blood pressure record from epoch milliseconds, a zone offset in seconds and whole
     * mmHg values. Unknown position or location codes become UNKNOWN. uid is stored as the
     * record's clientRecordId.
     */
    fun exportBloodPressureMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        systolic: Int,
        diastolic: Int,
        bodyPositionRaw: Int,
        measurementLocationRaw: Int
    ) {
        val records = mutableListOf<Record>()

        records.add(
            BloodPressureRecord(
                time = Instant.ofEpochMilli(timestamp),
                zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                systolic = Pressure.millimetersOfMercury(systolic.toDouble()),
                diastolic = Pressure.millimetersOfMercury(diastolic.toDouble()),
                bodyPosition = when (bodyPositionRaw) {
                     // Codes 1 to 3 here, and location codes 1 to 4 below, are the inverse of the
                     // mapping in importBloodPressureMeasurements.
                     1 -> BloodPressureRecord.BODY_POSITION_STANDING_UP
                     2 -> BloodPressureRecord.BODY_POSITION_SITTING_DOWN
                     3 -> BloodPressureRecord.BODY_POSITION_LYING_DOWN
                     else-> BloodPressureRecord.BODY_POSITION_UNKNOWN
                },
                measurementLocation = when (measurementLocationRaw) {
                     1 -> BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_WRIST
                     2 -> BloodPressureRecord.MEASUREMENT_LOCATION_RIGHT_WRIST
                     3 -> BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_UPPER_ARM
                     4 -> BloodPressureRecord.MEASUREMENT_LOCATION_RIGHT_UPPER_ARM
                     else-> BloodPressureRecord.MEASUREMENT_LOCATION_UNKNOWN
                },
                metadata = Metadata.unknownRecordingMethod(
                    clientRecordId = uid,
                    device = Device(
                        type = Device.TYPE_UNKNOWN,
                        manufacturer = manufacturer,
                        model = model
                    )
                )
            )
        )
        addRecordsForExport(records)
    }

    /**
     * Sample times are millisecond offsets from timestamp, paired by index with hrValues, and bpm
     * values are truncated toward zero. The record ends at the last offset, so hrTimestamps must
     * not be empty (last() would throw NoSuchElementException) and hrValues must be at least as
     * long. Example: offsets [0, 1000, 2000] give samples at T, T+1 s and T+2 s and a record from
     * T to T+2 s.
     */
    fun exportHeartRateMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        hrTimestamps: LongArray,
        hrValues: FloatArray
    ) {
        val samples = mutableListOf<HeartRateRecord.Sample>()
        for ((i, sampleTimestamp) in hrTimestamps.withIndex())
                samples.add(
                    HeartRateRecord.Sample(
                        time = Instant.ofEpochMilli(timestamp + sampleTimestamp),
                        beatsPerMinute = hrValues[i].toLong()
                    )
                )
        val records = mutableListOf<Record>()
        records.add(
            HeartRateRecord(
                startTime = Instant.ofEpochMilli(timestamp),
                startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                endTime = Instant.ofEpochMilli(timestamp + hrTimestamps.last()),
                endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                samples = samples,
                metadata = Metadata.unknownRecordingMethod(
                    clientRecordId = uid,
                    device = Device(
                        type = Device.TYPE_UNKNOWN,
                        manufacturer = manufacturer,
                        model = model
                    )
                )
            )
        )

        addRecordsForExport(records)
    }

    /**
     * isMgDl selects the unit of glucoseLevel; when it is false the value is taken as mmol/L.
     */
    fun exportGlucoseMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        glucoseLevel: Double,
        isMgDl: Boolean,
        relationToMealRaw: Int,
        bloodTypeRaw: Int
    ) {
        // Codes not listed below leave both fields unknown.
        var specimenSource = BloodGlucoseRecord.SPECIMEN_SOURCE_UNKNOWN
        var mealtime = MealType.MEAL_TYPE_UNKNOWN

        when (bloodTypeRaw) {
            1 -> specimenSource = BloodGlucoseRecord.SPECIMEN_SOURCE_CAPILLARY_BLOOD
            2 -> specimenSource = BloodGlucoseRecord.SPECIMEN_SOURCE_PLASMA
            3 -> specimenSource = BloodGlucoseRecord.SPECIMEN_SOURCE_WHOLE_BLOOD
            // Interstitial fluid also marks the reading as a snack; importGlucoseMeasurements maps
            // a snack meal type back to 1.
            4 -> { specimenSource = BloodGlucoseRecord.SPECIMEN_SOURCE_INTERSTITIAL_FLUID
                    mealtime = MealType.MEAL_TYPE_SNACK }
        }

        // Any relation code other than 1 to 3 becomes RELATION_TO_MEAL_UNKNOWN.
        val rtm = when (relationToMealRaw) {
            1 -> BloodGlucoseRecord.RELATION_TO_MEAL_FASTING
            2 -> BloodGlucoseRecord.RELATION_TO_MEAL_BEFORE_MEAL
            3 -> BloodGlucoseRecord.RELATION_TO_MEAL_AFTER_MEAL
            else -> BloodGlucoseRecord.RELATION_TO_MEAL_UNKNOWN
        }

        val records = mutableListOf<Record>()

        records.add(
            BloodGlucoseRecord(
                time = Instant.ofEpochMilli(timestamp),
                zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                level = if (isMgDl) BloodGlucose.milligramsPerDeciliter(glucoseLevel)
                    else BloodGlucose.millimolesPerLiter(glucoseLevel),
                specimenSource = specimenSource,
                mealType = mealtime,
                relationToMeal = rtm,
                metadata = Metadata.unknownRecordingMethod(
                    clientRecordId = uid,
                    device = Device(
                        type = Device.TYPE_UNKNOWN,
                        manufacturer = manufacturer,
                        model = model
                    )
                )
            )
        )

        addRecordsForExport(records)
    }

    /**
     * Creates one oxygen saturation record per sample, each at timestamp plus its offset in
     * milliseconds, with values in percent. timestamps and values are paired by index.
     */
    fun exportOximetryMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        timestamps: LongArray,
        values: FloatArray
    ) {
        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )
        val records = mutableListOf<Record>()
        for (i in timestamps.indices) {
            // uid is attached only when there is exactly one sample, so several records never
            // share one clientRecordId, which Health Connect uses to identify a single record.
            records.add(
                OxygenSaturationRecord(
                    time = Instant.ofEpochMilli(timestamp + timestamps[i]),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    percentage = values[i].percent,
                    metadata = if (timestamps.size == 1) Metadata.unknownRecordingMethod(clientRecordId = uid, device = device)
                        else Metadata.unknownRecordingMethod(device = device)
                )
            )
        }
        addRecordsForExport(records)
    }

    /**
     * Follows the same per-sample scheme as oximetry, and isCels picks Celsius or Fahrenheit for
     * every value. Location code 6 and any other unlisted code map to UNKNOWN.
     */
    fun exportTemperatureMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        isCels: Boolean,
        timestamps: LongArray,
        values: FloatArray,
        measurementLocationRaw: Int
    ) {
        val records = mutableListOf<Record>()

        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )

        // raw location code -> Health Connect measurement location
        val ml: Int = when (measurementLocationRaw) {
            1 -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_ARMPIT
            2 -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_FINGER
            3 -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_MOUTH
            4 -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_RECTUM
            5 -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_TOE
            7 -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_EAR
            else -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_UNKNOWN
        }

        for (i in timestamps.indices) {
            records.add(
                BodyTemperatureRecord(
                    time = Instant.ofEpochMilli(timestamp + timestamps[i]),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    temperature = if (isCels) Temperature.celsius(values[i].toDouble())
                                else Temperature.fahrenheit(values[i].toDouble()),
                    measurementLocation = ml,
                    metadata = if (timestamps.size == 1) Metadata.unknownRecordingMethod(clientRecordId = uid, device = device)
                        else Metadata.unknownRecordingMethod(device = device)
                )
            )
        }

        addRecordsForExport(records)
    }

    /**
     * Always writes a weight record. It adds a body-composition record only when the value is in
     * range: BMR strictly between 0 and 10,000 kcal/day, body fat strictly between 0 and 100
     * percent, lean and water mass above 0. Passing 0 leaves a field out; for example, bmr 1650
     * with bodyFat 0 adds a BMR record but no body fat record. All records share the timestamp,
     * device and uid, and masses are in kg or lb according to isKg.
     */
    fun exportWeightMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        isKg: Boolean,
        weight: Double,
        bmr: Float,
        bodyFat: Float,
        leanBodyMass: Double,
        waterMass: Double
    ) {
        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )
        val records = mutableListOf<Record>(
            WeightRecord(
                time = Instant.ofEpochMilli(timestamp),
                zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                weight = if(isKg) Mass.kilograms(weight)
                    else Mass.pounds(weight),
                metadata = Metadata.unknownRecordingMethod(
                    clientRecordId = uid,
                    device = device
                )
            )
        )

        if (bmr > 0.0f && bmr < 10_000.0f) // Kcal
            records.add(
                BasalMetabolicRateRecord(
                    time = Instant.ofEpochMilli(timestamp),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    basalMetabolicRate = bmr.kilocaloriesPerDay,
                    metadata = Metadata.unknownRecordingMethod(
                        clientRecordId = uid,
                        device = device
                    )
                )
            )

        if (bodyFat > 0.0f && bodyFat < 100.0f)
            records.add(
                BodyFatRecord(
                    time = Instant.ofEpochMilli(timestamp),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    percentage = bodyFat.percent,
                    metadata = Metadata.unknownRecordingMethod(
                        clientRecordId = uid,
                        device = device
                    )
                )
            )

        if (leanBodyMass > 0.0)
            records.add(
                LeanBodyMassRecord(
                    time = Instant.ofEpochMilli(timestamp),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    mass = if(isKg) Mass.kilograms(leanBodyMass)
                        else Mass.pounds(leanBodyMass),
                    metadata = Metadata.unknownRecordingMethod(
                        clientRecordId = uid,
                        device = device
                    )
                )
            )

        if (waterMass > 0.0)
            records.add(
                BodyWaterMassRecord(
                    time = Instant.ofEpochMilli(timestamp),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    mass = if(isKg) Mass.kilograms(waterMass)
                        else Mass.pounds(waterMass),
                    metadata = Metadata.unknownRecordingMethod(
                        clientRecordId = uid,
                        device = device
                    )
                )
            )

        addRecordsForExport(records)
    }

    /**
     * Creates one respiratory rate record per sample in breaths per minute, attaching uid only for
     * a single sample, as in exportOximetryMeasurement.
     */
    fun exportRespirationRateMeasurement(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        timestamps: LongArray,
        values: FloatArray
    ) {
        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )
        val records = mutableListOf<Record>()
        for (i in timestamps.indices) {
            records.add(
                RespiratoryRateRecord(
                    time = Instant.ofEpochMilli(timestamp + timestamps[i]),
                    zoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                    rate = values[i].toDouble(),
                    metadata = if (timestamps.size == 1) Metadata.unknownRecordingMethod(clientRecordId = uid, device = device)
                        else Metadata.unknownRecordingMethod(device = device)
                )
            )
        }
        addRecordsForExport(records)
    }

    /**
     * timestamps holds the end offset of each stage in milliseconds from timestamp, and each stage
     * starts where the previous one ended, the first at timestamp itself. Example: offsets
     * [1800000, 3600000] with phases [1, 0] give light sleep for the first 30 minutes and deep
     * sleep for the next 30, and the session spans timestamp to the last offset. timestamps must
     * not be empty, and phases must be at least as long.
     */
    fun exportSleep(
        manufacturer: String,
        model: String,
        uid: String,
        timestamp: Long,
        timezoneOfs: Int,
        timestamps: LongArray,
        phases: IntArray,
        note: String
    ) {
        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )

        val stages = mutableListOf<SleepSessionRecord.Stage>()

        for ((i, stageTimestamp) in timestamps.withIndex()) {

            // Phase codes 0 to 3 match the codes sent by importSleepMeasurements; any other code
            // becomes a generic sleeping stage.
            val stage = when (phases[i]) {
                0 -> SleepSessionRecord.STAGE_TYPE_DEEP
                1 -> SleepSessionRecord.STAGE_TYPE_LIGHT
                2 -> SleepSessionRecord.STAGE_TYPE_REM
                3 -> SleepSessionRecord.STAGE_TYPE_AWAKE
                else -> SleepSessionRecord.STAGE_TYPE_SLEEPING
            }

            stages.add(
                    SleepSessionRecord.Stage(
                        startTime = Instant.ofEpochMilli(timestamp + getStartTimestampShift(i, timestamps)),
                        endTime = Instant.ofEpochMilli(timestamp + stageTimestamp),
                        stage = stage
                    )
                )
        }

        val records = mutableListOf<Record>()

        records.add(
            SleepSessionRecord(
                startTime = Instant.ofEpochMilli(timestamp),
                startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                endTime = Instant.ofEpochMilli(timestamp + timestamps.last()),
                endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                metadata = Metadata.unknownRecordingMethod(
                    clientRecordId = uid,
                    device = device
                ),
                title = null,
                notes = note,
                stages = stages
            )
        )

        addRecordsForExport(records)
    }

    /**
     * The session uses absolute start and end times in epoch milliseconds, while the steps,
     * distance, calorie and cadence arrays hold millisecond offsets from startTimestamp. The
     * exercise code is mapped to a Health Connect type, and the mapped type decides which cadence
     * record is built. Only the session carries uid; the derived records have no clientRecordId.
     */
    @Suppress("unused")
    fun exportExercise(
        manufacturer: String,
        model: String,
        uid: String,
        note: String,
        exerciseType: Int,
        startTimestamp: Long,
        endTimestamp: Long,
        timezoneOfs: Int,
        unitCode: Int,
        stepsTimestamps: LongArray,
        steps: IntArray,
        distanceTimestamps: LongArray,
        distances: FloatArray,
        caloriesTimestamps: LongArray,
        calories: IntArray,
        cadencesTimestamps: LongArray,
        cadences: FloatArray
    ) {
        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )

        val mappedExerciseType = getExerciseTypeFromCode(exerciseType)

        val records = mutableListOf<Record>(
            ExerciseSessionRecord(
                startTime = Instant.ofEpochMilli(startTimestamp),
                startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                endTime = Instant.ofEpochMilli(endTimestamp),
                endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOfs),
                metadata = Metadata.unknownRecordingMethod(
                    clientRecordId = uid,
                    device = device
                ),
                exerciseType = mappedExerciseType,
                notes = note,
            )
        )

        records.addAll(getStepsRecords(startTimestamp, timezoneOfs, stepsTimestamps, steps, device))
        records.addAll(getDistanceRecords(startTimestamp, timezoneOfs, distanceTimestamps, distances, device, unitCode))
        records.addAll(getCaloriesRecords(startTimestamp, timezoneOfs, caloriesTimestamps, calories, device))

        // Biking types store cadence as revolutions per minute; every other type stores it as
        // steps per minute.
        if (mappedExerciseType == ExerciseSessionRecord.EXERCISE_TYPE_BIKING ||
            mappedExerciseType == ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY)
            records.addAll(getCyclingCadenceRecords(startTimestamp, timezoneOfs, cadencesTimestamps, cadences, device))
        else
            records.addAll(getStepCadenceRecords(startTimestamp, timezoneOfs, cadencesTimestamps, cadences, device))

        addRecordsForExport(records)
    }

    /**
     * Daily activity with no session: steps, distances and calories are offsets from timestamp,
     * and no uid is attached to any record.
     */
    @Suppress("unused")
    fun exportActivity(
        manufacturer: String,
        model: String,
        timestamp: Long,
        timezoneOfs: Int,
        stepsTimestamps: LongArray,
        stepsPoints: IntArray,
        distancesTimestamps: LongArray,
        distancesPoints: IntArray,
        caloriesTimestamps: LongArray,
        caloriesPoints: IntArray
    ) {
        val device = Device(
            type = Device.TYPE_UNKNOWN,
            manufacturer = manufacturer,
            model = model
        )

        val records = mutableListOf<Record>()

        records.addAll(getStepsRecords(timestamp, timezoneOfs, stepsTimestamps, stepsPoints, device))
        // Activity distances are whole numbers always taken as metres.
        records.addAll(getDistanceRecords(timestamp, timezoneOfs, distancesTimestamps, distancesPoints.map{v->v.toFloat()}.toFloatArray(), device, RU_METERS))
        records.addAll(getCaloriesRecords(timestamp, timezoneOfs, caloriesTimestamps, caloriesPoints, device))
        addRecordsForExport(records)
    }

    /**
     * Keeps only counts from 1 to 999,999 and makes one interval per kept index, running from the
     * previous offset (kept or not) to its own. Example: offsets [60000, 120000, 180000] with
     * steps [0, 50, 70] give 50 steps in the second minute and 70 in the third, and the first
     * entry is dropped. stepsTimestamps must be at least as long as stepsPoints.
     */
    private fun getStepsRecords(
        activityDateTimestamp: Long,
        timezoneOffset: Int,
        stepsTimestamps: LongArray,
        stepsPoints: IntArray,
        device: Device
    ) : List<StepsRecord> {
        val validStepsIndices = stepsPoints.indices.filter { stepsPoints[it] in 1..999_999 }
        if (!validStepsIndices.any()) return emptyList()

        val stepsRecords = mutableListOf<StepsRecord>()
        for (i in validStepsIndices) {
            stepsRecords.add(
                StepsRecord(
                    startTime = Instant.ofEpochMilli(activityDateTimestamp + getStartTimestampShift(i, stepsTimestamps)),
                    startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                    endTime = Instant.ofEpochMilli(activityDateTimestamp + stepsTimestamps[i]),
                    endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                    metadata = Metadata.unknownRecordingMethod(
                        device = device
                    ),
                    count = stepsPoints[i].toLong()
                )
            )
        }
        return stepsRecords
    }

    /**
     * Keeps distances whose value, read in distanceUnit, lies between 0 and 1,000 km inclusive, so
     * zero is kept and negatives are dropped. Example: 0.5 with RU_MILES is about 804.7 m and is
     * kept; 700 with RU_MILES is about 1,126 km and is dropped. Intervals are formed as in
     * getStepsRecords.
     */
    private fun getDistanceRecords(
        activityDateTimestamp: Long,
        timezoneOffset: Int,
        distancesTimestamps: LongArray,
        distancesPoints: FloatArray,
        device: Device, distanceUnit: Int
    ): List<DistanceRecord> {
        val validDistancesIndices =
            (when (distanceUnit) {
                // Length values compare by their physical size, so a kilometre value can be
                // checked against metre bounds directly.
                RU_KM -> distancesPoints.indices.filter { Length.kilometers(distancesPoints[it].toDouble()) >= Length.meters(0.0) &&
                                                          Length.kilometers(distancesPoints[it].toDouble()) <= Length.meters(1000*1000.0)
                }
                RU_MILES -> distancesPoints.indices.filter { Length.miles(distancesPoints[it].toDouble()) >= Length.meters(0.0) &&
                                                             Length.miles(distancesPoints[it].toDouble()) <= Length.meters(1000*1000.0)
                }
                RU_FEET -> distancesPoints.indices.filter { Length.feet(distancesPoints[it].toDouble()) >= Length.meters(0.0) &&
                                                            Length.feet(distancesPoints[it].toDouble()) <= Length.meters(1000*1000.0)
                }
                else -> distancesPoints.indices.filter { Length.meters(distancesPoints[it].toDouble()) >= Length.meters(0.0) &&
                                                         Length.meters(distancesPoints[it].toDouble()) <= Length.meters(1000*1000.0)
                }
            }).toList()

        if (!validDistancesIndices.any()) return emptyList()

        val distanceRecords = mutableListOf<DistanceRecord>()
        for (i in validDistancesIndices) {
            distanceRecords.add(
                DistanceRecord(
                    startTime = Instant.ofEpochMilli((activityDateTimestamp + getStartTimestampShift(i, distancesTimestamps))),
                    startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                    endTime = Instant.ofEpochMilli(activityDateTimestamp + distancesTimestamps[i]),
                    endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                    metadata = Metadata.unknownRecordingMethod(
                        device = device
                    ),
                    distance = when (distanceUnit) {
                        RU_KM -> Length.kilometers(distancesPoints[i].toDouble())
                        RU_MILES -> Length.miles(distancesPoints[i].toDouble())
                        RU_FEET -> Length.feet(distancesPoints[i].toDouble())
                        RU_METERS -> Length.meters(distancesPoints[i].toDouble())
                        else -> Length.meters(distancesPoints[i].toDouble())
                    }
                )
            );
        }
        return distanceRecords
    }

    /**
     * Uses the same interval rule as getStepsRecords and keeps energies from 1 to 999,999 kcal.
     */
    private fun getCaloriesRecords(
        activityDateTimestamp: Long,
        timezoneOffset: Int,
        caloriesTimestamps: LongArray,
        caloriesPoints: IntArray,
        device: Device
    ): List<ActiveCaloriesBurnedRecord> {
        val validCaloriesIndices = caloriesPoints.indices.filter { caloriesPoints[it] in 1..999_999 }
        if (!validCaloriesIndices.any()) return emptyList()

        val caloriesRecords = mutableListOf<ActiveCaloriesBurnedRecord>()
        for (i in validCaloriesIndices) {
            caloriesRecords.add(
                ActiveCaloriesBurnedRecord(
                    startTime = Instant.ofEpochMilli(activityDateTimestamp + getStartTimestampShift(i, caloriesTimestamps)),
                    startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                    endTime = Instant.ofEpochMilli(activityDateTimestamp + caloriesTimestamps[i]),
                    endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                    metadata = Metadata.unknownRecordingMethod(
                        device = device
                    ),
                    energy = caloriesPoints[i].kilocalories,
                )
            )
        }
        return caloriesRecords
    }

    /**
     * Returns at most one record, spanning activityDateTimestamp to the last offset, with one
     * sample per value in [0, 10000). The end uses the last offset even when its value was
     * dropped, and input with no valid value gives an empty list.
     */
    private fun getStepCadenceRecords(
        activityDateTimestamp: Long,
        timezoneOffset: Int,
        spmTimestamps: LongArray,
        spmPoints: FloatArray,
        device: Device
    ) : List<StepsCadenceRecord> {
        val validSpmIndices = spmPoints.indices.filter { spmPoints[it] >= 0.0F && spmPoints[it] < 10000.0F }
        if (!validSpmIndices.any()) return emptyList()

        return listOf(
            StepsCadenceRecord(
                startTime = Instant.ofEpochMilli(activityDateTimestamp),
                startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                endTime = Instant.ofEpochMilli(activityDateTimestamp + spmTimestamps.last()),
                endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),

                samples = validSpmIndices.map { index ->
                    StepsCadenceRecord.Sample(
                        time = Instant.ofEpochMilli(activityDateTimestamp + spmTimestamps[index]),
                        rate = spmPoints[index].toDouble()
                    )
                },
                metadata = Metadata.unknownRecordingMethod(
                    device = device
                )
            )
        )
    }

    /**
     * Cycling version of getStepCadenceRecords with the same bounds; values are stored as
     * revolutions per minute.
     */
    private fun getCyclingCadenceRecords(
        activityDateTimestamp: Long,
        timezoneOffset: Int,
        spmTimestamps: LongArray,
        spmPoints: FloatArray,
        device: Device
    ): List<CyclingPedalingCadenceRecord> {
        val validSpmIndices = spmPoints.indices.filter { spmPoints[it] >= 0.0F && spmPoints[it] < 10000.0F }
        if (!validSpmIndices.any()) return emptyList()

        return listOf(
            CyclingPedalingCadenceRecord(
                startTime = Instant.ofEpochMilli(activityDateTimestamp),
                startZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),
                endTime = Instant.ofEpochMilli(activityDateTimestamp + spmTimestamps.last()),
                endZoneOffset = ZoneOffset.ofTotalSeconds(timezoneOffset),

                samples = validSpmIndices.map { index ->
                    CyclingPedalingCadenceRecord.Sample(
                        time = Instant.ofEpochMilli(activityDateTimestamp + spmTimestamps[index]),
                        revolutionsPerMinute = spmPoints[index].toDouble()
                    )
                },
                metadata = Metadata.unknownRecordingMethod(
                    device = device
                )
            )
        )
    }

    /**
     * Start offset of an interval: the end offset of the previous entry, or 0 for the first, so
     * consecutive intervals meet without gaps.
     */
    private fun getStartTimestampShift(curIndex: Int, timestamps: LongArray): Long {
        val prevIndex = curIndex - 1
        return if (prevIndex >= 0) timestamps[prevIndex] else 0L
    }

    /**
     * Encodes each blood pressure record as six bytes: systolic and diastolic in mmHg as one byte
     * each (so only 0 to 255 keep their value), the position code, the location code, then a heart
     * rate as a little-endian 16-bit value. Example: 120/80 sitting, left wrist, 72 bpm gives 120,
     * 80, 2, 1, 72, 0.
     */
    fun importBloodPressureMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importBloodPressureMeasurements")
        importMeasurements(BloodPressureRecord::class, RDT_BLOOD_PRESSURE, startTimestamp, endTimestamp,
            ::bloodPressureTime, {
                record ->
                    val r = record as BloodPressureRecord

                    val spotHeartRate = getSpotDataRecord<HeartRateRecord>(getContext(), r.time, record.metadata.dataOrigin)

                    // Heart rate is used only when a matching heart rate record holds exactly one
                    // sample; otherwise 0 is sent.
                    val hr = if (spotHeartRate != null && spotHeartRate.samples.size == 1) spotHeartRate.samples.first().beatsPerMinute.toInt() else 0

                    byteArrayOf(
                        r.systolic.inMillimetersOfMercury.toInt().toByte(),
                        r.diastolic.inMillimetersOfMercury.toInt().toByte(),
                        when(r.bodyPosition) {
                            BloodPressureRecord.BODY_POSITION_STANDING_UP -> 1
                            BloodPressureRecord.BODY_POSITION_SITTING_DOWN -> 2
                            BloodPressureRecord.BODY_POSITION_LYING_DOWN -> 3
                            else -> 0
                        }.toByte(),
                        when(r.measurementLocation) {
                            BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_WRIST -> 1
                            BloodPressureRecord.MEASUREMENT_LOCATION_RIGHT_WRIST -> 2
                            BloodPressureRecord.MEASUREMENT_LOCATION_LEFT_UPPER_ARM -> 3
                            BloodPressureRecord.MEASUREMENT_LOCATION_RIGHT_UPPER_ARM -> 4
                            else -> 0
                        }.toByte(),
                        lowByte(hr), highByte(hr))
            })
    }

    /**
     * Looks for a record of RecordType from the same app within 1 ms of instant, on either side.
     * No match, or more than one, gives null. The function is inline and reified so that
     * RecordType::class can be passed to the request.
     */
    suspend inline fun <reified RecordType : Record> getSpotDataRecord(context: Context, instant: Instant,  dataOrigin: DataOrigin): RecordType? {
        val client = HealthConnectClient.getOrCreate(context)
        val timeRangeFilter = TimeRangeFilter.between(instant.minusMillis(1), instant.plusMillis(1))
        val request = ReadRecordsRequest(
            dataOriginFilter = setOf(dataOrigin),
            recordType = RecordType::class,
            timeRangeFilter = timeRangeFilter,
        )
        val response = client.readRecords(request)
        return if (response.records.size == 1) response.records[0] else null
    }

    /**
     * The unit preference is read once before the read starts, so the whole import uses one unit.
     */
    fun importWeightMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importWeightMeasurements")
        val kg = isKg()
        importMeasurements(WeightRecord::class, RDT_WEIGHT, startTimestamp, endTimestamp, ::weightTime,
                    setter = weightSetter(kg = kg, controller = this)
        )
    }

    /**
     * Payload is six bytes: the value as little-endian 16 bits, the relation code, a zero byte,
     * the specimen code and the meal code. In mmol/L the value is multiplied by 100 and rounded,
     * so 5.6 becomes 560 (bytes 0x30, 0x02). In mg/dL it is only rounded, so 101.4 becomes 101.
     * The unit preference is queried for each record.
     */
    fun importGlucoseMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importGlucoseMeasurements")
        importMeasurements(BloodGlucoseRecord::class, RDT_GLUCOSE, startTimestamp, endTimestamp, ::glucoseTime, {
            val r = it as BloodGlucoseRecord
            var value = if (isMmol()) (r.level.inMillimolesPerLiter*100).roundToInt() else (r.level.inMilligramsPerDeciliter.roundToInt())
            val rtm = when(r.relationToMeal) {
                BloodGlucoseRecord.RELATION_TO_MEAL_FASTING -> 1
                BloodGlucoseRecord.RELATION_TO_MEAL_BEFORE_MEAL -> 2
                BloodGlucoseRecord.RELATION_TO_MEAL_AFTER_MEAL -> 3
                else -> 0
            }

            val specimenSource = when (r.specimenSource) {
                BloodGlucoseRecord.SPECIMEN_SOURCE_WHOLE_BLOOD -> 3
                BloodGlucoseRecord.SPECIMEN_SOURCE_CAPILLARY_BLOOD -> 1
                BloodGlucoseRecord.SPECIMEN_SOURCE_INTERSTITIAL_FLUID -> 4
                BloodGlucoseRecord.SPECIMEN_SOURCE_PLASMA -> 2
                else -> 0
            }
            val mealTypeCode = when (r.mealType) {
                MealType.MEAL_TYPE_SNACK -> 1
                else -> 0
            }

            byteArrayOf(lowByte(value), highByte(value), rtm.toByte(), 0 , specimenSource.toByte(), mealTypeCode.toByte())
        })
    }
    /**
     * Encodes every sample as 6 bytes: a 32-bit little-endian offset in milliseconds from the
     * record start, then bpm as 16 bits. Example: samples 0 s and 1.5 s after the start at 70 and
     * 72 bpm give offsets 0 and 1500 and 12 bytes in all.
     */
    fun importHeartRateMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importHeartRateMeasurements")
        importMeasurements(HeartRateRecord::class, RDT_HEART_RATE, startTimestamp, endTimestamp, ::heartRateTime, {
            val r = it as HeartRateRecord
            val bytes = ByteArray(6 * r.samples.size)

            for ((i, sample) in r.samples.withIndex()) {
                // The offset is narrowed to Int, which holds spans of up to about 24 days.
                writeDword(bytes, i * 6, (sample.time.toEpochMilli() - r.startTime.toEpochMilli()).toInt()) // offset
                writeWord(bytes, i * 6 + 4, sample.beatsPerMinute.toInt()) // value
            }
            bytes
        })
    }

    /**
     * Payload is the percentage truncated to one byte, followed by a spot heart rate found as for
     * blood pressure, or 0.
     */
    fun importOxygenMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importOximetryMeasurements")
        importMeasurements(OxygenSaturationRecord::class, RDT_OXYGEN, startTimestamp, endTimestamp, ::oxygenTime, {
            val r = it as OxygenSaturationRecord

            val spotHeartRate = getSpotDataRecord<HeartRateRecord>(getContext(), r.time, it.metadata.dataOrigin)

            val hr = if (spotHeartRate != null && spotHeartRate.samples.size == 1) spotHeartRate.samples.first().beatsPerMinute.toInt() else 0

            byteArrayOf(r.percentage.value.toInt().toByte(),
            lowByte(hr),
            highByte(hr))
        })
    }

    /**
     * Temperature is sent in hundredths of the preferred unit, rounded, so 36.6 °C becomes 3660.
     * Location codes are the inverse of those in exportTemperatureMeasurement, with unknown sent
     * as 0.
     */
    fun importTemperatureMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importTemperatureMeasurements")
        importMeasurements(BodyTemperatureRecord::class, RDT_TEMPERATURE, startTimestamp, endTimestamp, ::temperatureTime, {
            val r = it as BodyTemperatureRecord

            val value = if (isCels()) (r.temperature.inCelsius*100).roundToInt()
                        else (r.temperature.inFahrenheit*100).roundToInt()

            // Health Connect measurement location -> raw location code
            val measurementLocation = when (r.measurementLocation) {
                BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_ARMPIT -> 1
                BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_FINGER -> 2
                BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_MOUTH -> 3
                BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_RECTUM -> 4
                BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_TOE -> 5
                BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_EAR -> 7
                else -> 0
            }

            byteArrayOf(lowByte(value), highByte(value), measurementLocation.toByte())
        })
    }

    /**
     * Differs from the other imports only in its record class, time function and the setter
     * returned by respirationRateSetter.
     */
    fun importRespirationRateMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importRespirationRateMeasurements")
        importMeasurements(RespiratoryRateRecord::class, RDT_RESPIRATION_RATE, startTimestamp, endTimestamp, ::respirationRateTime, respirationRateSetter())
    }

    /**
     * Here endTimestamp is in seconds, since the check multiplies it by 1000. Unlike the other
     * imports, this method bumps importIndex itself and leaves reading and reporting to
     * readActivityMeasurements, which receives the snapshot of the counter.
     */
    fun importActivityMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importActivityMeasurements $startTimestamp $endTimestamp")
        val calendar = Calendar.getInstance()
        // True when endTimestamp lies within 24 hours of the current time, before or after it; the
        // window is measured from now, not from midnight.
        val isLastDay = (calendar.timeInMillis - endTimestamp*1000).absoluteValue < 86400000 // 24 hours
        // Resets the calendar to local midnight of today before it is handed on.
        calendar.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Aggregate totals for steps, distance, active calories and floors, passed on for the
        // read.
        val metrics = setOf(
            StepsRecord.COUNT_TOTAL,
            DistanceRecord.DISTANCE_TOTAL,
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL
        )
        ++importIndex
        val curImportIndex = importIndex
        coroutineScope.launch { readActivityMeasurements(isLastDay, calendar, metrics, this@HealthConnectController, curImportIndex, endTimestamp, startTimestamp) }
    }

    /**
     * Payload is the session end time (9 bytes), then for each stage its start time, end time and
     * stage code, 19 bytes each, so three stages make 9 + 57 = 66 bytes. Stage starts use the
     * session's start offset and stage ends its end offset. Any stage other than awake, light and
     * REM is sent as 0, the same code as deep.
     */
    fun importSleepMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importSleepMeasurements")
        importMeasurements(SleepSessionRecord::class, RDT_SLEEP, startTimestamp, endTimestamp, ::sleepTime, {
            val sleep = it as SleepSessionRecord

            val bytes = ByteArray(9 + sleep.stages.size*19)
            writeTime(bytes, sleep.endTime, sleep.endZoneOffset, 0)
            var i = 9 // sleep begin time + stages
            for (stage in sleep.stages) {
                writeTime(bytes, stage.startTime, sleep.startZoneOffset, i)
                i += 9
                writeTime(bytes, stage.endTime, sleep.endZoneOffset, i)
                i += 9
                bytes[i] = when (stage.stage) {
                    SleepSessionRecord.STAGE_TYPE_AWAKE -> 3
                    SleepSessionRecord.STAGE_TYPE_DEEP -> 0
                    SleepSessionRecord.STAGE_TYPE_LIGHT -> 1
                    SleepSessionRecord.STAGE_TYPE_REM -> 2
                    else -> 0
                }.toByte()

                i++
            }
            bytes
        })
    }

    /**
     * Builds one variable-length payload per session from the session itself plus the steps,
     * distance, calorie and cadence records written by the same app inside the session's time
     * range. Distances are in feet when the native side prefers imperial units and in metres
     * otherwise; that choice is read once for the whole import.
     */
    fun importExerciseMeasurements(startTimestamp: Long, endTimestamp: Long) {
        Logger.str("importExerciseMeasurements")
        val imperial = isImperialUnits()

        importMeasurements(ExerciseSessionRecord::class, RDT_EXERCISE, startTimestamp, endTimestamp, ::exerciseTime, {
            val r = it as ExerciseSessionRecord

            val stepsList = mutableListOf<StepsRecord>()
            val distancesList = mutableListOf<DistanceRecord>()
            val caloriesList = mutableListOf<ActiveCaloriesBurnedRecord>()
            val stepsCadenceList = mutableListOf<StepsCadenceRecord>()
            val cyclingCadenceList = mutableListOf<CyclingPedalingCadenceRecord>()

            val timeRangeFilter = TimeRangeFilter.between(r.startTime, r.endTime)

            val exerciseCode = getCodeFromExerciseType(r.exerciseType).toByte()

            // Only sessions whose type has no mapped code send their title. '_', ',' and '.'
            // become spaces and the first letter is capitalised, so "evening_walk" becomes
            // "Evening walk".
            val notes = if (exerciseCode == EXERCISE_TYPE_OTHER) {
                r.title?.replace('_', ' ')?.replace(',', ' ')?.replace('.', ' ')?.replaceFirstChar { it.titlecase() } ?: ""
            } else ""

            // Each related read is a full paged read inside the per-record setter, so every
            // session costs four extra reads.
            getRecords(StepsRecord::class, timeRangeFilter, r.metadata.dataOrigin, processor = { stepsList.add(it as StepsRecord) })
            getRecords(DistanceRecord::class, timeRangeFilter, r.metadata.dataOrigin, processor = { distancesList.add(it as DistanceRecord) })
            getRecords(ActiveCaloriesBurnedRecord::class, timeRangeFilter, r.metadata.dataOrigin, processor = { caloriesList.add(it as ActiveCaloriesBurnedRecord) })
            if (r.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_BIKING || r.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY)
                getRecords(CyclingPedalingCadenceRecord::class, timeRangeFilter, r.metadata.dataOrigin, processor = { addCyclingCadenceRecord(it, r, cyclingCadenceList) })
            else
                getRecords(StepsCadenceRecord::class, timeRangeFilter, r.metadata.dataOrigin, processor = { stepsCadenceList.add(it as StepsCadenceRecord) })

            // Totals are truncated to whole numbers; distance and calories are written as 16 bits
            // below, so totals above 65,535 lose their high bits.
            val totalSteps = stepsList.sumOf { it.count }.toInt()
            val distance = distancesList.sumOf { if (imperial) it.distance.inFeet else it.distance.inMeters }.toInt()
            val calories = caloriesList.sumOf { it.energy.inKilocalories }.toInt()
            val samplesCount = cyclingCadenceList.sumOf { it.samples.size } + stepsCadenceList.sumOf { it.samples.size }
            val pointsCount = stepsList.size + distancesList.size + caloriesList.size

            val bytesNotes = notes.toByteArray()
            // The header is 26 bytes: end time 9, code 1, total steps 4, distance 2, calories 2,
            // and four 16-bit counts. Each step or distance point then takes 8 bytes and each
            // calorie point 6, while 13 bytes are reserved per point. Each cadence sample takes 6
            // bytes.
            val buffer = ByteArray(9 + 1 + 4 + 2 + 2 + 8 + bytesNotes.size + pointsCount * 13 + samplesCount * 6)
            writeTime(buffer, r.endTime, r.endZoneOffset, 0) // +9
            buffer[9] = exerciseCode // +1
            writeDword(buffer, 10, totalSteps)  // +4
            writeWord(buffer, 14, distance) // +2
            writeWord(buffer, 16, calories)  // +2
            writeWord(buffer, 18, stepsList.size)  // +2
            writeWord(buffer, 20, distancesList.size)  // +2
            writeWord(buffer, 22, caloriesList.size)  // +2
            writeWord(buffer, 24, samplesCount)  // +2

            // Points follow the header in a fixed order: steps, distances, calories, cycling
            // cadence samples, then step cadence samples. Each starts with an offset in
            // milliseconds from the session start.
            var pos = 26
            for (record in stepsList) {
                writeDword(buffer, pos, (record.endTime.toEpochMilli() - r.startTime.toEpochMilli()).toInt())
                writeDword(buffer, pos + 4, record.count.toInt())
                pos += 8
            }
            for (record in distancesList) {
                writeDword(buffer, pos, (record.endTime.toEpochMilli() - r.startTime.toEpochMilli()).toInt())
                writeDword(buffer, pos + 4, (if (imperial) record.distance.inFeet else record.distance.inMeters).toInt())
                pos += 8
            }
            for (record in caloriesList) {
                writeDword(buffer, pos, (record.endTime.toEpochMilli() - r.startTime.toEpochMilli()).toInt())
                writeWord(buffer, pos + 4, record.energy.inKilocalories.toInt())
                pos += 6
            }

            for (cyclingRecord in cyclingCadenceList) {
                for (point in cyclingRecord.samples) {
                    writeDword(buffer, pos, (point.time.toEpochMilli() - r.startTime.toEpochMilli()).toInt())
                    pos += 4
                    writeWord(buffer, pos, point.revolutionsPerMinute.toInt())
                    pos += 2
                }
            }
            for (stepRecord in stepsCadenceList) {
                for (point in stepRecord.samples) {
                    writeDword(buffer, pos, (point.time.toEpochMilli() - r.startTime.toEpochMilli()).toInt())
                    pos += 4
                    writeWord(buffer, pos, point.rate.toInt())
                    pos += 2
                }
            }

            // Notes fill the last bytes of the buffer. Each point had 13 bytes reserved but uses 8
            // or 6, so the surplus stays zero between the samples and the notes. Notes are UTF-8
            // and have no length field.
            System.arraycopy(bytesNotes, 0, buffer, buffer.size - bytesNotes.size, bytesNotes.size)

            buffer
        })
    }

    /**
     * Timestamps here are epoch milliseconds, unlike the imports. An empty or inverted range
     * returns without deleting anything and without a callback; otherwise the deletion runs on the
     * background scope.
     */
    fun deleteMeasurement(type: Int, startTimestamp: Long, endTimestamp: Long) {
        val context = getContext()
        val client = HealthConnectClient.getOrCreate(context)
        val dataTypes = if (type == RDT_SLEEP) setOf(SleepSessionRecord::class) else measurementTypeCodeToDataTypes(type)
        val timeRangeFilter = createFilter(startTimestamp, endTimestamp, isMillis = true) ?: return
        coroutineScope.launch { deleteRecordsInRange(dataTypes, client, timeRangeFilter) }
    }

    /**
     * Timestamps are epoch seconds. An empty or inverted range is reported at once as a
     * successful, empty import. Otherwise the method claims a new importIndex, reads every
     * matching record in the background, and passes each one to recordProcessor together with the
     * setter and the time function.
     */
    private fun importMeasurements(clazz: KClass<out Record>, measurementTypeCode: Int, startTimestamp: Long, endTimestamp: Long, timeOf: (Record) -> Pair<Instant, ZoneOffset?>, setter: suspend (Record) -> ByteArray) {
        val timeRangeFilter = createFilter(startTimestamp, endTimestamp, isMillis = false)

        if (timeRangeFilter == null) {
            onImportFinished(mListenerPtr, measurementTypeCode, true, null)
            return
        }

        ++importIndex
        val curImportIndex = importIndex
        coroutineScope.launch {
            try {
                getRecords(clazz, timeRangeFilter, processor = recordProcessor(setter, timeOf, this@HealthConnectController, curImportIndex, measurementTypeCode))
                // If the counter has moved, a newer import has started, and this one finishes
                // silently.
                if (curImportIndex == importIndex)
                    onImportFinished(mListenerPtr, measurementTypeCode, true, null)
            } catch (ex: Exception) {
                if (curImportIndex == importIndex) {
                    // Quota errors go to onImportQuotaExceeded; any other failure sends its
                    // localized message.
                    if (isQuotaException(ex)) onImportQuotaExceeded(mListenerPtr, measurementTypeCode)
                    else onImportFinished(mListenerPtr, measurementTypeCode, false, ex.localizedMessage)
                }
            }
        }
    }

    /**
     * Pages through readRecords until the page token is null or empty. A failure is thrown on to
     * the import that asked, which reports it once.
     */
    private suspend fun getRecords(clazz: KClass<out Record>, timeRangeFilter: TimeRangeFilter, dataOrigin: DataOrigin? = null, processor: suspend (record: Record) -> Unit) {
        val context = getContext()
        val client = HealthConnectClient.getOrCreate(context)
        var pageToken: String? = null
        do {
            // An empty origin set means no origin filter, so records from every app are read.
            val request = ReadRecordsRequest(
                dataOriginFilter = if (dataOrigin != null) setOf(dataOrigin) else emptySet(),
                recordType = clazz,
                timeRangeFilter = timeRangeFilter,
                pageToken = pageToken
            )
            val response = client.readRecords(request)

            Logger.str("HealthConnect: processing   " + pageToken)
            // Records written by this app are skipped, so its own exports are not read back as
            // imports. Records whose origin package contains a fixed fragment are also skipped,
            // unless either package is the one package name the code allows.
            val filteredRecords = response.records.filter {
                val recordPackageName = it.metadata.dataOrigin.packageName
                recordPackageName != context.packageName && (!recordPackageName.contains(".medm.") || recordPackageName == "com.belsavex.master.health" || context.packageName == "com.belsavex.master.health")
            }

            for (record in filteredRecords)
                // Every record on a page is processed before the next page is requested, so reads
                // made by the processor take place between pages.
                processor(record)

            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())
    }

    /**
     * Start 0 means no lower bound (Instant.MIN), and an end of 0 or below means now; isMillis
     * chooses milliseconds over seconds. Returns null when the range is empty, for example a start
     * in the future with end 0.
     */
    private fun createFilter(startTimestamp: Long, endTimestamp: Long, isMillis: Boolean): TimeRangeFilter? {
        val start = if (startTimestamp == 0L) Instant.MIN else if(isMillis) Instant.ofEpochMilli(startTimestamp) else Instant.ofEpochSecond(startTimestamp)
        val end = if (endTimestamp <= 0L) Instant.now()
            else if(isMillis) Instant.ofEpochMilli(endTimestamp)
            else Instant.ofEpochSecond(endTimestamp)

        return if (start >= end) null else TimeRangeFilter.between(start, end)
    }

    // region NativeExtensions
    private fun highByte(value: Int) = ((value shr 8) and 0xFF).toByte()

    /**
     * lowByte keeps bits 0 to 7 and highByte bits 8 to 15, which together give a little-endian
     * 16-bit value: 300 becomes 0x2C, 0x01 and -1 becomes 0xFF, 0xFF.
     */
    private fun lowByte(value: Int) = (value and 0xFF).toByte()

    /**
     * Writes value as four little-endian bytes at pos, so 0x12345678 is stored as 78 56 34 12.
     * pos+3 must lie inside the array.
     */
    internal fun writeDword(byteArray: ByteArray, pos: Int, value: Int) {
        byteArray[pos] = lowByte(value)
        byteArray[pos+1] = highByte(value)
        byteArray[pos+2] = ((value shr 16) and 0xFF).toByte()
        byteArray[pos+3] = ((value shr 24) and 0xFF).toByte()
    }

    /**
     * Writes only the low 16 bits, so larger values wrap: 70,000 is stored as 4,464.
     */
    internal fun writeWord(byteArray: ByteArray, pos: Int, value: Int) {
        byteArray[pos] = lowByte(value)
        byteArray[pos+1] = highByte(value)
    }

    /**
     * Encodes 9 bytes: the year as little-endian 16 bits, month 1 to 12, day, hour, minute and
     * second, then the zone offset in minutes as signed little-endian 16 bits. The date fields
     * come from the device's default time zone, not from zoneOffset; zoneOffset supplies only the
     * last two bytes, and the device's current offset is used when it is null. Example: +05:30 is
     * written as 330, bytes 0x4A, 0x01.
     */
    internal fun writeTime(byteArray: ByteArray, instant: Instant, zoneOffset: ZoneOffset?, offset: Int = 0) {
        val calendar = Calendar.Builder()
                    .setInstant(instant.toEpochMilli())
                    .build()

        val zone = zoneOffset ?: ZoneOffset.systemDefault().rules.getOffset(Instant.now())

        // A buffer that is too small is left untouched rather than partly written.
        if (byteArray.size < offset + 9)
            return

        byteArray[offset] = lowByte(calendar.get(Calendar.YEAR))
        byteArray[offset+1] = highByte(calendar.get(Calendar.YEAR))
        byteArray[offset+2] = (calendar.get(Calendar.MONTH) + 1).toByte()
        byteArray[offset+3] = calendar.get(Calendar.DAY_OF_MONTH).toByte()
        byteArray[offset+4] = calendar.get(Calendar.HOUR_OF_DAY).toByte()
        byteArray[offset+5] = calendar.get(Calendar.MINUTE).toByte()
        byteArray[offset+6] = calendar.get(Calendar.SECOND).toByte()
        byteArray[offset+7] = lowByte(zone.totalSeconds / 60)
        byteArray[offset+8] = highByte(zone.totalSeconds / 60)
    }
    // endregion

    internal fun getRecordId(context: Context, point: Record): String =
        point.metadata.device?.run { "$manufacturer $model" } ?: if (point.metadata.dataOrigin.packageName == context.packageName) "Google Fit Import" else point.metadata.dataOrigin.packageName

    /**
     * True for any of three quota signals: a RemoteException with the rate-limit message, an
     * IllegalStateException with the call-quota message, or a HealthConnectException with
     * ERROR_RATE_LIMIT_EXCEEDED. The message and class of every exception passed in are logged.
     */
    @SuppressLint("NewApi")
    private fun isQuotaException(ex: Exception) : Boolean {
        Logger.str("HealthConnect Exception: ${ex.message}")
        Logger.str("HealthConnect Exception: ${ex::class.java}")
        // On API 34+, HealthConnectException's rate limit error also counts as a quota error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ex is HealthConnectException)
            Logger.str("HealthConnect Exception: ${ex.errorCode}")

        return (ex is RemoteException && ex.message?.contains("Rate limited request quota has been exceeded") == true) ||
                (ex is IllegalStateException && ex.message?.contains("API call quota exceeded") == true) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ex is HealthConnectException &&
                        ex.errorCode == HealthConnectException.ERROR_RATE_LIMIT_EXCEEDED)
    }

    // Health Connect exercise type -> internal exercise code
    private fun getCodeFromExerciseType(type: Int) : Int {
        // Unmapped types, high-intensity interval training among them, return 1, which equals
        // EXERCISE_TYPE_OTHER. Example: EXERCISE_TYPE_BIKING gives 4.
        return when (type) {
            ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON -> 12
            ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL -> 91
            ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL -> 10
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> 4
            ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> 27
            ExerciseSessionRecord.EXERCISE_TYPE_BOXING -> 103
            ExerciseSessionRecord.EXERCISE_TYPE_CRICKET -> 29
            ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> 22
            ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> 8
            ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN -> 90
            ExerciseSessionRecord.EXERCISE_TYPE_GOLF -> 106
            ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING -> 21
            ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> 23
            ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY -> 93
            ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS -> 108
            ExerciseSessionRecord.EXERCISE_TYPE_PADDLING -> 78
            ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> 58
            ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING -> 26
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING -> 79
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> 30
            ExerciseSessionRecord.EXERCISE_TYPE_RUGBY -> 95
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> 2
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> 38
            ExerciseSessionRecord.EXERCISE_TYPE_SAILING -> 80
            ExerciseSessionRecord.EXERCISE_TYPE_SKATING -> 69
            ExerciseSessionRecord.EXERCISE_TYPE_SKIING -> 33
            ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING -> 64
            ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING -> 70
            ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> 11
            ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL -> 96
            ExerciseSessionRecord.EXERCISE_TYPE_SQUASH -> 102
            ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING -> 59
            ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> 6
            ExerciseSessionRecord.EXERCISE_TYPE_SURFING -> 82
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> 61
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> 5
            ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS -> 14
            ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> 20
            ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL -> 13
            ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> 3
            ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> 15
            else -> 1
        }
    }

    // internal exercise code -> Health Connect exercise type
    private fun getExerciseTypeFromCode(code: Int) : Int {
        // Several codes share one type, so a round trip loses detail: code 7 becomes RUNNING and
        // comes back as 2. Unlisted codes give OTHER_WORKOUT.
        return when (code) {
            2, 7, 25, 35, 36, 37 -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
            3, 62, 63 -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
            4, 41, 42, 43, 46, 47, 48, 50, 51 -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING
            5, 60 -> ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL
            6 -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
            8 -> ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL
            10 -> ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL
            11 -> ExerciseSessionRecord.EXERCISE_TYPE_SOCCER
            12 -> ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON
            13 -> ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL
            14 -> ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS
            15 -> ExerciseSessionRecord.EXERCISE_TYPE_YOGA
            20 -> ExerciseSessionRecord.EXERCISE_TYPE_TENNIS
            21 -> ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING
            22 -> ExerciseSessionRecord.EXERCISE_TYPE_DANCING
            23 -> ExerciseSessionRecord.EXERCISE_TYPE_HIKING
            26, 56, 110 -> ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING
            27 -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY
            29 -> ExerciseSessionRecord.EXERCISE_TYPE_CRICKET
            30, 57 -> ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE
            32, 55 -> ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING
            33, 65, 66 -> ExerciseSessionRecord.EXERCISE_TYPE_SKIING
            38 -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL
            58 -> ExerciseSessionRecord.EXERCISE_TYPE_PILATES
            59, 105 -> ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING
            61 -> ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER
            64 -> ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING
            69, 107 -> ExerciseSessionRecord.EXERCISE_TYPE_SKATING
            70 -> ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING
            78 -> ExerciseSessionRecord.EXERCISE_TYPE_PADDLING
            79 -> ExerciseSessionRecord.EXERCISE_TYPE_ROWING
            80 -> ExerciseSessionRecord.EXERCISE_TYPE_SAILING
            82 -> ExerciseSessionRecord.EXERCISE_TYPE_SURFING
            90 -> ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN
            91 -> ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL
            93 -> ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY
            95 -> ExerciseSessionRecord.EXERCISE_TYPE_RUGBY
            96 -> ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL
            102 -> ExerciseSessionRecord.EXERCISE_TYPE_SQUASH
            103 -> ExerciseSessionRecord.EXERCISE_TYPE_BOXING
            106 -> ExerciseSessionRecord.EXERCISE_TYPE_GOLF
            108 -> ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS
            else -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
        }
    }

    /**
     * Until this runs, every callback receives 0 as the listener handle.
     */
    fun setListener(listenerPtr: Long) {
        mListenerPtr = listenerPtr
    }

    /**
     * Carries the listener handle, measurement code and export flag through the permission screen:
     * createIntent stores them and parseResult returns them unchanged. The result code and intent
     * are ignored, so whether access was granted is not read here.
     */
    class PermissionsRequester : ActivityResultContract<Triple<Long, Int, Boolean>, Triple<Long, Int, Boolean>>() {

        private var listenerPtr = 0L
        private var isExport: Boolean = false
        private var measurementTypeCode: Int = 0
        /**
         * Health Connect's own permission contract builds the actual intent.
         */
        private val requestPermissionActivityContract = PermissionController.createRequestPermissionResultContract()

        override fun createIntent(context: Context, input: Triple<Long, Int, Boolean>): Intent {
            isExport = input.third
            measurementTypeCode = input.second
            listenerPtr = input.first
            // Asks for read or write permissions depending on isExport; an unknown code gives an
            // empty permission set.
            return requestPermissionActivityContract.createIntent(context, measurementTypeCodeToPermissions(measurementTypeCode, isExport))
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Triple<Long, Int, Boolean> {
            return Triple(listenerPtr, measurementTypeCode, isExport)
        }
    }
}

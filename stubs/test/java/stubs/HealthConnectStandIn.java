/*
 * Stand-in for Health Connect, a system service these machines lack: a shadow of
 * HealthConnectClient.Companion hands out one in-memory client per application, and answers the
 * SDK status from a setting. Only the members the app calls do real work; they answer at once.
 */
package stubs;

import android.content.Context;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.FloorsClimbedRecord;
import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ChangesTokenRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public class HealthConnectStandIn implements HealthConnectClient, PermissionController {
    /** The SDK status getSdkStatus answers. */
    public static volatile int sdkStatus = HealthConnectClient.SDK_AVAILABLE;
    /** The permissions the user has granted. */
    public static final Set<String> granted = Collections.synchronizedSet(new HashSet<>());
    /** While set, every call fails with it, as the service does past its quota. */
    public static volatile Exception failure = null;
    /** While set, reads and bucket sums wait for it to open, as a slow service keeps them waiting. */
    public static volatile CountDownLatch gate = null;

    private static HealthConnectStandIn sInstance;

    private final Context mContext;
    private final List<Record> mRecords = new ArrayList<>();

    private HealthConnectStandIn(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized HealthConnectStandIn get(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new HealthConnectStandIn(context);
        return sInstance;
    }

    public static void reset() {
        sdkStatus = HealthConnectClient.SDK_AVAILABLE;
        granted.clear();
        failure = null;
        gate = null;
        sInstance = null;
    }

    /** Stores records as the app of packageName would write them. */
    public synchronized List<String> insertAs(String packageName, List<? extends Record> records) {
        List<String> ids = new ArrayList<>();
        for (Record record : records) {
            String id = UUID.randomUUID().toString();
            // Writes the id and origin into the passed records' metadata by reflection; the
            // service leaves the caller's records unchanged and keeps its own copies.
            setMetadata(record.getMetadata(), "id", id);
            setMetadata(record.getMetadata(), "dataOrigin", new DataOrigin(packageName));
            mRecords.add(record);
            ids.add(id);
        }
        return ids;
    }

    public synchronized List<Record> records() {
        return new ArrayList<>(mRecords);
    }

    private static void setMetadata(Metadata metadata, String name, Object value) {
        try {
            Field field = Metadata.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(metadata, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void failIfSet() {
        if (failure != null)
            HealthConnectStandIn.<RuntimeException>sneakyThrow(failure);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void sneakyThrow(Exception e) throws E {
        throw (E) e;
    }

    private static Instant startOf(Record record) {
        return record instanceof InstantaneousRecord ? ((InstantaneousRecord) record).getTime() : ((IntervalRecord) record).getStartTime();
    }

    /** An instantaneous record matches by its time, an interval record by overlap. */
    private static boolean inRange(Record record, TimeRangeFilter filter) {
        Instant from = filter.getStartTime() == null ? Instant.MIN : filter.getStartTime();
        Instant to = filter.getEndTime() == null ? Instant.MAX : filter.getEndTime();
        if (record instanceof InstantaneousRecord) {
            Instant time = ((InstantaneousRecord) record).getTime();
            return !time.isBefore(from) && time.isBefore(to);
        }
        IntervalRecord interval = (IntervalRecord) record;
        return interval.getStartTime().isBefore(to) && interval.getEndTime().isAfter(from);
    }

    private synchronized List<Record> matching(KClass<?> type, TimeRangeFilter filter) {
        Class<?> clazz = JvmClassMappingKt.getJavaClass(type);
        List<Record> found = new ArrayList<>();
        for (Record record : mRecords)
            if (clazz.isInstance(record) && inRange(record, filter))
                found.add(record);
        return found;
    }

    @Override
    public PermissionController getPermissionController() {
        return this;
    }

    @Override
    public Object getGrantedPermissions(Continuation<? super Set<String>> continuation) {
        failIfSet();
        return new HashSet<>(granted);
    }

    @Override
    public Object revokeAllPermissions(Continuation<? super Unit> continuation) {
        granted.clear();
        return Unit.INSTANCE;
    }

    @Override
    public Object insertRecords(List<? extends Record> records, Continuation<? super InsertRecordsResponse> continuation) {
        failIfSet();
        return new InsertRecordsResponse(insertAs(mContext.getPackageName(), records));
    }

    @Override
    public Object readRecords(ReadRecordsRequest request, Continuation continuation) {
        failIfSet();
        waitForGate();
        List<Record> found = matching(request.getRecordType(), request.getTimeRangeFilter());
        Set<DataOrigin> origins = request.getDataOriginFilter();
        if (!origins.isEmpty())
            found.removeIf(record -> !origins.contains(record.getMetadata().getDataOrigin()));
        Comparator<Record> byTime = Comparator.comparing(HealthConnectStandIn::startOf);
        found.sort(request.getAscendingOrder() ? byTime : byTime.reversed());
        // Page tokens here are the index of the next record as text: 1200 matches at page size 500
        // give tokens "500", "1000", then null; the service's tokens are opaque.
        int from = request.getPageToken() == null ? 0 : Integer.parseInt(request.getPageToken());
        int to = Math.min(found.size(), from + request.getPageSize());
        String next = to < found.size() ? Integer.toString(to) : null;
        return new ReadRecordsResponse<>(new ArrayList<>(found.subList(from, to)), next);
    }

    private static void waitForGate() {
        try {
            if (gate != null)
                gate.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> recordType, TimeRangeFilter timeRangeFilter, Continuation<? super Unit> continuation) {
        failIfSet();
        // Deletes matching records of every origin, whereas the service lets an app delete only
        // records it wrote.
        List<Record> found = matching(recordType, timeRangeFilter);
        synchronized (this) {
            mRecords.removeAll(found);
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object aggregate(AggregateRequest request, Continuation<? super AggregationResult> continuation) {
        failIfSet();
        TimeRangeFilter filter = request.getTimeRangeFilter$connect_client_release();
        return aggregate(request.getMetrics$connect_client_release(), filter.getStartTime(), filter.getEndTime());
    }

    @Override
    public Object aggregateGroupByDuration(AggregateGroupByDurationRequest request, Continuation<? super List<AggregationResultGroupedByDuration>> continuation) {
        failIfSet();
        waitForGate();
        TimeRangeFilter filter = request.getTimeRangeFilter$connect_client_release();
        Duration slice = request.getTimeRangeSlicer$connect_client_release();
        List<AggregationResultGroupedByDuration> results = new ArrayList<>();
        for (Instant start = filter.getStartTime(); start.isBefore(filter.getEndTime()); start = start.plus(slice)) {
            Instant end = start.plus(slice).isAfter(filter.getEndTime()) ? filter.getEndTime() : start.plus(slice);
            AggregationResult result = aggregate(request.getMetrics$connect_client_release(), start, end);
            // Only slices that hold data are answered.
            if (!result.getDataOrigins().isEmpty())
                results.add(new AggregationResultGroupedByDuration(result, start, end, ZoneId.systemDefault().getRules().getOffset(start), false));
        }
        return results;
    }

    /** Sums the records that start within [start, end) for each metric asked. */
    private AggregationResult aggregate(Set<AggregateMetric<?>> metrics, Instant start, Instant end) {
        Map<String, Long> longs = new HashMap<>();
        Map<String, Double> doubles = new HashMap<>();
        Set<DataOrigin> origins = new HashSet<>();
        TimeRangeFilter range = TimeRangeFilter.between(start, end);
        for (AggregateMetric<?> metric : metrics) {
            double sum = 0;
            boolean any = false;
            for (Record record : records()) {
                if (startOf(record).isBefore(start) || !startOf(record).isBefore(end) || !inRange(record, range))
                    continue;
                // Only these four totals are summed; any other metric is left out of the result,
                // though the service aggregates many more.
                if (metric == StepsRecord.COUNT_TOTAL && record instanceof StepsRecord)
                    sum += ((StepsRecord) record).getCount();
                else if (metric == DistanceRecord.DISTANCE_TOTAL && record instanceof DistanceRecord)
                    sum += ((DistanceRecord) record).getDistance().getMeters();
                else if (metric == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL && record instanceof ActiveCaloriesBurnedRecord)
                    sum += ((ActiveCaloriesBurnedRecord) record).getEnergy().getKilocalories();
                else if (metric == FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL && record instanceof FloorsClimbedRecord)
                    sum += ((FloorsClimbedRecord) record).getFloors();
                else
                    continue;
                any = true;
                origins.add(record.getMetadata().getDataOrigin());
            }
            if (!any)
                continue;
            if (metric.getConverter$connect_client_release() instanceof AggregateMetric.Converter.FromLong)
                longs.put(metric.getMetricKey(), (long) sum);
            else
                doubles.put(metric.getMetricKey(), sum);
        }
        return new AggregationResult(longs, doubles, origins);
    }

    @Override
    public Object updateRecords(List<? extends Record> records, Continuation<? super Unit> continuation) {
        // The real client carries out these calls; here each throws UnsupportedOperationException.
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> recordType, List<String> recordIdsList, List<String> clientRecordIdsList, Continuation<? super Unit> continuation) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Object readRecord(KClass recordType, String recordId, Continuation continuation) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Object aggregateGroupByPeriod(AggregateGroupByPeriodRequest request, Continuation continuation) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Object getChangesToken(ChangesTokenRequest request, Continuation<? super String> continuation) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public Object getChanges(String changesToken, Continuation continuation) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion")
    public static class ShadowHealthConnectClientCompanion {
        @Implementation
        protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
            return get(context);
        }

        @Implementation
        protected int getSdkStatus(Context context, String providerPackageName) {
            return sdkStatus;
        }
    }
}

/*
 * Stand-in for the app's native core (C++, not in this repository): Robolectric shadows of the
 * native methods through which every class reports to it. Each callback prints one line with its
 * name and arguments and is kept, in order, for tests to read; getContext() answers the
 * application and the unit questions answer from the settings below.
 */
package stubs;

import android.content.Context;

import com.belsavex.HealthConnect.HealthConnectController;
import com.belsavex.SmartLock.SmartLock;
import com.belsavex.ant.ANTDiscovery;
import com.belsavex.medmbp.diary.AppUpdater;
import com.belsavex.medmbp.diary.GcmListenerService;
import com.belsavex.nfc.NFCDiscovery;
import com.belsavex.nfc.NFCTransport;
import com.belsavex.subscriptions.SubscriptionsController;
import com.belsavex.usbserial.SerialDiscovery;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces, through Robolectric shadows, each listed static native method with one that records
 * its name and arguments into one shared list, in arrival order. Tests read a copy of that list
 * through calls(), or block in await() until a matching entry arrives from any thread. reset()
 * restores the metric unit flags and empties the list, so one test's calls do not show up in the
 * next.
 */
public class NativeCore {
    /** Unit settings of the diary; metric by default. */
    public static volatile boolean kg = true;
    public static volatile boolean cels = true;
    public static volatile boolean mmol = true;
    public static volatile boolean imperial = false;

    private static final List<String> calls = new ArrayList<>();

    public static void reset() {
        kg = cels = mmol = true;
        imperial = false;
        synchronized (calls) {
            calls.clear();
        }
    }

    /** The callbacks so far, each as "name(arg, arg, ...)". */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Waits until a callback starting with prefix has come, for at most timeoutMs; the callbacks
     * of Health Connect and of the discoveries' timers come from other threads.
     */
    public static String await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (true) {
                for (String call : calls)
                    if (call.startsWith(prefix))
                        return call;
                long left = end - System.currentTimeMillis();
                // The deadline is checked before waiting because wait(0) would wait with no time
                // limit.
                if (left <= 0)
                    throw new AssertionError("no " + prefix + " in " + calls);
                // wait releases the lock on calls so record can add an entry and call notifyAll.
                // On each wake, including a spurious one, the whole list is scanned again and the
                // time left is recomputed. For example, with a 500 ms timeout and a wake after 200
                // ms with no match, the next wait is about 300 ms.
                calls.wait(left);
            }
        }
    }

    static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                line.append(", ");
            // Byte arrays are printed as uppercase hex through hex(), so {1, -1} gives 01FF. Every
            // other argument, null included, goes through String.valueOf.
            line.append(args[i] instanceof byte[] ? hex((byte[]) args[i]) : String.valueOf(args[i]));
        }
        String call = line.append(')').toString();
        System.out.println("native: " + call);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02X", b));
        return builder.toString();
    }

    @Implements(HealthConnectController.class)
    public static class HealthConnectNatives {
        @Implementation
        protected static void onHasPermissionResult(long listenerPtr, int measurementTypeCode, boolean isExport, boolean isGranted) {
            record("onHasPermissionResult", listenerPtr, measurementTypeCode, isExport, isGranted);
        }

        @Implementation
        protected static void onRequestPermissionResult(long listenerPtr, boolean isGranted) {
            record("onRequestPermissionResult", listenerPtr, isGranted);
        }

        @Implementation
        protected static void onPermissionsQuotaExceeded() {
            record("onPermissionsQuotaExceeded");
        }

        @Implementation
        protected static void onImportData(long listenerPtr, String deviceName, String deviceManufacturer, String recordId, int measurementTypeCode, byte[] data) {
            record("onImportData", listenerPtr, deviceName, deviceManufacturer, recordId, measurementTypeCode, data);
        }

        @Implementation
        protected static void onImportFinished(long listenerPtr, int measurementTypeCode, boolean isSuccess, String errorMessage) {
            record("onImportFinished", listenerPtr, measurementTypeCode, isSuccess, errorMessage);
        }

        @Implementation
        protected static void onImportQuotaExceeded(long listenerPtr, int measurementTypeCode) {
            record("onImportQuotaExceeded", listenerPtr, measurementTypeCode);
        }

        @Implementation
        protected static void onExportQueued(long listenerPtr) {
            record("onExportQueued", listenerPtr);
        }

        @Implementation
        protected static void onExportQuotaExceeded(long listenerPtr) {
            record("onExportQuotaExceeded", listenerPtr);
        }

        @Implementation
        protected static void onExportFinished(long listenerPtr, boolean isSuccess) {
            record("onExportFinished", listenerPtr, isSuccess);
        }

        @Implementation
        protected static void onConnected(long listenerPtr, int status) {
            record("onConnected", listenerPtr, status);
        }

        @Implementation
        protected static boolean isImperialUnits() {
            return imperial;
        }

        @Implementation
        protected static boolean isCels() {
            return cels;
        }

        @Implementation
        protected static boolean isKg() {
            return kg;
        }

        @Implementation
        protected static boolean isMmol() {
            return mmol;
        }

        @Implementation
        protected static Context getContext() {
            return RuntimeEnvironment.getApplication();
        }
    }

    @Implements(SmartLock.class)
    public static class SmartLockNatives {
        @Implementation
        protected static void onTooManyRequests() {
            record("onTooManyRequests");
        }

        @Implementation
        protected static void onReadResult(long listener, boolean success, String userName, String password) {
            record("onReadResult", listener, success, userName, password);
        }

        @Implementation
        protected static void onGoogleTokenReadResult(long listener, String email, String token) {
            record("onGoogleTokenReadResult", listener, email, token);
        }

        @Implementation
        protected static void onSaveResult(long listener, boolean success) {
            record("onSaveResult", listener, success);
        }
    }

    @Implements(ANTDiscovery.class)
    public static class ANTDiscoveryNatives {
        @Implementation
        protected static void onDeviceFound(long nativeClass, String displayName, String id) {
            record("ANT.onDeviceFound", nativeClass, displayName, id);
        }

        @Implementation
        protected static void onDiscoveryFinished(long nativeClass) {
            record("ANT.onDiscoveryFinished", nativeClass);
        }
    }

    @Implements(NFCDiscovery.class)
    public static class NFCDiscoveryNatives {
        @Implementation
        protected static void onDeviceFound(long nativeDiscovery, String name, String address) {
            record("NFC.onDeviceFound", nativeDiscovery, name, address);
        }

        @Implementation
        protected static void onDiscoveryFinished(long nativeDiscovery) {
            record("NFC.onDiscoveryFinished", nativeDiscovery);
        }
    }

    @Implements(NFCTransport.class)
    public static class NFCTransportNatives {
        @Implementation
        protected static void onConnected(long listenerPtr) {
            record("NFC.onConnected", listenerPtr);
        }

        @Implementation
        protected static void onDisconnected(long listenerPtr) {
            record("NFC.onDisconnected", listenerPtr);
        }

        @Implementation
        protected static void onRead(long listenerPtr, byte[] data, int length) {
            record("NFC.onRead", listenerPtr, data, length);
        }
    }

    @Implements(SerialDiscovery.class)
    public static class SerialDiscoveryNatives {
        @Implementation
        protected static void onDeviceFound(long nativeDiscovery, String name, String address) {
            record("Serial.onDeviceFound", nativeDiscovery, name, address);
        }

        @Implementation
        protected static void onDiscoveryFinished(long nativeDiscovery) {
            record("Serial.onDiscoveryFinished", nativeDiscovery);
        }
    }

    @Implements(SubscriptionsController.class)
    public static class SubscriptionsNatives {
        @Implementation
        protected static void onPurchaseSuccess(String subscriptionId, String token) {
            record("onPurchaseSuccess", subscriptionId, token);
        }

        @Implementation
        protected static void onPurchaseError(String subscriptionId, int errorCode) {
            record("onPurchaseError", subscriptionId, errorCode);
        }

        @Implementation
        protected static void onPurchaseInfo(String subscriptionId, String offerId, long priceYearly, String formattedMonthly, String formattedYearly) {
            record("onPurchaseInfo", subscriptionId, offerId, priceYearly, formattedMonthly, formattedYearly);
        }
    }

    @Implements(AppUpdater.class)
    public static class AppUpdaterNatives {
        @Implementation
        protected static void askUserToUpdate(int version) {
            record("askUserToUpdate", version);
        }
    }

    @Implements(GcmListenerService.class)
    public static class GcmNatives {
        @Implementation
        protected static void setGCMRegistrationID(String registrationId) {
            record("setGCMRegistrationID", registrationId);
        }

        @Implementation
        protected static boolean onGCMMessageReceived(String tag, String message, String agentUrl, String observer, String medicalRecord, String occurredAt, String state) {
            record("onGCMMessageReceived", tag, message, agentUrl, observer, medicalRecord, occurredAt, state);
            return true;
        }
    }
}

/*
 * Stand-in for the ANT+ plugin library (served by no registry) and the ANT radio (a device).
 * Only what ANTDiscovery calls. The devices in range are the list a run or test sets here.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AntPluginPcc {
    /** A device in range: the plugin access class of its kind, its name and its number. */
    public static final class DeviceInRange {
        final Class<? extends AntPluginPcc> type;
        final String displayName;
        final int deviceNumber;

        public DeviceInRange(Class<? extends AntPluginPcc> type, String displayName, int deviceNumber) {
            this.type = type;
            this.displayName = displayName;
            this.deviceNumber = deviceNumber;
        }
    }

    public static final List<DeviceInRange> devicesInRange = new ArrayList<>();

    public static String getMissingDependencyName() {
        // Every dependency of this stand-in is present.
        return null;
    }

    /**
     * Opens a search for devices of one kind; each device in range of that kind is reported to
     * the receiver on the main looper, as the plugin service answers.
     */
    protected static <T extends AntPluginPcc> AsyncScanController<T> requestAsyncScanController(
            Context context, Class<T> type, AsyncScanController.IAsyncScanResultReceiver receiver) {
        final AsyncScanController<T> controller = new AsyncScanController<>(receiver);
        final List<DeviceInRange> found = new ArrayList<>();
        synchronized (devicesInRange) {
            for (DeviceInRange device : devicesInRange)
                if (device.type == type)
                    found.add(device);
        }
        // Reports only the devices listed at call time, all at once; the real scan keeps reporting
        // devices as they come into range.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final DeviceInRange device : found)
            handler.post(() -> controller.report(new AsyncScanController.AsyncScanResultDeviceInfo(device.displayName, device.deviceNumber)));
        return controller;
    }

    /**
     * Does nothing here; the real method releases the plugin access.
     */
    public void releaseAccess() {
    }
}

/*
 * Stand-in for the ANT+ plugin library's scan controller: reports what its search finds until it
 * is closed, and reports the search stopped when it is closed.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Hands each reported device to the receiver until closed; the first close reports the search
 * stopped with USER_CANCELLED, and later closes and reports do nothing.
 */
public class AsyncScanController<T extends AntPluginPcc> {
    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult resultCode);

        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);
    }

    public static class AsyncScanResultDeviceInfo {
        private final String mDisplayName;
        private final int mDeviceNumber;

        AsyncScanResultDeviceInfo(String displayName, int deviceNumber) {
            mDisplayName = displayName;
            mDeviceNumber = deviceNumber;
        }

        public String getDeviceDisplayName() {
            return mDisplayName;
        }

        public int getAntDeviceNumber() {
            return mDeviceNumber;
        }
    }

    private final IAsyncScanResultReceiver mReceiver;
    private volatile boolean mClosed = false;

    AsyncScanController(IAsyncScanResultReceiver receiver) {
        mReceiver = receiver;
    }

    void report(AsyncScanResultDeviceInfo deviceInfo) {
        if (!mClosed)
            mReceiver.onSearchResult(deviceInfo);
    }

    public void closeScanController() {
        if (mClosed)
            return;
        mClosed = true;
        mReceiver.onSearchStopped(RequestAccessResult.USER_CANCELLED);
    }
}

/*
 * Runs one timed ANT+ search for blood-pressure monitors, heart-rate monitors and weight scales at
 * once, reporting to native code through the pointer passed to start. start posts creation of the
 * three scan controllers to the main thread and stores them in the shared ANTManager instance. It
 * also schedules stop on a single-thread executor after the timeout. Each device a scan sees is
 * forwarded as a display name and a "number:TYPE" id. Discovery ends through stop, through any
 * controller's search stopping, or through a failure while creating controllers; the first end
 * cancels the timeout and clears the pointer, so later results and ends are not forwarded.
 */
package com.belsavex.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;
import com.belsavex.ant.ANTManager.DeviceType;
import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery {
	/**
	 * Default search length used when start receives a timeout of 0: 5 × 1000 = 5000 ms.
	 */
	private static int SECONDS_TO_SEARCH = 5;
	/**
	 * Static single thread shared by every instance; it runs only the timeout tasks that call
	 * stop.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	
	private Context mContext = null;

	/**
	 * Native discovery object; it is non-zero only between start and the end of discovery, and
	 * each call into native code checks it first.
	 */
	private long m_nNativeDiscoveryPtr = 0;
	private Handler mMainHandler;

	private AntPlusHeartRatePcc hrPcc = null;
	private AntPlusBloodPressurePcc bpPcc = null;
	private AntPlusWeightScalePcc wsPcc = null;

	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	
	/**
	 * Releases access on each held device connection and nulls the field, so calling it again does
	 * nothing.
	 */
	private void ReleasePCC() {
	    if (null != bpPcc) {
	        bpPcc.releaseAccess();
	        bpPcc = null;
	    }
	    if (null != hrPcc) {
            hrPcc.releaseAccess();
            hrPcc = null;
	    }
	    if (null != wsPcc) {
            wsPcc.releaseAccess();
            wsPcc = null;
        }
	}
	
	/**
	 * Returns null when ANT is not available on the device, so callers must check the result
	 * before use.
	 */
	public static ANTDiscovery create(Context context) {
		if (ANTManager.isANTAvailable(context))
			return new ANTDiscovery(context);

		return null;
	}
	
	public ANTDiscovery(Context context) {
		mContext = context;
		ReleasePCC();
		mMainHandler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Always returns true; failures are reported later through the native finish callback instead.
	 */
	public boolean start(long nativePtr, int timeoutMs) {
		Logger.str("ANT discovery start");
		m_nNativeDiscoveryPtr = nativePtr;
		Logger.str("Missing Dependency:" + AntPlusHeartRatePcc.getMissingDependencyName());

        final Runnable initSearchTask = new Runnable() {
        	@Override
            public void run() {
            	// The timeout's stop() runs on the executor thread; the lock keeps it from closing
            	// the controllers while they are being set.
            	synchronized (ANTDiscovery.this) {
            		try {
            			// If a request throws, controllers already assigned before it stay in
            			// ANTManager until stop() closes them.
            			ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(mContext, 0, mBPScanResultReceiver);
            			ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, mHRScanResultReceiver);
            			ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(mContext, 0, mWSScanResultReceiver);
            			Logger.str("ANTDiscovery::start() every controller initialized = " + (ANTManager.GetInstance().mBPScanController != null && ANTManager.GetInstance().mHRScanController != null && ANTManager.GetInstance().mWSScanController != null));
            		} catch (RuntimeException e) {
            	    	Logger.str("RuntimeException " + e.getLocalizedMessage());
            	    	onDiscoveryFinished();
            	    }
            	}
            }
        };
		
    	// Controllers are requested on the main looper and start returns before they exist, so the
    	// timeout counts from scheduling, not from when scanning begins.
    	mMainHandler.post(initSearchTask);

		int msToSearch = timeoutMs;
		// Only exactly 0 selects the default; a negative value is passed on unchanged, and the
		// executor then runs the timeout at once.
		if (msToSearch == 0)
			msToSearch = SECONDS_TO_SEARCH * 1000;		

		// Cancelling the previous timeout first keeps an earlier start's timer from stopping this
		// search.
		cancelTimeoutTask();
		m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
			@Override
			public void run () {
				stop();
			}
		}, msToSearch, TimeUnit.MILLISECONDS);

		
		return true;
	}

	/**
	 * Synchronized so it cannot close controllers while the main-thread task or a stopped-search
	 * callback is updating them; it runs on the timeout thread or when called directly, and it
	 * ends with onDiscoveryFinished even when no controller was open.
	 */
	public synchronized void stop() {
		Logger.str("ANT discovery stop");
		
		if (null != ANTManager.GetInstance().mBPScanController) {
			ANTManager.GetInstance().mBPScanController.closeScanController();
			ANTManager.GetInstance().mBPScanController = null;
		}

		if (null != ANTManager.GetInstance().mHRScanController) {
			ANTManager.GetInstance().mHRScanController.closeScanController();
			ANTManager.GetInstance().mHRScanController = null;
		}

		if (null != ANTManager.GetInstance().mWSScanController) {
			ANTManager.GetInstance().mWSScanController.closeScanController();
			ANTManager.GetInstance().mWSScanController = null;
		}
		onDiscoveryFinished();
	}
	
	private void onDeviceFound(AsyncScanResultDeviceInfo deviceinfo, int devNumber, DeviceType deviceType) {
		Logger.str("ANT device found: " + deviceinfo.getDeviceDisplayName() + "(" +  deviceinfo.getAntDeviceNumber() + ") " + deviceType.name());
		// Found devices are dropped once the pointer is cleared. The id joins the ANT device
		// number and type, e.g. number 12345 from the heart-rate scan gives "12345:HRM", and the
		// name also ends in "HRM".
		if (m_nNativeDiscoveryPtr != 0)
			onDeviceFound(m_nNativeDiscoveryPtr, deviceinfo.getDeviceDisplayName() + deviceType.name(), Integer.toString(devNumber) + ":" +deviceType.name());
	}

	private synchronized void onDiscoveryFinished() {
		Logger.str("ANT discovery finished");
		cancelTimeoutTask();

		if (m_nNativeDiscoveryPtr != 0)
			onDiscoveryFinished(m_nNativeDiscoveryPtr);
		// Clearing the pointer turns the next finish or device result into a no-op toward native
		// code, so repeated ends are reported only once.
		m_nNativeDiscoveryPtr = 0;
	}
	
	private synchronized void cancelTimeoutTask() {		
		if (m_discoveryTimeoutTaskFuture != null)
		{
			// cancel(false) does not interrupt a stop() already running; purge drops the cancelled
			// task from the executor's queue.
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			executor.purge();
		}
	}

	/**
	 * Each receiver tags results with its device type; its stopped callback ends discovery for all
	 * three scans and nulls its own controller so stop() will not close it again.
	 */
	AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
		@Override
		public void onSearchStopped(final RequestAccessResult resultCode) {
			Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + resultCode);
			synchronized (ANTDiscovery.this) {
				onDiscoveryFinished();
				ANTManager.GetInstance().mBPScanController = null;
			}
		}

		@Override
		public void onSearchResult(final AsyncScanResultDeviceInfo deviceinfo) {
			onDeviceFound(deviceinfo, deviceinfo.getAntDeviceNumber(), DeviceType.BPM);
		}
	};

	AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
		@Override
		public void onSearchStopped(final RequestAccessResult resultCode) {
			Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + resultCode);
			synchronized (ANTDiscovery.this) {
				onDiscoveryFinished();
				ANTManager.GetInstance().mHRScanController = null;
			}
		}

		@Override
		public void onSearchResult(final AsyncScanResultDeviceInfo deviceinfo) {
			onDeviceFound(deviceinfo, deviceinfo.getAntDeviceNumber(), DeviceType.HRM);
		}
	};

	AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
		@Override
		public void onSearchStopped(final RequestAccessResult resultCode) {
			Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + resultCode);
			synchronized (ANTDiscovery.this) {
				onDiscoveryFinished();
				ANTManager.GetInstance().mWSScanController = null;
			}
		}

		@Override
		public void onSearchResult(final AsyncScanResultDeviceInfo deviceinfo) {
			onDeviceFound(deviceinfo, deviceinfo.getAntDeviceNumber(), DeviceType.WEIGHT);
		}
	};
	
	public static native void onDeviceFound(long nativeClass, String displayName, String id);
	public static native void onDiscoveryFinished(long nativeClass);
}

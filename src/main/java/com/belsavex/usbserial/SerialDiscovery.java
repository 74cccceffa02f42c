/*
 * Reports one fixed serial device to native discovery when a compatible USB device is present,
 * then ends the discovery almost at once. start stores the native handle, reports the device and
 * schedules stop on a single-thread executor. onDiscoveryFinished cancels that timer, notifies
 * native and zeroes the handle.
 */
package com.belsavex.usbserial;

import android.content.Context;

import com.belsavex.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialDiscovery {
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	
	private Context mContext;
	private long m_nNativeDiscoveryPtr =0;
	
	private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
	
	public static SerialDiscovery create(Context context){
    	return UsbSerialManager.isSerialAvailable(context) ? new SerialDiscovery(context) : null;
    }

    public SerialDiscovery(Context context){
    	mContext = context;
    }
	
	public boolean start(long nNativeSerialDiscovery){
		Logger.str("Serial discovery start");
		m_nNativeDiscoveryPtr = nNativeSerialDiscovery; 
		if(UsbSerialManager.getInstance(mContext).hasCompatibleDevice()){
			if(m_nNativeDiscoveryPtr != 0){
				// The name and address are fixed, so a compatible device always yields this same
				// single report.
				onDeviceFound(m_nNativeDiscoveryPtr, "Accutorr 3 Serial", "tty1");
			}
		}
		
		cancelTimeoutTask();
		m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
        	@Override
        	public void run() {
        		stop();
        	}
		}, 1, TimeUnit.MILLISECONDS);
		
		return true;
	}
	
	public void stop(){
		Logger.str("Serial discovery stop");
		onDiscoveryFinished();
	}
	
	private void onDiscoveryFinished(){
		Logger.str("Serial discovery finished");
		cancelTimeoutTask();
		if(m_nNativeDiscoveryPtr != 0){
			onDiscoveryFinished(m_nNativeDiscoveryPtr);
		}
		// Zeroing the handle makes a repeated stop skip the native call.
		m_nNativeDiscoveryPtr = 0;
	}
	
	private synchronized void cancelTimeoutTask(){
		if(m_discoveryTimeoutTaskFuture != null){
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			executor.purge();
		}
	}

	public static native void onDeviceFound(long nNativeDiscovery, String name, String address);
	public static native void onDiscoveryFinished(long nNativeDiscovery);

}

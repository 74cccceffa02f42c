/*
 * Collects NFC tags during a timed search and reports each one to native code through the native
 * handle passed to start. A static instance, set by start and cleared by stop, routes tags from
 * onNFCTagReceived to the running discovery. A timeout task on a shared single-thread executor
 * reports any stored addresses and then calls stop. stop sends onDiscoveryFinished.
 */
package com.belsavex.nfc;

import android.content.Context;
import android.nfc.Tag;

import com.belsavex.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCDiscovery {

	/**
	 * 10 * 1000 = 10000 ms, so each start allows a 10-second window before the timeout task runs.
	 */
	public static final int MILLISECONDS_TO_SEARCH = 10*1000;
	
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	/**
	 * Tags that arrive when no discovery is running are dropped here, because stop clears this
	 * reference.
	 */
	private static NFCDiscovery	instance = null;
	
	Context mContext = null;

	private long m_nNativeDiscovery = 0;
	boolean   	m_bDiscoveryActive = false;
	
	private ScheduledFuture						m_discoveryTimeoutTaskFuture = null;
	/**
	 * The map is keyed by name, and every tag uses the name NFC. It therefore holds at most one
	 * entry, the address stored last.
	 */
	HashMap<String, String> m_FoundDeviceMap = null;

	public static void onNFCTagReceived(Tag tag){
		if(instance != null){
			instance.processNFCTag(tag);
		}
	}
	private void processNFCTag(Tag tag){
		Logger.str("NFCDiscovery::processNFCTag()");
		
		if(tag == null){
			Logger.str("null tag");
			return;
		}
		
		byte[] tagID = NFCManager.FormTagID(tag);
		
		String name ="NFC";
		String address = name + ":" + Logger.bytesToHexNoSpaces(tagID);
		
		Logger.str("NFC Device found: name = "+name+"; Address = "+address);
		
		// While discovery is active the tag is reported at once. Otherwise its address waits in
		// the map for the timeout task.
		if(m_bDiscoveryActive){
			Logger.str("Notify device");
			onDeviceFound(m_nNativeDiscovery, name, address);
		}
		else{
			Logger.str("Save device");
			m_FoundDeviceMap.put(name, address);
		}
	}
	public static NFCDiscovery create(Context context){
		boolean nfcAvailable = NFCManager.isNFCAvailable(context);
		Logger.str("NFCDiscovery::create: NFC available? "+(nfcAvailable? "YES" : "NO"));
		return(nfcAvailable ? new NFCDiscovery(context) : null);
	}
	
	public NFCDiscovery(Context context){
		Logger.str("NFCDiscovery");
		mContext = context;
		m_FoundDeviceMap = new HashMap<String, String>();
		
		m_FoundDeviceMap.clear();
	}
	
	public boolean start(long nNativeDiscovery){
		Logger.str("NFC discovery start");
		
		instance = this;
		m_nNativeDiscovery = nNativeDiscovery;
		m_bDiscoveryActive = true;
		
		// Dropping any timer from an earlier start keeps only one timeout pending.
		cancelTimeoutTask();
		// When the search time is over, report the saved devices and finish
		m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
        	@Override
        	public void run() {
        		for(Map.Entry<String, String> deviceEntry : m_FoundDeviceMap.entrySet()){
        			Logger.str("Device found: "+deviceEntry.getKey());
        			onDeviceFound(m_nNativeDiscovery, deviceEntry.getKey(), deviceEntry.getValue());
        		}
        		m_FoundDeviceMap.clear();
        		stop();
        	}
		}, MILLISECONDS_TO_SEARCH, TimeUnit.MILLISECONDS);
		
		return true;
	}
	
	public synchronized void stop(){
		Logger.str("NFC discovery finish");
		// The flag makes repeated calls harmless: the timeout task and an outside caller can both
		// call stop, but native hears onDiscoveryFinished once per start.
		if(m_bDiscoveryActive){
			m_bDiscoveryActive = false;
			instance = null;
			cancelTimeoutTask();
			onDiscoveryFinished(m_nNativeDiscovery);
		}
	}
	
	private synchronized void cancelTimeoutTask(){
		if(m_discoveryTimeoutTaskFuture != null){
			// cancel(false) does not interrupt, so when stop runs inside the timeout task that
			// task still finishes normally. purge then drops the cancelled entry.
			m_discoveryTimeoutTaskFuture.cancel(false);
			m_discoveryTimeoutTaskFuture = null;
			executor.purge();
		}
	}

	public static native void onDeviceFound(long nNativeDiscovery, String name, String address);
	public static native void onDiscoveryFinished(long nNativeDiscovery);
}

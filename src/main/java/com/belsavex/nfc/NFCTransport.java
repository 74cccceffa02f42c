/*
 * Links one NFC tag, chosen by address, to a native listener and passes commands and answers
 * between them. connect records the target and registers the static instance. A tag from
 * onNFCTagReceived or NFCEventReceiver whose address matches then fires onConnected. write
 * transceives through a tech-specific wrapper and delivers the answer 10 ms later on a shared
 * executor. disconnect likewise delivers onDisconnected after 10 ms, and that handler clears the
 * tag state.
 */
package com.belsavex.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.belsavex.logger.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NFCTransport {
	
	public static final int  SMALL_WAITING_TIME = 10;
	
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);

	/**
	 * Set by connect and cleared by disconnect, so tags only reach a transport that is connecting
	 * or connected.
	 */
	private static NFCTransport	instance = null;
	
	private long   		m_nListenerPtr = 0;
	private boolean   	m_bTransportActive = false;
	
	private Tag 		m_tag = null;
	private String      m_strTargetAddress = null;
	private ScheduledFuture						m_notifyDataTimerTaskFuture = null;
	private ScheduledFuture						m_disconnectTimeoutTaskFuture = null;
	private  byte[] m_IDm ;
	
	public static void onNFCTagReceived(Tag tag){
		if(instance != null){
			instance.processNFCTag(tag);
		}
	}
	
	private void processNFCTag(Tag tag){
		Logger.str("NFCTransport::processNFCTag()");
		// The tag is kept even when it does not match or the transport is inactive, so write uses
		// whichever tag arrived last.
		m_tag = tag;
		
		String [] techList = m_tag.getTechList();
		
		for(String tech : techList){
			Logger.str("Tech found: "+tech);
		}
		
		
			m_IDm = NFCManager.FormTagID(m_tag);
			String address = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);
		
		
		Logger.str("m_bTransportActive = " + m_bTransportActive);
		if(m_bTransportActive ){
			// The whole NFC: plus hex address must match the string given to connect exactly, case
			// included, before onConnected fires.
			if(address.compareTo(m_strTargetAddress) == 0){
				onConnected();
			}
		}
	}
	public static NFCTransport create(Context context){
		return(NFCManager.isNFCAvailable(context) ? new NFCTransport(context) : null);
	}

	private NFCTransport(Context context){
		
	}
	public void connect(String address){
		Logger.str("NFC connect");
		m_bTransportActive = true;
		m_strTargetAddress = address;
		
		instance = this;
	}
	public void disconnect()
	{
		// Clearing the flag at once silences onConnected and onRead. onDisconnected still reaches
		// native 10 ms later, because it checks only the listener.
		m_bTransportActive = false;
		instance = null;
		
		cancelTimerTask(m_disconnectTimeoutTaskFuture);
		m_disconnectTimeoutTaskFuture = executor.schedule(new Runnable() {
        	@Override
        	public void run() {
        		onDisconnected();
        	}
		}, SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);
	}
	
	public void write(byte[] data){
		
		// With no active connection or no received tag, the command is dropped and no answer is
		// ever delivered.
		if(m_bTransportActive && m_tag !=null)
			SendCmd(data);
	}
	
	
			public void SendCmd(byte[] pCmd)
			{
				
				Tag	 pTag = m_tag;
				
				String[] techList = pTag.getTechList();
				
                // A one-byte answer is the failure marker that onRead checks. It stays in place if
                // no tech below matches.
                byte[] response = new byte[1]; 
                response[0] = 0x00;
                
                // Every matching tech transceives the command, so a tag listing several of them
                // receives it more than once and the last answer wins.
                for(String tech : techList){
                	if(tech.contains("NfcF")){
                		 NfcFTag pNfc = new NfcFTag(m_tag);
                		 response = pNfc.Transceive(pCmd);
                	}
					if(tech.contains("NfcA"))
					{
						NfcATag iso = new NfcATag(pTag);
						response = iso.Transceive(pCmd);					
					}
					
					
                	// NdefFormatable NfcV tags are sent through NfcVTag.
                	if(tech.contains("NdefFormatable") && NfcV.get(pTag) != null){
                		NfcVTag pNfcV = new NfcVTag(m_tag);
                		response = pNfcV.Transceive(pCmd);
                	}
                	
                }
                Logger.str("NFC answer = " + Logger.bytesToHex(response));
                cancelTimerTask(m_notifyDataTimerTaskFuture);  
				// The transceive runs on the caller's thread, and only delivery is deferred.
				// Replacing a pending task means that when two answers come within 10 ms, only the
				// newer one is delivered.
				m_notifyDataTimerTaskFuture = executor.schedule(new NotifyDataTimerTask(response), SMALL_WAITING_TIME, TimeUnit.MILLISECONDS);			             				               
        }
	
	
	
	private void onConnected(){
		Logger.str("NFC onConnected: listener = "+m_nListenerPtr);
		if((m_nListenerPtr != 0) && m_bTransportActive)
		{
			onConnected(m_nListenerPtr);
		}
	}
	
	/**
	 * Runs on the executor. It cancels both timers and forgets the tag, target and ID, so a later
	 * connect starts clean.
	 */
	private void onDisconnected(){
		Logger.str("NFC onDisconnected: listener = "+m_nListenerPtr);
		cancelTimerTask(m_notifyDataTimerTaskFuture);
		cancelTimerTask(m_disconnectTimeoutTaskFuture);	
		m_tag = null;
		m_strTargetAddress = null;	
		m_IDm = null;
		if(m_nListenerPtr != 0){		
			onDisconnected(m_nListenerPtr);
		}
	}
 
private synchronized void cancelTimerTask(ScheduledFuture future){
		if(future != null){
			future.cancel(false);
			// Comparing by identity tells which field the future came from, so only that field is
			// cleared.
			if(future == m_disconnectTimeoutTaskFuture){
				m_disconnectTimeoutTaskFuture = null;
			} else	if(future == m_notifyDataTimerTaskFuture){
				m_notifyDataTimerTaskFuture = null;
			} 
			executor.purge();
		}
	}
	
	public class NotifyDataTimerTask implements Runnable {
		public byte[] data;
		protected NotifyDataTimerTask(byte[] data)
		{
			this.data = data;
		}
		@Override
    	public void run() {
			onRead(data);
    	}
	}
	private void onRead(byte[] data){
		
		ByteBuffer buffer;
		
		// A single-byte answer means the transceive failed
		if ( data.length == 1)
		{
			Logger.str("error package");
			buffer = ByteBuffer.allocate(1);
			buffer.put((byte)0x00);
		}
		else
		{
			buffer = ByteBuffer.allocate(data.length);
			
			System.arraycopy(data,0,buffer.array() ,0, data.length);  
		}
		
		Logger.str("NFCTransport::OnRead() size = "+buffer.array().length+", bytes = "+Logger.bytesToHex(buffer.array()));
		// Answers that arrive after disconnect or before setListener are dropped.
		if((m_nListenerPtr != 0) && m_bTransportActive){
			onRead(m_nListenerPtr, buffer.array(), buffer.array().length);
		}
	}
		
	public void setListener(long listener){
		m_nListenerPtr = listener;
	}

	public static native void onConnected(long listenerPtr);
	public static native void onDisconnected(long listenerPtr);
	public static native void onRead(long listenerPtr, byte[] data, int length);
	/**
	 * Handles tag-discovered broadcasts the same way processNFCTag does, taking the tag from the
	 * EXTRA_TAG extra.
	 */
	public class NFCEventReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.str("TransportBroadcast: "+intent.getAction());
			if(NFCManager.INTENT_TAG_DISCOVERED.equals(intent.getAction())){
				
				m_tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				
				String[] techList = m_tag.getTechList();
				for(String tech : techList){
		        	Logger.str("Tech found: "+tech);
		        }
				
		        m_IDm = NFCManager.FormTagID(m_tag);
				String address = "NFC:" + Logger.bytesToHexNoSpaces(m_IDm);
				
				Logger.str("m_bTransportActive = " + m_bTransportActive);
				if(m_bTransportActive ){
					if(address.compareTo(m_strTargetAddress) == 0){
						onConnected();
					}
				}
			}
		}
	}
	
}

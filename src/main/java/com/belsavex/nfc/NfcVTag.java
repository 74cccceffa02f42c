package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import com.belsavex.logger.Logger;

public class NfcVTag {
	private final Tag mTag;

	public NfcVTag(Tag tag) {
		mTag = tag;
	}

	/**
	 * A failed exchange answers the single 0x00 byte that NFCTransport.onRead treats as an error.
	 */
	public byte[] Transceive(byte[] cmd) {
		NfcV tech = NfcV.get(mTag);
		try {
			tech.connect();
			return tech.transceive(cmd);
		} catch (Exception e) {
			Logger.err("NfcVTag: transceive failed", e);
			return new byte[] { 0x00 };
		} finally {
			try {
				tech.close();
			} catch (Exception e) {
				Logger.err("NfcVTag: close failed", e);
			}
		}
	}
}

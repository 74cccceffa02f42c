package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.belsavex.logger.Logger;

public class NfcFTag {
	private final Tag mTag;

	public NfcFTag(Tag tag) {
		mTag = tag;
	}

	/**
	 * A failed exchange answers the single 0x00 byte that NFCTransport.onRead treats as an error.
	 */
	public byte[] Transceive(byte[] cmd) {
		NfcF tech = NfcF.get(mTag);
		try {
			tech.connect();
			return tech.transceive(cmd);
		} catch (Exception e) {
			Logger.err("NfcFTag: transceive failed", e);
			return new byte[] { 0x00 };
		} finally {
			try {
				tech.close();
			} catch (Exception e) {
				Logger.err("NfcFTag: close failed", e);
			}
		}
	}
}

package com.belsavex.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.belsavex.logger.Logger;

public class NfcATag {
	private final Tag mTag;

	public NfcATag(Tag tag) {
		mTag = tag;
	}

	/**
	 * A failed exchange answers the single 0x00 byte that NFCTransport.onRead treats as an error.
	 */
	public byte[] Transceive(byte[] cmd) {
		NfcA tech = NfcA.get(mTag);
		try {
			tech.connect();
			return tech.transceive(cmd);
		} catch (Exception e) {
			Logger.err("NfcATag: transceive failed", e);
			return new byte[] { 0x00 };
		} finally {
			try {
				tech.close();
			} catch (Exception e) {
				Logger.err("NfcATag: close failed", e);
			}
		}
	}
}

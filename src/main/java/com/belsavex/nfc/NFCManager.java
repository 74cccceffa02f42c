package com.belsavex.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

public class NFCManager {
	public static final String INTENT_TAG_DISCOVERED = NfcAdapter.ACTION_TAG_DISCOVERED;

	public static boolean isNFCAvailable(Context context) {
		return NfcAdapter.getDefaultAdapter(context) != null;
	}

	/**
	 * The tag's id; for a FeliCa tag that id is its IDm.
	 */
	public static byte[] FormTagID(Tag tag) {
		return tag.getId();
	}
}

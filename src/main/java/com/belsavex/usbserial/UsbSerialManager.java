package com.belsavex.usbserial;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbSerialManager {
	/**
	 * Vendors of USB-serial converters: FTDI, Prolific, Silicon Labs, WCH.
	 */
	private static final int[] SERIAL_VENDOR_IDS = { 0x0403, 0x067B, 0x10C4, 0x1A86 };

	private static UsbSerialManager sInstance = null;

	private final Context mContext;
	private final UsbManager mUsbManager;

	private UsbSerialManager(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public static boolean isSerialAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	public static synchronized UsbSerialManager getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext())
			sInstance = new UsbSerialManager(context.getApplicationContext());
		return sInstance;
	}

	public boolean hasCompatibleDevice() {
		for (UsbDevice device : mUsbManager.getDeviceList().values())
			for (int vendorId : SERIAL_VENDOR_IDS)
				if (device.getVendorId() == vendorId)
					return true;
		return false;
	}
}

package com.belsavex.ant;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

/**
 * Holds the scan controllers of the running ANT+ searches, shared by every ANTDiscovery.
 */
public class ANTManager {
	public enum DeviceType { BPM, HRM, WEIGHT }

	private static final String ANT_RADIO_SERVICE = "com.dsi.ant.service.socket";
	private static final String ANT_PLUGINS_SERVICE = "com.dsi.ant.plugins.antplus";

	private static final ANTManager sInstance = new ANTManager();

	public AsyncScanController<AntPlusBloodPressurePcc> mBPScanController = null;
	public AsyncScanController<AntPlusHeartRatePcc> mHRScanController = null;
	public AsyncScanController<AntPlusWeightScalePcc> mWSScanController = null;

	public static ANTManager GetInstance() {
		return sInstance;
	}

	/**
	 * ANT+ needs both the ANT Radio Service and the ANT+ Plugins Service installed.
	 */
	public static boolean isANTAvailable(Context context) {
		return isInstalled(context, ANT_RADIO_SERVICE) && isInstalled(context, ANT_PLUGINS_SERVICE);
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

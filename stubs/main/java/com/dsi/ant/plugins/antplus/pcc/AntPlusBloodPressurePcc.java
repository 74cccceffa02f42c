/*
 * Stand-in for the ANT+ plugin library's access class of this device kind (see AntPluginPcc).
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusBloodPressurePcc extends AntPluginPcc {
    public static AsyncScanController<AntPlusBloodPressurePcc> requestAsyncScanController(
            Context context, int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver receiver) {
        // Ignores searchProximityThreshold; the real library limits the search by proximity.
        return requestAsyncScanController(context, AntPlusBloodPressurePcc.class, receiver);
    }
}

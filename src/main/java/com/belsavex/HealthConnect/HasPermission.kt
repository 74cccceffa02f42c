/*
 * Checks whether every permission mapped from a measurement type code, for import or export, is
 * already granted, and reports the answer through the controller's listener. Any exception reports
 * false. If the exception's message carries the rate-limit text, the quota callback fires first.
 */
package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import com.belsavex.HealthConnect.HealthConnectController.Companion.context
import com.belsavex.HealthConnect.HealthConnectController.Companion.measurementTypeCodeToPermissions
import com.belsavex.HealthConnect.HealthConnectController.Companion.onHasPermissionResult
import com.belsavex.HealthConnect.HealthConnectController.Companion.onPermissionsQuotaExceeded

suspend fun checkPermission(measurementTypeCode: Int, forExport: Boolean, healthConnectController: HealthConnectController) {
    try {
        val healthConnectClient = HealthConnectClient.getOrCreate(context);
        val permissionController = healthConnectClient.permissionController;
        val currentSet = permissionController.getGrantedPermissions();
        val isGranted = currentSet.containsAll(measurementTypeCodeToPermissions(measurementTypeCode, forExport));
        onHasPermissionResult(healthConnectController.mListenerPtr, measurementTypeCode, forExport, isGranted);
    } catch (e: Exception) {
        // The rate limit is recognised only by this message text, so other wording skips the quota
        // callback; the false result is sent either way.
        if ((e.message ?: "").contains("Rate limited request quota has been exceeded")) {
            onPermissionsQuotaExceeded();
        }
        onHasPermissionResult(healthConnectController.mListenerPtr, measurementTypeCode, forExport, false);
    }
}

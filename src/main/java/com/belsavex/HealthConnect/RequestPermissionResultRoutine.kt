/*
 * Reports whether a permission request ended with every permission for the measurement type
 * granted. dataResult.first is a Long handed back unchanged to onRequestPermissionResult, second
 * is the measurement type code, and third is the export flag passed to
 * measurementTypeCodeToPermissions. Any exception reports false, after the quota callback when the
 * message names the exceeded rate limit.
 */
package com.belsavex.HealthConnect

import androidx.health.connect.client.HealthConnectClient
import com.belsavex.HealthConnect.HealthConnectController.Companion.context
import com.belsavex.HealthConnect.HealthConnectController.Companion.measurementTypeCodeToPermissions
import com.belsavex.HealthConnect.HealthConnectController.Companion.onPermissionsQuotaExceeded
import com.belsavex.HealthConnect.HealthConnectController.Companion.onRequestPermissionResult
import kotlin.Triple

suspend fun requestPermissionResultRoutine(dataResult: Triple<Long, Int, Boolean>) {
    try {
        val healthConnectClient = HealthConnectClient.getOrCreate(context);
        val permissionController = healthConnectClient.permissionController;
        val currentSet = permissionController.getGrantedPermissions();
        val isGranted = currentSet.containsAll(measurementTypeCodeToPermissions(dataResult.second, dataResult.third));
        onRequestPermissionResult(dataResult.first, isGranted);
    } catch (e: Exception) {
        if ((e.message ?: "").contains("Rate limited request quota has been exceeded")) {
            onPermissionsQuotaExceeded();
        }
        onRequestPermissionResult(dataResult.first, false);
    }
}

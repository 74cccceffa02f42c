/*
 * Runs Google Play in-app updates for one activity. checkUpdate reads update info, and when an
 * immediate update is available it either starts the update at once for priority 4 or higher, or,
 * once the installed version is at least the given number of days stale, hands the available
 * version code to the native askUserToUpdate. install registers the install-state listener,
 * requests fresh info and starts an immediate flow through the activity result launcher. The
 * listener removes itself when an install ends as installed, canceled or failed.
 */
package com.belsavex.medmbp.diary

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.belsavex.logger.Logger

class AppUpdater(activity: FragmentActivity) {
    private val appUpdateManager = AppUpdateManagerFactory.create(activity)
    /**
     * Registered in the constructor, so an AppUpdater must be built before its activity reaches
     * the started state; the result code is only logged.
     */
    private val activityResultLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            Logger.str("AppUpdater result: ${result.resultCode}")
        }

    private val listener = InstallStateUpdatedListener { state ->
        Logger.str("AppUpdater listener state: $state")
        when {
            // Only these end states unregister; any other status leaves the listener in place.
            state.installStatus() == InstallStatus.INSTALLED ||
                    state.installStatus() == InstallStatus.CANCELED ||
                    state.installStatus() == InstallStatus.FAILED
            -> unregisterListener()
        }
    }

    fun install() {
        Logger.str("AppUpdater install")
        // Registered before the info request so that state changes from the flow are seen.
        appUpdateManager.registerListener(listener)
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        // With no failure listener, a failed info request starts no flow.
        appUpdateInfo.addOnSuccessListener {
            appUpdateManager.startUpdateFlowForResult(
                it,
                activityResultLauncher,
                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
            )
        }
    }

    fun checkUpdate(days: Int) {
        val appUpdateInfo = appUpdateManager.appUpdateInfo
        appUpdateInfo
            .addOnSuccessListener {
                val updateAvailability = it.updateAvailability()
                val daysStale = it.clientVersionStalenessDays()
                val version = it.availableVersionCode()
                Logger.str("AppUpdater updateAvailability: $updateAvailability $daysStale $version")
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    // High-priority updates install right away; others prompt once stale long enough.
                    when {
                        // Priority 4 or 5 installs without asking, whatever the staleness.
                        it.updatePriority() >= 4 -> install()
                        (it.clientVersionStalenessDays() ?: -1) >= days -> askUserToUpdate(it.availableVersionCode())
                    }
                }
            }
    }

    private fun unregisterListener() {
        appUpdateManager.unregisterListener(listener)
    }

    companion object {
        @JvmStatic
        private external fun askUserToUpdate(version: Int)
    }
}

/*
 * Reads remote config values once a fetch completes, and a failed fetch changes nothing. The
 * update URL and the quality-button flag are read first. Two remote version codes are then
 * compared with the build's VERSION_CODE: a higher forced code opens ForceUpdateActivity and
 * finishes the host activity, and otherwise a higher regular code shows the fragment's update
 * alert.
 */
package com.galvivik.pro.arch.browser

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.galvivik.pro.App
import com.galvivik.pro.BuildConfig
import com.galvivik.pro.arch.forceUpdate.ForceUpdateActivity
import com.galvivik.pro.extensions.intentOf

internal class RemoteConfigCompleteListener<TResult>(private val fragment: BrowserFragment) :
    OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        if (task.isSuccessful) {
            val updateUrl = fragment.remoteConfig.getString("update_url")
            App.showResolution = fragment.remoteConfig.getBoolean("VidachaSelectQualityButton")
            // Example: with build 10, a forced code of 12 opens the force screen, and the regular
            // code is never checked.
            if (fragment.remoteConfig.getLong("sf_pro_version_code_force")
                    .toInt() > BuildConfig.VERSION_CODE
            ) {
                fragment.startActivity(
                    fragment.intentOf(ForceUpdateActivity::class.java)
                        .putExtra("url", updateUrl)
                )
                fragment.activity?.finish()
            } else if (fragment.remoteConfig.getLong("sf_pro_version_code")
                    .toInt() > BuildConfig.VERSION_CODE
            ) {
                val changeList = fragment.remoteConfig.getString("whats_new")
                fragment.showUpdateAlert(updateUrl!!, changeList!!)
            }
        }
    }
}

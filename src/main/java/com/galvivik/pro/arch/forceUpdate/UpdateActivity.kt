/*
 * Downloads the update APK from App.updateUrl with PRDownloader into the download directory on
 * external storage and shows the percent done. When the download completes it opens the system
 * package installer on that file. On a download error the screen just closes. Leaving the screen
 * cancels the download through the id kept in downloadId.
 */
package com.galvivik.pro.arch.forceUpdate

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.galvivik.pro.App
import com.galvivik.pro.DOWNLOAD_DIRECTORY
import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper
import java.io.File
import org.koin.android.ext.android.inject

class UpdateActivity : AppCompatActivity() {

    /**
     * Id returned by PRDownloader for this download; onDestroy passes it to cancel.
     */
    private var downloadId = 0
    private val analyticsHelper by inject<AnalyticsHelper>()
    /**
     * The download call and the path built in updateLogic both use this name, so the installer
     * opens the same file that was saved.
     */
    private val apkName = "downloadHelper.apk"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update)

        update()
    }

    private fun update() {
        downloadId = PRDownloader.download(
            App.updateUrl,
            Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY,
            apkName
        )
            .build()
            .setOnProgressListener { progress ->
                findViewById<ProgressBar>(R.id.downloadingProgress).progress =
                    (progress.currentBytes * 100 / progress.totalBytes).toInt()
                // The label reuses the percent just written to the bar, which comes from Long
                // math: for example, 3,000,000 of 12,000,000 bytes gives 3,000,000 * 100 /
                // 12,000,000 = 25.
                findViewById<TextView>(R.id.progressText).text = getString(
                    R.string.downloading_without_scopes, findViewById<ProgressBar>(
                        R.id.downloadingProgress
                    ).progress
                )
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    updateLogic()
                }

                override fun onError(error: com.downloader.Error?) {
                    finish()
                }
            })
    }

    private fun updateLogic() {
        val apkFile = File(Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY + "/" + apkName)
        val uri = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "com.galvivik.pro.vd4fb.provider", apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        val intentInstallApk = Intent(Intent.ACTION_VIEW, uri)
        intentInstallApk.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        intentInstallApk.setDataAndType(uri, "application/vnd.android.package-archive")
        // Assigning flags replaces any set before it, so the read grant is added after this line;
        // the grant lets the installer open the content URI.
        intentInstallApk.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intentInstallApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        analyticsHelper.sendEvent("app", "update", "1.0(15)")
        startActivity(intentInstallApk)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a download still running when the screen goes away, for example after a back press
        // during the download.
        PRDownloader.cancel(downloadId)
    }
}

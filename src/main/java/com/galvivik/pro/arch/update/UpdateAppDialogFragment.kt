/*
 * Downloads the app's update package and hands it to the system installer, showing progress in a
 * dialog while it runs. As soon as the view exists, PRDownloader starts saving App.updateUrl as
 * apkName under the external-storage DOWNLOAD_DIRECTORY. Progress callbacks update a bar and a
 * percentage label. On completion the dialog dismisses itself and launches an install intent for
 * the saved file. An error only dismisses the dialog. The returned downloadId is the only state
 * shared with onDestroy, which uses it to cancel the transfer.
 */
package com.galvivik.pro.arch.update

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.galvivik.pro.App
import com.galvivik.pro.DOWNLOAD_DIRECTORY
import com.galvivik.pro.R

import java.io.File

class UpdateAppDialogFragment : DialogFragment() {

    private val apkName = "downloadHelper.apk"
    /**
     * Stays 0 until onViewCreated stores the id returned by start, which onDestroy then cancels.
     */
    private var downloadId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_update_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        downloadId = PRDownloader.download(App.updateUrl, Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY, apkName)
            .build()
            .setOnProgressListener(object : OnProgressListener {
                override fun onProgress(progress: Progress) {
                    // Callbacks can arrive after the fragment is detached, when findViewById
                    // results and getString would not be usable, so updates happen only while
                    // attached.
                    if (isAdded && activity != null && context != null) {
                        // The multiplication happens on Long before the division, so the
                        // percentage is not truncated to 0. For example, 2,500,000 of 10,000,000
                        // bytes gives 250,000,000 / 10,000,000 = 25.
                        view.findViewById<ProgressBar>(R.id.downloadingProgress).progress = ((progress.currentBytes * 100) / progress.totalBytes).toInt()
                        // Reads the value back from the bar, so the label always shows the same
                        // percentage as the bar.
                        view.findViewById<TextView>(R.id.progressText).text = getString(R.string.downloading_without_scopes, view.findViewById<ProgressBar>(R.id.downloadingProgress).progress)
                    }
                }
            })
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    if (isAdded && activity != null && context != null) {
                        dismiss()

                        // The path must be built exactly as in the download call (directory plus
                        // "/" plus apkName), or the installer gets a different file.
                        val file = File(Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY + "/" + apkName)

                        val uri: Uri

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(context!!, "com.galvivik.pro.vd4fb.provider", file)
                        } else {
                            uri = Uri.fromFile(file)
                        }

                        val promptInstall = Intent(Intent.ACTION_VIEW, uri)
                        promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                        // This replaces the data set in the constructor and adds the
                        // package-archive MIME type, which the installer matches on.
                        promptInstall.setDataAndType(uri, "application/vnd.android.package-archive")
                        // Assigning flags replaces every flag, so the read grant is added
                        // afterwards; swapping the two lines would drop the URI permission.
                        promptInstall.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        startActivity(promptInstall)
                    }
                }

                override fun onError(error: com.downloader.Error) {
                    if (isAdded) dismiss()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels by the stored id, so a transfer still running is stopped when the fragment goes
        // away.
        PRDownloader.cancel(downloadId)
    }

    override fun onStart() {
        super.onStart()
        // The local copy lets Kotlin smart-cast the nullable dialog property.
        val dialog = dialog
        if (dialog != null) {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The width comes from a dimension resource; the height wraps the content.
            dialog.window?.setLayout(resources.getDimensionPixelOffset(R.dimen.payment_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

}

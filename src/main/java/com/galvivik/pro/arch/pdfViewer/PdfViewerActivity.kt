/*
 * Shows a PDF taken either from an external share or view intent, as a content or file URI, or
 * from an in-app launch that passes a file path and display name in the FILE_PATH and FILE_NAME
 * extras. Both branches yield a PDFView configurator, which then gets a page-change listener and
 * is loaded. The title shown comes from the provider's display name or from the file name. The
 * activity also observes App.downloaded and shows a snackbar when a download completes.
 */
package com.galvivik.pro.arch.pdfViewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile
import androidx.lifecycle.Observer
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import java.io.File

/**
 * Extra keys that in-app callers use to pass the PDF file path and the title to show.
 */
const val FILE_PATH = "fileKey"
const val FILE_NAME = "fileName"

class PdfViewerActivity : AppCompatActivity() {

    /**
     * Set only on an in-app launch; stays empty when the PDF arrives as a URI.
     */
    private var path: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        // The URI branch runs only on a fresh start, so after recreation only a FILE_PATH extra
        // lets the view reload.
        val configurator = if (intent.type != null && savedInstanceState == null) {
            val uri = if (Intent.ACTION_SEND == intent.action) {
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri
            } else if (Intent.ACTION_VIEW == intent.action) {
                intent.data as Uri
            } else {
                null
            }

            findViewById<TextView>(R.id.pdfTitle).text = getName(uri)

            findViewById<PDFView>(R.id.pdfView).fromUri(uri)
        } else {
            if (intent.getStringExtra(FILE_PATH) != null) {
                path = intent.getStringExtra(FILE_PATH) ?: ""
                findViewById<TextView>(R.id.pdfTitle).text = intent.getStringExtra(FILE_NAME)
                findViewById<PDFView>(R.id.pdfView).fromFile(File(path))
            } else {
                // With no path extra there is nothing to show, so the activity closes before any
                // configurator is built.
                finish()
                return
            }
        }
        configurator
            .onPageChange(object : OnPageChangeListener {
                override fun onPageChanged(page: Int, pageCount: Int) {
                    // Writes the page value exactly as the listener passes it, with no offset
                    // added.
                    findViewById<TextView>(R.id.page).text = page.toString()
                }
            })
            .load()

        findViewById<ImageView>(R.id.arrowBack).setOnClickListener { onBackPressed() }

        App.downloaded.observe(this, object : Observer<Boolean?> {
            override fun onChanged(downloaded: Boolean?) {
                if (downloaded!!) {
                    Snackbar.make(
                        findViewById(R.id.pdfView),
                        R.string.download_completed,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                // Resetting to false makes each completed download show one snackbar.
                if (downloaded) App.downloaded.postValue(false)
            }
        })
    }

    /**
     * Returns an empty string for a null URI, a null or empty cursor, or a missing DISPLAY_NAME
     * column; toFile accepts only file-scheme URIs.
     */
    private fun getName(uri: Uri?): String {
        var result = ""
        if (uri == null) return ""
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) != -1) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
            cursor?.close()
        } else {
            result = uri.toFile().name
        }
        return result
    }
}

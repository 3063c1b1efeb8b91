/*
 * Asks for write access to external storage and reports the outcome through two abstract
 * callbacks. Subclasses call checkPermission, which either calls permissionGranted at once or asks
 * the system, with onRequestPermissionsResult routing the answer. After each denial, a flag saved
 * in private preferences is compared with the system's rationale state to detect blocked prompts,
 * and in that case the user is sent to the settings page.
 */
package com.galvivik.pro.arch.base

import android.Manifest.permission
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galvivik.pro.R

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Only ever set to true here, in setGranted; a denial leaves it unchanged.
     */
    protected var permissionGranted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Below API 23 nothing happens in this branch, so neither callback runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Trace: before any denial, stored false and rationale false match, so the user is
                // asked; after one denial both are true, so the user is asked again; once prompts
                // are blocked, stored true against rationale false shows the dialog.
                if (neverAskAgainSelected(
                        permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    displayNeverAskAgainDialog()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                        WRITE_PERMISSION_CODE
                    )
                }
            }
        } else {
            setGranted()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            WRITE_PERMISSION_CODE -> {
                // An empty result, as when the request is cancelled, counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setGranted()
                } else {
                    permissionDenied()
                    // Must run after each denial so that neverAskAgainSelected sees true next
                    // time.
                    setShouldShowStatus(permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    private fun displayNeverAskAgainDialog() {
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be cancelled, and its one button only opens this app's details screen;
        // no callback runs from here.
        builder
            .setMessage(R.string.request_permission_description)
            .setCancelable(false)
            .setPositiveButton(
                R.string.request_permission_button,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog!!.dismiss()
                    val intent = Intent()
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", getPackageName(), null)
                    intent.setData(uri)
                    startActivity(intent)
                })
            .show()
    }

    private fun setGranted() {
        // Set before the callback so that subclasses read true inside permissionGranted.
        permissionGranted = true
        permissionGranted()
    }

    // The stored flag is set after a denial; if it no longer matches the system's
    // rationale state, the user chose "never ask again".
    private fun neverAskAgainSelected(permission: String)
            = getRationaleDisplayStatus(permission) != shouldShowRequestPermissionRationale(permission)

    protected abstract fun permissionGranted()
    protected abstract fun permissionDenied()

    private fun setShouldShowStatus(permission: String) {
        val genPrefs = getSharedPreferences("GENERIC_PREFERENCES", MODE_PRIVATE)
        val editor = genPrefs.edit()
        editor.putBoolean(permission, true)
        editor.apply()
    }

    private fun getRationaleDisplayStatus(permission: String): Boolean {
        val genPrefs = getSharedPreferences("GENERIC_PREFERENCES", MODE_PRIVATE)
        return genPrefs.getBoolean(permission, false)
    }

}

/**
 * Links each request to its result in onRequestPermissionsResult.
 */
private const val WRITE_PERMISSION_CODE = 69

/*
 * Holds the file list that the current player screen was opened with.
 */
package com.galvivik.pro.arch.players

import androidx.lifecycle.ViewModel
import com.galvivik.pro.model.FileManagerItem

class PlayerViewModel : ViewModel() {

    var files: ArrayList<FileManagerItem>? = null
}

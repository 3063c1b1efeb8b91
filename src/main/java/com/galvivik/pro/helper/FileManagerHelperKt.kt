@file:JvmName("FileManagerHelperKt")

package com.galvivik.pro.helper

/**
 * Extension value that marks folder entries in getFiles, which keeps them apart from files by
 * extension.
 */
const val FOLDER = "folder"

/*
 * Pairs a new name with the list position and item being renamed.
 */
package com.galvivik.pro.model

data class RenameFile(val name: String, val position: Int, val item: FileManagerItem)

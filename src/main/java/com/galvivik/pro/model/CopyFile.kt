/*
 * Holds a name, a FileManagerItem and an isMoveMode flag, compared by value.
 */
package com.galvivik.pro.model

data class CopyFile(
    val name: String,
    val isMoveMode: Boolean,
    val item: FileManagerItem
)

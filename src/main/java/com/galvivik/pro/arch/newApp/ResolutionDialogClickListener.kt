/*
 * Callback for a chosen row, receiving its position in the resolution list.
 */
package com.galvivik.pro.arch.newApp

interface ResolutionDialogClickListener {
    fun onItemClick(item: Int)
}

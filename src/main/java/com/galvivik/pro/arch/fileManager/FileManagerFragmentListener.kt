/*
 * Callbacks the host implements for edit mode and the search page.
 */
package com.galvivik.pro.arch.fileManager

interface FileManagerFragmentListener {

    fun showEditMode(show: Boolean = true)

    fun showSearchPage()

}

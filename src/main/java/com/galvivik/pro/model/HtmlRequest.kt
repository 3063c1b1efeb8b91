/*
 * Groups request fields; only sfUrl can be changed after construction.
 */
package com.galvivik.pro.model

data class HtmlRequest(
    var sfUrl: String,
    val sfSubmit: String,
    val lang: String,
    val app: String,
    val new: Int
)

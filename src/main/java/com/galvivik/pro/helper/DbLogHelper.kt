/*
 * Contract for recording event log lines, each flagged as Firebase or not, and trimming the stored
 * logs.
 */
package com.galvivik.pro.helper

interface DbLogHelper {

    fun addLog(event: String, isFirebase: Boolean)

    fun trimLogs()
}

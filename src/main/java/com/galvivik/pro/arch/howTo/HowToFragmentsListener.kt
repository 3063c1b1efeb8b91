/*
 * Callbacks from a tutorial page to its host activity: close leaves the tutorial, next moves one
 * page forward.
 */
package com.galvivik.pro.arch.howTo

interface HowToFragmentsListener {

    fun close()

    fun next()

}

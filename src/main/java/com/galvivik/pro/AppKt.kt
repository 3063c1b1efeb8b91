package com.galvivik.pro

/**
 * Starts with a slash: "/sdcard" + this gives "/sdcard/Facebook Downloader".
 */
val DOWNLOAD_DIRECTORY = "/Facebook Downloader"

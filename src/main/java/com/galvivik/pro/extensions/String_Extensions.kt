/*
 * String helpers for links and text: detecting YouTube hosts, stripping special characters from
 * names, validating URLs and emails, mapping a link to a short site key, and rendering HTML as
 * Spanned text.
 */
package com.galvivik.pro.extensions

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Patterns
import android.webkit.URLUtil

/**
 * This is a plain substring test, so a match can fall anywhere in the string, not only in the
 * host.
 */
fun String.isYoutube(): Boolean {
    return contains("youtu.") || contains("youtube.")
}

/**
 * Each listed character is removed wherever it appears; for example, "a/b#c!" becomes "abc".
 */
fun String.filterName(): String {
    return replace("'", "")
        .replace("!", "")
        .replace("*", "")
        .replace("~", "")
        .replace("/", "")
        .replace("@", "")
        .replace("&", "")
        .replace("^", "")
        .replace("#", "")
        .replace("%", "")
}

fun String.isUrl() : Boolean {
    return URLUtil.isValidUrl(this)
}

fun String.getUrlKey(): String {
    return if (contains("xvideos.com") || contains("xnxx.com") || contains("pornhub.com") || contains("xvideos2.com") || contains("txxx.com") || contains("anybunny.tv") || contains("redtube.com")
        || contains("xnxx.tv") || contains("pornhubpremium.com") || contains("youporn.com") || contains("xhamster.com") || contains("spankbang.com") || contains("iporntv.net")) {
        "xxx"
    } else if (contains("google.") || contains("yandex.") || contains("bing.")) {
        "se"
    } else if (contains("dailymotion.") || contains("dai.ly")) {
        "da"
    } else if (contains("youtu.") || contains("youtube.")) {
        "101"
    } else if (contains("facebook.") || contains("fb.")) {
        "fa"
    } else if (contains("twitter.") || contains("t.co")) {
        "tw"
    } else if (contains("soundcloud.")) {
        return "so"
    } else if (contains("instagram.")) {
        return "in"
    } else if (contains("savefrom.")) {
        return "sf"
    } else if (contains("hotstar.")) {
        return "ho"
    } else if (contains("tiktok.")) {
        return "ti"
    } else if (contains("vimeo.")) {
        return "vi"
    } else if (contains("bit.")) {
        return "ls"
    } else if (contains("vk.")) {
        return "vk"
    } else if (contains("ok.") || contains("ok.")) {
        return "ok"
    } else if (isUrl()) {
        "other"
    } else {
        this
    }
}

fun String.getSpannedText() : Spanned {
    // API 24 and later pass the compact mode flag, while older versions use the single-argument
    // fromHtml.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(this)
    }
}

fun String.isValidEmail(): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

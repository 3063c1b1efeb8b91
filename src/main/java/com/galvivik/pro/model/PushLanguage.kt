/*
 * Holds one text in English (en) and one in Russian (ru).
 */
package com.galvivik.pro.model

data class PushLanguage(val en: String, val ru: String)

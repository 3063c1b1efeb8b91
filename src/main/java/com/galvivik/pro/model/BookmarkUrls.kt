/*
 * Pairs each bookmark entry with the fixed start address it keeps in url.
 */
package com.galvivik.pro.model

enum  class BookmarkUrls(val url: String) {
    INSTAGRAM("https://www.instagram.com"),
    FB("https://m.facebook.com/"),
    VK("https://vk.com/login"),
    YOUTUBE("https://youtube.com"),
    VIMEO("https://vimeo.com")
}

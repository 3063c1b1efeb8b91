/*
 * Keeps tag strings in one place, so code that sets a tag and code that later looks it up by that
 * tag share a single spelling.
 */
package com.galvivik.pro.model

object TagConstants {
    const val DOWNLOADS_TAG = "downloads"
    const val PAYMENT_TAG = "payment"
    const val RENAME_TAG = "rename"
    const val IMAGES_TAG = "images"
    const val SELECT_RESOLUTION_TAG = "selectResolutions"
    const val PAYMENT_FAILED_TAG = "paymentFailed"
    const val PAYMENT_COMPLETED = "paymentCompleted"
    const val SHARE_TOOLTIP = "shareTooltip"
    const val UPDATE_APP = "updateApp"
    const val UPDATE_APP_INFO = "updateAppInfo"
    const val POSITION_TAG = "position"
}

package com.galvivik.pro.model

/**
 * id is fixed at construction; fileName and filePath can change.
 */
data class NotificationModel(val id: Int, var fileName: String, var filePath: String)

/*
 * Room table row linking a notification id to a file name and path.
 */
package com.galvivik.pro.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class NotificationModel(@PrimaryKey val id: Int, var fileName: String, var filePath: String)

/*
 * Room table row for one logged event, keyed by its uuid string.
 */
package com.galvivik.pro.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Log(@PrimaryKey val uuid: String, val isFirebase: Boolean, val date: String, val event: String)

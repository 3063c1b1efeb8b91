/*
 * Schema steps for the DownloadObject table. Each step adds one column that is nullable or has a
 * default, so a database at any version from 1 to 4 can be upgraded to 5 without dropping stored
 * downloads.
 */
package com.galvivik.pro.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE DownloadObject ADD COLUMN mainUrl TEXT DEFAULT null")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE DownloadObject ADD COLUMN fps TEXT DEFAULT null")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite refuses to add a NOT NULL column without a default, so existing rows get
        // startTime 0.
        database.execSQL("ALTER TABLE DownloadObject ADD COLUMN startTime INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE DownloadObject ADD COLUMN onlyAudio INTEGER DEFAULT 0")
    }
}

/*
 * Registers the app's Koin singletons: three Room databases built by the private factory functions
 * below, helper classes that take them, and the auth, analytics, notification, media player and
 * file manager services. Each single is created once, when first requested, and then shared. Each
 * get() argument is resolved from another registration by the constructor's parameter type.
 */
package com.galvivik.pro.di

import android.content.Context
import androidx.room.Room
import com.galvivik.pro.arch.players.player.MediaPlayer
import com.galvivik.pro.arch.players.player.MediaPlayerImpl
import com.galvivik.pro.auth.AuthManager
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.db.DownloadsDatabase
import com.galvivik.pro.db.LogsDatabaseDatabase
import com.galvivik.pro.db.MIGRATION_1_2
import com.galvivik.pro.db.MIGRATION_2_3
import com.galvivik.pro.db.MIGRATION_3_4
import com.galvivik.pro.db.MIGRATION_4_5
import com.galvivik.pro.db.NotificationsDatabase
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.AnalyticsHelperManager
import com.galvivik.pro.helper.DbLogHelper
import com.galvivik.pro.helper.DbLogHelperImpl
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.DbNotificationsHelperImpl
import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.helper.NotificationHelperManager
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val appModule = module {
    // androidApplication() supplies the Application context, so each database is tied to the app's
    // lifetime rather than to a single screen.
    single<DownloadsDatabase> { getDb(androidApplication()) }
    single<LogsDatabaseDatabase> { getLogDb(androidApplication()) }
    single<NotificationsDatabase> { getNotificationDb(androidApplication()) }
    // get() needs a registration for the constructor's parameter type, or Koin fails when this
    // helper is first requested.
    single<DbLogHelper> { DbLogHelperImpl(androidApplication(), get()) }
    single<DbNotificationsHelper> { DbNotificationsHelperImpl(androidApplication(), get()) }
    single<Authentication> { AuthManager(androidApplication()) }
    // The two get() calls each resolve a dependency by type, in constructor order.
    single<AnalyticsHelper> { AnalyticsHelperManager(androidApplication(), get(), get()) }
    single<NotificationHelper> { NotificationHelperManager(androidApplication()) }
    single<MediaPlayer> { MediaPlayerImpl() }
    single<FileManagerHelper> { FileManagerHelper(androidApplication(), get()) }
}

/**
 * Room chains these migrations by version. A database stored at version 2 is upgraded through 2_3,
 * then 3_4, then 4_5. A gap for an existing version makes opening fail.
 */
private fun getDb(context: Context): DownloadsDatabase {
    return Room.databaseBuilder(context, DownloadsDatabase::class.java, "savefrom")
        .addMigrations(MIGRATION_1_2)
        .addMigrations(MIGRATION_2_3)
        .addMigrations(MIGRATION_3_4)
        .addMigrations(MIGRATION_4_5)
        .build()
}

/**
 * No migrations are added here, so raising this database's schema version requires adding one.
 */
private fun getLogDb(context: Context): LogsDatabaseDatabase {
    return Room.databaseBuilder(context, LogsDatabaseDatabase::class.java, "logs")
        .build()
}

private fun getNotificationDb(context: Context): NotificationsDatabase {
    return Room.databaseBuilder(context, NotificationsDatabase::class.java, "notifications")
        .build()
}

/*
 * Provides one shared Firebase Remote Config instance through Koin, with fetches limited to at
 * most once every 3600 seconds, which is one hour.
 */
package com.galvivik.pro.di

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import org.koin.dsl.module

val remoteConfigModule = module {

    single { getRemoteConfig() }
}

private fun getRemoteConfig(): FirebaseRemoteConfig {

    val remoteConfig = FirebaseRemoteConfig.getInstance()
    val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
    // The settings task is not awaited, so they are applied in the background after the instance
    // is returned.
    remoteConfig.setConfigSettingsAsync(configSettings)
    return remoteConfig
}

package it.beltatia.teleion.update

/**
 * Used as defaults for AndroidUpdateSnapshot's current version fields and status message.
 */
const val CURRENT_ANDROID_VERSION_CODE = 6

const val CURRENT_ANDROID_VERSION_NAME = "2.5.0"

const val OFFICIAL_ANDROID_MANIFEST_URL = "https://downloads.example/app/android-latest.json"

// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

/** Loads React Native once per process; a host starts only after it (no native libraries here). */
object ReactNativeApplicationEntryPoint {
    /** The release level React Native was loaded with, null until loadReactNative. */
    var loadedReleaseLevel: ReleaseLevel? = null
        private set

    @JvmStatic
    fun loadReactNative(context: Context) {
        loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
    }
}

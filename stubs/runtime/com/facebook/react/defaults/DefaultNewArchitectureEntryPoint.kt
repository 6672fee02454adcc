// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

/** Settings read when React Native loads; the release level must be set before that. */
object DefaultNewArchitectureEntryPoint {
    lateinit var releaseLevel: ReleaseLevel

    val fabricEnabled: Boolean = true
}

// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Runs the app's packages: the first activity that starts it creates the React context and the
 * native modules of every package; destroy tears the modules down.
 */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
    var currentReactContext: ReactApplicationContext? = null
        private set

    fun onHostResume(activity: Activity) {
        val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
            checkNotNull(ReactNativeApplicationEntryPoint.loadedReleaseLevel) { "loadReactNative was not called" }
            currentReactContext = created
            created.nativeModules = packages.flatMap { it.createNativeModules(created) }
        }
        reactContext.currentActivity = activity
    }

    fun onHostDestroy(activity: Activity) {
        currentReactContext?.takeIf { it.currentActivity === activity }?.currentActivity = null
    }

    /** No JavaScript back handler runs here, so the press is never consumed. */
    fun onBackPressed(): Boolean = false

    fun destroy() {
        currentReactContext?.nativeModules?.forEach { it.onCatalystInstanceDestroy() }
        currentReactContext = null
    }
}

// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react

import android.app.Activity
import android.content.Intent

/** Ties an activity's life to the application's React host. */
open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
    private val reactHost: ReactHost
        get() = (activity.application as ReactApplication).reactHost

    open fun onCreate() = reactHost.onHostResume(activity)

    open fun onDestroy() = reactHost.onHostDestroy(activity)

    open fun onBackPressed(): Boolean = reactHost.onBackPressed()

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        reactHost.currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
    }

    open fun onNewIntent(intent: Intent?) {
        reactHost.currentReactContext?.onNewIntent(intent)
    }
}

// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

/**
 * The context the host gives its modules: the current activity, activity events, the JavaScript
 * side's event listeners and the modules the host created.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    internal var nativeModules: List<NativeModule> = emptyList()
    private val activityEventListeners = mutableListOf<ActivityEventListener>()
    private val jsListeners = mutableListOf<RCTDeviceEventEmitter>()
    private val eventEmitter = RCTDeviceEventEmitter { eventName, data -> jsListeners.forEach { it.emit(eventName, data) } }

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners += listener
    }

    /** The JavaScript side listening to the events that modules emit. */
    fun addJSListener(listener: RCTDeviceEventEmitter) {
        jsListeners += listener
    }

    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(eventEmitter)

    fun <T : NativeModule> getNativeModule(moduleInterface: Class<T>): T? =
        nativeModules.filterIsInstance(moduleInterface).firstOrNull()

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    fun onNewIntent(intent: Intent?) = activityEventListeners.forEach { it.onNewIntent(intent) }
}

// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    /** The JavaScript module that receives device events. */
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}

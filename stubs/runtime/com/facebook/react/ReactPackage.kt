// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Hands the host the native modules it offers to JavaScript. */
interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

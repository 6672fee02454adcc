// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.bridge

/** A module the host offers to JavaScript under its name. */
interface NativeModule {
    fun getName(): String

    fun onCatalystInstanceDestroy()
}

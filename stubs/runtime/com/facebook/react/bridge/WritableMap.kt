// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.bridge

/** A map handed to JavaScript. */
interface WritableMap : ReadableMap {
    fun putInt(key: String, value: Int)

    fun putDouble(key: String, value: Double)

    fun putBoolean(key: String, value: Boolean)

    fun putString(key: String, value: String?)

    fun putMap(key: String, value: ReadableMap?)
}

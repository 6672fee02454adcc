// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.bridge

/** A map handed from JavaScript; getters of a missing key throw, but getString gives null. */
interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getInt(name: String): Int

    fun getDouble(name: String): Double

    fun getBoolean(name: String): Boolean

    fun getString(name: String): String?
}

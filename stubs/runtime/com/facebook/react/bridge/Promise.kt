// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react.bridge

/** The JavaScript promise a module method settles. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}

// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react

/** An Application that owns the React host its activities start. */
interface ReactApplication {
    val reactHost: ReactHost
}

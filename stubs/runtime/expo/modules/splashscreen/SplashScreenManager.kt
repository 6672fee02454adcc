// Stand-in for the Expo runtime (its host classes build only with the Android Gradle toolchain): only what the app calls.
package expo.modules.splashscreen

import android.app.Activity

/** Shows the splash screen until the first React view draws; this stand-in draws none. */
object SplashScreenManager {
    @JvmStatic
    fun registerOnActivity(activity: Activity) {}
}

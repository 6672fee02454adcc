// Stand-in for the Expo runtime (its host classes build only with the Android Gradle toolchain): only what the app calls.
package expo.modules

import android.app.Application
import android.content.res.Configuration

/** Hands application events to Expo modules' lifecycle listeners; this build links none. */
object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {}

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

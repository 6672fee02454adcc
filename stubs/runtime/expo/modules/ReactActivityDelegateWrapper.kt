// Stand-in for the Expo runtime (its host classes build only with the Android Gradle toolchain): only what the app calls.
package expo.modules

import android.content.Intent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/** Wraps the app's delegate so Expo modules see the activity's life; it forwards each call. */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate() = delegate.onCreate()

    override fun onDestroy() = delegate.onDestroy()

    override fun onBackPressed() = delegate.onBackPressed()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)

    override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)
}

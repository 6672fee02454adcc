// Stand-in for the React Native runtime (react-android does not load on a JVM): only what the app calls.
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

/** The autolinked packages; this build links none, so the list starts empty. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}

/*
 * Gives the React host a one-element list holding a new DoorLockerModule on the given context,
 * which Session in the start later fetches from that context.
 */
package com.pritenex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers DoorLockerModule with the React host. */
class DoorLockerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(DoorLockerModule(reactContext))
}

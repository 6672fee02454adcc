/*
 * Holds an immutable Boolean, bool, and an optional mac string that is null unless given.
 */
package com.brasator.smartlink.sdk.model

data class LockState(val bool: Boolean, val mac: String? = null)

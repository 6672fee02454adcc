/*
 * Wraps one mutable Int battery value, with the value equality and copy of a data class.
 */
package com.brasator.smartlink.sdk.model

data class LockBattery(var battery: Int)

/*
 * Wraps one immutable string, imei, with the value equality and copy of a data class.
 */
package com.brasator.smartlink.sdk.model

data class NbImei(val imei: String)

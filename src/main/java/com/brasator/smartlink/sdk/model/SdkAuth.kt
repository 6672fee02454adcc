/*
 * Holds a required mutable endTime and a read-only msg that is null unless given.
 */
package com.brasator.smartlink.sdk.model

import java.util.Date

data class SdkAuth(
    var endTime: Date,
    val msg: String? = null,
)

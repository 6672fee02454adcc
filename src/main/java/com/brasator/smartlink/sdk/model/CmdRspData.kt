/*
 * Holds a device name, a command string, an integer code and an untyped payload that is null
 * unless given.
 */
package com.brasator.smartlink.sdk.model

data class CmdRspData(
    var devName: String,
    var cmd: String,
    var code: Int,
    var data: Any? = null
)

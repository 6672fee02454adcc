/*
 * Wraps one immutable Int, msgId, with the value equality and copy of a data class.
 */
package com.brasator.smartlink.sdk.model

data class MsgId(
    val msgId: Int
)

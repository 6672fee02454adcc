/*
 * Wraps one immutable Int, randomN, with the value equality and copy of a data class.
 */
package com.brasator.smartlink.sdk.model

data class RandomN(
    val randomN: Int
)

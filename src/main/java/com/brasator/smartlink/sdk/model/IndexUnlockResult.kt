/*
 * Pairs an index, which is -1 when the caller omits it, with a required timestamp and a validity
 * flag.
 */
package com.brasator.smartlink.sdk.model

import java.util.Date

data class IndexUnlockResult(
    var index: Int = -1,
    var time: Date,
    var isValid: Boolean
)

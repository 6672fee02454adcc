/*
 * Records a cardId, which is -1 when the caller omits it, with a required time and a validity
 * flag.
 */
package com.brasator.smartlink.sdk.model

import java.util.Date

data class RfCardUnlockResult(
    var cardId: Int = -1,
    var time: Date,
    var isValid: Boolean
)

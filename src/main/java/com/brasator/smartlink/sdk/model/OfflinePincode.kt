/*
 * Stores the password as an Int rather than text, so leading zeros are never kept.
 */
package com.brasator.smartlink.sdk.model

data class OfflinePincode(val password: Int)

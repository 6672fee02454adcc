/*
 * Declares fingerprint add and delete builders, separate from ILockCmdCom, returning nullable
 * frames.
 */
package com.brasator.smartlink.sdk.devices

import java.util.Date

interface ILockCmdFp {
    /**
     * 添加指纹
     */
    fun addFingerprint(devName: String, basecode: Int, index: Int, startTime: Date, endTime: Date): ByteArray?

    /**
     * 删除指纹
     */
    fun delFingerprint(devName: String, basecode: Int, index: Int): ByteArray?


}

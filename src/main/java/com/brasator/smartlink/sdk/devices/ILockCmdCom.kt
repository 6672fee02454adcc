/*
 * Declares the operations the device helpers share, with WslUtilCommon as the base implementation:
 * builders return a frame for the device and parseBytes decodes replies. Several builders return
 * ByteArray?, while WslUtilCommon overrides them with non-null ByteArray.
 */
package com.brasator.smartlink.sdk.devices

import com.brasator.smartlink.sdk.model.CmdRspData

import java.util.Date

interface ILockCmdCom {
    /**
     * 解析锁返回的数据
     */
    fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData

    /**
     * 查询锁状态
     */
    fun queryLockState(devName: String): ByteArray?

    /**
     * 查询电池电量
     */
    fun queryLockBattery(devName: String): ByteArray?

    fun syncClock(devName: String, basecode: Int, time: Date): ByteArray?

    fun sendBindLock(devName: String, lockId: Int, managerId: Int, basecode: Int): ByteArray?

    fun sendUnbindLock(devName: String, lockId: Int, managerId: Int, basecode: Int): ByteArray?

    fun sendOpenLockP1(devName: String, basecode: Int): ByteArray?

    fun sendOpenLockP2(devName: String, basecode: Int, randomN: Int): ByteArray?

    /**
     * 添加卡
     */
    fun addRfCard(devName: String, basecode: Int, cardId: Int, index: Int, startTime: Date, endTime: Date):  ByteArray

    /**
     * 清空卡
     */
    fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int): ByteArray


    /**
     * 添加密码
     * @param pincode   开锁密码
     * @param index     密码索引
     */
    fun addPincode(devName: String,basecode: Int, pincode: Int, index: Int, startTime: Date, endTime: Date): ByteArray

    /**
     * 清空密码
     */
    fun delPincode(devName: String,basecode: Int, pincode: Int, index: Int): ByteArray


}

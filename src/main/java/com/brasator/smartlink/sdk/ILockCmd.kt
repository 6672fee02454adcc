/*
 * Declares the full set of lock operations. Most methods build a command frame as a ByteArray for
 * the named device, parseBytes turns a received frame into a CmdRspData, and intSdk and
 * genOfflinePincode return a CmdRspData directly. Similar methods are spread across ILockCmdCom
 * and the ILockCmdA, ILockCmdO, ILockCmdFp and ILockCmdNb interfaces, which WslUtilCommon,
 * WslUtilA and WslUtilC implement in part.
 */
package com.brasator.smartlink.sdk

import android.content.Context

import com.brasator.smartlink.sdk.model.CmdRspData

import java.util.Date

interface ILockCmd {

    /*
     *  抽象方法
     */
    /**
     * 解析锁返回的数据
     */
    fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData

    /**
     * 查询锁状态
     */
    fun queryLockState(devName: String): ByteArray

    /**
     * 查询电池电量
     */
    fun queryLockBattery(devName: String): ByteArray


    /*
     *   有区别的抽象方法
     */
    fun syncClock(devName: String, basecode: Int, time: Date): ByteArray

    /**
     * In WslUtilCommon the bind and unbind frames differ only in their opcode byte; both carry
     * basecode bytes followed by four bytes derived from lockId and managerId.
     */
    fun sendBindLock(devName: String, lockId: Int, managerId: Int, basecode: Int): ByteArray

    fun sendUnbindLock(devName: String, lockId: Int, managerId: Int, basecode: Int): ByteArray


    /**
     * 添加密码
     * @param pincode   开锁密码
     * @param index     密码索引
     */
    fun addPincode(devName: String, basecode: Int, pincode: Int, index: Int, startTime: Date, endTime: Date): ByteArray

    /**
     * 清空密码
     */
    fun delPincode(devName: String, basecode: Int, pincode: Int, index: Int): ByteArray

    /**
     * 添加卡
     * @param cardId    卡id
     * @param index     卡索引
     */
    fun addRfCard(devName: String, basecode: Int, cardId: Int, index: Int, startTime: Date, endTime: Date): ByteArray

    /**
     * 清空卡
     */
    fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int): ByteArray


    /**
     * Opening takes two frames: in WslUtilCommon the reply tagged sendOpenLockP1 is the only one
     * carrying a RandomN value, and sendOpenLockP2 needs a randomN.
     */
    fun sendOpenLockP1(devName: String, basecode: Int): ByteArray

    fun sendOpenLockP2(devName: String, basecode: Int, randomN: Int): ByteArray


    /**
     * 设置锁开关状态
     */
    fun setLockUnlockState(devName: String, unlocked: Boolean): ByteArray

    /**
     * 查询锁开关状态
     */
    fun queryLockUnlockState(devName: String): ByteArray

    /**
     * @param isMuted    true：静音；false：非静音
     */
    fun setLockMuteState(devName: String, isMuted: Boolean): ByteArray

    /**
     * @param oldPwd  旧的码
     * @param newPwd  新的码
     */
    fun changeAdminPincode(devName: String, mac: String, oldPwd: Int, newPwd: Int): ByteArray

    /**
     * 查询IMEI号码
     */
    fun queryNbImei(devName: String): ByteArray


    /**
     * WslUtilA parses the reply with opcode 0xb5 as cmd "login", with code 200 when its fifth byte
     * is 0x01 and 300 otherwise.
     */
    fun login1(devName: String, basecode: Int): ByteArray

    fun login2(devName: String, basecode: Int, randomN: Int): ByteArray


    fun addFingerprint(devName: String, basecode: Int, index: Int, startTime: Date, endTime: Date): ByteArray

    fun delFingerprint(devName: String, basecode: Int, index: Int): ByteArray

    fun queryLockSlotState(devName: String): ByteArray


    @Throws(InterruptedException::class)
    fun intSdk(ctx: Context, appId: String, appKey: String): CmdRspData

    fun genOfflinePincode(devName: String, lockMac: String, basecode: Int, pwdType: Int, startTime: Date, endTime: Date): CmdRspData


    /**
     * These message codes are separate from the CmdRspData codes 200, 300 and 404 that parseBytes
     * in WslUtilCommon sets; negative values here are error codes.
     */
    companion object {
        /*
         * 常量
         */
        val MSG_ERROR_LOGIN_STATE_OFF = -1
        val MSG_ERROR_WAIT_TIMEOUT = -2
        val MSG_ERROR_OPERATION_CANCEL = -3
        val MSG_ERROR_PINCODE_OUT_OF_RANGE = -4
        val MSG_ERROR_TIME_INVALID = -5
        val MSG_ERROR_INDEX_INVALID = -6

        val MSG_OPERATION_FAIL = 0
        val MSG_OPERATION_SUCC = 1
        val MSG_READY_TO_SWIPE_CARD = 2
        val MSG_READY_TO_PRESS_FINGER = 3
        val MSG_ACTION_PRESS_FINGER = 4
        val MSG_ACTION_LEAVE_FINGER = 5
    }
}

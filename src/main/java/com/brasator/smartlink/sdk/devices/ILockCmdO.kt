/*
 * Extends the common command set with mute, unlock-state, login, admin-pincode and slot-state
 * builders. Unlike in ILockCmd, the mute, unlock-state and slot-state methods here take no
 * devName.
 */
package com.brasator.smartlink.sdk.devices

interface ILockCmdO : ILockCmdCom {

    /**
     * @param isMuted    true：静音；false：非静音
     */
    fun setLockMuteState(isMuted: Boolean): ByteArray?

    /**
     * 设置锁开关状态
     */
    fun setLockUnlockState(unlocked: Boolean): ByteArray?

    /**
     * 查询锁开关状态
     */
    fun queryLockUnlockState(): ByteArray?


    fun login1(devName: String, basecode: Int): ByteArray?

    fun login2(devName: String, basecode: Int, randomN: Int): ByteArray?

    /**
     * 修改管理员密码
     */
    fun changeAdminPincode(devName: String, mac: String, oldPwd: Int, newPwd: Int): ByteArray?

    /**
     * 查询各个锁插槽状态
     */
    fun queryLockSlotState(): ByteArray?
}

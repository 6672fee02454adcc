/*
 * Adds an admin-pincode change, returning Unit, to the common command set.
 */
package com.brasator.smartlink.sdk.devices

interface ILockCmdA : ILockCmdCom {


    /**
     * 修改管理员密码
     * @param newPwd  新的码
     */
    fun changeAdminPincode(devName: String, mac: String, oldPwd: Int, newPwd: Int)

}

/*
 * Declares the IMEI query frame builder that WslUtilC implements.
 */
package com.brasator.smartlink.sdk.devices

interface ILockCmdNb {

    /**
     * 查询IMEI号码
     */
    fun queryNbImei(devName: String): ByteArray
}

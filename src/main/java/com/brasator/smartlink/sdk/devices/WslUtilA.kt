/*
 * Adds decoding of the login reply on top of WslUtilCommon, reached only when the base parser
 * reports 404 for an opcode it does not handle.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log

import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.utils.Hex

import java.util.Date

open class WslUtilA : WslUtilCommon(), ILockCmdA {

    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val ret = super.parseBytes(devName, basecode, data)

        // Only frames the base class left unhandled (code 404) are examined, so a base result is
        // returned unchanged.
        if(ret.code == 404) {
            Log.d("WUA[parseBytes]", Hex.encodeHex(data))

            when (data[2]) {

                // 登录
                0xb5.toByte() -> {
                    ret.cmd = "login"

                    // The fifth byte is the result flag: 0x01 gives 200 and any other value gives
                    // 300. For example, a reply whose bytes 2 and 4 are 0xB5 and 0x01 yields cmd
                    // "login" with code 200.
                    ret.code = if (data[4] == 0x01.toByte()) {
                        200
                    } else {
                        300
                    }
                }

                else -> {
                    // Opcodes unknown here keep code 404 with cmd still empty, so the caller sees
                    // the frame as unrecognised.
                    ret.code = 404
                }
            }

        }

        return ret

    }


    override fun syncClock(devName: String, basecode: Int, time: Date): ByteArray {
        TODO("not implemented")
    }

    override fun addPincode(devName: String, basecode: Int, pincode: Int, index: Int, startTime: Date, endTime: Date): ByteArray {
        TODO("not implemented")
    }

    override fun delPincode(devName: String, basecode: Int, pincode: Int, index: Int): ByteArray {
        TODO("not implemented")
    }

    override fun addRfCard(devName: String, basecode: Int, cardId: Int, index: Int, startTime: Date, endTime: Date): ByteArray {
        TODO("not implemented")
    }

    override fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int): ByteArray {
        TODO("not implemented")
    }

    override fun changeAdminPincode(devName: String, mac: String, oldPwd: Int, newPwd: Int) {
        TODO("not implemented")
    }

}

/*
 * Builds the IMEI query frame and decodes its reply on top of WslUtilO; parseBytes only handles
 * frames the parent parser left at code 404.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log
import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.NbImei
import com.brasator.smartlink.sdk.utils.Hex

open class WslUtilD : WslUtilO(), ILockCmdNb {
    override fun queryNbImei(devName: String): ByteArray {
        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 50, 0x00))
    }

    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val baseData = super.parseBytes(devName, basecode, data)
        // Any code other than 404 means the parent recognised the frame, so its result is returned
        // unchanged.
        if (baseData.code != 404) return baseData

        Log.d("WUD[parseBytes]", Hex.encodeHex(data))
        when (data[2].toInt()) {
            51 -> {
                baseData.cmd = "queryNbImei"
                // data[3] is signed, so lengths above 127 read as negative and fail; the size test
                // covers index 4 + data[3], which the inclusive loop reads.
                if (data[3] > 1 && data.size > 4 + data[3]) {
                    baseData.code = 200
                    var rawImei = ""
                    for (i in 0..data[3])
                        rawImei += data[4 + i].toChar()
                    // The loop takes data[3] + 1 bytes; for data[3] = 15 it reads indices 4 to 19,
                    // and dropping the last keeps 15 characters.
                    val imei = rawImei.substring(0, rawImei.length - 1)
                    Log.d("WUD[parseBytes]", "imei = $imei")
                    baseData.data = NbImei(imei)
                } else {
                    baseData.code = 300
                }
            }
            else -> {
                baseData.code = 404
            }
        }

        return baseData
    }
}

/*
 * Decodes the IMEI query reply on top of WslUtilU, acting only when the parent parser leaves a
 * frame at code 404.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log
import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.NbImei
import com.brasator.smartlink.sdk.utils.Hex

class WslUtilN : WslUtilU(), ILockCmdNb {
    override fun queryNbImei(devName: String): ByteArray {
        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 50, 0x00))
    }

    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val baseData = super.parseBytes(devName, basecode, data)
        if (baseData.code != 404) return baseData

        Log.d("WUN[parseBytes]", Hex.encodeHex(data))
        when (data[2].toInt()) {
            51 -> {
                baseData.cmd = "queryNbImei"
                // A signed length above 127 reads as negative and fails; the size test covers the
                // byte at 4 + data[3].
                if (data[3] > 1 && data.size > 4 + data[3]) {
                    baseData.code = 200
                    var rawImei = ""
                    for (i in 0..data[3])
                        rawImei += data[4 + i].toChar()
                    // The inclusive loop reads data[3] + 1 bytes, so dropping the last leaves
                    // data[3] characters.
                    val imei = rawImei.substring(0, rawImei.length - 1)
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

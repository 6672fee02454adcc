/*
 * Extends WslUtilF with the IMEI query: queryNbImei builds its frame, and parseBytes decodes the
 * 0x33 reply only when the inherited parser answers 404.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log

import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.NbImei
import com.brasator.smartlink.sdk.utils.Hex

open class WslUtilC : WslUtilF(), ILockCmdNb {

    /**
     * 查询IMEI号码
     */
    override fun queryNbImei(devName: String): ByteArray {
        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x32.toByte(), 0x00.toByte()))
    }

    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val ret = super.parseBytes(devName, basecode, data)

        if (ret.code != 404) return ret

        Log.d("WUC[parseBytes]", Hex.encodeHex(data))

        when (data[2]) {
            0x33.toByte() -> {
                ret.cmd = "queryNbImei"

                // data[3] is a signed byte, so values of 0x80 and above read as negative and fail
                // this check. The size test keeps every index the loop reads, up to 4 + data[3],
                // inside the array.
                if (data[3] > 0x01 && data.size > 4 + data[3]) {
                    ret.code = 200

                    // data[3] 为长度，读取其后的字节，末尾一个字节再去掉
                    var imei = ""
                    // The range is inclusive, so it reads data[3] + 1 bytes. For example, with
                    // data[3] = 15 it reads data[4] to data[19], and the substring then drops the
                    // last of those 16 characters.
                    for (i in 0..data[3]) {
                        imei += data[3 + i + 1].toChar()
                    }

                    ret.data = NbImei(imei.substring(0, imei.length - 1))
                } else {
                    ret.code = 300
                }

            }
            else -> {
                ret.code = 404
            }

        }

        return ret

    }
}

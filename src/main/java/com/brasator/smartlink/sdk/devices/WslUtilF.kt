/*
 * Adds fingerprint add and delete commands to WslUtilO. addFingerprint and delFingerprint only
 * build request frames, each passed through getSumBytes. parseBytes first lets the parent decode a
 * reply and acts only when the parent leaves code 404. It then matches the command byte at index 2
 * and the status byte at index 4. Status values it does not list leave code 404 with only cmd set,
 * and an unmatched command byte leaves the parent's result untouched.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log
import com.brasator.smartlink.sdk.ILockCmd
import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.MsgId
import com.brasator.smartlink.sdk.utils.Hex
import com.brasator.smartlink.sdk.utils.LockUtil
import java.util.Calendar
import java.util.Date

open class WslUtilF : WslUtilO(), ILockCmdFp {
    override fun addFingerprint(devName: String, basecode: Int, index: Int, startTime: Date, endTime: Date): ByteArray {
        val calendar = Calendar.getInstance()
        // Both times are shifted by the zone and DST offsets in effect now, not at the given
        // dates, then cut to seconds; in UTC+8 with no DST, 28800000 ms is added, so each value
        // grows by 28800.
        val start = ((startTime.time + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000).toInt()
        val end = ((endTime.time + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000).toInt()
        // Length byte 0x09 counts the payload: one index byte plus two 4-byte times; index.toByte
        // keeps only its low 8 bits.
        return getSumBytes(
            byteArrayOf(
                0xAA.toByte(),
                0xAA.toByte(),
                0xDA.toByte(),
                0x09,
                index.toByte()
            )
                .plus(LockUtil.toByteArray(start, 4))
                .plus(LockUtil.toByteArray(end, 4))
        )
    }

    override fun delFingerprint(devName: String, basecode: Int, index: Int): ByteArray {
        // Length 0x01 covers the single index byte.
        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xDC.toByte(), 0x01, index.toByte()))
    }

    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val baseData = super.parseBytes(devName, basecode, data)
        // Only frames the parent left unhandled reach the fingerprint decoding below.
        if (baseData.code != 404) return baseData

        Log.d("WUF[parseBytes]", Hex.encodeHex(data))
        when (data[2]) {
            0xDA.toByte() -> {
                baseData.cmd = "addFingerprint"
                // One add request can yield several replies: code 100 marks prompts while
                // enrolment goes on, 200 success and 300 a failure.
                when (data[4].toInt()) {
                    0 -> {
                        baseData.code = 200
                        baseData.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                    }
                    1 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                    }
                    2 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                    }
                    3 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_INDEX_INVALID)
                    }
                    4 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_TIME_INVALID)
                    }
                    5 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_WAIT_TIMEOUT)
                    }
                    6 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_OPERATION_CANCEL)
                    }
                    7 -> {
                        baseData.code = 100
                        baseData.data = MsgId(ILockCmd.MSG_READY_TO_PRESS_FINGER)
                    }
                    // Even statuses 8, 10 and 12 ask the user to lift the finger; odd 9, 11 and 13
                    // ask them to press it again.
                    8, 10, 12 -> {
                        baseData.code = 100
                        baseData.data = MsgId(ILockCmd.MSG_ACTION_LEAVE_FINGER)
                    }
                    9, 11, 13 -> {
                        baseData.code = 100
                        baseData.data = MsgId(ILockCmd.MSG_ACTION_PRESS_FINGER)
                    }
                }
            }
            0xDC.toByte() -> {
                baseData.cmd = "delFingerprint"
                // Delete replies use only statuses 0 to 3, with the same meanings as for add.
                when (data[4].toInt()) {
                    0 -> {
                        baseData.code = 200
                        baseData.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                    }
                    1 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                    }
                    2 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                    }
                    3 -> {
                        baseData.code = 300
                        baseData.data = MsgId(ILockCmd.MSG_ERROR_INDEX_INVALID)
                    }
                }
            }
        }
        return baseData
    }
}

/*
 * Builds the byte frames this lock variant sends and decodes the frames it sends back, on top of
 * WslUtilCommon. Every request built here starts with 0xaa 0xaa, then an opcode, then a payload
 * length byte, then the payload, and the whole array goes through getSumBytes before it is
 * returned. parseBytes only looks at a reply after the parent has answered 404. It then maps the
 * reply opcode at data[2] to a command name, a code and a data object. Where a builder exists, the
 * reply opcode is one above the request opcode (0xd2 goes out, 0xd3 comes back), so adding a
 * command means changing both sides.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log
import com.brasator.smartlink.sdk.ILockCmd
import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.IndexUnlockResult
import com.brasator.smartlink.sdk.model.LockState
import com.brasator.smartlink.sdk.model.MsgId
import com.brasator.smartlink.sdk.utils.Hex
import com.brasator.smartlink.sdk.utils.LockUtil
import com.brasator.smartlink.sdk.utils.SuperTea
import java.util.Calendar
import java.util.Date

/**
 * 门锁相关工具类
 */
open class WslUtilO : WslUtilCommon(), ILockCmdO {


    /**
     * Result codes produced here are 200 for success, 300 for a failure carrying a MsgId, 100 only
     * for one addRfCard status, and 404 for anything not recognised. For most commands the status
     * byte sits at data[4], two bytes past the opcode, just as the payload follows the opcode and
     * length byte in requests.
     */
    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val ret = super.parseBytes(devName, basecode, data)
        // Only frames the parent could not place (code 404) are decoded here, so the parent's
        // handling wins for any opcode both know.
        if (ret.code == 404) {
            Log.d("WUO[parseBytes]", Hex.encodeHex(data))
            when (data[2]) {
                0xa9.toByte() -> {
                    ret.cmd = "setLockMuteState"
                    // Status 0 is success, 1 is a generic failure and 2 is a not-logged-in error.
                    // Any other status leaves code at 404 with cmd already set, and the same holds
                    // for the other status switches below that have no matching branch.
                    when (data[4]) {
                        0x0.toByte() -> {
                            ret.code = 200
                            // The state byte is inverted: 0 means muted, matching
                            // setLockMuteState, which sends 0x00 when isMuted is true.
                            ret.data = LockState(data[5] == 0.toByte())
                        }
                        0x1.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x2.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                    }
                }
                0xb5.toByte() -> {
                    ret.cmd = "login"
                    // Unlike the other replies, login treats 0x01 as success and every other byte
                    // as failure, and attaches no data.
                    if (data[4] == 0x01.toByte()) {
                        ret.code = 200
                    } else {
                        ret.code = 300
                    }
                }
                0x3b.toByte() -> {
                    ret.cmd = "setLockUnlockState"
                    when (data[4]) {
                        0x0.toByte() -> {
                            ret.code = 200
                            // Here 1 means unlocked, the same encoding setLockUnlockState sends.
                            ret.data = LockState(data[5] == 1.toByte())
                        }
                        0x1.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x2.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                    }
                }
                0x3d.toByte() -> {
                    ret.cmd = "queryLockSlotState"
                    ret.code = 200
                    // Query replies have no status byte: data[4] is the state itself, and code is
                    // always 200, here and for 0x3f below.
                    ret.data = LockState(data[4] == 1.toByte())
                }
                0x3f.toByte() -> {
                    ret.cmd = "queryLockUnlockState"
                    ret.code = 200
                    ret.data = LockState(data[4] == 1.toByte())
                }
                0xd1.toByte() -> {
                    ret.cmd = "syncClock"
                    when (data[4]) {
                        0x0.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x1.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x2.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                        0x3.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_TIME_INVALID)
                        }
                    }
                }

                0xd7.toByte() -> {
                    ret.cmd = "addRfCard"
                    // Card enrolment has the longest status table. Status 7 yields code 100 with
                    // MSG_READY_TO_SWIPE_CARD, the only place this class produces 100. Unknown
                    // statuses hit the empty else and keep 404.
                    when (data[4]) {
                        0x00.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x01.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x02.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                        0x03.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_INDEX_INVALID)
                        }
                        0x04.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_TIME_INVALID)
                        }
                        0x05.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_WAIT_TIMEOUT)
                        }
                        0x06.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_OPERATION_CANCEL)
                        }
                        0x07.toByte() -> {
                            ret.code = 100
                            ret.data = MsgId(ILockCmd.MSG_READY_TO_SWIPE_CARD)
                        }
                        else -> {
                        }
                    }
                }

                0xd3.toByte() -> {
                    ret.cmd = "addPincode"
                    when (data[4]) {
                        0x0.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x1.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x2.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                        0x3.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_INDEX_INVALID)
                        }
                        0x4.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_PINCODE_OUT_OF_RANGE)
                        }
                        0x5.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_TIME_INVALID)
                        }
                    }
                }
                0xd9.toByte() -> {
                    ret.cmd = "delRfCard"
                    when (data[4]) {
                        0x0.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x1.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x2.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                        0x3.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_INDEX_INVALID)
                        }
                    }
                }
                0xd5.toByte() -> {
                    ret.cmd = "delPincode"
                    when (data[4]) {
                        0x0.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x1.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        0x2.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_LOGIN_STATE_OFF)
                        }
                        0x3.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_ERROR_INDEX_INVALID)
                        }
                    }
                }
                // This is a report, not a reply to any builder here. Code is set to 200 up front
                // and put back to 404 below when data[4] is neither report form.
                0xc7.toByte() -> {
                    // 开锁结果上报：0x0b 带索引，0x0c 不带索引
                    ret.code = 200
                    when (data[4]) {
                        0x0b.toByte() -> {
                            // In the indexed form, data[5] maps 1 to fingerprint, 2 to pincode and
                            // 3 to card. The unindexed form below uses a different order (1
                            // pincode, 2 card, 3 fingerprint), so the two tables must not be
                            // merged.
                            when (data[5]) {
                                0x01.toByte() -> {
                                    ret.cmd = "reportFingerprintResult"
                                }
                                0x02.toByte() -> {
                                    ret.cmd = "reportPincodeResult"
                                }
                                0x03.toByte() -> {
                                    ret.cmd = "reportRfCardResult"
                                }
                                else -> {
                                    ret.cmd = "reportOtherUnlockResult"
                                }
                            }
                            // data[6] is the user index and data[7..10] is a big-endian count of
                            // seconds. Each byte is masked with 0xff so values above 0x7f add as
                            // positive, and the sum is multiplied by 1000 for Date. Example: 00 01
                            // 00 00 gives 65536 s, so Date(65,536,000 ms).
                            ret.data = IndexUnlockResult(
                                data[6].toInt(),
                                Date((((data[7].toInt() and 0xff) shl 24) + ((data[8].toInt() and 0xff) shl 16) +
                                        ((data[9].toInt() and 0xff) shl 8) + (data[10].toInt() and 0xff)).toLong() * 1000), true
                            )
                        }
                        0x0c.toByte() -> {
                            when (data[5]) {
                                0x01.toByte() -> {
                                    ret.cmd = "reportPincodeResult"
                                }
                                0x02.toByte() -> {
                                    ret.cmd = "reportRfCardResult"
                                }
                                0x03.toByte() -> {
                                    ret.cmd = "reportFingerprintResult"
                                }
                                else -> {
                                    ret.cmd = "reportOtherUnlockResult"
                                }
                            }
                            // Without an index the result carries -1 and false, and the seconds
                            // field starts one byte earlier, at data[6..9].
                            ret.data = IndexUnlockResult(
                                -1,
                                Date((((data[6].toInt() and 0xff) shl 24) + ((data[7].toInt() and 0xff) shl 16) +
                                        ((data[8].toInt() and 0xff) shl 8) + (data[9].toInt() and 0xff)).toLong() * 1000), false
                            )
                        }
                        else -> {
                            ret.code = 404
                        }
                    }
                }
                0xe1.toByte() -> {
                    ret.cmd = "changeAdminPincode"
                    // Only status 0 counts as success; no MsgId is attached either way.
                    if (data[4] == 0x00.toByte()) {
                        ret.code = 200
                    } else {
                        ret.code = 300
                    }
                }
                else -> {
                    ret.code = 404
                }
            }
        }
        // This is the same object the parent returned, modified in place.
        return ret
    }


    /**
     * The lock is given local wall-clock seconds rather than UTC: the current zone and DST offsets
     * are added before dividing by 1000. Example: at UTC+8 with no DST, time.time =
     * 1,000,000,000,000 ms becomes (1,000,000,000,000 + 28,800,000) / 1000 = 1,000,028,800 s. That
     * value is written as 4 bytes after a header whose length byte is 0x04.
     */
    override fun syncClock(devName: String, basecode: Int, time: Date): ByteArray {
        //计算当前时区和时间参数
        val calendar = Calendar.getInstance()
        val timestamp =
            ((time.time + calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 1000).toInt()
        //添加锁参数头
        val cmds =
            byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xd0.toByte(), 0x04)
        //添加时间参数
        return getSumBytes(cmds, LockUtil.toByteArray(timestamp, 4))
    }

    /**
     * The payload is the index (1 byte) followed by pincode, start and end at 4 bytes each, which
     * is why the length byte is 0x0d (1 + 4 + 4 + 4 = 13). Both times get the same local-offset
     * shift as in syncClock.
     */
    override fun addPincode(
        devName: String, basecode: Int, pincode: Int, index: Int,
        startTime: Date, endTime: Date
    ): ByteArray {
        //计算当前时区和时间参数
        val calendar = Calendar.getInstance()
        val startTime: Int =
            ((startTime.time + calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 1000).toInt()
        val endTime: Int =
            ((endTime.time + calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 1000).toInt()
        var cmds =
            byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xd2.toByte(), 0x0d, index.toByte())
        cmds += LockUtil.toByteArray(pincode, 4)
        cmds += LockUtil.toByteArray(startTime, 4)
        cmds += LockUtil.toByteArray(endTime, 4)
        return getSumBytes(cmds)
    }

    /**
     * The frame carries only the slot index, so its length byte is 0x01.
     */
    override fun delPincode(devName: String, basecode: Int, pincode: Int, index: Int): ByteArray {
        val cmds = byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xd4.toByte(), 0x01, index.toByte())
        return getSumBytes(cmds)
    }

    /**
     * Same layout as addPincode without the pincode field: index, then start and end seconds,
     * hence length 0x09 (1 + 4 + 4).
     */
    override fun addRfCard(
        devName: String, basecode: Int, cardId: Int, index: Int, startTime: Date, endTime: Date
    ): ByteArray {
        //计算当前时区和时间参数
        val calendar = Calendar.getInstance()
        val startTime: Int =
            ((startTime.time + calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 1000).toInt()
        val endTime: Int =
            ((endTime.time + calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]) / 1000).toInt()
        var cmds =
            byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xd6.toByte(), 0x09, index.toByte())
        cmds += LockUtil.toByteArray(startTime, 4)
        cmds += LockUtil.toByteArray(endTime, 4)
        return getSumBytes(cmds)
    }

    /**
     * As in delPincode, only the index byte is sent, here under opcode 0xd8.
     */
    override fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int): ByteArray {
        val cmds = byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xd8.toByte(), 0x01, index.toByte())
        return getSumBytes(cmds)
    }


    /**
     * The first login step is the parent's sendOpenLockP1 frame, unchanged.
     */
    override fun login1(devName: String, basecode: Int): ByteArray {
        return super.sendOpenLockP1(devName, basecode)
    }

    /**
     * This is the second login step, whose reply comes back as 0xb5 and is decoded in parseBytes.
     * basecode and randomN feed LockUtil.randomKeyPair, and keyPair[0] becomes the last word of a
     * four-word key whose other words are zero.
     */
    override fun login2(devName: String, basecode: Int, randomN: Int): ByteArray {
        val keyPair = LockUtil.randomKeyPair(basecode, randomN)
        // The two-word block {0, keyPair[1]} goes through SuperTea.btea with count 2. The header
        // length 0x08 equals those two words at 4 bytes each.
        val encode = SuperTea.btea(intArrayOf(0, keyPair[1]), 2, intArrayOf(0, 0, 0, keyPair[0]))
        val cmds = byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xb4.toByte(), 0x08)
        return getSumBytes(cmds, encode)
    }

    /**
     * Uses the same block scheme as login2. The key holds the old admin pincode in its last word,
     * and the data is the new pincode followed by LockUtil.getMacIntValue(mac). The lock answers
     * with 0xe1.
     */
    override fun changeAdminPincode(
        devName: String, mac: String, oldPwd: Int, newPwd: Int
    ): ByteArray {
        val data = intArrayOf(newPwd, LockUtil.getMacIntValue(mac))
        val key = intArrayOf(0, 0, 0, oldPwd)
        val encodeData = SuperTea.btea(data, 2, key)
        val cmds = byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xe0.toByte(), 0x08)
        return getSumBytes(cmds, encodeData)
    }

    /**
     * Sends one payload byte, 1 for unlocked and 0 otherwise; parseBytes reads the resulting state
     * from data[5] using the same encoding.
     */
    override fun setLockUnlockState(unlocked: Boolean): ByteArray {
        var cmds = byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0x3a.toByte(), 0x01)
        cmds += if (unlocked) 0x01.toByte() else 0x00.toByte()
        return getSumBytes(cmds)
    }

    override fun setLockMuteState(isMuted: Boolean): ByteArray {
        var cmds = byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0xa8.toByte(), 0x01)
        // Inverted relative to the flag, matching the inverted read in parseBytes.
        cmds += if (isMuted) 0x00.toByte() else 0x01.toByte()
        return getSumBytes(cmds)
    }

    /**
     * Queries send no payload, so the length byte is 0x00; the reply is 0x3d with the state in
     * data[4].
     */
    override fun queryLockSlotState(): ByteArray {
        return getSumBytes(byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0x3c.toByte(), 0x00))
    }

    /**
     * Same shape as queryLockSlotState with opcode 0x3e; its reply is 0x3f.
     */
    override fun queryLockUnlockState(): ByteArray {
        return getSumBytes(byteArrayOf(0xaa.toByte(), 0xaa.toByte(), 0x3e.toByte(), 0x00))
    }

}

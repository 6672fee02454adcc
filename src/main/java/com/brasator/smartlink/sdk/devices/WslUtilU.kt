/*
 * Builds the encrypted command packets for one family of locks and parses their replies, on top of
 * the behaviour inherited from WslUtilCommon. Each builder packs its values into 32-bit words and
 * runs them through SuperTea.btea with a key whose last word is the caller's basecode. It then
 * prefixes a header of 0xAA 0xAA, an opcode and a payload length. parseBytes only acts when the
 * parent parser returned 404, matching reply opcodes one above the request opcodes sent here (0x10
 * to 0x11, 0x14 to 0x15 and so on) plus the 0xC7 unlock report, which is decoded with the same
 * basecode-derived key.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log
import com.brasator.smartlink.sdk.ILockCmd
import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.MsgId
import com.brasator.smartlink.sdk.model.PincodeUnlockResult
import com.brasator.smartlink.sdk.model.RfCardUnlockResult
import com.brasator.smartlink.sdk.utils.Hex
import com.brasator.smartlink.sdk.utils.SuperTea
import com.brasator.smartlink.sdk.utils.TypeUtil
import java.util.Calendar
import java.util.Date

open class WslUtilU : WslUtilCommon() {


    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        val ret = super.parseBytes(devName, basecode,data)
        // Only packets the parent left at 404 are examined; anything it recognised is returned
        // unchanged.
        if (ret.code == 404) {
            val hex = Hex.encodeHex(data)
            Log.d("WUU[parseBytes]", hex)
            // data[2] holds the opcode; the hex string has two characters per byte, so byte n sits
            // at hex characters 2n and 2n+1.
            when (data[2].toInt()) {
                0x15 -> {//增加id卡返回 0x15
                    // The reply status is in data[4]: 0 gives 200, 1 gives 300, and any other
                    // value leaves code at 404 although cmd is already set; the next four replies
                    // follow the same pattern.
                    ret.cmd = "addRfCard"
                    //data[4]=0：增加id卡成功 data[4]=1：增加id卡失败
                    when (data[4]) {
                        0x00.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x01.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        else -> {

                        }
                    }
                }
                0x17 -> {//删除ID卡返回 0x17
                    ret.cmd = "delRfCard"
                    when (data[4]) {
                        0x00.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x01.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        else -> {

                        }
                    }
                }
                0x11 -> {//设置时钟返回 0x11
                    ret.cmd = "syncClock"
                    when (data[4]) {
                        0x00.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x01.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        else -> {

                        }
                    }
                }

                0x19 -> {//增加密码返回 0x19
                    ret.cmd = "addPincode"
                    when (data[4]) {
                        0x00.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x01.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        else -> {

                        }
                    }
                }
                0x1B -> {//删除密码返回 0x1B
                    ret.cmd="delPincode"
                    //data[4]=0：删除密码成功 data[4]=1：删除密码失败

                    when (data[4]) {
                        0x00.toByte() -> {
                            ret.code = 200
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_SUCC)
                        }
                        0x01.toByte() -> {
                            ret.code = 300
                            ret.data = MsgId(ILockCmd.MSG_OPERATION_FAIL)
                        }
                        else -> {

                        }
                    }
                }
                // Byte.toInt sign-extends, so 0xC7 arrives as -57 and the constant must be
                // converted the same way to match.
                0xC7.toByte().toInt() -> {//0xC7上报开门记录

                    // Set before the subtype check and reset to 404 below when data[4] is neither
                    // 3 nor 4.
                    ret.code = 200

                    when (data[4]) {
                        0x03.toByte() -> {//密码开门
                            ret.cmd = "reportPincodeResult"
                            val encrypted = IntArray(2)
                            // Bytes 9–12 form the first word and bytes 5–8 the second, so the
                            // words are swapped relative to packet order; each word is parsed as
                            // two 16-bit halves, so no single parseInt call sees eight digits with
                            // the top bit set.
                            encrypted[0] = Integer.parseInt(hex.substring(18, 22), 16) shl 16 or Integer.parseInt(
                                hex.substring(22, 26),
                                16
                            )
                            encrypted[1] = Integer.parseInt(hex.substring(10, 14), 16) shl 16 or Integer.parseInt(
                                hex.substring(14, 18),
                                16
                            )
                            val key = intArrayOf(0, 0, 0, basecode)
                            // Incoming reports pass a count of -2, while the builders below pass 2
                            // with the same key.
                            val decrypted = SuperTea.btea(encrypted, -2, key)


                            // decHex holds the two decrypted words as 16 hex characters:
                            // characters 0–7 are the pincode in little-endian order, so "39300000"
                            // is reordered to "00003039" = 12345, and characters 8–15 hold year
                            // offset, month, day and hour, one byte each.
                            val decHex = Hex.encodeHex(decrypted)
                            Log.d("reportPincodeResult", "decHex = ${decHex}")

                            // 密码按小端字节序存放
                            val pincode = Integer.parseInt(
                                "" + decHex[6] + decHex[7] + decHex[4] + decHex[5] +
                                        decHex[2] + decHex[3] + decHex[0] + decHex[1], 16
                            )
                            // This logs the raw little-endian text, not the reordered number.
                            val pincodeHex = decHex.substring(0,8)
                            Log.d("reportPincodeResult", "pincode = ${pincodeHex}")

                            // For date bytes 18 03 0F 09 this yields 2024, month 3, day 15, hour
                            // 9.
                            var year = 2000 + Integer.parseInt(decHex.substring(8, 10), 16)
                            var month = Integer.parseInt(decHex.substring(10, 12), 16)
                            var day = Integer.parseInt(decHex.substring(12, 14), 16)
                            var hour = Integer.parseInt(decHex.substring(14, 16), 16)
                            // The minute comes from packet byte 13 as sent, not from the decrypted
                            // words.
                            var min = Integer.parseInt(hex.substring(26, 28), 16)
                            Log.d("reportPincodeResult", "${year}-${month}-${day} ${hour}:${min}")

                            month -= 1 //自然月01～12是几月就是几月，二进制月要-1即1月代表0月，12月代表11月
                            // Packet byte 15 holds the result flag; only the value 1 yields true.
                            var locked = Integer.parseInt(hex.substring(30, 32), 16)
                            var opResult = locked == 1
                            var time = Calendar.getInstance()//这块还要涉及到时区的问题
                            // Calendar.getInstance starts from the current moment and set
                            // overwrites only these five fields, so seconds and milliseconds keep
                            // their current values.
                            time.set(year, month, day, hour, min)
                            ret.data = PincodeUnlockResult(pincode, time.time, opResult)

                            return ret
                        }
                        // Same layout as the pincode branch except for how the ID is read.
                        0x04.toByte() -> {//ID卡
                            ret.cmd = "reportRfCardResult"
                            val encrypted = IntArray(2)
                            encrypted[0] = Integer.parseInt(hex.substring(18, 22), 16) shl 16 or Integer.parseInt(
                                hex.substring(22, 26),
                                16
                            )
                            encrypted[1] = Integer.parseInt(hex.substring(10, 14), 16) shl 16 or Integer.parseInt(
                                hex.substring(14, 18),
                                16
                            )
                            val key = intArrayOf(0, 0, 0, basecode)
                            val decrypted = SuperTea.btea(encrypted, -2, key)

                            // Unlike the pincode, the card ID is read big-endian from characters
                            // 0–7; parsing through Long lets "FFFFFFFE" become 4294967294, which
                            // toInt turns into -2.
                            val decHex = Hex.encodeHex(decrypted)
                            Log.d("reportRfCardResult", "decHex = ${decHex}")

                            // 卡号是无符号32位数，高位为1时按补码存入Int
                            val cardId = java.lang.Long.parseLong(decHex.substring(0, 8), 16).toInt()

                            val cardIdHex = decHex.substring(0,8)
                            Log.d("reportRfCardResult", "cardId = ${cardIdHex}")

                            var year = 2000 + Integer.parseInt(decHex.substring(8, 10), 16)
                            var month = Integer.parseInt(decHex.substring(10, 12), 16)
                            var day = Integer.parseInt(decHex.substring(12, 14), 16)
                            var hour = Integer.parseInt(decHex.substring(14, 16), 16)
                            var min = Integer.parseInt(hex.substring(26, 28), 16)
                            Log.d("reportRfCardResult", "${year}-${month}-${day} ${hour}:${min}")

                            month -= 1 //自然月01～12是几月就是几月，二进制月要-1即1月代表0月，12月代表11月
                            var locked = Integer.parseInt(hex.substring(30, 32), 16)
                            var opResult = locked == 1
                            var time = Calendar.getInstance()//这块还要涉及到时区的问题
                            time.set(year, month, day, hour, min)
                            ret.data = RfCardUnlockResult(cardId, time.time, opResult)

                            return ret
                        }
                        else -> {
                            // Other report subtypes revert to 404, so the packet counts as
                            // unhandled.
                            ret.code = 404
                        }
                    }
                }
                else -> {
                    ret.code = 404
                }
            }


        }
        // May still carry 404 with cmd set, when a known reply had a status byte other than 0 or
        // 1.
        return ret
    }

    /**
     * Builds the clock command from eight bytes: day, 1-based month, year modulo 100, year divided
     * by 100, a checksum slot, then second, minute and hour. For 15 March 2024 09:30:45 these
     * bytes are 15, 3, 24, 20, checksum, 45, 30, 9.
     */
    override fun syncClock(devName: String, basecode: Int, time: Date): ByteArray {
        val calendar = Calendar.getInstance().also { it.time = time }
        val clock = byteArrayOf(
            calendar.get(Calendar.DATE).toByte(),
            (calendar.get(Calendar.MONTH) + 1).toByte(),
            (calendar.get(Calendar.YEAR) % 100).toByte(),
            (calendar.get(Calendar.YEAR) / 100).toByte(),
            0x00,
            calendar.get(Calendar.SECOND).toByte(),
            calendar.get(Calendar.MINUTE).toByte(),
            calendar.get(Calendar.HOUR_OF_DAY).toByte()
        )
        // 第4字节为其余字节之和（校验）
        for (i in 0..0x07) {
            // Byte 4 starts at 0 and adds the other seven bytes with 8-bit wraparound; for the
            // example the sum is 146, stored as 0x92.
            if (i != 0x04) {
                clock[0x04] = (clock[0x04] + clock[i]).toByte()
            }
        }

        val timeHex = Hex.encodeHex(clock)
        Log.d("[syncClock]", "timeHex = ${timeHex}")
        val key = intArrayOf(0, 0, 0, basecode)

        val words = IntArray(2)
        // The hex text turns the eight bytes into two big-endian words, bytes 0–3 first and 4–7
        // second.
        words[0] = TypeUtil.parseUnsignedInt(timeHex.substring(0, 8), 16)
        words[1] = TypeUtil.parseUnsignedInt(timeHex.substring(8, 16), 16)

        val encrypted = SuperTea.btea(words, 2, key)

        // Opcode 0x10 is answered by the 0x11 reply handled in parseBytes; 0x08 matches the
        // two-word payload.
        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x10, 0x08)

        // Header and ciphertext go through the inherited getSumBytes before being returned.
        return getSumBytes(head + encrypted)


    }


    /**
     * Encrypts two separate two-word blocks: start holds the start second and the pincode, and end
     * holds the constant 1 and the end second. Together they form the 16-byte payload that the
     * length byte 0x10 states.
     */
    override fun addPincode(
        devName: String,
        basecode: Int,
        pincode: Int,
        index: Int,
        startTime: Date,
        endTime: Date
    ): ByteArray {

        val endBlock = IntArray(2)
        endBlock[0] = 1
        // Converts UTC milliseconds to local wall-clock seconds using the zone and DST offsets in
        // force now, not at endTime; at UTC+8 with no DST, 1700000000000 ms becomes 1700028800.
        endBlock[1] = ((endTime.time + Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(
            Calendar.DST_OFFSET
        )).div(1000)).toInt()

        val startBlock = IntArray(2)
        startBlock[0] = ((startTime.time + Calendar.getInstance().get(Calendar.ZONE_OFFSET)) + Calendar.getInstance().get(
            Calendar.DST_OFFSET
        )).div(1000).toInt()
        startBlock[1] = pincode


        val key = intArrayOf(0, 0, 0, basecode)


        // Each block is encrypted on its own with the same key, giving two independent 8-byte
        // ciphertexts.
        val encryptedStart = SuperTea.btea(startBlock, 2, key)
        val encryptedEnd = SuperTea.btea(endBlock, 2, key)

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x18, 0x10)

        // Returned as header plus both ciphertexts, without the getSumBytes step used by syncClock
        // and the delete builders.
        return head + encryptedStart + encryptedEnd
    }

    /**
     * Only the second word carries the pincode, and the first stays 0 from IntArray's zero fill;
     * the lock answers with opcode 0x1B.
     */
    override fun delPincode(devName: String, basecode: Int, pincode: Int, index: Int): ByteArray {
        val block = IntArray(2)
        block[1] = pincode


        val key = intArrayOf(0, 0, 0, basecode)

        val encrypted = SuperTea.btea(block, 2, key)

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x1A, 0x08)

        return getSumBytes(head + encrypted)
    }

    /**
     * Same block layout and time conversion as addPincode, with the card ID in place of the
     * pincode and opcode 0x14, which is answered by 0x15.
     */
    override fun addRfCard(
        devName: String,
        basecode: Int,
        cardId: Int,
        index: Int,
        startTime: Date,
        endTime: Date
    ): ByteArray {

        val endBlock = IntArray(2)
        endBlock[0] = 1
        // toInt keeps only the low 32 bits of the second count.
        endBlock[1] = (((endTime.time + Calendar.getInstance()
            .get(Calendar.ZONE_OFFSET)) + Calendar.getInstance()
            .get(Calendar.DST_OFFSET)).div(1000)).toInt()

        val startBlock = IntArray(2)
        startBlock[0] =
            (((startTime.time + Calendar.getInstance()
                .get(Calendar.ZONE_OFFSET)) + Calendar.getInstance()
                .get(Calendar.DST_OFFSET)).div(1000)).toInt()
        startBlock[1] = cardId


        val key = intArrayOf(0, 0, 0, basecode)


        val encryptedStart = SuperTea.btea(startBlock, 2, key)
        val encryptedEnd = SuperTea.btea(endBlock, 2, key)

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x14, 0x10)

        return head + encryptedStart + encryptedEnd
    }

    /**
     * Mirrors delPincode with the card ID and opcode 0x16, which is answered by 0x17.
     */
    override fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int): ByteArray {
        val block = IntArray(2)
        block[1] = cardId


        val key = intArrayOf(0, 0, 0, basecode)

        val encrypted = SuperTea.btea(block, 2, key)

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x16, 0x08)

        return getSumBytes(head + encrypted)
    }


}

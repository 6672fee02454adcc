/*
 * Builds command frames for the lock and decodes its replies. Every frame built here is two 0xAA
 * bytes, an opcode, a fourth byte and an optional payload, finished by getSumBytes with one
 * appended checksum byte. parseBytes switches on a reply's third byte, fills cmd and data, and
 * sets code 200, 300 for a failed result flag, or 404 for unhandled opcodes. WslUtilA and WslUtilC
 * layer their own opcodes onto that 404 case.
 */
package com.brasator.smartlink.sdk.devices

import android.util.Log

import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.LockBattery
import com.brasator.smartlink.sdk.model.LockState
import com.brasator.smartlink.sdk.model.RandomN
import com.brasator.smartlink.sdk.utils.Hex
import com.brasator.smartlink.sdk.utils.LockUtil
import com.brasator.smartlink.sdk.utils.SuperTea
import com.brasator.smartlink.sdk.utils.TypeUtil

abstract class WslUtilCommon() : ILockCmdCom {

    override fun parseBytes(devName: String, basecode: Int, data: ByteArray): CmdRspData {
        // data must hold at least three bytes, since data[2] is read unconditionally. The result
        // starts at code 200, so branches without a result flag, such as battery, report success.
        val deviceHex = Hex.encodeHex(data)

        Log.d("WUCom[parseBytes]", deviceHex)

        val rspData = CmdRspData(devName, "", 200)

        when (data[2]) {

            // 查询锁状态结果
            0xC1.toByte() -> {
                // 按字节倒序，以 ':' 分隔拼成 mac 地址
                val hex = deviceHex.substring(8, 20).uppercase()
                // Takes the 12 hex characters from offset 8 and reverses them in pairs, each
                // followed by ':'. For example, "112233445566" becomes "66:55:44:33:22:11:", and
                // the substring below drops the trailing ':'.
                var mac = ""
                for (i in 1..hex.length / 2) {
                    val pos = hex.length - i * 2
                    mac += hex.substring(pos, pos + 2) + ':'
                }
                val state = LockState(data[10] == 0x01.toByte(), mac.substring(0, mac.length - 1))
                rspData.cmd = "queryLockState"
                rspData.data = state
            }

            // 查询电池电量
            0xA5.toByte() -> {
                rspData.cmd = "queryLockBattery"

                // The mask reads the byte as unsigned, so 0x9C gives 156 instead of -100.
                rspData.data = LockBattery(data[4].toInt() and 0xFF)
            }

            // 发送第一段开锁指令响应结果
            0xB1.toByte() -> {
                rspData.cmd = "sendOpenLockP1"

                // RandomN from data[5] is attached only on a 0x01 flag; on failure data stays
                // unset.
                rspData.code = if (data[4] == 0x01.toByte()) {
                    rspData.data = RandomN(data[5].toInt() and 0xFF)
                    200
                } else {
                    300
                }
            }

            // 发送第二段开锁指令响应结果
            0xB3.toByte() -> {
                rspData.cmd = "sendOpenLockP2"

                rspData.code = if (data[4] == 0x01.toByte()) {
                    200
                } else {
                    300
                }
            }

            // 发送绑定指令，绑定结果
            0xC3.toByte() -> {
                rspData.cmd = "sendBindLock"

                rspData.code = if (data[4] == 0x01.toByte()) {
                    200
                } else {
                    300
                }

                rspData.data = LockState(data[4] == 0x01.toByte())
            }

            // 发送解绑指令，解绑结果
            0xC5.toByte() -> {
                rspData.cmd = "sendUnbindLock"
                rspData.code = if (data[4] == 0x01.toByte()) {
                    300
                } else {
                    200
                }

                rspData.data = LockState(data[4] == 0x01.toByte())
            }

            // 主动上报电池电量
            0xC7.toByte() -> {
                // Only a fifth byte of 10 counts as a battery report; anything else falls to 404,
                // so a subclass parser can still claim the frame.
                if (data[4] != 10.toByte()) {
                    rspData.code = 404
                } else {
                    rspData.cmd = "reportLockBattery"

                    rspData.data = LockBattery(data[5].toInt() and 0xFF)
                }
            }

            else -> {
                rspData.code = 404
            }
        }

        return rspData
    }


    /**
     * Joins cmd then data into one array before appending the checksum; for example, a 4-byte head
     * and 8 data bytes give a 13-byte frame.
     */
    protected fun getSumBytes(cmd: ByteArray, data: ByteArray): ByteArray {
        return getSumBytes(ByteArray(cmd.size + data.size) { i ->
            if (i < cmd.size) {
                cmd[i]
            } else {
                data[i - cmd.size]
            }
        })
    }

    protected fun getSumBytes(bytes: ByteArray): ByteArray  {
        var sum = 0

        // 末尾追加一个字节的校验和
        val rspBytes = ByteArray(bytes.size + 1) {
            i ->
            if(i < bytes.size) {
                sum += TypeUtil.unsignedByteToInt(bytes[i])
                bytes[i]
            } else {
                TypeUtil.getLSBOfInt(sum)
            }
        }

        Log.d("getSumBytes", Hex.encodeHex(rspBytes))

        return rspBytes
    }


    override fun queryLockState(devName: String): ByteArray {
        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xC0.toByte(), 0x00.toByte()))
    }

    override fun queryLockBattery(devName: String): ByteArray {
        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xA4.toByte(), 0x00.toByte()))
    }

    override fun sendBindLock(devName: String, lockId: Int, managerId: Int, basecode: Int): ByteArray {
        val data0 = SuperTea.btea(intArrayOf(0, managerId), 2, intArrayOf(0, 0, 0, lockId))
        // copyOfRange(4, 8) needs a btea result of at least 8 bytes; its bytes 4 to 7 follow the
        // basecode bytes from LockUtil.toByteArray2.
        val data = LockUtil.toByteArray2(basecode, 4) + data0.copyOfRange(4, 8)

        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xC2.toByte(), 0x08.toByte()), data)
    }

    override fun sendUnbindLock(devName: String, lockId: Int, managerId: Int, basecode: Int): ByteArray {
        // Same payload as sendBindLock; only the opcode differs (0xC4 instead of 0xC2).
        val data0 = SuperTea.btea(intArrayOf(0, managerId), 2, intArrayOf(0, 0, 0, lockId))
        val data = LockUtil.toByteArray2(basecode, 4) + data0.copyOfRange(4, 8)

        return getSumBytes(byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xC4.toByte(), 0x08.toByte()), data)
    }

    override fun sendOpenLockP1(devName: String, basecode: Int): ByteArray {

        // The whole btea result is the payload here, while bind keeps only four bytes of it.
        val data = SuperTea.btea(intArrayOf(0, LockUtil.randomPrime()), 2, intArrayOf(0, 0, 0, basecode))

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xB0.toByte(), 0x08.toByte())

        return getSumBytes(head, data)
    }

    override fun sendOpenLockP2(devName: String, basecode: Int, randomN: Int): ByteArray {
        // Element 1 of the pair takes the place managerId has in sendBindLock, and element 0 takes
        // the place of lockId.
        val keyPair = LockUtil.randomKeyPair(basecode, randomN)
        val data = SuperTea.btea(intArrayOf(0, keyPair[1]), 2, intArrayOf(0, 0, 0, keyPair[0]))

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xB2.toByte(), 0x08.toByte())

        return getSumBytes(head, data)
    }

}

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
        if (ret.code == 404) {
            val hex = Hex.encodeHex(data)
            Log.d("WUU[parseBytes]", hex)
            when (data[2].toInt()) {
                0x15 -> {//增加id卡返回 0x15
                    ret.cmd = "addRfCard"
                    //data[4]=0：增加id卡成功 data[4]=1：增加id卡失败
                    when (data[4].toByte()) {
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
                    when (data[4].toByte()) {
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
                    when (data[4].toByte()) {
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
                    when (data[4].toByte()) {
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

                    when (data[4].toByte()) {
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
                0xC7.toByte().toInt() -> {//0xC7上报开门记录

                    ret.code = 200

                    when (data[4].toByte()) {
                        0x03.toByte() -> {//密码开门
                            ret.cmd = "reportPincodeResult"
                            val a = IntArray(2)
                            a[0] = Integer.parseInt(hex.substring(18, 22), 16) shl 16 or Integer.parseInt(
                                hex.substring(22, 26),
                                16
                            )
                            a[1] = Integer.parseInt(hex.substring(10, 14), 16) shl 16 or Integer.parseInt(
                                hex.substring(14, 18),
                                16
                            )
                            val key = intArrayOf(0, 0, 0, basecode)
                            val b = SuperTea.btea(a, -2, key)


                            val decHex = Hex.encodeHex(b)
                            Log.d("reportRfCardResult", "decHex = ${decHex}")

                            // 密码按小端字节序存放
                            val cardId = Integer.parseInt(
                                "" + decHex[6] + decHex[7] + decHex[4] + decHex[5] +
                                        decHex[2] + decHex[3] + decHex[0] + decHex[1], 16
                            )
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
                            ret.data = PincodeUnlockResult(cardId, time.time, opResult)

                            return ret
                        }
                        0x04.toByte() -> {//ID卡
                            ret.cmd = "reportRfCardResult"
                            val a = IntArray(2)
                            a[0] = Integer.parseInt(hex.substring(18, 22), 16) shl 16 or Integer.parseInt(
                                hex.substring(22, 26),
                                16
                            )
                            a[1] = Integer.parseInt(hex.substring(10, 14), 16) shl 16 or Integer.parseInt(
                                hex.substring(14, 18),
                                16
                            )
                            val key = intArrayOf(0, 0, 0, basecode)
                            val b = SuperTea.btea(a, -2, key)

                            val decHex = Hex.encodeHex(b)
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
                            ret.code = 404
                        }
                    }
                }
                else -> {
                    ret.code = 404
                }
            }


        }
        return ret
    }

    override fun syncClock(devName: String, basecode: Int, time: Date): ByteArray {
        val t = Calendar.getInstance().also { it.time = time }
        var a = byteArrayOf(
            t.get(Calendar.DATE).toByte(),
            (t.get(Calendar.MONTH).toInt() + 1).toByte(),
            (t.get(Calendar.YEAR) % 100).toByte(),
            (t.get(Calendar.YEAR) / 100).toByte(),
            0x00.toByte(),
            t.get(Calendar.SECOND).toByte(),
            t.get(Calendar.MINUTE).toByte(),
            (t.get(Calendar.HOUR_OF_DAY)).toByte()
        );
        // 第4字节为其余字节之和（校验）
        for (i in 0..0x07) {
            if (i != 0x04) {
                a[0x04] = (a[0x04] + a[i]).toByte()
            }
        }

        val timeHex = Hex.encodeHex(a)
        Log.d("[syncClock]", "timeHex = ${timeHex}")
        val key = intArrayOf(0, 0, 0, basecode)

        val b = IntArray(2)
        b[0] = TypeUtil.parseUnsignedInt(timeHex.substring(0, 8), 16)
        b[1] = TypeUtil.parseUnsignedInt(timeHex.substring(8, 16), 16)

        val c = SuperTea.btea(b, 2, key)

        var head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x10.toByte(), 0x08.toByte())

        var data = getSumBytes(head + c)
        return data


    }


    override fun addPincode(
        devName: String,
        basecode: Int,
        pincode: Int,
        index: Int,
        startTime: Date,
        endTime: Date
    ): ByteArray {

        val b2 = IntArray(2)
        b2[0] = 1
        b2[1] = ((endTime.time + Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(
            Calendar.DST_OFFSET
        )).div(1000)).toInt()

        val b1 = IntArray(2)
        b1[0] = ((startTime.time + Calendar.getInstance().get(Calendar.ZONE_OFFSET)) + Calendar.getInstance().get(
            Calendar.DST_OFFSET
        )).div(1000).toInt()
        b1[1] = pincode


        val key = intArrayOf(0, 0, 0, basecode)


        val c1 = SuperTea.btea(b1, 2, key)
        val c2 = SuperTea.btea(b2, 2, key)

        val head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x18.toByte(), 0x10.toByte())

        return head + c1 + c2
    }

    override fun delPincode(devName: String, basecode: Int, pincode: Int, index: Int): ByteArray {
        var t = IntArray(2)
        t[1] = pincode


        val key = intArrayOf(0, 0, 0, basecode)

        val b = SuperTea.btea(t, 2, key)

        var head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x1A.toByte(), 0x08.toByte())

        val data = getSumBytes(head + b)
        return data
    }

    override fun addRfCard(
        devName: String,
        basecode: Int,
        cardId: Int,
        index: Int,
        startTime: Date,
        endTime: Date
    ): ByteArray {

        var b2 = IntArray(2)
        b2[0] = 1
        b2[1] = (((endTime.time + Calendar.getInstance()
            .get(Calendar.ZONE_OFFSET)) + Calendar.getInstance()
            .get(Calendar.DST_OFFSET)).div(1000)).toInt()

        var b1 = IntArray(2)
        b1[0] =
            (((startTime.time + Calendar.getInstance()
                .get(Calendar.ZONE_OFFSET)) + Calendar.getInstance()
                .get(Calendar.DST_OFFSET)).div(1000)).toInt()
        b1[1] = cardId


        var key = intArrayOf(0, 0, 0, basecode)


        var c1 = SuperTea.btea(b1, 2, key)
        var c2 = SuperTea.btea(b2, 2, key)

        var head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x14.toByte(), 0x10.toByte())

        return head + c1 + c2
    }

    override fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int): ByteArray {
        var t = IntArray(2)
        t[1] = cardId


        var key = intArrayOf(0, 0, 0, basecode)

        var b = SuperTea.btea(t, 2, key)

        var head = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x16.toByte(), 0x08.toByte())

        var data = getSumBytes(head + b)
        return data
    }


}

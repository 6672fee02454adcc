/*
 * Routes lock commands to a per-family utility chosen from the first five characters of the device
 * name, and adds two jobs of its own: licence checking over HTTP and offline pincode generation.
 * Each call builds a fresh utility, so no state is kept between calls. Commands outside
 * ILockCmdCom reach a family only through a safe cast to ILockCmdO, ILockCmdNb or ILockCmdFp, and
 * a null cast or null frame becomes an empty array. parseBytes and the four pincode and card
 * methods return the utility's result unchanged. intSdk reads the licence address from the app
 * manifest and blocks until the server answers or the request fails.
 */
package com.brasator.smartlink.sdk

import android.content.Context
import android.content.pm.PackageManager

import com.brasator.smartlink.sdk.devices.ILockCmdCom
import com.brasator.smartlink.sdk.devices.ILockCmdFp
import com.brasator.smartlink.sdk.devices.ILockCmdNb
import com.brasator.smartlink.sdk.devices.ILockCmdO
import com.brasator.smartlink.sdk.devices.WslUtilA
import com.brasator.smartlink.sdk.devices.WslUtilC
import com.brasator.smartlink.sdk.devices.WslUtilD
import com.brasator.smartlink.sdk.devices.WslUtilF
import com.brasator.smartlink.sdk.devices.WslUtilN
import com.brasator.smartlink.sdk.devices.WslUtilO
import com.brasator.smartlink.sdk.devices.WslUtilU
import com.brasator.smartlink.sdk.model.CmdRspData
import com.brasator.smartlink.sdk.model.MsgId
import com.brasator.smartlink.sdk.model.OfflinePincode
import com.brasator.smartlink.sdk.model.SdkAuth
import com.brasator.smartlink.sdk.utils.LockUtil
import com.brasator.smartlink.sdk.utils.SuperTea

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/**
 * 门锁指令入口：按设备名选出门锁系列，把每条指令交给该系列的工具类。
 * A family without the command, or a null frame, gives an empty array: nothing to send.
 */
class LockCmdManager : ILockCmd {

    companion object {
        /** Manifest <meta-data> naming the licence server's address. */
        const val LICENCE_SERVER = "com.brasator.smartlink.sdk.LICENCE_SERVER"
    }

    /**
     * Compares only the first five characters: "WSL_O1" gives "WSL_O", which matches no branch and
     * falls to WslUtilO, as does "Front Door Lock" ("Front") or any name shorter than five
     * characters. Matching is case-sensitive, so "wsl_a1" also gets WslUtilO.
     */
    private fun util(devName: String): ILockCmdCom = when (devName.take(5)) {
        "WSL_A" -> WslUtilA()
        "WSL_C" -> WslUtilC()
        "WSL_D" -> WslUtilD()
        "WSL_F" -> WslUtilF()
        "WSL_N" -> WslUtilN()
        "WSL_U" -> WslUtilU()
        else -> WslUtilO()
    }

    /**
     * Null when the chosen family's utility does not implement ILockCmdO; the callers below turn
     * that null into an empty array.
     */
    private fun utilO(devName: String) = util(devName) as? ILockCmdO

    /**
     * There is no fallback here: the reply is decoded by whichever utility the name selects,
     * including WslUtilO for unmatched names.
     */
    override fun parseBytes(devName: String, basecode: Int, data: ByteArray) = util(devName).parseBytes(devName, basecode, data)

    override fun queryLockState(devName: String) = util(devName).queryLockState(devName) ?: ByteArray(0)

    override fun queryLockBattery(devName: String) = util(devName).queryLockBattery(devName) ?: ByteArray(0)

    override fun syncClock(devName: String, basecode: Int, time: Date) =
        util(devName).syncClock(devName, basecode, time) ?: ByteArray(0)

    override fun sendBindLock(devName: String, lockId: Int, managerId: Int, basecode: Int) =
        util(devName).sendBindLock(devName, lockId, managerId, basecode) ?: ByteArray(0)

    override fun sendUnbindLock(devName: String, lockId: Int, managerId: Int, basecode: Int) =
        util(devName).sendUnbindLock(devName, lockId, managerId, basecode) ?: ByteArray(0)

    /**
     * The result is passed on without an empty-array fallback, as it is for delPincode, addRfCard
     * and delRfCard.
     */
    override fun addPincode(devName: String, basecode: Int, pincode: Int, index: Int, startTime: Date, endTime: Date) =
        util(devName).addPincode(devName, basecode, pincode, index, startTime, endTime)

    override fun delPincode(devName: String, basecode: Int, pincode: Int, index: Int) =
        util(devName).delPincode(devName, basecode, pincode, index)

    override fun addRfCard(devName: String, basecode: Int, cardId: Int, index: Int, startTime: Date, endTime: Date) =
        util(devName).addRfCard(devName, basecode, cardId, index, startTime, endTime)

    override fun delRfCard(devName: String, basecode: Int, cardId: Int, index: Int) =
        util(devName).delRfCard(devName, basecode, cardId, index)

    override fun sendOpenLockP1(devName: String, basecode: Int) =
        util(devName).sendOpenLockP1(devName, basecode) ?: ByteArray(0)

    override fun sendOpenLockP2(devName: String, basecode: Int, randomN: Int) =
        util(devName).sendOpenLockP2(devName, basecode, randomN) ?: ByteArray(0)

    override fun setLockUnlockState(devName: String, unlocked: Boolean) =
        utilO(devName)?.setLockUnlockState(unlocked) ?: ByteArray(0)

    override fun queryLockUnlockState(devName: String) = utilO(devName)?.queryLockUnlockState() ?: ByteArray(0)

    override fun setLockMuteState(devName: String, isMuted: Boolean) =
        utilO(devName)?.setLockMuteState(isMuted) ?: ByteArray(0)

    override fun changeAdminPincode(devName: String, mac: String, oldPwd: Int, newPwd: Int) =
        utilO(devName)?.changeAdminPincode(devName, mac, oldPwd, newPwd) ?: ByteArray(0)

    /**
     * Only a family whose utility implements ILockCmdNb builds the IMEI query.
     */
    override fun queryNbImei(devName: String) = (util(devName) as? ILockCmdNb)?.queryNbImei(devName) ?: ByteArray(0)

    override fun login1(devName: String, basecode: Int) = utilO(devName)?.login1(devName, basecode) ?: ByteArray(0)

    override fun login2(devName: String, basecode: Int, randomN: Int) =
        utilO(devName)?.login2(devName, basecode, randomN) ?: ByteArray(0)

    /**
     * Fingerprint commands need ILockCmdFp, so delFingerprint below has the same condition.
     */
    override fun addFingerprint(devName: String, basecode: Int, index: Int, startTime: Date, endTime: Date) =
        (util(devName) as? ILockCmdFp)?.addFingerprint(devName, basecode, index, startTime, endTime) ?: ByteArray(0)

    override fun delFingerprint(devName: String, basecode: Int, index: Int) =
        (util(devName) as? ILockCmdFp)?.delFingerprint(devName, basecode, index) ?: ByteArray(0)

    override fun queryLockSlotState(devName: String) = utilO(devName)?.queryLockSlotState() ?: ByteArray(0)

    /**
     * 向授权服务器校验 appKey。The server's answer is awaited on a worker thread; an unreachable
     * server gives a non-200 result rather than an exception.
     */
    @Throws(InterruptedException::class)
    override fun intSdk(ctx: Context, appId: String, appKey: String): CmdRspData {
        // A missing meta-data entry leaves server null, so the URL constructor throws inside the
        // worker and the result becomes the 503 below.
        val server = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(LICENCE_SERVER)
        // Read only after join; both the try and the catch assign it, so every Exception path
        // leaves a value.
        lateinit var result: CmdRspData
        // The request runs on its own thread, keeping the network I/O off the calling thread,
        // because Android rejects network calls on the main thread; join still blocks the caller
        // until the request ends.
        val worker = Thread {
            try {
                val conn = URL(URL(server), "auth").openConnection() as HttpURLConnection
                // With these limits, the connection attempt and each read can each wait up to 5 s
                // before throwing.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // Closing the output stream sends the JSON body before responseCode is read.
                conn.outputStream.use {
                    it.write(JSONObject().put("appId", appId).put("appKey", appKey).toString().toByteArray())
                }
                // Codes of 400 and above carry their body on the error stream. That body must
                // still be JSON with a code field, or the parse throws and the result becomes 503.
                val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream)
                    .bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val code = json.getInt("code")
                val msg = json.optString("msg")
                // Only code 200 reads endTime, as milliseconds since the epoch, into SdkAuth; any
                // other code, such as 403, passes the server's msg through as the data.
                result = CmdRspData(appId, "intSdk", code, if (code == 200) SdkAuth(Date(json.getLong("endTime")), msg) else msg)
            } catch (e: Exception) {
                // Any Exception becomes a 503 carrying the exception's message instead of reaching
                // the caller. This covers a refused connection, a timeout, a malformed address and
                // a body that is not JSON.
                result = CmdRspData(appId, "intSdk", 503, "licence server unreachable: ${e.message}")
            }
        }
        worker.start()
        // Interrupting the caller here throws InterruptedException from join, while the worker
        // thread keeps running.
        worker.join()
        return result
    }

    /**
     * 离线密码：锁 MAC、类型与有效期用 basecode 加密后取 8 位数字。
     */
    override fun genOfflinePincode(devName: String, lockMac: String, basecode: Int, pwdType: Int, startTime: Date, endTime: Date): CmdRspData {
        // after is strict, so an end equal to the start also gives code 300.
        if (!endTime.after(startTime)) {
            return CmdRspData(devName, "genOfflinePincode", 300, MsgId(ILockCmd.MSG_ERROR_TIME_INVALID))
        }
        // Times go in as whole seconds truncated to Int: 1_700_000_000_000 ms becomes
        // 1_700_000_000, which is below Int.MAX_VALUE (2_147_483_647).
        val data = intArrayOf(
            LockUtil.getMacIntValue(lockMac), pwdType,
            (startTime.time / 1000).toInt(), (endTime.time / 1000).toInt()
        )
        // The four words are encrypted under a key whose last word is basecode, so the MAC, the
        // type, both times and basecode all feed the result.
        val encoded = SuperTea.btea(data, data.size, intArrayOf(0, 0, 0, basecode))
        // Assembles the first four elements as one little-endian Int; each is masked to its low
        // byte so that sign extension cannot spill into the higher bytes.
        val value = (encoded[0].toInt() and 0xFF) or ((encoded[1].toInt() and 0xFF) shl 8) or
            ((encoded[2].toInt() and 0xFF) shl 16) or ((encoded[3].toInt() and 0xFF) shl 24)
        // floorMod keeps the remainder in 0..89_999_999 even for a negative value, and adding
        // 10_000_000 gives eight digits: -1 maps to 89_999_999 + 10_000_000 = 99_999_999, and 0
        // maps to 10_000_000.
        return CmdRspData(devName, "genOfflinePincode", 200, OfflinePincode(Math.floorMod(value, 90_000_000) + 10_000_000))
    }
}

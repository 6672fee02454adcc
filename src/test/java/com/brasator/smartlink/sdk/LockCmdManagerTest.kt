/*
 * Checks LockCmdManager without a lock. Offline pincodes are tested for being deterministic,
 * having eight digits and changing with each input. Family choice by device name is tested for
 * which commands build frames and which replies decode. intSdk is tested for turning an
 * unreachable licence server into a non-200 result. Robolectric supplies the Android context whose
 * manifest meta-data intSdk reads.
 */
package com.brasator.smartlink.sdk

import com.brasator.smartlink.sdk.model.LockBattery
import com.brasator.smartlink.sdk.model.LockState
import com.brasator.smartlink.sdk.model.MsgId
import com.brasator.smartlink.sdk.model.NbImei
import com.brasator.smartlink.sdk.model.OfflinePincode
import com.brasator.smartlink.sdk.model.RandomN
import com.brasator.smartlink.sdk.utils.Hex
import com.brasator.smartlink.sdk.utils.LockUtil
import com.brasator.smartlink.sdk.utils.TypeUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LockCmdManagerTest {
    private val manager = LockCmdManager()
    /**
     * The window is one hour long (3_600_000 ms), so it passes the end-after-start check.
     */
    private val start = Date(1_700_000_000_000)
    private val end = Date(1_700_003_600_000)

    /**
     * The default arguments let each call change just one input against the baseline.
     */
    private fun pincode(mac: String = "C8:47:8C:00:12:34", basecode: Int = 29283991, type: Int = 0, from: Date = start, to: Date = end) =
        manager.genOfflinePincode("WSL_O1", mac, basecode, type, from, to)

    private fun password(mac: String = "C8:47:8C:00:12:34", basecode: Int = 29283991, type: Int = 0, from: Date = start, to: Date = end) =
        (pincode(mac, basecode, type, from, to).data as OfflinePincode).password

    /**
     * Every reply is parsed with basecode 29283991, the same value as the pincode default.
     */
    private fun parse(devName: String, hex: String) = manager.parseBytes(devName, 29283991, Hex.decodeHex(hex))

    @Test
    fun genOfflinePincodeDependsOnEveryInput() {
        assertEquals(200, pincode().code)
        val password = password()
        // This range follows from floorMod by 90_000_000 plus 10_000_000 in genOfflinePincode.
        assertTrue(password in 10_000_000..99_999_999)
        assertEquals(password, password())
        // Each variant changes exactly one input: a MAC one apart, another basecode, another type,
        // or a start or end one minute later.
        listOf(
            password(mac = "C8:47:8C:00:12:35"), password(basecode = 1_000_003), password(type = 1),
            password(from = Date(start.time + 60_000)), password(to = Date(end.time + 60_000)),
        ).forEach { assertNotEquals(password, it) }
    }

    @Test
    fun genOfflinePincodeRefusesAWindowNotEndingAfterItsStart() {
        // An end equal to the start and an end one millisecond before it are both refused.
        listOf(start, Date(start.time - 1)).forEach {
            val result = pincode(to = it)
            assertEquals(300, result.code)
            assertEquals(MsgId(ILockCmd.MSG_ERROR_TIME_INVALID), result.data)
        }
    }

    @Test
    fun theFamilyIsChosenFromTheName() {
        // Slot state is a WSL_O command: C, D and F inherit it, any other name uses O; A, N and U lack it.
        mapOf("WSL_O1" to true, "WSL_C1" to true, "WSL_D1" to true, "WSL_F1" to true, "Front Door Lock" to true,
            "WSL_A1" to false, "WSL_N1" to false, "WSL_U1" to false)
            .forEach { (name, has) -> assertEquals(name, has, manager.queryLockSlotState(name).isNotEmpty()) }
        // IMEI queries go through ILockCmdNb: C, D and N build a frame, while O and F give an
        // empty array.
        mapOf("WSL_C1" to true, "WSL_D1" to true, "WSL_N1" to true, "WSL_O1" to false, "WSL_F1" to false)
            .forEach { (name, has) -> assertEquals(name, has, manager.queryNbImei(name).isNotEmpty()) }
        // Fingerprint deletes go through ILockCmdFp, which only C and F pass.
        mapOf("WSL_C1" to true, "WSL_F1" to true, "WSL_D1" to false, "WSL_O1" to false)
            .forEach { (name, has) -> assertEquals(name, has, manager.delFingerprint(name, 1, 2).isNotEmpty()) }
        // O deletes a pincode by index in plain text; U sends the pincode encrypted.
        assertEquals("AAAAD40101", Hex.encodeHex(manager.delPincode("WSL_O1", 1, 1234, 1)).take(10))
        assertEquals("AAAA1A08", Hex.encodeHex(manager.delPincode("WSL_U1", 1, 1234, 1)).take(8))
    }

    @Test
    fun repliesAreDecodedPerFamily() {
        // U and N decode this reply as a successful addPincode while O answers 404, so the same
        // bytes are read differently per family.
        listOf("WSL_U1", "WSL_N1").forEach {
            val reply = parse(it, "AAAA190100")
            assertEquals(it, "addPincode" to 200, reply.cmd to reply.code)
        }
        assertEquals(404, parse("WSL_O1", "AAAA190100").code)
        listOf("WSL_C1", "WSL_D1", "WSL_N1").forEach { assertEquals(it, NbImei("8612"), parse(it, "AAAA33043836313200").data) }
        assertEquals(404, parse("WSL_O1", "AAAA33043836313200").code)
        // O decodes this reply as a lock state, and U gives 404 for the same bytes.
        val mute = parse("WSL_O1", "AAAAA9010000")
        assertEquals(LockState(true), mute.data)
        assertEquals(404, parse("WSL_U1", "AAAAA9010000").code)
        // The A family reads this reply as a login answer.
        assertEquals("login" to 200, parse("WSL_A1", "AAAAB50101").let { it.cmd to it.code })
    }

    @Test
    fun unsignedBatteryAndRandomNumbersAndTheBatteryReport() {
        // 200 and 240 are above a signed byte's 127, so these checks pass only if the byte is read
        // unsigned.
        assertEquals(LockBattery(200), parse("WSL_O1", "AAAAA501C8").data)
        assertEquals(240, (parse("WSL_O1", "AAAAB10201F0").data as RandomN).randomN)
        val report = parse("WSL_O1", "AAAAC7020A55")
        assertEquals("reportLockBattery" to LockBattery(85), report.cmd to report.data)
        // A frame that differs from the report in one byte is not decoded and gives 404.
        assertEquals(404, parse("WSL_O1", "AAAAC7020955").code)
    }

    @Test
    fun theUFamilysClockFrameEncodesTheGivenTime() {
        val frame = manager.syncClock("WSL_U1", 29283991, start)
        // Equal instants give equal frames and a later instant gives a different frame, so the
        // frame follows the given time.
        assertArrayEquals(frame, manager.syncClock("WSL_U1", 29283991, Date(start.time)))
        assertFalse(frame.contentEquals(manager.syncClock("WSL_U1", 29283991, end)))
    }

    @Test
    fun lockNamesKeyPairsAndFourByteValues() {
        // Model 13 survives a round trip through the device name built from it.
        assertEquals(13, LockUtil.getLockModelByName(LockUtil.getDevName(13, "C8:47:8C:00:12:34")))
        assertArrayEquals(intArrayOf(23, 31), LockUtil.randomKeyPair(29, 1))
        // 0x80000001 read as a Long stays positive at 2_147_483_649, where a signed Int would be
        // negative.
        assertEquals(0x80000001L, TypeUtil.convert4BytesToLong(byteArrayOf(0x80.toByte(), 0, 0, 1), 0))
    }

    @Test
    fun intSdkGivesANon200ResultWhenTheLicenceServerIsUnreachable() {
        val app = RuntimeEnvironment.getApplication()
        // Port 0 takes a free port, and closing the socket at once leaves an address with no
        // listener, so connecting to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Rewrites the manifest meta-data that Robolectric holds, so intSdk reads this address
        // instead of the app's own.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString(LockCmdManager.LICENCE_SERVER, "http://localhost:$closedPort/")
        val result = manager.intSdk(app, app.packageName, "key")
        assertEquals("intSdk", result.cmd)
        // Only non-200 is asserted; the catch in intSdk makes the code 503.
        assertNotEquals(200, result.code)
    }
}

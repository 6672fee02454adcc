/*
 * Drives DoorLockerModule through Session exactly as the start does, with each test getting a
 * fresh app, licence server and set of locks. Steps are session lines. play returns what they
 * printed as text, in the order Session prints it: a step's promise results and events first, then
 * any frames written to a lock. link brings a lock to the connected state that most command tests
 * start from. Timings rest on the main looper, which wait advances, so timeouts are reached at
 * exact milliseconds.
 */
package com.pritenex.app

import android.content.res.Configuration
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger

/** Each job of DoorLockerModule, played through the start's session as the app runs it. */
@RunWith(RobolectricTestRunner::class)
class DoorLockerModuleTest {
    /**
     * Collects every line Session prints, echoed steps included.
     */
    private val out = mutableListOf<String>()
    private lateinit var session: Session

    @Before
    fun start() {
        // A new Session per test starts MainApplication, MainActivity and the licence server
        // afresh, so no lock or link carries over from another test.
        session = Session { out += it }
    }

    /**
     * Tears down the activity and the React host after each test.
     */
    @After
    fun stop() = session.close()

    /** Plays [steps] and gives what they printed, without the echoed steps. */
    private fun play(vararg steps: String): List<String> {
        // Cleared on each call so that the result holds only these steps' output.
        out.clear()
        steps.forEach(session::play)
        return out.filterNot { it.startsWith("> ") }
    }

    /**
     * The default name starts with WSL_O, so the O family is used. The service flag makes the lock
     * advertise the service that connect needs; the connect-failure test shows it fails without
     * that service.
     */
    private fun link(name: String = "WSL_O_Lock", address: String = LOCK) = play(
        "bluetooth on", "requestBluetoothPermissions", "user grant",
        "advertise \"$name\" \"$address\" service", "connect \"$address\" \"$name\""
    )

    companion object {
        const val LOCK = "C8:47:8C:00:12:34"
    }

    @Test
    fun startCreatesTheModuleThroughItsPackage() {
        val context = session.app.reactHost.currentReactContext!!
        // The module's React context sees the activity that Robolectric built as its current
        // activity.
        assertSame(session.activity.get(), context.currentActivity)
        assertEquals("DoorLockerModule", session.module.getName())
        assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
        // A configuration change must not throw, and back press must finish the activity.
        session.app.onConfigurationChanged(Configuration())
        session.activity.get().onBackPressed()
        assertTrue(session.activity.get().isFinishing)
    }

    @Test
    fun initSdkIsRefusedAndABlankKeyUsesTheDefault() {
        // A blank key is replaced by YOUR_APP_KEY, which the licence server refuses with 403; the
        // refusal arrives as a resolve, not a reject.
        assertEquals(listOf("resolve {\"code\":403,\"cmd\":\"intSdk\",\"message\":\"appKey YOUR_APP_KEY is not licensed\"}"), play("initSdk \"  \""))
        assertTrue(play("initSdk \"k-1\"").single().contains("appKey k-1 is not licensed"))
    }

    @Test
    fun generateSuperAdminId() {
        // A blank address resolves an empty string instead of rejecting.
        assertEquals(listOf("resolve \"45678965\""), play("generateSuperAdminId \"01:23:45:67:89:AB\""))
        assertEquals(listOf("resolve \"\""), play("generateSuperAdminId \" \""))
    }

    @Test
    fun generateRandomBasecodeIsAnEightDigitPrime() {
        // isProbablePrime(50) lets a composite number through with probability at most 2^-50.
        val code = play("generateRandomBasecode").single().removePrefix("resolve ")
        assertEquals(8, code.length)
        assertTrue(BigInteger(code).isProbablePrime(50))
    }

    @Test
    fun isBluetoothAvailable() {
        // The adapter starts disabled in a Session, so the first check is false until the
        // bluetooth step enables it.
        assertEquals(listOf("resolve false", "resolve true"), play("isBluetoothAvailable", "bluetooth on", "isBluetoothAvailable"))
    }

    @Test
    fun requestBluetoothPermissions() {
        // Denying the request rejects with PERMISSION_DENIED; the last word of the printed line is
        // left out of the comparison.
        assertEquals("reject PERMISSION_DENIED", play("requestBluetoothPermissions", "user deny").single().substringBeforeLast(" "))
        assertEquals(listOf("resolve true"), play("requestBluetoothPermissions", "user grant"))
        // Once permission is granted, a second request resolves true with no user step.
        assertEquals(listOf("resolve true"), play("requestBluetoothPermissions"))
    }

    @Test
    fun scanFindsLocksOnceAndCompletesAfterTheTimeout() {
        // startScan rejects before Bluetooth is on.
        assertEquals(listOf("reject BLUETOOTH_UNAVAILABLE Bluetooth is not available or enabled"), play("startScan"))
        val found = play(
            "bluetooth on", "requestBluetoothPermissions", "user grant", "startScan",
            "advertise \"Front Lock\" \"11:00:00:00:00:01\"", "advertise \"WSL_O_1\" \"11:00:00:00:00:02\" service",
            "advertise \"Speaker\" \"11:00:00:00:00:03\"", "advertise \"Front Lock\" \"11:00:00:00:00:01\"", "wait 9999"
        ).filter { it.startsWith("event") }
        // Front Lock is advertised twice but reported once, and Speaker is not reported at all,
        // which leaves two events.
        assertEquals(2, found.size)
        assertTrue(found[0].startsWith("event onDeviceFound {\"id\":\"11:00:00:00:00:01\",\"name\":\"Front Lock\""))
        assertTrue(found[1].contains("\"name\":\"WSL_O_1\""))
        // Nothing completes by 9_999 ms; one more millisecond reaches 10_000 ms after startScan
        // and ends the scan.
        assertEquals(listOf("event onScanComplete"), play("wait 1"))
        // A second startScan is ended by its own timeout, not the first one's.
        assertEquals(listOf("resolve null", "resolve null"), play("startScan", "wait 5000", "startScan", "wait 9999"))
        // The second scan began at 5_000 ms, so it completes at 5_000 + 9_999 + 1 = 15_000 ms, and
        // the first scan's 10_000 ms mark passed silently.
        assertEquals(listOf("event onScanComplete"), play("wait 1"))
        // scan-fails hands error code 2 to every registered scan callback, and the module reports
        // it as onScanError.
        assertEquals(listOf("resolve null", "event onScanError {\"errorCode\":2}"), play("startScan", "scan-fails 2"))
    }

    @Test
    fun connectLinksToTheLockAndDisconnects() {
        // connect resolves first, then onConnected names the lock and its address.
        assertEquals(listOf("resolve null", "event onConnected {\"name\":\"WSL_O_Lock\",\"address\":\"$LOCK\"}"), link().takeLast(2))
        assertEquals(listOf("resolve true", "resolve {\"name\":\"WSL_O_Lock\",\"address\":\"$LOCK\"}"), play("isConnected", "getConnectedDeviceInfo"))
        // onDisconnected comes before disconnect's own resolve, and afterwards
        // getConnectedDeviceInfo resolves null.
        assertEquals(
            listOf("event onDisconnected {\"address\":\"$LOCK\"}", "resolve null", "resolve false", "resolve null"),
            play("disconnect", "isConnected", "getConnectedDeviceInfo")
        )
    }

    @Test
    fun connectFailsWithoutTheLockServiceOrAnswer() {
        // The lock is advertised without the service flag.
        play("bluetooth on", "requestBluetoothPermissions", "user grant", "advertise \"WSL_O_Lock\" \"$LOCK\"")
        // connect rejects with CONNECTION_FAILED within the same step.
        assertTrue(play("connect \"$LOCK\" \"WSL_O_Lock\"")[0].startsWith("reject CONNECTION_FAILED 未找到门锁服务"))
        // No lock advertises this address, so nothing prints for 9_999 ms.
        assertEquals(listOf<String>(), play("connect \"11:00:00:00:00:09\" \"WSL_O_9\"", "wait 9999"))
        // At 10_000 ms the connect times out: the error event comes first, then the rejection.
        val timeout = play("wait 1")
        assertEquals("event onConnectionError {\"address\":\"11:00:00:00:00:09\",\"message\":\"GATT connect timeout\"}", timeout[0])
        assertTrue(timeout[1].startsWith("reject CONNECTION_FAILED"))
        assertEquals(listOf("resolve false"), play("isConnected"))
    }

    @Test
    fun aRemoteDropIsReported() {
        link()
        // A drop from the lock's side reports onDisconnected without any call from JavaScript.
        assertEquals(listOf("event onDisconnected {\"address\":\"$LOCK\"}", "resolve false"), play("drop", "isConnected"))
    }

    @Test
    fun setLockParamsIsSeenInTheBindFrame() {
        link()
        // Params set before the command show up in the opening bytes of the bind frame.
        val given = play("setLockParams 7 3 1000", "sendCommand \"sendBindLock\" {}").last()
        assertTrue(given, given.startsWith("lock $LOCK <- AAAAC208E8030000"))
        // The values 0, -1 and 0 fall back to defaults, which yield the same frame as 1, 1 and
        // 29283991 given outright.
        val defaults = play("setLockParams 0 -1 0", "sendCommand \"sendBindLock\" {}").last()
        val explicit = play("setLockParams 1 1 29283991", "sendCommand \"sendBindLock\" {}").last()
        assertTrue(defaults.startsWith("lock $LOCK <- AAAAC20897D6BE01"))
        assertEquals(explicit, defaults)
    }

    @Test
    fun sendCommandWritesEachFamilysFrame() {
        // Each case pairs a family's name with a command and the frame prefix expected for it; the
        // N case expects no frame.
        val cases = listOf(
            Triple("WSL_O_Lock", "\"queryLockState\" {}", "AAAAC00014"),
            Triple("WSL_A1_Lock", "\"sendOpenLockP1\" {}", "AAAAB008"),
            Triple("WSL_C1_Lock", "\"queryNbImei\" {}", "AAAA320086"),
            Triple("WSL_D1_Lock", "\"queryNbImei\" {}", "AAAA320086"),
            Triple("WSL_F1_Lock", "\"delFingerprint\" {\"index\": 2}", "AAAADC0102"),
            Triple("WSL_U1_Lock", "\"delRfCard\" {\"index\": 1}", "AAAA1608"),
            // The N family has no mute command, so nothing is written.
            Triple("WSL_N1_Lock", "\"setLockMuteState\" {\"isMuted\": true}", null),
        )
        // Each case links a lock at its own address, from 11:00:00:00:00:10 upward.
        cases.forEachIndexed { i, (name, command, frame) ->
            link(name, "11:00:00:00:00:1$i")
            val printed = play("sendCommand $command")
            // sendCommand's resolve prints before the frame because Session prints written frames
            // last.
            assertEquals(name, "resolve null", printed[0])
            val written = printed.getOrNull(1)
            // With no frame for the family, only the resolve is printed.
            if (frame == null) assertEquals(name, null, written)
            else assertTrue("$name: $written", written!!.startsWith("lock 11:00:00:00:00:1$i <- $frame"))
        }
    }

    @Test
    fun sendCommandRejectsOrSkipsWhatItCannotSend() {
        // Before any link, the command is rejected with NOT_CONNECTED.
        assertEquals("reject NOT_CONNECTED", play("sendCommand \"queryLockState\" {}").single().substringBeforeLast(" "))
        link()
        // A missing argument rejects with the exception's class and message; here the map lacks
        // pincode.
        assertEquals(
            listOf("reject COMMAND_ERROR [NoSuchElementException] addPincode: No such key: pincode"),
            play("sendCommand \"addPincode\" {\"index\": 1}")
        )
        // An unknown command name still resolves null and writes nothing.
        assertEquals(listOf("resolve null"), play("sendCommand \"openTheDoor\" {}"))
    }

    @Test
    fun genOfflinePincodeIsEmittedWithoutWritingToTheLock() {
        link()
        val window = "\"lockMac\": \"$LOCK\", \"startTimeMs\": 1700000000000"
        // A one-hour window gives code 200 and an eight-digit password as an event, and no lock
        // line is printed.
        val result = play("sendCommand \"genOfflinePincode\" {$window, \"endTimeMs\": 1700003600000}")
        assertEquals(2, result.size)
        assertTrue(result[0].matches(Regex("event onCommandResult \\{\"cmd\":\"genOfflinePincode\",\"code\":200,\"password\":\\d{8}}")))
        assertEquals("resolve null", result[1])
        // An end equal to the start gives code 300, with the MsgId's text as the message.
        assertEquals(
            "event onCommandResult {\"cmd\":\"genOfflinePincode\",\"code\":300,\"message\":\"MsgId(msgId=-5)\"}",
            play("sendCommand \"genOfflinePincode\" {$window, \"endTimeMs\": 1700000000000}")[0]
        )
    }

    @Test
    fun repliesAreDecodedIntoCommandResults() {
        link()
        val result = "event onCommandResult {\"cmd\":"
        // Each reply from the lock becomes one onCommandResult event carrying the connected lock's
        // name as devName.
        assertEquals(
            listOf(
                "$result\"queryLockState\",\"code\":200,\"devName\":\"WSL_O_Lock\",\"data\":{\"isBind\":true,\"mac\":\"$LOCK\"}}",
                "$result\"queryLockBattery\",\"code\":200,\"devName\":\"WSL_O_Lock\",\"data\":{\"battery\":200}}",
                "$result\"sendOpenLockP1\",\"code\":200,\"devName\":\"WSL_O_Lock\",\"data\":{\"randomN\":240}}",
                "$result\"reportPincodeResult\",\"code\":200,\"devName\":\"WSL_O_Lock\",\"data\":{\"index\":3,\"isValid\":true,\"time\":1700000000000}}",
            ),
            play("reply \"AAAAC1073412008C47C801D3\"", "reply \"AAAAA501C8\"", "reply \"AAAAB10201F0\"", "reply \"AAAAC70B0B02036553F10000\"")
        )
        // After this link, replies are decoded for WSL_F1_Lock.
        link("WSL_F1_Lock", "11:00:00:00:00:21")
        // For this reply the F family reports code 100 with a MsgId.
        assertEquals(listOf("$result\"addFingerprint\",\"code\":100,\"devName\":\"WSL_F1_Lock\",\"data\":{\"msgId\":3}}"), play("reply \"AAAADA0107\""))
        link("WSL_HC2_Lock", "11:00:00:00:00:22")
        // A WSL_HC2 name is reported as WSL_C2_Lock, and the reply is decoded by the C family.
        assertEquals(
            listOf("$result\"queryNbImei\",\"code\":200,\"devName\":\"WSL_C2_Lock\",\"data\":{\"imei\":\"8612\"}}"),
            play("reply \"AAAA33043836313200\"")
        )
    }

    @Test
    fun aFailedWriteIsReported() {
        link()
        // fail-write makes the next write report status 257, which is emitted as onWriteError.
        assertEquals(
            "event onWriteError {\"status\":257,\"message\":\"指令写入失败（status=257）\"}",
            play("fail-write", "sendCommand \"queryLockBattery\" {}")[0]
        )
        // While the lock is busy the write is not accepted, and the promise rejects with
        // WRITE_ERROR.
        assertEquals(listOf("reject WRITE_ERROR 指令写入失败（写入未被接受）"), play("busy on", "sendCommand \"queryLockBattery\" {}"))
    }

    @Test
    fun teardownStopsTheScanAndClosesTheLink() {
        link()
        play("startScan")
        // Destroying the host directly, without close, must still stop the scan and drop the link.
        session.app.reactHost.destroy()
        assertEquals(listOf("resolve false"), play("isConnected"))
        // A later advert during 10 s prints nothing: no device is found and no scan completes.
        assertEquals(listOf<String>(), play("advertise \"WSL_O_2\" \"11:00:00:00:00:31\" service", "wait 10000"))
    }
}

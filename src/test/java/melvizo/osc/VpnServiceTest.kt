/*
 * Robolectric tests that run SstpVpnService end to end against SstpStub and check the MS-CHAPv2
 * code on fixed vectors. connect() walks the real path: the connect button, the VPN consent
 * request answered with RESULT_OK, then the service built from the intent the activity started.
 * ShadowVpnBuilder replaces the device interface with one end of a Unix socket pair, so a test can
 * write IP packets and read the stub's echo. Reconnection is driven by dropping or stopping
 * SstpStub while the tunnel is up, and results are read from screen labels and default
 * preferences.
 */
package melvizo.osc

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Switch
import androidx.preference.PreferenceManager
import melvizo.osc.activity.ConnectionActivity
import melvizo.osc.service.MsChapV2
import melvizo.osc.service.SstpVpnService
import melvizo.osc.stubs.SstpStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/** Stands in for the device's VPN interface: the service gets one end of a socket pair, the test the other. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * device is the test's end and app the service's end. Every establish() replaces both, so
     * after a reconnection only the newest tunnel can be reached through device.
     */
    companion object {
        lateinit var device: SocketChannel
        private lateinit var app: SocketChannel
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // A fresh temporary directory is made for each call, so binding never meets a socket file
        // left from an earlier tunnel.
        val address = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("tun"))
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
        app = SocketChannel.open(address)
        // The connect above completes through the listen backlog, so accepting afterwards on the
        // same thread does not block.
        device = server.accept()
        // SocketChannel has no public way to hand over its descriptor, so the JDK's internal
        // channel interface is called by reflection; the service then reads and writes this socket
        // as its interface.
        val fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(app) as FileDescriptor
        return ParcelFileDescriptor(fd)
    }
}

/**
 * Robolectric applies ShadowVpnBuilder to VpnService.Builder in every test here; only establish is
 * replaced, and the builder's other methods run as usual.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Default preferences hold the values that the service and the screen share, read here as
     * CONNECTION_STEP, ROOT_STATE and RECONNECTION_LIFE.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun stubs() = startStubs()

    /** Presses connect, grants VPN permission and starts the service as the host does. */
    private fun connect(activity: ConnectionActivity): ServiceController<SstpVpnService> {
        // The label is empty before the list arrives and then shows a loading text, so both are
        // ruled out before connect is pressed.
        waitFor { activity.text(R.id.tvSelectedArea).isNotEmpty() && activity.text(R.id.tvSelectedArea) != "加载中..." }
        activity.findViewById<android.view.View>(R.id.btnConnect)!!.performClick()
        // The click asks for VPN consent by starting the prepare activity for result; answering
        // RESULT_OK acts as the user's consent, after which the activity starts the service.
        val prepare = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(prepare, Activity.RESULT_OK, null)
        // The started intent is taken off the queue and given to a service built by Robolectric,
        // with flags 0 and start id 1.
        return Robolectric.buildService(SstpVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun connected(activity: ConnectionActivity) = activity.text(R.id.tvConnectionStatus) == "已连接"

    /**
     * Sets one try with 3 seconds between tries. As in ConnectionActivityTest, moving focus to the
     * other field is what saves each value.
     */
    private fun enableReconnection(activity: ConnectionActivity) {
        activity.findViewById<Switch>(R.id.switchReconnect)!!.isChecked = true
        val count = activity.findViewById<EditText>(R.id.etReconnectCount)!!
        count.requestFocus()
        count.setText("1")
        activity.findViewById<EditText>(R.id.etReconnectSeconds)!!.apply { requestFocus(); setText("3") }
        count.requestFocus()
    }

    @Test
    fun connectBringsTheTunnelUpShowingStepsAndIpInfo() {
        val activity = openConnection()
        val shown = HashSet<String>()
        activity.findViewById<android.widget.TextView>(R.id.tvConnectionStatus)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown.add(s.toString()) }
        })
        connect(activity)
        waitFor { connected(activity) }
        // At least one intermediate step ending in "..." must have been shown, other than the
        // generic connecting text, so a status that jumps straight to connected fails.
        assertTrue(shown.toString(), shown.any { it.endsWith("...") && it != "连接中..." })
        // CONNECTION_STEP ends at 12 once the tunnel is up.
        assertEquals(12, prefs.getInt("CONNECTION_STEP", 0))
        // ApiStub answers the IP lookup with the caller's address, here the loopback one, and a
        // fixed location text.
        waitFor { activity.text(R.id.tvIpInfo) == "IP: 127.0.0.1 | 本机" }
    }

    @Test
    fun packetsWrittenToTheInterfaceComeBackThroughTheTunnel() {
        val activity = openConnection()
        connect(activity)
        waitFor { connected(activity) }
        // The packet is 28 bytes, with byte 3 equal to the array size and a nonzero last byte, so
        // a short or altered echo fails the comparison below.
        val packet = ByteArray(28).also { it[0] = 0x45; it[3] = 28; it[9] = 17; it[27] = 42 }
        ShadowVpnBuilder.device.write(ByteBuffer.wrap(packet))
        val back = ByteBuffer.allocate(28)
        // The channel is non-blocking, so a read with nothing waiting returns 0 instead of
        // stalling the main thread inside waitFor.
        ShadowVpnBuilder.device.configureBlocking(false)
        // Each read adds to back until its 28 bytes are full.
        waitFor { ShadowVpnBuilder.device.read(back); !back.hasRemaining() }
        assertArrayEquals(packet, back.array())
    }

    @Test
    fun wrongPasswordAtTheVpnServerShowsTheError() {
        val activity = openConnection()
        // The API login has already passed, so only the VPN server sees this password; SstpStub's
        // MS-CHAPv2 check fails, and the service must stop itself.
        app.getSharedPreferences("login_prefs", 0).edit().putString("current_pass", "wrong").commit()
        val service = connect(activity)
        waitFor { activity.text(R.id.tvIpInfo).startsWith("认证失败") }
        assertEquals("未连接", activity.text(R.id.tvConnectionStatus))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // With a default of false, this passes whether ROOT_STATE was written as false or never
        // written.
        assertTrue(!prefs.getBoolean("ROOT_STATE", false))
    }

    @Test
    fun unreachableAreaShowsTheConnectionFailure() {
        val activity = openConnection()
        waitFor { activity.text(R.id.tvSelectedArea) == "广东随机A" }
        activity.findViewById<android.view.View>(R.id.layoutSelectArea)!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // A picker result is handed straight to the activity without building AreaActivity,
        // choosing a server address that the test expects to fail.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent()
            .putExtra("result_area_address", "down.vpnhost.example").putExtra("result_area_name", "江苏大宽带3"))
        connect(activity)
        waitFor { activity.text(R.id.tvIpInfo).startsWith("连接失败") }
        assertEquals("一键换IP", activity.text(R.id.btnConnect))
    }

    @Test
    fun disconnectEndsTheTunnelAndResetsTheScreen() {
        val activity = openConnection()
        val service = connect(activity)
        waitFor { connected(activity) }
        activity.findViewById<android.view.View>(R.id.btnConnect)!!.performClick()
        // The disconnect click starts the service again; the new intent goes to the same instance
        // with start id 2, as a second startService would.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        // The default is true here, so this passes only if ROOT_STATE was written as false.
        assertTrue(!prefs.getBoolean("ROOT_STATE", true))
        // The IP label returns to its placeholder text once the service has stopped.
        waitFor { activity.text(R.id.tvIpInfo) == "参考IP地址" }
        assertEquals("未连接", activity.text(R.id.tvConnectionStatus))
    }

    @Test
    fun dropReconnectsWhileTriesAreLeft() {
        val activity = openConnection()
        enableReconnection(activity)
        connect(activity)
        waitFor { connected(activity) }
        // Sessions are closed from the server's side without notice, so the service learns of the
        // drop only from its socket. The 20 seconds below leave room for the 3 second interval
        // plus a new handshake.
        SstpStub.dropSessions()
        waitFor { !connected(activity) }
        waitFor(20) { connected(activity) }
        assertEquals(1, prefs.getInt("RECONNECTION_LIFE", 0))
    }

    @Test
    fun dropGivesUpWhenNoTriesAreLeft() {
        val activity = openConnection()
        enableReconnection(activity)
        val service = connect(activity)
        waitFor { connected(activity) }
        // Stopping the stub closes its listener and every session, so the retry cannot connect;
        // finally restarts it for the tests that follow.
        SstpStub.stop()
        try {
            waitFor(20) { activity.text(R.id.tvIpInfo).startsWith("连接失败") }
            // With a default of -1, this passes only if the key was written as 0 once the last try
            // was used.
            assertEquals(0, prefs.getInt("RECONNECTION_LIFE", -1))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            SstpStub.start()
        }
    }

    @Test
    fun msChapV2AndMppeKeysMatchTheRfcExamples() {
        // Turns space-separated hex pairs into bytes.
        fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()
        val auth = hex("5B 5D 7C 7D 7B 3F 2F 3E 3C 2C 60 21 32 26 26 28")
        val peer = hex("21 40 23 24 25 5E 26 2A 28 29 5F 2B 3A 33 7C 7E")
        // A fixed challenge, peer challenge, user and password have known outputs: the
        // NT-response, the authenticator response string and the receive key. Any change to how
        // these inputs are hashed or encoded fails here.
        val nt = MsChapV2.ntResponse(auth, peer, "User", "clientPass")
        assertArrayEquals(hex("82 30 9E CD 8D 70 8B 5E A0 8F AA 39 81 CD 83 54 42 33 11 4A 3D 85 D6 DF"), nt)
        assertEquals("S=407A5589115FD0D6209F510FE9C04566932CDA56", MsChapV2.authenticatorResponse("clientPass", nt, peer, auth, "User"))
        // RFC 3079 3.5.3: the server's send key, which is the client's receive key, the HLAK's second half
        val hlak = MsChapV2.clientHlak("clientPass", nt)
        assertArrayEquals(hex("8B 7C DC 14 9B 99 3A 1B A1 18 CB 15 3F 56 DC CB"), hlak.copyOfRange(16, 32))
    }
}

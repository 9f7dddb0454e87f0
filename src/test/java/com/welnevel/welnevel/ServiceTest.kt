/*
 * Base for the service tests, on Robolectric. Before each test it clears the stub state, starts a
 * loopback HTTP server that answers every path with probeStatus, and points both of
 * WelneVelService's health URL lists at it. Every ServiceController made by start is kept, and
 * tearDown destroys them before stopping the server, so no service outlives its test. Helpers
 * build start intents, fake a physical default network, make capability sets, expose the
 * registered callbacks and poll conditions. Tests call physicalNetwork before startTunnel when the
 * service must see the network at start.
 */
package com.welnevel.welnevel

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.sun.net.httpserver.HttpServer
import com.welnevel.welnevel.stubs.ShadowInterfaceTrafficStats
import com.welnevel.welnevel.stubs.ShadowVpnServiceBuilder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

const val TUN_CONFIG = """{"inbounds":[{"type":"tun","mtu":9000,"address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],
"route_address":["10.0.0.0/8"],"dns_server":["8.8.8.8","10.0.0.53"]}]}"""
/**
 * A single-string address and a direct outbound; used as the second recovery variant.
 */
const val BACKUP_CONFIG = """{"inbounds":[{"type":"tun","address":"172.20.0.1/30"}],"outbounds":[{"type":"direct"}]}"""

/**
 * Drives WelneVelService as Android does, with the watchdog's probes pointed at a local server
 * (answering [probeStatus]), and destroys every service it started after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServiceTest {
    protected val context: Application get() = RuntimeEnvironment.getApplication()
    protected val connectivity: ConnectivityManager get() = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    @Volatile protected var probeStatus = 204
    /**
     * Counts probe requests from the server thread; tests compare it before and after an event.
     */
    protected val probeHits = AtomicInteger()
    /**
     * Port 0 takes a free port; a backlog of 0 leaves the system default.
     */
    private val probeServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val controllers = mutableListOf<ServiceController<WelneVelService>>()

    @Before
    fun setUp() {
        ShadowVpnServiceBuilder.reset()
        ShadowInterfaceTrafficStats.reset()
        // The "/" context catches every path; a length of -1 sends headers with no body.
        probeServer.createContext("/") { probeHits.incrementAndGet(); it.sendResponseHeaders(probeStatus, -1); it.close() }
        probeServer.start()
        val url = "http://127.0.0.1:${probeServer.address.port}/generate_204"
        // Both lists are static fields on the service, set again each test, so probeStatus decides
        // every probe.
        WelneVelService.HEALTH_CONNECTIVITY_URLS = listOf(url)
        WelneVelService.HEALTH_USEFUL_URLS = listOf(url)
    }

    @After
    fun tearDown() {
        destroyServices()
        probeServer.stop(0)
    }

    protected fun destroyServices() {
        // destroy runs the service's onDestroy; clearing the list keeps tearDown from destroying a
        // service twice after a test has already called this.
        controllers.forEach { it.destroy() }
        controllers.clear()
    }

    /**
     * Null config, plan or labels leave those extras empty.
     */
    protected fun intent(action: String, config: String? = null, plan: List<String>? = null, labels: List<String>? = null) =
        Intent(context, WelneVelService::class.java).setAction(action).putExtra(WelneVelService.EXTRA_CONFIG, config)
            .putStringArrayListExtra(WelneVelService.EXTRA_RECOVERY_CONFIGS, plan?.let { ArrayList(it) })
            .putStringArrayListExtra(WelneVelService.EXTRA_RECOVERY_LABELS, labels?.let { ArrayList(it) })

    protected fun start(intent: Intent): ServiceController<WelneVelService> =
        Robolectric.buildService(WelneVelService::class.java, intent).create().startCommand(0, 1).also { controllers += it }

    protected fun startTunnel(config: String = TUN_CONFIG): WelneVelService = start(intent(WelneVelService.ACTION_START, config)).get()

    /** Makes [iface] the device's physical default network, with INTERNET and NOT_VPN. */
    protected fun physicalNetwork(iface: String = "wlan0", vararg dnsServers: String): Network {
        // A connected Wi-Fi NetworkInfo makes activeNetwork non-null, which the !! below relies
        // on.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        val network = connectivity.activeNetwork!!
        // INTERNET, NOT_VPN and NOT_VCN_MANAGED only: the network counts as physical but metered
        // and constrained.
        shadowOf(connectivity).setNetworkCapabilities(
            network,
            capabilities(
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED
            )
        )
        shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply {
            interfaceName = iface
            dnsServers.forEach { addDnsServer(InetAddress.getByName(it)) }
        })
        return network
    }

    protected fun capabilities(vararg capabilities: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { caps -> capabilities.forEach { shadowOf(caps).addCapability(it) } }

    /** Network callbacks the service registered, as ConnectivityManager would call them. */
    protected fun networkCallbacks(): Set<ConnectivityManager.NetworkCallback> = shadowOf(connectivity).networkCallbacks

    /** Polls [condition] for up to [timeoutMs], calling [poke] between polls. */
    protected fun awaitUntil(timeoutMs: Long, poke: () -> Unit = {}, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            // poke runs between polls, for instance firing network callbacks to hurry the
            // service's ticks.
            poke()
            Thread.sleep(50)
        }
        // One last check after the deadline, so a condition met during the final 50 ms sleep still
        // counts.
        return condition()
    }
}

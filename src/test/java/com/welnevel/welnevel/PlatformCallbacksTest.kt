/*
 * Calls the platform methods libbox uses on a started service and checks them against
 * Robolectric's ConnectivityManager shadow. The tests cover the default-interface monitor and the
 * network callbacks it registers, the list of physical interfaces with their DNS, and the plain
 * answers for socket control, connection owner, Wi-Fi and proxy. Each test sets up the physical
 * network before startTunnel, so the service sees it from the start.
 */
package com.welnevel.welnevel

import android.net.LinkProperties
import android.net.NetworkCapabilities
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.io.File
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The platform methods as libbox calls them on a started service. */
class PlatformCallbacksTest : ServiceTest() {

    @Test
    fun defaultInterfaceMonitorFollowsThePhysicalNetwork() {
        val network = physicalNetwork("wlan0")
        val service = startTunnel()
        val reports = mutableListOf<String>()
        // Records "name expensive constrained" for each update so that assertions can compare the
        // last one.
        val listener = InterfaceUpdateListener { name, _, expensive, constrained -> reports += "$name $expensive $constrained" }
        // Counted first because the service may already hold callbacks from its own start.
        val callbacksBefore = networkCallbacks().size

        service.startDefaultInterfaceMonitor(listener)
        // physicalNetwork's capabilities lack NOT_METERED and NOT_CONGESTED, so wlan0 is reported
        // as both expensive and constrained.
        assertEquals("wlan0 true true", reports.last())
        // Each monitor registers exactly one network callback.
        assertEquals(callbacksBefore + 1, networkCallbacks().size)

        shadowOf(connectivity).setNetworkCapabilities(network, capabilities())
        networkCallbacks().forEach { it.onLost(network) }
        // Once the network is lost, the monitor reports an empty name, as no default interface
        // exists.
        assertEquals(" false false", reports.last())

        shadowOf(connectivity).setNetworkCapabilities(
            network,
            capabilities(
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED
            )
        )
        networkCallbacks().forEach { it.onAvailable(network) }
        // Adding NOT_METERED and NOT_CONGESTED turns both flags to false.
        assertEquals("wlan0 false false", reports.last())

        // A VPN network, or a tun interface, is never reported.
        val reported = reports.size
        // Has INTERNET but, once NOT_VPN is removed, counts as a VPN network.
        val vpn = capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(vpn).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        networkCallbacks().forEach {
            it.onCapabilitiesChanged(network, vpn)
            it.onLinkPropertiesChanged(network, LinkProperties().apply { interfaceName = "tun0" })
        }
        assertEquals(reported, reports.size)

        service.closeDefaultInterfaceMonitor(listener)
        // Closing the monitor unregisters its callback, which brings the count back to what it was
        // before.
        assertEquals(callbacksBefore, networkCallbacks().size)
    }

    @Test
    fun interfacesListThePhysicalOnesWithTheirDns() {
        // getInterfaces reads the host's real interfaces, so the test picks one that is up, not
        // loopback and not point-to-point, and names the fake network after it.
        val nic = NetworkInterface.getNetworkInterfaces().toList().first { it.isUp && !it.isLoopback && !it.isPointToPoint }
        physicalNetwork(nic.name, "192.0.2.53")
        val service = startTunnel()

        // Drains libbox's iterator into a list by calling next until hasNext is false.
        val found = service.getInterfaces().let { list -> generateSequence { if (list.hasNext()) list.next() else null }.toList() }

        assertFalse(found.any { it.name == "lo" || it.name.startsWith("tun") })
        val entry = found.single { it.name == nic.name }
        assertEquals(nic.index, entry.index)
        // Metered because physicalNetwork's capabilities lack NOT_METERED.
        assertTrue(entry.metered)
        val addresses = entry.addresses!!.let { list -> generateSequence { if (list.hasNext()) list.next() else null }.toList() }
        // Each IPv4 address of the interface is expected in the list as a string with prefix /24.
        nic.inetAddresses.toList().filterIsInstance<Inet4Address>().forEach { assertTrue("${it.hostAddress}/24" in addresses) }
        assertEquals("192.0.2.53", entry.dnsServer!!.next())
        assertFalse(entry.dnsServer!!.hasNext())
    }

    @Test
    fun platformAnswersLibbox() {
        val service = startTunnel()
        DatagramSocket().use {
            // Finds an open socket descriptor by reading the /proc/self/fd symlinks whose target
            // starts with "socket:"; the DatagramSocket above makes sure one exists. This needs a
            // Linux procfs.
            val socketFd = File("/proc/self/fd").listFiles()!!
                .first { fd -> Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") }
            // The fd entry's file name is the descriptor number.
            service.autoDetectInterfaceControl(socketFd.name.toInt())
        }
        assertTrue(service.usePlatformAutoDetectInterfaceControl())

        // With no owner lookup, the service answers userId -1, empty strings and an empty package
        // list.
        val owner = service.findConnectionOwner(4, "tcp", 40000, "127.0.0.1", 443)
        assertEquals(-1, owner.userId)
        assertEquals("", owner.userName)
        assertEquals("", owner.processPath)
        assertFalse(owner.androidPackageNames!!.hasNext())
        val wifi = service.readWIFIState()!!
        // Compared as a pair, so that one assertion checks both fields.
        assertEquals("" to "", wifi.ssid to wifi.bssid)
        val proxy = service.getSystemProxyStatus()
        assertFalse(proxy.available || proxy.enabled)
    }
}

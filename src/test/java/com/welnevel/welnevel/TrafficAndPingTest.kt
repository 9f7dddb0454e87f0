/*
 * Checks the static traffic and ping helpers against a running tunnel. Traffic totals come from
 * the interface-stats stub for tun0; rates are byte deltas divided by the time between samples,
 * and a reset zeroes them. The protected TCP ping gives milliseconds for an open loopback port and
 * null for a closed port or when no service runs.
 */
package com.welnevel.welnevel

import com.welnevel.welnevel.stubs.ShadowInterfaceTrafficStats
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TrafficAndPingTest : ServiceTest() {

    @Test
    fun trafficStatsGiveRatesBetweenSamples() {
        startTunnel()
        ShadowInterfaceTrafficStats.setInterfaceBytes("tun0", 1_000, 500)
        // Takes the current counters as the baseline, so the first sample gives totals with zero
        // rates.
        WelneVelService.resetTrafficCounters()
        val started = System.currentTimeMillis()
        assertEquals(mapOf("rx" to 1_000L, "tx" to 500L, "down" to 0L, "up" to 0L), WelneVelService.getTrafficStats())

        ShadowInterfaceTrafficStats.setInterfaceBytes("tun0", 101_000, 20_500)
        Thread.sleep(300)
        val second = WelneVelService.getTrafficStats()
        val elapsedSec = (System.currentTimeMillis() - started) / 1000.0
        assertEquals(101_000L, second["rx"])
        assertEquals(20_500L, second["tx"])
        // Down is what came in (rx), up what went out (tx).
        assertTrue(second["down"] as Long in (100_000 / elapsedSec).toLong()..(100_000 / 0.3).toLong())
        assertTrue(second["up"] as Long in (20_000 / elapsedSec).toLong()..(20_000 / 0.3).toLong())

        WelneVelService.resetTrafficCounters()
        Thread.sleep(100)
        val afterReset = WelneVelService.getTrafficStats()
        // The counters have not changed since the reset, so both rates are 0.
        assertEquals(0L, afterReset["down"])
        assertEquals(0L, afterReset["up"])
    }

    @Test
    fun protectedTcpPingNeedsARunningServiceAndAnOpenPort() {
        // Binds a free port and closes it at once, so nothing listens there during the test.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            startTunnel()
            val ms = WelneVelService.measureProtectedTcpPing("127.0.0.1", server.localPort, 2_000)
            assertNotNull(ms)
            // Loopback connects in well under the 2 000 ms timeout.
            assertTrue(ms!! in 0..2_000)
            assertNull(WelneVelService.measureProtectedTcpPing("127.0.0.1", closedPort, 2_000))

            destroyServices()
            // With the services destroyed, even the open port gives null.
            assertNull(WelneVelService.measureProtectedTcpPing("127.0.0.1", server.localPort, 2_000))
        }
    }
}

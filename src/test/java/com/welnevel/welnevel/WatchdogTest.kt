/*
 * Checks the health watchdog and the idle receiver. The watchdog probes the local server from
 * ServiceTest: a success gives HEALTH_OK, a lost physical network gives HEALTH_OFFLINE, and
 * failing probes switch to the next recovery variant by reloading in place. Network callbacks are
 * fired between polls to hurry its ticks. Device idle mode pauses the CommandServer, and waking
 * resumes it and probes at once.
 */
package com.welnevel.welnevel

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import com.welnevel.welnevel.stubs.ShadowVpnServiceBuilder
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The health watchdog and the idle receiver; ticks are hurried by network callbacks, as Android does. */
class WatchdogTest : ServiceTest() {

    @Test
    fun healthyProbesSayOk() {
        val network = physicalNetwork()
        startTunnel()
        // The poke fires onAvailable so that the watchdog does not wait out its interval.
        assertTrue(awaitUntil(5_000, { networkCallbacks().forEach { it.onAvailable(network) } }) {
            WelneVelService.healthState == WelneVelService.HEALTH_OK
        })
        assertTrue(WelneVelService.lastHealthOkAtMs > 0)
    }

    @Test
    fun noPhysicalNetworkSaysOffline() {
        val network = physicalNetwork()
        startTunnel()
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities())
        networkCallbacks().forEach { it.onLost(network) }
        // Checked right after onLost, with no wait: losing the network turns the state offline at
        // once.
        assertEquals(WelneVelService.HEALTH_OFFLINE, WelneVelService.healthState)
        // Further ticks keep it offline and never count as tunnel failures.
        assertFalse(awaitUntil(1_000, { networkCallbacks().forEach { it.onAvailable(network) } }) {
            WelneVelService.healthState != WelneVelService.HEALTH_OFFLINE
        })
    }

    @Test
    fun failingProbesSwitchToTheNextVariant() {
        // Every probe now gets a 500, so each health check fails.
        probeStatus = 500
        val network = physicalNetwork()
        val controller = start(
            intent(WelneVelService.ACTION_START, TUN_CONFIG, listOf(TUN_CONFIG, BACKUP_CONFIG), listOf("primary", "backup"))
        )
        val tun = ShadowVpnServiceBuilder.lastEstablished
        val switches = WelneVelService.recoverySwitches

        // Up to 20 s, because a switch can need more than one failed check.
        assertTrue(awaitUntil(20_000, { networkCallbacks().forEach { it.onAvailable(network) } }) {
            WelneVelService.recoverySwitches > switches
        })
        // The switch leaves the state degraded rather than OK.
        assertEquals(WelneVelService.HEALTH_DEGRADED, WelneVelService.healthState)
        assertEquals(1, WelneVelService.activeVariantIndex)
        assertEquals("backup", WelneVelService.activeVariantLabel)
        assertEquals(switches + 1, WelneVelService.recoverySwitches)
        // Recovery reloads in place: same TUN, the backup config in libbox.
        assertTrue(WelneVelService.isRunning)
        assertSame(tun, ShadowVpnServiceBuilder.lastEstablished)
        assertEquals(BACKUP_CONFIG, ReflectionHelpers.getField<CommandServer>(controller.get(), "commandServer").configJson)
    }

    @Test
    fun deviceIdlePausesLibboxAndWakingChecksAtOnce() {
        physicalNetwork()
        val service = startTunnel()
        val server = ReflectionHelpers.getField<CommandServer>(service, "commandServer")
        // The PowerManager shadow sets idle mode for the receiver.
        val power = shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)

        assertTrue(awaitUntil(5_000) { WelneVelService.healthState == WelneVelService.HEALTH_OK })
        val probes = probeHits.get()

        power.setIsDeviceIdleMode(true)
        // Running the main looper delivers the idle-mode change to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.paused)

        power.setIsDeviceIdleMode(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(server.paused)
        // The check runs at once, not after the watchdog's 10 s interval.
        assertTrue(awaitUntil(3_000) { probeHits.get() > probes })
    }
}

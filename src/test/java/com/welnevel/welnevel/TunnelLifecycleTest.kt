/*
 * Drives the tunnel through start, restart, reload, failed config and stop. It reads the results
 * from the service's static state, the VPN that the builder stub captured, the foreground and
 * self-stop flags of the service shadow, and the CommandServer taken by reflection. The
 * CommandServer keeps the TUN on reload because it opens one only when no config is running, so a
 * reload in place keeps the same captured VPN object.
 */
package com.welnevel.welnevel

import com.welnevel.welnevel.stubs.ShadowVpnServiceBuilder
import io.nekohasekai.libbox.CommandServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class TunnelLifecycleTest : ServiceTest() {

    @Test
    fun startBuildsTheVpnFromTheTunInbound() {
        // Each start attempt raises attemptGeneration by one; the assertions compare against this
        // value.
        val generation = WelneVelService.attemptGeneration
        // Two recovery variants with labels; the first one, "primary", is the one expected active.
        val controller = start(
            intent(WelneVelService.ACTION_START, TUN_CONFIG, listOf(TUN_CONFIG, BACKUP_CONFIG), listOf("primary", "backup"))
        )
        val service = controller.get()

        assertTrue(WelneVelService.isRunning)
        assertNull(WelneVelService.lastStartError)
        assertTrue(WelneVelService.connectedAtMs > 0)
        assertEquals(generation + 1, WelneVelService.attemptGeneration)
        assertEquals("primary", WelneVelService.activeVariantLabel)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val vpn = ShadowVpnServiceBuilder.lastEstablished!!
        assertEquals(9000, vpn.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), vpn.addresses)
        // IPv6 has an address but no route: the leak guard routes ::/0 into the TUN.
        assertEquals(listOf("10.0.0.0/8", "::/0"), vpn.routes)
        assertEquals(listOf("10.0.0.53"), vpn.dnsServers)
        assertEquals(false, vpn.metered)
        assertEquals(false, vpn.blocking)

        // A second start restarts the tunnel, and the service does not stop itself on the way.
        controller.withIntent(intent(WelneVelService.ACTION_START, TUN_CONFIG)).startCommand(0, 2)
        assertTrue(WelneVelService.isRunning)
        assertNotSame(vpn, ShadowVpnServiceBuilder.lastEstablished)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bareTunInboundGetsTheFallbacks() {
        // mtu 0 and no address or route keys take the service's defaults; both listed DNS servers
        // are left out.
        startTunnel("""{"inbounds":[{"type":"tun","mtu":0,"dns_server":["1.1.1.1","2606:4700:4700::1111"]}]}""")

        val vpn = ShadowVpnServiceBuilder.lastEstablished!!
        assertEquals(1500, vpn.mtu)
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), vpn.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), vpn.routes)
        assertEquals(listOf("172.19.0.2"), vpn.dnsServers)
    }

    @Test
    fun configThatLibboxRejectsLeavesNothingRunning() {
        // The CommandServer stub throws on a blank config, so the start fails.
        val service = startTunnel("")

        assertNotNull(WelneVelService.lastStartError)
        assertFalse(WelneVelService.isRunning)
        assertNull(ShadowVpnServiceBuilder.lastEstablished)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun reloadSwapsTheConfigInPlaceOrStartsFully() {
        val controller = start(intent(WelneVelService.ACTION_START, TUN_CONFIG))
        val tun = ShadowVpnServiceBuilder.lastEstablished
        val generation = WelneVelService.attemptGeneration

        controller.withIntent(intent(WelneVelService.ACTION_RELOAD, BACKUP_CONFIG)).startCommand(0, 2)
        assertTrue(WelneVelService.isRunning)
        // A reload in place builds no new TUN, so the captured VPN object stays the same.
        assertSame(tun, ShadowVpnServiceBuilder.lastEstablished)
        assertEquals(generation + 1, WelneVelService.attemptGeneration)
        assertEquals(BACKUP_CONFIG, ReflectionHelpers.getField<CommandServer>(controller.get(), "commandServer").configJson)

        // A failed in-place reload falls back to a full restart, which fails on the same config.
        controller.withIntent(intent(WelneVelService.ACTION_RELOAD, "[]")).startCommand(0, 3)
        assertFalse(WelneVelService.isRunning)
        assertNotNull(WelneVelService.lastStartError)

        // With nothing running, a reload is a full start.
        controller.withIntent(intent(WelneVelService.ACTION_RELOAD, TUN_CONFIG)).startCommand(0, 4)
        assertTrue(WelneVelService.isRunning)
        assertNotSame(tun, ShadowVpnServiceBuilder.lastEstablished)
        // The count includes the first reload, the failed one and this full start.
        assertEquals(generation + 3, WelneVelService.attemptGeneration)
    }

    @Test
    fun notificationStopActionEndsTheTunnel() {
        val controller = start(intent(WelneVelService.ACTION_START, TUN_CONFIG))
        val service = controller.get()
        val server = ReflectionHelpers.getField<CommandServer>(service, "commandServer")
        // The notification's stop action is found by its title.
        val stopAction = shadowOf(service).lastForegroundNotification.actions.single { it.title == "Отключить" }

        // Replays the PendingIntent's saved intent as a start command, as a tap on the action
        // would.
        controller.withIntent(shadowOf(stopAction.actionIntent).savedIntent).startCommand(0, 2)

        assertFalse(WelneVelService.isRunning)
        assertEquals(0, WelneVelService.connectedAtMs)
        assertTrue(server.closed)
        assertNull(server.configJson)
        // tunFd is cleared once the TUN is closed.
        assertNull(ReflectionHelpers.getField(service, "tunFd"))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Repeated stops, from libbox or the system, are harmless.
        service.serviceStop()
        service.onRevoke()
        assertFalse(WelneVelService.isRunning)
    }
}

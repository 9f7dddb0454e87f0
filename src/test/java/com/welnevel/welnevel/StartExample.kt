/*
 * Runs the service once, for a person to read, and asserts nothing. It reads the config from the
 * -Dconfig path, or examples/config.json relative to the working directory. It prints the running
 * state after ACTION_START, then the VPN settings the builder stub captured, or "not built". It
 * then sends ACTION_STOP to the same service instance, prints again and destroys it.
 */
package com.welnevel.welnevel

import android.content.Intent
import com.welnevel.welnevel.stubs.ShadowVpnServiceBuilder
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: the Android host's part, on Robolectric. Starts WelneVelService with the config file
 * named by -Dconfig, prints what came of it, then stops it. See README.md.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val config = File(System.getProperty("config") ?: "examples/config.json").readText()
        val context = RuntimeEnvironment.getApplication()
        // Clears any earlier capture, so lastEstablished reflects only this run.
        ShadowVpnServiceBuilder.reset()
        val start = Intent(context, WelneVelService::class.java)
            .setAction(WelneVelService.ACTION_START)
            .putExtra(WelneVelService.EXTRA_CONFIG, config)
        val controller = Robolectric.buildService(WelneVelService::class.java, start).create().startCommand(0, 1)
        report("after ACTION_START")
        val vpn = ShadowVpnServiceBuilder.lastEstablished
        println(
            if (vpn == null) "VPN: not built"
            else "VPN: session=${vpn.session} mtu=${vpn.mtu} addresses=${vpn.addresses} routes=${vpn.routes} dns=${vpn.dnsServers}"
        )

        // withIntent reuses the same service, so the stop reaches the instance that was started,
        // with startId 2.
        controller.withIntent(Intent(context, WelneVelService::class.java).setAction(WelneVelService.ACTION_STOP))
            .startCommand(0, 2)
        report("after ACTION_STOP")
        controller.destroy()
    }

    private fun report(stage: String) =
        println("$stage: isRunning=${WelneVelService.isRunning} lastStartError=${WelneVelService.lastStartError}")
}

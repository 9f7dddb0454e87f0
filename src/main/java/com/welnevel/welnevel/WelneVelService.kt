/*
 * Runs an Android VPN foreground service that drives the libbox tunnel engine and checks whether
 * traffic really gets through. Intents start, reload or stop the tunnel. A full start creates a
 * CommandServer with this service as both handler and platform interface, and libbox then calls
 * back into openTun, the default-interface monitor and the local DNS transport, which keep
 * libbox's own traffic on the physical network. After a successful start, a daemon watchdog thread
 * samples TUN traffic and probes HTTP endpoints. After repeated failures it reloads the tunnel in
 * place with the next config of an adopted backup plan. State the UI reads lives in volatile
 * companion fields shared by the main, watchdog and callback threads.
 */
package com.welnevel.welnevel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * WelneVelService — Android VPN foreground service.
 *
 * Flow:
 * 1. The service is started with ACTION_START + config JSON
 * 2. Service starts foreground notification
 * 3. [Libbox] CommandServer is created and started
 * 4. [CommandServer.startOrReloadService] is called with the config and our PlatformInterface
 * 5. libbox calls [PlatformInterface.openTun] to get the TUN fd via VpnService.Builder
 */
class WelneVelService : VpnService(), CommandServerHandler, PlatformInterface {

    // region Static tunnel state

    companion object {
        const val TAG = "N7VpnService"

        /**
         * Intent actions handled by onStartCommand; any other action, or a null intent, is
         * ignored. START and RELOAD read the config from EXTRA_CONFIG, and a missing extra becomes
         * an empty string.
         */
        const val ACTION_START = "com.welnevel.welnevel.START"
        const val ACTION_STOP = "com.welnevel.welnevel.STOP"
        const val ACTION_RELOAD = "com.welnevel.welnevel.RELOAD"
        const val EXTRA_CONFIG = "config_json"
        /**
         * startForeground and updateNotification both post under this one ID, so every status
         * update replaces the foreground notification instead of adding a new one.
         */
        const val NOTIFICATION_ID = 7701
        const val CHANNEL_ID = "welnevel_tunnel_channel"

        // Backup variant plan passed with ACTION_START/ACTION_RELOAD; used as the
        // health-recovery chain.
        const val EXTRA_RECOVERY_CONFIGS = "recovery_configs"
        /**
         * Labels are matched to recovery configs by index. The list may be shorter or absent, in
         * which case the active label becomes null through firstOrNull or getOrNull.
         */
        const val EXTRA_RECOVERY_LABELS = "recovery_labels"

        /**
         * Set true only after startOrReloadService returns during a full start, and false at the
         * end of stopTunnel. An in-place reload leaves it untouched. The watchdog loop and
         * reloadTunnel both branch on it.
         */
        @Volatile var isRunning: Boolean = false
            private set

        /**
         * Stamped only by a successful full start, so an in-place reload or a watchdog variant
         * switch keeps the original connect time. It is reset to 0 on stop.
         */
        @Volatile var connectedAtMs: Long = 0
            private set

        /**
         * Cleared at the beginning of each start or reload attempt and filled with the throwable's
         * message, or its toString when the message is null, when an attempt throws.
         */
        @Volatile var lastStartError: String? = null
            private set

        /** Bumped on every start/reload attempt. */
        @Volatile var attemptGeneration: Long = 0L
            private set

        /** Counters from the previous traffic sample, used to compute rates. */
        @Volatile private var lastRxBytes: Long = 0L
        /**
         * Zero sample time means no baseline yet, so the next getTrafficStats call reports both
         * rates as 0 and only stores the counters.
         */
        @Volatile private var lastTxBytes: Long = 0L
        @Volatile private var lastSampleTimeMs: Long = 0L

        // TUN interface name, resolved from NetworkInterface after Builder.establish().
        @Volatile
        private var tunInterfaceName: String = "tun0"

        // ---- Active-variant tracking ----
        // Which variant of the recovery plan is currently running; updated on watchdog switches.
        @Volatile var activeVariantLabel: String? = null
            private set
        /**
         * Index into recoveryConfigs. adoptRecoveryPlan puts it back to 0, and attemptRecovery
         * advances it only when a plan exists. stopTunnel does not change it.
         */
        @Volatile var activeVariantIndex: Int = 0
            private set

        // ---- Watchdog observable state ----
        const val HEALTH_UNKNOWN = "unknown"
        const val HEALTH_OK = "ok"
        const val HEALTH_DEGRADED = "degraded"
        const val HEALTH_OFFLINE = "offline"
        /**
         * Moves to OK on a healthy tick, to OFFLINE when no physical internet network exists, and
         * to DEGRADED only after HEALTH_FAILS_BEFORE_RECOVERY failed ticks in a row.
         * resetHealthState returns it to UNKNOWN on every start and stop.
         */
        @Volatile var healthState: String = HEALTH_UNKNOWN
            private set
        /**
         * Wall-clock time of the last healthy tick or successful recovery check. 0 means none
         * since the last reset.
         */
        @Volatile var lastHealthOkAtMs: Long = 0
            private set
        /**
         * Only incremented, once per variant switch in attemptRecovery. resetHealthState does not
         * touch it, so it counts across tunnel restarts for as long as the process lives.
         */
        @Volatile var recoverySwitches: Long = 0
            private set

        // Watchdog tuning.
        private const val HEALTH_FIRST_DELAY_MS = 2_000L
        /**
         * Healthy ticks are spaced 10s apart. Once DEGRADED, ticks come every 4s, so recovery
         * attempts and the recovery check after them come sooner.
         */
        private const val HEALTH_INTERVAL_MS = 10_000L
        private const val HEALTH_INTERVAL_DEGRADED_MS = 4_000L
        // Consecutive failed ticks (with healthy physical internet) before a fix-up.
        private const val HEALTH_FAILS_BEFORE_RECOVERY = 5
        /**
         * Used as both the connect timeout and the read timeout of every HTTP probe. One
         * unreachable URL can therefore hold a tick for roughly 6s to connect plus 6s to read.
         */
        private const val HEALTH_PROBE_TIMEOUT_MS = 6_000
        /**
         * Recovery cooldown is BASE shifted left by the pass count, with the shift capped at 4.
         * Pass 0 gives 20s, 1 gives 40s, 2 gives 80s and 3 gives 160s. Pass 4 would give 320s,
         * which is clamped to this 300s maximum.
         */
        private const val RECOVERY_COOLDOWN_BASE_MS = 20_000L
        private const val RECOVERY_COOLDOWN_MAX_MS = 300_000L
        // After reloadTunnel(), wait before probing again.
        private const val RECOVERY_SETTLE_MS = 2_000L

        // TUN rates above these count as live traffic, so no probe is needed.
        private const val TRAFFIC_MOVING_DOWN_BPS = 32_000L
        /**
         * Compared with the bytes-per-second rates from getTrafficStats. For example, 40_000 B/s
         * down counts as moving even if upload is 0, and so does 8_000 B/s up on its own.
         */
        private const val TRAFFIC_MOVING_UP_BPS = 8_000L

        /**
         * Longest time exchange or lookup blocks the libbox caller while waiting for the
         * DnsResolver callback.
         */
        private const val DNS_TIMEOUT_SEC = 5L
        /**
         * Standard DNS response codes, reported to libbox through ExchangeContext.errorCode when
         * no answer can be produced.
         */
        private const val RCODE_SERVER_FAILURE = 2
        private const val RCODE_NXDOMAIN = 3

        // Lightweight (HTTP 204) — probed first; useful probe runs only when this passes.
        @Volatile var HEALTH_CONNECTIVITY_URLS = listOf(
            "https://www.gstatic.com/generate_204",
            "https://cp.cloudflare.com/generate_204"
        )
        // Useful probe through the tunnel path.
        @Volatile var HEALTH_USEFUL_URLS = listOf(
            "https://www.youtube.com/generate_204"
        )

        /**
         * Measure a single TCP connect time to [host]:[port] from a **protected** socket (bypasses TUN),
         * capped by [timeoutMs]. Returns null when no service instance exists or the connect fails.
         */
        fun measureProtectedTcpPing(host: String, port: Int, timeoutMs: Int): Long? {
            // Without a live service instance there is nothing to call protect() on, so the
            // measurement is not attempted at all.
            val inst = activeInstance ?: return null
            var socket: Socket? = null
            return try {
                socket = Socket()
                // Binding to an ephemeral port creates the underlying socket, so protect() has a
                // descriptor to exempt from VPN routing before the connect starts.
                socket.bind(InetSocketAddress(0))
                // A refused protect() is only logged. The connect still runs and its timing is
                // still returned.
                if (!inst.protect(socket)) {
                    Log.w(TAG, "measureProtectedTcpPing: protect() returned false host=$host")
                }
                // nanoTime is monotonic, so wall-clock jumps cannot skew the result. The
                // difference is divided down to whole milliseconds with truncation: 42_700_000 ns
                // becomes 42 ms.
                val t0 = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                (System.nanoTime() - t0) / 1_000_000L
            } catch (e: Throwable) {
                Log.w(TAG, "measureProtectedTcpPing failed host=$host port=$port: ${e.message}")
                null
            } finally {
                // The socket is closed on success, on timeout and on any other failure. A close
                // error is swallowed so it cannot replace the result.
                runCatching { socket?.close() }
            }
        }

        // Most recent WelneVelService instance — lets protect() be used from outside instance
        // methods. Cleared when the service is destroyed.
        @Volatile private var activeInstance: WelneVelService? = null

        /**
         * After this, the next getTrafficStats call is treated as a first sample and reports zero
         * rates. stopTunnel calls it so a new session does not compute deltas against an old TUN's
         * counters.
         */
        fun resetTrafficCounters() {
            lastRxBytes = 0L
            lastTxBytes = 0L
            lastSampleTimeMs = 0L
        }

        /**
         * Возвращает сумму RX/TX и скорость last-poll (bytes/sec).
         *
         * Приоритет источников статистики (от точного к широкому):
         *  1. TrafficStats.getRxBytes(iface) — counters of the named TUN interface.
         *  2. /proc/net/dev — parse the entry for the named TUN interface.
         *  3. TrafficStats.getUidRxBytes(myUid) — app-wide counters.
         */
        fun getTrafficStats(): Map<String, Any> {
            // Picks the most specific counter source that yields nonzero numbers. It then turns
            // the difference from the previous call into rates and stores the new sample as the
            // baseline for the next call.
            val nowMs = System.currentTimeMillis()
            val iface = tunInterfaceName
            // A negative result, or both directions at zero, sends control to the /proc/net/dev
            // fallback below.
            var rx = TrafficStats.getRxBytes(iface)
            var tx = TrafficStats.getTxBytes(iface)
            var source = "iface:$iface"

            // Fall back to /proc/net/dev when the interface counters are missing or zero.
            if (rx < 0L || (rx == 0L && tx == 0L)) {
                // The whole file read is wrapped, so an unreadable or oddly formatted /proc entry
                // leaves rx and tx as they were instead of throwing to the caller.
                try {
                    val procNet = File("/proc/net/dev")
                    if (procNet.exists() && procNet.canRead()) {
                        procNet.forEachLine { line ->
                            val trimmed = line.trim()
                            // Line format: "tun0: rx_bytes rx_pkts ... tx_bytes tx_pkts ..."
                            if (trimmed.startsWith("$iface:")) {
                                // For the line "tun0: 5000 40 0 0 0 0 0 0 7000 35 ...", text after
                                // "tun0:" splits on whitespace into fields whose index 0 is 5000
                                // received bytes and index 8 is 7000 sent bytes.
                                val parts = trimmed.substringAfter("$iface:").trim().split(Regex("\\s+"))
                                // fields[0]=rx_bytes, fields[8]=tx_bytes (0-indexed)
                                if (parts.size >= 9) {
                                    val pRx = parts[0].toLongOrNull() ?: 0L
                                    val pTx = parts[8].toLongOrNull() ?: 0L
                                    // Only a line with at least one positive count replaces the
                                    // values, so an all-zero entry leaves the previous source in
                                    // place.
                                    if (pRx > 0L || pTx > 0L) {
                                        rx = pRx
                                        tx = pTx
                                        source = "procnetdev:$iface"
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "getTrafficStats: /proc/net/dev read failed", e)
                }
            }

            // Last resort: app-wide UID counters.
            if (rx <= 0L && tx <= 0L) {
                // Reached only when both earlier sources gave nothing positive. These counters
                // cover every socket of the app's UID, not just the TUN interface.
                val uid = android.os.Process.myUid()
                val uidRx = TrafficStats.getUidRxBytes(uid)
                val uidTx = TrafficStats.getUidTxBytes(uid)
                if (uidRx > 0L || uidTx > 0L) {
                    rx = uidRx
                    tx = uidTx
                    source = "uid"
                }
            }

            if (rx <= 0L && tx <= 0L) {
                Log.w(TAG, "getTrafficStats: all sources returned 0 for iface=$iface")
            }

            var downBps = 0L
            var upBps = 0L
            // Rates need an earlier sample and a forward clock. Elapsed time under 50ms is skipped
            // to avoid huge numbers from a tiny divisor. For example, rx rising from 600_000 to
            // 1_000_000 over 2.0s gives 200_000 B/s down.
            if (lastSampleTimeMs > 0L && nowMs > lastSampleTimeMs) {
                val elapsedSec = (nowMs - lastSampleTimeMs) / 1000.0
                if (elapsedSec > 0.05) {
                    // A counter lower than its baseline, as after switching source or opening a
                    // new TUN, yields a delta of 0 instead of a negative rate.
                    val dTx = if (tx >= lastTxBytes) tx - lastTxBytes else 0L
                    val dRx = if (rx >= lastRxBytes) rx - lastRxBytes else 0L
                    downBps = (dRx / elapsedSec).toLong().coerceAtLeast(0L)
                    upBps = (dTx / elapsedSec).toLong().coerceAtLeast(0L)
                }
            } else {
                Log.d(TAG, "getTrafficStats: first sample (source=$source), rate=0 until next poll")
            }
            // All callers share one baseline. A UI poll that lands between two watchdog ticks
            // shortens the interval the next tick measures, and with it the delta the tick sees.
            lastRxBytes = rx
            lastTxBytes = tx
            lastSampleTimeMs = nowMs
            // Values are boxed Longs under the keys rx, tx, down and up. tunTrafficMoving reads
            // down and up through Number casts.
            return mapOf(
                "rx" to rx,
                "tx" to tx,
                "down" to downBps,
                "up" to upBps
            )
        }
    }

    // endregion

    // region Resources

    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Non-null from just before server.start() until stopTunnel closes it. The idle receiver,
     * reloadTunnel and stopTunnel's early-return check all read it.
     */
    private var commandServer: CommandServer? = null

    /** Serializes libbox start/reload calls. */
    private val tunnelLock = Any()

    /**
     * Held from startDefaultInterfaceMonitor until closeDefaultInterfaceMonitor.
     * updateDefaultInterface pushes physical interface changes to it.
     */
    private var defaultInterfaceListener: InterfaceUpdateListener? = null
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Guards against registering the same receiver twice or unregistering one that was never
     * registered. Either call would throw from the platform.
     */
    private var idleReceiverRegistered = false

    /** TV build — the package name ends with ".tv". */
    private val tvStreamingMode: Boolean
        get() = packageName.endsWith(".tv")

    /** Pauses libbox in device idle mode and wakes it when the device becomes active. */
    private val idleModeReceiver = object : BroadcastReceiver() {
        // Device idle mode is the platform's doze state. Broadcasts with any other action, or
        // arriving when no command server exists, are ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) return
            val server = commandServer ?: return
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (pm.isDeviceIdleMode) {
                    Log.i(TAG, "device idle — pausing libbox")
                    server.pause()
                } else {
                    Log.i(TAG, "device active — waking libbox")
                    server.wake()
                    // After waking, the watchdog is nudged so it probes right away instead of
                    // finishing its current 4s or 10s sleep, since connections may have gone stale
                    // during idle.
                    requestImmediateHealthCheck()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "idle mode pause/wake failed: ${t.message}")
            }
        }
    }

    /** Skips well-known public resolvers, and on TV builds every IPv6 resolver. */
    private fun shouldPublishVpnDns(dns: String): Boolean {
        if (dns.isBlank()) return false
        when (dns) {
            "8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1",
            "9.9.9.9", "149.112.112.112",
            "208.67.222.222", "208.67.220.220" -> return false
        }
        if (dns.contains(':')) {
            if (tvStreamingMode) return false
            val n = dns.lowercase()
            if (n.startsWith("2606:4700:") || n.startsWith("2001:4860:") || n.startsWith("2620:fe::")) {
                return false
            }
        }
        return true
    }

    private fun registerIdleModeReceiver() {
        if (idleReceiverRegistered) return
        // TV builds never register the receiver, so libbox is never paused or woken there.
        if (tvStreamingMode) {
            Log.i(TAG, "TV mode: idle pause/wake disabled (sing-box #3400)")
            return
        }
        try {
            registerReceiver(
                idleModeReceiver,
                IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            )
            // The flag is set only after registerReceiver succeeds. A failed registration
            // therefore leaves it false and is tried again on the next successful start.
            idleReceiverRegistered = true
        } catch (t: Throwable) {
            Log.w(TAG, "idle receiver register failed: ${t.message}")
        }
    }

    private fun unregisterIdleModeReceiver() {
        if (!idleReceiverRegistered) return
        // The flag is cleared even if unregistering throws, so a later start registers afresh
        // instead of skipping registration.
        try { unregisterReceiver(idleModeReceiver) } catch (t: Throwable) {
            Log.w(TAG, "idle receiver unregister failed: ${t.message}")
        }
        idleReceiverRegistered = false
    }

    /** Physical underlying network used for local DNS (avoids TUN recursion). */
    @Volatile private var physicalNetwork: Network? = null

    /**
     * Cached pool on which DnsResolver delivers its callbacks. It is created on first DNS use and
     * reused for every later query.
     */
    private val dnsExecutor: Executor by lazy { Executors.newCachedThreadPool() }

    /** Local DNS transport handed to libbox. */
    private val localDnsResolver: LocalDNSTransport by lazy { LocalDnsResolver() }

    // endregion

    // region Service lifecycle

    override fun onCreate() {
        super.onCreate()
        // Published so the companion's measureProtectedTcpPing can reach an instance's protect().
        // onDestroy clears it only if it still points to this instance.
        activeInstance = this
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The backup plan is adopted before the tunnel starts, so the watchdog started at the
            // end of a successful start already sees the new plan.
            ACTION_START -> {
                val config = intent.getStringExtra(EXTRA_CONFIG) ?: ""
                adoptRecoveryPlan(intent)
                startTunnel(config)
            }
            ACTION_RELOAD -> {
                // Live reconfigure: swap the routing config on the RUNNING tunnel without
                // tearing down the TUN.
                val config = intent.getStringExtra(EXTRA_CONFIG) ?: ""
                adoptRecoveryPlan(intent)
                // Like START, reload adopts any plan first. If no session is running, reloadTunnel
                // turns into a full start.
                reloadTunnel(config)
            }
            ACTION_STOP -> stopTunnel()
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it. A dead tunnel stays down until a new START arrives.
        return START_NOT_STICKY
    }

    /**
     * Takes the backup plan that rides along with ACTION_START/RELOAD. Deliberately
     * resets activeVariantIndex on every accepted plan, so index 0 governs again and
     * the rotation starts from a clean slate. An intent without a (non-empty) plan
     * keeps the current plan untouched.
     */
    private fun adoptRecoveryPlan(intent: Intent) {
        // Configs are required. Missing labels become an empty list, so every label lookup returns
        // null.
        val configs = intent.getStringArrayListExtra(EXTRA_RECOVERY_CONFIGS) ?: return
        val labels = intent.getStringArrayListExtra(EXTRA_RECOVERY_LABELS) ?: ArrayList()
        if (configs.isEmpty()) return
        // Both lists are copied with toList, so later changes to the intent's ArrayLists do not
        // reach the watchdog.
        recoveryConfigs = configs.toList()
        recoveryLabels = labels.toList()
        activeVariantIndex = 0
        activeVariantLabel = recoveryLabels.firstOrNull()
        // Restarting the pass count also puts the recovery cooldown back at its 20s base for the
        // new plan.
        recoveryPass = 0
        Log.i(TAG, "recovery plan adopted variants=${configs.size}")
    }

    override fun onDestroy() {
        // stopTunnel returns early when nothing is active, so a stop already done through onRevoke
        // or ACTION_STOP is not repeated here.
        stopTunnel()
        if (activeInstance === this) activeInstance = null
        super.onDestroy()
    }

    override fun onRevoke() {
        // Called when the system withdraws VPN permission. Tearing down here also stops the
        // service, because stopTunnel defaults to stopService = true.
        stopTunnel()
        super.onRevoke()
    }

    // endregion

    // region Tunnel start/stop

    /**
     * Swap the routing config on a live tunnel via libbox.CommandServer.startOrReloadService.
     * Falls back to a full start when no session is running or the reload fails.
     */
    private fun reloadTunnel(configJson: String) {
        // The generation is bumped for watchdog reloads too, because attemptRecovery goes through
        // this method.
        attemptGeneration++
        val server = commandServer
        // Without a running session and server there is nothing to swap, so the request becomes a
        // full start. That path recreates the TUN, the server and the watchdog.
        if (!isRunning || server == null) {
            Log.i(TAG, "reloadTunnel: no running session to reload, doing full start instead")
            startTunnelInternal(configJson)
            return
        }
        lastStartError = null
        try {
            synchronized(tunnelLock) {
                // Same overrides as a full start: empty include and exclude package lists and
                // auto-redirect off, so a reload keeps the same app scoping.
                val overrideOptions = OverrideOptions().apply {
                    setIncludePackage(StringIteratorImpl(emptyList()))
                    setExcludePackage(StringIteratorImpl(emptyList()))
                    setAutoRedirect(false)
                }
                // Taken under tunnelLock, so an intent-driven reload and a watchdog recovery on
                // its own thread cannot drive libbox at the same time, or overlap a full start.
                server.startOrReloadService(configJson, overrideOptions)
            }
            // Keep isRunning true — the TUN and tunFd are untouched, only the config changed.
            currentConfigJson = configJson
            updateNotification("Подключено — N7:VPN активен")
            Log.i(TAG, "WelneVelService reloaded in place (no teardown)")
        } catch (e: Throwable) {
            Log.e(TAG, "reloadTunnel failed, falling back to full restart", e)
            lastStartError = e.message ?: e.toString()
            // Any throw during the in-place swap falls back to a full restart. That path tears
            // down the existing session first, because isRunning is still true.
            startTunnelInternal(configJson)
        }
    }

    private fun startTunnel(configJson: String) {
        // Only START and reload attempts bump the generation here. A fallback from reloadTunnel
        // calls startTunnelInternal directly and is counted once.
        attemptGeneration++
        startTunnelInternal(configJson)
    }

    private fun startTunnelInternal(configJson: String) {
        // The previous session is torn down with stopService = false, so the service object
        // survives to host the new session.
        if (isRunning) {
            Log.i(TAG, "Restarting existing tunnel session")
            // The service itself keeps running for the new session.
            stopTunnel(stopService = false)
        }
        lastStartError = null

        try {
            // Foreground first — required before doing heavy work
            startForeground(NOTIFICATION_ID, buildNotification("Подключение…"))

            // Seed the physical network for localDNSTransport() before the command server starts.
            runCatching {
                // Seeding physicalNetwork here lets the local DNS transport answer queries libbox
                // may issue during startup, before the interface monitor reports a network.
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.let { physicalNetwork = findPhysicalNetwork(it) }
            }.onFailure { Log.w(TAG, "Error pre-populating physical network", it) }

            // 1. Setup base path so libbox can write its data files
            val setupOptions = SetupOptions().apply {
                setBasePath(filesDir.absolutePath)
                setWorkingPath(filesDir.absolutePath)
                setTempPath(cacheDir.absolutePath)
                setFixAndroidStack(true)
                setDebug(false)
            }
            // Setup runs on every full start with the app's private files and cache directories as
            // libbox's base, working and temp paths.
            Libbox.setup(setupOptions)

            // 2. Create and start the command server
            val overrideOptions = OverrideOptions().apply {
                setIncludePackage(StringIteratorImpl(emptyList()))
                setExcludePackage(StringIteratorImpl(emptyList()))
                setAutoRedirect(false)
            }
            // This service is passed as both the command handler and the platform interface, so
            // libbox's callbacks such as openTun and startDefaultInterfaceMonitor arrive on this
            // object.
            val server = CommandServer(this, this)
            // Held before it starts, so the stopTunnel() of a failed start closes it too.
            commandServer = server

            // Both calls share one lock section, so no reload can run between the server starting
            // and the first config loading. openTun is reached from inside this step.
            synchronized(tunnelLock) {
                server.start()
                // 3. Start the tunnel with the assembled JSON config
                server.startOrReloadService(configJson, overrideOptions)
            }
            // Running state, connect time and config are published only after libbox has accepted
            // the config. A throw above leaves them at their stopped values.
            isRunning = true
            connectedAtMs = System.currentTimeMillis()
            currentConfigJson = configJson
            // Health state is reset before the monitor starts, so the first tick begins with no
            // failures counted and no recovery cooldown pending.
            resetHealthState()
            updateNotification("Подключено — N7:VPN активен")
            Log.i(TAG, "WelneVelService started successfully")
            // Idle handling and the watchdog are attached last, so neither acts on a session that
            // failed to start.
            registerIdleModeReceiver()
            startHealthMonitor()
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to start WelneVelService", e)
            lastStartError = e.message ?: e.toString()
            // A failed start tears down whatever was created and stops the whole service.
            // lastStartError keeps the reason for the UI.
            stopTunnel()
        }
    }

    private fun stopTunnel(stopService: Boolean = true) {
        // The early return makes repeated stops, such as onRevoke followed by onDestroy, cheap. It
        // also keeps stopSelf from being called again.
        if (!isRunning && commandServer == null && tunFd == null) return
        // The watchdog is stopped first so it cannot probe or trigger a reload while the session
        // is being dismantled.
        stopHealthMonitor()
        resetHealthState()
        unregisterIdleModeReceiver()
        // Closing the ParcelFileDescriptor releases this process's handle to the TUN. tunFd is
        // nulled even if close throws, so a later start creates a new one.
        try { tunFd?.close() } catch (e: Throwable) { Log.w(TAG, "Error closing tunFd", e) }
        tunFd = null
        resetTrafficCounters()
        // Clear underlying networks while interface monitor is still alive
        try { setUnderlyingNetworks(null) } catch (e: Throwable) { Log.w(TAG, "Error clearing underlying networks", e) }
        try { defaultInterfaceListener?.let { closeDefaultInterfaceMonitor(it) } } catch (e: Throwable) { Log.w(TAG, "Error closing interface monitor", e) }
        // closeService() stops the libbox service, close() tears the CommandServer down.
        try { commandServer?.closeService() } catch (e: Throwable) { Log.w(TAG, "Error closing libbox service", e) }
        try { commandServer?.close() } catch (e: Throwable) { Log.w(TAG, "Error closing commandServer", e) }
        commandServer = null
        isRunning = false
        connectedAtMs = 0
        // STOP_FOREGROUND_REMOVE also removes the notification. Every step above is wrapped
        // separately, so one failure does not skip the remaining cleanup.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Throwable) { Log.w(TAG, "Error stopping foreground", e) }
        if (stopService) stopSelf()
        Log.i(TAG, "WelneVelService stopped")
    }

    // endregion

    // region Health watchdog
    //
    //  - Start with a 2s warm-up; tick every 10s while healthy, every 4s once degraded.
    //  - No physical internet → phone, not tunnel: state "offline", no recovery.
    //  - Otherwise, unless the TUN already moves traffic, probe 204 endpoints (no redirects)
    //    and then the useful (YouTube) endpoint.
    //  - After HEALTH_FAILS_BEFORE_RECOVERY failed ticks → attemptRecovery():
    //    in-place reloadTunnel() to the next variant of the adopted plan, wrapping per pass
    //    with growing cooldowns.

    private var monitorThread: Thread? = null
    /**
     * Loop flag for healthLoop and sleepInterruptibly. It is cleared by stopHealthMonitor and set
     * only by startHealthMonitor.
     */
    @Volatile private var monitorRunning = false
    /**
     * Monitor object for healthWakeRequested and the wait/notify pair. A wake request set under it
     * is seen by the next or current sleep.
     */
    private val healthLock = Object()
    @Volatile private var healthWakeRequested = false
    private var healthNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Counts failed ticks in a row while physical internet exists. It is reset by a healthy tick,
     * by going offline and by a successful recovery check.
     */
    private var consecutiveHealthFails = 0
    // Number of completed passes over the recovery plan (grows the cooldown).
    private var recoveryPass = 0
    /**
     * 0 means no recovery yet in this session, so the first recovery attempt ignores the cooldown.
     */
    private var lastRecoveryAtMs = 0L
    // Currently running config JSON.
    @Volatile private var currentConfigJson: String = ""
    // The adopted backup plan; empty => recovery reloads the current config.
    @Volatile private var recoveryConfigs: List<String> = emptyList()
    @Volatile private var recoveryLabels: List<String> = emptyList()

    /**
     * Puts health state back to a fresh session. The active variant index and recoverySwitches are
     * left as they are.
     */
    private fun resetHealthState() {
        healthState = HEALTH_UNKNOWN
        lastHealthOkAtMs = 0
        consecutiveHealthFails = 0
        recoveryPass = 0
        lastRecoveryAtMs = 0
    }

    private fun startHealthMonitor() {
        // Stopping first guarantees at most one watchdog thread and one health network callback,
        // even when a start follows another start.
        stopHealthMonitor()
        monitorRunning = true
        registerHealthNetworkCallback()
        // A daemon thread does not keep the process alive on its own. The loop leaves when
        // monitorRunning or isRunning turns false, or when its sleep is interrupted.
        monitorThread = Thread({ healthLoop() }, "welnevel-health").apply {
            isDaemon = true
            start()
        }
        Log.i(TAG, "health monitor started")
    }

    private fun stopHealthMonitor() {
        // The flag is cleared before the wake and the interrupt, so the woken sleep sees
        // monitorRunning false and returns false, ending the loop.
        monitorRunning = false
        unregisterHealthNetworkCallback()
        synchronized(healthLock) {
            healthWakeRequested = true
            healthLock.notifyAll()
        }
        monitorThread?.interrupt()
        monitorThread = null
    }

    /** Wake the watchdog immediately. */
    private fun requestImmediateHealthCheck() {
        // Ignored when no watchdog runs. Otherwise the next or ongoing sleepInterruptibly returns
        // true at once, and the loop ticks immediately.
        if (!monitorRunning) return
        synchronized(healthLock) {
            healthWakeRequested = true
            healthLock.notifyAll()
        }
    }

    /**
     * The request asks for INTERNET and NOT_VPN, so only physical networks trigger these
     * callbacks, never the tunnel itself.
     */
    private fun registerHealthNetworkCallback() {
        unregisterHealthNetworkCallback()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "health: physical network available")
                requestImmediateHealthCheck()
            }

            override fun onLost(network: Network) {
                Log.i(TAG, "health: physical network lost")
                // Losing one network marks the phone offline only if no other physical internet
                // network remains, for example when Wi-Fi drops while mobile data is still up.
                if (!hasPhysicalInternet()) markPhoneOffline()
                requestImmediateHealthCheck()
            }
        }
        try {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            cm.registerNetworkCallback(req, callback)
            // The callback is stored only after registration succeeds, so unregistering never
            // touches a callback the system does not know.
            healthNetworkCallback = callback
        } catch (t: Throwable) {
            Log.w(TAG, "health network callback not registered: ${t.message}")
        }
    }

    private fun unregisterHealthNetworkCallback() {
        // The field is cleared before unregistering, so a second call does nothing even if the
        // first one's unregister throws.
        healthNetworkCallback?.let { cb ->
            healthNetworkCallback = null
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(cb)
            } catch (t: Throwable) {
                Log.w(TAG, "health network callback unregister failed: ${t.message}")
            }
        }
    }

    private fun markPhoneOffline() {
        // Repeated calls while already offline are no-ops, so the notification is not reposted on
        // every tick. The fail counter is zeroed so offline time never counts toward recovery.
        if (healthState == HEALTH_OFFLINE) return
        healthState = HEALTH_OFFLINE
        consecutiveHealthFails = 0
        updateNotification("Нет сети — ожидание подключения")
        Log.i(TAG, "health: phone offline, tunnel not at fault")
    }

    private fun healthLoop() {
        // Short warm-up before the first probe.
        if (!sleepInterruptibly(HEALTH_FIRST_DELAY_MS)) return
        // isRunning is checked too, so the loop ends after a stop even if this particular thread's
        // flag was missed.
        while (monitorRunning && isRunning) {
            try {
                healthTick()
            } catch (e: Throwable) {
                // Never kill the watchdog on an unexpected error — log and keep looping.
                Log.w(TAG, "health tick error: ${e.message}")
            }
            // The degraded interval applies from the tick after the state turns DEGRADED. Before
            // that, failing ticks still wait the full 10s.
            if (!sleepInterruptibly(
                    if (healthState == HEALTH_DEGRADED) HEALTH_INTERVAL_DEGRADED_MS
                    else HEALTH_INTERVAL_MS
                )
            ) {
                return
            }
        }
    }

    /**
     * Returns true when the deadline passes or a wake request arrives, and false when the monitor
     * is stopped or the thread is interrupted. A wake request is consumed, so one request ends
     * exactly one sleep.
     */
    private fun sleepInterruptibly(ms: Long): Boolean {
        val deadline = System.currentTimeMillis() + ms
        synchronized(healthLock) {
            while (monitorRunning) {
                if (healthWakeRequested) {
                    healthWakeRequested = false
                    return true
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return true
                try {
                    // wait may return early or spuriously, so the loop recomputes the remaining
                    // time against the fixed deadline each time round.
                    healthLock.wait(left)
                } catch (_: InterruptedException) {
                    return false
                }
            }
            return false
        }
    }

    /**
     * Each tick ends in one of three outcomes: offline, which never counts as a failure; healthy,
     * which clears the counters; or one more failure, which may trigger recovery.
     */
    private fun healthTick() {
        if (!isRunning) return
        if (!hasPhysicalInternet()) {
            markPhoneOffline()
            return
        }
        // A healthy tick also resets the recovery pass, bringing the cooldown back to its 20s
        // base. The notification is reposted only on a transition into OK.
        if (tunnelHealthy()) {
            consecutiveHealthFails = 0
            recoveryPass = 0
            lastHealthOkAtMs = System.currentTimeMillis()
            if (healthState != HEALTH_OK) {
                healthState = HEALTH_OK
                updateNotification("Подключено — N7:VPN активен")
                Log.i(TAG, "health: tunnel carrying traffic again")
            }
            return
        }
        // Probe failed, but re-verify underlying network is still up before recovering.
        if (!hasPhysicalInternet()) {
            markPhoneOffline()
            return
        }
        consecutiveHealthFails++
        Log.w(TAG, "health: probe failed ($consecutiveHealthFails)")
        // At five or more failures, attemptRecovery is called on every further failing tick. Its
        // own cooldown decides whether a reload actually happens.
        if (consecutiveHealthFails >= HEALTH_FAILS_BEFORE_RECOVERY) {
            if (healthState != HEALTH_DEGRADED) {
                healthState = HEALTH_DEGRADED
                updateNotification("Нет доступа к сети — восстанавливаем…")
            }
            attemptRecovery()
        }
        // healthState keeps whatever it was until enough ticks accumulate — one failed
        // probe on a flaky carrier must not flip the UI indicator.
    }

    /**
     * Healthy when the TUN is moving traffic; otherwise two probe steps:
     * connectivity (204) then the useful path (YouTube).
     */
    private fun tunnelHealthy(): Boolean {
        // Live traffic above the thresholds makes probing unnecessary. Otherwise both probe groups
        // must pass, and a failed connectivity group skips the useful group entirely.
        if (tunTrafficMoving()) return true
        if (!probeHttpUrls(HEALTH_CONNECTIVITY_URLS, acceptRedirect = false)) return false
        if (!probeHttpUrls(HEALTH_USEFUL_URLS, acceptRedirect = true)) {
            Log.w(TAG, "health: connectivity OK but useful path (YouTube) failed — DPI or blocked egress")
            return false
        }
        return true
    }

    /** True when any URL answers 200/204, or 301/302/303 when [acceptRedirect] is set. */
    private fun probeHttpUrls(urls: List<String>, acceptRedirect: Boolean): Boolean {
        // Tries URLs in order and stops at the first accepted answer. Any exception, including
        // timeouts, only moves on to the next URL. These sockets are not protected, unlike
        // measureProtectedTcpPing.
        var accepted = false
        for (url in urls) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = HEALTH_PROBE_TIMEOUT_MS
                conn.readTimeout = HEALTH_PROBE_TIMEOUT_MS
                // Redirects are not followed, so a redirect answer is judged by its own code and
                // not by whatever page it points to.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.requestMethod = "GET"
                conn.setRequestProperty("Connection", "close")
                conn.setRequestProperty("Cache-Control", "no-store")
                val code = conn.responseCode
                // For example, 204 or 200 is accepted for both groups, while 302 counts only for
                // the useful group, where acceptRedirect is true.
                val ok = code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_OK ||
                    (acceptRedirect && (code == HttpURLConnection.HTTP_MOVED_PERM ||
                        code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER))
                if (ok) {
                    accepted = true
                    break
                }
            } catch (_: Throwable) {
            } finally {
                try { conn?.disconnect() } catch (_: Throwable) {}
            }
        }
        return accepted
    }

    /**
     * Advance the in-place recovery plan (round-robin over [recoveryConfigs]) to the next
     * variant. Cooldown grows per pass (20s → 40s → ... up to 5min) and resets on success.
     * With no plan adopted, the current config is reloaded in place.
     */
    private fun attemptRecovery() {
        // Runs on the watchdog thread. A reload here blocks the loop until libbox returns, and the
        // settle check below adds about 2s plus probe time.
        val now = System.currentTimeMillis()
        val cooldown = (RECOVERY_COOLDOWN_BASE_MS shl recoveryPass.coerceAtMost(4))
            .coerceAtMost(RECOVERY_COOLDOWN_MAX_MS)
        // Within the cooldown the call returns without doing anything. Failed ticks keep calling
        // it, roughly every 4s, until the window opens.
        if (lastRecoveryAtMs != 0L && now - lastRecoveryAtMs < cooldown) return
        lastRecoveryAtMs = now
        val plan = recoveryConfigs
        val nextConfig: String
        val nextIndex: Int
        // Without a plan the running config is reloaded in place, and the index, label and switch
        // count stay as they are.
        if (plan.isEmpty()) {
            nextConfig = currentConfigJson
            nextIndex = activeVariantIndex
        } else {
            // Round-robin: with three variants and index 2 active, the next index is (2 + 1) % 3 =
            // 0. Wrapping to 0 counts one more pass and doubles the next cooldown.
            nextIndex = (activeVariantIndex + 1) % plan.size
            nextConfig = plan[nextIndex]
            // Wrapped around to the primary: one more full pass done.
            if (nextIndex == 0) recoveryPass++
        }
        // The cooldown stamp is already set, so even a skipped empty config delays the next
        // attempt.
        if (nextConfig.isEmpty()) return
        Log.w(TAG, "health: recovering, switching to variant #$nextIndex (pass=$recoveryPass)")
        reloadTunnel(nextConfig)
        // Variant bookkeeping is updated after the reload call returns, whether it reloaded in
        // place or fell back to a full start.
        if (plan.isNotEmpty()) {
            activeVariantIndex = nextIndex
            activeVariantLabel = recoveryLabels.getOrNull(nextIndex)
            recoverySwitches++
        }
        // Give the tunnel a moment to settle before concluding the reload failed.
        if (sleepInterruptibly(RECOVERY_SETTLE_MS) && tunnelHealthy()) {
            consecutiveHealthFails = 0
            recoveryPass = 0
            lastHealthOkAtMs = System.currentTimeMillis()
            healthState = HEALTH_OK
            updateNotification("Подключено — N7:VPN активен")
            Log.i(TAG, "health: recovered on variant #$nextIndex")
        }
    }

    private fun tunTrafficMoving(): Boolean {
        // This call also replaces the shared traffic baseline, so each tick measures the rate
        // since the previous caller, not necessarily since the previous tick.
        val stats = getTrafficStats()
        val down = (stats["down"] as? Number)?.toLong() ?: 0L
        val up = (stats["up"] as? Number)?.toLong() ?: 0L
        return down >= TRAFFIC_MOVING_DOWN_BPS || up >= TRAFFIC_MOVING_UP_BPS
    }

    private fun hasPhysicalInternet(): Boolean {
        return try {
            // A missing ConnectivityManager, or an exception during the lookup, counts as online.
            // The watchdog then keeps judging the tunnel instead of reporting the phone offline.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            findPhysicalNetwork(cm) != null
        } catch (t: Throwable) {
            Log.w(TAG, "hasPhysicalInternet check failed: ${t.message}")
            true
        }
    }

    // endregion

    // region Notification

    private fun createNotificationChannel() {
        // Channels exist only on Android 8.0 and later. Low importance posts the status silently,
        // and recreating an existing channel is harmless on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "N7:VPN Статус подключения",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Уведомления о состоянии VPN-туннеля N7:VPN"
                setShowBadge(false)
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(statusText: String): Notification {
        // With no launch intent, tapping the notification does nothing, but the stop action still
        // works.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingLaunch = launchIntent?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val stopIntent = Intent(this, WelneVelService::class.java).apply {
            action = ACTION_STOP
        }
        // Request code 1 keeps this PendingIntent distinct from the activity one with code 0. It
        // delivers ACTION_STOP back to onStartCommand.
        val pendingStop = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_n7)
            .setColor(0xFFFC6100.toInt())
            .setContentTitle("N7:VPN")
            .setContentText(statusText)
            .setContentIntent(pendingLaunch)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отключить", pendingStop)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Called from the main thread, the watchdog thread and network callbacks alike. Each call
     * rebuilds the whole notification with both PendingIntents.
     */
    private fun updateNotification(statusText: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(statusText))
    }

    // endregion

    // region PlatformInterface

    override fun openTun(options: TunOptions): Int {
        // Called by libbox while the config starts. It turns TunOptions into a VpnService.Builder,
        // establishes the interface and returns the raw descriptor number.
        val builder = Builder()
            .setSession("N7:VPN")

        // MTU from libbox; 1500 when unavailable or not positive.
        val mtu = runCatching { options.mtu }.getOrDefault(1500)
        // For example, a TunOptions mtu of 0 or -1, or a throwing getter, all end with a 1500 MTU.
        if (mtu > 0) builder.setMtu(mtu) else builder.setMtu(1500)

        // Addresses assigned to the TUN interface; kept to resolve the interface name later.
        val tunIps = mutableListOf<String>()

        // Each IPv4 address is also kept in tunIps, so resolveTunInterfaceName can find the
        // interface by address afterwards.
        var hasV4 = false
        runCatching {
            val addrs = options.inet4Address
            if (addrs != null) {
                while (addrs.hasNext()) {
                    val addr = addrs.next()
                    builder.addAddress(addr.address(), addr.prefix())
                    tunIps.add(addr.address())
                    hasV4 = true
                }
            }
        }.onFailure {
            Log.w(TAG, "Error parsing inet4Address", it)
        }

        // Fallback IPv4 TUN address when libbox provides none.
        if (!hasV4) {
            // The fallback keeps the TUN addressable for IPv4 even when libbox supplies no
            // address.
            builder.addAddress("172.19.0.1", 30)
            tunIps.add("172.19.0.1")
        }

        // IPv4 routes: route ranges first, then route addresses, default route if neither is given.
        var hasV4Route = false
        // A parse failure midway keeps the routes already added. hasV4Route then decides whether
        // the next source is tried.
        runCatching {
            val routeRanges = options.inet4RouteRange
            if (routeRanges != null) {
                while (routeRanges.hasNext()) {
                    val route = routeRanges.next()
                    builder.addRoute(route.address(), route.prefix())
                    hasV4Route = true
                }
            }
        }.onFailure {
            Log.w(TAG, "Error parsing inet4RouteRange", it)
        }
        // Route addresses are used only when no route range was added. Ranges and addresses are
        // never mixed.
        if (!hasV4Route) {
            runCatching {
                val routeAddrs = options.inet4RouteAddress
                if (routeAddrs != null) {
                    while (routeAddrs.hasNext()) {
                        val route = routeAddrs.next()
                        builder.addRoute(route.address(), route.prefix())
                        hasV4Route = true
                    }
                }
            }.onFailure {
                Log.w(TAG, "Error parsing inet4RouteAddress", it)
            }
        }
        // With no routes from either source, all IPv4 traffic is sent into the tunnel.
        if (!hasV4Route) builder.addRoute("0.0.0.0", 0)

        // TV builds use an IPv4-only TUN.
        if (tvStreamingMode) {
            // On TV builds no IPv6 address or route is added at all, including the ULA fallback
            // below.
            Log.i(TAG, "TV mode: skip IPv6 on VpnService (IPv4-only TUN)")
        } else {
        // IPv6 follows the IPv4 pattern: addresses first, then route ranges, then route addresses
        // only if no range was added.
        var hasV6 = false
        runCatching {
            val addrs = options.inet6Address
            if (addrs != null) {
                while (addrs.hasNext()) {
                    val addr = addrs.next()
                    builder.addAddress(addr.address(), addr.prefix())
                    hasV6 = true
                }
            }
        }.onFailure {
            Log.w(TAG, "Error parsing inet6Address", it)
        }

        var hasV6Route = false
        runCatching {
            val routeRanges = options.inet6RouteRange
            if (routeRanges != null) {
                while (routeRanges.hasNext()) {
                    val route = routeRanges.next()
                    builder.addRoute(route.address(), route.prefix())
                    hasV6Route = true
                }
            }
        }.onFailure {
            Log.w(TAG, "Error parsing inet6RouteRange", it)
        }
        if (!hasV6Route) {
            runCatching {
                val routeAddrs = options.inet6RouteAddress
                if (routeAddrs != null) {
                    while (routeAddrs.hasNext()) {
                        val route = routeAddrs.next()
                        builder.addRoute(route.address(), route.prefix())
                        hasV6Route = true
                    }
                }
            }.onFailure {
                Log.w(TAG, "Error parsing inet6RouteAddress", it)
            }
        }
        if (!hasV6Route) {
            // IPv6 leak guard: without an IPv6 route, IPv6 traffic bypasses the TUN.
            // If no IPv6 address was provisioned, add a ULA (fdfe:dcba:9876::/126) and
            // route ::/0 through the TUN.
            if (!hasV6) {
                runCatching {
                    // The fallback address is added only when libbox gave no IPv6 address. Its
                    // success decides whether the ::/0 route below is added.
                    builder.addAddress("fdfe:dcba:9876::1", 126)
                    hasV6 = true
                }.onFailure {
                    Log.w(TAG, "Error adding IPv6 ULA fallback address", it)
                }
            }
            if (hasV6) {
                runCatching {
                    // Adding ::/0 requires an IPv6 address on the interface. hasV6 guards that, so
                    // a failed fallback address also skips the route.
                    builder.addRoute("::", 0)
                    Log.i(TAG, "IPv6 ::/0 routed through TUN (leak guard)")
                }.onFailure {
                    Log.w(TAG, "Error adding IPv6 default route", it)
                }
            }
        }
        }

        var hasDns = false
        // Each server from libbox is filtered through shouldPublishVpnDns. A parse failure keeps
        // any servers already added.
        runCatching {
            val dnsServers = options.getDNSServerAddress()
            if (dnsServers != null) {
                while (dnsServers.hasNext()) {
                    val dns = dnsServers.next()
                    if (shouldPublishVpnDns(dns)) {
                        builder.addDnsServer(dns)
                        hasDns = true
                    }
                }
            }
        }.onFailure {
            Log.w(TAG, "Error setting DNS", it)
        }
        // Fallback DNS inside the TUN subnet.
        if (!hasDns) builder.addDnsServer("172.19.0.2")

        // Report the VPN as unmetered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists from Android 10. Older versions keep the platform default for the
            // VPN network.
            builder.setMetered(false)
        }

        // Non-blocking TUN fd.
        builder.setBlocking(false)

        // null = VPN permission was revoked or another VPN took over — surface the error.
        val fd = builder.establish()
            ?: throw IllegalStateException("VpnService.Builder.establish() returned null")

        // Stored so stopTunnel can close it. The returned int is only the descriptor number, and
        // the ParcelFileDescriptor here still owns it.
        tunFd = fd
        // Resolved after establish() because the kernel interface and its addresses only exist
        // once the builder has created them.
        resolveTunInterfaceName(tunIps)
        return fd.fd
    }

    /**
     * After Builder.establish(), resolve the actual TUN interface name (tunN) by
     * matching the addresses assigned to the interface, falling back to the
     * highest-numbered tunN.
     */
    private fun resolveTunInterfaceName(tunIps: List<String>) {
        // The result is written to the companion field that getTrafficStats uses. Any failure, or
        // no match, keeps the previous name.
        runCatching {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            val allInterfaces = Collections.list(networkInterfaces)

            // Primary strategy: match by assigned IP address
            val allTunCandidates = allInterfaces.filter { it.name.startsWith("tun") }

            val tunByIp = allTunCandidates.firstOrNull { inf ->
                val inetAddresses = inf.interfaceAddresses.mapNotNull { it.address?.hostAddress }
                // With no TUN addresses recorded, nothing matches by IP, and control moves
                // straight to the numeric fallback.
                tunIps.isNotEmpty() && tunIps.any { it in inetAddresses }
            }

            if (tunByIp != null && tunByIp.name != null) {
                tunInterfaceName = tunByIp.name
                Log.i(TAG, "Resolved TUN interface name: $tunInterfaceName")
                return@runCatching
            }

            // Fallback strategy: pick the highest-numbered tunX
            if (allTunCandidates.isNotEmpty()) {
                // Candidates tun0, tun1 and tun10 parse to 0, 1 and 10, so tun10 wins. A suffix
                // that is not a number ranks as -1, below every numbered one.
                val latestTun = allTunCandidates.maxByOrNull { it.name.removePrefix("tun").toIntOrNull() ?: -1 }
                if (latestTun != null && latestTun.name != null) {
                    tunInterfaceName = latestTun.name
                    Log.i(TAG, "Resolved TUN interface name: $tunInterfaceName")
                    return@runCatching
                }
            }

            // Keep the current name
            Log.w(TAG, "Could not resolve TUN interface name, keeping '$tunInterfaceName'")
        }.onFailure {
            Log.w(TAG, "Error resolving TUN interface name, keeping '$tunInterfaceName'", it)
        }
    }

    /**
     * Libbox hands over its outbound socket descriptors here. protect() keeps them off the VPN, so
     * libbox's own traffic cannot loop back into the TUN. A failure is only logged.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        runCatching {
            protect(fd)
        }.onFailure { Log.w(TAG, "Error in protect(fd)", it) }
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // The listener is stored before the ConnectivityManager lookup, so
        // closeDefaultInterfaceMonitor always has matching state to clear.
        defaultInterfaceListener = listener
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        // Immediately deliver the current physical default interface so libbox can bind
        // outbound connections to the physical NIC instead of the TUN.
        updateDefaultInterface(cm, findPhysicalNetwork(cm))

        // Update the interface on every change of a physical (non-VPN) internet network.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Physical network available: $network")
                updateDefaultInterface(cm, network)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Only non-VPN capabilities trigger an update. updateDefaultInterface repeats the
                // same check itself.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    updateDefaultInterface(cm, network)
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                // Link changes on a tun-named interface are ignored, so the tunnel's own interface
                // is never reported as the default.
                val name = linkProperties.interfaceName.orEmpty()
                if (!name.startsWith("tun")) {
                    updateDefaultInterface(cm, network)
                }
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Physical network lost: $network")
                // Re-query what is now the physical network (may be null if no connectivity)
                val newDefault = findPhysicalNetwork(cm)
                updateDefaultInterface(cm, newDefault)
            }
        }
        runCatching {
            // The callback is stored only when registration succeeds, so closing never unregisters
            // an unknown callback.
            cm.registerNetworkCallback(request, callback)
            defaultNetworkCallback = callback
        }.onFailure { Log.w(TAG, "Failed to register physical network callback", it) }
    }

    /**
     * The listener argument is not consulted. Whichever callback and listener are stored are
     * cleared, and stopTunnel calls this before closing libbox.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = defaultNetworkCallback
        if (cb != null && cm != null) {
            runCatching { cm.unregisterNetworkCallback(cb) }
                .onFailure { Log.w(TAG, "Failed to unregister network callback", it) }
        }
        defaultNetworkCallback = null
        defaultInterfaceListener = null
    }

    /**
     * Finds a physical (non-TUN) network that has INTERNET + NOT_VPN capabilities.
     *
     * Priority: activeNetwork (OS default) → first non-TUN match in allNetworks.
     */
    private fun findPhysicalNetwork(cm: ConnectivityManager): Network? {
        // The system default network wins if it is physical and has internet. Otherwise the first
        // qualifying network in allNetworks is returned, or null when none qualifies.
        cm.activeNetwork?.let { active ->
            val caps = cm.getNetworkCapabilities(active)
            if (caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                val iface = cm.getLinkProperties(active)?.interfaceName.orEmpty()
                // A tun-named interface is skipped even when its capabilities claim NOT_VPN.
                if (!iface.startsWith("tun")) return active
            }
        }
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) continue
            val iface = cm.getLinkProperties(network)?.interfaceName.orEmpty()
            if (!iface.startsWith("tun")) return network
        }
        return null
    }

    /**
     * Null is forwarded to libbox as empty name, index -1 and both flags false, and it also clears
     * physicalNetwork, so local DNS answers with server failure.
     */
    private fun updateDefaultInterface(cm: ConnectivityManager, network: Network?) {
        val listener = defaultInterfaceListener
        if (network == null) {
            physicalNetwork = null
            listener?.updateDefaultInterface("", -1, false, false)
            return
        }
        runCatching {
            val linkProperties = cm.getLinkProperties(network)
            val caps = cm.getNetworkCapabilities(network)
            // Only report physical (non-TUN) interfaces to libbox. If the callback somehow
            // fires for a VPN network we'd rather ignore it than let libbox bind to tun0.
            if (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return@runCatching
            }
            val name = linkProperties?.interfaceName.orEmpty()
            // A blank or tun-prefixed interface name leaves physicalNetwork and libbox's interface
            // unchanged.
            if (name.isBlank() || name.startsWith("tun")) return@runCatching
            // Updated even when no listener is attached, so local DNS follows network changes by
            // itself.
            physicalNetwork = network
            listener?.let { l ->
                val index = runCatching {
                    // The kernel index comes from NetworkInterface. A missing interface or a
                    // lookup error gives -1.
                    NetworkInterface.getByName(name)?.index ?: -1
                }.getOrDefault(-1)
                // Expensive means the network lacks NOT_METERED. With no capabilities at all, it
                // is treated as not expensive.
                val expensive = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)?.not() ?: false
                // A congested network (NOT_CONGESTED missing) counts as constrained.
                val constrained = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // NOT_CONGESTED exists from Android 9. Earlier versions always report false,
                    // and missing capabilities also count as not constrained.
                    !(caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED) ?: true)
                } else false
                
                // Pin the VPN's underlying network to the physical one.
                runCatching { setUnderlyingNetworks(arrayOf(network)) }
                    .onFailure { Log.w(TAG, "Error setting underlying network", it) }
                
                // The underlying network is pinned before libbox learns about the change, so the
                // VPN and libbox move to the new physical network together.
                l.updateDefaultInterface(name, index, expensive, constrained)
                Log.d(TAG, "Updated default physical interface: name=$name index=$index isExpensive=$expensive isConstrained=$constrained")
            }
        }.onFailure { Log.w(TAG, "Error updating default interface", it) }
    }

    /**
     * Builds a libbox interface list from the kernel's interfaces. Down, loopback, point-to-point
     * and tunnel-style names are dropped, and every error leaves the list with whatever was built
     * so far.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        // Physical interfaces only — libbox uses this for interface binding.
        val ifaceList = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val defaultNetwork = cm?.let { findPhysicalNetwork(it) }
            val lp = defaultNetwork?.let { cm?.getLinkProperties(it) }
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            if (networkInterfaces != null) {
                networkInterfaces.iterator().forEach { inf ->
                    if (!inf.isUp || inf.isLoopback || inf.isPointToPoint) return@forEach
                    // Name filters use a lowercase copy, so prefixes match regardless of case.
                    val nameLc = inf.name.orEmpty().lowercase()
                    // Skip VPN/tunnel/virtual interfaces — libbox must only see physical NICs
                    if (nameLc.startsWith("tun") || nameLc.startsWith("dummy") ||
                        nameLc.startsWith("p2p") || nameLc.startsWith("lo") ||
                        nameLc.startsWith("sit") || nameLc.startsWith("ip6tnl")) return@forEach

                    val ni = io.nekohasekai.libbox.NetworkInterface()
                    ni.index = inf.index
                    // Name falls back to "if1" only when the interface name is null.
                    ni.name = inf.name ?: "if1"
                    
                    runCatching {
                        // An exception while reading the MTU leaves 1500.
                        ni.mtu = inf.mtu
                    }.onFailure { ni.mtu = 1500 }

                    // Flag bits as libbox expects them.
                    var flags = if (!inf.isLoopback) 3 else 1

                    runCatching {
                        // The multicast bit is added only when the query succeeds and reports
                        // support. The other bits are set unconditionally here.
                        if (inf.supportsMulticast()) flags = flags or 0x10
                    }

                    flags = flags or 0x20
                    ni.flags = flags

                    // Metered only for the physical default interface without NOT_METERED.
                    val netCaps = if (cm != null && defaultNetwork != null && lp?.interfaceName == inf.name) {
                        cm.getNetworkCapabilities(defaultNetwork)
                    } else null
                    // Only the interface matching the physical default network's LinkProperties
                    // can be metered. Every other interface reports false.
                    ni.metered = netCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)?.not() ?: false

                    val addrs = mutableListOf<String>()
                    for (a in inf.inetAddresses) {
                        val ipStr = a.hostAddress ?: continue
                        // Strip scoped addr suffix e.g. "fe80::1%wlan0" -> "fe80::1"
                        val cleanIp = ipStr.split("%").first()
                        // The prefix length is fixed by address family rather than read from the
                        // interface: an IPv4 address is published as /24 and any other address as
                        // /64.
                        val prefix = if (a is Inet4Address) 24 else 64
                        addrs.add("$cleanIp/$prefix")
                    }
                    ni.addresses = StringIteratorImpl(addrs)

                    // Physical DNS servers, only for the interface the LinkProperties belong to.
                    val dnsServers = mutableListOf<String>()
                    // Physical DNS servers are attached only to the interface whose name matches
                    // the default network's LinkProperties. Scope suffixes are removed, as for
                    // addresses.
                    if (lp != null && lp.interfaceName == inf.name) {
                        lp.dnsServers.forEach {
                            it.hostAddress?.let { host -> dnsServers.add(host.split("%").first()) }
                        }
                    }
                    // Any interface left without a DNS server, including every non-default one,
                    // gets the two public fallback resolvers.
                    if (dnsServers.isEmpty()) {
                        // Fallback public resolvers
                        dnsServers.add("1.1.1.1")
                        dnsServers.add("8.8.8.8")
                    }
                    ni.dnsServer = StringIteratorImpl(dnsServers)

                    // The type comes from name prefixes only. For example, "rmnet_data0" is
                    // cellular, "wlan0" is Wi-Fi and "eth0" is ethernet.
                    ni.type = when {
                        nameLc.startsWith("wlan") || nameLc.startsWith("wifi") -> 0 // WIFI
                        nameLc.startsWith("rmnet") || nameLc.startsWith("ccmni") || nameLc.startsWith("pdp") || nameLc.startsWith("cell") -> 1 // CELLULAR
                        nameLc.startsWith("eth") -> 2 // ETHERNET
                        else -> 3 // OTHER
                    }

                    ifaceList.add(ni)
                }
            }
        }.onFailure { Log.w(TAG, "Error enumerating network interfaces", it) }

        // An empty iterator is returned if enumeration failed before any interface was added.
        return NetworkInterfaceIteratorImpl(ifaceList)
    }

    /**
     * Reload requests from libbox are ignored. Reloads happen only through reloadTunnel.
     */
    override fun serviceReload() {}

    /**
     * A stop requested by libbox takes the full teardown path, including stopping the service.
     */
    override fun serviceStop() {
        stopTunnel()
    }

    override fun findConnectionOwner(
        ipVersion: Int,
        network: String,
        srcPort: Int,
        dstIp: String,
        dstPort: Int
    ): ConnectionOwner {
        // Owner lookup is not supported — return an empty owner.
        return ConnectionOwner().apply {
            // -1 and empty strings mean no owner is known for any connection, whatever the
            // parameters.
            setUserId(-1)
            setUserName("")
            setProcessPath("")
            setAndroidPackageNames(StringIteratorImpl(emptyList()))
        }
    }

    /**
     * Returns the same lazily created resolver on every call. It reads physicalNetwork at query
     * time, not at creation.
     */
    override fun localDNSTransport(): LocalDNSTransport =
        localDnsResolver

    override fun lookupSFTPServer(): String = ""

    override fun readSystemSSHHostKey(): String = ""

    override fun readWIFIState(): WIFIState? {
        // No SSID or BSSID is read. An empty state is returned, or null if building it throws.
        return runCatching { WIFIState("", "") }.getOrNull()
    }

    override fun includeAllNetworks(): Boolean = false

    override fun underNetworkExtension(): Boolean = false

    override fun clearDNSCache() {}

    override fun writeDebugMessage(message: String) {}

    override fun registerMyInterface(name: String) {}

    override fun setSystemProxyEnabled(enabled: Boolean) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun getSystemProxyStatus(): SystemProxyStatus {
        return SystemProxyStatus().apply {
            available = false
            enabled = false
        }
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        // No-op
    }

    override fun triggerNativeCrash() {
        // No-op
    }

    /**
     * Returning true pairs with autoDetectInterfaceControl above, which protects each descriptor
     * libbox passes in.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun usePlatformBridge(): Boolean = false

    override fun usePlatformShell(): Boolean = false

    override fun checkPlatformShell() {}

    override fun openShellSession(
        user: PlatformUser?,
        shell: String?,
        args: StringIterator?,
        workDir: String?,
        ptyWidth: Int,
        ptyHeight: Int
    ): ShellSession? = null

    override fun lookupUser(name: String): PlatformUser? = null

    override fun connectSSHAgent(): Int = -1

    override fun createBridge(options: BridgeOptions): BridgeSession? = null

    override fun useProcFS(): Boolean = false

    // endregion

    // region LocalDNSTransport

    /**
     * Routes sing-box `local` DNS server queries through the **physical** network.
     * Raw exchange is used on Android 10+; older versions use Network.getAllByName.
     */
    private inner class LocalDnsResolver : LocalDNSTransport {

        /**
         * Raw mode is reported on Android 10 and later, matching the version check in lookup.
         * Older versions use the getAllByName path there.
         */
        override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * Sends a raw DNS message over the physical network and blocks the caller until the
         * callback reports or DNS_TIMEOUT_SEC passes. Every early failure answers with server
         * failure.
         */
        override fun exchange(ctx: ExchangeContext, message: ByteArray) {
            val network = physicalNetwork
            if (network == null) {
                Log.w(TAG, "localDns exchange: no physical network")
                ctx.errorCode(RCODE_SERVER_FAILURE)
                return
            }
            val latch = CountDownLatch(1)
            val signal = CancellationSignal()
            // Cancellation from libbox cancels the pending platform query through the
            // CancellationSignal. If the hook cannot be installed, the query still runs without
            // it.
            runCatching { ctx.onCancel { signal.cancel() } }
                .onFailure { Log.w(TAG, "localDns exchange: onCancel failed", it) }

            val callback = object : DnsResolver.Callback<ByteArray> {
                override fun onAnswer(answer: ByteArray, rcode: Int) {
                    // Rcode 0 returns the full response bytes. Any other code, for example 3, is
                    // passed through unchanged as an error.
                    if (rcode == 0) {
                        ctx.rawSuccess(answer)
                    } else {
                        ctx.errorCode(rcode)
                    }
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    Log.w(TAG, "localDns exchange: ${error.message}")
                    ctx.errorCode(RCODE_SERVER_FAILURE)
                    latch.countDown()
                }
            }
            try {
                // FLAG_NO_RETRY limits the platform to one attempt, leaving retries to libbox.
                DnsResolver.getInstance().rawQuery(
                    network,
                    message,
                    DnsResolver.FLAG_NO_RETRY,
                    dnsExecutor,
                    signal,
                    callback
                )
            } catch (t: Throwable) {
                Log.w(TAG, "localDns exchange: rawQuery failed to start", t)
                ctx.errorCode(RCODE_SERVER_FAILURE)
                return
            }
            // The latch is released by either callback. After a timeout this method returns
            // without reporting to ctx itself.
            if (!latch.await(DNS_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                Log.w(TAG, "localDns exchange: timed out")
            }
        }

        /**
         * Resolves a name to addresses on the physical network. The result goes to ctx as
         * newline-separated address strings, or as a DNS error code.
         */
        override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
            val physical = physicalNetwork
            if (physical == null) {
                Log.w(TAG, "localDns lookup: no physical network for $domain")
                ctx.errorCode(RCODE_SERVER_FAILURE)
                return
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    val addrs = physical.getAllByName(domain)
                    ctx.success(addrs.mapNotNull { it.hostAddress }.joinToString("\n"))
                } catch (e: UnknownHostException) {
                    // An unknown host maps to NXDOMAIN. Every other failure maps to server
                    // failure.
                    ctx.errorCode(RCODE_NXDOMAIN)
                } catch (t: Throwable) {
                    Log.w(TAG, "localDns lookup: legacy getAllByName failed for $domain", t)
                    ctx.errorCode(RCODE_SERVER_FAILURE)
                }
                return
            }
            val latch = CountDownLatch(1)
            val signal = CancellationSignal()
            runCatching { ctx.onCancel { signal.cancel() } }
                .onFailure { Log.w(TAG, "localDns lookup: onCancel failed", it) }

            val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
                override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                    if (rcode == 0) {
                        ctx.success(answer.mapNotNull { it.hostAddress }.joinToString("\n"))
                    } else {
                        ctx.errorCode(rcode)
                    }
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    Log.w(TAG, "localDns lookup: ${error.message} for $domain")
                    ctx.errorCode(RCODE_SERVER_FAILURE)
                    latch.countDown()
                }
            }
            // A network string ending in "4" asks only for A records and one ending in "6" only
            // for AAAA. Anything else uses the typeless query, which asks for both families.
            val queryType = when {
                network.endsWith("4") -> DnsResolver.TYPE_A
                network.endsWith("6") -> DnsResolver.TYPE_AAAA
                else -> null
            }
            try {
                if (queryType != null) {
                    DnsResolver.getInstance().query(
                        physical,
                        domain,
                        queryType,
                        DnsResolver.FLAG_NO_RETRY,
                        dnsExecutor,
                        signal,
                        callback
                    )
                } else {
                    DnsResolver.getInstance().query(
                        physical,
                        domain,
                        DnsResolver.FLAG_NO_RETRY,
                        dnsExecutor,
                        signal,
                        callback
                    )
                }
            } catch (t: Throwable) {
                Log.w(TAG, "localDns lookup: query failed to start for $domain", t)
                ctx.errorCode(RCODE_SERVER_FAILURE)
                return
            }
            // As in exchange, a timeout is only logged. The callback may still report to ctx later
            // on the executor thread.
            if (!latch.await(DNS_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                Log.w(TAG, "localDns lookup: timed out for $domain")
            }
        }
    }

    // endregion
}

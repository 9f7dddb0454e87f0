// Stand-in for libbox's command server: it runs no proxy engine. It reads the config's tun
// inbound and asks the platform for the TUN, as libbox does. See README.md, "Stand-ins".
package io.nekohasekai.libbox

import org.json.JSONObject

interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    @Volatile var closed = false
        private set
    @Volatile var paused = false
        private set
    /** The config of the running service; null when none runs. */
    @Volatile var configJson: String? = null
        private set
    /**
     * Ignores every update, while libbox reacts to changes of the default interface.
     */
    private val interfaceListener = InterfaceUpdateListener { _, _, _, _ -> }

    /** Opens no command socket: nothing here connects to one. */
    fun start() {}

    /** Starts the service from [configJson], or swaps the config of the one running. */
    fun startOrReloadService(configJson: String, options: OverrideOptions) {
        if (configJson.isBlank()) throw IllegalArgumentException("config is empty")
        val config = JSONObject(configJson)
        if (this.configJson == null) {
            platform.startDefaultInterfaceMonitor(interfaceListener)
            platform.openTun(TunOptions(tunInbound(config)))
        }
        this.configJson = configJson
    }

    fun closeService() {
        // Only drops the config, while libbox's closeService stops the running service.
        configJson = null
    }

    fun close() {
        closed = true
    }

    fun pause() {
        // Only sets a flag, while libbox's pause also pauses the running service.
        paused = true
    }

    fun wake() {
        paused = false
    }

    private fun tunInbound(config: JSONObject): JSONObject? {
        val inbounds = config.optJSONArray("inbounds") ?: return null
        return (0 until inbounds.length()).map { inbounds.optJSONObject(it) }
            .firstOrNull { it?.optString("type") == "tun" }
    }
}

/** The TUN settings of a tun inbound: `mtu`, `address`, `route_address`, `route_range`, `dns_server`. */
class TunOptions(private val tun: JSONObject?) {
    val mtu: Int get() = tun?.optInt("mtu") ?: 0
    val inet4Address: RoutePrefixIterator? get() = prefixes("address", ipv6 = false)
    val inet6Address: RoutePrefixIterator? get() = prefixes("address", ipv6 = true)
    val inet4RouteAddress: RoutePrefixIterator? get() = prefixes("route_address", ipv6 = false)
    val inet6RouteAddress: RoutePrefixIterator? get() = prefixes("route_address", ipv6 = true)
    val inet4RouteRange: RoutePrefixIterator? get() = prefixes("route_range", ipv6 = false)
    val inet6RouteRange: RoutePrefixIterator? get() = prefixes("route_range", ipv6 = true)

    fun getDNSServerAddress(): StringIterator? {
        val servers = strings("dns_server").iterator()
        return object : StringIterator {
            override fun hasNext() = servers.hasNext()
            override fun next() = servers.next()
        }
    }

    /** A key holds one string or an array of them; a missing key gives none. */
    private fun strings(key: String): List<String> {
        val array = tun?.optJSONArray(key) ?: return listOfNotNull(tun?.optString(key)?.ifEmpty { null })
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun prefixes(key: String, ipv6: Boolean): RoutePrefixIterator {
        val prefixes = strings(key).filter { it.contains(':') == ipv6 }.map { cidr ->
            val address = cidr.substringBefore('/')
            RoutePrefix(address, cidr.substringAfter('/', "").toIntOrNull() ?: if (ipv6) 128 else 32)
        }.iterator()
        return object : RoutePrefixIterator {
            override fun hasNext() = prefixes.hasNext()
            override fun next() = prefixes.next()
        }
    }
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

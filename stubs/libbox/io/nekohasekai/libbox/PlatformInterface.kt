// Stand-in for libbox's platform interface and the plain types it passes: only what
// WelneVelService names. See README.md, "Stand-ins".
package io.nekohasekai.libbox

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun findConnectionOwner(ipVersion: Int, network: String, srcPort: Int, dstIp: String, dstPort: Int): ConnectionOwner
    fun localDNSTransport(): LocalDNSTransport
    fun lookupSFTPServer(): String
    fun readSystemSSHHostKey(): String
    fun readWIFIState(): WIFIState?
    fun includeAllNetworks(): Boolean
    fun underNetworkExtension(): Boolean
    fun clearDNSCache()
    fun writeDebugMessage(message: String)
    fun registerMyInterface(name: String)
    fun setSystemProxyEnabled(enabled: Boolean)
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun getSystemProxyStatus(): SystemProxyStatus
    fun sendNotification(notification: Notification)
    fun triggerNativeCrash()
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun usePlatformBridge(): Boolean
    fun usePlatformShell(): Boolean
    fun checkPlatformShell()
    fun openShellSession(
        user: PlatformUser?, shell: String?, args: StringIterator?, workDir: String?, ptyWidth: Int, ptyHeight: Int
    ): ShellSession?
    fun lookupUser(name: String): PlatformUser?
    fun connectSSHAgent(): Int
    fun createBridge(options: BridgeOptions): BridgeSession?
    fun useProcFS(): Boolean
}

fun interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface NeighborUpdateListener

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var index = 0
    var mtu = 0
    var name = ""
    var addresses: StringIterator? = null
    var flags = 0
    var type = 0
    var dnsServer: StringIterator? = null
    var metered = false
}

class ConnectionOwner {
    var userId = 0
        private set
    var userName = ""
        private set
    var processPath = ""
        private set
    var androidPackageNames: StringIterator? = null
        private set

    fun setUserId(id: Int) { userId = id }
    fun setUserName(name: String) { userName = name }
    fun setProcessPath(path: String) { processPath = path }
    fun setAndroidPackageNames(names: StringIterator) { androidPackageNames = names }
}

class WIFIState(val ssid: String, val bssid: String)

class SystemProxyStatus {
    var available = false
    var enabled = false
}

/**
 * Carries nothing here; libbox's Notification holds a title, a body and more.
 */
class Notification

class PlatformUser

interface ShellSession

class BridgeOptions

interface BridgeSession

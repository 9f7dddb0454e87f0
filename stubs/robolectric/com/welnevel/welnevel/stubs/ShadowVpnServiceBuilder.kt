// Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder, whose own builder
// cannot establish on this host. It keeps what the service sets, and establish() hands back a
// ParcelFileDescriptor of a plain file in place of the TUN. See README.md, "Stand-ins".
package com.welnevel.welnevel.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    var session: String? = null
        private set
    var mtu = 0
        private set
    var metered: Boolean? = null
        private set
    var blocking: Boolean? = null
        private set
    /** "address/prefix" entries, in the order they were added. */
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { this.mtu = mtu }

    /**
     * Android's Builder rejects a malformed address or prefix with IllegalArgumentException, while
     * this stub records any string unchecked.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses.add("$address/$prefixLength") }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes.add("$address/$prefixLength") }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers.add(address) }

    @Implementation
    fun setMetered(metered: Boolean): VpnService.Builder = builder.also { this.metered = metered }

    @Implementation
    fun setBlocking(blocking: Boolean): VpnService.Builder = builder.also { this.blocking = blocking }

    /**
     * Always returns a descriptor, to an empty temp file, where Android returns null if the app is
     * not prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val tun = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        lastEstablished = this
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder of the last VPN established. */
        @Volatile @JvmStatic var lastEstablished: ShadowVpnServiceBuilder? = null
            private set

        /** Forgets the last VPN; a run or test calls it before it starts a service. */
        @JvmStatic
        fun reset() {
            lastEstablished = null
        }
    }
}

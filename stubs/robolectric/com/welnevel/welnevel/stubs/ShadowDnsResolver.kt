// Stand-in for the system resolver: a Robolectric shadow of DnsResolver, which Robolectric
// lacks. query() resolves with the JVM's resolver; rawQuery() sends the message over UDP to
// [ShadowDnsResolver.rawServer]. Callbacks run on the given executor. See README.md, "Stand-ins".
package com.welnevel.welnevel.stubs

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DnsResolver::class)
class ShadowDnsResolver {
    companion object {
        private const val RCODE_NXDOMAIN = 3

        /** Where rawQuery() sends its messages: the host's first nameserver unless set. */
        @Volatile @JvmStatic var rawServer: InetSocketAddress = InetSocketAddress(hostNameserver(), 53)

        private fun hostNameserver(): String = runCatching {
            File("/etc/resolv.conf").readLines().map { it.trim().split(Regex("\\s+")) }
                .first { it.size > 1 && it[0] == "nameserver" }[1]
        }.getOrDefault("localhost")
    }

    /**
     * Android's DnsResolver sends over the given network, honours the flags and stays silent once
     * cancel fires, but this stub ignores network, flags and cancel and sends a single UDP
     * datagram.
     */
    @Implementation
    fun rawQuery(
        network: Network?, query: ByteArray, flags: Int, executor: Executor,
        cancel: CancellationSignal?, callback: DnsResolver.Callback<in ByteArray>
    ) {
        executor.execute {
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = 5_000
                    socket.send(DatagramPacket(query, query.size, rawServer))
                    val packet = DatagramPacket(ByteArray(65_535), 65_535)
                    socket.receive(packet)
                    val answer = packet.data.copyOf(packet.length)
                    callback.onAnswer(answer, answer[3].toInt() and 0x0f)
                }
            } catch (e: Exception) {
                callback.onError(DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e))
            }
        }
    }

    @Implementation
    fun query(
        network: Network?, domain: String, nsType: Int, flags: Int, executor: Executor,
        cancel: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>
    ) = resolve(domain, nsType, executor, callback)

    @Implementation
    fun query(
        network: Network?, domain: String, flags: Int, executor: Executor,
        cancel: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>
    ) = resolve(domain, null, executor, callback)

    /**
     * Filters the JVM resolver's addresses by family, where Android queries only the record type
     * given by nsType.
     */
    private fun resolve(domain: String, nsType: Int?, executor: Executor, callback: DnsResolver.Callback<in List<InetAddress>>) {
        executor.execute {
            try {
                val addresses = InetAddress.getAllByName(domain).filter {
                    when (nsType) {
                        DnsResolver.TYPE_A -> it is Inet4Address
                        DnsResolver.TYPE_AAAA -> it is Inet6Address
                        else -> true
                    }
                }
                callback.onAnswer(addresses, 0)
            } catch (e: UnknownHostException) {
                callback.onAnswer(emptyList(), RCODE_NXDOMAIN)
            }
        }
    }
}

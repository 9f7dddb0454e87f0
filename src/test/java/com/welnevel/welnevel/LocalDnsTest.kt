/*
 * Checks the service's local DNS transport against a UDP responder on loopback, which
 * ShadowDnsResolver.rawServer points the service at. With a physical network, a raw exchange that
 * answers rcode 0 comes back as the raw bytes with no rcode. A nonzero rcode comes back as the
 * rcode alone, and a lookup gives address strings. With no physical network, both calls give rcode
 * 2.
 */
package com.welnevel.welnevel

import com.welnevel.welnevel.stubs.ShadowDnsResolver
import io.nekohasekai.libbox.ExchangeContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocalDnsTest : ServiceTest() {

    /** A DNS query header with [id]; the responder answers it with rcode [id]. */
    private fun query(id: Int) = byteArrayOf(0, id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0)

    @Test
    fun exchangeAndLookupGoOverThePhysicalNetwork() {
        // Port 0 binds a free loopback port; `use` closes it after the test, which ends the
        // responder thread.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { responder ->
            Thread {
                // Closing the socket makes receive throw; runCatching lets the thread end quietly.
                runCatching {
                    while (true) {
                        val packet = DatagramPacket(ByteArray(512), 512)
                        responder.receive(packet)
                        val answer = packet.data.copyOf(packet.length)
                        // Sets the QR bit to mark a response; query(0) has byte 2 = 1, so the
                        // answer has 0x81 there.
                        answer[2] = (answer[2].toInt() or 0x80).toByte()
                        // Byte 3 holds the rcode in its low four bits, so the query's id becomes
                        // the answer's rcode: query(5) is answered with rcode 5.
                        answer[3] = answer[1]
                        responder.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                    }
                }
            }.start()
            ShadowDnsResolver.rawServer = responder.localSocketAddress as java.net.InetSocketAddress
            physicalNetwork()
            val transport = startTunnel().localDNSTransport()

            val answered = ExchangeContext()
            transport.exchange(answered, query(0))
            assertArrayEquals(byteArrayOf(0, 0, 0x81.toByte(), 0, 0, 1, 0, 0, 0, 0, 0, 0), answered.rawAnswer)
            // A successful raw exchange fills rawAnswer only and leaves rcode null.
            assertNull(answered.rcode)

            val refused = ExchangeContext()
            transport.exchange(refused, query(5))
            assertEquals(5, refused.rcode)
            assertNull(refused.rawAnswer)

            val lookup = ExchangeContext()
            transport.lookup(lookup, "ip4", "localhost")
            assertEquals("127.0.0.1", lookup.addresses)
        }
    }

    @Test
    fun noPhysicalNetworkAnswersServfail() {
        val transport = startTunnel().localDNSTransport()

        val exchange = ExchangeContext()
        transport.exchange(exchange, query(0))
        val lookup = ExchangeContext()
        transport.lookup(lookup, "ip", "localhost")

        // Neither call has a network to use, so each reports rcode 2 (SERVFAIL) instead of an
        // answer.
        assertEquals(2, exchange.rcode)
        assertEquals(2, lookup.rcode)
    }
}

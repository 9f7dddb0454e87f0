// Stand-in for the kernel's per-interface counters, which this host has not for the TUN: a
// Robolectric shadow of TrafficStats that answers the counters a run or test sets, and
// TrafficStats.UNSUPPORTED for any other interface. Robolectric's ShadowTrafficStats answers
// the rest. See README.md, "Stand-ins".
package com.welnevel.welnevel.stubs

import android.net.TrafficStats
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTrafficStats

@Implements(TrafficStats::class)
class ShadowInterfaceTrafficStats : ShadowTrafficStats() {
    companion object {
        /**
         * Unlike the kernel's counters, these never advance on their own, so a test must call
         * setInterfaceBytes again to show new traffic.
         */
        private val counters = ConcurrentHashMap<String, Pair<Long, Long>>()

        @JvmStatic
        fun setInterfaceBytes(iface: String, rxBytes: Long, txBytes: Long) {
            counters[iface] = rxBytes to txBytes
        }

        @Implementation @JvmStatic
        fun getRxBytes(iface: String): Long = counters[iface]?.first ?: TrafficStats.UNSUPPORTED.toLong()

        @Implementation @JvmStatic
        fun getTxBytes(iface: String): Long = counters[iface]?.second ?: TrafficStats.UNSUPPORTED.toLong()

        /** Forgets every counter set; a run or test calls it before it starts a service. */
        @JvmStatic
        fun reset() {
            counters.clear()
        }
    }
}

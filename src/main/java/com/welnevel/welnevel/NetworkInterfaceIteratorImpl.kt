/*
 * Gives libbox a one-pass cursor over a fixed list of interfaces; hasNext and next share one
 * position.
 */
package com.welnevel.welnevel

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/** Hands the physical interfaces found by getInterfaces() to libbox. */
class NetworkInterfaceIteratorImpl(private val interfaces: List<NetworkInterface>) : NetworkInterfaceIterator {
    private var position = 0

    override fun hasNext(): Boolean = position < interfaces.size

    /**
     * Reading past the end throws IndexOutOfBoundsException, so callers check hasNext first.
     */
    override fun next(): NetworkInterface = interfaces[position++]
}

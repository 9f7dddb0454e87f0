/*
 * Gives libbox a one-pass cursor over a list of strings; next past the end throws, so callers
 * check hasNext first.
 */
package com.welnevel.welnevel

import io.nekohasekai.libbox.StringIterator

/** Hands a list of strings to libbox. */
class StringIteratorImpl(private val values: List<String>) : StringIterator {
    private var position = 0

    override fun hasNext(): Boolean = position < values.size

    override fun next(): String = values[position++]
}

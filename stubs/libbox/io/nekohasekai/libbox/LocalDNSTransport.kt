// Stand-in for libbox's local DNS transport types: libbox hands an ExchangeContext to the
// platform's transport and reads back its answer. See README.md, "Stand-ins".
package io.nekohasekai.libbox

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(ctx: ExchangeContext, message: ByteArray)
    fun lookup(ctx: ExchangeContext, network: String, domain: String)
}

fun interface Func {
    fun invoke()
}

/** Keeps what the transport answered: addresses, a raw DNS message, or an rcode. */
class ExchangeContext {
    @Volatile var addresses: String? = null
        private set
    @Volatile var rawAnswer: ByteArray? = null
        private set
    @Volatile var rcode: Int? = null
        private set

    fun success(result: String) { addresses = result }
    fun rawSuccess(result: ByteArray) { rawAnswer = result }
    fun errorCode(code: Int) { rcode = code }
    /** Keeps no callback: nothing here cancels a query. */
    fun onCancel(callback: Func) {}
}

/*
 * A small event emitter. Listeners are kept per event name in immutable maps behind atomic
 * references, so a session reset can swap them out at once. A "once" listener is dropped before
 * it runs, so it fires a single time.
 */
package com.velromex

import java.util.concurrent.atomic.AtomicReference

open class Client {
    internal val listeners = AtomicReference<Map<String, List<(Any?) -> Unit>>>(emptyMap())
    internal val onceListeners = AtomicReference<Map<String, List<(Any?) -> Unit>>>(emptyMap())

    fun once(event: String, listener: (Any?) -> Unit) {
        onceListeners.updateAndGet { it + (event to (it[event].orEmpty() + listener)) }
    }

    fun removeListener(event: String, listener: (Any?) -> Unit) {
        listeners.updateAndGet { it + (event to (it[event].orEmpty() - listener)) }
        onceListeners.updateAndGet { it + (event to (it[event].orEmpty() - listener)) }
    }

    fun emit(event: String, data: Any?) {
        val once = onceListeners.getAndUpdate { it - event }[event].orEmpty()
        (listeners.get()[event].orEmpty() + once).forEach { it(data) }
    }
}

@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.datastore

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import preferences.Preferences

/** The context of a store's scope, on which its state is read. */
val CoroutineScope.context: CoroutineContext
    get() = coroutineContext

/** A store: its scope and its cache. When the scope's job ends, the cache holds CompletedResult. */
class DataStoreHolder(val scope: CoroutineScope, val cache: Repository) {

    /** Collectors of the store's updates now active. */
    val activeCollectors = AtomicInteger()

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion { cache.states.value = CompletedResult }
    }

    companion object {
        /**
         * Continuation-passing load: the owner's Preferences, or COROUTINE_SUSPENDED while its
         * file is read. A failed read throws its exception.
         */
        fun load(owner: DataStoreHolder, continuation: ContinuationImpl): Any? {
            val cont = if (continuation is LoadContinuation && continuation.stateBits and Int.MIN_VALUE != 0) {
                continuation.stateBits -= Int.MIN_VALUE
                continuation
            } else {
                LoadContinuation(owner, continuation)
            }
            val state = if (cont.stateBits == 0) {
                cont.store = owner
                cont.stateBits = 1
                val read = owner.cache.read(null, cont)
                if (read === COROUTINE_SUSPENDED) return read
                read
            } else {
                cont.result.getOrThrow()
            }
            return when (state) {
                is Success -> (state.value as Preferences).also { cont.preferences = it }
                is FailureResult -> throw state.exception
                else -> throw IllegalStateException("The store has completed")
            }
        }
    }
}

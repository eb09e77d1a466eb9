@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.datastore

import java.io.File
import java.util.concurrent.Executor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import preferences.Preferences

/** The cache of a store kept in a file of key=value lines. */
class Repository(private val file: File) {

    val states = MutableStateFlow<SnapshotState>(BugResult)

    /**
     * Continuation-passing read. Returns the current state; the first time, and after a failure,
     * it reads the file on executor (the IO dispatcher when null) and returns COROUTINE_SUSPENDED,
     * then publishes Success or FailureResult to states and resumes continuation with it.
     */
    fun read(executor: Executor?, continuation: ContinuationImpl): Any? {
        val cont = if (continuation is ReadStateContinuation && continuation.stateBits and Int.MIN_VALUE != 0) {
            continuation.stateBits -= Int.MIN_VALUE
            continuation
        } else {
            ReadStateContinuation(this, continuation)
        }
        if (cont.stateBits == 0) {
            val current = states.value
            if (current !is BugResult && current !is FailureResult) return current
            cont.cache = this
            cont.loading = true
            cont.stateBits = 1
            (executor ?: Dispatchers.IO.asExecutor()).execute {
                cont.intercepted().resumeWith(runCatching { readFile() })
            }
            return COROUTINE_SUSPENDED
        }
        cont.loading = false
        val state = cont.result.fold({ Success(it) }, { FailureResult(it) })
        cont.snapshot = state
        // A completed store stays completed.
        states.update { if (it is CompletedResult) it else state }
        return state
    }

    private fun readFile(): Preferences {
        if (!file.exists()) return Preferences(emptyMap())
        return Preferences(
            file.readLines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        )
    }
}

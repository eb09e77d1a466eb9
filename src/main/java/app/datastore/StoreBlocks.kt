@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.datastore

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// The blocks of DataStoreEmitter. Each takes the completion slot of a compiled suspend lambda as
// its last argument; these are plain suspend functions, so it stays unused.

/** Reads the store's state. */
class ReadStateBlock(val store: DataStoreHolder, completion: Continuation<Any?>?) : suspend (CoroutineScope) -> SnapshotState {
    override suspend fun invoke(scope: CoroutineScope): SnapshotState {
        val state = suspendCoroutineUninterceptedOrReturn<Any?> { store.cache.read(null, it as ContinuationImpl) }
        return state as SnapshotState
    }
}

/** Counts a collector of the store's updates in when its flow starts. */
class StoreFlowAction(val store: DataStoreHolder, completion: Continuation<Any?>?) : suspend (FlowCollector<SnapshotState>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SnapshotState>) {
        store.activeCollectors.incrementAndGet()
    }
}

/** Counts the collector out when its flow completes. */
class StoreFlowEndAction(val store: DataStoreHolder, completion: Continuation<Any?>?) : suspend (FlowCollector<Any?>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, cause: Throwable?) {
        store.activeCollectors.decrementAndGet()
    }
}

/** Passes states until the store completes; arity counts the lambda's parameters. */
class StateCheck(val arity: Int, completion: Continuation<Any?>?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?): Boolean = state !is CompletedResult
}

/** Holds for the start state, which the state flow repeats to each new collector. */
class StartStateCheck(val startState: SnapshotState, completion: Continuation<Any?>?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?): Boolean = state === startState
}

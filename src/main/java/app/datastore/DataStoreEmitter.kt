package app.datastore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext

/**
 * Emits the store's start state into the collector, then the states that follow it.
 */
class DataStoreEmitter(val store: DataStoreHolder) {
    public suspend fun emitTo(collector: FlowCollector<Any?>) {
        // The start state is read on the store's own scope context, not on the collector's
        // context.
        val dataStoreResult = withContext(store.scope.context, ReadStateBlock(store, null))
        // Success emits the value. A completed store returns before any updates are collected.
        // Failures rethrow the stored exception.
        when (dataStoreResult) {
            is Success -> collector.emit(dataStoreResult.value)
            is CompletedResult -> return
            is BugResult -> throw IllegalStateException(
                "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542", // NOLINT 'Long lines are allowed'
            )

            is FailureResult -> throw dataStoreResult.exception
        }
        // Wraps the store's state flow, starting from the state read above
        val updates = store.cache.states
            .onStart(StoreFlowAction(store, null))
            .takeWhile(StateCheck(2, null))
            .dropWhile(StartStateCheck(dataStoreResult, null))
            .map {
                if (it is FailureResult) throw it.exception
                (it as Success).value
            }
            .onCompletion(StoreFlowEndAction(store, null))
        // This runs only after the start state has been handled, so that state always reaches the
        // collector first.
        collector.emitAll(updates)
    }
}

package app.datastore

import androidx.appcompat.widget.d0_2
import androidx.appcompat.widget.n_2
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.withContext
import q1.i_2

/**
 * Emits the store's start state into the collector, then the states that follow it.
 */
class DataStoreEmitter(val store: DataStoreHolder) {
    public suspend fun emitTo(collector: FlowCollector<Any?>) {
        // The start state is read on the store's own scope context, not on the collector's
        // context.
        val dataStoreResult = withContext(store.scope.context, ReadStateBlock(store, null))
        // Success emits the value. A completed store returns before any updates are collected.
        // Failures rethrow the stored exception. Any other result emits nothing here but still
        // goes on to collect updates.
        when (dataStoreResult) {
            is Success -> collector.emit(dataStoreResult.value)
            is CompletedResult -> return
            is BugResult -> throw IllegalStateException(
                "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542", // NOLINT 'Long lines are allowed'
            )

            is FailureResult -> throw dataStoreResult.exception
            else -> {}
        }
        // Wraps the store's state flow, starting from the state read above
        val updates = i_2(
            n_2(
                13,
                d0_2(
                    4,
                    d0_2(
                        5,
                        d0_2(3, StoreFlowAction(store, null), store.cache.states),
                        StateCheck(2, null),
                    ),
                    StartStateCheck(dataStoreResult, null),
                ),
            ),
            StoreFlowEndAction(store, null),
        )
        // This runs only after the start state has been handled, so that state always reaches the
        // collector first.
        collector.emitAll(updates)
    }
}

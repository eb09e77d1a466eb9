package androidx.appcompat.widget

import app.datastore.FailureResult
import app.datastore.SnapshotState
import app.datastore.Success
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Kind 13: maps each SnapshotState to its value; a FailureResult throws its exception. */
@Suppress("UNCHECKED_CAST")
class n_2(kind: Int, flow: Any?) : Flow<Any?> by (flow as Flow<SnapshotState>).map({
    if (it is FailureResult) throw it.exception
    (it as Success).value
})

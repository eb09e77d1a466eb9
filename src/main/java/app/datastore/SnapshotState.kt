package app.datastore

/** What a store's cache holds. */
sealed class SnapshotState

/** The store's value. Each publish is a new state, even of an equal value. */
class Success(val value: Any?) : SnapshotState()

/** The read failed; a reader rethrows the exception. */
class FailureResult(val exception: Throwable) : SnapshotState()

/** The store's scope has ended; no state follows. */
object CompletedResult : SnapshotState()

/** Not read yet; a reader never sees it unless there is a bug. */
object BugResult : SnapshotState()

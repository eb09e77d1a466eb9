/*
 * Keeps the saved fields and resumed result of Repository.read between suspensions; invokeSuspend
 * stores the incoming value and calls read again with this object, so read continues where it
 * stopped.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package app.datastore

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReadStateContinuation(
    val repository: Repository,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {

    var cache: Repository? = null
    var snapshot: SnapshotState? = null
    var loading: Boolean = false
    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    public override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Sets the sign bit on every resume, just before read is re-entered.
        stateBits = stateBits or Int.MIN_VALUE
        return repository.read(null, this)
    }
}

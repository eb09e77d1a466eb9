/*
 * Keeps DataStoreHolder.load's saved fields and resumed result between suspensions; invokeSuspend
 * records the incoming value and re-enters load with this same object, so load continues from
 * these fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE")

package app.datastore

import kotlin.coroutines.jvm.internal.ContinuationImpl
import preferences.Preferences

class LoadContinuation(
    val owner: DataStoreHolder,
    completion: ContinuationImpl?,
) : ContinuationImpl(completion) {

    var store: DataStoreHolder? = null
    var preferences: Preferences? = null
    var result: Result<Any?> = Result.success(null)
    var stateBits: Int = 0

    public override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Sets the sign bit of stateBits on each resume, before load runs again with this object.
        stateBits = stateBits or Int.MIN_VALUE
        return DataStoreHolder.load(owner, this)
    }
}

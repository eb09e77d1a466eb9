package androidx.appcompat.widget

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/**
 * A flow operator picked by kind: 3 runs action a on start of flow b, 4 drops the leading values
 * of flow a while predicate b holds, 5 takes the values of flow a while predicate b holds.
 */
@Suppress("UNCHECKED_CAST")
class d0_2(kind: Int, a: Any?, b: Any?) : Flow<Any?> by when (kind) {
    3 -> (b as Flow<Any?>).onStart(a as suspend FlowCollector<Any?>.() -> Unit)
    4 -> (a as Flow<Any?>).dropWhile(b as suspend (Any?) -> Boolean)
    else -> (a as Flow<Any?>).takeWhile(b as suspend (Any?) -> Boolean)
}

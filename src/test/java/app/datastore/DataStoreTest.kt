@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.datastore

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.Collections
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import preferences.Preferences

class DataStoreTest {
    private fun store(text: String?, job: Job = Job()): DataStoreHolder {
        val file = File(Files.createTempDirectory("store").toFile(), "settings")
        if (text != null) file.writeText(text)
        return DataStoreHolder(CoroutineScope(job), Repository(file))
    }

    private fun DataStoreHolder.values() = flow { DataStoreEmitter(this@values).emitTo(this) }

    @Test
    fun emitsTheFileThenLaterValuesUntilTheScopeEnds() = runBlocking {
        val job = Job()
        val store = store("theme=dark\nnot a setting\nvolume=5", job)
        val collected = Collections.synchronizedList(mutableListOf<Any?>())
        val collector = launch(Dispatchers.Default) { store.values().collect { collected.add(it) } }
        withTimeout(5000) { while (collected.size < 1 || store.cache.states.subscriptionCount.value == 0) yield() }
        assertEquals(1, store.activeCollectors.get())
        store.cache.states.value = Success("next")
        withTimeout(5000) { while (collected.size < 2) yield() }
        job.cancel()
        withTimeout(5000) { collector.join() }
        assertEquals(listOf(Preferences(mapOf("theme" to "dark", "volume" to "5")), "next"), collected)
        assertEquals(0, store.activeCollectors.get())
    }

    @Test
    fun failedReadRethrowsAndCompletedStoreEmitsNothing() = runBlocking {
        val file = File(Files.createTempDirectory("store").toFile(), "settings").apply { mkdir() }
        val failing = DataStoreHolder(CoroutineScope(Job()), Repository(file)) // a folder where the file should be
        val thrown = runCatching { failing.values().toList() }.exceptionOrNull()
        assertTrue(thrown is IOException)
        assertTrue(failing.cache.states.value is FailureResult)
        // After a failure the next reader reads the file again.
        file.delete()
        file.writeText("a=2")
        val first = suspendCoroutineUninterceptedOrReturn<Any?> { DataStoreHolder.load(failing, it as ContinuationImpl) }
        assertEquals(Preferences(mapOf("a" to "2")), first)

        val completed = store("a=1")
        completed.cache.states.value = CompletedResult
        assertEquals(emptyList<Any?>(), completed.values().toList())
    }

    @Test
    fun loadReturnsThePreferencesAfterTheReadSuspends() = runBlocking {
        val missing = store(null)
        val empty = suspendCoroutineUninterceptedOrReturn<Any?> { DataStoreHolder.load(missing, it as ContinuationImpl) }
        assertEquals(Preferences(emptyMap()), empty)

        val present = store("a=1")
        val first = suspendCoroutineUninterceptedOrReturn<Any?> { DataStoreHolder.load(present, it as ContinuationImpl) }
        val state = present.cache.states.value
        val again = suspendCoroutineUninterceptedOrReturn<Any?> { DataStoreHolder.load(present, it as ContinuationImpl) }
        assertEquals(Preferences(mapOf("a" to "1")), first)
        assertSame(state, present.cache.states.value) // read once, then served from the cache
        assertEquals(first, again)
    }
}

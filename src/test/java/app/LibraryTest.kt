package app

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.compat.MainHandlerFactory
import app.overlay.OverlayChannelHandler
import app.strictmode.Flag
import app.strictmode.FragmentReuseViolation
import app.strictmode.FragmentStrictMode
import app.strictmode.FragmentViolation
import app.strictmode.StrictModePolicy
import app.tasks.TaskRunnable
import io.flutter.embedding.android.KeyboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

private abstract class CategoryViolation(fragment: Fragment) : FragmentViolation(fragment, null)

private class ListedViolation(fragment: Fragment) : CategoryViolation(fragment)

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun logged(tag: String, prefix: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(prefix) }

    @Test
    fun createHandlerGivesAnAsyncHandlerOnTheLooper() {
        val handler = MainHandlerFactory.createHandler(Looper.getMainLooper())
        assertSame(Looper.getMainLooper(), handler.looper)
        assertTrue(Handler::class.java.getDeclaredField("mAsynchronous").apply { isAccessible = true }.getBoolean(handler))
    }

    @Test
    fun installTaskWritesTheProfileFiveToSixSecondsLater() {
        TaskRunnable(0, null, context).run()
        assertTrue(mainLooper.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis() in 5000L until 6000L)
        mainLooper.idleFor(Duration.ofSeconds(6))
        val end = System.currentTimeMillis() + 5000
        while (ShadowLog.getLogsForTag("ProfileInstaller").isEmpty()) {
            assertTrue("no profile written", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun fontCallbackGetsTheLoadedTypeface() {
        var retrieved: Typeface? = null
        val callback = object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { retrieved = typeface }
            override fun onFontRetrievalFailed(reason: Int) {}
        }
        TaskRunnable(1, callback, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, retrieved)
    }

    @Test
    fun fragmentReuseIsLoggedAndPassesTheDefaultPolicy() {
        FragmentManager.enableDebugLogging(true)
        FragmentStrictMode.onFragmentReuse(Fragment(), "previous")
        FragmentManager.enableDebugLogging(false)
        assertTrue(logged("FragmentManager", "StrictMode violation in androidx.fragment.app.Fragment"))
    }

    @Test
    fun deathPenaltyThrowsOnTheCallerOrOnTheHostHandler() {
        val policy = StrictModePolicy(setOf(Flag.PENALTY_LOG, Flag.PENALTY_DEATH), emptyMap())
        val loose = FragmentReuseViolation(Fragment(), "not added")
        assertSame(loose, assertThrows(FragmentReuseViolation::class.java) { FragmentStrictMode.handlePolicyViolation(policy, loose) })
        assertTrue(logged("FragmentManager", "Policy violation in androidx.fragment.app.Fragment"))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "added").commitNow()
        val added = FragmentReuseViolation(fragment, "added")
        var onCaller: Throwable? = null
        Thread { onCaller = runCatching { FragmentStrictMode.handlePolicyViolation(policy, added) }.exceptionOrNull() }
            .apply { start() }.join()
        assertNull(onCaller)
        assertSame(added, assertThrows(FragmentReuseViolation::class.java) { mainLooper.idle() })
    }

    @Test
    fun isViolationAllowedSkipsListedViolationsAndTheirCategory() {
        val fragment = Fragment::class.java
        fun allowed(listed: Class<*>, violation: Class<out FragmentViolation>) =
            FragmentStrictMode.isViolationAllowed(StrictModePolicy(emptySet(), mapOf(fragment.name to setOf(listed))), fragment, violation)

        assertTrue(FragmentStrictMode.isViolationAllowed(StrictModePolicy.DEFAULT, fragment, FragmentReuseViolation::class.java))
        assertFalse(allowed(FragmentReuseViolation::class.java, FragmentReuseViolation::class.java))
        assertFalse(allowed(CategoryViolation::class.java, ListedViolation::class.java))
        assertTrue(allowed(FragmentViolation::class.java, FragmentReuseViolation::class.java))
    }

    @Test
    fun channelHandlerAnswersKeyEventsAndVisitsViews() {
        var handled: Boolean? = null
        val callback = object : KeyboardManager.Responder.OnKeyEventHandledCallback {
            override fun onKeyEventHandled(canHandleEvent: Boolean) {
                handled = canHandleEvent
            }
        }
        OverlayChannelHandler(callback).onFrameworkResponse(true)
        assertEquals(true, handled)

        val visitor = OverlayChannelHandler(arrayOf<Class<*>>(TextView::class.java))
        assertTrue(visitor.run(Button(context)))
        assertFalse(visitor.run(View(context)))
    }
}
